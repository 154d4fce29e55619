package top.drararen.blackboxa;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.valsalio.reteste.secure.ActionUpdateGate;
import com.valsalio.reteste.secure.DailyLeaseProvider;
import com.valsalio.retestev5.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSystemClock;

import top.drararen.blackbox.BlackBoxCore;

/** Shared steps of the screens' tests: the replay behind the update check, an allowed lease, a guest app. */
public final class ScreensSupport {
    private ScreensSupport() {}

    /** Runs the action as ActionUpdateGate's replay does once its check passed: with its permit set. */
    @SuppressWarnings("unchecked")
    public static void permitted(Runnable action) throws Exception {
        Field field = ActionUpdateGate.class.getDeclaredField("PERMIT");
        field.setAccessible(true);
        ThreadLocal<Boolean> permit = (ThreadLocal<Boolean>) field.get(null);
        permit.set(Boolean.TRUE);
        try { action.run(); } finally { permit.remove(); }
    }

    /** A signed daily lease, active for an hour, handed to the provider as a verified one would be. */
    public static void allowDailyAccess() throws Exception {
        long now = System.currentTimeMillis();
        Method record = DailyLeaseProvider.class.getDeclaredMethod("record", String.class, JSONObject.class);
        record.setAccessible(true);
        record.invoke(null, "{}", new JSONObject().put("ok", true).put("state", "active")
                .put("server_time_ms", now).put("daily_due_at_ms", now + 3_600_000L)
                .put("expires_at_ms", now + 30L * 86_400_000L));
    }

    /** A device app, added to the engine for user 0. */
    public static String guestApp(String packageName) {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        pm.installPackage(info);
        if (!BlackBoxCore.installPackage(packageName, 0)) fail("engine refused " + packageName);
        return packageName;
    }

    /** Forgets the activities started so far, past the gate's 2.5 s repeat guard. */
    public static void clearStarted() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        while (app.getNextStartedActivity() != null) { }
        ShadowSystemClock.advanceBy(java.time.Duration.ofDays(1));
    }

    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The main screen's list of cards. */
    public static RecyclerView cards(Activity main) {
        return (RecyclerView) ((ViewGroup) main.getFragmentManager()
                .findFragmentById(R.id.apps_container).getView()).getChildAt(0);
    }

    /** Runs the main looper until the condition holds (background work reports there). */
    public static void await(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(50);
        }
        fail("condition not reached");
    }
}
