/*
 * Resets one app entry from the fragment. The first call hands itself to ActionUpdateGate.reset,
 * which later calls e again with the permit set. Only that second call calls o0, marks the reset
 * in LaunchDisplayState, and posts work to the host V, or calls d0 when V is null.
 */
package com.valsalio.reteste.secure;

import e4.i_2;

import s4.l_2;
import s6.a_2;

import top.drararen.blackboxa.view.apps.AppsFragment;

import z6.c0_2;
import z6.h0;

public final class CardRetestePositive implements l_2 {
    private final AppsFragment fragment;
    private final a_2 app;

    public CardRetestePositive(AppsFragment fragment, a_2 app) {
        this.fragment = fragment; this.app = app;
    }

    @Override public Object e(Object positive) {
        AppsFragment f = fragment;
        if (ActionUpdateGate.reset(f.K(), this, positive)) return i_2.a;
        f.o0();
        LaunchDisplayState.beginReset(f.K(), app.c, f.U);
        h0 host = f.V;
        if (host != null) {
            a_2 item = app;
            int user = f.U;
            host.f(user, new c0_2(host, item, user, 4));
        } else f.d0();
        return i_2.a;
    }
}
