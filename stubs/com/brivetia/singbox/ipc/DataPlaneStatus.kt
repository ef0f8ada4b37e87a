/* Plain stand-in for the app under test: readiness of the VPN's data plane. */
package com.brivetia.singbox.ipc

enum class DataPlaneStatus { IDLE, STARTING, READY, FAILED }
