/*
 * Adapts the Snowball Italian stemmer to the Stemmer interface; each call loads the word, runs the
 * rules, and reads the result back.
 */
package com.elnonor.util.stemmer.snowball;

import com.elnonor.util.Language;
import com.elnonor.util.stemmer.Stemmer;

import org.tartarus.snowball.ext.italianStemmer;

public class ItalianStemmer implements Stemmer {

    /**
     * Reused for every call, so it carries the last word as shared state.
     */
    private final italianStemmer instance = new italianStemmer();

    @Override
    public String stem(String word) {
        instance.setCurrent(word);

        return instance.stem() ? instance.getCurrent() : word;
    }

    @Override
    public Language getSupportedLanguage() {
        return Language.ITALIAN;
    }

}
