// Stand-in for Tencent's cloud SDK (not served here): credentials that hold until they expire.
package com.tencent.qcloud.core.auth

interface QCloudLifecycleCredentials {
    fun isValid(): Boolean
}
