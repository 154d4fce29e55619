/*
 * Hands out the device's operation configuration (the catalog for this device, as UTF-8 bytes)
 * only while DailyLeaseProvider says the daily access allows it.
 */
package com.valsalio.reteste.secure;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import java.nio.charset.StandardCharsets;

/** Configuração de operação, liberada só com o acesso diário válido. */
public final class OperationAccess {
    private OperationAccess() {}

    public static byte[] configuration() throws Exception {
        Context context = SecureApi.appContext();
        Bundle status = context.getContentResolver().call(
                Uri.parse("content://" + DailyLeaseProvider.AUTHORITY), "status", null, null);
        if (status == null || !status.getBoolean("allowed")) {
            throw new SecurityException("Acesso diário não liberado");
        }
        return SecureApi.catalog(context).toString().getBytes(StandardCharsets.UTF_8);
    }
}
