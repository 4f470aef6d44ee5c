/*
 * Reuses the parent free chips dialog, filling the description from the server bundle and
 * relabelling the store button to REVIEW after the parent onCreate has run.
 */
package ata.crayfish.casino.widgets;

import android.content.Context;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import ata.crayfish.models.ServerBundle;

import itembox.crayfish.x.R;

/**
 * Dialog requesting user to go review to get free chips.
 */
public class ReviewChipsDialog extends FreeChipsDialog {
    private final ServerBundle bundle;

    public ReviewChipsDialog(Context context, ServerBundle bundle, FreeChipsDialogListener listener) {
        super(context, listener);
        this.bundle = bundle;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TextView tvBundleDesc = (TextView)findViewById(R.id.tv_bundle_desc);
        // The bundle comes straight from the constructor, so a null bundle fails at this line.
        tvBundleDesc.setText(bundle.description);

        Button btnStore = (Button)findViewById(R.id.btn_store);
        btnStore.setText("REVIEW");
    }
}
