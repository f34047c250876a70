// Stand-in for com.iflytek.sparkchain.core.SparkChain of iFlytek's SparkChain SDK (not served by the
// registries here): the process-wide init that the recognisers (asr.ASR, rtasr.RTASR) need first.
package com.iflytek.sparkchain.core;

import android.content.Context;

import java.io.File;

public class SparkChain {
    /** init's answer when the app id, key or secret is missing (the SDK's authentication failure). */
    public static final int ERROR_AUTH = 18301;
    /** A recogniser's answer when it is started before init. */
    public static final int ERROR_NOT_INITIALIZED = 18000;
    /** The system property that holds what the user says into the microphone (none: silence). */
    public static final String SPEECH_INPUT_PROPERTY = "danmaku.speech.input";

    private static final SparkChain INSTANCE = new SparkChain();

    private SparkChainConfig config;

    private SparkChain() {}

    public static SparkChain getInst() {
        return INSTANCE;
    }

    /** 0 on success; ERROR_AUTH when a credential is blank. Makes the work directory if one is set. */
    public synchronized int init(Context context, SparkChainConfig config) {
        if (isBlank(config.appID) || isBlank(config.apiKey) || isBlank(config.apiSecret)) return ERROR_AUTH;
        if (config.workDir != null) new File(config.workDir).mkdirs();
        this.config = config;
        return 0;
    }

    public synchronized int unInit() {
        config = null;
        return 0;
    }

    /** Whether init succeeded and unInit has not run since (the recognisers ask). */
    public synchronized boolean isInitialized() {
        return config != null;
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
