/*
 * Splits Chinese text into words using the Jieba segmenter in INDEX mode and returns only the word
 * strings of each token.
 */
package com.elnonor.util.tokenizer;

import com.huaban.analysis.jieba.JiebaSegmenter;

import java.util.List;
import java.util.stream.Collectors;

public class ChineseTokenizer implements Tokenizer {

    /**
     * A single segmenter is created per tokenizer and reused for all calls.
     */
    private final JiebaSegmenter seg  = new JiebaSegmenter();

    @Override
    public List<String> tokenize(String text) {
       return seg
                .process(text, JiebaSegmenter.SegMode.INDEX)
                .stream()
                .map(v -> v.word)
                .collect(Collectors.toList());
    }
}
