/*
 * Sends requests to the license server and makes daily-check answers provable. post passes most
 * scripts to SecureApi.post; for reteste_check.php it first registers the installation, then sends
 * a copy of the data with a random nonce and an installation proof. verify then checks the
 * signature, the echoed nonce must match, and validatePolicy checks times, device and state. Only
 * after all of that does DailyLeaseProvider.record store the body. A successful redeem is followed
 * at once by a check.
 */
package com.valsalio.reteste.secure;

import android.content.Context;
import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import org.json.JSONObject;

public final class DailySignedApi {
    private DailySignedApi() {}

    /**
     * Checks the SHA256withRSA signature over the decoded payload bytes with the key read by
     * reflection from SecureApi's static PUBLIC_KEY field, and parses the payload as UTF-8 JSON
     * only after it passes; a bad signature throws SecurityException.
     */
    static JSONObject verify(String text) throws Exception {
        JSONObject envelope = new JSONObject(text);
        byte[] payload = Base64.decode(envelope.getString("payload"), Base64.DEFAULT);
        byte[] signature = Base64.decode(envelope.getString("signature"), Base64.DEFAULT);
        Field key = SecureApi.class.getDeclaredField("PUBLIC_KEY");
        key.setAccessible(true);
        KeyFactory factory = KeyFactory.getInstance("RSA");
        PublicKey publicKey = factory.generatePublic(
                new X509EncodedKeySpec(Base64.decode((String) key.get(null), Base64.DEFAULT))
        );
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(publicKey);
        verifier.update(payload);
        if (!verifier.verify(signature)) throw new SecurityException("Invalid response signature");
        return new JSONObject(new String(payload, StandardCharsets.UTF_8));
    }

    static String deviceHash(String deviceId) throws Exception {
        return SecureApi.hex(MessageDigest.getInstance("SHA-256")
                .digest(deviceId.getBytes(StandardCharsets.UTF_8)));
    }

    static void validatePolicy(JSONObject data, String deviceHash) throws Exception {
        long now = data.getLong("server_time_ms");
        long due = data.getLong("daily_due_at_ms");
        // Server time must lie above the fixed floor and at least 172,800,000 below
        // Long.MAX_VALUE, which keeps now + 93,600,000 from overflowing. Due must be after now and
        // at most 93,600,000 ms later, grace must be exactly 21,600,000, and the device hash must
        // match. Example: due = now + 93,600,000 passes, and one millisecond more fails.
        if (now < 1_577_836_800_000L || now > Long.MAX_VALUE - 172_800_000L
                || due <= now || due > now + 93_600_000L
                || data.getLong("daily_grace_ms") != 21_600_000L
                || !deviceHash.equals(data.getString("validation_device_hash"))) {
            throw new SecurityException("Invalid daily validation policy");
        }
        // Active counts only with ok true; the nine other listed states pass whatever ok says, and
        // any other state ends in IOException rather than SecurityException.
        String state = data.getString("state");
        boolean allowed = ("active".equals(state) && data.optBoolean("ok"))
                || "expired".equals(state) || "blocked".equals(state)
                || "released".equals(state) || "activation_required".equals(state)
                || "revoked".equals(state) || "inactive".equals(state)
                || "installation_required".equals(state)
                || "rebind_required".equals(state) || "update_required".equals(state);
        if (!allowed) throw new IOException("Validation unavailable");
    }

    public static JSONObject post(String script, JSONObject data) throws Exception {
        VersionTelemetry.enrich(script, data);
        if (!"reteste_check.php".equals(script)) {
            JSONObject response = SecureApi.post(script, data);
            if ("reteste_redeem.php".equals(script) && response.optBoolean("ok")) {
                // The nested call targets reteste_check.php, so it takes the verified path and
                // cannot recurse again; only the device id is carried over.
                return post("reteste_check.php", new JSONObject()
                        .put("device_id", SecureApi.deviceId(SecureApi.appContext())));
            }
            return response;
        }

        byte[] nonceBytes = new byte[32];
        new SecureRandom().nextBytes(nonceBytes);
        String nonce = SecureApi.hex(nonceBytes);
        // Copying through JSON text keeps the nonce and proof out of the caller's object.
        JSONObject request = new JSONObject(data.toString());
        request.put("validation_nonce", nonce);
        Context context = SecureApi.appContext();
        JSONObject registration = new JSONObject().put("device_id", request.getString("device_id"));
        SecureApi.addInstallationIdentity(context, registration);
        // The registration response is discarded; only the request's side effect is used before
        // the proof is added.
        SecureApi.post("reteste_installation_register.php", registration);
        SecureApi.addInstallationProof(context, request, "check");
        URL url = new URL("https://license-server.example/api_v4/" + script);
        if (!"https".equalsIgnoreCase(url.getProtocol())
                || !"license-server.example".equalsIgnoreCase(url.getHost())) {
            throw new SecurityException("Untrusted server");
        }

        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(15_000);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent", "reTeste/4 daily-validation");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setDoOutput(true);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(request.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            // 403 bodies are read too and must still pass the signature, nonce and policy checks;
            // any other status throws IOException.
            if (status != 200 && status != 403) throw new IOException("Daily check unavailable: " + status);
            String body;
            try (InputStream input = status >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
                body = new String(SecureApi.readAll(input, 1_048_576), StandardCharsets.UTF_8);
            }
            JSONObject verified = verify(body);
            // A missing or different nonce means the signed body was not made for this request;
            // MessageDigest.isEqual compares without exiting early at the first differing byte.
            if (!MessageDigest.isEqual(
                    nonce.getBytes(StandardCharsets.UTF_8),
                    verified.getString("validation_nonce").getBytes(StandardCharsets.UTF_8))) {
                throw new SecurityException("Replayed response");
            }
            validatePolicy(verified, deviceHash(request.getString("device_id")));
            // Recording comes last, so only a body that passed every check is stored.
            DailyLeaseProvider.record(body, verified);
            return verified;
        } finally {
            connection.disconnect();
        }
    }
}
