/*
 * Exposes the running Application globally through a static instance assigned in onCreate.
 */
package com.elnonor.util

import android.app.Application

/**
 * 自定义BaseApplication
 */
open class BaseApplication : Application() {

    companion object {
        lateinit var instance: Application
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
    }
}
