/* Plain stand-in for the app under test: how the app captures traffic. */
package com.brivetia.singbox.model

enum class TrafficCaptureMode { VPN, PROXY_ONLY, ROOT_TRANSPARENT }
