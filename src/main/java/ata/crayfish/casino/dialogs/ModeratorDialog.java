/*
 * Shows a list of short reason labels for a moderation action against one user. Choosing a label
 * sends the full text mapped to it, together with the target id and the action, to the listener. A
 * neutral Custom button instead passes the same target and action to the listener. The labels are
 * the map's keys, copied into an array in the map's iteration order so each list position matches
 * its key.
 */
package ata.crayfish.casino.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import ata.common.widget.BaseDialogFragment;
import ata.crayfish.casino.CasinoApplication;
import ata.crayfish.managers.ModeratorManager;

import com.google.common.collect.ImmutableMap;

public class ModeratorDialog extends BaseDialogFragment {
    public interface ModeratorDialogListener {
        public void onSendModeratorAction(int targetId, String comment, ModeratorManager.ModeratorBehavior action);

        public void onCustomButton(int targetId, ModeratorManager.ModeratorBehavior action);
    }

    /**
     * Maps each short label shown in the list to the full comment sent with the action.
     */
    private ImmutableMap<String, String> messageDict;
    /**
     * Filled from messageDict's keys; ImmutableMap iterates in insertion order, so labels appear
     * in the order the map was built.
     */
    private String[] shortMessages;
    private String comment;
    private ModeratorDialogListener mListener;
    private static CasinoApplication core;
    private int targetUserId;
    private ModeratorManager.ModeratorBehavior action;
    private TextView commentTextView;
    private ListView quickMessagesListView;

    /**
     * Used when the system recreates the dialog; the reasons and the listener cannot be restored,
     * so the dialog then lists nothing and sends nothing.
     */
    public ModeratorDialog() {
    }

    public ModeratorDialog(ImmutableMap<String, String> messages, ModeratorManager.ModeratorBehavior action, int targetUserId, ModeratorDialogListener mListener) {
        messageDict = messages;
        // Assigns a static field, so the value is shared by every instance.
        core = CasinoApplication.sharedApplication;
        this.action = action;
        this.targetUserId = targetUserId;

        // Sized to the map so each key has a slot; a map with three entries gives a three-item
        // list.
        shortMessages = new String[messages.size()];
        int i = 0;
        for (String shortMessage : messageDict.keySet()) {
            shortMessages[i] = shortMessage;
            i++;
        }
        this.mListener = mListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Choose a reason")
                .setItems(shortMessages, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The 'which' argument contains the index position
                        // of the selected item
                        comment = messageDict.get(shortMessages[which]);
                        mListener.onSendModeratorAction(targetUserId, comment, action);
                    }
                });
        builder.setNeutralButton("Custom", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // With no listener, the Custom button just closes the dialog.
                if (mListener != null) {
                    mListener.onCustomButton(targetUserId, action);
                }
            }
        });
        // Create the AlertDialog object and return it
        return builder.create();
    }
}
