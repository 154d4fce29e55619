/*
 * Tests the donation campaign overlay on a guest app's screen, started through the engine as the
 * main screen would start it. A campaign comes either from a JSON file named by the campaign.file
 * system property, or straight from LiveCampaignTest's private accept method called by reflection.
 * The screen is read as the texts of its views joined by "|", and LiveCampaignTest.blockBack tells
 * whether the overlay holds Back. LiveCampaignTest's static polling flag and hostId are read or
 * reset by reflection.
 */
package top.drararen.blackbox.compat;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static top.drararen.blackboxa.ScreensSupport.*;

import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valsalio.reteste.secure.SecureApi;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServers;

import top.drararen.blackbox.BlackBoxCore;
import top.drararen.blackbox.app.LauncherActivity;

/** The donation campaign overlay on the engine's guest screens. */
@RunWith(RobolectricTestRunner.class)
public class CampaignOverlayTest {
    /**
     * A Back key press (ACTION_DOWN) given to the guest screen and to blockBack.
     */
    private static final KeyEvent BACK = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

    /**
     * Starts the local servers before each test.
     */
    @Before public void polling() throws Exception {
        StandInServers.start();
        // The poll loop of an earlier test went with its main looper; its flag would stop a new one.
        Field polling = LiveCampaignTest.class.getDeclaredField("polling");
        polling.setAccessible(true);
        polling.set(null, false);
    }

    /** An engine app launched as the main screen does once allowed: launch screen, then guest screen. */
    private static LauncherActivity guestScreen(String app) {
        // Adds the app to the engine for user 0, launches it, and builds the launch screen from
        // the intent that launch started.
        guestApp(app);
        BlackBoxCore.launchApk(app, 0);
        LauncherActivity engine = Robolectric.buildActivity(LauncherActivity.class, nextStarted()).setup().get();
        // Idling lets the launch screen start the guest screen, whose intent builds the second
        // activity.
        shadowOf(Looper.getMainLooper()).idle();
        return Robolectric.buildActivity(LauncherActivity.class, shadowOf(engine).getNextStartedActivity()).setup().get();
    }

    private static String texts(View view) {
        // Depth-first: each TextView adds its text and a "|", so a label is matched as "|Apoie|".
        StringBuilder all = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() + "|" : "");
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            all.append(texts(((ViewGroup) view).getChildAt(i)));
        return all.toString();
    }

    private static String screen(LauncherActivity guest) {
        return texts(guest.getWindow().getDecorView());
    }

    private static JSONObject campaign(String id, String scope, String device, int seconds) throws Exception {
        return new JSONObject().put("active", true).put("campaignId", id).put("title", "Apoie")
                .put("targetScope", scope).put("targetDevice", device).put("remainingSeconds", seconds);
    }

    /**
     * A campaign for this device must cover the guest, count down from its end time, hold Back,
     * and go when the countdown ends.
     */
    @Test public void campaignForThisDeviceCoversTheGuestCountsDownAndHoldsBack() throws Exception {
        // remainingSeconds is 0, yet the countdown shows 59 or 60, so the shown time comes from
        // endsAt, 60 s ahead.
        JSONObject served = campaign("c-device", "device", SecureApi.shortId(RuntimeEnvironment.getApplication()), 0)
                .put("endsAt", System.currentTimeMillis() + 60_000L);
        File file = File.createTempFile("campaign", ".json");
        Files.writeString(file.toPath(), served.toString());
        // The property points at the temp file, which carries the JSON campaign.
        System.setProperty("campaign.file", file.getPath());
        LauncherActivity guest = guestScreen("com.example.guest");
        assertTrue(screen(guest).contains("com.example.guest|"));
        await(() -> screen(guest).contains("Fazer doação PIX"));
        assertTrue(screen(guest).matches(".*\\|Apoie\\|.*\\|Fechando em (59|60)s\\|.*"));
        // Back is consumed while the overlay shows, and the guest is not finished.
        assertTrue(guest.dispatchKeyEvent(BACK));
        assertFalse(guest.isFinishing());
        // When the countdown ends the overlay goes and Back reaches the guest again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertFalse(screen(guest).contains("Fazer doação PIX"));
        assertFalse(LiveCampaignTest.blockBack(guest, BACK));
    }

    /**
     * Wrong device, a 7201 s duration (one past two hours) and the donors scope leave Back free; a
     * device match in another case, the non_donors scope, and exemption decide the rest.
     */
    @Test public void scopeRangeAndExemptionDecideTheOverlay() throws Exception {
        // An empty property keeps a file campaign out of this test.
        System.setProperty("campaign.file", "");
        LauncherActivity guest = guestScreen("com.example.scoped");
        Field host = LiveCampaignTest.class.getDeclaredField("hostId");
        host.setAccessible(true);
        String id = (String) host.get(null);
        // accept takes the campaign, an image, the host id and the current elapsed time; the image
        // is passed as null.
        Method accept = LiveCampaignTest.class.getDeclaredMethod(
                "accept", JSONObject.class, Bitmap.class, String.class, long.class);
        accept.setAccessible(true);
        long now = SystemClock.elapsedRealtime();
        accept.invoke(null, campaign("c-other", "device", "000000000000", 90), null, id, now);
        accept.invoke(null, campaign("c-long", "all", "", 7201), null, id, now);
        accept.invoke(null, campaign("c-scope", "donors", "", 90), null, id, now);
        assertFalse(LiveCampaignTest.blockBack(guest, BACK));
        // The lowercase id still matches the host id, so the device target ignores case.
        accept.invoke(null, campaign("c-case", "device", id.toLowerCase(), 90), null, id, now);
        assertTrue(LiveCampaignTest.blockBack(guest, BACK));
        accept.invoke(null, campaign("c-nd", "non_donors", "", 90), null, id, now);
        // With no image, a placeholder text shows above a countdown starting at 90 s.
        assertTrue(screen(guest).contains("|Imagem indisponível. Use o botão para acessar a página de apoio.|Fechando em 90s|"));
        assertTrue(LiveCampaignTest.blockBack(guest, BACK));
        // The same campaign marked exempt releases Back again.
        accept.invoke(null, campaign("c-nd", "non_donors", "", 90).put("exempt", true), null, id, now);
        assertFalse(LiveCampaignTest.blockBack(guest, BACK));
    }
}
