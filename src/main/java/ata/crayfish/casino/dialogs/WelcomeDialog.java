/*
 * Shows a title-less dialog with a header image picked by type and a given message, closed by its
 * cancel button or a touch outside. The int constants name the types passed to the constructor.
 */
package ata.crayfish.casino.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import itembox.crayfish.x.R;

public class WelcomeDialog extends Dialog {
    private static final String TAG = JackpotDialog.class.getCanonicalName();
    public static final int JACKPOT = 1;
    public static final int DIAMOND = 2;
    public static final int COMMUNITY_BONUS = 3;

    private String message;
    private int dialogType;

    public WelcomeDialog(Context context, String message, int dialogType) {
        super(context, R.style.AppTheme_ProfileModal);
        this.message = message;
        this.dialogType = dialogType;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Android requires this before setContentView, otherwise the window feature request
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_welcome);

        ImageView welcomeHeader = (ImageView) findViewById(R.id.welcome_header);
        // Only JACKPOT and COMMUNITY_BONUS change the header; any other type, DIAMOND included,
        // keeps the layout's own image.
        switch (dialogType) {
            case JACKPOT:
                welcomeHeader.setImageResource(R.drawable.welcome_jackpot);
                break;
            case COMMUNITY_BONUS:
                welcomeHeader.setImageResource(R.drawable.community_welcome);
                break;
        }

        TextView tvMessage = (TextView) findViewById(R.id.tv_welcome_message);
        tvMessage.setText(message);
        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // cancel() runs any cancel listener the caller set before dismissing.
                cancel();
            }
        });

        setCanceledOnTouchOutside(true);
    }
}
