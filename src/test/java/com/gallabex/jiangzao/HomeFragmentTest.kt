/*
 * Checks HomeFragment inside the running app: the start screen, the intro WebView, and the pay
 * status taken from the server or from the stored flag. It also covers the usageCount allowance in
 * APP_PREFERENCES, the storage permission dialog, the audio picker and the editor launch. Each
 * test builds a fresh AppUnderTest and stops its PayServer afterwards. uses reads -1 until
 * usageCount has been written.
 */
package com.gallabex.jiangzao

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Environment
import android.view.View
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import com.gallabex.jiangzao.page1.HomeFragment
import com.huawei.hms.audioeditor.ui.api.HAEUIManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HomeFragmentTest {
    private val app = AppUnderTest()
    private val uses get() = app.app.getSharedPreferences("APP_PREFERENCES", AppCompatActivity.MODE_PRIVATE).getInt("usageCount", -1)

    @After
    fun tearDown() = app.stop()

    private fun pickerStarted(): Boolean =
        shadowOf(app.activity).nextStartedActivityForResult?.intent?.let { it.action == Intent.ACTION_GET_CONTENT && it.type == "audio/*" } == true

    @Test
    fun startsOnHomeScreenWithBottomBar() {
        app.start()
        assertEquals(R.id.navigation_home, app.destination)
        assertTrue(app.fragment is HomeFragment)
        assertEquals(View.VISIBLE, app.activity.findViewById<View>(R.id.nav_view).visibility)
    }

    @Test
    fun introPageLoadsWithJavaScript() {
        val webView = app.start().activity.findViewById<WebView>(R.id.newWebView)
        assertTrue(webView.settings.javaScriptEnabled)
        assertEquals("http://web.example/jiangzao/index.html", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun payedStatusStoresFlagAndGivesEighteenUses() {
        // Marked before start, so the very first status request is already answered with payed.
        app.payServer.markPaid()
        app.grantStorage()
        app.start()
        // Polled because start waits only for the server to be asked, not for its answer to be
        // handled.
        app.waitFor { uses == 18 }
        assertEquals("1", SharePayed.getString("payed", app.app))
        assertTrue((app.fragment as HomeFragment).payed)
        app.click(R.id.yourButton)
        assertTrue(pickerStarted())
        // With storage granted, one click opens the picker and spends one use, so 18 becomes 17.
        assertEquals(17, uses)
    }

    @Test
    fun otherStatusReadsStoredFlag() {
        // The server still answers unpaid here, so payed and 18 uses are expected to come from the
        // stored flag alone.
        SharePayed.putString("payed", "1", app.app)
        app.start()
        app.waitFor { (app.fragment as HomeFragment).payed && uses == 18 }
    }

    @Test
    fun unpaidGateAllowsTwoUsesThenOpensPayScreen() {
        app.grantStorage()
        app.start()
        app.click(R.id.yourButton)
        assertTrue(pickerStarted())
        app.click(R.id.yourButton)
        assertTrue(pickerStarted())
        // An unpaid start allows two uses; the two picker clicks bring usageCount down to 0.
        assertEquals(0, uses)
        app.click(R.id.yourButton2)
        assertEquals(R.id.payFragment, app.destination)
        // With no uses left, the editor button is expected to open payFragment. generateSequence
        // drains every started activity until null to show that no editor intent was among them.
        assertTrue(generateSequence { shadowOf(app.activity).nextStartedActivity }.none { it.action == HAEUIManager.ACTION_EDITOR })
    }

    @Test
    fun settingButtonOpensSettings() {
        app.start().click(R.id.button_setting)
        assertEquals(R.id.settingFragment, app.destination)
    }

    @Test
    fun permissionDialogCancelCloses() {
        app.start().click(R.id.yourButton)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("权限请求", shadowOf(dialog).title)
        // Without storage granted, the button first shows this dialog. Cancelling it must close
        // the dialog and request no permission.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        app.idle()
        assertFalse(dialog.isShowing)
        assertNull(shadowOf(app.activity).lastRequestedPermission)
    }

    @Test
    fun grantedPermissionOpensPicker() {
        app.start().click(R.id.yourButton)
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        app.idle()
        val request = shadowOf(app.activity).lastRequestedPermission
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, request.requestedPermissions[0])
        // The grant goes into the shadow before the result is delivered, so a permission check
        // made while handling the result passes.
        app.grantStorage()
        app.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        app.idle()
        assertTrue(pickerStarted())
    }

    @Test
    fun editorLaunchesWithOptionAndSpendsAUse() {
        app.grantStorage()
        app.start().click(R.id.yourButton2)
        val intent = shadowOf(app.activity).nextStartedActivity
        assertEquals(HAEUIManager.ACTION_EDITOR, intent.action)
        // The HAEUIManager stub turns the launch option into intent extras, so the menus, draft
        // mode and export path are read back here. The export path is the public Music folder plus
        // a trailing slash.
        assertEquals(listOf(101), intent.getIntegerArrayListExtra("customMenuList"))
        assertEquals(listOf(200, 201, 205, 206), intent.getIntegerArrayListExtra("secondMenuList"))
        assertEquals("SAVE_DRAFT", intent.getStringExtra("draftMode"))
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).path + "/",
            intent.getStringExtra("exportPath"))
        // The unpaid allowance of two, less this launch, leaves 1.
        assertEquals(1, uses)

        // With checkActivities on, the editor intent, which no activity handles, makes
        // startActivity throw ActivityNotFoundException. The second click is therefore expected to
        // end in a non-empty toast.
        shadowOf(app.app).checkActivities(true)
        app.click(R.id.yourButton2)
        assertTrue(ShadowToast.getTextOfLatestToast().isNotEmpty())
    }
}
