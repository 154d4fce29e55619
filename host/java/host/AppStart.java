/*
 * The host's part of a start, not a test: starts the app under Robolectric as Android's launcher
 * would, with the stand-ins running, on a phone or, with -Dstart.qualifiers=television, a TV.
 * It launches the manifest's MAIN/LAUNCHER activity, or, like `am start`, the activity named by
 * -Dstart.activity (with -Dstart.extras), lets the main looper run -Dstart.seconds,
 * starts whatever activities and services the app starts on the way, taps the texts of
 * -Dstart.taps in turn on the top screen, with the apps of -Dstart.packages on the device, and
 * prints the texts on screen (activities, dialogs, toasts) and any exception. Each screen is also
 * written as a PNG under target/start/. It asserts nothing.
 */
package host;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.AndroidKeyStoreStandIn;
import standin.StandInServers;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-xhdpi")
public class AppStart {
    private final List<Activity> screens = new ArrayList<>();
    private int toasts;
    private final Deque<String> taps = new ArrayDeque<>();

    @Test public void start() throws Exception {
        StandInServers.start();
        AndroidKeyStoreStandIn.install();
        String qualifiers = System.getProperty("start.qualifiers", "");
        if (!qualifiers.isEmpty()) RuntimeEnvironment.setQualifiers("+" + qualifiers);
        Application app = RuntimeEnvironment.getApplication();
        // Apps installed on the device, as `adb install` leaves them: package,package.
        for (String device : System.getProperty("start.packages", "").split(",")) {
            if (device.isEmpty()) continue;
            PackageInfo info = new PackageInfo();
            info.packageName = device;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = device;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        for (String text : System.getProperty("start.taps", "").split(",")) {
            if (!text.isEmpty()) taps.add(text);
        }
        String name = System.getProperty("start.activity", "");
        Intent intent;
        if (name.isEmpty()) {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(app.getPackageName());
            ResolveInfo launcher = app.getPackageManager().queryIntentActivities(intent, 0).get(0);
            intent.setClassName(app, launcher.activityInfo.name);
        } else intent = new Intent().setClassName(app, name);
        // String extras as `am start --es key value` gives them: key=value,key=value.
        for (String extra : System.getProperty("start.extras", "").split(",")) {
            if (extra.contains("=")) intent.putExtra(extra.substring(0, extra.indexOf('=')),
                    extra.substring(extra.indexOf('=') + 1));
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        launch(intent);
        String given = System.getProperty("start.seconds", "");
        long seconds = given.isEmpty() ? 6 : Long.parseLong(given);
        for (long step = 0; step < seconds * 10; step++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            follow(app);
            tap();
        }
        print();
    }

    /** Taps the next text of -Dstart.taps, once the top screen shows it, as a finger would. */
    private void tap() {
        if (taps.isEmpty()) return;
        Activity top = null;
        for (Activity screen : screens) if (!screen.isFinishing()) top = screen;
        if (top == null) return;
        Object target = find(top.getWindow().getDecorView(), taps.peek());
        while (target instanceof View && !((View) target).isClickable()) {
            target = ((View) target).getParent();
        }
        if (!(target instanceof View)) return;
        System.out.println("[tap] " + taps.poll());
        ((View) target).performClick();
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (!(view instanceof ViewGroup)) return null;
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            View found = find(group.getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Starts what the app asked Android to start: activities and services. */
    private void follow(Application app) throws Exception {
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
        }
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            if (next.getComponent() == null) {
                System.out.println("[intent] " + next);
            } else launch(next);
        }
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            System.out.println("[service] " + next.getComponent().getClassName());
            try {
                Class<? extends Service> type = Class.forName(next.getComponent().getClassName())
                        .asSubclass(Service.class);
                Robolectric.buildService(type, next).create().startCommand(0, 1);
            } catch (Throwable thrown) { report(thrown); }
        }
    }

    private void launch(Intent intent) {
        String name = intent.getComponent().getClassName();
        System.out.println("[start] " + name);
        try {
            Class<? extends Activity> type = Class.forName(name).asSubclass(Activity.class);
            screens.add(Robolectric.buildActivity(type, intent).setup()
                    .windowFocusChanged(true).get());
        } catch (Throwable thrown) { report(thrown); }
    }

    private void report(Throwable thrown) {
        System.out.println("[exception] " + thrown);
        for (Throwable cause = thrown.getCause(); cause != null; cause = cause.getCause())
            System.out.println("[cause] " + cause);
    }

    private void print() throws Exception {
        File dir = new File("target/start");
        dir.mkdirs();
        for (int i = 0; i < screens.size(); i++) {
            Activity screen = screens.get(i);
            System.out.println("== " + screen.getClass().getName()
                    + (screen.isFinishing() ? " (finished)" : ""));
            View root = screen.getWindow().getDecorView();
            texts(root);
            File png = new File(dir, (i + 1) + "-" + screen.getClass().getSimpleName() + ".png");
            shot(root, png);
            System.out.println("[png] " + png.getPath());
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (!dialog.isShowing()) continue;
            System.out.println("== dialog");
            texts(dialog.getWindow().getDecorView());
        }
    }

    private static void texts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText().toString().replace("\n", " / "));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) texts(group.getChildAt(i));
        }
    }

    private static void shot(View root, File file) throws Exception {
        int width = Math.max(1, root.getWidth()), height = Math.max(1, root.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The window's own alpha, as a screen shows it (View.draw leaves it to the parent).
        canvas.saveLayerAlpha(0, 0, width, height, Math.round(root.getAlpha() * 255));
        root.draw(canvas);
        canvas.restore();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
