/*
 * Declares OcrApiPaddle as an empty class with no members or supertypes.
 */
package com.example.danmaku.app.data.api

class OcrApiPaddle
