/*
 * The main screen behind the gate: the access expiry line, the engine's apps and a footer with
 * the add-apps and GMS buttons beside its anchor, sized for TV by FooterSize. An app starts
 * through X, behind the mandatory-update check and the daily access guard.
 */
package top.drararen.blackboxa.view.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.valsalio.reteste.secure.ActionUpdateGate;
import com.valsalio.reteste.secure.DailyAccessGuard;
import com.valsalio.reteste.secure.ExpiryHighlight;
import com.valsalio.reteste.secure.FooterSize;
import com.valsalio.retestev5.R;

import top.drararen.blackbox.BlackBoxCore;
import top.drararen.blackboxa.view.apps.AppsFragment;
import top.drararen.blackboxa.view.base.BaseActivity;

public class MainActivity extends BaseActivity {
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ExpiryHighlight.bind((TextView) findViewById(R.id.expiry_line));
        // A recreated activity gets its fragment back from the saved state.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.apps_container, new AppsFragment()).commit();
        }
        // The anchor also opens the add-apps list: on a TV, FooterSize hides bottom_add_apps.
        View anchor = findViewById(R.id.footer_catalog);
        View.OnClickListener addApps = v -> startActivity(
                new Intent().setClassName(this, "top.drararen.blackboxa.view.list.ListActivity"));
        anchor.setOnClickListener(addApps);
        findViewById(R.id.bottom_add_apps).setOnClickListener(addApps);
        findViewById(R.id.bottom_settings).setOnClickListener(v -> startActivity(
                new Intent().setClassName(this, "top.drararen.blackboxa.view.gms.GmsManagerActivity")));
        FooterSize.install(anchor);
    }

    /**
     * Starts an engine app. The first call hands the launch to the mandatory-update check, which
     * calls X again with its permit; only that call goes on to the daily guard and the engine.
     * The engine's launchApk takes no shortcut or launch flags, so those are only passed through.
     */
    public static void X(Activity activity, String packageName, int userId, Object shortcut,
            int launchType, int launchFlags) {
        if (ActionUpdateGate.virtual(activity, packageName, userId, shortcut, launchType, launchFlags)) return;
        if (!DailyAccessGuard.beforeManagedLaunch(activity)) return;
        BlackBoxCore.launchApk(packageName, userId);
    }
}
