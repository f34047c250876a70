/*
 * Loads per-language stop-word sets from Android asset files named by language code. The public
 * load checks that the asset is listed, reads it line by line, trims lines, drops blanks and lines
 * starting with '#', and collects the rest into a set. Each failure path, whether a missing file
 * or a read error, is logged and yields an empty set rather than an exception.
 */
package com.elnonor.util.stopwords;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.elnonor.util.BaseApplication;
import com.elnonor.util.Language;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class StopWords {

    private static final Logger LOGGER = Logger.getLogger(StopWords.class.getName());

    /**
     * These fields are filled when the class is first used, so BaseApplication.instance must
     * already be set by then.
     */
    public static final Set<String> CHINESE = load(Language.CHINESE);
    public static final Set<String> ENGLISH = load(Language.ENGLISH);
    public static final Set<String> FRENCH = load(Language.FRENCH);
    public static final Set<String> GERMAN = load(Language.GERMAN);
    public static final Set<String> ITALIAN = load(Language.ITALIAN);
    public static final Set<String> SPANISH = load(Language.SPANISH);
    public static final Set<String> DUTCH = load(Language.DUTCH);

    private StopWords() {};

    public static Set<String> load(Language language) {
        Context ctx = BaseApplication.instance;
        // For a language whose code is "en", this asks for the asset "stopwords-en.txt".
        String fileName = "stopwords-" + language.getCode() + ".txt";

        try {
            // Only root-level assets are checked, so a file placed in an asset subfolder counts as
            // missing.
            if (!assetFileExists(ctx, fileName)) {
                Log.w("StopWords", "Stopwords file not found: " + fileName);
                return Collections.emptySet();
            } else {
                Log.w("StopWords", "Stopwords file has found: " + fileName);
            }
            try (InputStream is = ctx.getAssets().open(fileName);
                 BufferedReader br = new BufferedReader(new InputStreamReader(is))) {
                // A line of "  the  " is stored as "the", and a line "# note" is skipped;
                // duplicates collapse into one entry.
                Set<String>  set = br.lines()
                        .map(String::trim)
                        .filter(s -> !s.isEmpty())
                        .filter(s -> !s.startsWith("#"))
                        .collect(Collectors.toSet());
                return set;
            }

        } catch (IOException e) {
            Log.e("StopWords", "Error reading stopwords file: " + fileName, e);
            return Collections.emptySet();
        }
    }
    private static boolean assetFileExists(Context ctx, String fileName) {
        AssetManager assets = ctx.getAssets();
        try {
            String[] files = assets.list("");
            // A null listing or a failed listing both count as not found.
            return files != null && Arrays.asList(files).contains(fileName);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Context-taking variant that decodes the asset as UTF-8 and keeps every line as read, without
     * trimming or removing blank or '#' lines.
     */
    private static Set<String> load(Context context, Language language) {
        String filename = "stopwords-" + language.getCode() + ".txt";
        try (InputStream is = context.getAssets().open(filename);
             BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
            return br.lines()
                    .collect(Collectors.toSet());
        } catch (IOException e) {
            Log.e("StopWords", "Error reading file: " + filename, e);
            return Collections.emptySet();
        }
    }


}
