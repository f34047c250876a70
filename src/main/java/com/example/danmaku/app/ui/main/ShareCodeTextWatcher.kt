package com.example.danmaku.app.ui.main

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.TextView

class ShareCodeTextWatcher(
    private val tvCount: TextView,
    private val etInput: EditText
) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        // Counter never exceeds 20, so a 25-character paste shows 20/20 before trimming.
        tvCount.text = "${(s?.length ?: 0).coerceAtMost(20)}/20"
        if (s != null && s.isNotEmpty() && s.length > 20) {
            // setText re-runs this watcher, which then finds exactly 20 characters and stops.
            etInput.setText(s.subSequence(0, 20).toString())
            etInput.setSelection(20)
        }
    }
}
