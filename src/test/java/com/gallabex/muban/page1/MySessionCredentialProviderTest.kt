/*
 * Checks the values in the session credentials that MySessionCredentialProvider hands out.
 */
package com.gallabex.muban.page1

import com.tencent.qcloud.core.auth.SessionQCloudCredentials
import org.junit.Assert.assertEquals
import org.junit.Test

class MySessionCredentialProviderTest {
    @Test
    fun handsOutItsSessionCredentials() {
        // A fresh provider holds no credentials, so getCredentials returns what
        // fetchNewCredentials builds; the cast fails for any other credential type.
        val credentials = MySessionCredentialProvider().getCredentials() as SessionQCloudCredentials
        assertEquals("SECRETID", credentials.secretId)
        assertEquals("SECRETKEY", credentials.secretKey)
        assertEquals("SESSIONTOKEN", credentials.token)
        assertEquals(1556182000L, credentials.startTime)
        assertEquals(1556183496L, credentials.expiredTime)
    }
}
