package ata.crayfish.casino.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import ata.common.widget.BaseDialogFragment;
import ata.crayfish.managers.ModeratorManager;

/**
 * Asks for a free-text reason and sends it like a reason picked in ModeratorDialog. A null
 * behavior means a plain player report. An empty reason sends nothing.
 */
public class CustomReasonDialog extends BaseDialogFragment {
    private ModeratorManager.ModeratorBehavior behavior;
    private int targetUserId;
    private ModeratorDialog.ModeratorDialogListener listener;

    /**
     * Used when the system recreates the dialog; the listener cannot be restored, so sending
     * does nothing then.
     */
    public CustomReasonDialog() {
    }

    public CustomReasonDialog(ModeratorManager.ModeratorBehavior behavior, int targetUserId,
            ModeratorDialog.ModeratorDialogListener listener) {
        this.behavior = behavior;
        this.targetUserId = targetUserId;
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final EditText reasonText = new EditText(getActivity());
        reasonText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        reasonText.setHint("Reason");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Enter a reason")
                .setView(reasonText)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String reason = reasonText.getText().toString().trim();
                        if (listener != null && reason.length() > 0) {
                            listener.onSendModeratorAction(targetUserId, reason, behavior);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null);
        return builder.create();
    }
}
