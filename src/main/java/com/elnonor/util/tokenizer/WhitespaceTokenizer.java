/*
 * Lowercases a sentence and splits it on runs of whitespace; null or blank input gives an empty
 * list.
 */
package com.elnonor.util.tokenizer;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

public class WhitespaceTokenizer implements Tokenizer {

    private final static Pattern SPACE = Pattern.compile("\\s+");

    @Override
    public List<String> tokenize(String sentence) {
        List<String> result;
        if (sentence == null || sentence.isBlank()) {
            result = Collections.emptyList();
        } else {
            // "Hello  World" becomes ["hello", "world"]; a leading space yields an empty first
            // token, and the list is fixed-size.
            result = Arrays.asList(SPACE.split(sentence.toLowerCase()));
        }

        return result;
    }
}
