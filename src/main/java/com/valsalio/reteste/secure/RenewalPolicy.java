/*
 * Rules for the renewal link: which links may become a QR Code, and until when a link is polled.
 */
package com.valsalio.reteste.secure;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Locale;

/** Regras do link de renovação. */
public final class RenewalPolicy {
    /** Polling window for a link whose expiry the server did not give or that cannot be read. */
    static final long DEFAULT_WINDOW_MS = 15 * 60_000L;
    private RenewalPolicy() {}

    /** Only https on the service's own host, without user info. */
    public static boolean isTrustedUrl(String url) {
        try {
            URI uri = new URI(url);
            String host = new URI(SecureApi.BASE).getHost();
            return "https".equalsIgnoreCase(uri.getScheme()) && uri.getRawUserInfo() == null
                    && host.equalsIgnoreCase(uri.getHost());
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The link's expiry in epoch millis, read from epoch seconds, epoch millis or an ISO-8601 date
     * with offset; now plus the default window when empty or unreadable.
     */
    public static long deadline(String expiresAt, long now) {
        String value = expiresAt == null ? "" : expiresAt.trim();
        try {
            if (value.matches("[0-9]{1,15}")) {
                long number = Long.parseLong(value);
                return number < 100_000_000_000L ? number * 1000L : number;
            }
            // 2025-01-31T12:00:00-03:00, ...Z or with fractions, as the pattern below reads it.
            String iso = value.replaceFirst(" ", "T").replaceFirst("\\.[0-9]+", "")
                    .replaceFirst("Z$", "+0000").replaceFirst("([+-][0-9]{2}):([0-9]{2})$", "$1$2");
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
            format.setLenient(false);
            return format.parse(iso).getTime();
        } catch (Exception e) {
            return now + DEFAULT_WINDOW_MS;
        }
    }
}
