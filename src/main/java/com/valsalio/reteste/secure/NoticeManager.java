/*
 * Shows, once per notice id, a notice carried in the check's answer or in the signed mirror's
 * notices: {"notice": {"id", "title", "message", "url" (optional, https only)}}. The shown ids are
 * kept in private preferences. Dismissing the notice runs the gate's check again, which then goes on
 * toward the app because the notice is no longer new.
 */
package com.valsalio.reteste.secure;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.Toast;

import org.json.JSONObject;

/** Avisos enviados pelo servidor junto com a consulta. */
public final class NoticeManager {
    private NoticeManager() {}

    /** True when a notice was shown, in which case the caller stops and waits for it. */
    public static boolean showOrOpen(Activity activity, JSONObject data) {
        JSONObject notice = data.optJSONObject("notice");
        if (notice == null) return false;
        String id = notice.optString("id", "").trim();
        String url = notice.optString("url", "");
        Uri link = Uri.parse(url);
        boolean https = "https".equalsIgnoreCase(link.getScheme()) && link.getHost() != null;
        if (id.isEmpty()) return false;
        SharedPreferences prefs = activity.getSharedPreferences("reteste_notices",
                Context.MODE_PRIVATE);
        if (prefs.getBoolean("shown_" + id, false)) return false;
        prefs.edit().putBoolean("shown_" + id, true).apply();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(notice.optString("title", "Aviso"))
                .setMessage(notice.optString("message", ""))
                .setNegativeButton("Continuar", null);
        if (https) builder.setPositiveButton("Abrir", (d, w) -> open(activity, link));
        AlertDialog dialog = builder.create();
        dialog.setOnDismissListener(d -> {
            if (activity instanceof RetesteGateActivity) {
                ((RetesteGateActivity) activity).bootstrapUpdateFinished();
            }
        });
        dialog.show();
        return true;
    }

    private static void open(Activity activity, Uri link) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, link));
        } catch (RuntimeException noBrowser) {
            Toast.makeText(activity, "Não foi possível abrir o link.", Toast.LENGTH_LONG).show();
        }
    }
}
