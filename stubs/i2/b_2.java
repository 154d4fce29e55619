/* Stand-in for a material dialog builder (R8-renamed i2.b_2), built over android.app.AlertDialog: title f,
 * message c, positive button e, negative button d (each button, when pressed, calls its Function1 listener's
 * invoke(dialog) with the shown android.app.AlertDialog and then the dialog closes), then show(). The trailing int
 * of each static call is the caller's default-argument mask and is ignored. */
package i2;

import android.app.AlertDialog;
import android.content.Context;

import kotlin.jvm.functions.Function1;

public final class b_2 {
    private final AlertDialog.Builder builder;
    private AlertDialog dialog;

    public b_2(Context context) {
        this.builder = new AlertDialog.Builder(context);
    }

    public static void f(b_2 dialog, int titleRes) {
        dialog.builder.setTitle(titleRes);
    }

    /** The message from messageRes, or text when messageRes is null. */
    public static void c(b_2 dialog, Integer messageRes, Object text, int defaults) {
        if (messageRes != null) {
            dialog.builder.setMessage(messageRes);
        } else {
            dialog.builder.setMessage((CharSequence) text);
        }
    }

    public static void e(b_2 dialog, Integer textRes, Function1 listener, int defaults) {
        dialog.builder.setPositiveButton(textRes, (shown, which) -> dialog.press(listener));
    }

    public static void d(b_2 dialog, Integer textRes, Function1 listener, int defaults) {
        dialog.builder.setNegativeButton(textRes, (shown, which) -> dialog.press(listener));
    }

    public void show() {
        dialog = builder.create();
        dialog.show();
    }

    private void press(Function1 listener) {
        if (listener != null) {
            listener.invoke(dialog);
        }
    }
}
