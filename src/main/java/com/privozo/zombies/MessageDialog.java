/*
 * Builds a title-less dialog from the dialog_message layout, putting the title in its text view
 * and having its WebView load the URL once, at create(). The Builder only holds values until
 * create() reads them, so setters called afterwards don't change a dialog already built. The close
 * view doesn't dismiss anything itself: it passes the dialog and BUTTON_NEUTRAL to the close
 * listener, so closing is up to that listener.
 */
package com.privozo.zombies;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.TextView;

/**
 * Shows a page, such as the user agreement, under its title, with a close button.
 */
public class MessageDialog extends Dialog {

    public MessageDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private final Context context;
        private String title;
        private String url;
        private DialogInterface.OnClickListener closeListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        public Builder setCloseButton(DialogInterface.OnClickListener listener) {
            this.closeListener = listener;
            return this;
        }

        public MessageDialog create() {
            final MessageDialog dialog = new MessageDialog(context);
            // Android requires window features to be requested before content is set, so this must
            // come before setContentView.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_message);
            ((TextView) dialog.findViewById(R.id.title)).setText(title);
            ((WebView) dialog.findViewById(R.id.web)).loadUrl(url);
            dialog.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no close listener set, a click on close is ignored and the dialog stays
                    // open.
                    if (closeListener != null) {
                        closeListener.onClick(dialog, DialogInterface.BUTTON_NEUTRAL);
                    }
                }
            });
            return dialog;
        }
    }
}
