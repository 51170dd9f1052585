/*
 * Asks the user whether to enable biometric login, runs the system biometric prompt, and keeps the
 * username and face ID token in SharedPrefUtils. After a successful prompt it either stores the
 * given User (save) or reads the stored pair back. Every outcome reaches the page through
 * webAppInterface.setCallback, as a PostCallResponse under the caller's callback name.
 */
package it.privodex.security

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import it.privodex.MainActivity
import it.privodex.R
import it.privodex.WebAppInterface
import it.privodex.model.PostCallResponse
import it.privodex.model.User
import org.json.JSONObject

class BiometryHelper(private val mactivity: MainActivity, private val webAppInterface: WebAppInterface) {

    // Serve salvare il token se non c'è o se appartiene a un altro utente
    fun needToSaveBiometricTokenForUser(context: Context, username: String, key: String): Boolean =
        !SharedPrefUtils.hasKey(context, FACE_ID_TOKEN) || SharedPrefUtils.getString(context, key) != username

    fun getBiometricManager(): BiometricManager = BiometricManager.from(mactivity)

    @Suppress("DEPRECATION")
    fun checkBiometricStatus(biometricManager: BiometricManager): Int = biometricManager.canAuthenticate()

    // Chiede all'utente se attivare l'accesso biometrico
    fun showBiometricGraphics(activity: Activity, user: User, callback: String, onCancel: () -> Unit) {
        AlertDialog.Builder(activity)
            .setTitle(R.string.biometry_dialog_title)
            .setMessage(R.string.biometry_dialog_message)
            .setPositiveButton(R.string.biometry_dialog_yes) { _, _ -> startBiometricAuthentication(true, user, callback) }
            .setNegativeButton(R.string.biometry_dialog_no) { _, _ -> onCancel() }
            .show()
    }

    // save: salva utente e token dopo l'autenticazione; altrimenti li restituisce al sito per il login
    fun startBiometricAuthentication(save: Boolean, user: User?, callback: String) {
        // The callbacks run on the main executor, so setCallback is always called on the main
        // thread.
        val prompt = BiometricPrompt(mactivity, ContextCompat.getMainExecutor(mactivity),
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    if (save) {
                        // SharedPreferences treats putString with null as a removal, so a User
                        // without a username or token clears that key.
                        SharedPrefUtils.saveString(mactivity, mactivity.CHIAVE_USER, user?.username)
                        SharedPrefUtils.saveString(mactivity, FACE_ID_TOKEN, user?.faceIdToken)
                        webAppInterface.setCallback(callback, PostCallResponse(0, ""))
                    } else {
                        // A value that is not stored reads as null, and JSONObject.put with null
                        // leaves that field out of data.
                        val data = JSONObject()
                            .put("username", SharedPrefUtils.getString(mactivity, mactivity.CHIAVE_USER))
                            .put(FACE_ID_TOKEN, SharedPrefUtils.getString(mactivity, FACE_ID_TOKEN))
                        webAppInterface.setCallback(callback, PostCallResponse(0, data))
                    }
                }

                // Cancel, the negative button and lockout all end here with -1. An unrecognised
                // finger calls onAuthenticationFailed, which is not overridden, so the page gets
                // no answer and the prompt stays open.
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    webAppInterface.setCallback(callback, PostCallResponse(-1, ""))
                }
            })
        // The negative button text is required; build() throws without it unless device
        // credentials are allowed.
        prompt.authenticate(
            BiometricPrompt.PromptInfo.Builder()
                .setTitle(mactivity.getString(R.string.biometry_prompt_title))
                .setNegativeButtonText(mactivity.getString(R.string.biometry_prompt_cancel))
                .build()
        )
    }

    /**
     * Uses commit, so the removal is on disk when this returns and the result says whether it
     * succeeded.
     */
    fun eraseUsernameAndFaceIdTokenFromKeychain(): Boolean =
        SharedPrefUtils.remove(mactivity, mactivity.CHIAVE_USER, FACE_ID_TOKEN)

    companion object {
        // Also serves as the JSON field name for the token, matching what User reads and what
        // subscribePush strips.
        const val FACE_ID_TOKEN = "face_id_token"
    }
}
