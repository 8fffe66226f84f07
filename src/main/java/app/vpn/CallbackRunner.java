/*
 * Runnable that calls the held activity callback when run. Both branches take the same path, so
 * the mode has no effect on what happens.
 */
package app.vpn;

/** Runs the given callback. */
public final class CallbackRunner implements Runnable {
    public final int mode;
    public final MainActivityCallback callback;

    public CallbackRunner(MainActivityCallback mainActivityCallback, int mode) {
        this.mode = mode;
        this.callback = mainActivityCallback;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0:
                this.callback.invoke();
                return;
            default:
                this.callback.invoke();
                return;
        }
    }
}
