// Stand-in for com.bytedance.speech.speechengine.SpeechEngine of ByteDance's (Volcano Engine) speech SDK (not
// served by the registries here): streaming recognition of the microphone by ByteDance's cloud (engine_name
// "asr"). The stand-in is both: what the user says is the system property danmaku.speech.input, read when the
// start directive arrives. Messages reach the listener on the main thread: engine started (1001), the
// utterance as a partial result (1201, {"result":[{"text":...}]}), then, at once when "asr_auto_stop" is on (the
// default) or on the finish-talking directive when it is off, the final result (1204) and engine stopped
// (1002). With the property unset or blank: the "no speech" error (1003, {"err_code":1013,"err_msg":...}).
package com.bytedance.speech.speechengine;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class SpeechEngine {
    public interface SpeechListener {
        void onSpeechMessage(int type, byte[] data, int len);
    }

    // directives
    private static final int DIRECTIVE_START_ENGINE = 1000;
    private static final int DIRECTIVE_STOP_ENGINE = 1001;
    private static final int DIRECTIVE_FINISH_TALKING = 1100;
    private static final int DIRECTIVE_SYNC_STOP_ENGINE = 2001;
    // messages
    private static final int MESSAGE_ENGINE_START = 1001;
    private static final int MESSAGE_ENGINE_STOP = 1002;
    private static final int MESSAGE_ERROR = 1003;
    private static final int MESSAGE_PARTIAL_RESULT = 1201;
    private static final int MESSAGE_FINAL_RESULT = 1204;
    // answers
    private static final int ERROR_NOT_CREATED = -1;
    private static final int ERROR_NOT_INITIALIZED = -2;
    private static final int ERROR_UNKNOWN_DIRECTIVE = -3;
    /** The recogniser heard no speech. */
    private static final int ERROR_NO_SPEECH = 1013;

    private static final String SPEECH_INPUT_PROPERTY = "danmaku.speech.input";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, Object> options = new HashMap<>();
    private boolean created;
    private boolean initialized;
    private Context context;
    private SpeechListener listener;
    /** The running session's utterance and number (0: none). */
    private String utterance;
    private int session;
    private int sessions;

    SpeechEngine() {}

    public synchronized void createEngine() {
        created = true;
    }

    public synchronized void setContext(Context context) {
        this.context = context;
    }

    public synchronized void setOptionString(String key, String value) {
        options.put(key, value);
    }

    public synchronized void setOptionInt(String key, int value) {
        options.put(key, value);
    }

    public synchronized void setOptionBoolean(String key, boolean value) {
        options.put(key, value);
    }

    /** 0 once created with a context; the options take effect from here on. */
    public synchronized int initEngine() {
        if (!created || context == null) return ERROR_NOT_CREATED;
        initialized = true;
        return 0;
    }

    public synchronized void setListener(SpeechListener listener) {
        this.listener = listener;
    }

    /** 0, or an error code. */
    public synchronized int sendDirective(int directive, String data) {
        if (!initialized) return ERROR_NOT_INITIALIZED;
        switch (directive) {
            case DIRECTIVE_START_ENGINE:
                if (session != 0) endSession();
                start();
                return 0;
            case DIRECTIVE_FINISH_TALKING:
                if (session != 0) finish();
                return 0;
            case DIRECTIVE_STOP_ENGINE:
            case DIRECTIVE_SYNC_STOP_ENGINE:
                if (session != 0) endSession();
                return 0;
            default:
                return ERROR_UNKNOWN_DIRECTIVE;
        }
    }

    public synchronized void destroyEngine() {
        session = 0;
        utterance = null;
        initialized = false;
        created = false;
        listener = null;
    }

    private void start() {
        session = ++sessions;
        String said = System.getProperty(SPEECH_INPUT_PROPERTY);
        utterance = said == null ? null : said.trim();
        post(session, MESSAGE_ENGINE_START, null);
        if (utterance == null || utterance.isEmpty()) {
            post(session, MESSAGE_ERROR, noSpeech());
            session = 0;
            return;
        }
        post(session, MESSAGE_PARTIAL_RESULT, result(utterance));
        Object autoStop = options.get("asr_auto_stop");
        if (!(autoStop instanceof Boolean) || (Boolean) autoStop) finish();
    }

    private void finish() {
        post(session, MESSAGE_FINAL_RESULT, result(utterance));
        endSession();
    }

    private void endSession() {
        post(session, MESSAGE_ENGINE_STOP, null);
        session = 0;
        utterance = null;
    }

    /** The message reaches the listener unless another session has started since. */
    private void post(int ofSession, int type, String text) {
        final byte[] data = text == null ? null : text.getBytes(StandardCharsets.UTF_8);
        mainHandler.post(() -> {
            SpeechListener to;
            synchronized (this) {
                if (ofSession != sessions) return;
                to = listener;
            }
            if (to != null) to.onSpeechMessage(type, data, data == null ? 0 : data.length);
        });
    }

    private static String result(String text) {
        try {
            JSONObject sentence = new JSONObject().put("text", text);
            return new JSONObject().put("result", new JSONArray().put(sentence)).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String noSpeech() {
        try {
            return new JSONObject().put("err_code", ERROR_NO_SPEECH).put("err_msg", "no speech detected").toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
