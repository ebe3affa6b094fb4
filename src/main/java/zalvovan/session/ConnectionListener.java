package zalvovan.session;

/**
 * Callback for connection events
 */
public interface ConnectionListener {

    /**
     * Message event
     *
     * @param message arrived message
     */
    void onMessage(String message);

    /**
     * Disconnection event
     */
    void onDisconnected();

    /**
     * Error event
     *
     * @param code ErrorCode
     */
    void onError(int code);
}
