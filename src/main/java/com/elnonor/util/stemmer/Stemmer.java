/*
 * Contract for turning one word into its stem for one language.
 */
package com.elnonor.util.stemmer;

import com.elnonor.util.Language;

public interface Stemmer {

    String stem(String word);
    
    Language getSupportedLanguage();
    
}
