// Stand-in for com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions of Google ML Kit (not served
// by the registries here): picks the recogniser for Chinese script (and Latin) in TextRecognition.getClient.
package com.google.mlkit.vision.text.chinese;

public class ChineseTextRecognizerOptions {
    private ChineseTextRecognizerOptions() {}

    public static class Builder {
        public ChineseTextRecognizerOptions build() {
            return new ChineseTextRecognizerOptions();
        }
    }
}
