/*
 * Groups a profile value type with the callback interfaces used to return results, each of which
 * delivers a ChannelResult and, for most, a payload of strings, ids or profiles. FacebookProfile
 * starts with empty identity strings. It derives its two image URLs from facebookId on first
 * request and caches them afterwards.
 */
package zalvovan.session;

import java.util.List;
import java.util.Map;

/**
 * Holder for profile and callback types; facebookPermissions is a shared mutable static.
 */
public class SocialProfiles {
    /**
     * Holds null until some code assigns a list.
     */
    public static List<String> facebookPermissions;

    public static class FacebookProfile
    {
        public FacebookProfile() {
            // new String() gives empty strings, so toString prints empty fields rather than "null"
            // for a fresh profile.
            playerId = new String();
            facebookId = new String();
            name = new String();
        }

        public String getPictureUrl() {
            // The URL is built from the facebookId current at the first call, with type large, and
            // that same string is returned on every later call.
            if (pictureUrl == null) {
                pictureUrl = String.format("https://graph.facebook.com/%s/picture?type=%s", facebookId, largeSize);
            }

            return pictureUrl;
        }

        public String getThumbnailUrl() {
            if (thumbnailUrl == null) {
                // Same caching as getPictureUrl, with type small for the thumbnail.
                thumbnailUrl = String.format("https://graph.facebook.com/%s/picture?type=%s", facebookId, smallSize);
            }

            return thumbnailUrl;
        }

        @Override
        public String toString() {
            StringBuffer sb = new StringBuffer();
            sb.append("FacebookProfile{");

            sb.append("playerID=");
            sb.append(playerId);

            sb.append(",facebookID=");
            sb.append(facebookId);

            sb.append(",name=");
            sb.append(name);

            sb.append(",profileImageURL=");
            // Goes through the getters, so printing a profile also builds and caches both URLs.
            sb.append(getPictureUrl());

            sb.append(",profileThumbnailImageURL=");
            sb.append(getThumbnailUrl());

            sb.append("}");
            return sb.toString();
        }

        private String playerId;
        private String facebookId;
        private String name;

        private String pictureUrl;
        private String thumbnailUrl;
        private final String largeSize = "large";
        private final String smallSize = "small";
    }

    //region callbacks
    public static interface SimpleCallback {
        void onResult(ChannelResult result);
    }

    public static interface DataCallback {
        void onResult(ChannelResult result, Map<String, String> value);
    }

    public static interface CompletionCallback {
        void onResult(ChannelResult result);
    }

    public static interface ProfilesCallback {
        void onResult(ChannelResult result, List<FacebookProfile> facebookProfiles);
    }

    public static interface IdsCallback {
        void onResult(ChannelResult result, List<String> playerIds);
    }

    public static interface ProfileListCallback {
        void onResult(ChannelResult result, List<FacebookProfile> facebookProfiles);
    }

    public static interface ProfileCallback {
        void onResult(ChannelResult result, FacebookProfile facebookProfile);
    }

    public static interface ResultCallback {
        void onResult(ChannelResult result);
    }
    //endregion
}
