/*
 * Part of the app stand-in: the one instance per application that each repository's getInstance
 * hands out, made anew when the application changes, as it does for each test run.
 */
package com.brivetia.singbox.repository

import android.content.Context

open class PerApplication<T>(private val make: (Context) -> T) {
    private var instance: Pair<Context, T>? = null

    @Synchronized
    fun getInstance(context: Context): T {
        val app = context.applicationContext
        return instance?.takeIf { it.first === app }?.second ?: make(app).also { instance = app to it }
    }
}
