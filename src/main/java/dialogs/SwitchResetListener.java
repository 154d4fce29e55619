/*
 * The cancel button of the GMS dialog: puts the row's switch back as it was before the tap, on
 * for flag 1 (the disable dialog) and off for flag 0.
 */
package dialogs;

import android.widget.Switch;

import e4.i_2;

import s4.l_2;

public final class SwitchResetListener implements l_2 {
    private final Switch switchView;
    private final int flag;

    public SwitchResetListener(Switch switchView, int flag) {
        this.switchView = switchView;
        this.flag = flag;
    }

    @Override
    public Object e(Object dialog) {
        switchView.setChecked(flag == 1);
        return i_2.a;
    }
}
