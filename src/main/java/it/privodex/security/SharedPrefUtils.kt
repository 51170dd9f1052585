/*
 * Reads and writes strings in one private SharedPreferences file, and keeps the site's generic
 * JSON object as text under a single key.
 */
package it.privodex.security

import android.content.Context

object SharedPrefUtils {
    private const val PREFS_NAME = "privodex_prefs"
    private const val GENERIC_OBJECT = "generic_object"

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun hasKey(context: Context, key: String): Boolean = prefs(context).contains(key)

    // L'oggetto JSON salvato dal sito, come testo; null se non c'è
    fun getGenericObject(context: Context): String? = getString(context, GENERIC_OBJECT)

    fun saveGenericObject(context: Context, data: String) = saveString(context, GENERIC_OBJECT, data)

    fun getString(context: Context, key: String): String? = prefs(context).getString(key, null)

    /**
     * apply returns at once and writes to disk later; a null value removes the key.
     */
    fun saveString(context: Context, key: String, value: String?) {
        prefs(context).edit().putString(key, value).apply()
    }

    /**
     * commit writes synchronously and returns true only if the write succeeded.
     */
    fun remove(context: Context, vararg keys: String): Boolean =
        prefs(context).edit().apply { keys.forEach { remove(it) } }.commit()
}
