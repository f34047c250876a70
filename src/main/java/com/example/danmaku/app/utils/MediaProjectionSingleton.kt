/*
 * Holds one process-wide MediaProjection and a flag that tells whether it is still live. init
 * fetches the system MediaProjectionManager, and createMediaProjection needs it before it passes
 * the user's consent result code and Intent to DanmakuService as a foreground service start. The
 * projection object is only stored when setMediaProjection is called, which stops any different
 * earlier one and registers a stop callback that clears the flag. hasValidPermission reads both
 * the flag and the field, and releaseMediaProjection stops the projection and clears everything.
 * Only INSTANCE is volatile; the other fields are plain vars with no locking.
 */
package com.example.danmaku.app.utils

import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.util.Log
import com.example.danmaku.app.service.DanmakuService

class MediaProjectionSingleton private constructor() {
    companion object {
        private const val TAG = "MediaProjectionSingleton"
        
        /**
         * Double-checked locking: the volatile write makes the instance visible to other threads,
         * and the second null check inside synchronized keeps two threads from both constructing
         * it.
         */
        @Volatile
        private var INSTANCE: MediaProjectionSingleton? = null
        
        fun getInstance(): MediaProjectionSingleton {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: MediaProjectionSingleton().also { INSTANCE = it }
            }
        }
    }
    
    private var mediaProjectionManager: MediaProjectionManager? = null
    private var mediaProjection: MediaProjection? = null
    private var initialized = false
    
    fun init(context: Context) {
        // Only the first call takes effect; contexts passed later are ignored.
        if (mediaProjectionManager == null) {
            mediaProjectionManager = context.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
            Log.d(TAG, "MediaProjectionManager initialized")
        }
    }
    
    fun createMediaProjection(
        context: Context,
        resultCode: Int,
        data: Intent
    ): Boolean {
        try {
            // init must have run first; otherwise no service is started and false is returned.
            if (mediaProjectionManager == null) {
                Log.e(TAG, "MediaProjectionManager not initialized")
                return false
            }

            // The extra keys must match what DanmakuService reads. Returning true only means the
            // start was requested, not that a projection exists yet.
            Intent(context, DanmakuService::class.java).apply {
                putExtra("start_foreground", true)
                putExtra("result_code", resultCode)
                putExtra("data", data)
                context.startForegroundService(this)
            }

            Log.d(TAG, "MediaProjection permission granted, service started")
            return true
        } catch (e: Exception) {
            Log.e(TAG, "Error preparing MediaProjection", e)
            return false
        }
    }
    
    fun setMediaProjection(projection: MediaProjection?) {
        Log.d(TAG, "Setting MediaProjection")
        // The field is reassigned before the old projection is stopped, so that projection's
        // onStop sees it is no longer current and leaves the flag alone. Passing the same object
        // again does not stop it.
        val previous = this.mediaProjection
        this.mediaProjection = projection
        if (previous != null && previous !== projection) {
            previous.stop()
        }
        
        if (projection != null) {
            // A null handler runs onStop on the calling thread's looper. It clears only the flag,
            // and only while this projection is still the current one, so getMediaProjection()
            // can still return the stopped object.
            projection.registerCallback(object : MediaProjection.Callback() {
                override fun onStop() {
                    Log.d(TAG, "MediaProjection stopped")
                    if (mediaProjection === projection) {
                        initialized = false
                    }
                }
            }, null)
            
            // The flag is set only after the callback is registered.
            initialized = true
            Log.d(TAG, "MediaProjection created successfully")
        } else {
            // Passing null clears the flag; any different previous projection was already stopped
            // above.
            initialized = false
            Log.e(TAG, "Failed to set MediaProjection")
        }
    }
    
    fun getMediaProjection(): MediaProjection? {
        // It only warns; the stored value, which may be null or already stopped, is returned
        // anyway.
        if (!initialized) {
            Log.w(TAG, "getMediaProjection: Not initialized")
        }
        return mediaProjection
    }
    
    fun hasValidPermission(): Boolean {
        Log.d(TAG, "检查MediaProjection权限：$initialized， $mediaProjection")
        return initialized && mediaProjection != null
    }

    fun releaseMediaProjection() {
        try {
            mediaProjection?.stop()
            mediaProjection = null
            // The flag is cleared here directly instead of waiting for the onStop callback.
            initialized = false
            Log.d(TAG, "MediaProjection released")
        } catch (e: Exception) {
            Log.e(TAG, "Error releasing MediaProjection", e)
        }
    }
}
