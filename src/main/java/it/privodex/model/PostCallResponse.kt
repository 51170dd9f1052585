/*
 * Wraps a result code and a payload for the page; for example, PostCallResponse(-1, "") prints
 * {"result":-1,"data":""}, and a null data is written as JSON null instead of dropping the key.
 */
package it.privodex.model

import org.json.JSONObject

// La risposta al sito: toString() è l'oggetto JavaScript passato alla callback
class PostCallResponse(val result: Int, val data: Any?) {
    override fun toString(): String =
        JSONObject().put("result", result).put("data", data ?: JSONObject.NULL).toString()
}
