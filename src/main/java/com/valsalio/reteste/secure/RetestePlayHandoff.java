/*
 * Links this installation with a separate Play package. open starts run on a worker thread, which
 * checks the installed version of that package, derives a hashed device id and posts it to a fixed
 * HTTPS endpoint. On success, run sends the returned token to that package through an explicit
 * intent. Every failure is only logged or shown as a toast, and nothing reaches the caller.
 */
package com.valsalio.reteste.secure;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;

/** Requests a handoff token and passes it to reTeste Play to link with this installation. */
public final class RetestePlayHandoff implements Runnable {
    /**
     * Used for the version check and as the only package the token intent can reach.
     */
    private static final String PLAY_PACKAGE = "com.btvplus.mcdev";
    private static final String PLAY_ACTION = "com.reteste.play.action.LINK_LICENSE";
    private static final String EXTRA_TOKEN = "reteste_handoff_token";
    private static final String HANDOFF_URL =
            "https://handoff.example/api/play-handoff.php";
    private final Context appContext;

    private RetestePlayHandoff(Context context) {
        appContext = context;
    }

    /** Starts the handoff on a background thread; always returns true. */
    public static boolean open(Context context) {
        // A null context is ignored but still reported as true, like every other call.
        if (context == null) return true;
        // The application context is kept so the worker thread holds no reference to an activity.
        Context app = context.getApplicationContext();
        new Thread(new RetestePlayHandoff(app), "reteste-play-handoff").start();
        return true;
    }

    @Override
    public void run() {
        try {
            // Throws when the package is not installed, which ends in the catch below with only a
            // log entry.
            PackageInfo play = appContext.getPackageManager()
                    .getPackageInfo(PLAY_PACKAGE, 0);
            // Installations with a versionCode below 8 are refused with a log line and a toast.
            if (play.versionCode < 8) {
                Log.w("RetestePlayHandoff",
                        "ReTeste Play 1.0.5 ou superior necessário");
                // Posted to the main looper because this code runs on the worker thread.
                new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(
                        appContext, "Atualize o ReTeste Play para 1.0.5 ou "
                                + "superior pela aba Downloads.",
                        Toast.LENGTH_LONG).show());
                return;
            }
            String deviceId = deviceId(appContext);
            // No request is sent without an id.
            if (deviceId == null || deviceId.trim().isEmpty()) return;
            JSONObject response = post(new JSONObject().put("device_id", deviceId));
            // The server must answer with success set to true; on refusal, its message, if any, is
            // logged.
            if (!response.optBoolean("success", false)) {
                Log.w("RetestePlayHandoff",
                        response.optString("message", "Vínculo recusado."));
                return;
            }
            String token = response.optString("token", "").trim();
            if (token.isEmpty()) return;
            // The explicit package keeps the token from reaching any other app. NEW_TASK is needed
            // because the activity is started from the application context.
            Intent intent = new Intent(PLAY_ACTION)
                    .setPackage(PLAY_PACKAGE)
                    .putExtra(EXTRA_TOKEN, token)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            appContext.startActivity(intent);
        } catch (Exception exception) {
            Log.e("RetestePlayHandoff",
                    "Falha ao vincular ReTeste Play", exception);
        }
    }

    /**
     * Joins the package name, Android id, manufacturer and model with bars, hashes them with
     * SHA-256 and returns 64 lowercase hex characters. A missing Android id is hashed as an empty
     * string.
     */
    private static String deviceId(Context context) throws Exception {
        String androidId = Settings.Secure.getString(
                context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId == null) androidId = "";
        String source = context.getPackageName() + "|" + androidId + "|"
                + Build.MANUFACTURER + "|" + Build.MODEL;
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(source.getBytes(StandardCharsets.UTF_8));
        StringBuilder result = new StringBuilder(digest.length * 2);
        for (byte value : digest) {
            // %02x formats a byte as two unsigned hex digits, so -1 becomes ff.
            result.append(String.format(Locale.US, "%02x", value));
        }
        return result.toString();
    }

    private static JSONObject post(JSONObject requestBody) throws Exception {
        URL url = new URL(HANDOFF_URL);
        // The protocol and host are checked before any connection opens, so the request only goes
        // over HTTPS to the host named in HANDOFF_URL.
        if (!"https".equalsIgnoreCase(url.getProtocol())
                || !"handoff.example".equalsIgnoreCase(url.getHost())) {
            throw new SecurityException("Servidor inválido");
        }
        HttpURLConnection connection =
                (HttpURLConnection) url.openConnection();
        try {
            connection.setRequestMethod("POST");
            // Allows 10 seconds to connect and 15 seconds to read.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(15000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type",
                    "application/json; charset=utf-8");
            byte[] body = requestBody.toString().getBytes(StandardCharsets.UTF_8);
            connection.getOutputStream().write(body);
            // Status 400 and above reads the error stream, so a JSON refusal body can still be
            // parsed. Some errors provide no stream, which is why the next line checks for null.
            InputStream input = connection.getResponseCode() >= 400
                    ? connection.getErrorStream() : connection.getInputStream();
            if (input == null) throw new IOException("Resposta vazia");
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int read; (read = input.read(buffer)) != -1;) {
                output.write(buffer, 0, read);
            }
            return new JSONObject(new String(output.toByteArray(),
                    StandardCharsets.UTF_8));
        } finally {
            // Disconnects in every case, including a read or parse failure.
            connection.disconnect();
        }
    }
}
