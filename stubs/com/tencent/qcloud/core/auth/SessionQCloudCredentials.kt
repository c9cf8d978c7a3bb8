// Stand-in for Tencent's cloud SDK (not served here): session credentials, valid until expiredTime (seconds).
package com.tencent.qcloud.core.auth

class SessionQCloudCredentials(
    val secretId: String,
    val secretKey: String,
    val token: String,
    val startTime: Long,
    val expiredTime: Long
) : QCloudLifecycleCredentials {
    override fun isValid() = System.currentTimeMillis() / 1000 < expiredTime
}
