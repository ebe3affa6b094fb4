package app.bridge;

/**
 * Listener that TraceLog keeps; it declares no callback.
 */
public interface TraceLogListener {
}
