/*
 * Base of the screens behind the gate: each screen's resume and pause reach DailyAccessGuard, so
 * every one of them is watched while it is in front.
 */
package top.drararen.blackboxa.view.base;

import android.app.Activity;

import com.valsalio.reteste.secure.DailyAccessGuard;

public class BaseActivity extends Activity {
    @Override protected void onResume() {
        super.onResume();
        DailyAccessGuard.resume(this);
    }

    @Override protected void onPause() {
        DailyAccessGuard.pause(this);
        super.onPause();
    }
}
