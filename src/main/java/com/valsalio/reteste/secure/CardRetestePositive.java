/*
 * Resets one app entry from the fragment, as the reset dialog's positive button (invoke calls e).
 * The first call hands itself to ActionUpdateGate.reset, which later calls e again with the permit
 * set. Only that second call calls o0, marks the reset in LaunchDisplayState, and posts work to the host V, or calls d0 when V is null.
 */
package com.valsalio.reteste.secure;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import s6.a_2;

import top.drararen.blackboxa.view.apps.AppsFragment;

import z6.c0_2;
import z6.h0;

public final class CardRetestePositive implements Function1<Object, Unit> {
    private final AppsFragment fragment;
    private final a_2 app;

    public CardRetestePositive(AppsFragment fragment, a_2 app) {
        this.fragment = fragment; this.app = app;
    }

    @Override public Unit invoke(Object positive) {
        return e(positive);
    }

    public Unit e(Object positive) {
        AppsFragment f = fragment;
        if (ActionUpdateGate.reset(f.K(), this, positive)) return Unit.INSTANCE;
        f.o0();
        LaunchDisplayState.beginReset(f.K(), app.c, f.U);
        h0 host = f.V;
        if (host != null) {
            a_2 item = app;
            int user = f.U;
            host.f(user, new c0_2(host, item, user, 4));
        } else f.d0();
        return Unit.INSTANCE;
    }
}
