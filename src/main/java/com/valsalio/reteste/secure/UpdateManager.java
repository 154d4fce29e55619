/*
 * Offers this app's newer release and installs it. check asks the update endpoint (the signed
 * mirror's channel when that fails) off the main thread; a newer valid release goes to prompt,
 * anything else lets the caller go on. prompt downloads the https apk into the app's cache,
 * refusing more bytes than the release's size or a different sha256, and hands it to Android's
 * installer, through ApkProvider from API 24. Without a "then" the prompt cannot be dismissed
 * and comes back after each attempt.
 */
package com.valsalio.reteste.secure;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.widget.Toast;

import app.actions.ActionHandler;
import app.actions.ProgressListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

import org.json.JSONObject;

/** Atualização do próprio aplicativo. */
public final class UpdateManager {
    /**
     * install builds the installer's content URI from this authority, so it has to be the
     * authority ApkProvider is registered under for that URI to reach openFile.
     */
    static final String AUTHORITY = "com.valsalio.retestev5.update";
    private static final String APK_TYPE = "application/vnd.android.package-archive";
    /**
     * A single fixed file name is shared by fetch (which writes cache/update/ under it), install
     * (which puts it in the URI) and ApkProvider (which accepts no other name), so each download
     * overwrites the one before.
     */
    private static final String APK_NAME = "reteste-update.apk";
    private UpdateManager() {}

    /** A mandatory release is offered without "then", so it cannot be skipped. */
    public static void check(Activity activity, Runnable then) {
        // The network calls run on their own thread, and only the result goes back to the UI
        // thread.
        new Thread(() -> {
            JSONObject release = null;
            try {
                // Any exception here, whether from the network, a false or missing "ok", or an
                // invalid release, falls through to the fallback channel, which is parsed with
                // needsOk false and so needs no "ok" field.
                release = newer(activity, SecureApi.get("reteste_mandatory_update_v1.php"), true);
            } catch (Exception primary) {
                try {
                    release = newer(activity, StaticFallback.channel(), false);
                } catch (Exception fallback) {
                    // When both sources fail, release stays null and the caller simply continues,
                    // so a failed check never holds the app back.
                    Log.w("RetesteUpdate", "Update check unavailable", fallback);
                }
            }
            JSONObject found = release;
            activity.runOnUiThread(() -> {
                // If the activity is already going away, neither the prompt nor then runs.
                if (activity.isFinishing() || activity.isDestroyed()) return;
                // With no newer release the caller goes on; a release marked mandatory is prompted
                // with a null then.
                if (found == null) then.run();
                else prompt(activity, found, found.optBoolean("mandatory") ? null : then);
            });
        }, "RetesteUpdateCheck").start();
    }

    /**
     * The release when it is newer than the installed build, null when there is none; a newer
     * release without an https apk_url, a positive size and a 64-hex sha256 throws.
     */
    static JSONObject newer(Context context, JSONObject info, boolean needsOk) throws Exception {
        // getBoolean also throws when "ok" is absent, so a reply without it counts as a failure,
        // as a false does.
        if (needsOk && !info.getBoolean("ok")) throw new IOException("Consulta indisponível");
        if (info.isNull("release")) return null;
        JSONObject release = info.getJSONObject("release");
        // The installed versionCode is compared with the release's version_code. For example, with
        // 41 installed, a release of 41 returns null and a release of 42 goes on to validation.
        int installed = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), 0).versionCode;
        if (release.getLong("version_code") <= installed) return null;
        // Only a newer release is validated. The regex must match the whole string, so sha256 has
        // to be exactly 64 hex digits in either case.
        if (!release.optString("apk_url").startsWith("https://")
                || release.optLong("size") <= 0L
                || !release.optString("sha256").matches("(?i)[0-9a-f]{64}")) {
            throw new SecurityException("Atualização inválida");
        }
        return release;
    }

    public static void prompt(Activity activity, JSONObject update, Runnable then) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        // Falls back to the numeric code as text, e.g. "42", when version_name is missing.
        String version = update.optString("version_name",
                String.valueOf(update.optLong("version_code")));
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(then == null ? "Atualização obrigatória" : "Atualização disponível")
                .setMessage("A versão " + version + " do reTeste está disponível."
                        + (then == null ? " Instale-a para continuar." : ""))
                .setCancelable(then != null)
                .setPositiveButton("Atualizar", (d, w) -> download(activity, update, then));
        // Both "Agora não" and cancelling run then, so skipping lets the caller continue either
        // way.
        if (then != null) {
            builder.setNegativeButton("Agora não", (d, w) -> then.run());
            builder.setOnCancelListener(d -> then.run());
        }
        builder.show();
    }

    private static void download(Activity activity, JSONObject update, Runnable then) {
        // The non-cancelable dialog blocks the screen until the download thread reports back.
        AlertDialog progress = new AlertDialog.Builder(activity)
                .setMessage("Baixando atualização...").setCancelable(false).show();
        new Thread(() -> {
            File apk = null;
            // The download reports its percentage through ActionHandler's progress kind.
            ProgressListener listener = percent -> activity.runOnUiThread(() ->
                    progress.setMessage("Baixando atualização... " + percent + "%"));
            try {
                apk = fetch(activity, update, new ActionHandler(3, listener));
            } catch (Exception e) {
                Log.w("RetesteUpdate", "Update download failed", e);
            }
            File file = apk;
            activity.runOnUiThread(() -> {
                // The dialog is dismissed before the finishing check, so it is closed even when
                // the activity is going away.
                progress.dismiss();
                if (activity.isFinishing() || activity.isDestroyed()) return;
                try {
                    // A failed fetch leaves file null and is reported with the same toast as a
                    // failed install.
                    if (file == null) throw new IOException("Download falhou");
                    install(activity, file);
                } catch (Exception e) {
                    Toast.makeText(activity, "Não foi possível baixar a atualização. "
                            + "Tente novamente.", Toast.LENGTH_LONG).show();
                }
                // Back from the installer (or after a failure) the offer is there again.
                prompt(activity, update, then);
            });
        }, "RetesteUpdateDownload").start();
    }

    static File fetch(Context context, JSONObject update, ActionHandler progress) throws Exception {
        URL url = new URL(update.getString("apk_url"));
        // The protocol is checked again on the parsed URL, because fetch can be called without
        // newer's validation.
        if (!"https".equalsIgnoreCase(url.getProtocol())) throw new SecurityException("Download inseguro");
        long size = update.getLong("size");
        File dir = new File(context.getCacheDir(), "update");
        dir.mkdirs();
        File apk = new File(dir, APK_NAME);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            // Redirects are not followed, so a 3xx answer fails the 200 check below: the apk must
            // come from apk_url itself.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(30_000);
            if (connection.getResponseCode() != 200) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long total = 0;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(apk)) {
                byte[] buffer = new byte[65536];
                for (int n; (n = in.read(buffer)) != -1;) {
                    total += n;
                    // The check runs before the write, so the chunk that crosses the size is never
                    // written. With size 1000 and a first read of 1500 bytes, it throws with
                    // nothing written.
                    if (total > size) throw new IOException("Arquivo maior que o anunciado");
                    digest.update(buffer, 0, n);
                    out.write(buffer, 0, n);
                    progress.invoke(total, size);
                }
            }
            // A short file fails as well, since total must equal size. The hex digest is compared
            // case-insensitively because the announced sha256 may be upper case.
            if (total != size || !SecureApi.hex(digest.digest())
                    .equalsIgnoreCase(update.getString("sha256"))) {
                throw new SecurityException("Arquivo de atualização inválido");
            }
            return apk;
        } catch (Exception e) {
            // Every failure, including a bad hash, deletes the partial or rejected file before
            // rethrowing, so no unverified apk stays where install and ApkProvider look.
            apk.delete();
            throw e;
        } finally {
            // The connection is released on success and on failure alike.
            connection.disconnect();
        }
    }

    private static void install(Activity activity, File apk) {
        Uri uri;
        String action;
        if (Build.VERSION.SDK_INT >= 24) {
            uri = Uri.parse("content://" + AUTHORITY + "/" + APK_NAME);
            action = Intent.ACTION_INSTALL_PACKAGE;
        } else {
            // Before API 24 the installer reads the file itself.
            apk.setReadable(true, false);
            uri = Uri.fromFile(apk);
            action = Intent.ACTION_VIEW;
        }
        // The read grant is what lets the installer open the content URI through ApkProvider.
        activity.startActivity(new Intent(action).setDataAndType(uri, APK_TYPE)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
    }

    /** Serves the downloaded apk, read-only, to the installer that was granted it. */
    public static final class ApkProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }

        @Override public ParcelFileDescriptor openFile(Uri uri, String mode)
                throws FileNotFoundException {
            // Only the fixed apk name is served; any other path gets FileNotFoundException, so
            // nothing else in the cache is reachable.
            if (!APK_NAME.equals(uri.getLastPathSegment())) throw new FileNotFoundException();
            File apk = new File(new File(getContext().getCacheDir(), "update"), APK_NAME);
            // The file is opened read-only whatever mode the caller asks for.
            return ParcelFileDescriptor.open(apk, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override public String getType(Uri uri) { return APK_TYPE; }
        /**
         * The provider only serves the file, so query returns no cursor and every write below is
         * refused.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
        @Override public int delete(Uri uri, String w, String[] a) { throw new UnsupportedOperationException(); }
        @Override public int update(Uri uri, ContentValues v, String w, String[] a) { throw new UnsupportedOperationException(); }
    }
}
