/*
 * Exercises MainActivity under Robolectric: the expiry line read from the reteste_access
 * preferences, the footer on TV and on phone, launching, resetting and listing guest apps, and a
 * native TV app's card. Helpers imported from ScreensSupport set up guest apps, find the cards
 * list and run clicks, and main() builds the activity and idles the looper so its posted loading
 * has run before any card is read. Several tests chain taps, dialog answers and background work,
 * and they idle or await between steps.
 */
package top.drararen.blackboxa.view.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static top.drararen.blackboxa.ScreensSupport.*;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valsalio.reteste.secure.CardRetestePositive;
import com.valsalio.reteste.secure.ExpiryHighlight;
import com.valsalio.retestev5.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import model.AppInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import top.drararen.blackbox.app.BActivityThread;
import top.drararen.blackbox.app.LauncherActivity;
import top.drararen.blackboxa.app.VirtualAppUpdateService;
import top.drararen.blackboxa.view.apps.AppsFragment;
import top.drararen.blackboxa.view.list.ListActivity;

/** The expiry line, TV footer, launch, reset, native card and an added app's card on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * One day in milliseconds, used to place expiry times relative to now.
     */
    private static final long DAY = 86_400_000L;

    private static MainActivity main() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /**
     * True only for text carrying at least one ForegroundColorSpan, which is how the tests detect
     * the highlight.
     */
    private static boolean highlighted(CharSequence text) {
        return text instanceof Spanned
                && ((Spanned) text).getSpans(0, text.length(), ForegroundColorSpan.class).length > 0;
    }

    @Test public void expiryLineShowsClientAndDateAndFollowsTheLicence() {
        // An expiry two days ahead falls inside the last three days, so the line starts out
        // highlighted.
        long expires = System.currentTimeMillis() + 2 * DAY;
        RuntimeEnvironment.getApplication().getSharedPreferences("reteste_access", Context.MODE_PRIVATE)
                .edit().putString("client_name", "Ana").putLong("expires_at_ms", expires).commit();
        TextView line = main().findViewById(R.id.expiry_line);
        // The expected date is formatted as dd/MM/yyyy in the pt-BR locale.
        String date = new SimpleDateFormat("dd/MM/yyyy", new Locale("pt", "BR")).format(new Date(expires));
        assertEquals("Ana  •  Acesso até " + date, line.getText().toString());
        assertTrue(highlighted(line.getText()));
        // A renewed licence is shown at once, no longer highlighted.
        line.getContext().getSharedPreferences("reteste_access", Context.MODE_PRIVATE)
                .edit().putLong("expires_at_ms", expires + 30 * DAY).commit();
        // Idling lets the preference change reach the line, and 32 days ahead is outside the
        // three-day window.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(highlighted(line.getText()));
    }

    @Test public void formatHighlightsTheLastThreeDaysAndNamesIndefiniteAccess() {
        long end = 1_000_000_000_000L;
        // Now at exactly three days before the end is highlighted, and so is a now already past
        // the end. One millisecond more than three days before the end is not.
        assertTrue(highlighted(ExpiryHighlight.format("", end, end - 3 * DAY, false)));
        assertTrue(highlighted(ExpiryHighlight.format("", end, end + DAY, false)));
        assertFalse(highlighted(ExpiryHighlight.format("", end, end - 3 * DAY - 1, false)));
        // An end of 0 shows a placeholder date, and true in the last argument shows indefinite
        // access after the client name.
        assertEquals("Acesso até --/--/----", ExpiryHighlight.format("", 0L, end, false).toString());
        assertEquals("Ana  •  Acesso indeterminado", ExpiryHighlight.format("Ana", end, end, true).toString());
    }

    @Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
    @Test public void tvFooterPairsAnchorAndSettingsCentred() {
        MainActivity main = main();
        ViewGroup footer = main.findViewById(R.id.footer);
        View anchor = main.findViewById(R.id.footer_catalog), settings = main.findViewById(R.id.bottom_settings);
        // On TV the add-apps button is hidden, leaving the catalog anchor and settings as the
        // footer's pair.
        assertEquals(View.GONE, main.findViewById(R.id.bottom_add_apps).getVisibility());
        // 960 px, padding 8 + 8, gap 40: each button min(360, 452) = 360, starting at (960 - 760) / 2.
        assertFooter(anchor, settings, 360, 100);
        // A narrower room halves what is left: (960 - 600 - 40) / 2 = 160, starting at 300.
        footer.setPadding(300, 0, 300, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertFooter(anchor, settings, 160, 300);
    }

    /**
     * Checks that both buttons share one width and that settings starts one width plus the 40 px
     * gap after the anchor; with 360 and 100, that puts settings at 500. Positions add
     * translationX, so centring done by translation counts.
     */
    private static void assertFooter(View anchor, View settings, int width, int start) {
        assertEquals(width, anchor.getLayoutParams().width);
        assertEquals(width, settings.getLayoutParams().width);
        assertEquals(start, anchor.getLeft() + anchor.getTranslationX(), .5f);
        assertEquals(start + width + 40, settings.getLeft() + settings.getTranslationX(), .5f);
    }

    /**
     * Without the TV qualifiers the footer is untouched: add-apps stays visible and the catalog
     * keeps WRAP_CONTENT.
     */
    @Test public void phoneFooterIsLeftAsLaidOut() {
        MainActivity main = main();
        assertEquals(View.VISIBLE, main.findViewById(R.id.bottom_add_apps).getVisibility());
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, main.findViewById(R.id.footer_catalog).getLayoutParams().width);
    }

    @Test public void tappedAppStartsBehindTheDailyGuardInTheEngine() throws Exception {
        // The returned name is both the first card's text and, as the last assertion shows, the
        // package the engine runs.
        String app = guestApp("com.example.guest");
        View card = cards(main()).findViewHolderForAdapterPosition(0).itemView;
        assertEquals(app, ((TextView) card).getText().toString());
        clearStarted();
        // The replay of the update check: without daily access the gate opens instead.
        permitted(card::performClick);
        assertEquals("com.valsalio.reteste.secure.RetesteGateActivity", nextStarted().getComponent().getClassName());
        // Once daily access is allowed, the same tap starts the intent that LauncherActivity is
        // built from below.
        allowDailyAccess();
        permitted(card::performClick);
        // The engine's launch screen hands over through TaskRunnable 2 to the guest screen.
        LauncherActivity engine = Robolectric.buildActivity(LauncherActivity.class, nextStarted()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The guest package travels in EXTRA_PACKAGE and becomes BActivityThread's app package.
        assertEquals(app, shadowOf(engine).getNextStartedActivity().getStringExtra(LauncherActivity.EXTRA_PACKAGE));
        assertEquals(app, BActivityThread.getAppPackageName());
    }

    /**
     * The card's text at a position, read from its item view, which is a TextView.
     */
    private static String card(MainActivity main, int position) {
        return ((TextView) cards(main).findViewHolderForAdapterPosition(position).itemView).getText().toString();
    }

    /** The app's data in the engine stand-in, as a first start leaves it. */
    private static SharedPreferences engineData(String app) {
        SharedPreferences engine = RuntimeEnvironment.getApplication()
                .getSharedPreferences("blackbox_engine", Context.MODE_PRIVATE);
        // A starts count of 1 under data/0/<app>/starts marks a first start, and its removal is
        // how the tests see the app's data cleared.
        engine.edit().putInt("data/0/" + app + "/starts", 1).commit();
        return engine;
    }

    /**
     * The second child of the cards' parent: the progress view, hidden after a finished reset and
     * still visible when no reset work runs.
     */
    private static View progress(MainActivity main) {
        return ((ViewGroup) cards(main).getParent()).getChildAt(1);
    }

    @Test public void confirmedResetMarksTheCardThenClearsTheAppData() throws Exception {
        String app = guestApp("com.example.reset");
        SharedPreferences engine = engineData(app);
        MainActivity main = main();
        // A long press opens the reset confirmation dialog.
        cards(main).findViewHolderForAdapterPosition(0).itemView.performLongClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        shadowOf(Looper.getMainLooper()).idle();
        // The replay of the update check runs the positive answer; the work then runs off the main thread.
        permitted(() -> {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // runOneTask runs just one queued task, so the "Redefinindo…" mark can be checked
            // before the background work finishes.
            shadowOf(Looper.getMainLooper()).runOneTask();
        });
        assertEquals(app + "  •  Redefinindo…", card(main, 0));
        // Waits for both conditions: the data key removed and the card back to showing just the
        // name.
        await(() -> !engine.contains("data/0/" + app + "/starts") && card(main, 0).equals(app));
        assertEquals(View.GONE, progress(main).getVisibility());
    }

    @Test public void resetWithoutHostOnlyReloadsTheMarkedCard() throws Exception {
        String app = guestApp("com.example.nohost");
        SharedPreferences engine = engineData(app);
        MainActivity main = main();
        AppsFragment apps = (AppsFragment) main.getFragmentManager().findFragmentById(R.id.apps_container);
        // With workHost null, the card still gets the "Redefinindo…" mark and the progress shows,
        // but the engine data key stays.
        apps.workHost = null;
        permitted(() -> new CardRetestePositive(apps, new AppInfo(app)).e(null));
        assertEquals(app + "  •  Redefinindo…", card(main, 0));
        assertEquals(View.VISIBLE, progress(main).getVisibility());
        assertTrue(engine.contains("data/0/" + app + "/starts"));
    }

    @Test public void appAddedFromTheListShowsWhenItsUpdateEnds() throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.novo";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        MainActivity main = main();
        // Tapping the list's first row starts the update service, which the test then builds from
        // that intent and runs with startCommand. The main screen's cards must then grow to one.
        ListActivity list = Robolectric.buildActivity(ListActivity.class).setup().get();
        ((RecyclerView) list.findViewById(R.id.list_items)).findViewHolderForAdapterPosition(0).itemView.performClick();
        Robolectric.buildService(VirtualAppUpdateService.class, shadowOf(list).getNextStartedService())
                .create().startCommand(0, 1);
        await(() -> cards(main).getAdapter().getItemCount() == 1);
    }

    @Config(qualifiers = "television")
    @Test public void nativeCardOpensTheDeviceAppOrItsInfo() throws Exception {
        ComponentName tvApp = new ComponentName("com.example.tv", "com.example.tv.Main");
        // The app is registered with a leanback launcher filter, and the TV main screen shows it
        // as a card ending in "aparelho".
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(tvApp);
        IntentFilter leanback = new IntentFilter(Intent.ACTION_MAIN);
        leanback.addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(tvApp, leanback);
        MainActivity main = main();
        View card = cards(main).findViewHolderForAdapterPosition(0).itemView;
        assertTrue(card(main, 0).endsWith("aparelho"));
        clearStarted();
        // A tap starts the app's own activity, while a long press opens its application details
        // settings for package:com.example.tv.
        permitted(card::performClick);
        assertEquals(tvApp, nextStarted().getComponent());
        permitted(card::performLongClick);
        Intent info = nextStarted();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, info.getAction());
        assertEquals("package:com.example.tv", info.getDataString());
    }
}
