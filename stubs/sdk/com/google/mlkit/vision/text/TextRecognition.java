// Stand-in for com.google.mlkit.vision.text.TextRecognition of Google ML Kit (not served by the registries
// here): the factory of text recognisers.
package com.google.mlkit.vision.text;

import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions;

public final class TextRecognition {
    private TextRecognition() {}

    /** The recogniser for Chinese script and Latin. */
    public static TextRecognizer getClient(ChineseTextRecognizerOptions options) {
        return new TextRecognizer("chi_sim+eng");
    }
}
