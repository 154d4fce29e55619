/*
 * Shows a minimal full-screen screen that waits until the Android user is unlocked and the window
 * has focus, then opens RetesteGateActivity once. onResume and onNewIntent schedule poll on the
 * main-thread handler, and poll reschedules itself every 250 ms while it waits. onPause, onDestroy
 * and a successful launch stop the polling. component and prepare choose which entry component is
 * enabled on API 24 and 25.
 */
package com.valsalio.reteste.secure;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.UserManager;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class EarlyHomeActivity extends Activity {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TextView status;
    private Button open;
    private boolean launched;
    private boolean resumed;

    private final Runnable tick = this::poll;

    /**
     * API 24 and 25 use LegacyHomeEntry and every other level uses HomeEntry; prepare relies on
     * this to enable the right one.
     */
    public static String component() {
        return Build.VERSION.SDK_INT >= 24 && Build.VERSION.SDK_INT <= 25
                ? "com.valsalio.reteste.secure.LegacyHomeEntry"
                : "com.valsalio.reteste.secure.HomeEntry";
    }

    public static void prepare(Context context) {
        // Outside API 24–25 component states are left as they are; DONT_KILL_APP keeps the running
        // process alive while components are toggled.
        if (Build.VERSION.SDK_INT < 24 || Build.VERSION.SDK_INT > 25) return;
        PackageManager pm = context.getPackageManager();
        pm.setComponentEnabledSetting(new ComponentName(context, component()),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        pm.setComponentEnabledSetting(
                new ComponentName(context, "com.valsalio.reteste.secure.HomeEntry"),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    private boolean unlocked() {
        // Before API 24 there is no locked state to wait for, so the user counts as unlocked; a
        // failure from UserManager counts as locked, and poll keeps waiting.
        if (Build.VERSION.SDK_INT < 24) return true;
        try {
            return ((UserManager) getSystemService(USER_SERVICE)).isUserUnlocked();
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(0xFF0B1219);
        root.setPadding(32, 32, 32, 32);

        TextView title = new TextView(this);
        title.setText("reTeste");
        title.setTextColor(0xFFFF943F);
        title.setTextSize(38f);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        root.addView(title);

        status = new TextView(this);
        status.setText("Preparando a tela inicial…");
        status.setTextColor(Color.WHITE);
        status.setTextSize(18f);
        status.setPadding(0, 20, 0, 24);
        root.addView(status);

        open = new Button(this);
        open.setText("Abrir ReTeste");
        open.setEnabled(false);
        // The button clears launched and polls at once, so it reopens the gate even after an
        // earlier launch.
        open.setOnClickListener(v -> {
            launched = false;
            poll();
        });
        root.addView(open);
        setContentView(root);

        // Start with the window fully transparent, then fade it in.
        getWindow().getDecorView().setAlpha(0f);
        getWindow().getDecorView().animate().alpha(1f).setDuration(250L);
        Log.i("RetesteEarlyHome", "HOME created; userUnlocked=" + unlocked()
                + " lightweightProcess=" + EarlyHomeProcess.isBootProcess());
    }

    private void poll() {
        // Clearing any queued tick first keeps at most one pending poll, however many callers post
        // it.
        handler.removeCallbacks(tick);
        if (!resumed || isFinishing()) return;
        if (!unlocked()) {
            status.setText("Aguardando o Android iniciar…");
            open.setEnabled(false);
            handler.postDelayed(tick, 250L);
            return;
        }
        open.setEnabled(true);
        status.setText("Iniciando ReTeste…");
        // A launch waits for window focus; once launched is set, polling stops until the button, a
        // new intent or a failed start clears it.
        if (launched || !hasWindowFocus()) {
            if (!launched) handler.postDelayed(tick, 250L);
            return;
        }
        try {
            launched = true;
            startActivity(new Intent().setClassName(
                    getPackageName(), "com.valsalio.reteste.secure.RetesteGateActivity"));
            Log.i("RetesteEarlyHome", "User ready; opening normal license gate");
        } catch (RuntimeException error) {
            // On failure the flag is cleared so the button can retry; no tick is queued, so a
            // retry waits for the button, a new intent or the next resume.
            launched = false;
            status.setText("Não foi possível abrir. Tente novamente.");
            Log.e("RetesteEarlyHome", "License gate launch failed", error);
        }
    }

    @Override protected void onResume() {
        super.onResume();
        resumed = true;
        handler.post(tick);
    }

    @Override protected void onPause() {
        resumed = false;
        handler.removeCallbacks(tick);
        super.onPause();
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // Each new intent re-arms the launch so the gate opens again.
        launched = false;
        if (resumed) handler.post(tick);
    }

    @Override protected void onDestroy() {
        handler.removeCallbacks(tick);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back is ignored on this screen.
    }
}
