/*
 * Resets one app entry from the fragment, as the reset dialog's positive button (invoke calls e).
 * The first call hands itself to ActionUpdateGate.reset, which later calls e again with the permit
 * set. Only that second call shows the fragment's progress, marks the reset in LaunchDisplayState,
 * and posts the reset to the fragment's work host, or reloads the fragment when it has none.
 */
package com.valsalio.reteste.secure;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import model.AppInfo;

import top.drararen.blackboxa.view.apps.AppOperation;
import top.drararen.blackboxa.view.apps.AppsFragment;
import top.drararen.blackboxa.view.apps.AppsWorkHost;

public final class CardRetestePositive implements Function1<Object, Unit> {
    private final AppsFragment fragment;
    private final AppInfo app;

    public CardRetestePositive(AppsFragment fragment, AppInfo app) {
        this.fragment = fragment; this.app = app;
    }

    @Override public Unit invoke(Object positive) {
        return e(positive);
    }

    public Unit e(Object positive) {
        if (ActionUpdateGate.reset(fragment.getActivity(), this, positive)) return Unit.INSTANCE;
        fragment.showProgress();
        LaunchDisplayState.beginReset(fragment.getActivity(), app.packageName, fragment.userId);
        AppsWorkHost host = fragment.workHost;
        if (host != null) {
            int user = fragment.userId;
            host.run(user, new AppOperation(host, app, user, 4));
        } else fragment.reload();
        return Unit.INSTANCE;
    }
}
