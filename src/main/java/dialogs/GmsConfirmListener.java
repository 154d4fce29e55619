/*
 * The confirm button of the GMS dialog: flag 1 turns Google services off for the engine user, 0
 * turns them on; the manager's rows are then shown again as the engine now has them.
 */
package dialogs;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import top.drararen.blackbox.BlackBoxCore;
import top.drararen.blackboxa.view.gms.GmsManagerActivity;

public final class GmsConfirmListener implements Function1<Object, Unit> {
    private final GmsManagerActivity activity;
    private final int userId;
    private final int flag;

    public GmsConfirmListener(GmsManagerActivity activity, int userId, int flag) {
        this.activity = activity;
        this.userId = userId;
        this.flag = flag;
    }

    @Override
    public Unit invoke(Object dialog) {
        BlackBoxCore.setGmsEnabled(userId, flag == 0);
        activity.refresh();
        return Unit.INSTANCE;
    }
}
