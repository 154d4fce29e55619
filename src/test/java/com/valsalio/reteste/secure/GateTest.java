/*
 * Drives the launcher entry, the application start and the gate activity through the helpers in
 * LicenceSupport, because the gate's own onCreate throws a SecurityException in this build. Each
 * gate test takes a gate from gate(), feeds it server answers with handle or private calls with
 * call, and asserts on private fields and the status text read by reflection. Replies made on
 * background threads reach the main looper, so the tests wait with await, which idles that looper
 * until a condition holds. Static state carries between steps: DailyAccessGuard's gateRetries map,
 * the shared preferences, and the latest toast and dialog kept by the shadows.
 */
package com.valsalio.reteste.secure;

import static com.valsalio.reteste.secure.LicenceSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.os.UserManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.time.Duration;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The HOME entry and the gate, driven behind the integrity check it correctly fails here. */
@RunWith(RobolectricTestRunner.class)
public class GateTest {
    /**
     * A renewal link that RenewalPolicy accepts; the QR tests decode the drawn code back to this
     * exact text.
     */
    private static final String LINK = "https://api.service.example/renovar?d=1";
    /**
     * Compared with the class name of each started intent's component to tell that the gate was
     * opened.
     */
    private static final String GATE = RetesteGateActivity.class.getName();

    /**
     * Runs before each test: installs the key store replacement, starts the local servers and
     * binds SecureApi to the application, in that order.
     */
    @Before public void setUp() { standIns(); }

    /**
     * Home must start the gate once after focus, not again on a later idle, start it again from
     * its button, ignore Back, and only wait while the user is locked.
     */
    @Test public void homeOpensGateOnceButtonReopensLockedUserWaitsBackIgnored() throws Exception {
        ActivityController<EarlyHomeActivity> controller =
                Robolectric.buildActivity(EarlyHomeActivity.class).setup().windowFocusChanged(true);
        EarlyHomeActivity home = controller.get();
        // A second of looper time lets the delayed launch posted after window focus run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(GATE, shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // After the launch the decor view is fully opaque (alpha 1).
        assertEquals(1f, home.getWindow().getDecorView().getAlpha(), 0f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A further second starts nothing, so the launch on focus happens only once.
        assertNull(shadowOf(home).getNextStartedActivity());
        // The explicit type witness is needed because field returns whatever type the caller asks
        // for.
        LicenceSupport.<Button>field(home, "open").performClick();
        assertEquals(GATE, shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        home.onBackPressed();
        // Back must not finish the home activity.
        assertFalse(home.isFinishing());
        assertFalse(EarlyHomeProcess.isBootProcess());
        // With the user marked locked, the new intent must show the waiting status and start no
        // gate.
        shadowOf(home.getSystemService(UserManager.class)).setUserUnlocked(false);
        controller.newIntent(new Intent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(shadowOf(home).getNextStartedActivity());
        assertEquals("Aguardando o Android iniciar…", LicenceSupport.<TextView>field(home, "status").getText().toString());
    }

    /**
     * Runs onCreate again with SDK_INT forced to 25 and checks the enabled states it leaves on the
     * two home components.
     */
    @Test public void applicationEnablesLegacyHomeEntryOnlyOnApi24And25() {
        PackageManager pm = app().getPackageManager();
        ComponentName home = new ComponentName(app(), EarlyHomeActivity.component());
        assertTrue(app() instanceof RetesteApplication);
        // Before the forced onCreate, the component named here is still in its manifest default
        // state.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, pm.getComponentEnabledSetting(home));
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is changed by reflection, so the finally block restores it and later tests do
        // not run as API 25.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        try {
            app().onCreate();
            // The name built before the forced onCreate is now disabled, while the one looked up
            // again below is enabled, so component() names a different entry after this call.
            assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(home));
            assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    pm.getComponentEnabledSetting(new ComponentName(app(), EarlyHomeActivity.component())));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    /**
     * The gate must refuse creation, keep the installation id it made, and hold its update
     * callback until the network is back.
     */
    @Test public void startMakesIdentityRefusesUnsignedBuildAndWaitsForNetwork() throws Exception {
        assertThrows(SecurityException.class,
                () -> Robolectric.buildActivity(RetesteGateActivity.class).create());
        // The id is written even though create threw, so it is made before the refusal.
        assertFalse(app().getSharedPreferences("reteste_installation", 0)
                .getString("installation_id", "").isEmpty());
        RetesteGateActivity gate = gate();
        assertEquals("Verificando acesso online...", status(gate));
        ConnectivityManager manager = app().getSystemService(ConnectivityManager.class);
        // The current network info is kept so it can be restored after the offline part.
        NetworkInfo online = manager.getActiveNetworkInfo();
        // A null active network means offline, so beforeCheck must return false.
        shadowOf(manager).setActiveNetworkInfo(null);
        assertFalse(NetworkStartup.beforeCheck(gate));
        // A one-element array, because the lambda can only capture an effectively final variable.
        int[] calls = {0};
        NetworkStartup.beforeUpdates(gate, () -> calls[0]++);
        NetworkStartup.resume(gate);
        // Neither registering the callback nor resuming runs it while offline.
        assertEquals(0, calls[0]);
        shadowOf(manager).setActiveNetworkInfo(online);
        // Restoring the network and sending the connectivity broadcast must run the callback
        // exactly once after the looper idles.
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, calls[0]);
    }

    /**
     * Each answer shape must reach its own screen: blocked shows the code field, expired the renew
     * button, update_required a dialog, and active opens the main screen.
     */
    @Test public void checkAnswerRoutesToActivationRenewalUpdateAndApp() throws Exception {
        RetesteGateActivity gate = gate();
        // The answers use single quotes, which the org.json parser accepts.
        handle(gate, "{state:'blocked'}");
        // The activation status ends with the short id from SecureApi.
        assertEquals("Ativação necessária.\nID: " + SecureApi.shortId(gate), status(gate));
        assertEquals(View.VISIBLE, ((View) field(gate, "code")).getVisibility());
        handle(gate, "{state:'expired'}");
        assertEquals(View.VISIBLE, ((View) field(gate, "renew")).getVisibility());
        // The renewal link request fails here, so the status ends on the renewal failure text.
        await((() -> status(gate).startsWith("Não foi possível preparar a renovação")));
        handle(gate, "{state:'update_required',update:{version_code:99,apk_url:'https://x'}}");
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        // The update dialog cannot be cancelled; it is dismissed so the later steps run without
        // it.
        assertFalse(shadowOf(update).isCancelable());
        update.dismiss();
        handle(gate, "{ok:true,state:'active',client_name:'Ana',expires_at_ms:1}");
        // An active answer stores the client name in SecureApi and confirms access.
        assertEquals("Ana", SecureApi.client(gate));
        assertEquals("Acesso confirmado", status(gate));
        // 400 ms of looper time lets the delayed step after confirmation run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // The refusing stand-ins leave the update check without a release, so the app opens.
        await(gate::isFinishing);
        Intent next = shadowOf(gate).getNextStartedActivity();
        assertEquals("top.drararen.blackboxa.view.main.LauncherActivity",
                next.getComponent().getClassName());
        // The started main screen carries the gate-passed extra set to true.
        assertTrue(next.getBooleanExtra("reteste_gate_passed", false));
    }

    /**
     * Dashes do not count toward the sixteen characters, and the button stays disabled only while
     * a request is pending.
     */
    @Test public void codeMustHaveSixteenLettersOrDigitsAndShowsTheId() throws Exception {
        RetesteGateActivity gate = gate();
        android.widget.EditText code = field(gate, "code");
        Button activate = field(gate, "activate");
        String id = SecureApi.shortId(gate);
        // Without dashes this is 15 letters, one short, so it is refused at once and the button
        // stays enabled.
        code.setText("ABCD-EFGH-IJKL-MNO");
        call(gate, "redeem");
        assertEquals("O código deve ter 16 letras ou números.\nID: " + id, status(gate));
        assertTrue(activate.isEnabled());
        // Without dashes this is 16 letters; lowercase is accepted, so the request is sent and the
        // button disabled.
        code.setText("abcd-efgh-ijkl-mnop");
        call(gate, "redeem");
        assertEquals("Validando código...", status(gate));
        assertFalse(activate.isEnabled());
        // The request fails against the local server, which enables the button again and shows the
        // connection failure with the id.
        await(activate::isEnabled);
        assertEquals("Falha de conexão ou resposta inválida.\nID: " + id, status(gate));
    }

    /**
     * A link must be drawn as a QR code that decodes back to it, start polling, and give way to
     * the code entry when asked.
     */
    @Test public void trustedLinkBecomesQrCodeAndCodeButtonSwitchesBack() throws Exception {
        RetesteGateActivity gate = gate();
        set(gate, "resumed", true);
        call(gate, "showRenewalQr", LINK);
        LinearLayout box = field(gate, "renewalBox");
        // The renewal box holds the QR image as its second child.
        Bitmap qr = ((BitmapDrawable) ((ImageView) box.getChildAt(1)).getDrawable()).getBitmap();
        int n = qr.getWidth();
        // The bitmap is square, so n by n pixels cover it all; ZXing then decodes them to text.
        int[] pixels = new int[n * n];
        qr.getPixels(pixels, 0, n, 0, 0, n, n);
        assertEquals(LINK, new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(n, n, pixels)))).getText());
        // Showing the QR code also starts polling for the renewal.
        assertTrue((Boolean) field(gate, "renewalPolling"));
        // The box's fifth child switches to code entry: the box goes, polling stops, and the renew
        // button offers the QR code again.
        box.getChildAt(4).performClick();
        Button renew = field(gate, "renew");
        assertNull(field(gate, "renewalBox"));
        assertFalse((Boolean) field(gate, "renewalPolling"));
        assertEquals("VOLTAR AO QR CODE", renew.getText().toString());
        // Back to the QR Code: the refusing link service leaves no QR Code, as an untrusted link would.
        renew.performClick();
        await((() -> status(gate).startsWith("Não foi possível preparar a renovação")));
        assertNull(field(gate, "renewalBox"));
    }

    /**
     * A deadline in the past must end polling with an expiry message, and replies from a stopped
     * renewal must not change the screen.
     */
    @Test public void passedDeadlineEndsPollingAndStopDropsLateReplies() throws Exception {
        RetesteGateActivity gate = gate();
        set(gate, "resumed", true);
        call(gate, "showRenewalQr", LINK);
        set(gate, "renewalDeadline", System.currentTimeMillis() - 1);
        call(gate, "pollRenewal");
        assertFalse((Boolean) field(gate, "renewalPolling"));
        assertEquals("GERAR NOVO QR CODE", ((Button) field(gate, "renew")).getText().toString());
        assertTrue(status(gate).startsWith("O link de renovação expirou."));
        // gateRetries is a static map; the gate appearing in it means a retry has been armed.
        Map<?, ?> retries = field(DailyAccessGuard.class, "gateRetries");
        await(() -> retries.containsKey(gate));

        int generation = field(gate, "renewalGeneration");
        call(gate, "startRenewal");
        // Each startRenewal raises the generation by one, for example from g to g + 1.
        assertEquals(generation + 1, (int) field(gate, "renewalGeneration"));
        call(gate, "stopRenewal");
        // Waits up to 20 s for every link worker thread to end, so its reply is already posted
        // when the looper idles.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("RetesteRenewLink")) t.join(20_000);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // The late reply belongs to the stopped renewal, so the status and the disabled button
        // from startRenewal stay.
        assertEquals("Preparando QR Code de renovação...", status(gate));
        assertFalse(((Button) field(gate, "renew")).isEnabled());
    }

    /**
     * A refused check must toast, re-arm its retry each minute, and have its pending retry removed
     * when a new check starts.
     */
    @Test public void refusedCheckToastsRetriesEachMinuteAndNextCheckCancelsRetry() throws Exception {
        RetesteGateActivity gate = gate();
        Map<?, ?> retries = field(DailyAccessGuard.class, "gateRetries");
        // Starting the check after the bootstrap update fails against the local server and arms a
        // retry.
        gate.bootstrapUpdateFinished();
        await(() -> retries.containsKey(gate));
        assertEquals("Servidor indisponível. Uma nova tentativa será feita em breve.",
                ShadowToast.getTextOfLatestToast());
        // Each minute the deferred retry runs the check again, which fails and re-arms it.
        for (int i = 0; i < 2; i++) {
            // The entry before the minute passes is kept, so a new entry object proves the retry
            // ran and re-armed.
            Object before = retries.get(gate);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
            await(() -> retries.get(gate) != null && retries.get(gate) != before);
        }
        // The mirror's notices are refused unsigned, so nothing more is shown.
        await(() -> !ShadowLog.getLogsForTag("NetworkStartup").isEmpty());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // A new check removes the pending retry at once, then arms a fresh one when it fails.
        gate.bootstrapUpdateFinished();
        assertFalse(retries.containsKey(gate));
        await(() -> retries.containsKey(gate));
    }

    /**
     * Only https links on the service host are trusted; a deadline is read as epoch seconds or an
     * offset timestamp, and anything else falls back to 15 minutes.
     */
    @Test public void renewalLinksOnlyHttpsOnTheServiceHostAndTheirDeadlines() {
        assertTrue(RenewalPolicy.isTrustedUrl(LINK));
        // The host is matched without regard to case, and an explicit port 443 is allowed.
        assertTrue(RenewalPolicy.isTrustedUrl("https://API.service.example:443/r"));
        // Refused: plain http, a user part before the host, a longer host that only begins with
        // the service host, and the empty string.
        for (String bad : new String[]{"http://api.service.example/r", "https://user@api.service.example/r",
                "https://api.service.example.evil.example/r", ""}) {
            assertFalse(bad, RenewalPolicy.isTrustedUrl(bad));
        }
        long now = 1_800_000_000_000L;
        // A numeric value counts as seconds: 1800000600 × 1000 = 1_800_000_600_000 ms, whatever
        // now is.
        assertEquals(1_800_000_600_000L, RenewalPolicy.deadline("1800000600", now));
        // An ISO-8601 timestamp with an offset is turned into epoch milliseconds.
        assertEquals(1_767_279_600_000L, RenewalPolicy.deadline("2026-01-01T12:00:00-03:00", now));
        // Empty or unreadable text gives now + 900_000 ms, which is 15 minutes.
        assertEquals(now + 900_000L, RenewalPolicy.deadline("", now));
        assertEquals(now + 900_000L, RenewalPolicy.deadline("amanhã 12h", now));
    }
}
