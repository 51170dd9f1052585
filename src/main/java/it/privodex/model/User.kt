/*
 * Reads the username and face ID token from the login JSON; a missing key leaves the field null.
 */
package it.privodex.model

import org.json.JSONObject

// L'utente del login, dal JSON che il sito passa a loginAppNotifichePush
class User(json: JSONObject) {
    val username: String? = json.optString("username", null)
    val faceIdToken: String? = json.optString("face_id_token", null)
}
