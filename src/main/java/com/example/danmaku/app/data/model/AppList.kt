/*
 * Pairs an app's display name and icon resource id with its package name.
 */
package com.example.danmaku.app.data.model

data class AppList (
    val name: String,
    val iconResId: Int,
    val packageName: String,
)
