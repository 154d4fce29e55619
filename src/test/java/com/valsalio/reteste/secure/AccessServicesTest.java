/*
 * Drives the access layer inside the Robolectric app. DailyLeaseProvider is reached through the
 * content resolver by method name, leases are put into it with record, and the state that status
 * reports is followed as newer answers arrive. DailyPolicy's timing rules and
 * DailySignedApi.validatePolicy's bounds are checked with fixed times built from NOW and HOUR.
 * Dialogs from ActionUpdateGate, UpdateManager and NoticeManager appear on the main thread, so
 * those tests wait for them with await. set, app, await, gate, handle, status and field come from
 * the static import of LicenceSupport.
 */
package com.valsalio.reteste.secure;

import static com.valsalio.reteste.secure.LicenceSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.util.Base64;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowToast;

/**
 * The lease provider, the daily guard, the signed services, updates, notices and the device
 * identity, and the daily rules under them. Leases are handed to the provider as
 * DailySignedApi does after verification; every server answer comes from the refusing stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class AccessServicesTest {
    /**
     * Fixed server time in milliseconds; every lease time in these tests is an offset from it.
     */
    private static final long NOW = 1_800_000_000_000L;
    /**
     * One hour in milliseconds.
     */
    private static final long HOUR = 3_600_000L;
    /**
     * Holds the campaign page and the apk that release writes for the update test.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Before public void setUp() {
        standIns();
        // Android creates the provider as the process starts; Robolectric on its first call.
        provider("campaign_device_id");
    }

    /**
     * release points campaign.file at a file in the temporary folder, so the property is cleared
     * before the next test runs.
     */
    @After public void tearDown() { System.clearProperty("campaign.file"); }

    /**
     * Calls the named method on the provider's authority with no argument and no extras, and
     * returns its Bundle.
     */
    private static Bundle provider(String method) {
        return app().getContentResolver().call(
                Uri.parse("content://" + DailyLeaseProvider.AUTHORITY), method, null, null);
    }

    /**
     * The grace of 21_600_000 ms is 6 hours; state and due times are passed in, and the rest of
     * the lease stays fixed.
     */
    private static JSONObject lease(boolean ok, String state, long server, long due) throws Exception {
        return new JSONObject().put("ok", ok).put("state", state).put("server_time_ms", server)
                .put("daily_due_at_ms", due).put("daily_grace_ms", 21_600_000L)
                .put("client_name", "Ana").put("expires_at_ms", 0).put("access_mode", "dated");
    }

    private static String state() { return provider("status").getString("state"); }

    /**
     * The lease's JSON is Base64-encoded into payload, next to a signature the server key did not
     * make; record applies the parsed lease it is given directly.
     */
    private static void record(JSONObject lease) {
        String payload = Base64.encodeToString(lease.toString().getBytes(), Base64.NO_WRAP);
        DailyLeaseProvider.record("{\"payload\":\"" + payload + "\",\"signature\":\"AA==\"}", lease);
    }

    @Test public void providerAnswersCommunicationAndShortIdToItsOwnUidOnly() throws Exception {
        Bundle status = provider("status");
        assertEquals("communication", status.getString("state"));
        assertFalse(status.getBoolean("allowed"));
        assertEquals(SecureApi.shortId(app()), provider("campaign_device_id").getString("device_id"));
        // A record call through the resolver throws IllegalArgumentException, so the resolver path
        // does not accept a lease here.
        assertThrows(IllegalArgumentException.class, () -> provider("record"));
        // With the calling uid one above the app's own, status throws SecurityException.
        ShadowBinder.setCallingUid(Process.myUid() + 1);
        assertThrows(SecurityException.class, () -> provider("status"));
    }

    @Test public void recordedLeaseIsActiveThenGraceThenDeniedAndUnsignedIsNotRestored() throws Exception {
        record(lease(true, "active", NOW, NOW + HOUR));
        Bundle status = provider("status");
        assertEquals("active", status.getString("state"));
        // Server time NOW, due NOW + 1 h and 6 h of grace allow use for 1 h + 6 h = 7 h after the
        // current elapsed time.
        assertEquals(SystemClock.elapsedRealtime() + 7 * HOUR, status.getLong("allow_until_elapsed"));
        assertEquals("Ana", SecureApi.client(app()));
        // Server time NOW + 2 h is 1 h past the due time and still within the 6 h grace, so the
        // state becomes grace.
        record(lease(true, "active", NOW + 2 * HOUR, NOW + HOUR));
        assertEquals("grace", state());
        // Its server time, NOW + 1 h, is earlier than the last answer's NOW + 2 h, so its later
        // due time is not applied.
        record(lease(true, "active", NOW + HOUR, NOW + 5 * HOUR));
        assertEquals("older answer ignored", "grace", state());
        // A newer answer with ok false and state expired moves the state to denied.
        record(lease(false, "expired", NOW + 3 * HOUR, NOW + 4 * HOUR));
        assertEquals("denied", state());
        // After a restart the stored answer is verified again; this unsigned one is not restored.
        Robolectric.setupContentProvider(DailyLeaseProvider.class, DailyLeaseProvider.AUTHORITY);
        assertEquals("communication", state());
    }

    @Test public void guardOpensGateWithoutAccessAndLetsLaunchWithIt() throws Exception {
        set(DailyAccessGuard.class, "lastGateLaunch", -10_000L);
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        // Without a lease the guard refuses the launch, starts RetesteGateActivity and finishes
        // the calling screen.
        assertFalse(DailyAccessGuard.beforeManagedLaunch(screen));
        Intent gate = shadowOf(app()).getNextStartedActivity();
        assertEquals(RetesteGateActivity.class.getName(), gate.getComponent().getClassName());
        assertTrue(screen.isFinishing());
        record(lease(true, "active", NOW, NOW + HOUR));
        assertTrue(DailyAccessGuard.beforeManagedLaunch(
                Robolectric.buildActivity(Activity.class).setup().get()));
    }

    @Test public void freeConfigNeedsDailyAccessAndThenTheSignedCatalog() throws Exception {
        // Without daily access the download is refused with SecurityException, before any request
        // is made.
        assertThrows(SecurityException.class, FreeConfigDownload::download);
        record(lease(true, "active", NOW, NOW + HOUR));
        // Allowed now, so the catalog is asked for; the stand-in's unsigned refusal fails it.
        assertThrows(JSONException.class, FreeConfigDownload::download);
    }

    @Test public void dailyPolicyTimesStatesAndBackoff() {
        // trustedNow returns the first value plus the second, as NOW + 10 shows, or -1 when the
        // first is 0, the second is negative or the second is above the third.
        assertEquals(-1L, DailyPolicy.trustedNow(0L, 10L, 20L));
        assertEquals(-1L, DailyPolicy.trustedNow(NOW, -1L, 20L));
        assertEquals(-1L, DailyPolicy.trustedNow(NOW, 30L, 20L));
        assertEquals(NOW + 10L, DailyPolicy.trustedNow(NOW, 10L, 20L));
        // With the flag false, a due time before the server time is kept; with it true, it is
        // raised to the server time; a due time of 0 becomes the server time.
        assertEquals(NOW - 1, DailyPolicy.due(NOW, NOW - 1, false));
        assertEquals(NOW, DailyPolicy.due(NOW, NOW - 1, true));
        assertEquals(NOW, DailyPolicy.due(NOW, 0L, false));
        // Against a fourth value of NOW the state is 0 when the third value is before it, 1 from
        // equal up to 6 h minus 1 ms later, and 2 from 6 h on or when it is -1; with the second
        // flag false it is 3.
        assertEquals(0, DailyPolicy.state(true, true, NOW - 1, NOW));
        assertEquals(1, DailyPolicy.state(true, true, NOW, NOW));
        assertEquals(1, DailyPolicy.state(true, true, NOW + 6 * HOUR - 1, NOW));
        assertEquals(2, DailyPolicy.state(true, true, NOW + 6 * HOUR, NOW));
        assertEquals(2, DailyPolicy.state(true, true, -1L, NOW));
        assertEquals(3, DailyPolicy.state(true, false, NOW - 1, NOW));
        // The retry delay grows with the attempt number and tops out at 900_000 ms, 15 minutes.
        assertTrue(DailyPolicy.retryDelay(2) > DailyPolicy.retryDelay(1));
        assertEquals(900_000L, DailyPolicy.retryDelay(Integer.MAX_VALUE));
    }

    @Test public void validatePolicyBounds() throws Exception {
        String hash = DailySignedApi.deviceHash("device");
        // A due time 93_600_000 ms, 26 hours, after the server time is the latest that
        // validatePolicy accepts.
        JSONObject ok = lease(true, "active", NOW, NOW + 93_600_000L).put("validation_device_hash", hash);
        DailySignedApi.validatePolicy(ok, hash);
        // ok false together with state expired is still a valid answer.
        DailySignedApi.validatePolicy(new JSONObject(ok.toString()).put("ok", false).put("state", "expired"), hash);
        // A due time 1 ms past 26 h, a due time equal to the server time, too early a server time
        // and grace above 6 h each fail with SecurityException; ok false with state active and an
        // unknown state fail with IOException.
        Object[][] bad = {{"daily_due_at_ms", NOW + 93_600_001L}, {"daily_due_at_ms", NOW},
                {"server_time_ms", 1_577_836_799_999L}, {"daily_grace_ms", 21_600_001L}, {"ok", false}, {"state", "x"}};
        for (Object[] change : bad) {
            JSONObject data = new JSONObject(ok.toString()).put((String) change[0], change[1]);
            Class<? extends Exception> refusal = change[0].equals("ok") || change[0].equals("state")
                    ? IOException.class : SecurityException.class;
            assertThrows(change[0] + "", refusal, () -> DailySignedApi.validatePolicy(data, hash));
        }
        // A device hash other than the one in the answer is refused.
        assertThrows(SecurityException.class, () -> DailySignedApi.validatePolicy(ok, "other"));
    }

    @Test public void checkNeedsSignedAnswerAndKeepsNonceOutOfCallersData() throws Exception {
        // The nonce comparison sits behind the signature, which only the server's key can make.
        String forged = "{\"payload\":\"" + Base64.encodeToString(
                "{\"validation_nonce\":\"x\"}".getBytes(), Base64.NO_WRAP)
                + "\",\"signature\":\"" + Base64.encodeToString(new byte[512], Base64.NO_WRAP) + "\"}";
        assertThrows(SecurityException.class, () -> DailySignedApi.verify(forged));
        JSONObject data = new JSONObject().put("device_id", SecureApi.deviceId(app()));
        // The call ends with JSONException on its answer, after adding app_version_code 50 to the
        // caller's object; the nonce and the installation proof are not put into it.
        assertThrows(JSONException.class, () -> DailySignedApi.post("reteste_check.php", data));
        assertFalse(data.has("validation_nonce") || data.has("installation_proof"));
        assertEquals(50, data.getInt("app_version_code"));
    }

    @Test public void deviceIdShortIdAndInstallationProofVerifyWithItsPublicKey() throws Exception {
        String device = SecureApi.deviceId(app());
        // The device id is 64 lowercase hex characters, and the short id is its first 12 in upper
        // case.
        assertTrue(device.matches("[0-9a-f]{64}"));
        assertEquals(device.substring(0, 12).toUpperCase(), SecureApi.shortId(app()));
        SecureApi.Installation first = SecureApi.installation(app());
        // A second call returns the same key pair as the first, so the installation identity holds
        // across calls.
        assertEquals(first.publicKey, SecureApi.installation(app()).publicKey);
        JSONObject body = new JSONObject();
        SecureApi.addInstallationProof(app(), body, "renew_link");
        assertEquals(first.id, body.getString("installation_id"));
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(KeyFactory.getInstance("EC").generatePublic(
                new X509EncodedKeySpec(Base64.decode(first.publicKey, Base64.NO_WRAP))));
        // The proof is an ECDSA signature over SHA-256 of "reteste-install-v1", the action, the
        // device id and the installation id joined by "|", checked here with the Base64 X.509
        // public key.
        verifier.update(("reteste-install-v1|renew_link|" + device + "|" + first.id)
                .getBytes("UTF-8"));
        assertTrue(verifier.verify(Base64.decode(body.getString("installation_proof"), 0)));
    }

    @Test public void mirrorManifestsAndCatalogAreRefusedWithoutSignature() throws Exception {
        // Both mirror manifests fail with the message "Fallback HTTP 403".
        for (ThrowingRunnable fetch : new ThrowingRunnable[]{StaticFallback::channel, StaticFallback::notices}) {
            assertEquals("Fallback HTTP 403", assertThrows(Exception.class, fetch).getMessage());
        }
        assertEquals("mobile", SecureApi.deviceProfile(app()));
        assertThrows(JSONException.class, () -> SecureApi.catalog(app()));
        // The television qualifier switches the device profile from mobile to tv, and the catalog
        // is refused for either profile.
        RuntimeEnvironment.setQualifiers("+television");
        assertEquals("tv", SecureApi.deviceProfile(app()));
        assertThrows(JSONException.class, () -> SecureApi.catalog(app()));
    }

    @Test public void mandatoryUpdateCheckFailureOffersRetry() throws Exception {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        // true means the gate took over the launch; its failure dialog shows up later on the main
        // thread.
        assertTrue(ActionUpdateGate.virtual(screen, "app.example", 0, null, 0, 0));
        String title = "Não foi possível verificar a atualização";
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        AlertDialog failure = ShadowAlertDialog.getLatestAlertDialog();
        // Pressing the positive button starts the check again, and the dialog shown next offers
        // "Tentar novamente".
        failure.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != failure);
        assertEquals("Tentar novamente", ShadowAlertDialog.getLatestAlertDialog()
                .getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    /**
     * Writes an inactive campaign page and the apk bytes into the temporary folder and points
     * campaign.file at the page; the returned release names version 51, the apk's size, an apk URL
     * and the given SHA-256.
     */
    private JSONObject release(byte[] apk, String sha256) throws Exception {
        File page = folder.newFile("campaign.json");
        Files.write(page.toPath(), "{\"active\":false}".getBytes());
        Files.write(new File(folder.getRoot(), "app.apk").toPath(), apk);
        System.setProperty("campaign.file", page.getPath());
        return new JSONObject().put("version_code", 51).put("size", apk.length)
                .put("apk_url", "https://campaign.example/files/app.apk").put("sha256", sha256);
    }

    @Test public void promptDownloadsCheckedApkAndHandsItToInstaller() throws Exception {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        byte[] apk = "PK apk".getBytes();
        JSONObject update = release(apk, SecureApi.hex(MessageDigest.getInstance("SHA-256").digest(apk)));
        UpdateManager.prompt(screen, update, null);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        // The offer cannot be cancelled and has no visible negative button, so the update cannot
        // be turned down from it.
        assertFalse(shadowOf(offer).isCancelable());
        assertEquals(View.GONE, offer.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent install = shadowOf(screen).getNextStartedActivity();
        // After the download reaches 100% and the digest matches, the apk is handed to the
        // installer through a content URI of the app's update authority.
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        assertEquals("content://com.valsalio.retestev5.update/reteste-update.apk", install.getDataString());
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof AlertDialog
                && "Baixando atualização... 100%".equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))));

        // With the expected digest altered, a second download ends in a toast and no installer is
        // started.
        update.put("sha256", update.getString("sha256").replace('0', '1').replace('a', 'b'));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> ShadowToast.getLatestToast() != null);
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test public void noticeFromActiveAnswerShowsOnceOpensLinkAndRechecksWhenDismissed() throws Exception {
        RetesteGateActivity gate = gate();
        // An active answer that carries a notice shows the notice instead of confirming access.
        handle(gate, "{ok:true,state:'active',notice:{id:'n1',title:'Aviso',message:'Manutenção',"
                + "url:'https://api.service.example/aviso'}}");
        assertNotEquals("Acesso confirmado", status(gate));
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Aviso", shadowOf(notice).getTitle().toString());
        // The positive button opens the notice's URL in ACTION_VIEW, closes the notice and sets
        // the status back to the online check.
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent link = shadowOf(gate).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://api.service.example/aviso", link.getDataString());
        assertFalse(notice.isShowing());
        assertEquals("Verificando acesso online...", status(gate));
        // The notice with id n1 has already been shown, so showOrOpen returns false for it.
        assertFalse(NoticeManager.showOrOpen(gate, new JSONObject("{notice:{id:'n1',message:'x'}}")));
        // DailyAccessGuard's gateRetries map gets an entry for this gate when the notice is
        // dismissed and access is checked again.
        await(() -> LicenceSupport.<java.util.Map<?, ?>>field(DailyAccessGuard.class, "gateRetries").containsKey(gate));
    }
}
