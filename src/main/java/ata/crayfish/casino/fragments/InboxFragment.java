/*
 * Shows the user's private-message conversations and lets them open, delete or start one. Each
 * time the fragment is shown it fetches the inbox and registers for notices. It fetches again
 * whenever the notice manager reports a new unread conversation count. One shared callback
 * replaces the adapter's contents, passes the server's unread total back to the notice manager and
 * hides the spinner. It ignores replies that arrive while the fragment is not resumed. Listener
 * registration in onShow is undone in onHide.
 */
package ata.crayfish.casino.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import ata.common.widget.CustomFontButton;
import ata.core.clients.RemoteClient;
import ata.core.util.DebugLog;
import ata.crayfish.casino.MainActivity;
import ata.crayfish.casino.adapters.InboxConversationAdapter;
import ata.crayfish.casino.widgets.NavBar;
import ata.crayfish.listeners.NotificationListener;
import ata.crayfish.models.Notice;
import ata.crayfish.models.TransientNotice;
import ata.crayfish.models.private_message.Conversation;
import ata.crayfish.models.private_message.Inbox;

import itembox.crayfish.x.R;

import java.util.ArrayList;
import java.util.List;

public class InboxFragment extends BaseFragment implements NotificationListener {

    private static final String TAG = InboxFragment.class.getCanonicalName();

    private ImageView background;

    private NavBar navBar;

    private ListView list;

    private ProgressBar loadingIndicator;

    private TextView noConvosText;

    private CustomFontButton newMessageButton;

    private InboxConversationAdapter conversationAdapter;

    /**
     * Shared by onShow and onUnreadConversationCountChanged. Each success clears the adapter
     * before adding, so repeated refreshes replace the rows rather than duplicating them. The
     * isResumed checks keep a late reply from touching views or calling getActivity() after the
     * fragment is paused.
     */
    private RemoteClient.Callback<Inbox> callback = new RemoteClient.Callback<Inbox>() {
        @Override
        public void onSuccess(Inbox result) throws RemoteClient.FriendlyException {
            DebugLog.d(TAG, "Successfully retrieved inbox");
            if (isResumed()) {
                conversationAdapter.clear();
                conversationAdapter.addObjects(result.conversations);
                core.noticeManager.updateUnreadConversationCount(result.totalUnreadConversationCount);
                loadingIndicator.setVisibility(View.GONE);
                // The empty-view text is set only once a reply arrives, success or failure, so
                // before then the empty row shows whatever text the layout gives it.
                noConvosText.setText(getActivity().getResources().getString(R.string.no_conversation));
            }
        }

        @Override
        public void onFailure(RemoteClient.Failure failure) {
            DebugLog.e(TAG, "Failed to retrieve inbox: " + failure.friendlyMessage);
            if (isResumed()) {
                loadingIndicator.setVisibility(View.GONE);
                Toast.makeText(getActivity(), failure.friendlyMessage, Toast.LENGTH_LONG).show();
                noConvosText.setText(getActivity().getResources().getString(R.string.no_conversation));
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_inbox, container, false);

        background = (ImageView)view.findViewById(R.id.iv_background);
        navBar = (NavBar)view.findViewById(R.id.nav_bar);
        list = (ListView)view.findViewById(R.id.lv_conversations);
        loadingIndicator = (ProgressBar)view.findViewById(R.id.pb_loading_indicator);
        noConvosText = (TextView)view.findViewById(R.id.tv_no_conversation_text);
        // The ListView shows this row by itself whenever the adapter has no items, including
        // before the first inbox reply.
        list.setEmptyView(view.findViewById(R.id.rl_no_conversation_item));
        newMessageButton = (CustomFontButton)view.findViewById(R.id.btn_new_message);

        // Starts with an empty list; rows appear only when the callback fills it.
        conversationAdapter = new InboxConversationAdapter(getActivity(), new ArrayList<Conversation>());
        list.setAdapter(conversationAdapter);

        // If decoding the large background image throws OutOfMemoryError, the error is caught and
        // the image view is left without a background, so the screen still opens.
        try{
            background.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.default_bg));
        }catch(OutOfMemoryError e){
            background.setBackgroundResource(0);
        }
        return view;
    }

    @Override
    public void onShow() {
        super.onShow();
        core.privateMessageManager.getInbox(callback);
        // Must stay paired with the removal in onHide, so the notice manager stops calling this
        // fragment once it is hidden.
        core.noticeManager.addNotificationListener(this); // Start listening for notifications
    }

    @Override
    public void onHide() {
        super.onHide();
        core.noticeManager.removeNotificationListener(this); // Stop listening for notifications
    }

    @Override
    public void onLoadView() {
        super.onLoadView();

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> av, View v, int position, long id) {
                Conversation conversation = (Conversation) list.getAdapter().getItem(position);
                // Rows with no positive otherUserId are ignored, since there is no user to open a
                // conversation with.
                if (conversation != null && conversation.otherUserId > 0) {

                    core.noticeManager.markConversationRead(conversation);
                    // Zeroing the local count and notifying the adapter redraws the row without
                    // its unread marker, without waiting for a new inbox fetch.
                    conversation.unreadMessagesCount = 0; // So update UI
                    conversationAdapter.notifyDataSetChanged();

                    core.mediaManager.playClick();
                    // Show the conversation
                    if (isResumed()) {
                        ((MainActivity) getActivity()).showConversation(conversation.otherUserId);
                    }
                }
            }

        });

        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> av, View v, int position, long id) {
                final Conversation conversation = (Conversation) list.getAdapter().getItem(position);

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                    .setTitle("Delete Conversation?")
                    .setMessage("Are you sure you want to delete this conversation?");

                builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The spinner stays up until the server replies, and both reply branches
                        // hide it again.
                        loadingIndicator.setVisibility(View.VISIBLE);
                        core.privateMessageManager.clearPrivateMessages(conversation.otherUserId, new RemoteClient.Callback<Void>() {
                            @Override
                            public void onSuccess(final Void result) throws RemoteClient.FriendlyException {
                                // The result is posted with runOnUiThread because the adapter and
                                // views must be changed on the main thread. If the fragment has
                                // lost its activity, the reply is dropped.
                                if (getActivity() != null) {
                                    getActivity().runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            // Marking the conversation read before removing it
                                            // keeps the unread count from still counting a deleted
                                            // conversation.
                                            core.noticeManager.markConversationRead(conversation);
                                            conversationAdapter.remove(conversation);
                                            loadingIndicator.setVisibility(View.GONE);
                                        }

                                    });
                                }
                            }

                            @Override
                            public void onFailure(final RemoteClient.Failure failureFinal) {
                                if (getActivity() != null) {
                                    getActivity().runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            loadingIndicator.setVisibility(View.GONE);
                                            // Checked again because the activity can detach
                                            // between posting this Runnable and running it.
                                            if (getActivity() != null) {
                                                Toast.makeText(getActivity(), failureFinal.friendlyMessage, Toast.LENGTH_LONG).show();
                                            }
                                        }

                                    });
                                }
                            }
                        });
                    }

                });

                builder.setNegativeButton(android.R.string.cancel, null);
                builder.show();
                // Returning true consumes the long press, so the item click handler does not also
                // run and open the conversation being offered for deletion.
                return true;
            }

        });

        newMessageButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isResumed()) {
                    ((MainActivity) getActivity()).showNewPrivateMessageView();
                    core.mediaManager.playClick();
                }
            }

        });
    }

    /**
     * The only notice that matters here is the unread conversation count, so the other listener
     * methods are empty.
     */
    @Override
    public void onFollowersCountChanged(int followerCount) {}

    @Override
    public void onUnreadConversationCountChanged(int unreadConvoCount) {
        // Refetches the whole inbox so new or changed conversations appear. The reply goes through
        // the same callback, which replaces the list.
        core.privateMessageManager.getInbox(callback);
    }

    @Override
    public void onRewardInboxCountChanged(int rewardInboxCount) {}

    @Override
    public void onFreeChipsCountChanged(int freeChips) {}

    @Override
    public void onGroupJoinRequestCountChanged(int groupJoinRequestCount) {}

    @Override
    public void onNoticeUnreadCountChanged(int unreadCount) {}

    @Override
    public void onTransientNoticeReceived(List<TransientNotice> transientNotices) {}

    @Override
    public void onNoticeReceived(Notice notice) {}

}
