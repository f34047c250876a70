/*
 * Contract for splitting a sentence into a list of tokens.
 */
package com.elnonor.util.tokenizer;

import java.util.List;

public interface Tokenizer {
    List<String> tokenize(String sentence);
}
