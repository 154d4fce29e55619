/*
 * Makes sure this installation's identity (id and Keystore key, SecureApi.installation) exists
 * before the gate's first check; a failure propagates so the gate does not start without it.
 */
package com.valsalio.reteste.secure;

import android.content.Context;

/** Garante a identidade da instalação antes da primeira consulta. */
public final class UnitvFreeNativeIdentity {
    private UnitvFreeNativeIdentity() {}

    public static void ensure(Context context) throws Exception {
        SecureApi.installation(context.getApplicationContext());
    }
}
