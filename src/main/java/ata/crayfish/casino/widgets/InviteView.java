/*
 * Provides an abstract base for invite list panels. A subclass supplies the layout through
 * layoutID and the send action through sendRequests. The layout must contain every id looked up
 * here. Typing in the filter box passes the text to the adapter's filter, and the cancel button
 * clears the box, which re-runs the filter with empty text.
 */
package ata.crayfish.casino.widgets;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentManager;

import ata.common.widget.CustomFontButton;
import ata.crayfish.casino.CasinoApplication;
import ata.crayfish.casino.adapters.InviteViewAdapter;

import itembox.crayfish.x.R;

public abstract class InviteView extends RelativeLayout {

    protected Activity activity;

    protected Context context;

    protected FragmentManager fm;

    protected CasinoApplication core;

    protected ListView invitesList;

    protected CustomFontButton sendButton;

    protected ProgressBar loadingIndicator;

    protected LinearLayout invitesView;

    protected RelativeLayout noInvitesView;

    protected EditText invitesFilter;

    protected InviteViewAdapter inviteViewAdapter;

    protected ImageButton cancelBtn;

    public InviteView(Context context, AttributeSet attrs) {

        super(context, attrs);

        // In the layout editor nothing is inflated, so every field stays null.
        if (isInEditMode())
            return;

        this.context = context;

        core = CasinoApplication.sharedApplication;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // layoutID() is called from this superclass constructor, before any subclass field
        // initialisers run. Its result therefore must not depend on subclass fields.
        inflater.inflate(layoutID(), this, true);

        invitesList = (ListView) findViewById(R.id.lv_invites);
        sendButton = (CustomFontButton) findViewById(R.id.btn_invites_send);
        loadingIndicator = (ProgressBar) findViewById(R.id.pb_loading_indicator);
        invitesView = (LinearLayout) findViewById(R.id.ll_invites_view);
        noInvitesView = (RelativeLayout) findViewById(R.id.rl_no_invites);

        sendButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                core.mediaManager.playClick();
                sendRequests();
            }
        });

        invitesFilter = (EditText) findViewById(R.id.et_invites_filter);
        // inviteViewAdapter is never set here, so a subclass must assign it before the user can
        // type. Otherwise the filter call has no adapter to use.
        invitesFilter.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
                // When user changed the Text
                inviteViewAdapter.getFilter().filter(cs);
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {
            }
        });

        cancelBtn = (ImageButton) findViewById(R.id.btn_cancel_search);
        cancelBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires onTextChanged, so the list is re-filtered with an empty
                // query.
                invitesFilter.setText("");
            }
        });
    }

    /**
     * The base version only stores the activity and fragment manager for the subclass to use
     * later.
     */
    public void loadInvites(Activity activity, FragmentManager fm){
        this.activity = activity;
        this.fm = fm;
    }

    /**
     * Hides the spinner and the list and shows the empty-state layout instead.
     */
    public void showNoInvites() {

        loadingIndicator.setVisibility(View.GONE);
        noInvitesView.setVisibility(View.VISIBLE);
        invitesView.setVisibility(View.GONE);
    }

    public abstract int layoutID();

    public abstract void sendRequests();
}
