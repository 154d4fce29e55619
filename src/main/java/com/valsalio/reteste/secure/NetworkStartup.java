/*
 * Holds the gate's first check until the device has a network, and tells the user when the
 * licence server cannot be reached. A waiting activity listens for connectivity changes only
 * between resume and pause; the callback runs once, on the main thread. communicationFailure
 * shows a toast, schedules DailyAccessGuard.retryGate, which the gate's checkOnline cancels, and
 * hands the signed mirror's notices to NoticeManager.
 */
package com.valsalio.reteste.secure;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import org.json.JSONObject;

import java.util.WeakHashMap;

/** Espera pela rede antes da consulta e trata falhas de comunicação. */
public final class NetworkStartup {
    private static final WeakHashMap<Activity, Wait> waits = new WeakHashMap<>();
    private NetworkStartup() {}

    /** The activity's pending callback, whether it listens now, and whether it is resumed. */
    private static final class Wait extends BroadcastReceiver {
        final Activity activity;
        Runnable callback;
        boolean registered;
        boolean resumed;

        Wait(Activity activity) { this.activity = activity; }

        @Override public void onReceive(Context context, Intent intent) { fireIfOnline(this); }
    }

    static boolean hasNetwork(Context context) {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    private static Wait waitOf(Activity activity) {
        Wait wait = waits.get(activity);
        if (wait == null) waits.put(activity, wait = new Wait(activity));
        return wait;
    }

    /** Runs callback at once when online; otherwise once a network appears. */
    public static void beforeUpdates(Activity activity, Runnable callback) {
        if (hasNetwork(activity)) {
            callback.run();
            return;
        }
        Wait wait = waitOf(activity);
        wait.callback = callback;
        Toast.makeText(activity, "Sem conexão com a internet. Aguardando a rede...",
                Toast.LENGTH_LONG).show();
        if (wait.resumed) listen(wait);
    }

    /** False without a network, and the gate's check then waits for one. */
    public static boolean beforeCheck(Activity activity) {
        if (hasNetwork(activity)) return true;
        if (activity instanceof RetesteGateActivity) {
            beforeUpdates(activity, ((RetesteGateActivity) activity)::bootstrapUpdateFinished);
        }
        return false;
    }

    /**
     * Tells the user with a toast, which leaves the gate's window focus to the retry, and shows the
     * signed mirror's notice, if it holds a new one.
     */
    public static void communicationFailure(Activity activity) {
        DailyAccessGuard.retryGate(activity);
        if (activity.isFinishing() || activity.isDestroyed()) return;
        Toast.makeText(activity, "Servidor indisponível. Uma nova tentativa será feita em breve.",
                Toast.LENGTH_LONG).show();
        new Thread(() -> {
            try {
                JSONObject notices = StaticFallback.notices();
                activity.runOnUiThread(() -> {
                    if (!activity.isFinishing() && !activity.isDestroyed()) {
                        NoticeManager.showOrOpen(activity, notices);
                    }
                });
            } catch (Exception refused) {
                Log.w("NetworkStartup", "Fallback notices unavailable", refused);
            }
        }, "fallback-notices").start();
    }

    public static void resume(Activity activity) {
        Wait wait = waitOf(activity);
        wait.resumed = true;
        if (wait.callback != null && !fireIfOnline(wait)) listen(wait);
    }

    public static void pause(Activity activity) {
        Wait wait = waits.get(activity);
        if (wait == null) return;
        wait.resumed = false;
        unlisten(wait);
    }

    public static void cancel(Activity activity) {
        Wait wait = waits.remove(activity);
        if (wait != null) unlisten(wait);
    }

    private static boolean fireIfOnline(Wait wait) {
        if (wait.callback == null || !hasNetwork(wait.activity)) return false;
        Runnable callback = wait.callback;
        wait.callback = null;
        unlisten(wait);
        callback.run();
        return true;
    }

    private static void listen(Wait wait) {
        if (wait.registered) return;
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            wait.activity.registerReceiver(wait, filter, Context.RECEIVER_NOT_EXPORTED);
        } else wait.activity.registerReceiver(wait, filter);
        wait.registered = true;
    }

    private static void unlisten(Wait wait) {
        if (!wait.registered) return;
        wait.registered = false;
        wait.activity.unregisterReceiver(wait);
    }
}
