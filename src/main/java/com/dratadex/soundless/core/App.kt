/*
 * Application subclass whose onCreate only calls the superclass implementation.
 */
package com.dratadex.soundless.core

import android.app.Application

class App : Application() {
    override fun onCreate() {
        super.onCreate()
    }
}
