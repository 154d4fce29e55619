/*
 * Pure rules of the daily access: the trusted current time, the moment the daily lease falls due,
 * the state DailyLeaseProvider reports, and the back-off between failed online checks.
 */
package com.valsalio.reteste.secure;

/** Regras da liberação diária, sem estado. */
public final class DailyPolicy {
    /** The grace after the due time, the daily_grace_ms that validatePolicy requires. */
    static final long GRACE_MS = 21_600_000L;
    private DailyPolicy() {}

    /**
     * Server time advanced by the elapsed time since the answer was accepted, or -1 when that
     * cannot be known: no server time, no acceptance time, or an acceptance later than now (a
     * reboot restarted the elapsed clock).
     */
    public static long trustedNow(long serverTimeMs, long acceptedElapsed, long nowElapsed) {
        if (serverTimeMs <= 0L || acceptedElapsed < 0L || acceptedElapsed > nowElapsed) return -1L;
        return serverTimeMs + (nowElapsed - acceptedElapsed);
    }

    /** The earlier of the daily due time and the expiry; the daily due alone without an expiry. */
    public static long due(long dailyDueAt, long expiresAt, boolean indefinite) {
        if (indefinite || expiresAt <= 0L) return dailyDueAt;
        return Math.min(dailyDueAt, expiresAt);
    }

    /** 0 active before due, 1 grace up to 6 h after, 3 denied by a signed lease, 2 otherwise. */
    public static int state(boolean hasLease, boolean signedActive, long trusted, long due) {
        if (!hasLease) return 2;
        if (!signedActive) return 3;
        if (trusted < 0L) return 2;
        if (trusted < due) return 0;
        if (trusted < due + GRACE_MS) return 1;
        return 2;
    }

    /** 15 s after the first failure, doubling with each further one, at most 15 min. */
    public static long retryDelay(int failures) {
        int steps = Math.max(0, Math.min(failures - 1, 6));
        return Math.min(900_000L, 15_000L << steps);
    }
}
