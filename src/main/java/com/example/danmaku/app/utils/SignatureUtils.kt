/*
 * Reads the app's own signing certificate through PackageManager and turns it into fingerprint
 * strings. getSHA1 hashes the first signature's raw bytes with SHA-1 and writes them as
 * colon-separated uppercase hex, and getSHA1WithoutColon strips those colons. getMD5 parses the
 * same bytes as an X.509 certificate and hashes its encoding with MD5 into lowercase hex. Each
 * getter returns null on failure, and logSignatureInfo logs all three with a placeholder for any
 * null.
 */
package com.example.danmaku.app.utils

import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import java.io.ByteArrayInputStream
import java.security.MessageDigest
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

/**
 * 应用签名工具类
 * 用于获取应用的签名信息（SHA1、MD5等）
 */
object SignatureUtils {
    private const val TAG = "SignatureUtils"
    
    /**
     * 获取应用的SHA1签名（带冒号）
     * @param context 上下文
     * @return SHA1签名字符串，如果获取失败返回null
     */
    fun getSHA1(context: Context): String? {
        return try {
            val packageInfo = context.packageManager.getPackageInfo(
                context.packageName,
                PackageManager.GET_SIGNATURES
            )
            
            // The result is null when signatures is null or empty. Only the first entry is used,
            // so any other signers are ignored. Any exception, such as an unknown package or
            // algorithm, is logged by the catch and becomes null.
            packageInfo.signatures?.let { signatures ->
                if (signatures.isNotEmpty()) {
                    val signature = signatures[0]
                    val md = MessageDigest.getInstance("SHA1")
                    md.update(signature.toByteArray())
                    val digest = md.digest()
                    // Each byte becomes two uppercase hex digits, and %02X treats a Byte as
                    // unsigned, so -1 gives FF. SHA-1's 20 bytes give 40 digits plus 19 colons, 59
                    // characters in all.
                    digest.joinToString(":") { "%02X".format(it) }
                } else {
                    null
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "获取SHA1签名失败", e)
            null
        }
    }
    
    /**
     * 获取应用的SHA1签名（不带冒号）
     * @param context 上下文
     * @return SHA1签名字符串，如果获取失败返回null
     */
    fun getSHA1WithoutColon(context: Context): String? {
        // A null from getSHA1 passes straight through. Otherwise the 59-character form becomes 40
        // hex characters.
        return getSHA1(context)?.replace(":", "")
    }
    
    /**
     * 获取应用的MD5签名（32位小写十六进制）
     * QQ开放平台需要32位MD5，不带冒号
     * @param context 上下文
     * @return MD5签名字符串，如果获取失败返回null
     */
    fun getMD5(context: Context): String? {
        return try {
            val packageInfo = context.packageManager.getPackageInfo(
                context.packageName,
                PackageManager.GET_SIGNATURES
            )
            
            packageInfo.signatures?.let { signatures ->
                if (signatures.isNotEmpty()) {
                    val signature = signatures[0]
                    
                    // 使用CertificateFactory解析证书
                    val certificateFactory = CertificateFactory.getInstance("X509")
                    // The cast throws if the factory returns something other than an
                    // X509Certificate, and the catch below turns that into null.
                    val certificate = certificateFactory.generateCertificate(
                        ByteArrayInputStream(signature.toByteArray())
                    ) as X509Certificate
                    
                    // 对证书的编码字节计算MD5
                    val md = MessageDigest.getInstance("MD5")
                    md.update(certificate.encoded)
                    val digest = md.digest()
                    
                    // 转换为32位小写十六进制字符串
                    val result = digest.joinToString("") { "%02x".format(it) }
                    
                    // 检查长度是否为32位
                    if (result.length != 32) {
                        Log.w(TAG, "MD5签名长度异常: ${result.length}，期望32")
                    }
                    
                    result
                } else {
                    null
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "获取MD5签名失败", e)
            null
        }
    }
    
    /**
     * 输出所有签名信息到日志
     * @param context 上下文
     * @param tag 日志标签
     */
    fun logSignatureInfo(context: Context, tag: String = TAG) {
        // Each getter does its own package lookup, three in total, because getSHA1WithoutColon
        // calls getSHA1 again. Failures are independent, so one value can print as failed while
        // the others succeed.
        val sha1 = getSHA1(context)
        val sha1NoColon = getSHA1WithoutColon(context)
        val md5 = getMD5(context)
        val packageName = context.packageName
        
        Log.d(tag, "========== 应用签名信息 ==========")
        Log.d(tag, "包名: $packageName")
        Log.d(tag, "SHA1签名 (带冒号): ${sha1 ?: "获取失败"}")
        Log.d(tag, "SHA1签名 (不带冒号): ${sha1NoColon ?: "获取失败"}")
        Log.d(tag, "MD5签名 (32字符，QQ开放平台需要): ${md5 ?: "获取失败"}")
        Log.d(tag, "=================================")
    }
}
