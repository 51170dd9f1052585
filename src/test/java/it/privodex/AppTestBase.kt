/*
 * Base class for the Robolectric tests. Each test starts a local Apps2PushServer, points
 * MainActivity's push address at it, and runs the activity through setup. The helpers reach the
 * bridge by its JavaScript name and parse what it sent back to the page.
 */
package it.privodex

import android.os.Looper
import apps2push.Apps2PushServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

// Starts the app as a device would, with its push address pointed at the Apps2Push stand-in on this machine
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    lateinit var apps2push: Apps2PushServer
    lateinit var controller: ActivityController<MainActivity>

    val activity get() = controller.get()
    val bridge get() = shadowOf(activity.binding.webContainer).getJavascriptInterface("Android") as WebAppInterface

    @Before
    fun startApp() {
        // Port 0 lets the system choose a free port.
        apps2push = Apps2PushServer(0)
        // Set before setup so that subscribePush, which reads the property on every call, posts
        // here.
        System.setProperty("apps2push.url", apps2push.url())
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    @After
    fun stopApps2Push() = apps2push.stop()

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    // The response the bridge last handed to the site's callback
    fun answer(callback: String = "cb"): JSONObject {
        idle()
        val js = shadowOf(activity.binding.webContainer).lastEvaluatedJavascript
        // Expects a call such as javascript: cb({"result":0}) and returns the object between the
        // parentheses.
        assertTrue(js, js.startsWith("javascript: $callback(") && js.endsWith(")"))
        return JSONObject(js.substring("javascript: $callback(".length, js.length - 1))
    }
}
