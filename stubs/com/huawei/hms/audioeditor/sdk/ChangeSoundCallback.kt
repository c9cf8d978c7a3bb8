// Stand-in for Huawei's audio editor SDK (not served here): the callback of a file run such as HAENoiseReductionFile.
package com.huawei.hms.audioeditor.sdk

interface ChangeSoundCallback {
    fun onProgress(progress: Int)
    fun onSuccess(outputPath: String)
    fun onFail(errorCode: Int)
    fun onCancel()
}
