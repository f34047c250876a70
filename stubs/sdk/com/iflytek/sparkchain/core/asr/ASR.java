// Stand-in for com.iflytek.sparkchain.core.asr.ASR of iFlytek's SparkChain SDK (not served by the registries
// here): dictation from the microphone through iFlytek's cloud recogniser. The stand-in is both: what the user
// says is the system property danmaku.speech.input (SparkChain.SPEECH_INPUT_PROPERTY), read when listening
// starts. Then, on the main thread, the callbacks hear the beginning of speech, the utterance as the final
// result (status 2) and the end of speech; with the property unset or blank, the SDK's "no speech" error.
package com.iflytek.sparkchain.core.asr;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.iflytek.sparkchain.core.SparkChain;

import java.util.Collections;
import java.util.List;

public class ASR {
    /** The recogniser heard nothing. */
    public static final int ERROR_NO_SPEECH = 10118;
    /** startListener while this recogniser still listens: the microphone is taken. */
    public static final int ERROR_AUDIO_BUSY = 18801;
    private static final int STATUS_LAST = 2;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AsrCallbacks callbacks;
    private String language;
    private String domain;
    private String accent;
    private boolean vinfo;
    private String dwa;
    private int sessions;
    /** The session now listening (its sid), or null. */
    private String listening;

    public ASR() {}

    public void registerCallbacks(AsrCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    public void language(String language) {
        this.language = language;
    }

    public void domain(String domain) {
        this.domain = domain;
    }

    public void accent(String accent) {
        this.accent = accent;
    }

    public void vinfo(boolean vinfo) {
        this.vinfo = vinfo;
    }

    public void dwa(String dwa) {
        this.dwa = dwa;
    }

    /** Starts listening; 0, or an error code. usrTag comes back with every result and error. */
    public synchronized int startListener(Object usrTag) {
        if (!SparkChain.getInst().isInitialized()) return SparkChain.ERROR_NOT_INITIALIZED;
        if (listening != null) return ERROR_AUDIO_BUSY;
        final String sid = "iat" + Long.toHexString(System.currentTimeMillis()) + "@" + (++sessions);
        final String utterance = System.getProperty(SparkChain.SPEECH_INPUT_PROPERTY);
        final long started = SystemClock.uptimeMillis();
        listening = sid;
        mainHandler.post(() -> {
            AsrCallbacks cb;
            synchronized (this) {
                if (!sid.equals(listening)) return;
                listening = null;
                cb = callbacks;
            }
            if (cb == null) return;
            if (utterance == null || utterance.trim().isEmpty()) {
                cb.onError(new ASRError(ERROR_NO_SPEECH, "未检测到语音", sid), usrTag);
                return;
            }
            int end = (int) (SystemClock.uptimeMillis() - started);
            cb.onBeginOfSpeech();
            cb.onResult(new ASRResult(sid, STATUS_LAST, utterance.trim(), 0, end), usrTag);
            cb.onEndOfSpeech();
        });
        return 0;
    }

    /** Stops listening; a session whose speech has not been reported yet reports nothing. */
    public synchronized int stopListener(boolean immediate) {
        listening = null;
        return 0;
    }

    public static class ASRResult {
        private final String sid;
        private final int status;
        private final String bestMatchText;
        private final int begin;
        private final int end;

        ASRResult(String sid, int status, String bestMatchText, int begin, int end) {
            this.sid = sid;
            this.status = status;
            this.bestMatchText = bestMatchText;
            this.begin = begin;
            this.end = end;
        }

        public String getSid() { return sid; }

        /** 0 first piece, 1 a middle piece, 2 the last. */
        public int getStatus() { return status; }

        public String getBestMatchText() { return bestMatchText; }

        /** Milliseconds from the start of listening. */
        public int getBegin() { return begin; }

        public int getEnd() { return end; }

        /** The stretches of voice in the audio. */
        public List<Vad> getVads() {
            return Collections.singletonList(new Vad(begin, end));
        }

        public List<Transcription> getTranscriptions() {
            return Collections.singletonList(new Transcription(Collections.singletonList(new Segment(bestMatchText))));
        }
    }

    public static class Vad {
        private final int begin;
        private final int end;

        Vad(int begin, int end) {
            this.begin = begin;
            this.end = end;
        }

        public int getBegin() { return begin; }

        public int getEnd() { return end; }
    }

    public static class Transcription {
        private final List<Segment> segments;

        Transcription(List<Segment> segments) {
            this.segments = segments;
        }

        public List<Segment> getSegments() { return segments; }
    }

    public static class Segment {
        private final String text;

        Segment(String text) {
            this.text = text;
        }

        public String getText() { return text; }
    }

    public static class ASRError {
        private final int code;
        private final String errMsg;
        private final String sid;

        ASRError(int code, String errMsg, String sid) {
            this.code = code;
            this.errMsg = errMsg;
            this.sid = sid;
        }

        public int getCode() { return code; }

        public String getErrMsg() { return errMsg; }

        public String getSid() { return sid; }
    }
}
