// Stand-in for the Facebook SDK's com.facebook.CallbackManager (facebook-android-sdk is not served
// here): the activity must hand it its results; the one for a Facebook login (request code 0xface)
// goes to the callback that LoginManager registered.
package com.facebook;

import android.content.Intent;

import com.facebook.internal.CallbackManagerImpl;

public interface CallbackManager {

    /** true when the result was a Facebook request's and was handled. */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManagerImpl();
        }
    }
}
