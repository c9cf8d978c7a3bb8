/*
 * Stores and reads strings in the private preferences file share_payed, where the tests keep the
 * payment flag under the key payed.
 */
package com.gallabex.jiangzao

import android.content.Context

// 付费状态，保存在应用的 SharedPreferences 中
object SharePayed {
    private const val PREFS_NAME = "share_payed"

    fun putString(key: String, value: String, context: Context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply()
    }

    /**
     * Gives null for a key that was never written.
     */
    fun getString(key: String, context: Context): String? =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(key, null)
}
