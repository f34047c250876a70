// Stand-in for com.bytedance.speech.speechengine.SpeechEngineGenerator of ByteDance's (Volcano Engine) speech
// SDK (not served by the registries here): the environment set-up and the factory of SpeechEngine.
package com.bytedance.speech.speechengine;

import android.app.Application;
import android.content.Context;

public final class SpeechEngineGenerator {
    private static Application application;

    private SpeechEngineGenerator() {}

    /** Must run before engines are made: they need the application. */
    public static synchronized boolean PrepareEnvironment(Context context, Application app) {
        application = app;
        return app != null;
    }

    /** A new engine; null before PrepareEnvironment. */
    public static synchronized SpeechEngine getInstance() {
        return application == null ? null : new SpeechEngine();
    }
}
