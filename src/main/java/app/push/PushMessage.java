/*
 * Holds one push notification: a non-null message, optional title and extra strings, a read flag,
 * an integer id and a millisecond timestamp. It converts to and from a React Native bridge map
 * under the keys "id", "message", "title", "extra", "isRead" and "time", and renders itself as
 * JSON text for toString. "time" is written to the map as a decimal string, and the map
 * constructor parses it back, so a map from toWritableMap round-trips. equals and hashCode look
 * only at message, title, extra and isRead, so id and timestamp play no part in equality.
 */
package app.push;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONException;
import org.json.JSONObject;

public final class PushMessage {

    private @NotNull String message;
    private @Nullable String title;
    private @Nullable String extra;
    private boolean isRead;
    private int id;
    private long timestamp;

    public PushMessage(@NotNull String message, @Nullable String title, @Nullable String extra) {
        this(message, title, extra, false);
    }

    /**
     * The timestamp is set to the current wall-clock time in milliseconds, and id stays 0 until
     * setId is called.
     */
    public PushMessage(@NotNull String message, @Nullable String title, @Nullable String extra, boolean isRead) {
        Intrinsics.checkNotNullParameter(message, "message");
        this.message = message;
        this.title = title;
        this.extra = extra;
        this.isRead = isRead;
        this.timestamp = System.currentTimeMillis();
    }

    /**
     * A missing or null "message" becomes "" through messageOf, so the non-null check in the
     * delegated constructor passes.
     */
    public PushMessage(@NotNull ReadableMap data) {
        this(messageOf(data), data.getString("title"), data.getString("extra"),
                data.getBoolean("isRead"));
        String time;
        // A null "time" falls back to "0", giving timestamp 0. Otherwise the string must be a
        // decimal long, for example "1500" gives 1500, or Long.parseLong throws
        // NumberFormatException.
        if (data.getString("time") == null) {
            time = "0";
        } else {
            time = data.getString("time");
            Intrinsics.checkNotNull(time);
        }
        timestamp = Long.parseLong(time);
        // id comes from the map, because the delegated constructor leaves it at 0.
        id = data.getInt("id");
    }

    /**
     * The result is never null: a null "message" value yields the empty string.
     */
    private static @NotNull String messageOf(@NotNull ReadableMap data) {
        Intrinsics.checkNotNullParameter(data, "data");
        if (data.getString("message") == null) {
            return "";
        }
        String message = data.getString("message");
        Intrinsics.checkNotNull(message);
        return message;
    }

    public final @Nullable String getExtra() {
        return extra;
    }

    public final int getId() {
        return id;
    }

    public final @NotNull String getMessage() {
        return message;
    }

    public final long getTimestamp() {
        return timestamp;
    }

    public final @Nullable String getTitle() {
        return title;
    }

    /**
     * Two messages with the same text, title, extra and read flag are equal even when their ids
     * and timestamps differ.
     */
    public boolean equals(@Nullable Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof PushMessage)) {
            return false;
        } else {
            PushMessage that = (PushMessage)other;
            if (!Intrinsics.areEqual(message, that.message)) {
                return false;
            } else if (!Intrinsics.areEqual(title, that.title)) {
                return false;
            } else if (!Intrinsics.areEqual(extra, that.extra)) {
                return false;
            } else {
                return isRead == that.isRead;
            }
        }
    }

    public final boolean isRead() {
        return isRead;
    }

    public final void setId(int id) {
        this.id = id;
    }

    public final void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * A 31-based polynomial over the same four fields equals uses. A null title or extra adds 0,
     * and isRead adds 1 or 0. Example: message "a" (hash 97), null title and extra, isRead true
     * gives ((97*31+0)*31+0)*31+1 = 2889728.
     */
    public int hashCode() {
        int messageHash = message.hashCode() * 31;
        String title = this.title;
        byte zero = 0;
        int fieldHash;
        if (title != null) {
            fieldHash = title.hashCode();
        } else {
            fieldHash = zero;
        }

        int titleHash = (messageHash + fieldHash) * 31;
        String extra = this.extra;
        if (extra != null) {
            fieldHash = extra.hashCode();
        } else {
            fieldHash = zero;
        }

        byte readHash = 0;
        if (isRead) {
            readHash = 1;
        }

        return (titleHash + fieldHash) * 31 + readHash;
    }

    /**
     * Null title and extra are left out of the map rather than stored as null, and time goes in as
     * a string so the map constructor can parse it with Long.parseLong.
     */
    public final @NotNull WritableMap toWritableMap() {
        WritableMap writableMap = Arguments.createMap();
        writableMap.putInt("id", id);
        writableMap.putString("message", message);
        if (title != null) {
            writableMap.putString("title", title);
        }

        if (extra != null) {
            writableMap.putString("extra", extra);
        }

        writableMap.putBoolean("isRead", isRead);
        writableMap.putString("time", String.valueOf(timestamp));
        Intrinsics.checkNotNullExpressionValue(writableMap, "map");
        return writableMap;
    }

    /**
     * Unlike the map, "time" is a JSON number here, and extra is embedded as a nested JSON object
     * rather than as a string.
     */
    public String toString() {
        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("id", id);
            jsonObj.put("message", message);
            String json;
            if (title != null) {
                jsonObj.put("title", title);
            }

            if (extra != null) {
                try {
                    jsonObj.put("extra", new JSONObject(extra));
                } catch (Exception exception) {
                    // extra that is not valid JSON is left out
                }
            }

            jsonObj.put("isRead", isRead);
            jsonObj.put("time", timestamp);
            json = jsonObj.toString();
            Intrinsics.checkNotNullExpressionValue(json, "jsonObj.toString()");
            return json;
        } catch (JSONException exception) {
            // JSONObject.put declares the checked JSONException, which is rethrown unchecked
            // because toString cannot declare it.
            throw sneakyThrow(exception);
        }
    }

    // Rethrows a checked throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
