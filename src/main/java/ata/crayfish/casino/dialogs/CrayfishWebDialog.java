/*
 * WebDialog that shows a URL in a WebView inside a title-less themed dialog with up to two
 * buttons. The constructor passes everything to WebDialog, and onCreate reads back the inherited
 * url, useJs, dismissible, listener and button-text fields to build the view. Each button that has
 * a label reports its press to the listener with the dismissible flag, and closes the dialog only
 * when dismissible is true. A button without a label is hidden, and the button row is trimmed to
 * match.
 */
package ata.crayfish.casino.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import ata.core.dialogs.WebDialog;

import itembox.crayfish.x.R;

public class CrayfishWebDialog extends WebDialog implements DialogInterface.OnCancelListener {
    private static final String TAG = CrayfishWebDialog.class.getCanonicalName();

    public CrayfishWebDialog(Context context, WebDialogListener listener, String url, boolean useJs, boolean dismissible, String title, String btnLeft, String btnRight) {
        // Passes null and the profile modal theme in the last two positions of the WebDialog
        // constructor.
        super(context, listener, url, useJs, dismissible, title, btnLeft, btnRight, null, R.style.AppTheme_ProfileModal);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setCanceledOnTouchOutside(true);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_web);

        WebView webView = (WebView) findViewById(R.id.wv_dialog_webview);

        // JavaScript stays disabled unless the caller asked for it.
        if(useJs) {
            webView.getSettings().setJavaScriptEnabled(true);
        }

        webView.loadUrl(url);
        // Returning false lets the WebView itself load every link, so navigation stays inside the
        // dialog.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }
        });

        Button one = (Button)findViewById(R.id.btn_one);
        Button two = (Button)findViewById(R.id.btn_two);

        // Counts the buttons that have a label; the switch below uses the count to hide the row or
        // the spacer.
        int buttonCount = 0;
        if(btnLeftText != null) {
            one.setText(btnLeftText);
            one.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener != null) {
                        listener.onLeftButton(dismissible);
                    }

                    // A non-dismissible dialog stays open after the press and leaves closing to
                    // the listener.
                    if(dismissible) {
                        dismiss();
                    }
                }
            });

            buttonCount++;
        } else {
            one.setVisibility(View.GONE);
        }

        if(btnRightText != null) {
            buttonCount++;

            two.setText(btnRightText);
            two.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener != null) {
                        listener.onRightButton(dismissible);
                    }

                    if(dismissible) {
                        dismiss();
                    }
                }
            });
        } else {
            two.setVisibility(View.GONE);
        }

        //Hide the button container with no buttons, and the spacer with only one
        switch(buttonCount){
            // Example: with only a right label the count is 1 and the spacer is removed; with both
            // labels the row stays unchanged.
            case 0:
                findViewById(R.id.ll_button_container).setVisibility(View.GONE);
                break;
            case 1:
                findViewById(R.id.ll_button_spacing).setVisibility(View.GONE);
                break;
        }

        // onCancel is not defined in this class, so the registered cancel handling is the one it
        // inherits.
        setOnCancelListener(this);
    }
}
