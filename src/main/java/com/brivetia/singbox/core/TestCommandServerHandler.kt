package com.brivetia.singbox.core

import android.util.Log
import io.raybox.raybox.CommandServerHandler

/** The protocol test's command server handler: it logs when the core has closed a service. */
class TestCommandServerHandler : CommandServerHandler {
    override fun postServiceClose() {
        Log.i("TestCommandServerHandler", "service closed")
    }
}
