package com.elnonor.util;

/**
 * The languages the text tools know; the code names the asset stopwords-&lt;code&gt;.txt.
 */
public enum Language {
    CHINESE("zh"),
    ENGLISH("en"),
    FRENCH("fr"),
    GERMAN("de"),
    ITALIAN("it"),
    SPANISH("es"),
    DUTCH("nl");

    private final String code;

    Language(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
