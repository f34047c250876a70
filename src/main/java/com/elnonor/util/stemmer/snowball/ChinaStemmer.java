/*
 * Wraps the Snowball English stemmer but reports Chinese as its language; stem loads the word,
 * runs the rules, and returns the stem or the untouched word.
 */
package com.elnonor.util.stemmer.snowball;

import com.elnonor.util.Language;
import com.elnonor.util.stemmer.Stemmer;

import org.tartarus.snowball.ext.englishStemmer;

public class ChinaStemmer implements Stemmer {

    /**
     * One stemmer object holds the current word between setCurrent and getCurrent, so calls on the
     * same instance must not overlap.
     */
    private final englishStemmer instance = new englishStemmer();

    @Override
    public String stem(String word) {
        instance.setCurrent(word);

        // When stem() reports false, the input word is returned unchanged instead of the stemmer's
        // buffer.
        return instance.stem() ? instance.getCurrent() : word;
    }

    @Override
    public Language getSupportedLanguage() {
        return Language.CHINESE;
    }

}
