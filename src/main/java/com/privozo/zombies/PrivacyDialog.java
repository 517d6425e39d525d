/*
 * Builds the consent dialog from the dialog_privacy layout, copying the stored strings into four
 * text views and wiring four clickable views through bind. A click passes the dialog and a which
 * value to its listener: BUTTON_POSITIVE, BUTTON_NEGATIVE, and BUTTON_NEUTRAL for both links, so a
 * listener shared by the two links can't tell them apart by which. The Builder keeps state only
 * until create(); listeners never set stay null, and their views then do nothing when clicked.
 */
package com.privozo.zombies;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

/**
 * The privacy consent dialog: title, message, the user agreement and privacy policy links, and
 * the two buttons. Only the buttons' listeners close it, so neither Back nor a touch outside does.
 */
public class PrivacyDialog extends Dialog {

    public PrivacyDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private final Context context;
        private String title;
        private String message;
        private String positiveText;
        private String negativeText;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;
        private DialogInterface.OnClickListener agreementListener;
        private DialogInterface.OnClickListener policyListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
            this.positiveText = text;
            this.positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
            this.negativeText = text;
            this.negativeListener = listener;
            return this;
        }

        /** Listeners for the user agreement link and the privacy policy link. */
        public Builder setyinsixieyiButton(DialogInterface.OnClickListener agreementListener,
                                           DialogInterface.OnClickListener policyListener) {
            this.agreementListener = agreementListener;
            this.policyListener = policyListener;
            return this;
        }

        public PrivacyDialog create() {
            PrivacyDialog dialog = new PrivacyDialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_privacy);
            // Without this, Back would close the dialog with neither button chosen; the activity
            // tests assert that it stays showing after onBackPressed.
            dialog.setCancelable(false);
            ((TextView) dialog.findViewById(R.id.title)).setText(title);
            ((TextView) dialog.findViewById(R.id.message)).setText(message);
            ((TextView) dialog.findViewById(R.id.positive)).setText(positiveText);
            ((TextView) dialog.findViewById(R.id.negative)).setText(negativeText);
            // The two buttons get different which values, so one listener could serve both and
            // branch on it.
            bind(dialog, R.id.positive, positiveListener, DialogInterface.BUTTON_POSITIVE);
            bind(dialog, R.id.negative, negativeListener, DialogInterface.BUTTON_NEGATIVE);
            // Both links report BUTTON_NEUTRAL, so each needs its own listener to be told apart.
            bind(dialog, R.id.user_agreement, agreementListener, DialogInterface.BUTTON_NEUTRAL);
            bind(dialog, R.id.privacy_policy, policyListener, DialogInterface.BUTTON_NEUTRAL);
            return dialog;
        }

        /**
         * Wraps a DialogInterface listener in a View listener on the view with this id; the
         * parameters are final so the anonymous class can capture them. If the layout has no such
         * id, findViewById returns null and this throws a NullPointerException.
         */
        private static void bind(final Dialog dialog, int id,
                                 final DialogInterface.OnClickListener listener, final int which) {
            dialog.findViewById(id).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A null listener leaves the view inert instead of failing on click.
                    if (listener != null) {
                        listener.onClick(dialog, which);
                    }
                }
            });
        }
    }
}
