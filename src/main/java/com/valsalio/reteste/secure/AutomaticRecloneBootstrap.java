/*
 * Starts an automatic reclone schedule for a package and user by calling a compatibility-profile
 * class through reflection, unless a valid state for the same profile already exists. The start
 * and operational times come from the public long fields a and b of plan. The interval in hours
 * comes from shared preferences. Any failure, including arithmetic overflow, is logged and
 * ignored.
 */
package com.valsalio.reteste.secure;

import android.content.Context;
import android.util.Log;

/** Inicia o relógio de reclonagem automática do pacote, se ainda não houver um válido. */
public final class AutomaticRecloneBootstrap {
    private static final String TAG = "AutomaticReclone";
    private static final long HOUR_MS = 3_600_000L;
    private AutomaticRecloneBootstrap() {}

    public static void ensure(Context context, String packageName, int userId,
            String profile, Object plan) {
        // Returns early for the excluded package and for any null or empty argument.
        if ("com.btvplus.mcdev".equals(packageName)
                || context == null || packageName == null || packageName.isEmpty()
                || profile == null || profile.isEmpty() || plan == null) return;
        try {
            Class<?> profiles = Class.forName(
                    "top.drararen.blackbox.compat.BoxSpaceCompatibilityProfile");
            Object existing = profiles.getMethod("automaticRecloneStateForPackage",
                    String.class, int.class).invoke(null, packageName, userId);
            if (isValidForProfile(existing, profile)) return;
            long start = longField(plan, "a");
            long operational = longField(plan, "b");
            long interval = intervalHours(context, packageName, userId);
            // With addExact and multiplyExact, an overflow throws ArithmeticException, which the
            // catch below logs. For example, start 1_000_000 with 72 hours gives due 1_000_000 +
            // 259_200_000 = 260_200_000.
            long due = Math.addExact(start, Math.multiplyExact(interval, HOUR_MS));
            if (start <= 0L || operational <= 0L || due <= start) return;
            // Passes profile, start, due, start again, operational and interval. A false result
            // stores nothing and logs nothing.
            boolean stored = (Boolean) profiles.getMethod(
                    "setAutomaticRecloneStateV2", String.class, int.class,
                    String.class, long.class, long.class, long.class,
                    long.class, long.class).invoke(null, packageName, userId,
                    profile, start, due, start, operational, interval);
            if (stored) {
                Log.i(TAG, "Automatic clock started package=" + packageName
                        + " user=" + userId + " intervalHours=" + interval);
            }
        } catch (Throwable error) {
            Log.w(TAG, "Could not start automatic clock package=" + packageName, error);
        }
    }

    /**
     * Reads the public fields valid and profile. A state whose profile differs is treated as
     * invalid and gets replaced.
     */
    private static boolean isValidForProfile(Object state, String profile) throws Exception {
        if (state == null) return false;
        Class<?> type = state.getClass();
        boolean valid = type.getField("valid").getBoolean(state);
        Object stateProfile = type.getField("profile").get(state);
        return valid && profile.equals(stateProfile);
    }

    private static long longField(Object target, String name) throws Exception {
        return target.getClass().getField(name).getLong(target);
    }

    private static long intervalHours(Context context, String packageName, int userId) {
        long defaultHours = "com.btvplus.mcdev".equals(packageName)
                ? 12L : 72L;
        long stored = context.getSharedPreferences("reteste_auto_intervals_v2", 0)
                .getLong(userId + ":" + packageName, defaultHours);
        // 168 is the only stored value honoured. Any other value, such as 24, falls back to the
        // default.
        return stored == 168L ? 168L : defaultHours;
    }
}
