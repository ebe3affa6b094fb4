package app.callback;

/**
 * Outcome of a completed operation, handed to ResultCallback.onResult.
 */
public class CallbackResult {
}
