/*
 * The mobile (non-TV) home keeps its footer as laid out; FooterSize sizes only the TV one.
 */
package com.valsalio.reteste.secure;

import android.view.View;

/** Identifica o rodapé da tela inicial em celulares. */
public final class MobileHome {
    private MobileHome() {}

    /** A null view is no footer; FooterSize then finds nothing to size. */
    public static boolean footer(View view) {
        return view != null && "mobile".equals(SecureApi.deviceProfile(view.getContext()));
    }
}
