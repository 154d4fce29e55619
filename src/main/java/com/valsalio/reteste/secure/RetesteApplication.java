/*
 * The app's Application, named in the manifest: at each start of any of the app's processes it
 * lets EarlyHomeActivity.prepare enable the HOME entry that this API level uses.
 */
package com.valsalio.reteste.secure;

import android.app.Application;

public final class RetesteApplication extends Application {
    @Override public void onCreate() {
        super.onCreate();
        EarlyHomeActivity.prepare(this);
    }
}
