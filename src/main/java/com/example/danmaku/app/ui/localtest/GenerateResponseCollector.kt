/*
 * Appends every emitted string to the shared builder, accumulating the full response.
 */
package com.example.danmaku.app.ui.localtest

import kotlinx.coroutines.flow.FlowCollector

internal class GenerateResponseCollector<T>(
    private val response: StringBuilder
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        response.append(value)
    }
}
