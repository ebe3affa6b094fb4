package app.prefs;

/**
 * Channel codes as JS knows them and the channel names of the sign-in plugins (their getCode and
 * getName): 1 Facebook, 12 Twitter, 26 SignInWithApple, 29 GoogleSignIn. Unknown values give null.
 */
public final class ChannelCodeMapper {

    private static final String[][] CHANNELS = {
            {"1", "Facebook"},
            {"12", "Twitter"},
            {"26", "SignInWithApple"},
            {"29", "GoogleSignIn"},
    };

    private ChannelCodeMapper() {
    }

    public static String toChannelName(String code) {
        for (String[] channel : CHANNELS) {
            if (channel[0].equals(code)) {
                return channel[1];
            }
        }
        return null;
    }

    public static String toChannelCode(String name) {
        for (String[] channel : CHANNELS) {
            if (channel[1].equals(name)) {
                return channel[0];
            }
        }
        return null;
    }
}
