/*
 * Shows a paginated list of friends, each with an INVITE button that sends the current local
 * activity to that friend. getView first asks the paginated base class whether this position
 * should trigger loading the next page. It then builds the shared relationship row through
 * RelationshipAdapter.getViewCommon and turns the relational button into the invite button. The
 * button is disabled while the request runs and is re-enabled only on failure, so after a
 * successful invite it stays disabled.
 */
package ata.crayfish.casino.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import ata.common.widget.CustomFontButton;
import ata.core.clients.RemoteClient;
import ata.core.util.DebugLog;
import ata.crayfish.casino.CasinoApplication;
import ata.crayfish.models.Friend;

import itembox.crayfish.x.R;

import java.util.List;

public class InviteListAdapter extends PaginatedRelationshipAdapter {
    /**
     * Page size passed to the paginated base, which uses it to decide when to load the next page.
     */
    private static final int PAGE_SIZE = 25;
    private static final String TAG = InviteListAdapter.class.getCanonicalName();
    private CasinoApplication core;
    public InviteListAdapter(Context context, List<Friend> objects, PaginatedAdapter.PaginatedListDelegate paginatedListDelegate) {
        super(context, objects, PAGE_SIZE, paginatedListDelegate);
        core = CasinoApplication.sharedApplication;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are requested as the user scrolls, so checking here makes the next page start
        // loading before the end of the data is shown.
        if (shouldLoadNextPage(position)) {
            loadNextPage();
        }
        final Friend friend = getItem(position);
        View v = RelationshipAdapter.getViewCommon(this.context, position, convertView, parent, friend);
        // The common row shows both buttons. Only the relational button is used for inviting, so
        // the functional one is hidden on every bind.
        v.findViewById(R.id.btn_functional).setVisibility(View.GONE);
        final CustomFontButton functionButton = (CustomFontButton) v.findViewById(R.id.btn_relational);
        functionButton.setVisibility(View.VISIBLE);
        functionButton.setText("INVITE");
        functionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no current local activity there is nothing to invite to, so the tap is
                // ignored and the button stays enabled.
                if(core.currentLocalActivity == null){
                    return;
                }
                // The button is disabled before the request is sent, so repeated taps cannot send
                // duplicate invites while one is pending.
                functionButton.setEnabled(false);
                core.relationshipManager.sendActivityInvite(friend.userId, core.currentLocalActivity, new RemoteClient.Callback<Void>() {
                    @Override
                    public void onSuccess(Void result) throws RemoteClient.FriendlyException {
                        DebugLog.d(TAG, "Successfully sent activity invite.");
                        Toast.makeText(InviteListAdapter.this.context, "Invited.", Toast.LENGTH_SHORT).show();
                    }
                    @Override
                    public void onFailure(RemoteClient.Failure failure) {
                        DebugLog.e(TAG, "Failed to send activity invite: " + failure.toString());
                        // Only a failure re-enables the button, so the user can retry. The
                        // failure's friendly message is shown for longer than the success toast.
                        functionButton.setEnabled(true);
                        Toast.makeText(InviteListAdapter.this.context, failure.friendlyMessage, Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
        return v;
    }
}
