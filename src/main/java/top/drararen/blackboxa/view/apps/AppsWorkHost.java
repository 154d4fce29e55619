/*
 * Host of an apps screen's engine work: run does one piece of work for a user off the main thread
 * and then reloads the screen on the main thread, if it still shows that user.
 */
package top.drararen.blackboxa.view.apps;

import android.os.Handler;
import android.os.Looper;

public final class AppsWorkHost {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private final AppsFragment fragment;

    public AppsWorkHost(AppsFragment fragment) {
        this.fragment = fragment;
    }

    public void run(int userId, Runnable work) {
        // Redrawn first, so the cards show any mark the caller has just set while the work runs.
        fragment.reload();
        new Thread(() -> {
            try {
                work.run();
            } finally {
                MAIN.post(() -> {
                    if (fragment.userId == userId) fragment.reload();
                });
            }
        }, "AppsWork").start();
    }
}
