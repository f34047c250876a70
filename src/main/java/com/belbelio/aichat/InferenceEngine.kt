package com.belbelio.aichat

import kotlinx.coroutines.flow.Flow

/**
 * A local language model: load a GGUF model file, then chat with it.
 */
interface InferenceEngine {

    /**
     * Loads the GGUF model at [pathToModel] in place of any loaded before.
     * Throws when the file cannot be loaded as a model.
     */
    suspend fun loadModel(pathToModel: String)

    /**
     * Sends [message] as the user's turn; the model's reply arrives piece by piece (tokens).
     * The flow fails when no model is loaded.
     */
    fun sendUserPrompt(message: String): Flow<String>

    /**
     * Frees the loaded model once no reply is being generated with it.
     */
    fun destroy()
}
