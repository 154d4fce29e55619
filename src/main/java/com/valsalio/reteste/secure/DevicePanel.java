/*
 * When this app is the device's home screen, the gate is the only way out to the system, so a
 * button to Android's network settings is added to it. isDefaultHome asks the package manager
 * whether HOME resolves to this app.
 */
package com.valsalio.reteste.secure;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.provider.Settings;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

/** Acesso às configurações do Android quando o app é a tela inicial. */
public final class DevicePanel {
    private DevicePanel() {}

    public static boolean isDefaultHome(Context context) {
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        ResolveInfo info = context.getPackageManager()
                .resolveActivity(home, PackageManager.MATCH_DEFAULT_ONLY);
        return info != null && info.activityInfo != null
                && context.getPackageName().equals(info.activityInfo.packageName);
    }

    /** Adds the settings button to the gate's root layout, bottom right. */
    public static void installGate(Activity activity) {
        if (!isDefaultHome(activity)) return;
        ViewGroup content = activity.findViewById(android.R.id.content);
        if (content == null || content.getChildCount() == 0
                || !(content.getChildAt(0) instanceof FrameLayout)) return;
        Button settings = new Button(activity);
        settings.setText("Configurações de rede");
        settings.setTextColor(Color.WHITE);
        settings.setBackgroundColor(Color.rgb(43, 47, 56));
        settings.setFocusable(true);
        settings.setOnClickListener(v -> {
            try {
                activity.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
            } catch (RuntimeException noNetworkScreen) {
                activity.startActivity(new Intent(Settings.ACTION_SETTINGS));
            }
        });
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.END);
        int margin = (int) (16 * activity.getResources().getDisplayMetrics().density);
        params.setMargins(margin, margin, margin, margin);
        ((FrameLayout) content.getChildAt(0)).addView(settings, params);
    }
}
