/*
 * Shows a fixed help layout in the profile-modal style with no title bar, and wires the exit and
 * OK buttons to one shared listener that cancels the dialog.
 */
package ata.crayfish.casino.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import itembox.crayfish.x.R;

/**
 * Explains what groups are and how they work. Closed with the exit or OK button, or a tap outside.
 */
public class GroupInfoDialog extends Dialog {

    public GroupInfoDialog(Context context) {
        super(context, R.style.AppTheme_ProfileModal);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_group_info);

        View.OnClickListener close = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses cancel() rather than dismiss(), so an OnCancelListener that a caller sets
                // on this dialog also runs.
                GroupInfoDialog.this.cancel();
            }
        };
        findViewById(R.id.btn_exit).setOnClickListener(close);
        findViewById(R.id.btn_ok).setOnClickListener(close);
        setCanceledOnTouchOutside(true);
    }
}
