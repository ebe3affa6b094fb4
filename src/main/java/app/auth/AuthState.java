/*
 * Ranks the authentication stages by an integer, so one stage can be compared with another.
 */
package app.auth;

public enum AuthState {
    NONE(0),
    INITIALIZING(1),
    INITIALIZED(2),
    SIGNIN_COMPLETE(3);

    AuthState(int val) {
        value = val;
    }

    int value;

    public int getValue() {
        return value;
    }

    /**
     * Returns 1, -1 or 0; for example, SIGNIN_COMPLETE against INITIALIZED gives 1.
     */
    public int compareStage(AuthState stage) {
        if (value > stage.getValue()) return 1;
        else if (value < stage.getValue()) return -1;
        else return 0;
    }
}
