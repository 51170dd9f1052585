/*
 * Lets JavaScript in the activity's WebView start biometric setup and login, write to the
 * clipboard, share text or files, and read or write one JSON object kept in shared preferences.
 * Most methods take a JSON request string, read an optional "callback" name from it, do their work
 * and reply through setCallback, which runs callbackName(response) in the page on the UI thread.
 * File sharing instead returns a status string, and the volatile shareInProgress flag refuses
 * overlapping shares until shortly after the chooser opens. setData, setField and setValue work on
 * the same stored object: each edit loads it, changes it and saves the whole object back.
 */
package it.privodex

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import android.webkit.MimeTypeMap
import androidx.biometric.BiometricManager
import androidx.core.content.FileProvider
import it.privodex.model.PostCallResponse
import it.privodex.model.User
import it.privodex.security.SharedPrefUtils
import java.io.File
import org.json.JSONObject

/**
 * mactivity supplies the biometry helper, the Firebase token, the logged user, the preference key
 * CHIAVE_USER and the WebView that receives callbacks.
 */
class WebAppInterface(var mactivity: MainActivity) {

    /**
     * Volatile because JavaScript calls arrive on a WebView background thread, while the delayed
     * reset runs on the main looper. The flag is set when a share starts and cleared on every
     * failure path, or 700 ms after the chooser launch.
     */
    @Volatile
    private var shareInProgress = false

    /**
     * Runs the biometric flow, then also subscribes to push with the same JSON when a Firebase
     * token is already known. Each step parses the string on its own.
     */
    @android.webkit.JavascriptInterface
    fun loginAppNotifichePush(json: String?) {
        Log.e("loginAppNotifichePush", json.toString())
        if (json != null)
            manageBiometricScan(json)

        if (json != null && mactivity.tokenFirebase != null) {
            mactivity.subscribePush(JSONObject(json))
        }

    }

    /**
     * needToSaveBiometricTokenForUser decides the branch. If a token still has to be saved and
     * biometrics are usable, the helper shows its prompt, and the lambda passed to it sends -1
     * when invoked. If biometrics are unusable, the page gets -4. If no token needs saving, the
     * page gets 0 at once. In every branch the parsed user ends up in mactivity.loggedUser.
     */
    fun manageBiometricScan(json: String) {
        var callback = ""

        val dato = JSONObject(json)
        if (dato.has("callback")) {
            callback = dato.getString("callback")
        }

        // The request must carry a username, because the !! calls below throw on null.
        val user = User(JSONObject(json))

        // Controlla se il biometricToken è già stato salvato
        if (mactivity.biometryHelper?.needToSaveBiometricTokenForUser(
                mactivity.applicationContext,
                user.username!!, mactivity.CHIAVE_USER
            ) == true
        ) {
            // Verifica lo stato del biometricManager
            val biometricManager = mactivity.biometryHelper?.getBiometricManager()
            // A null manager, when there is no helper, is treated like a non-success status and
            // also yields -4.
            if (biometricManager == null || mactivity.biometryHelper?.checkBiometricStatus(
                    biometricManager
                ) != BiometricManager.BIOMETRIC_SUCCESS
            ) {
                val resp = PostCallResponse(-4, "")
                setCallback(callback, resp)
            } else {
                // Visualizza l'alert e ottieni il risultato
                mactivity.biometryHelper?.showBiometricGraphics(
                    mactivity, user, callback
                ) {
                    val postCallResponse = PostCallResponse(-1, "")
                    setCallback(callback, postCallResponse)
                }

            }
            // Set before returning so the user is recorded while the prompt is still open.
            mactivity.loggedUser = user
            return
        } else if (!mactivity.biometryHelper!!.needToSaveBiometricTokenForUser(
                mactivity.applicationContext,
                user.username!!, mactivity.CHIAVE_USER
            )
        ) {
            // Reached only when the helper reports that no token needs saving. Here the helper is
            // dereferenced with !!, not with a safe call.
            val resp = PostCallResponse(0, "")
            setCallback(callback, resp)
        }
        mactivity.loggedUser = user
    }

    @android.webkit.JavascriptInterface
    fun writeTextClipboard(text: String?) {
        // If the clipboard service is null, the call does nothing.
        val clipboard = mactivity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
        val clip = ClipData.newPlainText("writeTextClipboard", text)
        clipboard?.setPrimaryClip(clip)
    }

    @android.webkit.JavascriptInterface
    fun shareText(stringUrl: String?) {
        val sendIntent = Intent().apply {
            action = Intent.ACTION_SEND
            putExtra(Intent.EXTRA_TEXT, stringUrl)
            type = "text/plain"
        }
        // A chooser with no title, so the user picks the target app every time.
        val shareIntent = Intent.createChooser(sendIntent, null)
        mactivity.startActivity(shareIntent)
    }

    /**
     * Expects {"files":[{"name","type","dataUrl"}...], "title"?, "text"?, "url"?}. Each file is
     * decoded, written under cacheDir/web_share and exposed through FileProvider with the
     * authority packageName + ".provider". Returns "OK" once the chooser is scheduled, or "ERROR:
     * reason". Each early return goes through shareFilesFail so the busy flag is cleared.
     */
    @android.webkit.JavascriptInterface
    @Suppress("BlockingMethodInNonBlockingContext")
    fun shareFiles(payload: String?): String {
        if (payload.isNullOrBlank()) {
            return "ERROR: empty payload"
        }

        // A second call while a share is running is rejected, not queued.
        if (shareInProgress) {
            return "ERROR: share already in progress"
        }
        shareInProgress = true

        return try {
            val json = JSONObject(payload)
            val filesJson = json.optJSONArray("files")
            if (filesJson == null || filesJson.length() == 0) {
                return shareFilesFail("files missing")
            }

            // If the directory cannot be created, the later write throws and is reported by the
            // outer catch.
            val outputDir = File(mactivity.cacheDir, "web_share").apply {
                if (!exists()) {
                    mkdirs()
                }
            }

            val uris = mutableListOf<Uri>()
            val mimeTypes = mutableListOf<String>()
            for (i in 0 until filesJson.length()) {
                val fileItem = filesJson.optJSONObject(i) ?: return shareFilesFail("invalid file item at index $i")
                val name = fileItem.optString("name").trim()
                val type = fileItem.optString("type").trim()
                val dataUrl = fileItem.optString("dataUrl").trim()

                if (name.isEmpty() || type.isEmpty() || dataUrl.isEmpty()) {
                    return shareFilesFail("missing required file fields at index $i")
                }

                // The first bad item fails the whole request. Files already written for earlier
                // items stay in the cache directory.
                val bytes = decodeDataUrl(dataUrl) ?: return shareFilesFail("invalid base64 file data at index $i")
                val fileName = buildSafeFileName(name, type, i)
                val file = File(outputDir, fileName)
                // Overwrites any file of the same name left from an earlier share.
                file.outputStream().use { out -> out.write(bytes) }

                uris.add(
                    FileProvider.getUriForFile(
                        mactivity,
                        mactivity.packageName + ".provider",
                        file
                    )
                )
                mimeTypes.add(type)
            }

            if (uris.isEmpty()) {
                return shareFilesFail("no valid files")
            }

            val title = json.optString("title")
            // Blank parts are dropped. For example, text "Hi" with a blank url gives "Hi"; with
            // both present they are joined by a newline.
            val message = listOf(json.optString("text"), json.optString("url"))
                .filter { it.isNotBlank() }
                .joinToString("\n")
            val resolvedMimeType = mimeTypes.firstOrNull()
                ?.let { firstType -> if (mimeTypes.all { it == firstType }) firstType else "*/*" }

            val shareIntent = Intent().apply {
                // Lets the receiving app open the content URIs.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                type = resolvedMimeType ?: "*/*"

                // One file uses ACTION_SEND with a single stream. Several files use
                // ACTION_SEND_MULTIPLE with a list.
                if (uris.size == 1) {
                    action = Intent.ACTION_SEND
                    putExtra(Intent.EXTRA_STREAM, uris.first())
                } else {
                    action = Intent.ACTION_SEND_MULTIPLE
                    putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
                }

                if (message.isNotBlank()) {
                    putExtra(Intent.EXTRA_TEXT, message)
                }
                if (title.isNotBlank()) {
                    putExtra(Intent.EXTRA_TITLE, title)
                }

                // Every URI is also placed in ClipData, so the read grant reaches all of them when
                // the intent is wrapped in a chooser.
                clipData = ClipData.newUri(mactivity.contentResolver, "shared_file", uris.first())
                    .apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
            }

            // Fails before launching when no installed activity accepts the intent.
            if (shareIntent.resolveActivity(mactivity.packageManager) == null) {
                return shareFilesFail("no app available to share")
            }

            // The launch is posted to the UI thread, so "OK" is returned before it happens. Launch
            // errors are only logged.
            mactivity.runOnUiThread {
                try {
                    mactivity.startActivity(Intent.createChooser(shareIntent, null))
                } catch (ex: Exception) {
                    Log.e("WebAppInterface", "shareFiles startActivity error", ex)
                } finally {
                    // The flag clears 700 ms after the launch attempt, whether it succeeded or
                    // failed, so repeated taps in that window are rejected.
                    Handler(Looper.getMainLooper()).postDelayed({
                        shareInProgress = false
                    }, 700)
                }
            }
            "OK"
        } catch (e: Exception) {
            // Catches JSON, I/O and FileProvider errors. The exception message becomes part of the
            // returned string.
            shareInProgress = false
            Log.e("WebAppInterface", "shareFiles error", e)
            "ERROR: ${e.message ?: "share failed"}"
        }
    }

    /**
     * Clears the busy flag so a later request can run, then builds the error string.
     */
    private fun shareFilesFail(message: String): String {
        shareInProgress = false
        return "ERROR: $message"
    }

    /**
     * Accepts "data:<type>;base64,<payload>" or bare base64, since substringAfter(',') returns the
     * whole string when there is no comma. Malformed base64 gives null.
     */
    private fun decodeDataUrl(dataUrl: String): ByteArray? {
        if (dataUrl.isBlank()) return null
        return try {
            Base64.decode(dataUrl.trim().substringAfter(','), Base64.DEFAULT)
        } catch (_: IllegalArgumentException) {
            null
        }
    }

    /**
     * Replaces every character outside A-Z, a-z, 0-9, '.', '_' and '-' with '_'. For example, "my
     * photo.jpg" becomes "my_photo.jpg", and a blank name becomes "shared_<index>". A name
     * containing a dot is kept as is. Otherwise an extension from the MIME type is added, or "bin"
     * if none is known: "report" with "application/pdf" becomes "report.pdf".
     */
    private fun buildSafeFileName(name: String?, mimeType: String, index: Int): String {
        val cleanName = name?.trim()?.replace(Regex("[^A-Za-z0-9._-]"), "_")
            ?.takeIf { it.isNotEmpty() } ?: "shared_$index"
        if (cleanName.contains(".")) return cleanName
        val extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType) ?: "bin"
        return "$cleanName.$extension"
    }

    /**
     * Answers 0 only when both "face_id_token" and the user key exist in preferences, and -1
     * otherwise. A non-empty request must contain "callback", or getString throws. An empty or
     * "undefined" callback falls back to cg_checkBiometricTokenCallback.
     */
    @android.webkit.JavascriptInterface
    fun checkBiometricToken(json: String?) {
        var callback = ""

        if (!json.isNullOrEmpty()) {
            val dato = JSONObject(json)
            callback = dato.getString("callback")
        }

        val result = when {
            !SharedPrefUtils.hasKey(mactivity, "face_id_token") -> -1
            !SharedPrefUtils.hasKey(mactivity, mactivity.CHIAVE_USER) -> -1
            else -> 0
        }

        val resp = PostCallResponse(result, "")
        setCallback(
            if (callback.isEmpty() || callback == "undefined") "cg_checkBiometricTokenCallback"
            else callback, resp
        )
    }


    /**
     * Sends nothing back itself; any reply is left to startBiometricAuthentication, which receives
     * the callback name.
     */
    @android.webkit.JavascriptInterface
    fun runBiometricLogin(json: String?) {
        var callback = ""

        if (!json.isNullOrEmpty()) {
            val dato = JSONObject(json)
            callback = dato.getString("callback")
        }

        mactivity.biometryHelper?.startBiometricAuthentication(
            false,
            null,
            callback
        )
    }


    /**
     * Answers 0 when the helper reports a successful erase, and -1 otherwise, including when there
     * is no helper. The default callback is cg_removeBiometricTokenCallback.
     */
    @android.webkit.JavascriptInterface
    fun removeBiometricToken(json: String?) {
        var callback = ""
        if (!json.isNullOrEmpty()) {
            val dato = JSONObject(json)
            callback = dato.getString("callback")
        }

        val result =
            if (mactivity.biometryHelper?.eraseUsernameAndFaceIdTokenFromKeychain() == true) 0
            else -1

        val resp = PostCallResponse(result, "")
        setCallback(
            if (callback.isEmpty() || callback == "undefined") "cg_removeBiometricTokenCallback"
            else callback, resp
        )
    }

    /**
     * Replies with 0 and the stored object, or -1 and an empty string when nothing is stored.
     * There is no default callback name, so without one setCallback runs nothing.
     */
    @android.webkit.JavascriptInterface
    fun getData(json: String?) { // json è un JSON RICHIESTA ma si utilizzano solo i dati in "callback"

        // Decodifico la chiamata dal sito
        var callback = ""
        if (!json.isNullOrEmpty() && JSONObject(json).has("callback")) {
            callback = JSONObject(json).getString("callback")
        }

        val storedData = SharedPrefUtils.getGenericObject(mactivity)

        // Inizializzo una response VUOTA / NULL
        var resp = -1
        var risp: Any = ""

        // Se ho qualcosa nelle preferenze
        if (storedData != null) {
            // Aggiungo a data ciò che era presente nelle preferenze
            risp = JSONObject(storedData)
            resp = 0
        }

        // Inizializzo l'oggetto Response
        val response = PostCallResponse(resp, risp)

        // Invio l'oggetto JSON al sito
        setCallback(callback, response)
    }

    /**
     * The "data" object replaces the whole stored object. The reply repeats the data that was
     * sent; it does not reread preferences.
     */
    @android.webkit.JavascriptInterface
    fun setData(json: String?) { // json è un JSON RICHIESTA CON data

        // Decodifico la chiamata dal sito
        var callback = ""
        var data = ""

        // Inizializzo la variabile della risposta con -1 - DEFAULT
        var result = -1

        if (!json.isNullOrEmpty()) {
            val dato = JSONObject(json)
            if (dato.has("callback")) {
                callback = dato.getString("callback")
            }

            //Decodifico i dati dal json
            data = dato.getJSONObject("data").toString()

            // A failed save is swallowed, and result stays -1.
            try {
                SharedPrefUtils.saveGenericObject(mactivity, data)
                result = 0
            } catch (e: Exception) {
            }
        }

        // Inizializzo l'oggetto Response CON DEATI
        val response = PostCallResponse(result, JSONObject(data))

        // Invio l'oggetto JSON al sito
        setCallback(callback, response)
    }

    /**
     * Puts one key into the stored object, starting a new one if none exists, then rereads
     * preferences to build the reply. A null or empty request does nothing and sends no callback.
     */
    @android.webkit.JavascriptInterface
    fun setField(json: String?) { // json è un JSON della RICHIESTA

        if (!json.isNullOrEmpty()) {

            // Decodifico la chiamata dal sito
            val jsonRequest = JSONObject(json)
            var callback = ""

            if (jsonRequest.has("callback")) {
                callback = jsonRequest.getString("callback")
            }

            //Decodifico dal json il nome del campo da aggiornare
            val fieldName = jsonRequest.getString("field")

            //Decodifico dal json, eseguendo SOLO un cast in anyObj, il valore del campo da salvare
            val fieldData = jsonRequest.get("data")

            // Inizializzo la variabile della risposta con -1 - DEFAULT
            var result = -1
            try {

                // Carico il OBJECT da sharedPreference
                val classObject = SharedPrefUtils.getGenericObject(mactivity)
                //Se dentro le shared preference ho qualcosa
                if (classObject != null) {
                    // allora faccio il setValue passandogli al class object gli elementi prima
                    // presenti
                    setValue(classObject, fieldName, fieldData)
                } else { // setValue passandogli classObject a null
                    setValue(null, fieldName, fieldData)
                }
                // Set only when setValue completed without throwing.
                result = 0
            } catch (e: Exception) {

            }

            // Ricarico l'intero valore aggiornato dalle preferences
            val storedData = SharedPrefUtils.getGenericObject(mactivity)

            // Even after a failed update, the reply carries the current stored object together
            // with -1.
            val response = if (storedData != null) {

                // Se il valore caricato è diverso da null creo l'oggetto di risposta finito
                // con la potenziale modifica effettuata
                PostCallResponse(result, JSONObject(storedData))
            } else {

                // altrimenti ritorno un errore (-1) e nessun valore in data
                PostCallResponse(-1, null)
            }

            // Invio l'oggetto JSON al sito
            setCallback(callback, response)
        }
    }

    // Setta il valore value nel JSONObject classObject sul campo fieldIdentifier
    // e salva tutto su sharedPreferences e ritorna l'oggetto intero nelle shared preferences
    fun setValue(classObject: String? = null, fieldIdentifier: String?, value: Any?): String {
        // Starts from an empty object when nothing is stored. A null fieldIdentifier saves the
        // object unchanged, and putting an existing key replaces its value.
        var jsonObject = JSONObject()

        if (classObject != null) {
            jsonObject = JSONObject(classObject)
        }

        if (fieldIdentifier != null) {
            jsonObject.put(fieldIdentifier, value)
        }

        SharedPrefUtils.saveGenericObject(mactivity, jsonObject.toString())

        return jsonObject.toString()
    }

    // Setta la callback al sito, con l'oggetto ottenuto dall'operazione
    fun setCallback(callbackName: String?, response: PostCallResponse) {
        // evaluateJavascript is posted to the UI thread because the interface methods are called
        // from a background thread. The response is inserted through its string form. An empty or
        // "undefined" name runs no script.
        mactivity.runOnUiThread {
            if (!callbackName.isNullOrEmpty() && callbackName != "undefined") {
                mactivity.binding.webContainer.evaluateJavascript(
                    "javascript: $callbackName($response)",
                    null
                )
            }
        }
    }
}
