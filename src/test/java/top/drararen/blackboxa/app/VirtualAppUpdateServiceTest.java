/*
 * Tests the update service and the automatic reclone clock. run starts the service, waits up to 20
 * s for it to stop itself, then idles the main looper so its toast can be read, and checks that it
 * stopped with its own start id after broadcasting ACTION_FINISHED. The clock tests call
 * AutomaticRecloneBootstrap.ensure with a Plan and read back what it stored for each package and
 * user through BoxSpaceCompatibilityProfile. The stored hours come from the
 * reteste_auto_intervals_v2 preferences, under keys of the form "userId:package".
 */
package top.drararen.blackboxa.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import app.dispatch.TaskRunnable;

import com.valsalio.reteste.secure.AutomaticRecloneBootstrap;
import com.valsalio.retestev5.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import top.drararen.blackbox.BlackBoxCore;
import top.drararen.blackbox.compat.BoxSpaceCompatibilityProfile;
import top.drararen.blackbox.compat.BoxSpaceCompatibilityProfile.AutomaticRecloneState;

/** The update service and the automatic reclone clock. */
@RunWith(RobolectricTestRunner.class)
public class VirtualAppUpdateServiceTest {
    /**
     * One hour in milliseconds, for working out due times.
     */
    private static final long HOUR = 3_600_000L;
    private static final String APP = "com.example.notas";
    private static final String PROTECTED = "com.valsalio.retestev5.action.PROTECTED_SYSTEM_UPDATE";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The two values handed to ensure; the tests show the due time is a plus the interval, and
     * that b = 0 stores nothing.
     */
    public static final class Plan {
        public final long a;
        public final long b;
        Plan(long a, long b) { this.a = a; this.b = b; }
    }

    /** A failure whose own report fails: its message can't be read. */
    public static final class UnreportableService extends VirtualAppUpdateService {
        @Override public void runUpdate(Intent intent) {
            throw new IllegalStateException() {
                @Override public String getMessage() { throw new UnsupportedOperationException(); }
            };
        }
    }

    /**
     * The action may be null, which the tests use for a plain update.
     */
    private static Intent update(String action, String source) {
        return new Intent(action).putExtra(VirtualAppUpdateService.EXTRA_SOURCE, source);
    }

    /** Starts the service and checks that it finished and stopped itself, then gives its toast. */
    private String run(Intent intent, int startId) throws InterruptedException {
        // Clearing toasts and broadcasts first makes the latest toast and the first broadcast
        // belong to this run.
        ShadowToast.reset();
        shadowOf(app).clearBroadcastIntents();
        VirtualAppUpdateService service = Robolectric.buildService(VirtualAppUpdateService.class, intent)
                .create().startCommand(0, startId).get();
        long end = System.currentTimeMillis() + 20_000L;
        // The update finishes off the main thread, so this polls every 20 ms for up to 20 s.
        while (!shadowOf(service).isStoppedBySelf()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertFinished(service, startId);
        // Returns null when the run showed no toast, as a successful update does.
        return ShadowToast.getTextOfLatestToast();
    }

    private void assertFinished(VirtualAppUpdateService service, int startId) {
        // The service must stop itself with the start id it was given, and ACTION_FINISHED must be
        // the first broadcast.
        assertEquals(startId, shadowOf(service).getStopSelfId());
        assertEquals(VirtualAppUpdateService.ACTION_FINISHED,
                shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    private static AutomaticRecloneState clock(String packageName, int userId) {
        return BoxSpaceCompatibilityProfile.automaticRecloneStateForPackage(packageName, userId);
    }

    @Test
    public void updateAddsTheAppAndStartsItsClock() throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = APP;
        shadowOf(app.getPackageManager()).installPackage(info);
        // The package is installed on the device, so a plain update shows no toast and adds it to
        // the engine.
        assertNull(run(update(null, APP), 3));
        assertTrue(BlackBoxCore.isInstalled(APP, 0));
        AutomaticRecloneState state = clock(APP, 0);
        assertTrue(state.valid);
        assertEquals("mobile", state.profile);
        // The mobile profile spans 72 hours: dueAt − startedAt = 72 × 3_600_000 = 259_200_000 ms.
        assertEquals(72 * HOUR, state.dueAt - state.startedAt);
    }

    @Test
    public void failuresAreReportedThenFinished() throws Exception {
        // A protected update for a missing package gets its own message; a protected one with no
        // source, or a plain one for a missing package, gets the general failure.
        assertEquals(app.getString(R.string.virtual_update_protected_runtime),
                run(update(PROTECTED, "com.example.ausente"), 4));
        assertEquals(app.getString(R.string.virtual_update_failed), run(update(PROTECTED, null), 5));
        assertEquals(app.getString(R.string.virtual_update_failed), run(update(null, "com.example.ausente"), 6));

        shadowOf(app).clearBroadcastIntents();
        VirtualAppUpdateService broken = Robolectric.buildService(UnreportableService.class).create().get();
        // Run straight on the task, the exception from getMessage escapes, yet the service is
        // still finished with start id 7.
        assertThrows(UnsupportedOperationException.class,
                () -> new TaskRunnable(update(null, APP), 7, broken, 1).run());
        assertFinished(broken, 7);
    }

    @Test
    public void clockStartsOncePerProfileWithItsHours() {
        // The first call sets the due time to 1_000_000 + 72 hours.
        AutomaticRecloneBootstrap.ensure(app, APP, 0, "mobile", new Plan(1_000_000L, 2_000_000L));
        assertEquals(1_000_000L + 72 * HOUR, clock(APP, 0).dueAt);
        // The same profile again leaves the clock as it was.
        AutomaticRecloneBootstrap.ensure(app, APP, 0, "mobile", new Plan(5_000_000L, 5_000_000L));
        assertEquals(1_000_000L + 72 * HOUR, clock(APP, 0).dueAt);

        // Stored hours: 168 for user 0 and 24 for user 1, under "userId:package" keys.
        app.getSharedPreferences("reteste_auto_intervals_v2", 0).edit()
                .putLong("0:" + APP, 168L).putLong("1:" + APP, 24L).commit();
        // Changing the profile restarts the clock with the stored hours: 5_000_000 + 168 ×
        // 3_600_000 = 609_800_000.
        AutomaticRecloneBootstrap.ensure(app, APP, 0, "tv", new Plan(5_000_000L, 5_000_000L));
        assertEquals("tv", clock(APP, 0).profile);
        assertEquals(5_000_000L + 168 * HOUR, clock(APP, 0).dueAt);
        AutomaticRecloneBootstrap.ensure(app, APP, 1, "tv", new Plan(5_000_000L, 5_000_000L));
        // User 1 keeps the 72-hour span even though 24 is stored for it.
        assertEquals(5_000_000L + 72 * HOUR, clock(APP, 1).dueAt);
    }

    @Test
    public void clockExclusionsAndOverflowStoreNothing() {
        // The listed package, an empty profile, a null plan and b = 0 each store no clock.
        AutomaticRecloneBootstrap.ensure(app, "com.btvplus.mcdev", 0, "mobile", new Plan(1_000L, 1_000L));
        AutomaticRecloneBootstrap.ensure(app, APP, 0, "", new Plan(1_000L, 1_000L));
        AutomaticRecloneBootstrap.ensure(app, APP, 0, "mobile", null);
        AutomaticRecloneBootstrap.ensure(app, APP, 0, "mobile", new Plan(1_000L, 0L));
        assertNull(clock("com.btvplus.mcdev", 0));
        assertNull(clock(APP, 0));

        // A start one hour below Long.MAX_VALUE plus 72 hours overflows, so nothing is stored and
        // an ArithmeticException is logged under the AutomaticReclone tag.
        AutomaticRecloneBootstrap.ensure(app, APP, 0, "mobile", new Plan(Long.MAX_VALUE - HOUR, 1_000L));
        assertNull(clock(APP, 0));
        assertTrue(ShadowLog.getLogsForTag("AutomaticReclone").get(0).throwable instanceof ArithmeticException);
    }
}
