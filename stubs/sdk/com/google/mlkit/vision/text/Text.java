// Stand-in for com.google.mlkit.vision.text.Text of Google ML Kit (not served by the registries here): what a
// TextRecognizer read from an image.
package com.google.mlkit.vision.text;

public class Text {
    private final String text;

    Text(String text) {
        this.text = text;
    }

    /** All the text read, its lines joined with "\n" ("" when there was none). */
    public String getText() {
        return text;
    }
}
