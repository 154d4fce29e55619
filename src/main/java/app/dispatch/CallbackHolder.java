/*
 * Holds a callback that TaskRunnable kind 0 calls later, on the thread that runs it, with the
 * number and the object it was given.
 */
package app.dispatch;

public final class CallbackHolder {
    public interface Callback {
        void dispatch(int value, Object extra);
    }

    public final Callback callback;

    public CallbackHolder(Callback callback) {
        this.callback = callback;
    }
}
