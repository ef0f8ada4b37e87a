/* Plain stand-in for the app under test: the states of its VPN service. */
package com.brivetia.singbox.service

enum class ServiceState { STOPPED, STARTING, RUNNING, STOPPING }
