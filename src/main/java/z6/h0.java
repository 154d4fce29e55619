/*
 * Host of an apps screen's engine work: f runs one piece of work for a user off the main thread
 * and then reloads the screen on the main thread, if it still shows that user.
 */
package z6;

import android.os.Handler;
import android.os.Looper;

import top.drararen.blackboxa.view.apps.AppsFragment;

public final class h0 {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private final AppsFragment fragment;

    public h0(AppsFragment fragment) {
        this.fragment = fragment;
    }

    public void f(int userId, Runnable work) {
        // Redrawn first, so the cards show any mark the caller has just set while the work runs.
        fragment.d0();
        new Thread(() -> {
            try {
                work.run();
            } finally {
                MAIN.post(() -> {
                    if (fragment.U == userId) fragment.d0();
                });
            }
        }, "AppsWork").start();
    }
}
