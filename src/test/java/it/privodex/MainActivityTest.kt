/*
 * Checks the bridge's non-biometric jobs: the WebView setup at startup, the clipboard, text and
 * file sharing, and push subscription. The sharing tests read the intent the activity started,
 * unwrapping the chooser. Where the bridge has to find a share app, they register a fake one with
 * the package manager. The push test waits for the background threads to reach the local Apps2Push
 * server.
 */
package it.privodex

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.util.Base64
import androidx.core.content.FileProvider
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

class MainActivityTest : AppTestBase() {

    // FileProvider keeps each authority's roots for the life of the process; each test has its own cache dir
    @Before
    fun forgetFileProviderRoots() = ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()

    /**
     * The bridge wraps the share intent in a chooser; this takes the next started activity and
     * returns the wrapped intent.
     */
    private fun nextChooserTarget(): Intent {
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
    }

    /**
     * Base64.DEFAULT wraps lines and ends with a newline, so the test relies on the bridge
     * accepting that form.
     */
    private fun file(name: String, text: String) = JSONObject().put("name", name).put("type", "text/plain")
        .put("dataUrl", Base64.encodeToString(text.toByteArray(), Base64.DEFAULT))

    private fun payload(vararg files: JSONObject) =
        JSONObject().put("files", JSONArray(files.toList())).put("title", "T").put("text", "hi").toString()

    /**
     * Without a resolvable activity for this action and text/plain, shareFiles is expected to
     * answer "ERROR: no app available to share".
     */
    @Suppress("DEPRECATION")
    private fun addShareApp(action: String) = shadowOf(activity.packageManager).addResolveInfoForIntent(
        Intent(action).setType("text/plain"),
        ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "share.app"; name = "Share" } })

    @Test
    fun startLoadsTheSiteWithTheBridge() {
        val webView = shadowOf(activity.binding.webContainer)
        assertEquals(BuildConfig.baseUrl, webView.lastLoadedUrl)
        assertTrue(activity.binding.webContainer.settings.javaScriptEnabled)
        // The interface holds the very activity that created it.
        assertTrue(bridge.mactivity === activity)
    }

    @Test
    fun writeTextClipboardFillsTheClipboard() {
        bridge.writeTextClipboard("some text")
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("some text", clipboard.primaryClip!!.getItemAt(0).text)
    }

    @Test
    fun shareTextOpensAChooser() {
        bridge.shareText("https://example.org/a")
        val send = nextChooserTarget()
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/plain", send.type)
        assertEquals("https://example.org/a", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun shareFilesWritesTheFilesAndSharesThem() {
        addShareApp(Intent.ACTION_SEND_MULTIPLE)
        // a standard data URL is shared as well as bare base64
        val dataUrl = file("b", "due").run { put("dataUrl", "data:text/plain;base64," + getString("dataUrl")) }
        assertEquals("OK", bridge.shareFiles(payload(file("a.txt", "uno"), dataUrl)))
        idle()
        val shared = File(activity.cacheDir, "web_share")
        assertEquals("uno", File(shared, "a.txt").readText())
        // The file named "b" is expected on disk as b.txt.
        assertEquals("due", File(shared, "b.txt").readText())
        val send = nextChooserTarget()
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.action)
        val uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The files are served through the it.privodex.provider FileProvider authority, under the
        // web_share path.
        assertEquals("content://it.privodex.provider/web_share/a.txt", uris[0].toString())
        // the read grant reaches every shared file
        assertEquals(uris, (0 until send.clipData!!.itemCount).map { send.clipData!!.getItemAt(it).uri })
        // The payload's text travels with the files.
        assertEquals("hi", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun shareFilesOfOneFileSendsOneStream() {
        addShareApp(Intent.ACTION_SEND)
        assertEquals("OK", bridge.shareFiles(payload(file("a.txt", "uno"))))
        idle()
        val send = nextChooserTarget()
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals(Uri.parse("content://it.privodex.provider/web_share/a.txt"),
            send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
    }

    @Test
    fun shareFilesRefusesBadPayloads() {
        // The checks fail in this order: an empty string, no files, a file with an empty field
        // (here type), then no app to share. The last payload is otherwise valid.
        assertEquals("ERROR: empty payload", bridge.shareFiles(""))
        assertEquals("ERROR: files missing", bridge.shareFiles(payload()))
        assertEquals("ERROR: missing required file fields at index 0",
            bridge.shareFiles(payload(file("a.txt", "uno").put("type", ""))))
        assertEquals("ERROR: no app available to share", bridge.shareFiles(payload(file("a.txt", "uno"))))
    }

    @Test
    fun loginSubscribesTheDeviceToApps2Push() {
        // Lets the token listener run, so tokenFirebase is set before the logins.
        idle()
        val token = activity.tokenFirebase!!
        bridge.loginAppNotifichePush("""{"username":"anna","face_id_token":"t1","callback":"cb"}""")
        bridge.loginAppNotifichePush("""{"username":"bruno","face_id_token":"t2","callback":"cb"}""")
        // The subscriptions arrive from background threads, so the test polls for up to five
        // seconds. It then sorts by username, because the two posts can land in either order.
        val deadline = System.currentTimeMillis() + 5000
        while (apps2push.subscriptions().size < 2 && System.currentTimeMillis() < deadline) Thread.sleep(20)
        val users = apps2push.subscriptions().map { JSONObject(it) }.sortedBy { it.getJSONObject("user").getString("username") }
        assertEquals(listOf("anna", "bruno"), users.map { it.getJSONObject("user").getString("username") })
        assertEquals(token, users[0].getString("token"))
        assertEquals(BuildConfig.key, users[0].getString("key"))
    }
}
