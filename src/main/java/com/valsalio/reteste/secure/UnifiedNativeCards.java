/*
 * The actions of a card for an app installed on the device itself (outside the engine), run by
 * ActionUpdateGate.nativeCard after its check. The card is the app's package name.
 */
package com.valsalio.reteste.secure;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

/** Abre um app do aparelho ou a tela de informações dele. */
public final class UnifiedNativeCards {
    public static final int OPEN = 0;
    public static final int INFO = 1;

    private UnifiedNativeCards() {}

    /** OPEN starts the app's launcher entry (its app info when it has none); INFO its app info. */
    public static void handle(Object card, View view, Object helper, int action) {
        Context context = view.getContext();
        String packageName = String.valueOf(card);
        PackageManager pm = context.getPackageManager();
        Intent intent = null;
        if (action == OPEN) {
            intent = pm.getLaunchIntentForPackage(packageName);
            if (intent == null) intent = pm.getLeanbackLaunchIntentForPackage(packageName);
        }
        if (intent == null) {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", packageName, null));
        }
        try {
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception exception) {
            Log.w("RetesteNativeCards", "Cannot open " + packageName, exception);
            Toast.makeText(context, "Não foi possível abrir o aplicativo.", Toast.LENGTH_LONG).show();
        }
    }
}
