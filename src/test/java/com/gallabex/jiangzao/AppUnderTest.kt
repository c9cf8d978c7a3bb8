/*
 * Runs MainActivity under Robolectric for the tests. start sets the pay.server system property to
 * a local PayServer's url, builds and resumes the activity, then waits until that server has been
 * asked at least once. stop shuts the server and clears the property. The other members read the
 * current navigation destination and fragment, click views and run queued main-looper work.
 */
package com.gallabex.jiangzao

import android.Manifest
import android.os.Looper
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import payserver.PayServer

// Starts MainActivity as the launcher does, against the pay server stand-in on this machine.
class AppUnderTest(val payServer: PayServer = PayServer()) {
    val app = RuntimeEnvironment.getApplication()
    lateinit var activity: MainActivity

    fun start(): AppUnderTest {
        // Set before the activity is built, so it is already in place when setup() runs the
        // activity's lifecycle.
        System.setProperty("pay.server", payServer.url)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor { payServer.requests.get() > 0 }
        return this
    }

    fun stop() {
        payServer.stop()
        System.clearProperty("pay.server")
    }

    fun grantStorage() = shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)

    val navHost get() = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
    val destination get() = navHost.navController.currentDestination?.id
    /**
     * The fragment NavHostFragment currently shows; the !! throws if none is set.
     */
    val fragment: Fragment get() = navHost.childFragmentManager.primaryNavigationFragment!!

    fun click(id: Int) {
        activity.findViewById<android.view.View>(id).performClick()
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Polls up to 500 times, 20 ms apart, and runs the main looper between tries so callbacks
     * posted from other threads get delivered. That is roughly ten seconds before the final
     * assertion fails.
     */
    fun waitFor(condition: () -> Boolean) {
        repeat(500) {
            if (condition()) return
            Thread.sleep(20)
            idle()
        }
        assertTrue("condition not met in time", condition())
    }
}
