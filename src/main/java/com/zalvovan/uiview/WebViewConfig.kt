package com.zalvovan.uiview

import android.graphics.Color
import app.auth.SessionManager
import zalvovan.session.Logger2
import org.json.JSONException
import org.json.JSONObject

/**
 * Builder-style mutable settings for a web view screen: every setter returns this so calls chain,
 * and a null field means "not set". build() resolves the settings into a Value with defaults
 * filled in. copy() and every update overload go through toJSONObject(), so the JSON keys written
 * there must match the keys read by updateViewConfig and updateWebConfig.
 */
class WebViewConfig {

    /**
     * value is the integer written to JSON by toJSONObject() and mapped back to an enum constant
     * by valueOf when JSON is read.
     */
    enum class ImmersiveMode(val value: Int ) {
        NONE(0x00000000),
        USE(0x00000001),
        NOT_USE(0x00000002);

        companion object {
            // Returns null for a missing or unknown value
            fun valueOf(value: Int?) : ImmersiveMode? {
                return when(value) {
                    NONE.value -> NONE
                    USE.value -> USE
                    NOT_USE.value -> NOT_USE
                    else -> null
                }
            }
        }
    }

    /**
     * Null means unset, and Value.init then uses true.
     */
    var useTitleBar: Boolean? = null
        private set

    /**
     * Only written through setStrokeColor, so it is either null or a string that Color.parseColor
     * accepted.
     */
    private var strokeColor: String? = null

    /**
     * Public and mutable, and Value keeps this same map instance rather than a copy, so later puts
     * here are visible through a built Value.
     */
    val userData = HashMap<String, String>()

    /**
     * Grown by addUserAgent, but replaced outright by updateWebConfig.
     */
    var extraUserAgent: String? = null
        private set

    var useDim: Boolean? = null
        private set

    var useFloatingBackButton: Boolean? = null
        private set

    var useControllerBar: Boolean? = null
        private set

    /**
     * The getter hides the stored config unless useControllerBar is exactly true. With
     * useControllerBar null or false, toJSONObject() and Value.init both see null, and Value falls
     * back to an all-true controller bar.
     */
    var controllerBarConfig: ControllerBarConfig? = null
        get() {
            return if (useControllerBar != true) {
                null
            } else
                field
        }
        private set

    var useProgressBar: Boolean? = null
        private set

    var useNotShowToday: Boolean? = null
        private set

    var useImmersiveSticky: ImmersiveMode? = null
        private set

    /**
     * Deferred setters queued by byGMC2 and byGMC2Boolean. They run only when setByGMC2() is
     * called.
     */
    private val setByGmc2RunnableList = ArrayList<Runnable>()

    fun strokeColor(strokeColor : String?) : WebViewConfig {
        this.setStrokeColor(strokeColor)
        return this
    }

    /**
     * Null or empty input clears the color. Input that Color.parseColor rejects only logs a
     * warning and keeps the previous value. For example, "#FF0000" is stored, while "xyz" leaves
     * the old color in place.
     */
    private fun setStrokeColor(strokeColor: String?) {
        if (strokeColor == null || strokeColor.isEmpty())
            this.strokeColor = null
        else
        try {
            Color.parseColor(strokeColor)
            this.strokeColor = strokeColor
        } catch (ex : IllegalArgumentException) {
            Logger2.logWarning(TAG, "strokeColor is incorrect : $strokeColor")
        }

    }

    fun getStrokeColor() : String? {
        return this.strokeColor
    }

    fun useTitleBar(use : Boolean?) : WebViewConfig {
        useTitleBar = use
        return this
    }

    fun useDim(use : Boolean?) : WebViewConfig {
        useDim = use
        return this
    }

    fun useFloatingBackButton(use: Boolean?) : WebViewConfig {
        useFloatingBackButton = use
        return this
    }

    fun useControllerBar(use: Boolean?) : WebViewConfig {
        useControllerBar = use
        return this
    }

    fun controllerBarConfig(config: ControllerBarConfig?) : WebViewConfig{
        this.controllerBarConfig = config
        return this
    }

    fun useProgressBar(use: Boolean?) : WebViewConfig {
        useProgressBar = use
        return this
    }

    fun useNotShowToday(use: Boolean?) : WebViewConfig {
        useNotShowToday = use
        return this
    }

    fun useImmersiveSticky(mode: ImmersiveMode?) : WebViewConfig {
        useImmersiveSticky = mode
        return this
    }

    fun addData(key: String, value: String): WebViewConfig {
        userData[key] = value
        return this
    }

    /**
     * Entries are merged one by one, so a key already present is overwritten with the new value.
     */
    fun addData(data: java.util.HashMap<String, String>) : WebViewConfig {
        data.forEach { (key, value) ->
            addData(key, value)
        }
        return this;
    }

    /**
     * Appends with no separator. Passing "A" and then "B" yields "AB", and a null argument is
     * ignored.
     */
    fun addUserAgent(userAgent: String?) : WebViewConfig {
        if (userAgent != null) {
            if (extraUserAgent == null)
                extraUserAgent = userAgent
            else
                extraUserAgent = extraUserAgent!! + userAgent
        }
        return this;
    }

    /**
     * The constant is read when setByGMC2() runs, not now. The callback receives whatever
     * getConstant returns at that moment, possibly null, and must handle that case itself.
     */
    fun byGMC2(gmc2Key: String, setConfigByGmc2Value: (config: WebViewConfig, value: String?) -> Unit) : WebViewConfig{
        setByGmc2RunnableList.add(

            Runnable {
                setConfigByGmc2Value(this, SessionManager.getInstance().getConstant(gmc2Key))
            }
        )
        return this
    }

    /**
     * Unlike byGMC2, the constant is read immediately and only the apply step is deferred. "TRUE"
     * or "false" (case-insensitive) queues a call with true or false. A missing, empty or other
     * value such as "yes" queues nothing.
     */
    fun byGMC2Boolean(gmc2Key: String, setConfigByGmc2Boolean: (config: WebViewConfig, value:Boolean?) -> Unit) : WebViewConfig {
        val gmc2Value = SessionManager.getInstance().getConstant(gmc2Key)
        if (gmc2Value == null || gmc2Value.isEmpty()) {
            return this
        }
        val gmc2Boolean : Boolean? = when {
            gmc2Value.equals("true", ignoreCase = true) -> true
            gmc2Value.equals("false", ignoreCase = true) -> false
            else -> null
        }
        if (gmc2Boolean != null) {
            setByGmc2RunnableList.add(
                Runnable {
                    setConfigByGmc2Boolean(this, gmc2Boolean)
                }
            )
        }
        return this
    }

    fun byGMC2StrokeColor() : WebViewConfig {
        return byGMC2StrokeColor("strokeColor")
    }

    /**
     * Queues a deferred stroke color from the given constant key. Null or empty values are
     * skipped. Other values pass through strokeColor(), so an invalid color keeps the existing
     * one.
     */
    fun byGMC2StrokeColor(strokeColorKey: String) : WebViewConfig {
        return byGMC2(strokeColorKey) {
            config, value ->
                    if (value == null || value.isEmpty())
                        return@byGMC2

                    config.strokeColor(value)

                    // Equality with the stored color is the test that the value was accepted. A
                    // rejected color logs nothing unless it happens to equal the previous value.
                    if (config.getStrokeColor() == value) {
                        Logger2.logInfo(TAG, "Since a strokeColor was set from gmc2, this value is ignored")
                    }
        }
    }

    /**
     * Runs the queued setters in the order they were added, so a later one wins for the same
     * field, and each overwrites whatever was set before this call. Clearing afterwards makes a
     * second call a no-op until new setters are queued.
     */
    internal fun setByGMC2() {
        setByGmc2RunnableList.forEach{
            it.run()
        }
        setByGmc2RunnableList.clear()
    }

    /**
     * A JSON round trip. Unset fields are absent from the JSON and stay null in the copy. userData
     * is copied into the new instance's own map. Queued deferred setters are not carried over.
     */
    fun copy(): WebViewConfig {
        return WebViewConfig().update(this.toJSONObject())
    }

    /**
     * A null config gives a null JSON object, which leaves this instance unchanged.
     */
    internal fun update(config: WebViewConfig?): WebViewConfig {
        update(config?.toJSONObject())
        return this
    }

    internal fun updateWebConfig(config: WebViewConfig?): WebViewConfig {
        updateWebConfig(config?.toJSONObject())
        return this
    }

    internal fun updateViewConfig(config: WebViewConfig?): WebViewConfig {
        updateViewConfig(config?.toJSONObject())
        return this
    }

    /**
     * Merges the web fields first, then the view fields. Keys absent from the JSON leave fields
     * untouched.
     */
    fun update(jsonObject: JSONObject?): WebViewConfig {
        updateWebConfig(jsonObject)
        updateViewConfig(jsonObject)
        return this
    }

    /**
     * True when at least one web-side field (user agent or user data) has been set.
     */
    internal fun isSetWebConfig() : Boolean {
        return extraUserAgent != null ||
               userData.isNotEmpty()
    }

    /**
     * True when at least one view-side flag, the stroke color or the immersive mode is non-null.
     */
    internal fun isSetViewConfig() : Boolean {
        return useTitleBar != null ||
                strokeColor != null ||
                useDim != null ||
                useFloatingBackButton != null ||
                useControllerBar != null ||
                useProgressBar != null ||
                useNotShowToday != null ||
                useImmersiveSticky != null
    }

    /**
     * A present key with a value of the wrong type still reaches its setter, because the as? cast
     * yields null and so clears the field. For example, "useDim": "yes" or JSONObject.NULL resets
     * useDim to null.
     */
    internal fun updateViewConfig(jsonObject: JSONObject?) : WebViewConfig {
        if (jsonObject != null) {
            jsonObject.opt("useTitleBar")?.let { useTitleBar(it as? Boolean) }
            jsonObject.opt("strokeColor")?.let { strokeColor(it as? String) }
            jsonObject.opt("useDim")?.let { useDim(it as? Boolean) }
            jsonObject.opt("useFloatingBackButton")?.let { useFloatingBackButton(it as? Boolean) }
            jsonObject.opt("useControllerBar")?.let { useControllerBar(it as? Boolean) }
            // Replaces the whole controller bar config instead of merging into it. A value that is
            // not a JSON object produces a config with every flag null.
            jsonObject.opt("controllerBarConfiguration")?.let {
                controllerBarConfig(ControllerBarConfig().update(it as? JSONObject))
            }
            jsonObject.opt("useProgressBar")?.let { useProgressBar(it as? Boolean) }
            jsonObject.opt("useNotShowToday")?.let { useNotShowToday(it as? Boolean) }
            // Only an Int maps to a mode. A number parsed as another type, such as 1.0 as a
            // Double, or an unknown integer, ends up as null.
            jsonObject.opt("useImmersiveSticky")?.let { useImmersiveSticky(ImmersiveMode.valueOf(it as? Int)) }
        }
        return this
    }

    internal fun updateWebConfig(jsonObject: JSONObject?): WebViewConfig {
        if (jsonObject != null) {
            // Overwrites rather than appends, so a round trip through copy() keeps the
            // concatenated string exactly.
            jsonObject.opt("extraUserAgent")?.let { extraUserAgent = it as? String }
            val userDataValue = jsonObject.opt("userData");
            val userDataObject = userDataValue?.let { it as? JSONObject }
            userDataObject?.let {
                // Merged into the existing map. optString turns non-string values into text, so 5
                // is stored as "5".
                it.keys().forEach { key ->
                    userData.put(key, it.optString(key))
                }
            }
        }
        return this
    }

    /**
     * Snapshots the current settings into a Value and logs its JSON at debug level.
     */
    internal fun build() : Value {
        return Value(this).also {
            Logger2.logDebug(TAG, it.toString())
        }
    }

    /**
     * A resolved, read-only view of a WebViewConfig in which every unset flag has a default. The
     * defaults are: title bar and progress bar true; dim, floating back button, controller bar and
     * "not show today" false; immersive mode NONE; stroke color DEFAULT_STROKE_COLOR.
     */
    class Value(config: WebViewConfig) {

        /**
         * Captured at construction, so toString() shows the config as it was when built, even if
         * the builder changes later.
         */
        private val jsonString : String = config.toString()

        val useTitleBar : Boolean
        get() {
            return field
        }

        private var strokeColor : String = DEFAULT_STROKE_COLOR

        val useProgressBar : Boolean
            get() {
                return field
            }

        val useDim : Boolean
            get() {
                return field
            }

        val useFloatingBackButton : Boolean
            get() {
                return field
            }

        val useControllerBar : Boolean
            get() {
                return field
            }

        var controllerBarConfig : ControllerBarConfig.Value
            private set

        val useNotShowToday : Boolean
            get() {
                return field
            }

        val useImmersiveSticky : ImmersiveMode

        val userData : HashMap<String, String>

        var extraUserAgent : String? = null
            get() {
                return field
            }
            private set

        init {
            // Starts with an all-true controller bar. It is replaced below only when the builder's
            // getter exposes a config, which requires useControllerBar to be true.
            controllerBarConfig = ControllerBarConfig().build()
            
            if (config.useTitleBar != null) {
                useTitleBar = config.useTitleBar!!
            } else {
                useTitleBar = true
            }

            if (config.getStrokeColor() != null) {
                strokeColor = config.getStrokeColor() as String
            }

            if (config.useProgressBar != null) {
                useProgressBar = config.useProgressBar!!
            } else {
                useProgressBar = true
            }
            if (config.useDim != null) {
                useDim = config.useDim!!
            } else {
                useDim = false
            }

            if (config.useFloatingBackButton != null) {
                useFloatingBackButton = config.useFloatingBackButton!!
            } else {
                useFloatingBackButton = false
            }

            if (config.useControllerBar != null) {
                useControllerBar = config.useControllerBar!!
            } else {
                useControllerBar = false
            }

            if (config.controllerBarConfig != null) {
                controllerBarConfig = config.controllerBarConfig!!.build()
            }

            if (config.useNotShowToday != null) {
                useNotShowToday = config.useNotShowToday!!
            } else {
                useNotShowToday = false
            }

            if (config.useImmersiveSticky != null) {
                useImmersiveSticky = config.useImmersiveSticky!!
            } else {
                useImmersiveSticky = ImmersiveMode.NONE
            }

            // The same map instance as the builder's userData, not a copy.
            userData = config.userData

            if (config.extraUserAgent != null) {
                extraUserAgent = config.extraUserAgent
            }
        }

        /**
         * Falls back to the default color if the stored string is empty.
         */
        fun getStrokeColor() : String {
            return if (strokeColor.isEmpty()) DEFAULT_STROKE_COLOR else strokeColor
        }

        override fun toString(): String {
            return jsonString
        }

        companion object {
            private val TAG = Value::class.java.name

            const val DEFAULT_STROKE_COLOR = "#FFCC00"
        }
    }

    /**
     * org.json's put with a null value removes the key, so every unset field is omitted rather
     * than written as null. controllerBarConfiguration appears only when useControllerBar is true.
     * Errors are printed and the partly filled object is returned.
     */
    fun toJSONObject() : JSONObject {
        val jsonObject = JSONObject()
        try {
            jsonObject.put("useTitleBar", useTitleBar)
            jsonObject.put("strokeColor", strokeColor)
            jsonObject.put("useDim", useDim)
            jsonObject.put("useFloatingBackButton", useFloatingBackButton)
            jsonObject.put("useControllerBar", useControllerBar)
            jsonObject.put("controllerBarConfiguration", controllerBarConfig?.toJSONObject())
            jsonObject.put("useProgressBar", useProgressBar)
            jsonObject.put("useNotShowToday", useNotShowToday)
            jsonObject.put("useImmersiveSticky", useImmersiveSticky?.value)
            jsonObject.put("extraUserAgent", extraUserAgent)
            jsonObject.put("userData", JSONObject(userData))
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return jsonObject
    }

    override fun toString(): String {
        return this.toJSONObject().toString()
    }

    companion object {

        @JvmField
        internal val TAG: String = WebViewConfig::class.java.name
    }

    /**
     * Same nullable-builder pattern as the outer class, for the individual controller bar buttons.
     * build() resolves it to a Value in which every unset flag is true.
     */
    class ControllerBarConfig {

        var useBack : Boolean? = null
        private set

        var useForward : Boolean? = null
        private set

        var useRefresh : Boolean? = null
        private set

        var useBrowser : Boolean? = null
        private set

        var useShare : Boolean? = null
        private set

        fun useBack (use: Boolean?) : ControllerBarConfig {
            useBack = use
            return this
        }

        fun useForward (use: Boolean?) : ControllerBarConfig {
            useForward = use
            return this
        }

        fun useRefresh (use: Boolean?) : ControllerBarConfig {
            useRefresh = use
            return this
        }

        fun useBrowser (use: Boolean?) : ControllerBarConfig {
            useBrowser = use
            return this
        }

        fun useShare (use: Boolean?) : ControllerBarConfig {
            useShare = use
            return this
        }

        fun copy(): ControllerBarConfig {
            return ControllerBarConfig().update(this.toJSONObject())
        }

        /**
         * As in the outer update, a present key with a non-Boolean value clears that flag to null.
         * Missing keys leave flags unchanged.
         */
        fun update(jsonObject: JSONObject?) : ControllerBarConfig {
            if (jsonObject != null) {
                jsonObject.opt("useBack")?.let { useBack(it as? Boolean?) }
                jsonObject.opt("useForward")?.let { useForward(it as? Boolean?) }
                jsonObject.opt("useRefresh")?.let { useRefresh(it as? Boolean?) }
                jsonObject.opt("useBrowser")?.let { useBrowser(it as? Boolean?) }
                jsonObject.opt("useShare")?.let { useShare(it as? Boolean?) }
            }
            return this
        }

        /**
         * Null flags are left out of the output, so copy() and update() keep them unset.
         */
        fun toJSONObject(): JSONObject {
            val jsonObject = JSONObject()
            try {
                jsonObject.put("useBack", useBack)
                jsonObject.put("useForward", useForward)
                jsonObject.put("useRefresh", useRefresh)
                jsonObject.put("useBrowser", useBrowser)
                jsonObject.put("useShare", useShare)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            return jsonObject
        }

        override fun toString(): String {
            return this.toJSONObject().toString()
        }

        internal fun build(): Value {
            return Value(this)
        }

        /**
         * Every button defaults to true, and only a non-null builder flag overrides it. For
         * example, useShare(false) with nothing else set yields four true flags and share false.
         */
        class Value(config: ControllerBarConfig) {

            /**
             * Frozen at construction, like the outer Value's jsonString.
             */
            private val jsonString: String = config.toString()

            var useBack: Boolean = true
                private set

            var useForward: Boolean = true
                private set

            var useRefresh: Boolean = true
                private set

            var useBrowser: Boolean = true
                private set

            var useShare: Boolean = true
                private set

            init {
                if (config.useBack != null) {
                    useBack = config.useBack as Boolean
                }

                if (config.useForward != null) {
                    useForward = config.useForward as Boolean
                }

                if (config.useRefresh != null) {
                    useRefresh = config.useRefresh as Boolean
                }

                if (config.useBrowser != null) {
                    useBrowser = config.useBrowser as Boolean
                }

                if (config.useShare != null) {
                    useShare = config.useShare as Boolean
                }
            }

            override fun toString(): String {
                return jsonString
            }
        }
    }
}
