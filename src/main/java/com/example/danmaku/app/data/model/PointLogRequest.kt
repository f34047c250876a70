/*
 * Point log request fields: all are required strings except site_url, which defaults to null.
 */
package com.example.danmaku.app.data.model

data class PointLogRequest(
    val type_no: String,
    val type_name: String,
    val obj_txt: String,
    val source: String,
    val channel: String,
    val username: String,
    val site_url: String? = null
)
