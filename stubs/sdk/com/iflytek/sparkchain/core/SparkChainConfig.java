// Stand-in for com.iflytek.sparkchain.core.SparkChainConfig of iFlytek's SparkChain SDK (not served by the
// registries here): the credentials and settings that SparkChain.init reads.
package com.iflytek.sparkchain.core;

public class SparkChainConfig {
    String appID;
    String apiKey;
    String apiSecret;
    String workDir;
    int logLevel;

    private SparkChainConfig() {}

    public static SparkChainConfig builder() {
        return new SparkChainConfig();
    }

    public SparkChainConfig appID(String appID) {
        this.appID = appID;
        return this;
    }

    public SparkChainConfig apiKey(String apiKey) {
        this.apiKey = apiKey;
        return this;
    }

    public SparkChainConfig apiSecret(String apiSecret) {
        this.apiSecret = apiSecret;
        return this;
    }

    public SparkChainConfig workDir(String workDir) {
        this.workDir = workDir;
        return this;
    }

    public SparkChainConfig logLevel(int logLevel) {
        this.logLevel = logLevel;
        return this;
    }
}
