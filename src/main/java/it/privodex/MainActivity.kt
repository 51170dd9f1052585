/*
 * Hosts the site in a full-screen WebView and exposes one WebAppInterface to its JavaScript under
 * the name "Android". The same interface object goes to BiometryHelper, so biometric results reach
 * the page through it. Startup also fetches the push token in the background, and subscribePush
 * later posts that token with the site's user JSON to Apps2Push.
 */
package it.privodex

import android.annotation.SuppressLint
import android.os.Bundle
import android.util.Log
import androidx.fragment.app.FragmentActivity
import com.google.firebase.messaging.FirebaseMessaging
import it.privodex.databinding.ActivityMainBinding
import it.privodex.model.User
import it.privodex.security.BiometryHelper
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class MainActivity : FragmentActivity() {

    lateinit var binding: ActivityMainBinding
    /**
     * Preferences key under which BiometryHelper stores the username.
     */
    val CHIAVE_USER = "username"
    var loggedUser: User? = null
    var biometryHelper: BiometryHelper? = null
    /**
     * Null until the token task completes. A subscribePush before then sends a body without
     * "token", because JSONObject.put drops null values.
     */
    var tokenFirebase: String? = null

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val webAppInterface = WebAppInterface(this)
        if (BuildConfig.isBiometryEnabled) {
            biometryHelper = BiometryHelper(this, webAppInterface)
        }
        if (BuildConfig.isPushEnable) {
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                if (task.isSuccessful) tokenFirebase = task.result
            }
        }

        binding.webContainer.settings.javaScriptEnabled = true
        binding.webContainer.settings.domStorageEnabled = true
        binding.webContainer.addJavascriptInterface(webAppInterface, "Android")
        // The URL is loaded last because WebView exposes an interface added with
        // addJavascriptInterface only to pages loaded after that call.
        binding.webContainer.loadUrl(BuildConfig.baseUrl)
    }

    // Iscrive il dispositivo alle notifiche push su Apps2Push; la proprietà apps2push.url sostituisce l'indirizzo
    fun subscribePush(json: JSONObject) {
        // This changes the caller's object, so the face ID token is never posted.
        json.remove("face_id_token")
        val body = JSONObject().put("token", tokenFirebase).put("key", BuildConfig.key).put("user", json)
        val address = System.getProperty("apps2push.url") ?: BuildConfig.baseUrlApps2Push
        // Network access must stay off the main thread. Each call gets its own thread, so two
        // subscriptions can reach the server in either order, and a failure is only logged.
        Thread {
            try {
                val connection = URL(address).openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
                Log.i("subscribePush", "Apps2Push: ${connection.responseCode}")
                connection.disconnect()
            } catch (e: Exception) {
                Log.e("subscribePush", "subscription failed", e)
            }
        }.start()
    }
}
