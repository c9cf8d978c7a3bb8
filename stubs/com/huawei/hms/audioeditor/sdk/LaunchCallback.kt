// Stand-in for Huawei's audio editor SDK (not served here): told when the editor can't be launched.
package com.huawei.hms.audioeditor.sdk

abstract class LaunchCallback {
    abstract fun onFailed(errCode: Int, errMsg: String?)
}
