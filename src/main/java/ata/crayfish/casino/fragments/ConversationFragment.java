/*
 * Shows a private-message thread with the user whose id comes from the fragment arguments, and
 * lets the user send new messages to that user. When the fragment is shown it asks for the whole
 * conversation and arms a poll. Each poll response, success or failure, schedules the next
 * one-shot poll on the shared worker pool, but only while the fragment is resumed, so polling runs
 * as a chain of single tasks rather than a fixed-rate schedule. The first response fills the
 * adapter outright; later responses and sent messages go through an id check that appends only
 * unseen messages to both the cached conversation and the adapter. Hiding the fragment cancels the
 * pending poll.
 */
package ata.crayfish.casino.fragments;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import ata.core.ATAApplication;
import ata.core.clients.RemoteClient;
import ata.core.util.DebugLog;
import ata.crayfish.casino.adapters.ConversationMessageAdapter;
import ata.crayfish.casino.widgets.NavBar;
import ata.crayfish.listeners.PrivateMessageListener;
import ata.crayfish.models.private_message.Conversation;
import ata.crayfish.models.private_message.PrivateMessage;

import itembox.crayfish.x.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class ConversationFragment extends BaseFragment implements PrivateMessageListener {

    private static final String TAG = ConversationFragment.class.getCanonicalName();

    /**
     * Argument key for the other user's id; it is read when the view is created and written back
     * into the saved state.
     */
    public static String KEY_USER_ID = "user_id";

    private ImageView background;
    private NavBar navBar;
    private ListView list;
    private ProgressBar loadingIndicator;
    private ProgressBar inputLoadingIndicator;
    private EditText pmText;
    private ImageButton sendButton;

    private ConversationMessageAdapter messageAdapter;

    /**
     * Id of the other participant; pollTask sends no request while it is 0, which is also what
     * getInt returns when the argument is absent.
     */
    private int userId;
    /**
     * Prevents overlapping sends: it is cleared when a send starts and set again by either send
     * callback, even if the fragment is no longer resumed.
     */
    private boolean sendEnabled;

    /**
     * Cached conversation. It stays null until the first successful response and is reset to null
     * when state is saved, so the next response is handled as a first update.
     */
    private Conversation conversation;

    // The scheduled poll task.
    private ScheduledFuture<?> pollFuture;

    // The delay in seconds between polls.
    private int private_message_poll_rate = 5;

    // The last message id retrieved.
    private int lastMessageId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_conversation, container, false);

        background = (ImageView) v.findViewById(R.id.iv_background);
        navBar = (NavBar) v.findViewById(R.id.nav_bar);
        list = (ListView) v.findViewById(R.id.lv_messages);
        inputLoadingIndicator = (ProgressBar) v.findViewById(R.id.input_pb_loading_indicator);
        loadingIndicator = (ProgressBar) v.findViewById(R.id.pb_loading_indicator);

        pmText = (EditText) v.findViewById(R.id.et_pm_message);
        sendButton = (ImageButton) v.findViewById(R.id.btn_pm_send);

        // Resizing the window for the soft keyboard keeps the input row visible above it.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        userId = getArguments().getInt(KEY_USER_ID);

        sendEnabled = true;

        // NOTE: Do not remove this. An OutOfMemory error may be thrown.
        // This error is handled by simply not drawing the background.
        try {
            background.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.default_bg));
        } catch (OutOfMemoryError e) {
            background.setBackgroundResource(0);
        }

        // The list starts empty and is filled from a cached conversation below or by the first
        // conversation response.
        messageAdapter = new ConversationMessageAdapter(getActivity(), new ArrayList<PrivateMessage>());
        list.setAdapter(messageAdapter);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                hideKeyboard();
            }
        });

        // guarantee that the keyboard will not obscure the most recent text
        // entry by scrolling to it when applicable
        pmText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Runs on both gaining and losing focus, jumping to the last row each time.
                list.setSelection(list.getCount() - 1);
            }
        });

        pmText.setImeActionLabel("Send", EditorInfo.IME_ACTION_SEND);
        pmText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // The keyboard's Send action sends at once; a hardware Enter sends only on key
                // down, but its up event is also reported as handled, so one press sends exactly
                // once.
                boolean shouldSend = actionId == EditorInfo.IME_ACTION_SEND;
                boolean isEnter = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER;

                if (shouldSend || (isEnter && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    sendPrivateMessage();
                }
                if (shouldSend || isEnter) {
                    handled = true;
                }
                return handled;
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendPrivateMessage();
            }
        });

        // When the view is rebuilt while a conversation is still cached, the new adapter is
        // refilled from it.
        if (conversation != null && conversation.messages != null) {
            onPrivateMessageUpdate(conversation.messages);
        }

        return v;
    }

    @Override
    public void onPrivateMessageUpdate(List<PrivateMessage> messages) {
        // Appends every message as given, with no check against messages already in the adapter.
        for (PrivateMessage message : messages) {
            messageAdapter.add(message);
        }
    }

    @Override
    protected void onShow() {
        super.onShow();

        resumePoll();

        navBar.disablePrivateMessageNoticesForUser(userId);
        // Id 0 asks for the conversation from its start; the callback then keeps the poll chain
        // going.
        core.privateMessageManager.getConversation(userId, 0, processConversationCallback);
    }

    @Override
    protected void onHide() {
        super.onHide();

        pausePoll();

        navBar.disablePrivateMessageNoticesForUser(-1);
    }

    /**
     * Stops polling for new messages.
     */
    @Override
    public void pausePoll() {
        // cancel(true) may interrupt a poll that is already running; the cancelled state is what
        // lets resumePoll schedule again.
        if (ATAApplication.WORKERS != null
                && pollFuture != null && !pollFuture.isCancelled()) {
            pollFuture.cancel(true);
        }
    }

    /**
     * Resumes polling for new messages.
     */
    @Override
    public void resumePoll() {
        // A future that finished without being cancelled is not replaced here; the response
        // callbacks assign the next future themselves.
        if (ATAApplication.WORKERS != null
                && (pollFuture == null || pollFuture.isCancelled())) {
            pollFuture = ATAApplication.WORKERS.schedule(pollTask,
                    private_message_poll_rate, TimeUnit.SECONDS);
        }
    }

    /**
     * Requests the messages newer than the last one retrieved.
     */
    private Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            // This local shadows the field. It takes the id of the newest cached message, so ids
            // 10, 11, 12 give 12; a null or empty list gives 0, which asks for the whole thread as
            // onShow does.
            int lastMessageId = 0;
            if (conversation != null && conversation.messages != null && !conversation.messages.isEmpty()) {
                List<PrivateMessage> messages = conversation.messages;
                lastMessageId = messages.get(messages.size() - 1).id;
            }
            if (userId != 0) {
                core.privateMessageManager.getConversation(userId,
                        lastMessageId, processConversationCallback);
            }
        }
    };

    /**
     * Handles the latest private messages for the conversation and schedules the next poll.
     */
    private RemoteClient.Callback<Conversation> processConversationCallback = new RemoteClient.Callback<Conversation>() {

        @Override
        public void onSuccess(Conversation response) throws RemoteClient.FriendlyException {
            DebugLog.d(TAG, "Successfully retrieved conversation: "
                    + response.toString());

            // A response that arrives after the fragment stopped being resumed touches no views
            // and schedules nothing, which ends the poll chain until resumePoll runs again.
            if (isResumed()) {
                pollFuture = ATAApplication.WORKERS.schedule(pollTask,
                        private_message_poll_rate, TimeUnit.SECONDS);

                // used to determine if the user is scrolled to the bottom
                int count = messageAdapter.getCount();

                boolean isFirstUpdate = conversation == null;

                if (isFirstUpdate) {
                    conversation = response;
                    // The view may still show an earlier copy of the conversation, so start from an
                    // empty adapter.
                    if (count > 0) {
                        // A fresh adapter replaces rows that may remain from a view shown before
                        // the cache was cleared.
                        messageAdapter = new ConversationMessageAdapter(getActivity(), new ArrayList<PrivateMessage>());
                        list.setAdapter(messageAdapter);
                    }
                    messageAdapter.addObjects(conversation.messages);
                } else {
                    // Later responses may repeat messages already shown, so they are filtered by
                    // id.
                    processConversationMessages(response.messages);
                }
                messageAdapter.setUsername(response.otherUsername);

                if (list.getLastVisiblePosition() == count - 1) {
                    list.setSelection(list.getCount() - 1);
                }

                inputLoadingIndicator.setVisibility(View.GONE);
                loadingIndicator.setVisibility(View.GONE);
            }
        }

        @Override
        public void onFailure(RemoteClient.Failure failure) {
            DebugLog.e(TAG, "Failed to retrieve conversation: "
                    + failure.friendlyMessage);

            if (isResumed()) {
                // A failed request still schedules the next poll, so one failure does not stop
                // updates.
                pollFuture = ATAApplication.WORKERS.schedule(pollTask,
                        private_message_poll_rate, TimeUnit.SECONDS);

                inputLoadingIndicator.setVisibility(View.GONE);
                loadingIndicator.setVisibility(View.GONE);
                Toast.makeText(getActivity(), failure.friendlyMessage, Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Adds the messages that are not yet in the conversation.
     * @param privateMessages
     */
    private void processConversationMessages(List<PrivateMessage> privateMessages) {

        List<PrivateMessage> newMessages = new ArrayList<PrivateMessage>();
        boolean isFound;

        // Before the first response there is nothing to compare against, so sent messages are not
        // shown until the conversation arrives.
        if (conversation == null) {
            return;
        }

        // Each incoming id is compared with every cached id. Cached ids 1, 2, 3 with incoming 3, 4
        // append only 4; a repeat within the incoming list itself is not filtered.
        for (PrivateMessage message : privateMessages) {
            isFound = false;

            for (PrivateMessage conversationMessage : conversation.messages) {
                if (message.id == conversationMessage.id) {
                    isFound = true;
                    break;
                }
            }

            if (!isFound) {
                newMessages.add(message);
            }
        }

        conversation.messages.addAll(newMessages);
        messageAdapter.addObjects(newMessages);
    }

    private void sendPrivateMessage() {
        String message = pmText.getText().toString();
        // After trimming, text that is only whitespace counts as empty and is not sent.
        message = message.trim();

        if (sendEnabled && message.length() > 0) {
            inputLoadingIndicator.setVisibility(View.VISIBLE);
            sendEnabled = false;
            core.privateMessageManager.sendMessage(userId, message, sendPrivateMessageCallback);
        }
    }

    private RemoteClient.Callback<PrivateMessage> sendPrivateMessageCallback = new RemoteClient.Callback<PrivateMessage>() {
        @Override
        public void onSuccess(PrivateMessage response) throws RemoteClient.FriendlyException {
            DebugLog.d(TAG, "Successfully sent private message: "
                    + response.toString());
            // Sending is re-enabled before the resumed check, so it works again after the user
            // comes back.
            sendEnabled = true;
            if (isResumed()) {
                inputLoadingIndicator.setVisibility(View.GONE);
                pmText.setText("");

                List<PrivateMessage> responses = new ArrayList<PrivateMessage>();
                responses.add(response);
                // Going through the id check means a later poll response that also holds this
                // message does not add it twice.
                processConversationMessages(responses);
                list.setSelection(list.getCount() - 1);
            }
        }

        @Override
        public void onFailure(RemoteClient.Failure failure) {
            DebugLog.e(TAG, "Failed to send private message: " + failure.friendlyMessage);
            sendEnabled = true;
            if (isResumed()) {
                inputLoadingIndicator.setVisibility(View.GONE);
                Toast.makeText(getActivity(), failure.friendlyMessage, Toast.LENGTH_LONG).show();
            }
        }
    };

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (outState == null) {
            outState = new Bundle();
        }

        // Dropping the cache makes the next response rebuild the adapter from server data.
        conversation = null;
        outState.putInt(KEY_USER_ID, userId);

        super.onSaveInstanceState(outState);
    }
}
