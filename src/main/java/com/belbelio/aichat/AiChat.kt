package com.belbelio.aichat

import android.content.Context
import com.belbelio.aichat.internal.InferenceEngineImpl

object AiChat {

    /**
     * Get inference engine
     * @param context Application context
     */
    fun getInferenceEngine(context: Context): InferenceEngine {
        // Every engine handed out here comes from InferenceEngineImpl.getInstance.
        return InferenceEngineImpl.getInstance(context)
    }
}
