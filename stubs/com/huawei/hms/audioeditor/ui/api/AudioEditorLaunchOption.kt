// Stand-in for Huawei's audio editor UI SDK (not served here): what the editor is launched with.
package com.huawei.hms.audioeditor.ui.api

class AudioEditorLaunchOption private constructor(
    val customMenuList: List<Int>,
    val secondMenuList: List<Int>,
    val draftMode: DraftMode?,
    val exportPath: String?
) {
    enum class DraftMode { SAVE_DRAFT }

    class Builder {
        private var customMenuList: List<Int> = emptyList()
        private var secondMenuList: List<Int> = emptyList()
        private var draftMode: DraftMode? = null
        private var exportPath: String? = null

        fun setCustomMenuList(list: List<Int>) = apply { customMenuList = list }
        fun setSecondMenuList(list: List<Int>) = apply { secondMenuList = list }
        fun setDraftMode(mode: DraftMode) = apply { draftMode = mode }
        fun setExportPath(path: String) = apply { exportPath = path }
        fun build() = AudioEditorLaunchOption(customMenuList, secondMenuList, draftMode, exportPath)
    }
}
