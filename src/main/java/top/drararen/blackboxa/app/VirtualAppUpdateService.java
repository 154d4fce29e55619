/*
 * Adds or updates an app in the engine off the main thread: each start runs TaskRunnable kind 1,
 * which calls runUpdate (or runProtectedSystemUpdate for the protected action), reports a failure
 * as a toast, then calls finishUpdate and stopSelf. The intent carries the source (a device package
 * name or an apk path) and the engine user.
 */
package top.drararen.blackboxa.app;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.dispatch.TaskRunnable;

import com.valsalio.reteste.secure.AutomaticRecloneBootstrap;
import com.valsalio.reteste.secure.SecureApi;
import com.valsalio.retestev5.R;

import top.drararen.blackbox.BlackBoxCore;

public class VirtualAppUpdateService extends Service {
    public static final String EXTRA_SOURCE = "source";
    public static final String EXTRA_USER = "user_id";
    public static final String ACTION_FINISHED = "com.valsalio.retestev5.action.VIRTUAL_UPDATE_FINISHED";

    /** The start (a) and operational (b) times that AutomaticRecloneBootstrap reads. */
    public static final class ClockPlan {
        public final long a;
        public final long b;

        ClockPlan(long a, long b) {
            this.a = a;
            this.b = b;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        new Thread(new TaskRunnable(intent, startId, this, 1), "virtual-app-update").start();
        return START_NOT_STICKY;
    }

    public void runUpdate(Intent intent) {
        String source = source(intent);
        int userId = intent.getIntExtra(EXTRA_USER, 0);
        if (!BlackBoxCore.installPackage(source, userId)) {
            throw new IllegalStateException("Não foi possível adicionar " + source);
        }
        // An app added from a device package starts its automatic reclone clock.
        if (BlackBoxCore.isInstalled(source, userId)) {
            long now = System.currentTimeMillis();
            AutomaticRecloneBootstrap.ensure(this, source, userId, SecureApi.deviceProfile(this),
                    new ClockPlan(now, now));
        }
    }

    /** An app the engine cannot take now is reported with the protected-runtime message. */
    public void runProtectedSystemUpdate(Intent intent) {
        if (!BlackBoxCore.installPackage(source(intent), intent.getIntExtra(EXTRA_USER, 0))) {
            throw new IllegalStateException(getString(R.string.virtual_update_protected_runtime));
        }
    }

    /** Tells this app's screens that the update of that source has ended, however it ended. */
    public void finishUpdate(Intent intent) {
        sendBroadcast(new Intent(ACTION_FINISHED).setPackage(getPackageName()).putExtras(intent));
    }

    private static String source(Intent intent) {
        String source = intent.getStringExtra(EXTRA_SOURCE);
        if (source == null || source.isEmpty()) throw new IllegalArgumentException("Origem ausente");
        return source;
    }
}
