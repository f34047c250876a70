// Stand-in for com.iflytek.sparkchain.core.asr.AsrCallbacks of iFlytek's SparkChain SDK (not served by the
// registries here): what ASR reports while it listens.
package com.iflytek.sparkchain.core.asr;

public interface AsrCallbacks {
    void onResult(ASR.ASRResult result, Object usrTag);

    void onError(ASR.ASRError error, Object usrTag);

    void onBeginOfSpeech();

    void onEndOfSpeech();
}
