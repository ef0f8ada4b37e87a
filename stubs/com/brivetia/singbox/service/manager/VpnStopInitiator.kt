/* Plain stand-in for the app under test: who asked the VPN to stop. */
package com.brivetia.singbox.service.manager

enum class VpnStopInitiator { UNKNOWN, USER, SYSTEM }
