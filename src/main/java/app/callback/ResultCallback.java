/*
 * Declares a single-method callback that receives one CallbackResult.
 */
package app.callback;

public interface ResultCallback {
    void onResult(CallbackResult result);
}
