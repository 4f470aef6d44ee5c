/*
 * Shows one ticket's conversation and lets the user reply. Two loaders keyed by the ticket id from
 * the arguments feed it. The ticket loader decides whether the reply box and keyboard are shown,
 * which happens only for an active ticket. The messages loader fills MessagesAdapter, scrolls to
 * the last row and reports the newest seen timestamp as read. Sending, deleting and resending all
 * go through HelpfishService. The adapter can prepend a greeting row from a string resource, which
 * shifts every message position by one.
 */
package ata.helpfish.ui;

import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ata.helpfish.HelpfishService;
import ata.helpfish.R;
import ata.helpfish.data.MessagesLoader;
import ata.helpfish.data.TicketLoader;
import ata.helpfish.data.model.Message;
import ata.helpfish.data.model.Ticket;

import com.annimon.stream.Stream;

import java.text.DateFormat;
import java.util.List;

public class TicketFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>{
    private static final String TAG = TicketFragment.class.getSimpleName();
    private static final String ARGS_TICKET_ID = "ticket_id";

    /**
     * Loader ids that onCreateLoader and onLoadFinished switch on.
     */
    private static final int TICKET_LOADER_ID = 1;
    private static final int MESSAGES_LOADER_ID = 2;


    private long mTicketId;
    private Ticket mTicket;
    private RecyclerView mMessagesListView;
    private EditText mMessageView;
    private View mMessageViewContainer;

    private MessagesAdapter mAdapter;

    /**
     * The id travels in the arguments Bundle, which the framework keeps when it recreates the
     * fragment.
     */
    public static TicketFragment newInstance(long id) {
        TicketFragment fragment = new TicketFragment();

        Bundle args = new Bundle();
        args.putLong(ARGS_TICKET_ID, id);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTicketId = getArguments().getLong(ARGS_TICKET_ID);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // initLoader reuses an existing loader with the same id, so after recreation the last
        // result is delivered again rather than a new loader being built.
        LoaderManager loaderManager = getLoaderManager();
        loaderManager.initLoader(TICKET_LOADER_ID, null, this);
        loaderManager.initLoader(MESSAGES_LOADER_ID, null, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.hf_fragment_ticket, container, false);

        mMessagesListView = (RecyclerView) view.findViewById(R.id.list_messages);
        mMessagesListView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        // Stacking from the end keeps a short conversation at the bottom, next to the input.
        layoutManager.setStackFromEnd(true);
        mMessagesListView.setLayoutManager(layoutManager);
        mAdapter = new MessagesAdapter();
        mMessagesListView.setAdapter(mAdapter);

        mMessageViewContainer = view.findViewById(R.id.new_message_container);
        mMessageView = (EditText) mMessageViewContainer.findViewById(R.id.text_message);
        mMessageView.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                sendTypedInMessage();
                return true;
            }

            return false;
        });

        view.findViewById(R.id.button_send).setOnClickListener(v -> sendTypedInMessage());

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Depends on mTicket; until the ticket loader finishes it is null, so the input stays
        // hidden.
        updateKeyboardState();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case TICKET_LOADER_ID:
                return new TicketLoader(getActivity(), mTicketId);
            case MESSAGES_LOADER_ID:
                return new MessagesLoader(getActivity(), mTicketId);
        }

        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case TICKET_LOADER_ID:
                mTicket = TicketLoader.cursorToTicket(data);
                // Keyboard changes are made only while resumed; otherwise onResume applies them
                // later.
                if (isResumed()) {
                    updateKeyboardState();
                }
                break;
            case MESSAGES_LOADER_ID:
                List<Message> messages = MessagesLoader.cursorToMessagesList(data);
                String details = "\r\n\t" + TextUtils.join("\r\n\t", messages);
                // After logging, the largest timestamp among agent, system and sent messages is
                // reported as read; sending and failed user messages are skipped. Example: agent
                // 100, sent 250 and failed 300 give 250. With no matching message, nothing is
                // reported.
                Log.d(TAG, "onLoadFinished, messages = " + details);

                // Update last read timestamp
                Stream.of(messages)
                        .filter(message -> message.isAgentMessage() ||
                                message.isSystemMessage() || message.isSent())
                        .map(message -> message.timestamp)
                        .max(Long::compareTo)
                        .executeIfPresent(timestamp ->
                                HelpfishService.updateLastReadTimestamp(getActivity(), mTicketId, timestamp));

                // setItems swaps the whole list and calls notifyDataSetChanged. The item count
                // includes any greeting row, so count minus one is always the last row.
                mAdapter.setItems(messages);
                if (mAdapter.getItemCount() > 0) {
                    mMessagesListView.smoothScrollToPosition(mAdapter.getItemCount() - 1);
                }

                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * Clears the field only after a non-blank message has been handed off.
     */
    private void sendTypedInMessage() {
        String message = mMessageView.getText().toString().trim();
        if (message.isEmpty()) {
            Log.d(TAG, "Message is empty");
            return;
        }

        sendMessage(message);
        mMessageView.setText("");
    }

    private void sendMessage(String content) {
        Log.d(TAG, "Send message: " + content);
        HelpfishService.sendMessage(getActivity(), mTicketId, content);
    }

    private void deleteMessage(long id) {
        Log.d(TAG, "delete message, message id=" + id);
        HelpfishService.deleteMessage(getActivity(), mTicketId, id);
    }

    private void updateKeyboardState() {
        // A ticket that has not loaded yet is treated like an inactive one: the input is hidden
        // and the keyboard closed.
        if (mTicket == null || !mTicket.isActive()) {
            mMessageViewContainer.setVisibility(View.GONE);
            Utils.hideKeyboard(getActivity());
        } else {
            mMessageViewContainer.setVisibility(View.VISIBLE);
            Utils.showKeyboardTo(mMessageView);
        }
    }

    /**
     * Position 0 may be a greeting with no Message behind it; getItem and getItemId subtract one
     * when it is present. Example: a greeting plus three messages gives getItemCount 4, and
     * position 2 maps to message index 1.
     */
    private class MessagesAdapter extends RecyclerView.Adapter<MessagesAdapter.ViewHolder> {
        /**
         * View types are the layout resource ids themselves, so onCreateViewHolder inflates
         * viewType directly.
         */
        final int TYPE_MESSAGE_USER = R.layout.hf_list_item_message_user;
        final int TYPE_MESSAGE_FAILED = R.layout.hf_list_item_message_failed;
        final int TYPE_MESSAGE_AGENT = R.layout.hf_list_item_message_agent;
        final int TYPE_MESSAGE_SYSTEM = R.layout.hf_list_item_message_system;

        List<Message> mMessages;

        MessagesAdapter() {
            // Stable ids come from message ids, with -1 for the greeting row.
            setHasStableIds(true);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
            ViewHolder holder = new ViewHolder(itemView);
            // Layouts other than the failed one may also contain a resend button. It is hidden
            // with INVISIBLE, which still reserves its space.
            if (holder.mResendButton != null) {
                if (viewType != TYPE_MESSAGE_FAILED) {
                    holder.mResendButton.setVisibility(View.INVISIBLE);
                }
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // The greeting row shows only text; its timestamp view is hidden.
            if (position == 0 && hasMockGreetingMessage()) {
                holder.mMessage.setText(getMockGreetingMessage());
                holder.mTimestamp.setVisibility(View.GONE);
                return;
            }

            // The holder may have been recycled from the greeting item
            holder.mTimestamp.setVisibility(View.VISIBLE);

            Message message = getItem(position);
            holder.mMessage.setText(message.content);

            // Stays null for system messages and for any state not matched below; then the
            // timestamp text is left as the holder had it.
            CharSequence timestamp = null;

            if (message.isAgentMessage() ||
                    (message.isUserMessage() && message.isSent())) {
                // formatSameDayTime shows only the time for a message from today, and the date
                // otherwise.
                long now = System.currentTimeMillis();
                timestamp = DateUtils.formatSameDayTime(message.timestamp, now,
                        DateFormat.SHORT, DateFormat.SHORT);
            } else if (message.isUserMessage() && message.isSending()) {
                timestamp = getText(R.string.sending);
            } else if (message.isUserMessage() && message.isFailed()) {
                timestamp = getText(R.string.failed);
                // Failed user messages get the failed view type, so this holder has a resend
                // button. The Message stored as its tag is what the click handler resends.
                holder.mResendButton.setVisibility(View.VISIBLE);
                holder.mResendButton.setTag(message);
            }

            if (timestamp != null) {
                holder.mTimestamp.setText(timestamp);
            }
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0 && hasMockGreetingMessage()) {
                return TYPE_MESSAGE_AGENT;
            }

            Message message = getItem(position);
            if (message.isUserMessage() && message.isFailed()) {
                return TYPE_MESSAGE_FAILED;
            } else if (message.isUserMessage()) {
                return TYPE_MESSAGE_USER;
            } else if (message.isAgentMessage()) {
                return TYPE_MESSAGE_AGENT;
            } else if (message.isSystemMessage()) {
                return TYPE_MESSAGE_SYSTEM;
            }

            return -1;
        }

        @Override
        public int getItemCount() {
            // With no list loaded yet the count is 0, so the greeting first appears together with
            // the first load.
            return mMessages == null ? 0 : mMessages.size() + (hasMockGreetingMessage() ? 1 : 0);
        }

        @Override
        public long getItemId(int position) {
            if (position == 0 && hasMockGreetingMessage()) {
                return -1;
            }

            return mMessages.get(position - (hasMockGreetingMessage() ? 1 : 0)).id;
        }

        Message getItem(int position) {
            return mMessages.get(position - (hasMockGreetingMessage() ? 1 : 0));
        }

        void setItems(List<Message> messages) {
            mMessages = messages;
            notifyDataSetChanged();
        }

        boolean hasMockGreetingMessage() {
            return getMockGreetingMessage() != null;
        }

        /**
         * A blank resource value turns the greeting off; the resource is read again on every call.
         */
        String getMockGreetingMessage() {
            String message = getString(R.string.greeting_ca_message);
            return message.trim().isEmpty() ? null : message;
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            TextView mMessage;
            TextView mTimestamp;
            View mResendButton;

            ViewHolder(View itemView) {
                super(itemView);

                mMessage = (TextView) itemView.findViewById(R.id.text_message);
                mTimestamp = (TextView) itemView.findViewById(R.id.text_timestamp);
                mResendButton = itemView.findViewById(R.id.button_resend);

                // Web and email links inside message text become tappable.
                mMessage.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
                mMessage.setLinksClickable(true);

                if (mResendButton != null) {
                    // Resend deletes the failed message and sends its content again as a new
                    // message, using the Message tag set in onBindViewHolder.
                    mResendButton.setOnClickListener(v -> {
                        Message message = (Message) v.getTag();
                        deleteMessage(message.id);
                        sendMessage(message.content);
                    });
                }
            }
        }
    }
}
