/*
 * A step posted to the main thread, chosen by kind. Kind 7 shows extra, a message, as a long toast
 * with target as its context.
 */
package tasks;

import android.content.Context;
import android.widget.Toast;

public final class MainThreadTask implements Runnable {
    public final Object target;
    public final int kind;
    public final Object extra;

    public MainThreadTask(Object target, int kind, Object extra) {
        this.target = target;
        this.kind = kind;
        this.extra = extra;
    }

    @Override
    public void run() {
        if (kind == 7) {
            Toast.makeText((Context) target, (CharSequence) extra, Toast.LENGTH_LONG).show();
        }
    }
}
