package app.channel;

import android.content.Intent;
import android.content.res.Configuration;

import zalvovan.session.Session;

/**
 * A sign-in channel (Facebook, Google, Twitter, Sign in with Apple) as ChannelManager drives it.
 * ChannelManager keys plugins by getName(); getCode() must be a decimal channel code.
 */
public interface ChannelPlugin {
    String getName();

    String getCode();

    /**
     * The key under which the auth server reports this channel's id for a player, e.g.
     * "facebookKey".
     */
    String getIdKey();

    void initialize();

    boolean checkConfiguration();

    void print();

    boolean provideOption();

    boolean provideCancelOption();

    void autoSignIn(Session.ChannelSignInCallback callback);

    void signIn(Session.ConnectCallback callback);

    void signOut(Session.DisconnectCallback callback);

    /**
     * Links this channel to a player: playerID and gameToken are the session's, targetPlayerID the
     * player the channel is to be linked to (the same player when linking the current one).
     */
    void setChannel(String playerID, String targetPlayerID, String gameToken, Session.ConnectCallback callback);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    void onConfigurationChanged(Configuration newConfig);

    void onResume();

    void onPause();

    void onStop();

    void onDestroy();
}
