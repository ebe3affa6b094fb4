/*
 * Listener contract that reports either a result with data or an error.
 */
package app.io;

public interface Callback2<T> {

    interface Listener<T> {

        void onResult(Callback2<T> callback2, T data);

        void onError(Callback2<T> callback2);
    }
}
