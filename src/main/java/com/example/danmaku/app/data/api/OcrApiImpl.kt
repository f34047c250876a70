/*
 * Recognizes text in a bitmap with an ML Kit recognizer configured for Chinese script and returns
 * it as one string. getInstance lazily creates one shared instance. The recognizer client is built
 * on the first performOcr call, which suspends until ML Kit reports success or failure.
 */
package com.example.danmaku.app.data.api

import android.graphics.Bitmap
import android.util.Log
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class OcrApiImpl private constructor():OcrApi {
    private val detector by lazy {
        TextRecognition.getClient(
            ChineseTextRecognizerOptions.Builder().build()
        )
    }

    companion object {
        @Volatile
        private var instance: OcrApiImpl? = null

        fun getInstance(): OcrApiImpl {
            // The volatile field and the second null check inside the lock make concurrent first
            // callers all receive the same instance.
            return instance ?: synchronized(this) {
                instance ?: OcrApiImpl().also { instance = it }
            }
        }
    }
    override suspend fun performOcr(bitmap: Bitmap): String {
        return withContext(Dispatchers.Default) {
            val image = InputImage.fromBitmap(bitmap, 0)

            suspendCoroutine { continuation ->
                detector.process(image)
                    .addOnSuccessListener { visionText ->
                        continuation.resume(visionText.text)
                    }
                    .addOnFailureListener { e ->
                        Log.e("OcrApiImpl", "performOcr: OCR failed", e)
                        // A failure resumes with an empty string instead of throwing, so callers
                        // cannot tell it apart from an image with no text.
                        continuation.resume("")
                    }
            }
        }
    }
}
