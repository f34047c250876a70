/*
 * Hashes a string with MD5 and renders the 16-byte digest as 32 lowercase hex characters.
 */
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
        // toByteArray encodes with UTF-8, so the same text always yields the same result.
        return bytesToHex(digest.digest(input.toByteArray()))
    }

    /**
     * 字节数组转16进制字符串
     */
    private fun bytesToHex(hashBytes: ByteArray): String {
        val sb = StringBuilder()
        for (b in hashBytes) {
            // For a byte, %02x formats negative values as unsigned, so each byte gives exactly two
            // hex digits.
            sb.append(String.format("%02x", b))
        }
        return sb.toString()
    }
}
