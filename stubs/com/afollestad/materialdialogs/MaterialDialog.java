/* Stand-in for the material-dialogs library's MaterialDialog, built over android.app.AlertDialog: a title, a
 * message, a positive and a negative button (each button, when pressed, calls its Function1 listener's
 * invoke(dialog) with the shown android.app.AlertDialog and then the dialog closes), then show(). A resource
 * id, where given, wins over the text. */
package com.afollestad.materialdialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import kotlin.jvm.functions.Function1;

public final class MaterialDialog {
    private final AlertDialog.Builder builder;
    private AlertDialog dialog;

    public MaterialDialog(Context context) {
        this.builder = new AlertDialog.Builder(context);
    }

    public MaterialDialog title(Integer res, String text) {
        if (res != null) {
            builder.setTitle(res);
        } else {
            builder.setTitle(text);
        }
        return this;
    }

    public MaterialDialog message(Integer res, CharSequence text) {
        if (res != null) {
            builder.setMessage(res);
        } else {
            builder.setMessage(text);
        }
        return this;
    }

    public MaterialDialog positiveButton(Integer res, CharSequence text, Function1 click) {
        DialogInterface.OnClickListener listener = (shown, which) -> press(click);
        if (res != null) {
            builder.setPositiveButton(res, listener);
        } else {
            builder.setPositiveButton(text, listener);
        }
        return this;
    }

    public MaterialDialog negativeButton(Integer res, CharSequence text, Function1 click) {
        DialogInterface.OnClickListener listener = (shown, which) -> press(click);
        if (res != null) {
            builder.setNegativeButton(res, listener);
        } else {
            builder.setNegativeButton(text, listener);
        }
        return this;
    }

    public void show() {
        dialog = builder.create();
        dialog.show();
    }

    private void press(Function1 click) {
        if (click != null) {
            click.invoke(dialog);
        }
    }
}
