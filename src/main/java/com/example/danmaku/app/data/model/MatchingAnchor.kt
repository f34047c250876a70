/*
 * Mutable holder whose anchorId is required while similarity and anchorText may be null.
 */
package com.example.danmaku.app.data.model

data class MatchingAnchor(
    var anchorId: String,      // 条目的ID
    var similarity: Double?,
    var anchorText: String?
)
