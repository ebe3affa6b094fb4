/*
 * Holds login state, keeping the game token, connected channels and cipher key list in memory and
 * the device key, player ID, region, world and country code in a private preferences file. Getters
 * and setters go through readValue and writeValue, which map key names to where each value lives.
 * saveValues is the main write path: it compares each new value with the stored one and passes
 * only changed keys, with new and old values, to the registered listeners. Terms-of-service
 * acceptance is stored per player in the default preferences instead.
 */
package zalvovan.auth

import android.content.Context
import android.content.SharedPreferences
import java.util.Vector
import org.json.JSONArray
import android.preference.PreferenceManager

object AuthStore {

    /**
     * Kept only in memory, so getGameToken returns null in a new process until a token is saved
     * again.
     */
    private var gameToken: String? = null
    private var connectedChannels: Map<String, String>? = null
    private var cipherKeyList: JSONArray? = null
    /**
     * Each listener gets the changed keys, then the new values, then the old values.
     */
    private val listeners = Vector<(Set<String>, Map<String, Any?>, Map<String, Any?>) -> Unit>()

    private var callback: AuthCallback? = null

    fun getConnectedChannels(context: Context): Map<String, String>? {
        // Returns a copy, so callers cannot change the stored map.
        return connectedChannels?.toMap()
    }

    fun getDeviceKey(context: Context): String? {
        return readValue(context, "deviceKey") as? String
    }

    fun getGameToken(context: Context): String? {
        return readValue(context, "gameToken") as? String
    }

    fun getJoinedCountryCode(context: Context): String? {
        return readValue(context, "joinedCountryCode") as? String
    }

    fun getPlayerID(context: Context): String? {
        return readValue(context, "playerID") as? String
    }

    fun getRegion(context: Context): String? {
        return readValue(context, "region") as? String
    }

    fun getWorldID(context: Context): String? {
        return readValue(context, "worldID") as? String
    }

    private fun getPrefs(context: Context): SharedPreferences {
        return context.getSharedPreferences("ZalvovanS.Auth", Context.MODE_PRIVATE)
    }

    /**
     * Unknown keys fall back to a string stored under the key itself, and createdSessionCount
     * reads as 0 when absent.
     */
    private fun readValue(context: Context, key: String): Any? {
        return when (key) {
            "cipherKeyList" -> cipherKeyList
            "createdSessionCount" -> getPrefs(context).getLong(key, 0L)

            "deviceKey" -> {
                getPrefs(context).getString("ZalvovanS.DeviceKey", null)
            }
            "playerID" -> {
                getPrefs(context).getString("ZalvovanS.PlayerID", null)
            }
            "joinedCountryCode" -> {
                getPrefs(context).getString("ZalvovanS.JoinedCountryCode", null)
            }
            "region" -> {
                getPrefs(context).getString("ZalvovanS.Region", null)
            }
            "gameToken" -> gameToken
            "worldID" -> {
                getPrefs(context).getString("ZalvovanS.World", null)
            }

            "connectedChannelsByAuthServer" -> connectedChannels
            else -> getPrefs(context).getString(key, null)
        }
    }

    /**
     * A value of the wrong type becomes null for string keys, and putString with null removes that
     * preference entry.
     */
    private fun writeValue(context: Context, key: String, value: Any?) {
        when (key) {
            "cipherKeyList" -> cipherKeyList = value as? JSONArray
            "createdSessionCount" -> {
                // A non-Long value leaves the stored count unchanged.
                val longValue = value as? Long ?: return
                getPrefs(context).edit().putLong(key, longValue).apply()
            }
            "deviceKey" -> getPrefs(context).edit().putString("ZalvovanS.DeviceKey", value as? String).apply()
            "playerID" -> getPrefs(context).edit().putString("ZalvovanS.PlayerID", value as? String).apply()
            "joinedCountryCode" -> getPrefs(context).edit().putString("ZalvovanS.JoinedCountryCode", value as? String).apply()
            "region" -> getPrefs(context).edit().putString("ZalvovanS.Region", value as? String).apply()
            "gameToken" -> gameToken = value as? String
            "worldID" -> getPrefs(context).edit().putString("ZalvovanS.World", value as? String).apply()

            "connectedChannelsByAuthServer" -> {
                (value as? Map<*, *>)?.let {
                    // Only entries whose key and value are both Strings are kept, and others are
                    // dropped.
                    connectedChannels = HashMap<String, String>().apply {
                        for ((key, value) in it) {
                            if (key is String && value is String) {
                                put(key, value)
                            }
                        }
                    }
                    // Skips the reset below, which only runs when the value is not a map.
                    return
                }
                connectedChannels = null
            }
            else -> getPrefs(context).edit().putString(key, value as? String).apply()
        }
    }

    fun saveConnectedChannel(context: Context, channelKey: String, channelUserID: String) {
        // Only channel keys containing "Key" are stored, so "googleKey" is saved while "google" is
        // ignored.
        if (!channelKey.contains("Key")) {
            return
        }

        // Building a new map leaves the previous map as the old value, so saveValues sees the
        // change and reports it.
        val channels = this.connectedChannels?.toMutableMap() ?: HashMap()
        channels[channelKey] = channelUserID
        saveValues(context, mapOf("connectedChannelsByAuthServer" to channels))
    }

    fun addListener(listener: (Set<String>, Map<String, Any?>, Map<String, Any?>) -> Unit) {
        listeners.add(listener)
    }

    fun saveValues(context: Context, values: Map<String, Any?>) {
        val oldObjects = HashMap<String, Any?>()
        val newObjects = HashMap<String, Any?>()
        val keys = hashSetOf<String>()
        values.map {
            val oldValue = readValue(context, it.key)
            // This key is not written through writeValue. It records terms acceptance for the
            // player ID given in the same batch, or for the stored one if the batch has none.
            if (it.key == "shownTermsOfService") {
                val playerID = if (values.containsKey("playerID")) values["playerID"] as? String else readValue(context, "playerID") as? String
                if (playerID != null) {
                    saveTermsOfService(context, playerID)
                }
            } else {
                writeValue(context, it.key, it.value)
            }

            // Uses equals, so saving the same device key twice notifies listeners only the first
            // time.
            if (it.value != oldValue) {
                newObjects[it.key] = it.value
                oldObjects[it.key] = oldValue
                keys.add(it.key)
            }

        }

        // Listeners are not called when no value changed.
        if (oldObjects.isNotEmpty()) {
            notifyListeners(keys, newObjects, oldObjects)
        }
    }

    fun setDeviceKey(context: Context, deviceKey: String?) {
        saveValues(context, mapOf("deviceKey" to deviceKey))
    }

    fun setPlayerID(context: Context, playerID: String?) {
        saveValues(context, mapOf("playerID" to playerID))
    }

    // Snapshot the listeners under the lock, then notify the most recently added first.
    private fun notifyListeners(keys: Set<String>, newObjects: Map<String, Any?>, oldObjects: Map<String, Any?>) {
        val array: Array<(Set<String>, Map<String, Any?>, Map<String, Any?>) -> Unit>
        synchronized(this) { array = listeners.toTypedArray() }
        for (i in array.indices.reversed()) {
            // Listeners run synchronously on the thread that called saveValues.
            array[i].invoke(keys, newObjects, oldObjects)
        }
    }

    fun setCallback(callback: AuthCallback?) {
        this.callback = callback
    }

    fun saveTermsOfService(context: Context, playerID: String) {
        // Stored in the default preferences under "TERMS_OF_SERVICE" followed by the player ID,
        // not in the auth preferences file.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("TERMS_OF_SERVICE" + playerID, "TRUE").apply()
    }

    interface AuthCallback
}
