package app.device;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * One store for what the channel plugins keep per channel: the channel's user id and its token.
 * The plugins, ChannelManager, the logs and the bridge read what the others wrote. Writing null
 * clears the value.
 */
public class ChannelIdProvider {
    private static final String PREFS_NAME = "sdk.Channel";
    private static final String ID_SUFFIX = ".channelId";
    private static final String TOKEN_SUFFIX = ".channelToken";

    private ChannelIdProvider() {}

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static String read(Context context, String key) {
        if (context == null) {
            return null;
        }
        return prefs(context).getString(key, null);
    }

    private static void write(Context context, String key, String value) {
        if (context == null) {
            return;
        }
        if (value == null) {
            prefs(context).edit().remove(key).apply();
        } else {
            prefs(context).edit().putString(key, value).apply();
        }
    }

    // region channel user id
    public static String getChannelId(Context context, String channel) {
        return read(context, channel + ID_SUFFIX);
    }

    public static void setChannelId(Context context, String channel, String channelId) {
        write(context, channel + ID_SUFFIX, channelId);
    }
    // endregion

    // region channel token
    public static String getChannelToken(Context context, String channel) {
        return read(context, channel + TOKEN_SUFFIX);
    }

    public static void setChannelToken(Context context, String channel, String token) {
        write(context, channel + TOKEN_SUFFIX, token);
    }
    // endregion
}
