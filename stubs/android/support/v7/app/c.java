// A stand-in for the Android support library's AlertDialog (obfuscated as c, with its builder a),
// on the framework AlertDialog: b(String) message, a()/b(listener) ok/cancel buttons, a() cancelable,
// a(View) content view, a(cancel listener), b() the dialog.
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c extends AlertDialog {

    c(Context context) {
        super(context);
    }

    public static class a {
        private final c dialog;

        public a(Context context) {
            dialog = new c(context);
        }

        public a a() {
            dialog.setCancelable(true);
            return this;
        }

        public a b(String message) {
            dialog.setMessage(message);
            return this;
        }

        public a a(View view) {
            dialog.setView(view);
            return this;
        }

        public a a(DialogInterface.OnClickListener listener) {
            dialog.setButton(BUTTON_POSITIVE, dialog.getContext().getText(android.R.string.ok), listener);
            return this;
        }

        public a b(DialogInterface.OnClickListener listener) {
            dialog.setButton(BUTTON_NEGATIVE, dialog.getContext().getText(android.R.string.cancel), listener);
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener) {
            dialog.setOnCancelListener(listener);
            return this;
        }

        public c b() {
            return dialog;
        }
    }
}
