/*
 * One engine operation on an app of the apps screen, run by the host off the main thread. Kind 4
 * resets the app: its data is cleared in the engine, then its reset mark ends.
 */
package z6;

import com.valsalio.reteste.secure.LaunchDisplayState;

import s6.a_2;

import top.drararen.blackbox.BlackBoxCore;

public final class c0_2 implements Runnable {
    public final h0 host;
    public final a_2 item;
    public final int user;
    public final int kind;

    public c0_2(h0 host, a_2 item, int user, int kind) {
        this.host = host;
        this.item = item;
        this.user = user;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind != 4) return;
        try {
            BlackBoxCore.clearPackage(item.c, user);
        } finally {
            LaunchDisplayState.endReset(item.c, user);
        }
    }
}
