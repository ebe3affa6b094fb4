/*
 * Manages a per-game set of server constants, picks the platform base URL and stores geo data that
 * the server returns. initialize picks the base URL from region and zone, loads any constants
 * cached in SharedPreferences, then calls requestConstants with the stored checksum.
 * requestConstants writes city, country code, client IP, checksum and new constants before calling
 * back. All values share one preferences file; constants and checksum use keys per configuration,
 * while the geo values use one key each for every configuration. The constants field is the
 * in-memory copy that getConstant and ApiConfig read.
 */
package app.constants

import android.content.Context
import android.content.SharedPreferences
import zalvovan.session.ChannelResult
import zalvovan.session.Logger2
import zalvovan.session.SdkConfig
import app.adid.CookieHelper
import org.json.JSONException
import org.json.JSONObject
import java.util.Locale

/**
 * Holds the platform API base URL, the ZalvovanS constants and the geo data stored alongside them.
 */
object PlatformDetails {
    private const val TAG = "PlatformDetails"
    /**
     * Used as a prefix only; region, zone and version are appended to form the real key.
     */
    private const val PREF_CHECKSUM_KEY = "ZalvovanS.Checksum"
    private const val PREF_CONSTANTS_KEY = "ZalvovanS.Constants"

    /**
     * Only updateBaseUrl assigns this, so it holds the default production URL until initialize
     * runs.
     */
    var baseUrl: String = "https://apis.zalvovan.com"
        private set
    private val baseUrls: Map<String, Map<String, String>>
    /**
     * Stays null until initialize, preload or a successful response loads it; getConstant returns
     * null while it is null.
     */
    private var constants: JSONObject? = null

    private fun getPreferences(context: Context): SharedPreferences {
        return context.getSharedPreferences("ZalvovanS.Auth", Context.MODE_PRIVATE)
    }

    interface ConfigListener {
        fun onInitialized(result: ChannelResult)
        fun onUpdated(result: ChannelResult)
    }

    /**
     * Outer keys are region names and inner keys are zones. updateBaseUrl looks both up in
     * lowercase, so these keys must stay lowercase.
     */
    init {
        val urlsByRegion = HashMap<String, HashMap<String, String>>()
        val defaultUrls = HashMap<String, String>()
        defaultUrls["real"] = "https://apis.zalvovan.com"
        defaultUrls["dev"] = "https://dev-apis.zalvovan.com"
        defaultUrls["alpha"] = "https://alpha-apis.zalvovan.com"
        urlsByRegion["default"] = defaultUrls

        val nchinaUrls = HashMap<String, String>()
        nchinaUrls["real"] = "https://apis.galaxymx.com"
        nchinaUrls["dev"] = "https://dev-apis.galaxymx.com"
        nchinaUrls["alpha"] = "https://alpha-apis.zalvovan.com"
        urlsByRegion["nchina"] = nchinaUrls

        baseUrls = urlsByRegion
    }

    /**
     * The derived region and locale feed the preference keys, and sdkType feeds the base URL
     * lookup.
     */
    class Configuration(
        val gameCode: String,
        val zone: String,
        val version: String,
        val sdkType: SdkConfig.Region
    ) {
        val region: String
        val locale: String

        /**
         * Only NChina gets the "nchina"/"zh_cn" pair; every other sdkType gets
         * "netmarbles"/"ko_kr".
         */
        init {
            var region = "netmarbles"
            var locale = "ko_kr"
            when (this.sdkType) {
                SdkConfig.Region.NChina -> {
                    region = "nchina"
                    locale = "zh_cn"
                }
                else -> {
                    region = "netmarbles"
                    locale = "ko_kr"
                }
            }
            this.region = region
            this.locale = locale
        }

        /**
         * region and locale are left out because both are derived from sdkType alone.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Configuration) return false
            if (gameCode != other.gameCode) return false
            if (zone != other.zone) return false
            if (version != other.version) return false
            return sdkType == other.sdkType
        }

        override fun hashCode(): Int {
            return ((gameCode.hashCode() * 31 + zone.hashCode()) * 31 + version.hashCode()) * 31 + sdkType.hashCode()
        }

        override fun toString(): String {
            return "Configuration(gameCode=$gameCode, zone=$zone, version=$version, sdkType=$sdkType)"
        }
    }

    /**
     * Once constants are loaded, a missing key gives optString's empty string, not null.
     */
    fun getConstant(key: String): String? {
        return if (constants != null) constants!!.optString(key) else null
    }

    /**
     * Geo values come back from any configuration's response, because they are stored without a
     * configuration suffix.
     */
    fun getCity(context: Context): String? {
        return getPreferences(context).getString("ZalvovanS.City", null)
    }

    fun getClientIp(context: Context): String? {
        return getPreferences(context).getString("ZalvovanS.ClientIP", null)
    }

    fun getCountryCode(context: Context): String? {
        return getPreferences(context).getString("ZalvovanS.CountryCode", null)
    }

    /**
     * The listener gets onInitialized once from this method: at once if a non-empty cache exists,
     * otherwise when the server answers.
     */
    fun initialize(context: Context, configuration: Configuration, listener: ConfigListener) {
        // This must come before requestConstants, which reads baseUrl.
        updateBaseUrl(configuration.sdkType, configuration.zone)
        val callback: (ChannelResult) -> Unit
        val savedConstants = readConstants(context, configuration)
        // Unreadable JSON also gives null here, so a corrupt cache is handled like an empty one.
        if (savedConstants != null && savedConstants.length() > 0) {
            Logger2.logDebug(TAG, "Already ZalvovanS constants saved. return success")
            constants = savedConstants
            listener.onInitialized(ChannelResult(0, "Success"))
            // The server response then only refreshes the cached constants.
            callback = { listener.onUpdated(it) }
        } else {
            callback = { listener.onInitialized(it) }
        }
        // The request is sent even with a valid cache, so cached values can be refreshed.
        requestConstants(context, configuration, callback)
    }

    /**
     * Reads only the local cache and sends no request, and never replaces constants that are
     * already in memory.
     */
    fun preload(context: Context, configuration: Configuration) {
        if (constants == null) {
            val savedConstants = readConstants(context, configuration)
            if (savedConstants != null && savedConstants.length() > 0) {
                constants = savedConstants
            }
        }
    }

    /**
     * The key joins region, zone and version with no separator, for example "ZalvovanS.Constants"
     * + "nchina" + "real" + "1.0". readConstants and the checksum helpers must build the key the
     * same way.
     */
    fun saveConstants(context: Context, configuration: Configuration, constants: JSONObject) {
        context.getSharedPreferences("ZalvovanS.Auth", Context.MODE_PRIVATE).edit()
            .putString(PREF_CONSTANTS_KEY + configuration.region + configuration.zone + configuration.version, constants.toString())
            .apply()
    }

    private fun readChecksum(context: Context, configuration: Configuration): String? {
        return context.getSharedPreferences("ZalvovanS.Auth", Context.MODE_PRIVATE).getString(PREF_CHECKSUM_KEY + configuration.region + configuration.zone + configuration.version, null)
    }

    /**
     * Sends the stored checksum, or null if none, and maps the outcome to one ChannelResult. Each
     * response leads to exactly one callback call.
     */
    private fun requestConstants(context: Context, configuration: Configuration, callback: (ChannelResult) -> Unit) {
        val checksum = readChecksum(context, configuration)
        ConstantsClient.companion.fetchConstants(baseUrl, configuration, checksum) { requestResult, code, errorMessage, resultData ->
            var result = requestResult
            if (!result.isSuccess) {
                // In this case the server's code becomes the detail code. Any other failure keeps
                // its codes and joins description and message.
                result = if (result.code == 65538 && code != 0) {
                    ChannelResult(65538, code, "errorCode : $code, errorMessage : $errorMessage")
                } else {
                    ChannelResult(result.code, result.detailCode, result.description + " : " + result.message)
                }
            } else if (resultData.length() == 0) {
                result = ChannelResult(1048577, -100101, "GMC2 Data is null.")
            } else {
                val geoIp = resultData.optJSONObject("geoIp")
                if (geoIp != null) {
                    val isoCity: String? = geoIp.optString("isoCity", null)
                    if (isoCity != null) {
                        Logger2.logInfo(TAG, "isoCity : $isoCity")
                        writeCity(context, isoCity)
                    }
                }
                // Before storing, writeCountryCode may ignore "A1"; the cookies below are still
                // set with it.
                val countryCode: String? = resultData.optString("geolocation", null)
                if (countryCode != null) {
                    Logger2.logInfo(TAG, "countryCode : $countryCode")
                    writeCountryCode(context, countryCode)
                    // The same cookie goes on each domain both with and without the leading dot.
                    CookieHelper.setCookie(context, ".zalvovan.net", "countryCode", countryCode)
                    CookieHelper.setCookie(context, "zalvovan.net", "countryCode", countryCode)
                    CookieHelper.setCookie(context, ".zalvovan.com", "countryCode", countryCode)
                    CookieHelper.setCookie(context, "zalvovan.com", "countryCode", countryCode)
                    CookieHelper.setCookie(context, ".zalvovan.com.cn", "countryCode", countryCode)
                    CookieHelper.setCookie(context, "zalvovan.com.cn", "countryCode", countryCode)
                }
                val clientIp: String? = resultData.optString("clientIp", null)
                if (clientIp != null) {
                    writeClientIp(context, clientIp)
                }
                // The checksum is written before the constants. A response carrying a checksum but
                // no constants object leaves the old cached constants under the new checksum.
                val newChecksum: String? = resultData.optString("checksum", null)
                if (newChecksum != null) {
                    writeChecksum(context, configuration, newChecksum)
                }
                // 10002: the stored constants match the server's checksum.
                if (code == 10002) {
                    Logger2.logDebug(TAG, "ZalvovanS constants is equals.")
                } else {
                    // If "constants" is missing, the cached and in-memory values stay as they
                    // were.
                    val newConstants = resultData.optJSONObject("constants")
                    if (newConstants != null) {
                        saveConstants(context, configuration, newConstants)
                        constants = newConstants
                    }
                }
            }
            callback(result)
        }
    }

    /**
     * Uses the same key as saveConstants, so region, zone and version must all match for a hit.
     */
    private fun readConstants(context: Context, configuration: Configuration): JSONObject? {
        val constantsString: String? =
                context.getSharedPreferences("ZalvovanS.Auth", Context.MODE_PRIVATE).getString(PREF_CONSTANTS_KEY + configuration.region + configuration.zone + configuration.version, null)
        if (constantsString != null) {
            try {
                return JSONObject(constantsString)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

        }
        return null
    }

    private fun writeChecksum(
        context: Context,
        configuration: Configuration,
        checksum: String
    ) {
        context.getSharedPreferences("ZalvovanS.Auth", Context.MODE_PRIVATE).edit()
            .putString(PREF_CHECKSUM_KEY + configuration.region + configuration.zone + configuration.version, checksum)
            .apply()
    }

    private fun writeCity(context: Context, city: String) {
        context.getSharedPreferences("ZalvovanS.Auth", Context.MODE_PRIVATE).edit()
                .putString("ZalvovanS.City", city)
                .apply()
    }

    private fun writeClientIp(context: Context, clientIp: String) {
        context.getSharedPreferences("ZalvovanS.Auth", Context.MODE_PRIVATE).edit()
            .putString("ZalvovanS.ClientIP", clientIp)
            .apply()
    }

    private fun writeCountryCode(context: Context, countryCode: String) {
        // "A1" does not overwrite a country code that is already stored.
        if (countryCode == "A1") {
            // Example: stored "KR" and incoming "A1" keeps "KR"; stored null or blank lets "A1" be
            // written.
            val savedCountryCode = getCountryCode(context)
            if (!savedCountryCode.isNullOrBlank()) {
                Logger2.logDebug(TAG, "countryCode is A1. keep $savedCountryCode")
                return
            }
        }
        context.getSharedPreferences("ZalvovanS.Auth", Context.MODE_PRIVATE).edit()
            .putString("ZalvovanS.CountryCode", countryCode)
            .apply()
    }

    private fun updateBaseUrl(sdkType: SdkConfig.Region, zone: String) {
        // sdkType's toString is lowercased to match "default" or "nchina". Any other region finds
        // no map and falls back to the default production URL.
        val map = baseUrls[sdkType.toString().lowercase(Locale.ENGLISH)]
        var url = "https://apis.zalvovan.com"
        if (map != null) {
            // Example: NChina with zone "DEV" gives the dev galaxymx URL; an unknown zone such as
            // "beta" keeps the default production URL.
            url = map[zone.lowercase(Locale.ENGLISH)] ?: url
        }
        baseUrl = url
    }

    /** GMC2 is the constants service: its values by key. */
    object ApiConfig {
        /**
         * Lets Java callers call getGMC2 as a static method on ApiConfig.
         */
        @JvmStatic
        fun getGMC2(key: String): String? = getConstant(key)
    }
}
