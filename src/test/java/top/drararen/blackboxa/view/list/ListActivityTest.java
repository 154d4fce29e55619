/*
 * Checks ListActivity's add-apps list under Robolectric. Packages are registered in the shadow
 * package manager, and the list is opened once its adapter reaches an expected row count. Each tap
 * is then judged by the toast or the service intent it causes. The Play-link tests wait for an
 * asynchronous outcome, a warning log or a toast, by polling the main looper through await.
 */
package top.drararen.blackboxa.view.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.util.Log;

import androidx.recyclerview.widget.RecyclerView;

import com.valsalio.retestev5.R;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServers;
import top.drararen.blackbox.BlackBoxCore;
import top.drararen.blackboxa.app.VirtualAppUpdateService;

/** The add-apps list taps and the Play handoff from the list's button. */
@RunWith(RobolectricTestRunner.class)
public class ListActivityTest {
    /**
     * Polls done and idles the main looper between checks, so work posted from background threads
     * gets to run. It fails with "timed out" once 20 seconds have passed, and it sleeps 20 ms per
     * round.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000L;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Registers a package in the shadow package manager, so the list sees it on the device with
     * the given label and versionCode.
     */
    private static void install(String packageName, String label, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** The list with its online row in place (the online catalog is unavailable here). */
    private static ListActivity open(int rows) throws InterruptedException {
        ListActivity list = Robolectric.buildActivity(ListActivity.class).setup().get();
        RecyclerView items = list.findViewById(R.id.list_items);
        // The row count serves as the wait condition because the list fills asynchronously, and
        // rows counts the online row too.
        await(() -> items.getAdapter().getItemCount() == rows);
        return list;
    }

    @Test
    public void tapsActByTheRowSource() throws Exception {
        install("com.example.video", "Vídeo", 1);
        install("com.example.notas", "Notas", 1);
        assertTrue(BlackBoxCore.installPackage("com.example.video", 0));
        // Three rows come out: position 0 answers "already added", so it holds com.example.video,
        // which was installed in the engine just above; position 1 is com.example.notas; position
        // 2 is the online row.
        ListActivity list = open(3);
        RecyclerView items = list.findViewById(R.id.list_items);

        items.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals(list.getString(R.string.application_already_added), ShadowToast.getTextOfLatestToast());
        items.findViewHolderForAdapterPosition(2).itemView.performClick();
        assertEquals(list.getString(R.string.catalog_online_unavailable), ShadowToast.getTextOfLatestToast());

        // Tapping an app not yet added hands its package and user 0 to VirtualAppUpdateService
        // instead of adding it directly.
        items.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent started = shadowOf(list).getNextStartedService();
        assertEquals(VirtualAppUpdateService.class.getName(), started.getComponent().getClassName());
        assertEquals("com.example.notas", started.getStringExtra(VirtualAppUpdateService.EXTRA_SOURCE));
        assertEquals(0, started.getIntExtra(VirtualAppUpdateService.EXTRA_USER, -1));
    }

    @Test
    public void refusedPlayHandoffIsLoggedAndStartsNothing() throws Exception {
        // StandInServers is started before the tap, and the test expects the handoff to end in a
        // warning log and no started activity.
        StandInServers.start();
        install("com.btvplus.mcdev", "ReTeste Play", 8);
        // Two rows appear here: the Play package and the online row.
        ListActivity list = open(2);
        list.findViewById(R.id.list_play_link).performClick();
        // The handoff answers off the main thread, so the test waits until the first log under its
        // tag appears.
        await(() -> !ShadowLog.getLogsForTag("RetestePlayHandoff").isEmpty());
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("RetestePlayHandoff");
        assertEquals(Log.WARN, logs.get(0).type);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void tooOldPlayGetsTheToast() throws Exception {
        // With versionCode 7, one below the 8 used in the previous test, the tap ends in the toast
        // asking for an update.
        install("com.btvplus.mcdev", "ReTeste Play", 7);
        ListActivity list = open(2);
        list.findViewById(R.id.list_play_link).performClick();
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Atualize o ReTeste Play"));
    }
}
