/*
 * Chinese stemmer that does no stemming: stem returns its argument as given, including null.
 */
package com.elnonor.util.stemmer.snowball;

import com.elnonor.util.Language;
import com.elnonor.util.stemmer.Stemmer;

public class ChineseStemmer implements Stemmer {
    @Override
    public Language getSupportedLanguage() {
        return Language.CHINESE;
    }

    @Override
    public String stem(String word) {
        return word;
    }
}
