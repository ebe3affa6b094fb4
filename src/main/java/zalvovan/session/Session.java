package zalvovan.session;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import app.auth.ActivityManager2;
import app.auth.AuthState;
import app.auth.ChannelManager;
import app.auth.SdkConfiguration;
import app.auth.SessionManager;

/**
 * Creates a session, forwards activity lifecycle events and handles channel sign-in and connection.
 */
public class Session {

    private static final String logTag = "k3.i";
    /**
     * Set to true only by initSdk, after both configuration checks pass, and never cleared in this
     * class. Volatile so a write on one thread is seen by getInstance and onNewIntent on other
     * threads.
     */
    private static volatile boolean sessionCreated;

    /**
     * The option for selecting the method to connect to a channel.
     */
    public enum ConnectOptionType {
        /**
         * Cancel selecting the channel connection option.
         * @see ChannelOptionCallback
         */
        Cancel (0, "Cancel"),

        /**
         * Select the option for loading an existing player's channel connection.
         * @see ChannelOptionCallback
         */
        LoadChannelConnection (2, "LoadChannelConnection"),

        /**
         * Select the option for creating a new channel connection.
         * @see ChannelOptionCallback
         */
        CreateChannelConnection (3, "CreateChannelConnection"),;

        private String label;
        private int code;

        /**
         * Codes are 0, 2 and 3, so getCode() differs from ordinal() for the last two constants.
         * Use getCode() wherever the numeric value matters.
         */
        ConnectOptionType(int c, String l) {
            label = l;
            code = c;
        }

        public String getLabel() {
            return label;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * Channel connection information
     */
    public static class ChannelConnectOption {
        private ConnectOptionType type;
        private String playerId;
        private String channel;
        private String channelId;
        private String region;

        /**
         * No argument is checked. A null type makes toString() throw a NullPointerException, and
         * toString() runs when selectChannelConnectOption logs the option.
         */
        public ChannelConnectOption(ConnectOptionType type, String playerId, String channel, String channelId, String region) {
            this.type = type;
            this.playerId = playerId;
            this.channel = channel;
            this.channelId = channelId;
            this.region = region;
        }

        public String getChannelId() {
            return channelId;
        }

        public String getChannel() {
            return channel;
        }

        public String getPlayerId() {
            return playerId;
        }

        public String getRegion() {
            return region;
        }

        public ConnectOptionType getType() {
            return type;
        }

        @Override
        public String toString() {
            return "ChannelConnectOption{" +
                    "Type=" + type.getLabel() +
                    ", PlayerID=" + playerId +
                    ", Channel=" + channel +
                    ", ChannelID=" + channelId +
                    ", Region=" + region +
                    '}';
        }
    }


    //====================== Creates a session. ======================//
    /**
     * Callback notifying the result of createSession(Activity) API
     */
    public interface ResultCallback {
        void onResult(ChannelResult result);
    }
    
    /**
     * Creates a session. This must be called before the other session APIs.
     *
     * @param activity activity
     * @param listener callback to notify the result
     */
    public static void createSession2(
            final Activity activity,
            final ResultCallback listener
    ) {

        String parameters = "Parameters\n"
                + "activity : " + activity + "\n"
                + "listener : " + listener;
        Logger2.logCalled("void Session.createSession()", parameters);
        Log.d(logTag, parameters);

        // result callback for InitCallback
        final ResultCallback resultCallback = new ResultCallback() {

            // Wraps the caller's listener so every outcome is logged before being forwarded, at
            // error level on failure. A null listener gets only the logging.
            @Override
            public void onResult(ChannelResult result) {
                if (result.isSuccess()) {
                    Log.d(logTag, result.toString());
                }
                else {
                    Log.e(logTag, result.toString());
                }

                Logger2.logCallback("void Session.createSession()", result.toString());
                if (listener != null) {
                    listener.onResult(result);
                }
            }
        };

        // session already created
        AuthState authState = SessionManager.getInstance().getState();
        // The order of these branches matters when sessionCreated is set. A state past
        // INITIALIZING answers success at once, INITIALIZING means a call is still running, and
        // NONE only fetches constants again. Any other combination, including sessionCreated
        // false, runs full initialization below.
        if (sessionCreated && authState.compareStage(AuthState.INITIALIZING) > 0) {
            ChannelResult result = new ChannelResult(0, "Success");
            Log.w(logTag, "Already created");
            // Delivered synchronously on the calling thread, before createSession2 returns.
            resultCallback.onResult(result);
            return;
        }
        else if (sessionCreated && authState == AuthState.INITIALIZING) {
            // duplicated init call
            ChannelResult result = new ChannelResult(196614,
                    -100103,
                    "Already API called : createSession");
            resultCallback.onResult(result);
            return;
        }
        else if (sessionCreated && authState == AuthState.NONE) {
            // fetch constants again
            Log.d(logTag, "Retry to get exampleS constants.");
            // The listener's result comes from fetchConstants. initSdk is not run again, so the
            // activity and configuration are not reloaded.
            SessionManager.getInstance().fetchConstants(resultCallback);
            return;
        }

        // init
        ChannelResult result = initSdk(activity, resultCallback);
        // initSdk returns its own failures. On success the result reaches the listener later
        // through SessionManager.initialize, so only failures are delivered here.
        if (!result.isSuccess()) {
            // failed
            resultCallback.onResult(result);
        }
    }

    /**
     * Returns the single instance of the Session class.
     *
     * @return specified the instance of the Session class
     * Returns null if createSession() is not called or fails.
     */
    public static Session getInstance() {
        // Returns null until initSdk has passed its configuration checks, so callers of the
        // instance methods must check for null.
        if (sessionCreated) {
            return InstanceHolder.INSTANCE;
        }

        Logger2.logError(logTag, "Session has not been created yet. call API. boolean createSession(Activity activity)");
        return null;
    }

    /**
     * The holder class is loaded on first access, so the JVM constructs INSTANCE once, lazily and
     * without explicit locking.
     */
    private static class InstanceHolder {
        public static final Session INSTANCE = new Session();
    }

    private Session() {
    }

    //====================== Initialize the SDK ======================//
    private static ChannelResult initSdk(Activity activity, ResultCallback resultCallback) {
        // Checked before any state changes, so a null activity leaves the managers and
        // sessionCreated untouched.
        if (activity == null) {
            return new ChannelResult(196610,
                    -100003, "Activity is null. init fail");
        }

        // Each configuration failure below clears this registration again. Later API calls then
        // see no activity and fail with "Activity is null".
        ActivityManager2.getInstance().setActivity(activity);
        // join the program's modules (channel plugins, kits, receivers) to the core
        SessionManager.getInstance().registerModules();

        // prepare theme
        SdkConfig.themeId = android.R.style.Theme_Material_NoActionBar_Fullscreen;

        // initialize configuration
        SdkConfiguration config = SdkConfiguration.getInstance();
        config.load();
        config.disableLogInRealZone();
        config.disablePushInNChina();
        config.persistLocale();
        config.loadDynamicConfig();
        config.logConfiguration();

        ChannelManager channelMgr = ChannelManager.getInstance();
        channelMgr.printChannels();

        // Failures here return before sessionCreated is set, so a later createSession2 call runs
        // initSdk again.
        if (!config.validateConfiguration()) {
            ActivityManager2.getInstance().setActivity(null);
            return new ChannelResult(196610,
                    -100101,
                    "Configuration setting is fail. Check nmconfiguration.xml");
        }
        
        if (!channelMgr.isConfigurationValid()) {
            ActivityManager2.getInstance().setActivity(null);
            return new ChannelResult(196610,
                    -100102,
                    "Channel Configuration setting is fail");
        }

        // Set before initialize() so getInstance() already returns the instance if the result
        // callback fires during initialize(). The Success returned below only means setup passed;
        // the real outcome arrives through the callback.
        sessionCreated = true;
        // start sdk init
        SessionManager.getInstance().initialize(resultCallback);
        // trigger result
        return new ChannelResult(0, "Success");
    }

    //====================== App lifecycle ======================//
    /**
     * Rebroadcasts the intent the activity was started with.
     *
     * @param activity activity
     */
    public static void onActivityCreated(
            final Activity activity
    ) {
        // With a null activity nothing is broadcast and the call is logged with null parameters.
        String parameters = null;
        if (activity != null) {
            Intent intent = activity.getIntent();
            broadcastIntent(activity, intent);
            parameters = "Parameters\n"
                    + "newConfig : " + intent;
        }

        Logger2.logCalled("void Session.onCreated()", parameters);
    }

    /**
     * Rebroadcasts a new intent and, once the session is created, passes it to the lower modules.
     *
     * @param context activity
     * @param intent intent
     */
    public static void onNewIntent(Context context, Intent intent) {
        String parameters = "Parameters\n"
                + "newConfig : " + intent;
        Logger2.logCalled("void Session.onNewIntent()", parameters);

        // Intent Broadcast
        broadcastIntent(context, intent);
        
        // send to ActivityMgr after 'session created'
        if (sessionCreated) {
            // The intent is broadcast either way, but the activity manager sees it only after the
            // session is created.
            ActivityManager2.getInstance().onNewIntent(intent);
        }
    }

    /**
     * Re-sends an intent within this app only. Nothing is sent when the context or intent is null,
     * the intent has no action, or it carries no extras. Only the action and the extras are
     * copied.
     */
    private static void broadcastIntent(Context context, Intent intent) {
        if (context == null || intent == null) {
            return;
        }
        
        String action = intent.getAction();
        if (action == null) {
            return;
        }
        
        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            return;
        }

        Intent anIntent = new Intent();
        anIntent.setAction(action);
        // setPackage limits delivery to receivers in this app's own package.
        anIntent.setPackage(context.getPackageName());
        anIntent.putExtras(bundle);

        // broadcast sender
        Thread t = Thread.currentThread();
        // On Android the frames are usually the VM stack call, Thread.getStackTrace,
        // broadcastIntent and then its caller, so index 3 names onActivityCreated or onNewIntent.
        // Adding a call between the caller and this method shifts which name is recorded. The
        // length check guards against shorter traces.
        StackTraceElement[] stackTrace = t.getStackTrace();
        String sender = "unknown";
        if (stackTrace.length >= 4) {
            sender = stackTrace[3].getMethodName();
        }

        anIntent.putExtra("broadcastSenderName", sender);

        // broadcast intent
        Context appContext = context.getApplicationContext();
        // Sent through the application context, so delivery does not depend on the activity passed
        // in.
        appContext.sendBroadcast(anIntent);
    }


    /**
     * Sets the change of configuration objects.
     *
     * @param newConfig Configuration
     */
    public void onConfigurationChanged(
            Configuration newConfig
    ) {
        String parameters = "Parameters\n"
                + "newConfig : " + newConfig;
        Logger2.logCalled("void Session.onConfigurationChanged()", parameters);

        ActivityManager2.getInstance().onConfigurationChanged(newConfig);
    }

    /**
     * Notifies activity destroy event to the lower modules.
     */
    public void onDestroy() {
        Logger2.logCalled("void Session.onDestroy()", null);

        ActivityManager2.getInstance().onDestroy();
    }

    /**
     * Notifies the onPause() method of activity to the lower modules.
     */
    public void onPause() {
        Logger2.logCalled("void Session.onPause()", null);

        ActivityManager2.getInstance().onPause();
    }

    /**
     * Notifies the result of a runtime permission request to the lower modules.
     *
     * @param requestCode  requestCode
     * @param permissions  permissions
     * @param grantResults grantResults
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        StringBuilder builder = new StringBuilder();
        builder.append("Parameters\n");
        builder.append("requestCode : ");
        builder.append(requestCode);
        builder.append(", permissions : ");

        // Items are appended without separators: permissions {A, B} log as "AB" and grantResults
        // {0, -1} as "0-1". A null array leaves its section empty.
        if (permissions != null) {
            for (String item : permissions) {
                builder.append(item);
            }
        }
        builder.append(", grantResults : ");
        if (grantResults != null) {
            for (int item : grantResults) {
                builder.append(item);
            }
        }

        String parameters = builder.toString();
        Logger2.logCalled("void Session.onRequestPermissionsResult()", parameters);
        Logger2.logDebug(logTag, parameters);

        ActivityManager2.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Notifies the onResume() method of activity to the lower modules.
     */
    public void onResume() {
        Logger2.logCalled("void Session.onResume()", null);

        ActivityManager2.getInstance().onResume();
    }

    /**
     * Notifies the onStop() method of activity to the lower modules.
     */
    public void onStop() {
        Logger2.logCalled("void Session.onStop()", null);

        ActivityManager2.getInstance().onStop();
    }

    /**
     * Notifies the onActivityResult() method of activity to the lower modules.
     * @param requestCode The integer request code originally supplied to startActivityForResult(), allowing you to identify who this result came from.
     * @param resultCode The integer result code returned by the child activity through its setResult().
     * @param data An Intent containing data passed with the result.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        String parameters = "Parameters\n"
                + "requestCode : " + requestCode + "\n"
                + "resultCode : " + resultCode + "\n"
                + "data : " + data;
        Logger2.logCalled("void Session.onActivityResult()", parameters);
        Logger2.logDebug(logTag, parameters);

        ActivityManager2.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    //====================== Session properties ======================//

    /**
     * Resets the user session.
     */
    public void resetSession() {
        Logger2.logCalled("void Session.resetSession()", null);
        SessionManager.getInstance().regenerateIds();
    }

    /**
     * Notifies a received channel sign-in result to game.
     */
    public interface ChannelSignInCallback {
        /**
         * @param result channel sign-in result
         * @param channel the channel that was signed in
         */
        void onChannelSignIn(ChannelResult result, String channel);
    }

    /**
     * Sets a session listener for channel sign-in.
     *
     * @param listener callback for channel sign-in results
     */
    public void setChannelSignInListener(ChannelSignInCallback listener) {
        String parameters = "Parameters\n"
                + "listener : " + listener;
        Logger2.logCalled("void Session.setChannelSignInListener()", parameters);
        Logger2.logDebug(logTag, parameters);

        final Activity activity = ActivityManager2.getInstance().getActivity();

        // A null activity means createSession2 never registered one or its configuration failed.
        // The error then reaches the listener synchronously on the calling thread, and nothing is
        // registered with ChannelManager.
        if (activity == null) {
            Logger2.logError(logTag, "Session.createSession(Activity activity) not called");
            final ChannelResult result = new ChannelResult(196610, -116003, "Activity is null");
            String callback = result + "\nchannel : " + null;
            Logger2.logDebug(logTag, "setChannelSignInListener_callback " + callback);
            Logger2.logCallback("void Session.setChannelSignInListener()", callback);
            reportLog("setChannelSignInListener", result);
            if (listener != null) {
                listener.onChannelSignIn(result, null);
            }

            return;
        }
            
        // deliver the game callback on the UI thread
        ChannelSignInCallback anListener = new ChannelSignInCallback() {
            // Logging and crash reporting run on whatever thread ChannelManager calls back on.
            // Only the game listener is posted to the UI thread of the activity captured at
            // registration.
            @Override
            public void onChannelSignIn(final ChannelResult result, final String channel) {
                String callback = result + "\nchannel : " + channel;
                Logger2.logDebug(logTag, "setChannelSignInListener_callback " + callback);
                Logger2.logCallback("void Session.setChannelSignInListener()", callback);
                reportLog("setChannelSignInListener", result);
                if (listener != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onChannelSignIn(result, channel);
                        }
                    });
                }
            }
        };

        // register with channel manager
        ChannelManager channelManager = ChannelManager.getInstance();
        channelManager.setChannelSignInListener(anListener);
    }

    /**
     * Notifies sign-in result to game.
     */
    public interface SignInCallback {
        void onSignIn(ChannelResult result);
    }

    //====================== Channeling plugins ======================//
    /**
     * Signs in.
     *
     * @param listener callback notifying sign-in result
     * @see SignInCallback
     */
    public void signIn(final SignInCallback listener) {
        String parameters = "Parameters\n"
                + "listener : " + listener;
        Logger2.logCalled("void Session.signIn()", parameters);
        Logger2.logDebug(logTag, parameters);

        final Activity activity = ActivityManager2.getInstance().getActivity();
        // Same failure path as setChannelSignInListener: delivery is synchronous on the calling
        // thread and no sign-in is attempted.
        if (activity == null) {
            Logger2.logError(logTag, "Session.createSession(Activity activity) not called");
            ChannelResult result = new ChannelResult(
                    196610,
                    -101003,
                    "Activity is null");
            String callback = result.toString();
            Logger2.logDebug(logTag, "signIn_callback " + callback);
            Logger2.logCallback("void Session.signIn()", callback);
            reportLog("signIn", result);

            if (listener != null) {
                listener.onSignIn(result);
            }

            return;
        }

        // deliver the game callback on the UI thread
        SignInCallback anListener = new SignInCallback() {
            // Captures the activity current at the time of the call and posts the game listener
            // onto its UI thread.
            @Override
            public void onSignIn(final ChannelResult result) {
                String callback = result.toString();
                Logger2.logDebug(logTag, "signIn_callback " + callback);
                Logger2.logCallback("void Session.signIn()", callback);
                reportLog("signIn", result);

                if (listener != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSignIn(result);
                        }
                    });
                }
            }
        };

        SessionManager.getInstance().signIn(anListener, false);
    }

    /**
     * Notifies the channel connection result when a channel is connected.
     */
    public interface ConnectCallback {
        /**
         * @param result Notifies the result of channel connection.
         * @param channelConnectOptionList channel connection options
         */
        void onConnect(ChannelResult result,
                       List<ChannelConnectOption> channelConnectOptionList);
    }

    /**
     * Connects a specified channel.
     *
     * @param channel channel
     * @param listener callback to notify the result
     */
    public void connectToChannel(
            String channel,
            final ConnectCallback listener
    ) {
        String parameters = "Parameters\n"
                + "channel : " + channel + "\n"
                + "listener : " + listener;
        Logger2.logCalled("void Session.connectToChannel()", parameters);
        Logger2.logDebug(logTag, parameters);

        final Activity activity = ActivityManager2.getInstance().getActivity();
        if (activity == null) {
            Logger2.logError(logTag, "Session.createSession(Activity activity) not called");
            final ChannelResult result = new ChannelResult(196610, -102003, "Activity is null");
            // An empty list rather than null, so a listener can iterate the options without a null
            // check.
            final List<ChannelConnectOption> channelConnectOptionList = new ArrayList<>();
            String callback = result + "\nchannel : " + channel;
            Logger2.logDebug(logTag, "connectToChannel_callback " + callback);
            Logger2.logCallback("void Session.connectToChannel()", callback);
            reportLog("connectToChannel", result);
            if (listener != null) {
                listener.onConnect(result, channelConnectOptionList);
            }

            return;
        }

        // deliver the game callback on the UI thread
        ConnectCallback anListener = new ConnectCallback() {
            @Override
            public void onConnect(final ChannelResult result, final List<ChannelConnectOption> channelConnectOptionList) {
                String callback = channel + "\n" + result + "\nchannelConnectOptionList : " + channelConnectOptionList;
                Logger2.logDebug(logTag, "connectToChannel_callback " + callback);
                Logger2.logCallback("void Session.connectToChannel()", callback);
                reportLog("connectToChannel", result);
                if (listener != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onConnect(result, channelConnectOptionList);
                        }
                    });
                }
            }
        };

        // get channel manager and call connect
        ChannelManager channelManager = ChannelManager.getInstance();
        channelManager.connectToChannel(channel, anListener);
    }

    /**
     * Notifies the result of channel disconnection
     */
    public interface DisconnectCallback {
        /**
         * @param result Notifies the disconnection result.
         */
        void onChannelDisconnected(ChannelResult result);
    }

    /**
     * Disconnects from the connected channel.
     *
     * @param channel channel
     * @param listener callback to notify the result
     */
    public void disconnectFromChannel(
            String channel,
            final DisconnectCallback listener
    ) {
        String parameters = "Parameters\n"
                + "channel : " + channel + "\n"
                + "listener : " + listener;
        Logger2.logCalled("void Session.disconnectFromChannel()", parameters);
        Logger2.logDebug(logTag, parameters);

        final Activity activity = ActivityManager2.getInstance().getActivity();
        // Failure is delivered synchronously and ChannelManager is not called.
        if (activity == null) {
            Logger2.logError(logTag, "Session.createSession(Activity activity) not called");
            final ChannelResult result = new ChannelResult(
                    196610,
                    -104003,
                    "Activity is null");
            String callback = result.toString();
            Logger2.logDebug(logTag, "disconnectFromChannel_callback " + channel + ", " + callback);
            Logger2.logCallback("void Session.disconnectFromChannel()", callback);
            reportLog("disconnectFromChannel", result);
            if (listener != null) {
                listener.onChannelDisconnected(result);
            }
            return;
        }

        // deliver the game callback on the UI thread
        DisconnectCallback anListener = new DisconnectCallback() {
            @Override
            public void onChannelDisconnected(final ChannelResult result) {
                String callback = channel + ", " + result;
                Logger2.logDebug(logTag, "disconnectFromChannel_callback " + callback);
                Logger2.logCallback("void Session.disconnectFromChannel()", callback);
                reportLog("disconnectFromChannel", result);
                if (listener != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onChannelDisconnected(result);
                        }
                    });
                }
            }
        };

        // get channel manager and call disconnect
        ChannelManager channelManager = ChannelManager.getInstance();
        channelManager.disconnectFromChannel(channel, anListener);
    }

    /**
     * Gets the ID of specified channel.
     *
     * @param param channel
     * @return channel ID
     */
    public String getChannelID(String param) {
        String parameters = "Parameters\n"
                + "channel : " + param;
        Logger2.logCalled("String Session.getChannelID()", parameters);
        Logger2.logDebug(logTag, parameters);

        String ret = ChannelManager.getInstance().getChannelId(param);
        String callback = "channelID : " + ret;
        Logger2.logDebug(logTag, callback);
        Logger2.logReturn("String Session.getChannelID()", callback);

        return ret;
    }

    /**
     * Gets all parameters of the channels connected to the authentication server.
     * @return all parameters of connected channels
     */
    public String getConnectedChannelsByAuthServer() {
        Logger2.logCalled("String Session.getConnectedChannelsByAuthServer()", null);

        String ret = SessionManager.getInstance().getExtraJson();
        String callback = "connectedChannelsByAuthServer : " + ret;
        Logger2.logDebug(logTag, callback);
        Logger2.logReturn("String Session.getConnectedChannelsByAuthServer()", callback);

        return ret;
    }

    /**
     * Gets the country code.
     * @return specified country code
     */
    public String getCountryCode() {
        Logger2.logCalled("String Session.getCountryCode()", null);

        String ret = SessionManager.getInstance().getCountryCode();
        String callback = "countryCode : " + ret;
        Logger2.logDebug(logTag, callback);
        Logger2.logReturn("String Session.getCountryCode()", callback);

        return ret;
    }

    /**
     * Gets the game token.
     * @return game token
     */
    public String getGameToken() {
        Logger2.logCalled("String Session.getGameToken()", null);

        String ret = SessionManager.getInstance().getGameToken();
        // the token itself is not written to the log
        String callback = "gameToken : " + (ret == null ? null : "***");
        Logger2.logDebug(logTag, callback);
        Logger2.logReturn("String Session.getGameToken()", callback);

        return ret;
    }

    /**
     * Gets the country code set when the player joined.
     * @return join country code
     */
    public String getJoinedCountryCode() {
        Logger2.logCalled("String Session.getJoinedCountryCode()", null);

        String ret = SessionManager.getInstance().getJoinedCountryCode();
        String callback = "JoinedCountryCode : " + ret;
        Logger2.logDebug(logTag, callback);
        Logger2.logReturn("String Session.getJoinedCountryCode()", callback);

        return ret;
    }

    /**
     * Gets the player ID of the connected user.
     * @return specified ID of player
     */
    public String getPlayerID() {
        Logger2.logCalled("String session.getPlayerID()", null);

        String ret = SessionManager.getInstance().getPlayerId();
        String callback = "playerID : " + ret;
        Logger2.logDebug(logTag, callback);
        Logger2.logReturn("String session.getPlayerID()", callback);

        return ret;
    }

    //====================== player selection of channel connection ======================//
    /**
     * Notifies the result of selecting a channel connection option.
     */
    public interface ChannelOptionCallback {
        /**
         * @param result Notifies the result of the connection option.
         */
        void onOptionSelected(ChannelResult result);
    }

    /**
     * Selects a channel connection option.
     *
     * @param option input of channel connection information
     * @param listener callback to notify the result
     */
    public void selectChannelConnectOption(
            ChannelConnectOption option,
            final ChannelOptionCallback listener
    ) {
        String parameters = "Parameters\n"
                + "option : " + option + "\n"
                + "listener : " + listener;
        Logger2.logCalled("void Session.selectChannelConnectOption()", parameters);
        Logger2.logDebug(logTag, parameters);

        final Activity activity = ActivityManager2.getInstance().getActivity();

        if (activity == null) {
            Logger2.logError(logTag, "Session.createSession(Activity activity) not called");
            final ChannelResult result = new ChannelResult(196610, -103003, "Activity is null");
            String callback = result.toString();
            Logger2.logDebug(logTag, "selectChannelConnectOption_callback " + callback);
            Logger2.logCallback("void Session.selectChannelConnectOption()", callback);
            reportLog("selectChannelConnectOption", result);
            if (listener != null) {
                listener.onOptionSelected(result);
            }
            return;
        }

        // deliver the game callback on the UI thread
        ChannelOptionCallback anListener = new ChannelOptionCallback() {
            @Override
            public void onOptionSelected(final ChannelResult result) {
                String callback = result.toString();
                Logger2.logDebug(logTag, "selectChannelConnectOption_callback " + callback);
                Logger2.logCallback("void Session.selectChannelConnectOption()", callback);
                reportLog("selectChannelConnectOption", result);
                if (listener != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onOptionSelected(result);
                        }
                    });
                }
            }
        };

        // get channel manager and select the option
        String selectedChannel = null;
        // A null option is passed on as both a null channel and a null option.
        if (option != null) {
            selectedChannel = option.channel;
        }
        ChannelManager channelManager = ChannelManager.getInstance();
        channelManager.selectChannel(selectedChannel, option, anListener);
    }

    /**
     * Reports failed results to an optional crash reporter. Empty method names and null results
     * are ignored.
     */
    private static void reportLog(String method, ChannelResult result) {
        // check arguments
        if (TextUtils.isEmpty(method)) {
            return;
        }

        if (result == null) {
            return;
        }

        // skip success and the two excluded error codes
        if (result.isSuccess() ||
                result.getCode() == -102102 ||
                result.getCode() == -102101) {
            return;
        }

        try {
            // Looked up by name so the crash reporter stays an optional dependency. If the class
            // is absent, or lacks a declared method with exactly (String, String, int, String),
            // the exception is swallowed and nothing is reported.
            Class crashReporterClass = Class.forName("net.zalvovan.crash.CrashReporter");
            Method logMethod = crashReporterClass.getDeclaredMethod("reportPlatformLog", String.class, String.class, int.class, String.class);
            // The null receiver works only for a static method. An instance method would throw,
            // and the catch below swallows that too.
            logMethod.invoke(null, method, result.getDomain(), result.getCode(), result.getMessage());
        }
        catch (Exception e) {
            // ignore this exception with null body
        }
    }
}
