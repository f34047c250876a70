/*
 * Declares an empty class with no members or behavior.
 */
package com.example.danmaku.app.ui.danmaku

class DanmakuStateManager
