/* Stand-in for the material-dialogs library's MaterialDialog, built over android.app.AlertDialog: a title, a
 * message, a positive and a negative button (each button, when pressed, calls its Function1 listener's
 * invoke(dialog) with the shown android.app.AlertDialog and then the dialog closes), then show(). A resource
 * id, where given, wins over the text. */
package com.afollestad.materialdialogs;

import android.app.AlertDialog;
import android.content.Context;

import kotlin.jvm.functions.Function1;

public final class MaterialDialog {
    private final AlertDialog.Builder builder;
    private AlertDialog dialog;

    public MaterialDialog(Context context) {
        this.builder = new AlertDialog.Builder(context);
    }

    public MaterialDialog title(Integer res, String text) {
        builder.setTitle(text(res, text));
        return this;
    }

    public MaterialDialog message(Integer res, CharSequence text) {
        builder.setMessage(text(res, text));
        return this;
    }

    public MaterialDialog positiveButton(Integer res, CharSequence text, Function1 click) {
        builder.setPositiveButton(text(res, text), (shown, which) -> press(click));
        return this;
    }

    public MaterialDialog negativeButton(Integer res, CharSequence text, Function1 click) {
        builder.setNegativeButton(text(res, text), (shown, which) -> press(click));
        return this;
    }

    /** The text of the resource res where it is given, else text. */
    private CharSequence text(Integer res, CharSequence text) {
        return res != null ? builder.getContext().getText(res) : text;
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
