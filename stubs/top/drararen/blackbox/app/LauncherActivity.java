/*
 * Stand-in for the virtual-app engine's launch screen. Started by BlackBoxCore.launchApk with the
 * package and user in extras, it posts TaskRunnable kind 2, whose run calls launch; launch records
 * the start in the app's engine data, makes the package the guest now showing and opens the guest
 * screen (this activity again, naming the package), whose resume, pause and key hooks call
 * LiveCampaignTest as an engine's guest hooks do.
 */
package top.drararen.blackbox.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.TextView;

import app.dispatch.TaskRunnable;

import top.drararen.blackbox.compat.LiveCampaignTest;

public class LauncherActivity extends Activity {
    public static final String EXTRA_PACKAGE = "engine_package";
    public static final String EXTRA_USER = "engine_user";
    private static final String EXTRA_GUEST = "engine_guest";

    private boolean guest;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String packageName = intent.getStringExtra(EXTRA_PACKAGE);
        guest = intent.getBooleanExtra(EXTRA_GUEST, false);
        TextView text = new TextView(this);
        text.setGravity(Gravity.CENTER);
        text.setTextSize(22);
        text.setText(guest ? packageName : "Abrindo " + packageName + "…");
        setContentView(text);
        if (!guest) {
            new Handler(Looper.getMainLooper()).post(
                    new TaskRunnable(this, intent.getIntExtra(EXTRA_USER, 0), intent, 2));
        }
    }

    public static void launch(LauncherActivity activity, Intent intent, int userId) {
        String packageName = intent.getStringExtra(EXTRA_PACKAGE);
        if (activity.isFinishing() || packageName == null) return;
        SharedPreferences engine = activity.getSharedPreferences("blackbox_engine", Context.MODE_PRIVATE);
        String starts = "data/" + userId + "/" + packageName + "/starts";
        engine.edit().putInt(starts, engine.getInt(starts, 0) + 1).commit();
        BActivityThread.appPackageName = packageName;
        activity.startActivity(new Intent(intent).setClass(activity, LauncherActivity.class)
                .putExtra(EXTRA_GUEST, true));
        activity.finish();
    }

    @Override protected void onResume() {
        super.onResume();
        if (guest) LiveCampaignTest.resume(this);
    }

    @Override protected void onPause() {
        if (guest) LiveCampaignTest.pause(this);
        super.onPause();
    }

    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        if (guest && LiveCampaignTest.blockBack(this, event)) return true;
        return super.dispatchKeyEvent(event);
    }
}
