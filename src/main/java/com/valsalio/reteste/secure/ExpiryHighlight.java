/*
 * Keeps a TextView showing the client name and access end date, refreshing it from the
 * reteste_access preferences. bind does one refresh at once. While the view is attached, run
 * repeats the refresh every 60,000 ms and preference changes trigger an immediate one; detaching
 * cancels both. format builds the text and shows the date in bold red during the last THREE_DAYS
 * before expiry and after it.
 */
package com.valsalio.reteste.secure;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/** Shows the access expiry on a TextView and keeps it updated while attached. */
public final class ExpiryHighlight implements Runnable, View.OnAttachStateChangeListener,
        SharedPreferences.OnSharedPreferenceChangeListener {
    private static final long THREE_DAYS = 259_200_000L;

    private final TextView view;
    private final SharedPreferences access;
    private boolean attached;

    private ExpiryHighlight(TextView view) {
        this.view = view;
        this.access = view.getContext().getSharedPreferences("reteste_access", Context.MODE_PRIVATE);
    }

    public static void bind(TextView textView) {
        ExpiryHighlight highlight = new ExpiryHighlight(textView);
        textView.addOnAttachStateChangeListener(highlight);
        highlight.refresh();
        // The attach listener fires only on later attachments, so an already attached view is
        // started by hand; the attached flag stops a later real callback from registering twice.
        if (textView.isAttachedToWindow()) highlight.onViewAttachedToWindow(textView);
    }

    @Override
    public void onViewAttachedToWindow(View attachedView) {
        if (attached) return;
        attached = true;
        access.registerOnSharedPreferenceChangeListener(this);
        run();
    }

    @Override
    public void onViewDetachedFromWindow(View detachedView) {
        attached = false;
        view.removeCallbacks(this);
        access.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        if (!attached) return;
        // Dropping the queued run and posting a new one refreshes right away and restarts the
        // minute cycle instead of adding a second loop.
        view.removeCallbacks(this);
        view.post(this);
    }

    @Override
    public void run() {
        refresh();
        if (attached) view.postDelayed(this, 60_000L);
    }

    private void refresh() {
        long expiresAt = access.getLong("expires_at_ms", 0L);
        // Prefer server time advanced by elapsed realtime; fall back to the device clock.
        long trustedNow = DailyPolicy.trustedNow(
                access.getLong("server_time_ms", 0L),
                access.getLong("checked_elapsed", -1L),
                SystemClock.elapsedRealtime());
        long now = trustedNow < 0L ? System.currentTimeMillis() : trustedNow;
        boolean indefinite = false;
        try {
            String signed = view.getContext().getSharedPreferences(
                    "reteste_daily_lease", Context.MODE_PRIVATE).getString("signed_response", "");
            // The indefinite flag comes from the payload of the stored signed response; an empty
            // store or any parse failure leaves it false, and the dated text is shown.
            if (!signed.isEmpty()) {
                JSONObject envelope = new JSONObject(signed);
                JSONObject payload = new JSONObject(new String(Base64.decode(
                        envelope.getString("payload"), Base64.DEFAULT), "UTF-8"));
                indefinite = "indefinite".equals(payload.optString("access_mode"));
            }
        } catch (Exception ignored) {
        }
        view.setText(format(access.getString("client_name", ""), expiresAt, now, indefinite));
    }

    public static CharSequence format(String name, long expiresAt, long now, boolean indefinite) {
        String prefix = name.isEmpty() ? "" : name + "  •  ";
        if (indefinite) {
            return prefix + "Acesso indeterminado";
        }
        String prefixDate = prefix + "Acesso até ";
        // Zero means no expiry is stored; it shows a placeholder date that is never highlighted.
        String date = expiresAt > 0L
                ? new SimpleDateFormat("dd/MM/yyyy", new Locale("pt", "BR")).format(new Date(expiresAt))
                : "--/--/----";
        SpannableString text = new SpannableString(prefixDate + date);
        // Example: expiresAt 1,000,000,000 and now 740,800,000 gives 740,800,000 >= 1,000,000,000
        // − 259,200,000, so the date is highlighted; it stays highlighted after expiry too.
        boolean endingSoon = !indefinite && expiresAt > 0L && now >= expiresAt - THREE_DAYS;
        if (endingSoon) {
            // The spans start after the prefix, so only the date changes colour and weight.
            int start = prefixDate.length();
            text.setSpan(new ForegroundColorSpan(0xFFFF6464), start, text.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            text.setSpan(new android.text.style.StyleSpan(Typeface.BOLD), start,
                    text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return text;
    }

}
