/*
 * Content provider that keeps the latest verified daily response (the lease) in memory and answers
 * status calls from the app's own uid. onCreate restores a persisted signed response saved during
 * the current boot, verifies it again, and registers a connectivity receiver that clears the retry
 * backoff. Other code hands in new verified responses through the static record, which persists
 * them. status derives a state through DailyPolicy and, when access is not active, starts at most
 * one background check at a time with growing delays. The mutable fields are read and written
 * under the instance lock.
 */
package com.valsalio.reteste.secure;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;

import org.json.JSONObject;

/** Mantém a resposta diária assinada; só o próprio app pode consultar o estado. */
public final class DailyLeaseProvider extends ContentProvider {
    static final String AUTHORITY = "com.valsalio.retestev5.daily.access";
    /**
     * Set in onCreate. Until then record drops responses.
     */
    private static DailyLeaseProvider instance;
    private JSONObject lease;
    /**
     * elapsedRealtime when the lease was accepted; paired with server_time_ms to derive the
     * trusted current time.
     */
    private long acceptedElapsed;
    private String boot;
    /**
     * elapsedRealtime before which no new online check starts; 0 means now.
     */
    private long nextTry;
    private int failures;
    private boolean inFlight;

    @Override public boolean onCreate() {
        instance = this;
        boot = bootId();
        // Restaura somente a resposta assinada do mesmo boot, verificada de novo.
        try {
            SharedPreferences prefs = getContext().getSharedPreferences(
                    "reteste_daily_lease", Context.MODE_PRIVATE);
            String signed = prefs.getString("signed_response", "");
            // elapsedRealtime restarts at boot, so a saved accepted_elapsed is usable only within
            // the same boot. An unreadable boot id skips the restore.
            if (!signed.isEmpty() && !boot.isEmpty()
                    && boot.equals(prefs.getString("boot_id", ""))) {
                // verify, deviceHash and validatePolicy signal rejection by throwing, which leaves
                // lease null.
                JSONObject parsed = DailySignedApi.verify(signed);
                String hash = DailySignedApi.deviceHash(
                        SecureApi.deviceId(getContext()));
                DailySignedApi.validatePolicy(parsed, hash);
                acceptedElapsed = prefs.getLong("accepted_elapsed", -1L);
                // The default -1 and any time later than now both leave the lease unset.
                if (acceptedElapsed >= 0L
                        && acceptedElapsed <= SystemClock.elapsedRealtime()) {
                    lease = parsed;
                }
            }
        } catch (Exception exception) {
            Log.w("RetesteDailyAccess", "Fresh online validation required; stored lease unavailable");
        }
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                // A network change clears the backoff, and status may start a check at once.
                synchronized (DailyLeaseProvider.this) { nextTry = 0L; }
                status();
            }
        };
        // From API 33 a receiver must declare its export state; this one is not exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getContext().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else getContext().registerReceiver(receiver, filter);
        return true;
    }

    /**
     * Any read error, including a null first line, yields an empty string.
     */
    static String bootId() {
        try (BufferedReader reader = new BufferedReader(new FileReader(
                "/proc/sys/kernel/random/boot_id"))) {
            return reader.readLine().trim();
        } catch (Exception exception) {
            return "";
        }
    }

    static void record(String signedResponse, JSONObject parsed) {
        DailyLeaseProvider provider = instance;
        if (provider != null) provider.accept(signedResponse, parsed);
    }

    private synchronized void accept(String signedResponse, JSONObject parsed) {
        // Uma resposta com horário de servidor anterior não sobrescreve a mais nova.
        if (lease != null
                && parsed.optLong("server_time_ms") < lease.optLong("server_time_ms")) return;
        lease = parsed;
        acceptedElapsed = SystemClock.elapsedRealtime();
        failures = 0;
        // An ok response clears the backoff; a not-ok response blocks checks for 60 seconds after
        // acceptance.
        nextTry = parsed.optBoolean("ok") ? 0L : acceptedElapsed + 60_000L;
        // commit writes synchronously, so a restart right after acceptance can restore the
        // response.
        getContext().getSharedPreferences("reteste_daily_lease", Context.MODE_PRIVATE)
                .edit().putString("signed_response", signedResponse)
                .putString("boot_id", boot).putLong("accepted_elapsed", acceptedElapsed).commit();
        if (parsed.optBoolean("ok") && "active".equals(parsed.optString("state"))) {
            SecureApi.saveLicense(getContext(), parsed);
        }
        Log.i("RetesteDailyAccess", "Signed daily check accepted state="
                + parsed.optString("state") + " due=" + parsed.optLong("daily_due_at_ms"));
    }

    private synchronized Bundle status() {
        long now = SystemClock.elapsedRealtime();
        // -1 when there is no lease, which keeps allow_until at 0.
        long trusted = lease == null ? -1L : DailyPolicy.trustedNow(
                lease.optLong("server_time_ms"), acceptedElapsed, now);
        long due = lease == null ? 0L : DailyPolicy.due(
                lease.optLong("daily_due_at_ms"), lease.optLong("expires_at_ms"),
                "indefinite".equals(lease.optString("access_mode")));
        boolean signedActive = lease != null && lease.optBoolean("ok")
                && "active".equals(lease.optString("state"));
        // From the mapping below: 0 is active, 1 is grace, 3 is denied, and any other value is
        // communication.
        int state = DailyPolicy.state(lease != null, signedActive, trusted, due);
        // A successful post changes nothing here. Only a failure raises failures and moves
        // nextTry, and inFlight is always cleared in finally.
        if (state != 0 && !inFlight && now >= nextTry) {
            inFlight = true;
            new Thread(() -> {
                try {
                    DailySignedApi.post("reteste_check.php", new JSONObject()
                            .put("device_id", SecureApi.deviceId(getContext())));
                } catch (Exception exception) {
                    // Inside the lambda, this is the provider, so the lock is the same one the
                    // synchronized methods use.
                    synchronized (this) {
                        failures++;
                        // Agenda nova tentativa sem estender a tolerância.
                        nextTry = SystemClock.elapsedRealtime()
                                + DailyPolicy.retryDelay(failures);
                    }
                    Log.w("RetesteDailyAccess",
                            "Daily check unavailable; retry scheduled, grace not extended");
                } finally { synchronized (this) { inFlight = false; } }
            }, "RetesteDailyValidation").start();
        }
        Bundle result = new Bundle();
        result.putBoolean("allowed", state == 0 || state == 1);
        result.putString("state", state == 0 ? "active"
                : state == 1 ? "grace"
                : state == 3 ? "denied" : "communication");
        // now plus the time left until due plus 6 hours, floored at 0. For example, due
        // 1_000_000_000 and trusted 990_000_000 give 31_600_000 ms.
        result.putLong("allow_until_elapsed", lease == null || !signedActive
                || trusted < 0L ? 0L : now + Math.max(0L,
                (due + 21_600_000L) - trusted));
        return result;
    }

    @Override public Bundle call(String method, String arg, Bundle extras) {
        // Calls from any other uid are rejected.
        if (Binder.getCallingUid() != android.os.Process.myUid()) {
            throw new SecurityException("Private validation provider");
        }
        // Returns an empty bundle if shortId throws.
        if ("campaign_device_id".equals(method)) {
            try {
                Bundle result = new Bundle();
                result.putString("device_id", SecureApi.shortId(getContext()));
                return result;
            } catch (Exception ignored) {
                return new Bundle();
            }
        }
        if ("status".equals(method)) return status();
        // Method names other than campaign_device_id and status are rejected.
        throw new IllegalArgumentException("Unsupported operation");
    }

    /**
     * Only call is supported: query and getType return null, and the write operations throw.
     */
    @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String where, String[] args) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String where, String[] args) { throw new UnsupportedOperationException(); }
}
