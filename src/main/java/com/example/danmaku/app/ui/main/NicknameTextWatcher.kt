package com.example.danmaku.app.ui.main

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.TextView

class NicknameTextWatcher(
    private val etInput: EditText,
    private val tvCount: TextView,
    // Refreshes the character counter of the nickname dialog
    private val updateCount: (TextView, CharSequence) -> Unit
) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        s ?: return
        // Nicknames are capped at 8 characters; pasting 10 keeps the first 8.
        if (s.length > 8) {
            val trimmed = s.subSequence(0, 8).toString()
            // setText re-enters afterTextChanged, which then sees 8 characters and takes the else
            // branch.
            etInput.setText(trimmed)
            // Puts the cursor at the end, since setText resets it.
            etInput.setSelection(trimmed.length)
            updateCount(tvCount, trimmed)
        } else {
            updateCount(tvCount, s)
        }
    }
}
