// Stand-in for com.iflytek.sparkchain.core.rtasr.RTASRCallbacks of iFlytek's SparkChain SDK (not served by
// the registries here): what RTASR reports while it listens.
package com.iflytek.sparkchain.core.rtasr;

public interface RTASRCallbacks {
    void onResult(RTASR.RtAsrResult result, Object usrTag);

    void onError(RTASR.RtAsrError error, Object usrTag);

    void onBeginOfSpeech();

    void onEndOfSpeech();
}
