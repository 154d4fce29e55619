/*
 * Keeps activities behind the daily access check by calling DailyLeaseProvider's status method
 * through the content resolver. resume installs one Watcher per activity that polls every 30
 * seconds, and pause cancels it. beforeManagedLaunch checks once before a launch. When access is
 * refused, showGate opens the validation activity and closes the current task unless the current
 * activity is the main or gate activity. retryGate and cancelGateRetry manage a deferred call into
 * the gate activity.
 */
package com.valsalio.reteste.secure;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

/** Vigia a liberação diária consultando o provedor privado. */
public final class DailyAccessGuard {
    private static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Weak keys let finished activities drop out without an explicit pause.
     */
    private static final WeakHashMap<Activity, Runnable> gateRetries = new WeakHashMap<>();
    private static final WeakHashMap<Activity, Watcher> watchers = new WeakHashMap<>();
    /**
     * elapsedRealtime of the last gate launch, used to suppress repeats.
     */
    private static long lastGateLaunch;
    private static final String GATE = "com.valsalio.reteste.secure.RetesteGateActivity";
    private DailyAccessGuard() {}

    /**
     * Prefers the context returned by a static getContext found by class name. Any reflection
     * failure falls back to the activity itself.
     */
    private static Context host(Activity activity) {
        try {
            return (Context) Class.forName("top.drararen.blackbox.BlackBoxCore")
                    .getMethod("getContext").invoke(null);
        } catch (Exception ignored) {
            return activity;
        }
    }

    private static Bundle status(Activity activity) {
        Uri uri = Uri.parse("content://" + DailyLeaseProvider.AUTHORITY);
        return host(activity).getContentResolver().call(uri, "status", null, null);
    }

    public static void resume(Activity activity) {
        // Cancels any earlier watcher first, so each activity has at most one.
        pause(activity);
        // A própria tela de validação não é vigiada.
        if (GATE.equals(activity.getClass().getName())) return;
        Watcher watcher = new Watcher(activity);
        watchers.put(activity, watcher);
        handler.post(watcher);
    }

    public static void pause(Activity activity) {
        Watcher old = watchers.remove(activity);
        if (old != null) handler.removeCallbacks(old);
    }

    /**
     * A null bundle, allowed=false or any exception opens the gate and returns false. Only a true
     * result lets the launch proceed.
     */
    public static boolean beforeManagedLaunch(Activity activity) {
        try {
            Bundle status = status(activity);
            if (status != null && status.getBoolean("allowed")) return true;
        } catch (Exception ignored) {
        }
        showGate(activity);
        return false;
    }

    private static void showGate(Activity activity) {
        long now = SystemClock.elapsedRealtime();
        // Calls within 2.5 seconds are ignored. For example, calls at 10_000 and 11_000 ms open
        // the gate once, and a call at 12_600 opens it again.
        if (now - lastGateLaunch < 2500L) return;
        lastGateLaunch = now;
        try {
            // NEW_TASK is needed because the context may be an application context rather than an
            // activity.
            host(activity).startActivity(new Intent()
                    .setClassName("com.valsalio.retestev5", GATE)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP));
            if (!activity.getClass().getName().equals(
                    "top.drararen.blackboxa.view.main.MainActivity")
                    && !activity.getClass().getName().equals(GATE)) {
                // The main and gate activities stay open. Any other activity closes itself and the
                // activities below it in its task.
                activity.finishAffinity();
            }
            Log.i("RetesteDailyAccess", "Access check required; opening host validation screen");
        } catch (Exception exception) {
            Log.w("RetesteDailyAccess", "Cannot open host validation screen", exception);
            // If the launch fails, only the current activity is finished.
            activity.finish();
        }
    }

    public static void retryGate(Activity activity) {
        // Replaces any pending retry for the same activity.
        Runnable old = gateRetries.remove(activity);
        if (old != null) handler.removeCallbacks(old);
        WeakReference<Activity> reference = new WeakReference<>(activity);
        Runnable retry = new Runnable() {
            @Override public void run() {
                Activity current = reference.get();
                if (current == null || current.isFinishing() || current.isDestroyed()) return;
                // Adia enquanto houver texto digitado no campo em foco.
                View focused = current.getCurrentFocus();
                if (focused instanceof EditText
                        && ((EditText) focused).getText().length() > 0) {
                    handler.postDelayed(this, 60_000L);
                    return;
                }
                // Calls the public no-argument bootstrapUpdateFinished by reflection and then
                // stops rescheduling. Any failure is ignored.
                if (current.hasWindowFocus()) {
                    try {
                        current.getClass().getMethod("bootstrapUpdateFinished")
                                .invoke(current);
                    } catch (Exception ignored) {
                    }
                } else {
                    // Sem foco de janela; tenta de novo mais tarde.
                    handler.postDelayed(this, 60_000L);
                }
            }
        };
        gateRetries.put(activity, retry);
        handler.postDelayed(retry, 60_000L);
    }

    public static void cancelGateRetry(Activity activity) {
        Runnable retry = gateRetries.remove(activity);
        if (retry != null) handler.removeCallbacks(retry);
    }

    private static final class Watcher implements Runnable {
        private final WeakReference<Activity> reference;
        /**
         * Last allow_until_elapsed from the provider, 0 at first. It decides only when the
         * provider gives no answer: with allowUntil 5_000_000 and now 4_000_000, no gate is shown.
         */
        private long allowUntil;

        Watcher(Activity activity) {
            reference = new WeakReference<>(activity);
        }

        @Override public void run() {
            Activity activity = reference.get();
            if (activity == null || activity.isFinishing() || activity.isDestroyed()
                    || watchers.get(activity) != this) return;
            try {
                Bundle status = status(activity);
                if (status != null) {
                    allowUntil = status.getLong("allow_until_elapsed");
                    // The gate opens only while the window has focus. Otherwise the next 30-second
                    // poll tries again.
                    if (!status.getBoolean("allowed") && activity.hasWindowFocus()) {
                        showGate(activity);
                    }
                } else if (SystemClock.elapsedRealtime() >= allowUntil
                        && activity.hasWindowFocus()) {
                    showGate(activity);
                }
            } catch (Exception exception) {
                Log.w("RetesteDailyAccess",
                        "Private activity validation unavailable", exception);
                if (SystemClock.elapsedRealtime() >= allowUntil
                        && activity.hasWindowFocus()) {
                    showGate(activity);
                }
            }
            // Reschedules only while still registered, so pause ends the loop.
            if (watchers.get(activity) == this) handler.postDelayed(this, 30_000L);
        }
    }
}
