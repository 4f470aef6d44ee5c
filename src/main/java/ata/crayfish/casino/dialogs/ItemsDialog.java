/*
 * Lists the items that can be gifted to one user, in two lists split by sort type, with two
 * buttons that act as tabs to choose which list shows. onCreate fills both adapters once from the
 * tech tree's active items. A tap on any row opens a GiftDialog for that item and passes along the
 * recipient's id and name, the local-activity users and the parent dialog. When that GiftDialog
 * reports a sent gift, this dialog cancels itself. setParent and setLocalActivityUsers only take
 * effect if they are called before a row is tapped, because their values are read when each
 * GiftDialog is built.
 */
package ata.crayfish.casino.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import ata.common.widget.CustomFontButton;
import ata.core.util.Utility;
import ata.crayfish.casino.CasinoApplication;
import ata.crayfish.casino.adapters.ItemAdapter;
import ata.crayfish.casino.utility.Appirater;
import ata.crayfish.models.Item;

import itembox.crayfish.x.R;

import java.util.ArrayList;
import java.util.List;

public class ItemsDialog extends Dialog {
    private static final String TAG = ItemsDialog.class.getCanonicalName();

    /**
     * Shown upper-cased in the title and passed unchanged to GiftDialog; it must be non-null by
     * onCreate, because toUpperCase is called on it there.
     */
    private String username;

    /**
     * Passed as-is to every GiftDialog this dialog opens; it stays null unless
     * setLocalActivityUsers is called.
     */
    private List<Integer> localActivityUsers;

    private ListView chipItemsListView, stickerItemsListView;
    private CustomFontButton chipButton, stickerButton;

    private ItemAdapter chipItemAdapter, stickerItemAdapter;

    private CasinoApplication core;

    private int userId;
    /**
     * Handed to GiftDialog.setParent; it is null unless setParent was called.
     */
    private Dialog parent;

    public ItemsDialog(Context context, int userId, String username) {
        super(context, R.style.AppTheme_ProfileModal);

        core = CasinoApplication.sharedApplication;
        this.userId = userId;
        this.username = username;
    }

    /**
     * Returns this so the call can be chained straight after the constructor.
     */
    public ItemsDialog setParent(Dialog parent) {
        this.parent = parent;
        return this;
    }

    public void setLocalActivityUsers(List<Integer> localActivityUsers) {
        this.localActivityUsers = localActivityUsers;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Opening this dialog is recorded as a significant event for Appirater before any layout
        // work is done.
        Appirater.significantEvent(getContext());

        // requestWindowFeature has to run before setContentView, because the platform rejects
        // feature requests once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_items);

        findViewById(R.id.btn_exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ItemsDialog.this.cancel();
            }
        });
        setCanceledOnTouchOutside(true);

        // set username
        TextView usernameLabel = (TextView) findViewById(R.id.tv_title_label);
        // For example, username "bob" gives the title "SEND GIFT TO BOB".
        usernameLabel.setText("SEND GIFT TO " + username.toUpperCase());


        chipItemsListView = (ListView) findViewById(R.id.lv_chip_items);
        stickerItemsListView = (ListView) findViewById(R.id.lv_sticker_items);

        // Both adapters start empty and are filled below only when the tech tree returns a list,
        // so a null result leaves two empty lists.
        chipItemAdapter = new ItemAdapter(getContext(), new ArrayList<Item>());
        stickerItemAdapter = new ItemAdapter(getContext(), new ArrayList<Item>());

        List<Item> activeItems = core.techTree.getActiveItems();
        List<Item> chipItems = new ArrayList<Item>();
        List<Item> stickerItems = new ArrayList<Item>();
        if (activeItems != null) {

            for (Item item : activeItems) {
                // Sort type 1 goes to the chip list and every other value goes to the sticker
                // list; sort types [1, 2, 1, 3] give two chip items and two sticker items.
                if (item.sortType == 1) {
                    chipItems.add(item);
                } else {
                    stickerItems.add(item);
                }
            }
            chipItemAdapter.addObjects(chipItems);
            stickerItemAdapter.addObjects(stickerItems);
        }

        // exclude the sticker list and its children from autofill
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stickerItemsListView.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        }

        chipItemsListView.setAdapter(chipItemAdapter);
        chipItemsListView.setVerticalScrollBarEnabled(false);
        // A one-pixel divider in the gift divider colour and a transparent selector, so a pressed
        // row shows no highlight.
        chipItemsListView.setDividerHeight(1);
        chipItemsListView.setDivider(new ColorDrawable(getContext().getResources().getColor(R.color.gift_notice_divider)));
        chipItemsListView.setSelector(new ColorDrawable(getContext().getResources().getColor(android.R.color.transparent)));
        chipItemsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // i is the row position, and the adapter maps it back to the Item added for that
                // row.
                Item item = chipItemAdapter.getItem(i);
                showGiftDialog(item);
            }
        });

        stickerItemsListView.setAdapter(stickerItemAdapter);
        stickerItemsListView.setVerticalScrollBarEnabled(false);
        stickerItemsListView.setDividerHeight(1);
        stickerItemsListView.setDivider(new ColorDrawable(getContext().getResources().getColor(R.color.gift_notice_divider)));
        stickerItemsListView.setSelector(new ColorDrawable(getContext().getResources().getColor(android.R.color.transparent)));
        stickerItemsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Item item = stickerItemAdapter.getItem(i);
                showGiftDialog(item);
            }
        });

        chipButton = (CustomFontButton) findViewById(R.id.btn_chip_gifts);
        stickerButton = (CustomFontButton) findViewById(R.id.btn_sticker_gifts);

        chipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showChipGifts(true);
            }
        });

        stickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showChipGifts(false);
            }
        });
    }

    /**
     * Shows one list and sets the other to GONE, and disables the button of the visible list so
     * only the other tab can be pressed; true selects chips, false selects stickers.
     */
    void showChipGifts(boolean chipGifts) {
        if (chipGifts) {
            stickerItemsListView.setVisibility(View.GONE);
            stickerButton.setEnabled(true);

            chipItemsListView.setVisibility(View.VISIBLE);
            chipButton.setEnabled(false);
        } else {
            stickerItemsListView.setVisibility(View.VISIBLE);
            stickerButton.setEnabled(false);

            chipItemsListView.setVisibility(View.GONE);
            chipButton.setEnabled(true);
        }
    }

    void showGiftDialog(Item item) {
        // Once the gift is reported as sent, this picker is cancelled too; the item id, user id
        // and name passed back are ignored.
        GiftDialog.GiftDialogListener giftDialogListener = new GiftDialog.GiftDialogListener() {
            @Override
            public void onGiftSent(int itemId, int userId, String username) {
                ItemsDialog.this.cancel();
            }
        };

        GiftDialog giftDialog = new GiftDialog(getContext(), item, userId, username, localActivityUsers)
                .setGiftDialogListener(giftDialogListener)
                .setParent(parent);

        Utility.showDialog(giftDialog, getContext());
    }
}
