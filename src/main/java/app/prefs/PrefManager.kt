/*
 * Keeps string entries in a private SharedPreferences file and runs every key and value through
 * PrefKeys.encode before writing and PrefKeys.decode after reading. Booleans and ints are stored
 * as decimal strings and parsed back by the getters. Reads are synchronous, while writes and
 * removals run in a coroutine on the IO dispatcher and report through an optional callback. The
 * init block hands the context to PrefKeys before any getter or setter can run, and getInstance
 * shares one instance.
 */
package app.prefs

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PrefManager(private val context: Context) {

    private val prefs: SharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    init {
        PrefKeys.setContext(context)
    }

    /**
     * Returns 0 when the key can be used, 1000 when prefs is unavailable and 1001 for a null or
     * empty key; setString passes these codes to its callback.
     */
    private fun checkKey(key: String?): Int {
        return when {
            prefs == null -> 1000
            key.isNullOrEmpty() -> 1001
            else -> 0
        }
    }

    fun getBoolean(key: String?): Boolean {
        // setBoolean stores "1" or "0", so only "1" reads as true; a missing entry gives false.
        val value = getString(key) ?: return false
        return value.toInt() == 1
    }

    fun getInt(key: String?): Int {
        // A missing entry reads as 0.
        val value = getString(key) ?: return 0
        return value.toInt()
    }

    fun getString(key: String?): String? {
        if (checkKey(key) != 0) return null
        // The lookup uses the encoded key, as setString writes it, so plain keys never match
        // directly.
        val prefKey = PrefKeys.encode(key) ?: return null

        return PrefKeys.decode(prefs.getString(prefKey, null))
    }

    fun setBoolean(value: Int, key: String?, onCallback: ((Int, String) -> Unit)?) {
        // Any value other than 1 is stored as "0"; for example, 2 becomes "0".
        val intValue = if (value == 1) 1 else 0
        val formattedValue = String.format("%d", intValue)
        setString(formattedValue, key, onCallback)
    }

    fun setInt(value: Int, key: String?, onCallback: ((Int, String) -> Unit)?) {
        val formattedValue = String.format("%d", value)
        setString(formattedValue, key, onCallback)
    }

    fun setString(value: String?, key: String?, onCallback: ((Int, String) -> kotlin.Unit)?) {
        val keyCheckResult = checkKey(key)
        when (keyCheckResult) {
            1000 -> onCallback?.invoke(keyCheckResult, "preference can't available")
            1001 -> onCallback?.invoke(keyCheckResult, "key is invalid. key has to not null or empty")
            else -> {
                // The key is checked on the caller's thread before this point, so error callbacks
                // run there, but the success callback runs on an IO thread.
                CoroutineScope(Dispatchers.IO).launch {
                    val encodedValue = PrefKeys.encode(value)
                    val encodedKey = PrefKeys.encode(key)

                    // A null value removes the entry instead of storing it
                    prefs.edit {
                        when (encodedValue) {
                            null -> remove(encodedKey)
                            else -> putString(encodedKey, encodedValue)
                        }
                    }
                    // androidx edit applies the changes without committing, so the disk write may
                    // still be pending when "Success" is reported.
                    onCallback?.invoke(0, "Success")
                }
            }
        }
    }

    fun remove(key: String, onCallback: ((Boolean) -> Unit)?) {
        CoroutineScope(Dispatchers.IO).launch {
            // The key is encoded as in setString so that the same stored entry is removed.
            val encodedKey = PrefKeys.encode(key)
            prefs.edit {
                remove(encodedKey)
            }
            onCallback?.invoke(true)
        }
    }

    companion object {
        private const val PREF_NAME = "io.nmn.wallet.pref"

        private var instance: PrefManager? = null

        /**
         * Only the context from the first call is kept; later calls return that instance and
         * ignore their own context.
         */
        @Synchronized
        fun getInstance(context: Context): PrefManager? {
            if (instance == null) {
                synchronized(PrefManager::class) {
                    instance = PrefManager(context)
                }
            }
            return instance
        }
    }
}
