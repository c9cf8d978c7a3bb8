/*
 * Supplies session credentials built from fixed values each time the base lifecycle provider calls
 * fetchNewCredentials; the validity window from startTime to expiredTime is 1496 seconds.
 */
package com.gallabex.muban.page1

import com.tencent.qcloud.core.auth.BasicLifecycleCredentialProvider
import com.tencent.qcloud.core.auth.QCloudLifecycleCredentials
import com.tencent.qcloud.core.auth.SessionQCloudCredentials

class MySessionCredentialProvider : BasicLifecycleCredentialProvider() {
    override fun fetchNewCredentials(): QCloudLifecycleCredentials {
        val expiredTime =1556183496L
        val secretId = "SECRETID"
        val secretKey = "SECRETKEY"
        val token = "SESSIONTOKEN"
        val startTime = 1556182000L

        return  SessionQCloudCredentials(secretId, secretKey, token, startTime, expiredTime)
    }

}
