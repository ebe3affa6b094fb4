package listener;

import android.net.Uri;

import app.auth.SessionListener;
import app.kit.Receiver;

/**
 * A log module that follows the session (SessionListener) and the activity's lifecycle
 * (Receiver). Log modules take no deep links and no location, so those two do nothing.
 */
public interface SessionLogListener extends Receiver, SessionListener {
    @Override
    default void setLocation(int x, int y) {
    }

    @Override
    default void onDeepLink(Uri uri) {
    }
}
