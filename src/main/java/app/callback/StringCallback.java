/*
 * Declares a callback with separate failure and success paths, each carrying a string.
 */
package app.callback;

public interface StringCallback {
    void onFailure(String error);

    void onSuccess(String value);
}
