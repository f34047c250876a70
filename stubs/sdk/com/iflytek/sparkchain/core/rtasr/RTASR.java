// Stand-in for com.iflytek.sparkchain.core.rtasr.RTASR of iFlytek's SparkChain SDK (not served by the
// registries here): real-time transcription of the microphone by iFlytek's cloud. The stand-in is both: what
// the user says is the system property danmaku.speech.input (SparkChain.SPEECH_INPUT_PROPERTY), read when
// listening starts. Then, on the main thread, the callbacks hear the beginning of speech, the utterance as a
// whole sentence (status 2) and the end of speech, and the session stays open until stopListener; with the
// property unset or blank, the SDK's "no speech" error.
package com.iflytek.sparkchain.core.rtasr;

import android.os.Handler;
import android.os.Looper;

import com.iflytek.sparkchain.core.SparkChain;

public class RTASR {
    /** The recogniser heard nothing. */
    public static final int ERROR_NO_SPEECH = 10118;
    /** startListener while this recogniser still listens: the microphone is taken. */
    public static final int ERROR_AUDIO_BUSY = 18801;
    private static final int STATUS_SENTENCE = 2;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final String apiKey;
    private RTASRCallbacks callbacks;
    private String lang;
    private String transType;
    private int transStrategy;
    private int sessions;
    /** The session now listening (its sid), or null. */
    private String listening;

    public RTASR(String apiKey) {
        this.apiKey = apiKey;
    }

    public void registerCallbacks(RTASRCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    public void lang(String lang) {
        this.lang = lang;
    }

    public void transType(String transType) {
        this.transType = transType;
    }

    public void transStrategy(int transStrategy) {
        this.transStrategy = transStrategy;
    }

    /** Starts listening; 0, or an error code. usrTag comes back with every result and error. */
    public synchronized int startListener(Object usrTag) {
        if (!SparkChain.getInst().isInitialized()) return SparkChain.ERROR_NOT_INITIALIZED;
        if (listening != null) return ERROR_AUDIO_BUSY;
        final String sid = "rta" + Long.toHexString(System.currentTimeMillis()) + "@" + (++sessions);
        final String utterance = System.getProperty(SparkChain.SPEECH_INPUT_PROPERTY);
        listening = sid;
        mainHandler.post(() -> {
            RTASRCallbacks cb;
            synchronized (this) {
                if (!sid.equals(listening)) return;
                cb = callbacks;
                if (utterance == null || utterance.trim().isEmpty()) listening = null;
            }
            if (cb == null) return;
            if (utterance == null || utterance.trim().isEmpty()) {
                cb.onError(new RtAsrError(ERROR_NO_SPEECH, "未检测到语音", sid), usrTag);
                return;
            }
            cb.onBeginOfSpeech();
            cb.onResult(new RtAsrResult(sid, STATUS_SENTENCE, utterance.trim()), usrTag);
            cb.onEndOfSpeech();
        });
        return 0;
    }

    /** Closes the session; speech not reported yet is not reported. */
    public synchronized int stopListener() {
        listening = null;
        return 0;
    }

    public static class RtAsrResult {
        private final String sid;
        private final int status;
        private final String data;

        RtAsrResult(String sid, int status, String data) {
            this.sid = sid;
            this.status = status;
            this.data = data;
        }

        public String getSid() { return sid; }

        /** 1 a sentence in progress, 2 a whole sentence, 3 the end of the session. */
        public int getStatus() { return status; }

        public String getData() { return data; }
    }

    public static class RtAsrError {
        private final int code;
        private final String errMsg;
        private final String sid;

        RtAsrError(int code, String errMsg, String sid) {
            this.code = code;
            this.errMsg = errMsg;
            this.sid = sid;
        }

        public int getCode() { return code; }

        public String getErrMsg() { return errMsg; }

        public String getSid() { return sid; }
    }
}
