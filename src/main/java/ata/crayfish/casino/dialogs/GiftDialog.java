/*
 * Shows a modal that confirms giving one item, with its icon, name, description and price in
 * diamonds or chips. Send calls the item manager for the single user. Send-all appears only when a
 * non-empty list of table users was passed. Both requests share one flow: setSending locks the
 * buttons while the request is open. On success, onGiftSent notifies the listener and closes this
 * dialog and the parent set with setParent. On failure, onSendFailed unlocks the buttons and shows
 * the server's message, leaving the dialog open to try again.
 */
package ata.crayfish.casino.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import ata.core.clients.RemoteClient;
import ata.core.util.Utility;
import ata.crayfish.casino.CasinoApplication;
import ata.crayfish.models.Item;
import ata.crayfish.models.packets.PacketSendGift;
import ata.crayfish.models.packets.PacketSendGifts;

import itembox.crayfish.x.R;

import java.util.List;

/**
 * Confirms sending one item to one user, or to everyone at the table when the table's users are
 * known. After a gift is sent the listener hears of it and this dialog and its parent close.
 */
public class GiftDialog extends Dialog {
    /**
     * Gives access to the asset manager for the icon and to the item manager that sends the gift.
     */
    private final CasinoApplication core;
    private final Item item;
    private final int userId;
    private final String username;
    private final List<Integer> localActivityUsers;

    private GiftDialogListener listener;
    private Dialog parent;

    /**
     * Assigned in onCreate; setSending uses them, so sending cannot start before the dialog is
     * created.
     */
    private View sendButton;
    private View sendAllButton;
    private View loadingIndicator;

    /**
     * localActivityUsers may be null; when it holds users, a "send to all" button is offered.
     */
    public GiftDialog(Context context, Item item, int userId, String username, List<Integer> localActivityUsers) {
        super(context, R.style.AppTheme_ProfileModal);
        this.core = CasinoApplication.sharedApplication;
        this.item = item;
        this.userId = userId;
        this.username = username;
        this.localActivityUsers = localActivityUsers;
    }

    /**
     * Returns this, so the setters can be chained after the constructor.
     */
    public GiftDialog setGiftDialogListener(GiftDialogListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * The dialog this one was opened from; it is closed too once the gift is sent. May be null.
     */
    public GiftDialog setParent(Dialog parent) {
        this.parent = parent;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView adds the content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_gift);

        findViewById(R.id.btn_exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancel();
            }
        });
        // A touch outside cancels the dialog, just like the exit button.
        setCanceledOnTouchOutside(true);

        TextView titleLabel = (TextView) findViewById(R.id.tv_title_label);
        // String.valueOf keeps a null username from throwing and shows it as "NULL".
        titleLabel.setText("SEND GIFT TO " + String.valueOf(username).toUpperCase());

        ImageView itemIcon = (ImageView) findViewById(R.id.iv_item_icon);
        // The asset key is built from the item id, e.g. item 42 gives "item_42".
        core.assetManager.setDrawable(itemIcon, "item_" + item.id, R.drawable.gift_box_large);
        ((TextView) findViewById(R.id.tv_item_name)).setText(String.valueOf(item.name).toUpperCase());
        ((TextView) findViewById(R.id.tv_item_desc)).setText(item.description == null ? "" : item.description);

        ImageView currencyIcon = (ImageView) findViewById(R.id.iv_currency_icon);
        TextView priceLabel = (TextView) findViewById(R.id.tv_price);
        // Items with a diamond price are paid in diamonds, the others in chips.
        if (item.pointsCost > 0) {
            currencyIcon.setImageResource(R.drawable.diamond_ic);
            priceLabel.setText(Utility.formatDecimal(item.pointsCost, true, true));
        } else {
            currencyIcon.setImageResource(R.drawable.chips_ic);
            priceLabel.setText(Utility.formatDecimal(item.cost, true, true));
        }

        loadingIndicator = findViewById(R.id.pb_loading_indicator);
        sendButton = findViewById(R.id.btn_send);
        sendAllButton = findViewById(R.id.btn_send_all);

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both buttons are locked until the request answers, so repeated taps cannot send
                // the gift twice.
                setSending(true);
                core.itemManager.sendItem(item.id, userId, new RemoteClient.Callback<PacketSendGift>() {
                    @Override
                    public void onSuccess(PacketSendGift result) throws RemoteClient.FriendlyException {
                        onGiftSent();
                    }

                    @Override
                    public void onFailure(RemoteClient.Failure failure) {
                        onSendFailed(failure);
                    }
                });
            }
        });

        // Without table users the send-all button is hidden and gets no click handler.
        if (localActivityUsers != null && !localActivityUsers.isEmpty()) {
            sendAllButton.setVisibility(View.VISIBLE);
            sendAllButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setSending(true);
                    core.itemManager.sendItems(item.id, localActivityUsers, new RemoteClient.Callback<PacketSendGifts>() {
                        @Override
                        public void onSuccess(PacketSendGifts result) throws RemoteClient.FriendlyException {
                            onGiftSent();
                        }

                        @Override
                        public void onFailure(RemoteClient.Failure failure) {
                            onSendFailed(failure);
                        }
                    });
                }
            });
        } else {
            sendAllButton.setVisibility(View.GONE);
        }
    }

    /**
     * Every path through the requests calls this again with false, so the buttons never stay
     * locked after an answer.
     */
    private void setSending(boolean sending) {
        sendButton.setEnabled(!sending);
        sendAllButton.setEnabled(!sending);
        loadingIndicator.setVisibility(sending ? View.VISIBLE : View.GONE);
    }

    private void onGiftSent() {
        setSending(false);
        Toast.makeText(getContext(), "Gift sent!", Toast.LENGTH_SHORT).show();
        // The listener hears of the gift before the dialogs close; for a send-all it still gets
        // the single userId and username.
        if (listener != null) {
            listener.onGiftSent(item.id, userId, username);
        }
        dismiss();
        // The parent is closed only if it is still on screen.
        if (parent != null && parent.isShowing()) {
            parent.dismiss();
        }
    }

    private void onSendFailed(RemoteClient.Failure failure) {
        setSending(false);
        // The buttons are enabled again and the dialog stays open, so the player can retry after
        // reading the message.
        Toast.makeText(getContext(), failure.friendlyMessage, Toast.LENGTH_LONG).show();
    }

    public interface GiftDialogListener {
        public void onGiftSent(int itemId, int userId, String username);
    }
}
