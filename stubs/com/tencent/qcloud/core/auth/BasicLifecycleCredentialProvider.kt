// Stand-in for Tencent's cloud SDK (not served here): hands out its credentials, fetching new ones when it
// holds none or the ones it holds have expired.
package com.tencent.qcloud.core.auth

abstract class BasicLifecycleCredentialProvider {
    private var credentials: QCloudLifecycleCredentials? = null

    @Synchronized
    fun getCredentials(): QCloudLifecycleCredentials =
        credentials?.takeIf { it.isValid() } ?: fetchNewCredentials().also { credentials = it }

    protected abstract fun fetchNewCredentials(): QCloudLifecycleCredentials
}
