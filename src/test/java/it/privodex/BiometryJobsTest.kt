/*
 * Drives the biometric flows through the bridge the way the site would. A login shows the enable
 * dialog, and the test clicks a button. It then makes the shadow prompt succeed or fail, and
 * checks the result code sent to the page and what stays stored.
 */
package it.privodex

import android.app.AlertDialog
import android.hardware.biometrics.BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

class BiometryJobsTest : AppTestBase() {

    private fun login(username: String) {
        // Clearing the shadow's dialog record lets a test tell whether this login opened a new
        // dialog.
        ShadowAlertDialog.reset()
        bridge.loginAppNotifichePush("""{"username":"$username","face_id_token":"t-$username","callback":"cb"}""")
        idle()
    }

    private fun dialogButton(which: Int) {
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(which).performClick()
        idle()
    }

    private fun signUp(username: String) {
        login(username)
        dialogButton(AlertDialog.BUTTON_POSITIVE)
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        idle()
    }

    @Test
    fun loginWithoutBiometricsAnswersMinusFour() {
        // Makes the framework biometric service report no usable biometric. The test expects the
        // answer -4, with the logged user still kept.
        Shadow.extract<ShadowBiometricManager>(
            activity.getSystemService(android.hardware.biometrics.BiometricManager::class.java)
        ).setCanAuthenticate(false)
        login("anna")
        assertEquals(-4, answer().getInt("result"))
        assertEquals("anna", activity.loggedUser!!.username)
    }

    @Test
    fun loginDeclinedAnswersMinusOne() {
        login("anna")
        dialogButton(AlertDialog.BUTTON_NEGATIVE)
        assertEquals(-1, answer().getInt("result"))
        assertEquals("anna", activity.loggedUser!!.username)
    }

    @Test
    fun loginAcceptedSavesTheTokenAndTheSameUserIsNotAskedAgain() {
        signUp("anna")
        assertEquals(0, answer().getInt("result"))
        bridge.checkBiometricToken("""{"callback":"check"}""")
        assertEquals(0, answer("check").getInt("result"))
        login("anna")
        // A user who already has a stored token gets no dialog but still receives 0.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(0, answer().getInt("result"))
    }

    @Test
    fun runBiometricLoginHandsBackTheStoredUserOrMinusOne() {
        signUp("anna")
        bridge.runBiometricLogin("""{"callback":"bio"}""")
        idle()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        // The stored pair comes back exactly as signUp saved it.
        assertEquals("""{"result":0,"data":{"username":"anna","face_id_token":"t-anna"}}""", answer("bio").toString())
        bridge.runBiometricLogin("""{"callback":"bio2"}""")
        idle()
        // A user cancel reaches onAuthenticationError and answers -1.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BIOMETRIC_ERROR_USER_CANCELED, "no")
        assertEquals(-1, answer("bio2").getInt("result"))
    }

    @Test
    fun removeBiometricTokenErasesTheSignIn() {
        signUp("anna")
        // With callback "undefined", the answer is expected under the default name
        // cg_removeBiometricTokenCallback.
        bridge.removeBiometricToken("""{"callback":"undefined"}""")
        assertEquals(0, answer("cg_removeBiometricTokenCallback").getInt("result"))
        bridge.checkBiometricToken("""{"callback":"cb"}""")
        assertEquals(-1, answer().getInt("result"))
    }
}
