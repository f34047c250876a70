package com.example.danmaku.app.utils

import java.security.MessageDigest

/**
 * 加密工具类
 */
object EncryptionUtils {

    /**
     * MD5加密
     * @param input 要加密的字符串
     * @return 加密后的16进制字符串
     */
    fun md5Encrypt(input: String): String {
        val digest = MessageDigest.getInstance("MD5")
        // Kotlin's toByteArray defaults to UTF-8, so the same text always hashes the same.
        val result = digest.digest(input.toByteArray())
        return bytesToHexs(result)
    }

    /**
     * 字节数组转16进制字符串
     */
    private fun bytesToHexs(hashBytes: ByteArray): String {
        val sb = StringBuilder()
        for (b in hashBytes) {
            // %02x formats a negative byte as unsigned, so a 16-byte digest gives 32 lowercase hex
            // characters.
            val hex = String.format("%02x", b)
            sb.append(hex)
        }
        return sb.toString()
    }
}
