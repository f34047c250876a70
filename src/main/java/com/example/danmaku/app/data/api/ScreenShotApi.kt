/*
 * Declares how screen frames are captured as bitmaps from a MediaProjection, with initialize,
 * metric updates, capture and release.
 */
package com.example.danmaku.app.data.api

import android.content.Context
import android.graphics.Bitmap
import android.media.projection.MediaProjection

interface ScreenShotApi {
    public fun initialize(context: Context, mediaProjection: MediaProjection)
    public suspend fun captureFrame(): Bitmap?
    public fun updateDisplayMetrics(context: Context, mediaProjection: MediaProjection)
    public fun release()
}
