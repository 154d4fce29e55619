/*
 * The gate's target once access is confirmed: opens the main screen and leaves the back stack.
 */
package top.drararen.blackboxa.view.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class LauncherActivity extends Activity {
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
