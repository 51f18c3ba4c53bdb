/*
 * Switches TRTC payload private encryption on or off for a given TRTCCloud instance. Both methods
 * return the SDK's result code, or -1 when the instance is null or the call throws. Callers
 * therefore see every failure as a non-zero code.
 */
package com.tencent.qcloud.tuikit.tuicallkit.common.utils

import android.util.Log

import com.tencent.trtc.TRTCCloud
import com.tencent.trtc.TRTCCloudDef

/**
 * TRTC加密相关工具类
 *
 * 提供TRTC加密功能的通用方法
 */
object TRTCEncryptionHelper {
    private const val TAG = "TRTCEncryptionHelper"


    // 加密密钥
    private const val ENCRYPTION_KEY = "<ENCRYPTION_KEY>"
    // 加密盐值
    private const val ENCRYPTION_SALT = "<ENCRYPTION_SALT_PLACEHOLDER_32>"

    /**
     * 关闭TRTC私有加密
     *
     * @param trtcCloud TRTC Cloud实例
     * @return 错误码，0表示成功
     */
    fun disablePrivateEncryption(trtcCloud: TRTCCloud?): Int {
        if (trtcCloud == null) {
            Log.e("TRTCEncryptionHelper", "disablePrivateEncryption failed: TRTCCloud instance is null")
            return -1
        }

        return try {
            // Passing false with a null config turns encryption off. A non-zero code is only
            // logged as a warning and then returned.
            val result = trtcCloud.enablePayloadPrivateEncryption(false, null)
            if (result == 0) {
                Log.d("TRTCEncryptionHelper", "私有加密已关闭")
            } else {
                Log.w("TRTCEncryptionHelper", "关闭私有加密返回错误码: $result")
            }
            result
        } catch (e: Exception) {
            Log.e("TRTCEncryptionHelper", "disablePrivateEncryption failed", e)
            -1
        }
    }

    /**
     * 开启TRTC私有加密
     *
     * @param trtcCloud TRTC Cloud实例
     * @return 错误码，0表示成功
     */
    fun enablePrivateEncryption(trtcCloud: TRTCCloud?): Int {
        if (trtcCloud == null) {
            Log.e("TRTCEncryptionHelper", "enablePrivateEncryption failed: TRTCCloud instance is null")
            return -1
        }

        return try {
            // 创建加密配置
            val encryptionConfig = TRTCCloudDef.TRTCPayloadPrivateEncryptionConfig()
            encryptionConfig.encryptionAlgorithm = 0
            // The key and salt come from the object's constants, so every enabling call uses the
            // same values.
            encryptionConfig.encryptionKey = ENCRYPTION_KEY

            // 设置盐值
            val saltBytes = ENCRYPTION_SALT.toByteArray(Charsets.UTF_8)
            // At most the config's salt length is copied. A longer salt is cut off, and a shorter
            // one leaves the remaining bytes as the config already held them.
            System.arraycopy(saltBytes, 0, encryptionConfig.encryptionSalt, 0, minOf(saltBytes.size, encryptionConfig.encryptionSalt.size))

            // Unlike the disable path, a non-zero code here is returned without being logged.
            trtcCloud.enablePayloadPrivateEncryption(true, encryptionConfig)
        } catch (e: Exception) {
            Log.e("TRTCEncryptionHelper", "enablePrivateEncryption failed", e)
            -1
        }
    }

}
