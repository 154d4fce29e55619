/*
 * Drives the GMS rows of GmsManagerActivity through their confirm dialogs under Robolectric. A tap
 * flips row 0's switch at once, and the dialog titled enable or disable then decides the outcome.
 * After each answer the test checks both the switch and BlackBoxCore.isGmsEnabled(0). The press
 * helper runs after every click that shows a dialog, and it answers the most recent one.
 */
package top.drararen.blackboxa.view.gms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.Switch;

import com.valsalio.retestev5.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import top.drararen.blackbox.BlackBoxCore;

/** The GMS on/off dialogs. */
@RunWith(RobolectricTestRunner.class)
public class GmsManagerActivityTest {
    /**
     * Reads the latest dialog's title before clicking, because the click dismisses the dialog.
     * Idling the main looper afterwards lets the button's handler apply or roll back the switch
     * before the caller asserts.
     */
    private static String press(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String title = String.valueOf(shadowOf(dialog).getTitle());
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return title;
    }

    @Test
    public void confirmAppliesInTheEngineAndCancelPutsTheSwitchBack() {
        GmsManagerActivity gms = Robolectric.buildActivity(GmsManagerActivity.class).setup().get();
        LinearLayout rows = gms.findViewById(R.id.gms_rows);
        Switch row0 = rows.getChildAt(0).findViewById(R.id.checkbox);

        row0.performClick();
        assertTrue(row0.isChecked());
        // Cancelling the enable dialog returns the switch to off and leaves the engine off as
        // well.
        assertEquals(gms.getString(R.string.enable_gms), press(DialogInterface.BUTTON_NEGATIVE));
        assertFalse(row0.isChecked());
        assertFalse(BlackBoxCore.isGmsEnabled(0));

        row0.performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(BlackBoxCore.isGmsEnabled(0));
        // Row 0's switch is looked up again after confirming, so the check reads whatever switch
        // the row now holds.
        Switch shown = rows.getChildAt(0).findViewById(R.id.checkbox);
        assertTrue(shown.isChecked());

        // Tapping the row itself, not the switch, also opens the disable dialog, and cancelling it
        // keeps the switch on.
        rows.getChildAt(0).performClick();
        assertEquals(gms.getString(R.string.disable_gms), press(DialogInterface.BUTTON_NEGATIVE));
        assertTrue(shown.isChecked());
        rows.getChildAt(0).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(BlackBoxCore.isGmsEnabled(0));
        assertFalse(((Switch) rows.getChildAt(0).findViewById(R.id.checkbox)).isChecked());
    }
}
