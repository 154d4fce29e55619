/*
 * Keeps the automatic reclone clock of each package and engine user in the engine's preferences:
 * the profile it was started for, its start, due, cycle start and operational times and its
 * interval in hours. AutomaticRecloneBootstrap reaches it by reflection.
 */
package top.drararen.blackbox.compat;

import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import top.drararen.blackbox.BlackBoxCore;

public final class BoxSpaceCompatibilityProfile {
    private static final String PREFS = "blackbox_automatic_reclone";

    private BoxSpaceCompatibilityProfile() {}

    /** A stored clock; valid when its profile and times hold together. */
    public static final class AutomaticRecloneState {
        public final boolean valid;
        public final String profile;
        public final long startedAt;
        public final long dueAt;
        public final long cycleStartedAt;
        public final long operationalAt;
        public final long intervalHours;

        AutomaticRecloneState(JSONObject json) {
            profile = json.optString("profile", "");
            startedAt = json.optLong("started_at");
            dueAt = json.optLong("due_at");
            cycleStartedAt = json.optLong("cycle_started_at");
            operationalAt = json.optLong("operational_at");
            intervalHours = json.optLong("interval_hours");
            valid = !profile.isEmpty() && startedAt > 0L && dueAt > startedAt
                    && operationalAt > 0L && intervalHours > 0L;
        }
    }

    /** Returns the stored clock of the package for that user, or null when none is stored. */
    public static AutomaticRecloneState automaticRecloneStateForPackage(String packageName, int userId) {
        String stored = prefs().getString(userId + ":" + packageName, null);
        if (stored == null) return null;
        try {
            return new AutomaticRecloneState(new JSONObject(stored));
        } catch (JSONException unreadable) {
            return null;
        }
    }

    /** Stores the clock and says whether it did; a clock that would not be valid is not stored. */
    public static boolean setAutomaticRecloneStateV2(String packageName, int userId, String profile,
            long startedAt, long dueAt, long cycleStartedAt, long operationalAt, long intervalHours) {
        if (packageName == null || packageName.isEmpty()) return false;
        try {
            JSONObject json = new JSONObject().put("profile", profile).put("started_at", startedAt)
                    .put("due_at", dueAt).put("cycle_started_at", cycleStartedAt)
                    .put("operational_at", operationalAt).put("interval_hours", intervalHours);
            if (!new AutomaticRecloneState(json).valid) return false;
            return prefs().edit().putString(userId + ":" + packageName, json.toString()).commit();
        } catch (JSONException impossible) {
            return false;
        }
    }

    private static SharedPreferences prefs() {
        return BlackBoxCore.getContext().getSharedPreferences(PREFS, 0);
    }
}
