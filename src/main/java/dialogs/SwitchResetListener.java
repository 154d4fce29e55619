/*
 * The cancel button of the GMS dialog: puts the row's switch back as it was before the tap, on
 * for flag 1 (the disable dialog) and off for flag 0.
 */
package dialogs;

import android.widget.Switch;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class SwitchResetListener implements Function1<Object, Unit> {
    private final Switch switchView;
    private final int flag;

    public SwitchResetListener(Switch switchView, int flag) {
        this.switchView = switchView;
        this.flag = flag;
    }

    @Override
    public Unit invoke(Object dialog) {
        switchView.setChecked(flag == 1);
        return Unit.INSTANCE;
    }
}
