/*
 * Intercepts three user actions, checks for a mandatory update on a background thread, and only
 * afterwards replays the original action by reflection. Each public entry returns true when it has
 * taken over the action and false when the caller should go on normally. The replay runs with a
 * thread-local permit set, so the re-entered entry point returns false and the real code runs. One
 * static in-flight flag blocks overlapping checks, and a 12-second timeout races the network
 * result through a shared AtomicBoolean, so only one of them clears the flag and shows UI.
 */
package com.valsalio.reteste.secure;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/** Verifica se há atualização obrigatória antes de retomar a ação solicitada. */
public final class ActionUpdateGate {
    /**
     * Main-looper handler used both to deliver the check result and to fire the timeout.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Set to TRUE only while the approved action runs, and removed afterwards, so bypass lets
     * exactly that replayed call through.
     */
    private static final ThreadLocal<Boolean> PERMIT = new ThreadLocal<>();
    /**
     * True from the start of a check until the result or the timeout, whichever wins, clears it.
     */
    private static boolean inFlight;

    /**
     * Follows getBaseContext down the wrapper chain. It stops on a self-referencing base and
     * returns null for a non-wrapper context or a chain with no Activity.
     */
    private static Activity findActivity(Context context) {
        Context c = context;
        while (c instanceof ContextWrapper) {
            if (c instanceof Activity) return (Activity) c;
            Context next = ((ContextWrapper) c).getBaseContext();
            if (next == c) break;
            c = next;
        }
        return null;
    }

    private static boolean bypass() {
        return Boolean.TRUE.equals(PERMIT.get());
    }

    /**
     * Calls the first declared method of type whose name and parameter count match; parameter
     * types are not compared. A missing method or any invocation error is only logged, so the
     * action silently does not resume.
     */
    private static void invoke(Class<?> type, String name, Object target, Object... args) {
        try {
            for (Method method : type.getDeclaredMethods()) {
                if (!method.getName().equals(name)
                        || method.getParameterTypes().length != args.length) continue;
                method.setAccessible(true);
                method.invoke(target, args);
                return;
            }
            throw new NoSuchMethodException(name);
        } catch (Exception exception) {
            Log.e("RetesteUpdateGate", "Could not resume requested action", exception);
        }
    }

    private static void runChecked(Activity activity, Runnable action) {
        // A tap made while a check is already running is dropped, not queued.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
        if (inFlight) return;
        inFlight = true;
        AtomicBoolean resolved = new AtomicBoolean(false);
        // Wins only if the result has not arrived yet. A late result then fails its own
        // compareAndSet and is ignored, and the retry button starts a fresh check.
        Runnable timeout = () -> {
            if (!resolved.compareAndSet(false, true)) return;
            inFlight = false;
            if (activity.isFinishing() || activity.isDestroyed()) return;
            Log.w("RetesteUpdateGate", "Mandatory update check timed out");
            new AlertDialog.Builder(activity)
                    .setTitle("Não foi possível verificar a atualização")
                    .setMessage("A consulta demorou demais. Confira a conexão e tente novamente.")
                    .setPositiveButton("Tentar novamente", (d, w) -> runChecked(activity, action))
                    .setNegativeButton("Cancelar", null).show();
        };
        new Thread(() -> {
            Exception failure = null;
            JSONObject mandatory = null;
            try {
                // The call goes through reflection. A null reply fails the cast chain with an
                // exception, which lands in the catch and counts as a failure.
                Class<?> api = Class.forName("com.valsalio.reteste.secure.SecureApi");
                Method get = api.getMethod("get", String.class);
                JSONObject info = (JSONObject) get.invoke(null, "reteste_mandatory_update_v1.php");
                // ok=false is treated as a failed check, not as "no update".
                if (!info.getBoolean("ok")) {
                    throw new Exception("Consulta indisponível");
                }
                // isNull is true both for a missing key and for JSON null, so either one means no
                // release is pending and the action proceeds.
                if (!info.isNull("release")) {
                    JSONObject update = info.getJSONObject("release");
                    long offered = update.getLong("version_code");
                    // A release that is present must have a positive version_code and
                    // mandatory=true; otherwise the whole check fails.
                    if (offered <= 0L || update.getBoolean("mandatory") != true) {
                        throw new Exception("Resposta inválida");
                    }
                    int installed = activity.getPackageManager()
                            .getPackageInfo(activity.getPackageName(), 0).versionCode;
                    // For example, offered 42 and installed 41 forces the update, while 41 and 41
                    // lets the action run. A forced release also needs an https apk_url, a
                    // positive size and a 64-character hex sha256 in either case.
                    if (offered > installed) {
                        if (!update.optString("apk_url").startsWith("https://")
                                || update.optLong("size") <= 0L
                                || !update.optString("sha256").matches("(?i)[0-9a-f]{64}")) {
                            throw new Exception("Atualização inválida");
                        }
                        mandatory = update;
                    }
                }
            } catch (Exception exception) {
                failure = exception;
            }
            // Copied into effectively final locals so the main-thread lambda can capture them.
            Exception error = failure;
            JSONObject forced = mandatory;
            MAIN.post(() -> {
                if (!resolved.compareAndSet(false, true)) return;
                inFlight = false;
                if (activity.isFinishing() || activity.isDestroyed()) return;
                if (error != null) {
                    Log.w("RetesteUpdateGate", "Mandatory update check failed", error);
                    new AlertDialog.Builder(activity)
                            .setTitle("Não foi possível verificar a atualização")
                            .setMessage("Confira a conexão e tente novamente.")
                            .setPositiveButton("Tentar novamente", (d, w) -> runChecked(activity, action))
                            .setNegativeButton("Cancelar", null).show();
                    return;
                }
                // The Runnable argument is null, so the action is never resumed once an update is
                // required.
                if (forced != null) {
                    try {
                        Class<?> manager = Class.forName("com.valsalio.reteste.secure.UpdateManager");
                        manager.getMethod("prompt", Activity.class, JSONObject.class, Runnable.class)
                                .invoke(null, activity, forced, (Runnable) null);
                    } catch (Exception exception) {
                        Log.e("RetesteUpdateGate", "Update dialog failed", exception);
                        new AlertDialog.Builder(activity)
                                .setMessage("Não foi possível mostrar a atualização. Tente novamente.")
                                .setPositiveButton("OK", null).show();
                    }
                    return;
                }
                try {
                    // The permit is removed in finally, so the next user tap is gated again even
                    // if the action throws.
                    PERMIT.set(Boolean.TRUE);
                    action.run();
                } finally {
                    PERMIT.remove();
                }
            });
        }, "RetesteMandatoryCheck").start();
        // Scheduled on the main thread after the worker starts. If the worker answers first, this
        // runnable later finds resolved already set and returns.
        MAIN.postDelayed(timeout, 12_000L);
    }

    /**
     * Replays by calling a static method X found on the activity's own class, passing the activity
     * and the launch arguments.
     */
    public static boolean virtual(final Activity activity, final String packageName, final int userId,
            final Object shortcut, final int launchType, final int launchFlags) {
        if (bypass()) return false;
        runChecked(activity, () -> invoke(activity.getClass(), "X", null,
                activity, packageName, userId, shortcut, launchType, launchFlags));
        return true;
    }

    /**
     * Replays by calling method e on the fragment object with app, which re-enters the caller with
     * the permit set.
     */
    public static boolean reset(final Activity activity, final Object fragment, final Object app) {
        if (bypass()) return false;
        runChecked(activity, () -> invoke(fragment.getClass(), "e", fragment, app));
        return true;
    }

    public static boolean nativeCard(final Object card, final View view, final Object helper, final int action) {
        if (bypass()) return false;
        final Activity activity = findActivity(view.getContext());
        // Without an Activity the action is reported as handled, so nothing runs at all.
        if (activity == null) {
            Log.w("RetesteUpdateGate", "No activity for native card");
            return true;
        }
        runChecked(activity, () -> {
            try {
                Class<?> ui = Class.forName("com.valsalio.reteste.secure.UnifiedNativeCards");
                invoke(ui, "handle", null, card, view, helper, action);
            } catch (Exception exception) {
                Log.e("RetesteUpdateGate", "Native action failed", exception);
            }
        });
        return true;
    }
}
