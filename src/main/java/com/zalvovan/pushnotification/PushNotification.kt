/*
 * Registers this device for push delivery with a backend and reads or sets the user's
 * push-permission choices, using a token from FirebaseInstanceId. Every server flow follows the
 * same order: fetch the token, gather a PushData snapshot with createPushData, check it with
 * validatePushData, then send an HTTP request and post the result to the caller on the main
 * looper. A fingerprint string from buildPushInfo, stored through PushNotificationDataManager,
 * lets an update call skip the upload when nothing has changed. Listeners installed in init re-run
 * registration when the language, game token or world ID changes, but only if checkRegisterPush
 * allows it. The result of a call to setAllowPushNotification is also kept locally as a
 * seven-digit allow flag.
 */
package com.zalvovan.pushnotification

import android.Manifest
import android.annotation.TargetApi
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import app.adid.SdkUtils
import app.auth.ActivityManager2
import app.auth.SdkConfiguration
import app.constants.PlatformDetails
import app.constants.PrefsStore
import app.network.HttpRequest
import app.network.NetworkRequest
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.iid.FirebaseInstanceId
import com.zalvovan.pushnotification.impl.PushNotificationDataManager
import com.zalvovan.pushnotification.impl.PushNotificationLog
import com.zalvovan.pushnotification.impl.PushNotificationLogger
import com.zalvovan.pushnotification.notification.NotificationChannelManager
import com.zalvovan.pushnotification.permission.PermissionRequestManager
import zalvovan.auth.AuthStore
import zalvovan.session.ChannelResult
import zalvovan.session.Logger2
import zalvovan.session.SdkConfig
import org.json.JSONException
import org.json.JSONObject
import java.util.Locale

/**
 * Singleton entry point. Its init block runs on first access, so the store listeners below are
 * active only once some member of this object has been touched.
 */
object PushNotification {

    /**
     * Created on first use. Every listener call in the registration and allow flows is posted
     * through it, so callers receive those results on the main thread whatever thread the token or
     * network callback ran on.
     */
    private val mainHandler by lazy {
        Handler(Looper.getMainLooper())
    }

    /**
     * Called by PrefsStore with a context, the changed key and two values that are ignored. Only
     * the "language" key reacts: it re-registers with update type "U", and the upload is then
     * still subject to the fingerprint comparison in updatePushToServer.
     */
    private val gameDetailsListener = { context: Context, key: String, _: String?, _: String? ->
        when (key) {
            "language" -> {
                PushNotificationLogger.INSTANCE.d("LANGUAGE CHANGED")
                if (checkRegisterPush(context)) {
                    registerForRemoteNotificationInternal(
                        context = context,
                        updateType = "U",
                        savedWorld = null,
                        listener = null
                    )
                }
            }
            else -> {
                // do nothing
            }
        }
    }

    /**
     * A Kotlin when takes only its first matching branch. If one change reports both gameToken and
     * worldID, only the gameToken branch runs, and that re-registers with "U". Nothing happens
     * when ActivityManager2 has no current context.
     */
    private val authDataManagerListener = { keys: Set<String>, curData: Map<String, Any?>, preData: Map<String, Any?> ->
        when {
            keys.contains("gameToken") -> {
                PushNotificationLogger.INSTANCE.d("GAME_TOKEN Changed")
                ActivityManager2.getInstance().context?.let { context ->
                    if (updateVersionIfChanged(context)) {
                        SdkConfiguration.getInstance().gameCode?.let {
                            PushNotificationLog.INSTANCE.sendNewVersion("PushNotification", "4.8.1.0.3", it)
                        }
                    }
                    if (checkRegisterPush(context)) {
                        registerForRemoteNotificationInternal(
                            context = context,
                            updateType = "U",
                            savedWorld = null,
                            listener = null
                        )
                    }
                }
            }
            keys.contains("worldID") -> {
                PushNotificationLogger.INSTANCE.d("WORLD_ID Changed")
                ActivityManager2.getInstance().context?.let { context ->
                    if (checkRegisterPush(context)) {
                        val curWorld = curData["worldID"] as? String
                        // A missing or non-string current world counts as removal. Type "D" is
                        // sent with the previous world so that buildDeviceJson reports the world
                        // being left. If the previous value is also missing, nothing is sent.
                        if (curWorld == null) {
                            PushNotificationLogger.INSTANCE.d("WORLD REMOVED")
                            val preWorld = preData["worldID"] as? String
                            if (preWorld != null) {
                                registerForRemoteNotificationInternal(
                                    context = context,
                                    updateType = "D",
                                    savedWorld = preWorld,
                                    listener = null
                                )
                            }
                        } else {
                            PushNotificationLogger.INSTANCE.d("WORLD CHANGED")
                            registerForRemoteNotificationInternal(
                                context = context,
                                updateType = "U",
                                savedWorld = null,
                                listener = null
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Writes true for ON and false for OFF. NONE adds no key at all, so that setting is left out
     * of the request body.
     */
    private val putAllowType = { target: JSONObject, key: String, value: AllowType ->
        when (value) {
            AllowType.OFF -> target.put(key, false)
            AllowType.ON -> target.put(key, true)
            else -> { }
        }
    }

    /**
     * Snapshot of identity, device and locale values gathered once per request. It carries its own
     * data manager so validation, fingerprint comparison and saving all work against the same
     * manager instance.
     */
    internal data class PushData(
        val gameCode: String,
        val playerID: String,
        val deviceKey: String,
        val pushAllowFlag: Int,
        val gameToken: String,
        val registrationId: String,
        val version: String,
        val appVersion: String,
        val countryCode: String,
        val joinedCountryCode: String,
        val region: String,
        val timeZone: String,
        val zone: String,
        val worldID: String,
        val locale: String,
        val pushDM: PushNotificationDataManager
    )

    /**
     * Besides logging and turning off the core module's push registration, this subscribes both
     * listeners. From then on, store changes can trigger background registrations with no listener
     * attached.
     */
    init {
        Log.i("PushNotification", "[Plug-in Version] PushNotification : 4.8.1.0.3")
        // core의 push 등록을 비활성화
        SdkConfiguration.getInstance().setUsePush(false)
        Log.i("PushNotification", "disable core's pushRegister")
        PrefsStore.instance.addListener(gameDetailsListener)
        AuthStore.addListener(authDataManagerListener)
    }

    /**
     * Push 등록 가능 여부 확인. updateVersionIfChanged()는 호출하지 않음.
     */
    internal fun checkRegisterPush(context: Context) : Boolean {
        // Returns true when auto registration is still enabled (disableAutoRegister turns it off),
        // or when the app has once called registerForRemoteNotification, which sets callRegister.
        // Otherwise the listener-driven re-registrations do nothing.
        val pushDM = getDataManager(context)
        return if (pushDM.autoEnabled()) {
            Logger2.logVerbose("PushNotification", "checkRegisterPush:autoEnabled(true)")
            true
        } else if (pushDM.callRegister()) {
            Logger2.logVerbose("PushNotification", "checkRegisterPush:callRegister(true)")
            true
        } else {
            Logger2.logVerbose("PushNotification", "checkRegisterPush:autoEnabled(false):isRegistered(false)")
            false
        }
    }

    /**
     * Asynchronous. The callback receives (error message, token). On success this is ("", token).
     * On task failure it is (exception message or "", null), and for a null token ("token is
     * null", null). Callers decide only by whether the second value is null.
     */
    private fun getFirebaseInstanceIdToken(callback: (Pair<String, String?>) -> Unit) {
        val instanceId = FirebaseInstanceId.getInstance()
        instanceId.instanceId.addOnCompleteListener(OnCompleteListener { task ->
            if (!task.isSuccessful) {
                PushNotificationLogger.INSTANCE.e(
                    "getInstanceId failed  : ${task.exception}",
                    "PUSH_GET_TOKEN_ERROR"
                )
                callback.invoke(Pair((task.exception?.message ?: ""), null))
                return@OnCompleteListener
            }

            // Get new Instance ID token
            var registrationId = ""
            val token = task.result?.token
            if (token == null) {
                PushNotificationLogger.INSTANCE.e(
                    "token is null",
                    "PUSH_GET_TOKEN_ERROR"
                )
                callback.invoke(Pair("token is null", null))
            } else {
                registrationId = token
                PushNotificationLogger.INSTANCE.d("token : $registrationId")
                callback.invoke(Pair("", registrationId))
            }
        })
    }

    /**
     * Shared by every flow so that all results are delivered on the main looper.
     */
    internal fun getHandler() = mainHandler

    /**
     * Builds a new manager from the given context on every call. No instance is cached here.
     */
    internal fun getDataManager(context: Context) = PushNotificationDataManager(context)

    @Suppress("SpellCheckingInspection")
    internal fun getPushUrl() = PlatformDetails.getConstant("pushUrl")

    /**
     * True only when all three settings are NONE. setAllowPushNotification treats that case as
     * success without a request.
     */
    internal fun isAllNone(allowTypes: AllowTypes) : Boolean {
        return (allowTypes.notice == AllowType.NONE
                && allowTypes.game == AllowType.NONE
                && allowTypes.nightNotice == AllowType.NONE)
    }

    /**
     * @return versionChanged
     */
    internal fun updateVersionIfChanged(context: Context) : Boolean {
        // Example: with a stored "4.8.1.0.2" this returns true and stores "4.8.1.0.3". The next
        // call finds them equal and returns false, and writes nothing.
        val pushDM = getDataManager(context)
        return (pushDM.getVersion() != "4.8.1.0.3").also { changed ->
            if (changed) {
                pushDM.setVersion("4.8.1.0.3")
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.S)
    private fun isTargetSdkAtLeast33(context: Context): Boolean {
        // PackageManager.getTargetSdkVersion exists only from API 31. Below that the value falls
        // back to 0 and the result is false. requestNotificationPermission calls this only on API
        // 33 or higher.
        val targetSdkVersion: Int =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                context.packageManager.getTargetSdkVersion(context.packageName)
            } else {
                0
            }

        return targetSdkVersion >= Build.VERSION_CODES.TIRAMISU
    }

    /**
     * Reads each value from the SDK, auth and platform stores at call time. Missing strings become
     * "" so that validatePushData can detect them by emptiness. The zone falls back to "real".
     */
    internal fun createPushData(context: Context, registrationId: String) : PushData {
        val gameCode = SdkConfig.getClientId() ?: ""
        val sdkVersion = SdkConfig.getVersion()
        val playerID = AuthStore.getPlayerID(context) ?: ""
        val gameToken = AuthStore.getGameToken(context) ?: ""
        val joinedCountryCode = AuthStore.getJoinedCountryCode(context) ?: ""
        val zone = SdkConfig.getLanguage() ?: "real"
        val pushDM = getDataManager(context)
        // The second argument depends on the joined country: 1000110 for "KR", 1000111 otherwise.
        // In the 1000ABC format described above setAllowPushNotification, the two differ only in
        // the night digit C.
        val pushAllowFlag = pushDM.loadPushAllowFlag(
            playerID,
            when (joinedCountryCode) {
                "KR" -> 1000110
                else -> 1000111
            }
        )
        // Prefers the Android ID, then the device key from AuthStore, and finally "".
        val deviceKey = SdkUtils.getAndroidId(context) ?: AuthStore.getDeviceKey(context) ?: ""
        val appVersion = SdkUtils.getAppVersionName(context) ?: ""
        val countryCode = PlatformDetails.getCountryCode(context) ?: ""
        val region = AuthStore.getRegion(context) ?: ""
        val timeZone = SdkUtils.getTimeZoneOffsetShort()
        val worldID = AuthStore.getWorldID(context) ?: ""
        val locale = Locale.getDefault().toString()

        return PushData(
            gameCode = gameCode,
            playerID = playerID,
            deviceKey = deviceKey,
            pushAllowFlag = pushAllowFlag,
            gameToken = gameToken,
            registrationId = registrationId,
            version = sdkVersion,
            appVersion = appVersion,
            countryCode = countryCode,
            joinedCountryCode = joinedCountryCode,
            region = region,
            timeZone = timeZone,
            zone = zone,
            worldID = worldID,
            locale = locale,
            pushDM = pushDM
        )
    }

    /**
     * Fingerprint of the registration. It is compared with the stored copy in isPushInfoChanged
     * and saved after a successful upload. It leaves out gameCode, gameToken, deviceKey and the
     * allow flag, so a change in only those values does not count as changed.
     */
    internal fun buildPushInfo(data: PushData): String {
        return "SDKVersion=${data.version}" +
                ",PlayerID=${data.playerID}" +
                ",RegistrationID=${data.registrationId}" +
                ",AppVersion=${data.appVersion}" +
                ",Locale=${data.locale}" +
                ",CountryCode=${data.countryCode}" +
                ",JoinedCountryCode=${data.joinedCountryCode}" +
                ",Region=${data.region}" +
                ",TimeZone=${data.timeZone}" +
                ",WorldID=${data.worldID}" +
                ",Zone=${data.zone}"
    }

    /**
     * Body for POST push/v4/devices. A non-null savedWorld replaces the current world. Example:
     * "D" with savedWorld "w1" sends worldId "w1" even when the current world ID is "". The allow
     * flag goes out as "agreements".
     */
    private fun buildDeviceJson(data: PushData, operateType: String, savedWorld: String?): JSONObject {
        return JSONObject().apply {
            put("playerId", data.playerID)
            put("deviceKey", data.deviceKey)
            put("registrationId", data.registrationId)
            put("agreements", data.pushAllowFlag)
            put("osType", 0)
            put("geoLocation", data.countryCode)
            put("joinedCountry", data.joinedCountryCode)
            put("timeZone", data.timeZone)
            put("locale", data.locale)
            put("region", data.region)
            put("worldId", savedWorld ?: data.worldID)
            put("sdkVersion", "4.8.1.0.3")
            put("moduleVersion", "push")
            put("gameVersion", data.appVersion)
            put("operateType", operateType)
        }
    }

    /**
     * A missing saved fingerprint never equals the built string, so before the first successful
     * upload this always returns true.
     */
    private fun isPushInfoChanged(data: PushData) : Boolean {
        val pushInfo = buildPushInfo(data)
        val savedPushInfo = data.pushDM.loadPushInfo()
        return if (pushInfo == savedPushInfo) {
            Logger2.logVerbose("PushNotification", "savedPushInfo : $savedPushInfo")
            false
        } else {
            Logger2.logVerbose("PushNotification", "savedPushInfo : $savedPushInfo")
            Logger2.logVerbose("PushNotification", "pushInfo : $pushInfo")
            true
        }
    }

    /**
     * JSONObject.getBoolean throws JSONException when the key is absent or not a boolean. The
     * caller's catch turns that into an error result. This never yields NONE.
     */
    internal fun parseAllowType(json: JSONObject, name: String) = when (json.getBoolean(name)) {
        true -> AllowType.ON
        else -> AllowType.OFF
    }

    /**
     * Gets the token, saves the registration ID, then hands over to updatePushToServer. A null
     * listener becomes a no-op there, and on the token-failure path the safe call simply skips the
     * callback.
     */
    internal fun registerForRemoteNotificationInternal(
        context: Context,
        updateType: String,
        savedWorld: String?,
        listener: ((ChannelResult) -> Unit)?
    ) {
        PushNotificationLogger.INSTANCE.d("registerForRemoteNotificationInternal updateType : $updateType, savedWorld : $savedWorld")
        getFirebaseInstanceIdToken { result: Pair<String, String?> ->
            val registrationId = result.second
            if (registrationId == null) {
                getHandler().post {
                    // Token failure: the detail code is -1, and the message is the text from the
                    // token callback.
                    listener?.invoke(ChannelResult(
                        "GOOGLE_DOMAIN",
                        1048578,
                        -1,
                        result.first
                    ))
                }
            } else {
                // Saved before the upload, so the stored ID is updated even when the server
                // request later fails.
                getDataManager(context).saveRegistrationId(registrationId)
                updatePushToServer(
                    context = context,
                    registrationId = registrationId,
                    updateType = updateType,
                    savedWorld = savedWorld,
                    listener = listener ?: {}
                )
            }
        }
    }

    internal fun updatePushToServer(
        context: Context,
        registrationId: String,
        updateType: String,
        savedWorld: String?,
        listener: (ChannelResult) -> Unit
    ) {
        // A validation code is added to this base. Example: a missing playerID (-2) gives detail
        // code -8901002.
        val detailCodeBase by lazy { -8901000 }
        val data = createPushData(context, registrationId)
        val validateResult = validatePushData(data)
        // -4 means no fingerprint has been saved yet, which is true until the first successful
        // upload, so it must not block registration. Codes -1 to -3 stop here.
        if (validateResult.first != 0 && validateResult.first != -4) {
            getHandler().post {
                listener.invoke(
                    ChannelResult(
                        "NETMARBLES_DOMAIN",
                        1048578,
                        detailCodeBase + validateResult.first,
                        validateResult.second
                    )
                )
            }
            return
        }
        // Only "U" can be skipped. "D" always reaches the server. An unchanged fingerprint reports
        // success with no request.
        if (updateType == "U" && !isPushInfoChanged(data)) {
            Logger2.logVerbose("PushNotification", "don't needToUpdatePush")
            getHandler().post {
                listener.invoke(
                    ChannelResult(
                        0,
                        2,
                        "Success"
                    )
                )
            }
            return
        }
        Logger2.logVerbose("PushNotification", "needToUpdatePush")

        // If building the body throws, an empty JSON object is sent instead.
        var postData = JSONObject()
        try {
            postData = buildDeviceJson(data, updateType, savedWorld)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        // The base URL with the segments push, v4 and devices appended. Uri.Builder encodes each
        // segment.
        val url = Uri.parse(
            PlatformDetails.baseUrl
        ).buildUpon()
            .appendPath("push")
            .appendPath("v4")
            .appendPath("devices")
            .build().toString()
        Logger2.logDebug("PushNotification", url)

        // Authentication is carried in the GameCode and AccessToken headers set below, using the
        // game token from the snapshot.
        val request = NetworkRequest(
            url,
            "POST",
            NetworkRequest.getJsonConverter()
        )
        request.addHeaders(
            mapOf(
                "Content-Type" to "application/json",
                "GameCode" to data.gameCode,
                "AccessToken" to data.gameToken
            )
        )
        request.executeJson(postData) { result: ChannelResult, resultData: JSONObject ->
            if (result.isSuccess || result.code == 65538) {
                Logger2.logDebug("PushNotification", "$result, $resultData")
                // A body with no errorCode gives -1, which takes the UNKNOWN_ERROR branch and
                // reports the transport code and message instead of a server code.
                val errorCode = resultData.optInt("errorCode", -1)
                val errorMessage = resultData.optString("errorMessage")
                val UNKNOWN_ERROR = -1
                if (errorCode == 0) {
                    // 값 저장하고
                    val pushInfo = buildPushInfo(data)
                    // The fingerprint is saved only on errorCode 0. That is what lets later "U"
                    // calls skip, and what clears validation code -4.
                    data.pushDM.savePushInfo(pushInfo)
                    PushNotificationLog.INSTANCE.updatePush(data.gameCode)
                    // 콜백줌
                    getHandler().post {
                        listener.invoke(result)
                    }
                } else {
                    getHandler().post {
                        listener.invoke(
                            when (errorCode) {
                                UNKNOWN_ERROR -> ChannelResult(
                                    1048580,
                                    result.code,
                                    "${result.message} : ${result.detailCode} (/v4/devices)"
                                )
                                else -> ChannelResult(
                                    1048579,
                                    errorCode,
                                    "errorCode : $errorCode, errorMessage : $errorMessage (/v4/devices)"
                                )
                            }
                        )
                    }
                }
            } else {
                getHandler().post {
                    listener.invoke(
                        ChannelResult(
                            1048580,
                            result.code,
                            "${result.message} : ${result.detailCode} (/v4/devices)"
                        )
                    )
                }
            }
        }
    }

    /**
     * Checks run in order and the first failure wins. Example: with both playerID and gameToken
     * empty, the result is -2. The fields are non-null strings, so in practice these checks test
     * emptiness, and -4 tests the saved fingerprint, not the token.
     */
    internal fun validatePushData(data: PushData) : Pair<Int, String> {
        return when {
            data.gameCode.isNullOrEmpty() -> Pair(-1, "gameCode is null or empty. try again after set gameCode.")
            data.playerID.isNullOrEmpty() -> Pair(-2, "playerID is null or empty. try again after createSession.")
            data.gameToken.isNullOrEmpty() -> Pair(-3, "gameToken is null or empty. try again after signIn.")
            data.pushDM.loadPushInfo().isNullOrEmpty() -> Pair(-4, "registerID is null or empty. try again after register.")
            else -> Pair(0, "validate")
        }
    }

    @JvmStatic
    fun getCurrentNotificationPermissionCode(context: Context): Int {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { // sdk >= 33 Boolean
            if (PermissionRequestManager.instance.areNotificationsEnabled(context)) {
                0
            } else {
                -1
            }
        } else {        // sdk < 33
            -99
        }
    }

    @JvmStatic
    fun requestNotificationPermission(
        context: Context,
        listener: NotificationPermissionResultListener
    ) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { // sdk >= 33
            if (isTargetSdkAtLeast33(context)) {
                val permission = Manifest.permission.POST_NOTIFICATIONS
                val permissions = arrayOf(permission)
                PermissionRequestManager.instance.requestPermission(context, permissions, object :
                    PermissionRequestManager.PermissionsResultListener {
                    override fun onRequestPermissionsResult(permissions: Array<String?>, grantResults: IntArray, isGranted: Boolean) {
                        listener.onRequestPermissionResult(
                            if (isGranted) 0 else -1
                        )
                    }
                })
                return
            } else {
                // With an older target on a newer device, the default channel is created here, and
                // execution then falls through to the -99 result.
                NotificationChannelManager.createDefaultChannel(context)
            }
        }
        listener.onRequestPermissionResult(-99)
    }

    @JvmStatic
    fun openAppNotificationSettings(context: Context) {
        PermissionRequestManager.instance.openAppNotificationSettings(context)
    }

    /**
     * 자동 Push 등록을 비활성화합니다.
     */
    fun disableAutoRegister(context: Context) {
        // After this, listener-driven re-registration continues only if
        // registerForRemoteNotification had set callRegister.
        PushNotificationLog.INSTANCE.printAPICalledLog("void", context)
        getDataManager(context).setAutoEnabled(false)
    }

    /** Push 수신 설정 조회 */
    fun enabledForegroundGameNotification(context: Context) : Boolean {
        PushNotificationLog.INSTANCE.printAPICalledLog("Boolean", context)
        return getDataManager(context).enabledForegroundGameNotification()
    }

    /** Push 수신 설정 조회 */
    fun enabledForegroundNoticeNotification(context: Context) : Boolean {
        PushNotificationLog.INSTANCE.printAPICalledLog("Boolean", context)
        return getDataManager(context).enabledForegroundNoticeNotification()
    }

    /**
     * Settings given as ON or OFF replace the stored digits, and NONE keeps the stored digit.
     * Example: stored 1000101 with (NONE, ON, NONE) gives notice 1, game 1, night 1, which is
     * 1000111.
     */
    internal fun generateAllowCode(context: Context, playerID: String, allowTypes: AllowTypes) : Int {
        val pushDM = getDataManager(context)

        val joinedCountryCode = AuthStore.getJoinedCountryCode(context) ?: ""
        val pushAllowFlag = pushDM.loadPushAllowFlag(
            playerID,
            when (joinedCountryCode) {
                "KR" -> 1000110
                else -> 1000111
            }
        )

        // 예) pushAllowFlag 1000110 noticeEnabled 1, gameEnabled 1, nightEnabled 0
        val noticeEnabled = when (allowTypes.notice) {
            // (1000110 % 1000) / 100 : (110) / 100 : 1.1 => 1
            AllowType.NONE -> (pushAllowFlag % 1000) / 100
            AllowType.ON -> 1
            AllowType.OFF -> 0
        }
        val gameEnabled = when (allowTypes.game) {
            // (1000110 % 100) / 10 : (10) / 10 : 1 => 1
            AllowType.NONE -> (pushAllowFlag % 100) / 10
            AllowType.ON -> 1
            AllowType.OFF -> 0
        }
        val nightEnabled = when (allowTypes.nightNotice) {
            // 1000110 % 10 : 0 => 0
            AllowType.NONE -> pushAllowFlag % 10
            AllowType.ON -> 1
            AllowType.OFF -> 0
        }

        // 0 (OFF), 1 (ON)
        val newAllowFlag =
            (1000000 + noticeEnabled * 100 + gameEnabled * 10 + nightEnabled)

        return newAllowFlag
    }

    /**
     * Receives 0 for granted, -1 for denied, or -99 when no runtime request was made.
     */
    interface NotificationPermissionResultListener {
        fun onRequestPermissionResult(resultCode: Int)
    }

    /**
     * Reads the three allow settings from the server. On any failure the listener gets all three
     * as OFF together with an error result.
     */
    fun getAllowPushNotification(
        context: Context,
        listener: (ChannelResult, AllowTypes) -> Unit
    ) {
        val attachments = PushNotificationLog.INSTANCE.printAPICalledLog("void", context, listener)
        // 1. 푸시 수신 설정 조회
        PushNotificationLogger.INSTANCE.d("getAllowPushNotification called")

        // Wraps the caller's listener so that every outcome is logged against the attachments from
        // the API log before it is passed on.
        val wrappedListener: (ChannelResult, AllowTypes) -> Unit = { result: ChannelResult, resultAllowTypes: AllowTypes ->
            Logger2.logCallback(attachments, result.toString())
            PushNotificationLogger.INSTANCE.d("getAllowPushNotification callback result : $result, allowTypes : $resultAllowTypes")
            listener(result, resultAllowTypes)
        }

        val defaultAllowTypes by lazy {
            AllowTypes(AllowType.OFF, AllowType.OFF, AllowType.OFF)
        }
        val path by lazy {
            "/v1/push/allow"
        }
        // Example: an empty gameCode (-1) gives detail code -8903001.
        val detailCodeBase by lazy { -8903000 }

        getFirebaseInstanceIdToken {
            val registrationId = it.second
            if (registrationId == null) {
                getHandler().post {
                    wrappedListener(
                        ChannelResult(
                            "GOOGLE_DOMAIN",
                            1048578,
                            -1,
                            it.first
                        ),
                        defaultAllowTypes

                    )
                }
                return@getFirebaseInstanceIdToken
            }

            val data = createPushData(context, registrationId)
            val validateResult = validatePushData(data)
            // -3, a missing game token, is tolerated because this request sends no token. -4 is
            // not tolerated, so reading the settings requires an earlier successful registration.
            if (validateResult.first != 0 && validateResult.first != -3) {
                // pushData 에 넣은 데이터중 올바르지 않은 값을 callback 으로 리턴
                getHandler().post {
                    wrappedListener(
                        ChannelResult(
                            "NETMARBLES_DOMAIN",
                            1048578,
                            detailCodeBase + validateResult.first,
                            validateResult.second
                        ),
                        defaultAllowTypes
                    )
                }
                return@getFirebaseInstanceIdToken
            }

            // Defined before the URL check. When the push URL is missing it is never used.
            val response = HttpRequest.ResponseCallback { channelResult: ChannelResult, data: String ->
                if (channelResult.isSuccess) { // SUCCESS

                    try {
                        val json = JSONObject(data)
                        // A missing or false "success" flag goes to the server-error branch. A
                        // missing resultData or missing keys throw JSONException, which is caught
                        // below.
                        if (json.optBoolean("success", false)) { // code 200 대
                            // 서버 값으로 allowType 생성
                            // Notice
                            // Game
                            // Night
                            val resultData = json.getJSONObject("resultData")
                            val allowTypes = AllowTypes(
                                notice = parseAllowType(
                                    resultData,
                                    "allowNoticePush"
                                ),
                                game = parseAllowType(
                                    resultData,
                                    "allowGamePush"
                                ),
                                nightNotice = parseAllowType(
                                    resultData,
                                    "allowNightNoticePush"
                                )
                            )
                            getHandler().post {
                                wrappedListener.invoke(
                                    channelResult,
                                    allowTypes
                                )
                            }
                            return@ResponseCallback
                        } else {
                            // When the server sends no errorCode, the result carries -1 and the
                            // message uses "".
                            val serverErrorCode = json.optInt("errorCode", -1)
                            val serverErrorMessage = json.optString("errorMessage", "")
                            getHandler().post {
                                wrappedListener.invoke(
                                    ChannelResult(
                                        1048579,
                                        serverErrorCode,
                                        "resultCode : ${serverErrorCode}, resultMessage : $serverErrorMessage ($path)"
                                    ),
                                    defaultAllowTypes
                                )
                            }
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        getHandler().post {
                            wrappedListener.invoke(
                                ChannelResult(
                                    1048579,
                                    -8903201,
                                    "${e.message} ($path)"
                                ),
                                defaultAllowTypes
                            )
                        }
                    }
                } else {
                    getHandler().post {
                        wrappedListener.invoke(
                            ChannelResult(
                                1048580,
                                channelResult.code,
                                "${channelResult.message} : ${channelResult.detailCode} ($path)"
                            ),
                            defaultAllowTypes
                        )
                    }
                }
            }

            val pushUrl = getPushUrl()
            // A missing push URL returns code 65538 with default settings and sends no request.
            if (pushUrl.isNullOrEmpty()) {
                getHandler().post {
                    wrappedListener.invoke(
                        ChannelResult(65538, "pushUrl is null or empty"),
                        defaultAllowTypes
                    )
                }
                return@getFirebaseInstanceIdToken
            }
            // Identifies the user to the push service by game code, registration ID and player ID.
            val params = mapOf(
                "serviceCode" to data.gameCode,
                "registrationId" to registrationId,
                "userKey" to data.playerID
            )

            val url = "${pushUrl}${path}"
            val request = HttpRequest(
                url,
                "GET"
            )
            request.addHeader("Accept", "application/json")
            // The request is built with method "GET" while the parameters go through post. The
            // parameter map is the same one described above.
            request.post(params, response)
        }
    }

    fun isRegistered(context: Context): Boolean {
        // Despite its name, the stored value read here is the fingerprint string. Because of this,
        // the result becomes true only after a successful upload with errorCode 0.
        PushNotificationLog.INSTANCE.printAPICalledLog("Boolean", context)
        val registrationId = getDataManager(context).loadPushInfo()
        return (registrationId != null && registrationId.isNotBlank())
    }

    fun registerForRemoteNotification(context: Context, listener: (ChannelResult) -> Unit) {
        // setCallRegister(true) persists, so from now on the listener-driven re-registrations pass
        // checkRegisterPush even if auto registration is disabled.
        val attachments = PushNotificationLog.INSTANCE.printAPICalledLog("void", context, listener)
        PushNotificationLogger.INSTANCE.d("registerForRemoteNotification called")
        getDataManager(context).setCallRegister(true)
        registerForRemoteNotificationInternal(
            context = context,
            updateType = "U",
            savedWorld = null,
            listener = { result: ChannelResult ->
                Logger2.logCallback(attachments, result.toString())
                PushNotificationLogger.INSTANCE.d("registerForRemoteNotification callback result : $result")
                listener(result)
            }
        )
    }

    // 서버에 푸시 수신 허용 여부를 설정하고, 성공 시 허용 플래그를 저장한다.
    //  * 0 (OFF), 1 (ON)
    //  *
    //  * 1000(A)(B)(C)
    //  * A: 일반 공지 알림 수신 사용 여부
    //  *    1 - 사용, 0 - 미사용
    //  * B: 게임 알림 수신 사용 여부
    //  *    1 - 사용, 0 - 미사용
    //  * C: 야간 알림 수신 사용 여부
    //  *    1 - 사용, 0 - 미사용
    //  *
    //  * 예) 1000110 : 일반 공지 알림, 게임 알림은 수신하지만 야간 알림은 수신하지 않음.
    fun setAllowPushNotification(
        context: Context,
        allowTypes: AllowTypes,
        listener: (ChannelResult) -> Unit
    ) {
        // Returns the attachments that the wrapped listener uses to log the callback result.
        val attachments = PushNotificationLog.INSTANCE.printAPICalledLog("void", context, allowTypes, listener)
        PushNotificationLogger.INSTANCE.d("setAllowPushNotification called allowTypes : $allowTypes")
        val wrappedListener: (ChannelResult) -> Unit = { result: ChannelResult ->
            Logger2.logCallback(attachments, result.toString())
            PushNotificationLogger.INSTANCE.d("setAllowPushNotification callback result : $result")
            listener(result)
        }

        // Example: a missing game token (-3) gives detail code -8902003.
        val detailCodeBase by lazy { -8902000 }
        val path by lazy {
            "/v1/push/allow"
        }
        // Added to the base for body parse failures, giving -8902201.
        val serverJSONException by lazy { -201 }

        getFirebaseInstanceIdToken {
            val registrationId = it.second
            if (registrationId == null) {
                getHandler().post {
                    wrappedListener(
                        ChannelResult(
                            "GOOGLE_DOMAIN",
                            1048578,
                            -1,
                            it.first
                        )
                    )
                }
                return@getFirebaseInstanceIdToken
            }

            val data = createPushData(context, registrationId)
            val validateResult = validatePushData(data)
            // Unlike the read call, every validation code blocks here, including -4, so setting
            // the flags requires a prior successful registration.
            if (validateResult.first != 0) {
                getHandler().post {
                    wrappedListener(
                        ChannelResult(
                            "NETMARBLES_DOMAIN",
                            1048578,
                            detailCodeBase + validateResult.first,
                            validateResult.second
                        )
                    )
                }
                return@getFirebaseInstanceIdToken
            }

            // 모두 NONE 이면 서버 요청 없이 성공 처리
            if (isAllNone(allowTypes)) {
                // No allow flag is saved in this case, so the stored digits stay as they were.
                getHandler().post {
                    wrappedListener.invoke(
                        ChannelResult(
                            0,
                            2,
                            "Success"
                        )
                    )
                }
                return@getFirebaseInstanceIdToken
            }

            // If a put throws, whatever keys were already written are still sent. NONE settings
            // are omitted through putAllowType.
            val json = JSONObject()
            try {
                json.put("serviceCode", data.gameCode)
                json.put("registrationId", registrationId)
                json.put("userKey", data.playerID)
                putAllowType(json, "allowNoticePush", allowTypes.notice)
                putAllowType(json, "allowGamePush", allowTypes.game)
                putAllowType(json, "allowNightNoticePush", allowTypes.nightNotice)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            val response = HttpRequest.ResponseCallback { channelResult: ChannelResult, resultData: String ->
                if (channelResult.isSuccess) { // code 200 대

                    try {
                        val json = JSONObject(resultData)
                        if (json.optBoolean("success")) { // 성공 메세지
                            // Combines the requested settings with the flag already stored for
                            // this player. generateAllowCode shows the digit rules.
                            val newAllowFlag = generateAllowCode(
                                context = context,
                                playerID = data.playerID,
                                allowTypes = allowTypes
                            )
                            // Saved only after the server confirms success, so local state does
                            // not change on errors.
                            data.pushDM.savePushAllowFlag(newAllowFlag)

                            getHandler().post {
                                wrappedListener(channelResult)
                            }
                            return@ResponseCallback
                        } else {
                            val serverErrorCode = json.optInt("errorCode", -1)
                            val serverErrorMessage = json.optString("errorMessage", "")
                            getHandler().post {
                                wrappedListener.invoke(
                                    ChannelResult(
                                        1048579,
                                        serverErrorCode,
                                        "resultCode : ${serverErrorCode}, resultMessage : $serverErrorMessage ($path)"
                                    )
                                )
                            }
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        getHandler().post {
                            wrappedListener.invoke(
                                ChannelResult(
                                    1048579,
                                    detailCodeBase + serverJSONException,
                                    "${e.message} ($path)"
                                )
                            )
                        }
                    }
                } else {
                    getHandler().post {
                        wrappedListener.invoke(
                            ChannelResult(
                                1048580,
                                channelResult.code,
                                "${channelResult.message} : ${channelResult.detailCode} ($path)"
                            )
                        )
                    }
                }
            }

            val pushUrl = getPushUrl()
            if (pushUrl.isNullOrEmpty()) {
                getHandler().post {
                    wrappedListener.invoke(
                        ChannelResult(65538, "pushUrl is null or empty")
                    )
                }
                return@getFirebaseInstanceIdToken
            }
            val url = "${pushUrl}${path}"

            val request = HttpRequest(
                url,
                "POST"
            )
            request.addHeader("Content-Type", "application/json")
            // Unlike the GET, this request authenticates with the game token and also sends the
            // app version.
            request.addHeader("gameToken", data.gameToken)
            request.addHeader("gameVersion", SdkUtils.getAppVersionName(context))
            request.postJson(json, response)
        }
    }

    /** 앱이 FOREGROUND 상태일때 (오직 게임 Push에만 적용됨) Push 수신 설정 */
    fun setEnabledForegroundGameNotification(context: Context, enabled: Boolean) {
        // Stores the flag locally only. No server request is made.
        PushNotificationLog.INSTANCE.printAPICalledLog("void", context, enabled)
        getDataManager(context).setEnabledForegroundGameNotification(enabled)
    }

    /** 앱이 FOREGROUND 상태일때 (오직 공지 Push에만 적용됨) Push 수신 설정 */
    fun setEnabledForegroundNoticeNotification(context: Context, enabled: Boolean) {
        // Stores the flag locally only. No server request is made.
        PushNotificationLog.INSTANCE.printAPICalledLog("void", context, enabled)
        getDataManager(context).setEnabledForegroundNoticeNotification(enabled)
    }

    // allow types nested data class
    data class AllowTypes(
        val notice: AllowType,
        val game: AllowType,
        val nightNotice: AllowType
    )

    // allow types status nested enum class
    enum class AllowType {
        /**
         * NONE means no change: it is left out of requests and keeps the stored digit in
         * generateAllowCode. ON and OFF become true and false, or 1 and 0.
         */
        NONE, ON, OFF
    }
}
