// Stand-in for Huawei's audio editor UI SDK (not served here; the editor itself is not rebuilt): starts the
// editor's activity in the app's package with an intent that carries the launch option.
package com.huawei.hms.audioeditor.ui.api

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import com.huawei.hms.audioeditor.sdk.LaunchCallback

class HAEUIManager private constructor() {

    fun launchEditorActivity(context: Context, option: AudioEditorLaunchOption, callback: LaunchCallback) {
        val intent = Intent(ACTION_EDITOR).setPackage(context.packageName)
            .putIntegerArrayListExtra("customMenuList", ArrayList(option.customMenuList))
            .putIntegerArrayListExtra("secondMenuList", ArrayList(option.secondMenuList))
            .putExtra("draftMode", option.draftMode?.name)
            .putExtra("exportPath", option.exportPath)
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            callback.onFailed(ERROR_LAUNCH, e.message)
        }
    }

    companion object {
        const val ACTION_EDITOR = "com.huawei.hms.audioeditor.ui.EDITOR"
        private const val ERROR_LAUNCH = 1
        private val instance = HAEUIManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
