package app.auth;

/**
 * 세션과 관련된 이벤트 리스너.
 */
public interface SessionListener {
    /**
     * 세션이 INITIALIZED 상태가 된 경우.
     */
    void onInitializedSession();

    /**
     * 세션이 CREATED 상태가 된 경우.
     */
    void onCreatedSession();

    /**
     * 세션이 SIGNED 상태가 된 경우.
     */
    void onSignedSession();

    /**
     * 세션의 상태가 변경된 경우.
     */
    void onUpdatedSession(int sessionStatus);
}
