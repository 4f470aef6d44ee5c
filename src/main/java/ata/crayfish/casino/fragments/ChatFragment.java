/*
 * Shows a chat screen with three message lists (lobby, news and group), each held in its own
 * ChatAdapter and swapped into one ListView by tab buttons, where the disabled button marks the
 * tab on show. onCreateView builds the empty adapters and picks the first tab from the lobby_show
 * preference, and onLoadView wires up every listener. onResume fills the adapters from the chat
 * manager and subscribes to live updates, which onPause undoes. Sending goes through sendChat,
 * which blocks further sends until one of the send callbacks answers. Long-pressing another user's
 * message reports it along with up to five neighbouring messages on each side.
 */
package ata.crayfish.casino.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import ata.core.clients.RemoteClient;
import ata.core.util.DebugLog;
import ata.crayfish.casino.CasinoApplication;
import ata.crayfish.casino.MainActivity;
import ata.crayfish.casino.adapters.ChatAdapter;
import ata.crayfish.casino.listeners.ChatListener;
import ata.crayfish.casino.models.ActivityChat;
import ata.crayfish.casino.models.packets.PacketPollChat;
import ata.crayfish.casino.models.packets.PacketPollGroupChat;
import ata.crayfish.casino.utility.Appirater;
import ata.crayfish.casino.widgets.TabButton;
import ata.crayfish.models.LoginUser;

import itembox.crayfish.x.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ChatFragment extends BaseFragment implements ChatListener, LoginUser.GroupUpdateListener {
	private static final String TAG = ChatFragment.class.getCanonicalName();
    /**
     * Number of neighbouring messages taken on each side of a reported message, so a report
     * carries at most 11 messages.
     */
    private final static int CONTEXT_RANGE = 5;

	private ChatAdapter lobbyChatAdapter;
	private ChatAdapter newsChatAdapter;
	private ChatAdapter groupChatAdapter;

	/**
	 * Cleared by sendChat and set again only by the send callbacks, so at most one chat send is in
	 * flight at a time.
	 */
	private boolean sendEnabled = true;
	/**
	 * Read in onCreate and refreshed by notifyUserGroupUpdated, but the group tab's visibility is
	 * set from it only in onCreateView.
	 */
	private boolean groupChatEnabled;

	private ImageButton sendButton;
	private ImageButton closeButton;
	private TabButton newsButton;
	private TabButton lobbyButton;
	private TabButton groupButton;
	private EditText   chatText;
	private ListView   chatList;
    private ProgressBar loadingIndicator;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		groupChatEnabled = core.currentUser.isNonPendingMemberOfUserGroup();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_chat, container, false);

		// All three adapters start empty; onResume loads the stored chat into them.
		lobbyChatAdapter = new ChatAdapter(getActivity(), new ArrayList<ActivityChat>());
		newsChatAdapter = new ChatAdapter(getActivity(), new ArrayList<ActivityChat>());
		groupChatAdapter = new ChatAdapter(getActivity(), new ArrayList<ActivityChat>());

		sendButton  = (ImageButton) view.findViewById(R.id.btn_chat_send);
		closeButton = (ImageButton) view.findViewById(R.id.btn_x_btn);

		newsButton = (TabButton) view.findViewById(R.id.btn_chat_news);
		lobbyButton = (TabButton) view.findViewById(R.id.btn_chat_lobby);

		groupButton = (TabButton) view.findViewById(R.id.btn_chat_group);
		
		chatText   = (EditText) view.findViewById(R.id.et_chat_message);
		chatList   = (ListView) view.findViewById(R.id.lv_chat_list);
        loadingIndicator = (ProgressBar)view.findViewById(R.id.pb_loading_indicator);

		// The first tab comes from the lobby_show preference, which counts as true when unset. The
		// selected tab's button is disabled, and sendChat later reads these enabled states to tell
		// which tab is shown; news is read-only, so its text field is disabled.
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (settings.getBoolean("lobby_show",true)) {
			lobbyButton.setEnabled(false);
			newsButton.setEnabled(true);
			groupButton.setEnabled(true);

			chatList.setAdapter(lobbyChatAdapter);
			chatText.setEnabled(true);
		}
		else {
			lobbyButton.setEnabled(true);
			newsButton.setEnabled(false);
			groupButton.setEnabled(true);

			chatList.setAdapter(newsChatAdapter);
			chatText.setEnabled(false);
		}

		// Users who are not non-pending members of a group get no group tab at all, neither
		// visible nor clickable.
		if (groupChatEnabled) {
			groupButton.setVisibility(View.VISIBLE);
			groupButton.setClickable(true);
		} else {
			groupButton.setVisibility(View.GONE);
			groupButton.setClickable(false);
		}
				
		return view;
	}
	
	@Override
	public void onLoadView() {	
		// Removed again in onDestroyView.
		core.currentUser.addGroupUpdateListener(this);
		
		chatText.setImeActionLabel("Send", EditorInfo.IME_ACTION_SEND);
		chatText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
				// Sends on the keyboard's send action or on an Enter key press; only the key-down
				// event counts, so one Enter press does not send twice. Returning true consumes
				// the event.
				if (actionId == EditorInfo.IME_ACTION_SEND || (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					sendChat();
					return true;
				}
				return false;
			}
		});

		// show chat reminder
		chatText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// only show the reminder if it hasn't been shown in the last 5 days
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
				// A stored 0 means the reminder was never shown. The time is saved before the
				// dialog opens, so focus changes during the next five days skip it: a reminder
				// shown at time T appears again only once more than 432,000,000 ms have passed.
				long last = settings.getLong("last_reminder_date", 0);
				long now = System.currentTimeMillis();
				if (last == 0 || (now - last) > TimeUnit.MILLISECONDS.convert(5, TimeUnit.DAYS)) {
					SharedPreferences.Editor editor = settings.edit();

					editor.putLong("last_reminder_date", now);
					editor.commit();

					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle("REMINDER").setMessage("Please keep lobby and room chat friendly for everyone!");

					builder.setPositiveButton("OK", null);
					builder.show();
				}
			}
		});

		// show their profile if they tap on the chat message
		chatList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
				hideKeyboard();
				ActivityChat chat = (ActivityChat) chatList.getAdapter().getItem(position);
				// Only messages with a positive user_id open a profile. The chat screen is popped
				// first so the profile takes its place; a pop the fragment manager refuses with
				// IllegalStateException is ignored, and the profile opens only if this fragment is
				// still resumed.
				if (chat != null && chat.user_id > 0) {
					try {
						fm.popBackStack();
					} catch (IllegalStateException e) {}

					if (isResumed()) {
						((MainActivity) getActivity()).showUserProfile(chat.user_id);
					}
				}
			}
		});

		// show the report message dialog if they long-tap on the chat
		chatList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> adapterView, final View view, final int position, long l) {
				hideKeyboard();

				final int chatUserId = ((ActivityChat) chatList.getAdapter().getItem(position)).user_id;
				// Only messages from another user with a positive id can be reported. The long
				// press returns true in every case, so the ordinary item click never fires as
				// well.
				if ((chatUserId > 0) && (chatUserId != CasinoApplication.sharedApplication.currentUser.userId)) {
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle("Report Message?").setMessage("Are you sure you want to report this message as inappropriate?");

					builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
                            // The pressed row's view holder shows a spinner until the report call
                            // answers, on success or failure alike.
                            final ChatAdapter.ChatCellViewHolder holder = (ChatAdapter.ChatCellViewHolder) view.getTag();
                            holder.setLoading(true);

                            // Find adjacent chat messages to send to the server along with the report.
                            int firstIndex = Math.max(0, position - CONTEXT_RANGE);
                            int lastIndex = Math.min(chatList.getAdapter().getCount()-1, position + CONTEXT_RANGE);
                            List<ActivityChat> chatMessages = new ArrayList<>();

                            for(int j = firstIndex; j <= lastIndex; j++) {
                                chatMessages.add((ActivityChat)chatList.getAdapter().getItem(j));
                            }

							// The second argument is the reported message's index inside
							// chatMessages, not its position in the whole list.
							core.profileManager.reportMessage(chatUserId, position - firstIndex, chatMessages, new RemoteClient.Callback<Void>() {
								@Override
								public void onSuccess(Void response) throws RemoteClient.FriendlyException {
                                    holder.setLoading(false);
									reportMessageCallback.onSuccess(response);
								}

								@Override
								public void onFailure(RemoteClient.Failure failure) {
                                    holder.setLoading(false);
									reportMessageCallback.onFailure(failure);
                                }
                            });
                        }
                    });

					builder.setNegativeButton(android.R.string.cancel, null);
					builder.show();
				}

				return true;
			}
		});
		
		// Each tab handler disables its own button and enables the other two, keeping one disabled
		// tab as sendChat expects.
		newsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				newsButton.setEnabled(false);
				lobbyButton.setEnabled(true);
				groupButton.setEnabled(true);
				
				chatList.setAdapter(newsChatAdapter);
				chatText.setEnabled(false);
			}
		});
		
		lobbyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				newsButton.setEnabled(true);
				lobbyButton.setEnabled(false);
				groupButton.setEnabled(true);
				
				chatList.setAdapter(lobbyChatAdapter);
				chatText.setEnabled(true);
			}
		});
		
		groupButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				newsButton.setEnabled(true);
				lobbyButton.setEnabled(true);
				groupButton.setEnabled(false);
				
				chatList.setAdapter(groupChatAdapter);
				chatText.setEnabled(true);
			}
		});
		
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				fm.popBackStack();
			}
		});
		
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				sendChat();
			}
		});
	}
	
	@Override
	public void onResume() {	
		super.onResume();
		
		// Populate existing chat lists
		lobbyChatAdapter.addObjects(core.chatManager.getLobbyChat());	
		newsChatAdapter.addObjects(core.chatManager.getNewsChat());	
		groupChatAdapter.addObjects(core.chatManager.getGroupChat());	
		
		// Watch for updated chat
		core.chatManager.addChatListener(this);
		
		// Pan the window so the text field stays visible above the soft keyboard
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		
		// Disable notification swipe
		if(getActivity() instanceof MainActivity) {
			((MainActivity)getActivity()).enableNotificationSwipe(false);
		}
	}
	
	@Override
	public void onPause() {		
		// Paired with addChatListener in onResume, so no updates reach the adapters while paused.
		core.chatManager.removeChatListener(this);
		
		// Stop the soft keyboard from adjusting the window
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
		
		// Enable notification swipe
		if(getActivity() instanceof MainActivity) {
			((MainActivity)getActivity()).enableNotificationSwipe(true);
		}
		
		super.onPause();
	}
	
	private void sendChat() {
		String trimmed = chatText.getText().toString().trim();
		// Ignores blank or whitespace-only input, any send while one is still pending, and any
		// send from the news tab. sendEnabled turns true again only in the send callbacks.
		if (!sendEnabled || trimmed.length() <= 0 || (lobbyButton.isEnabled() && groupButton.isEnabled())) {
			return;
		}

        loadingIndicator.setVisibility(View.VISIBLE);
        sendEnabled = false;

		// The disabled button names the current tab: lobby sends global chat, and group sends to
		// the current user's group id.
		if (!lobbyButton.isEnabled()) {
			// Send public chat to server
			CasinoApplication.sharedApplication.chatManager.sendGlobalChat(trimmed, sendGlobalChatCallback);
		} else if (!groupButton.isEnabled()) {
			// Send group chat to server
			CasinoApplication.sharedApplication.chatManager.sendGroupChat(core.currentUser.groupInfo.groupId, trimmed, sendGroupChatCallback);
		}
		
		// Scroll chat list to bottom
		chatList.setSelection(chatList.getCount()-1);
	}

	/**
	 * The report outcome is logged every time but toasted only while the fragment is resumed.
	 */
	private RemoteClient.Callback<Void> reportMessageCallback = new RemoteClient.Callback<Void>() {
		@Override
		public void onSuccess(Void result) throws RemoteClient.FriendlyException {
			DebugLog.d(TAG, "Successfully reported message");
			if (isResumed()) {
				Toast.makeText(getActivity(), "Message reported.", Toast.LENGTH_LONG).show();
			}
		}

		@Override
		public void onFailure(RemoteClient.Failure failure) {
			DebugLog.e(TAG, "Failed to report message: " + failure.friendlyMessage);
			if (isResumed()) {
				Toast.makeText(getActivity(), "Failed to report message.", Toast.LENGTH_LONG).show();
			}
		}
	};

	/**
	 * Metrics and Appirater count every successful send. The spinner and send flag are always
	 * reset; the text field and list change only while the fragment is resumed. On failure, the
	 * server's friendly message is toasted.
	 */
	private RemoteClient.Callback<ActivityChat> sendGlobalChatCallback = new RemoteClient.Callback<ActivityChat>() {
		@Override
		public void onSuccess(ActivityChat result) throws RemoteClient.FriendlyException {
			DebugLog.d(TAG, "Successfully sent global chat: " + result.toString());
			core.metricsManager.pingEventOnce(R.string.metrics_progress_chat_send);

			Appirater.significantEvent(getActivity());

			// Metrics and Appirater count every successful send. The spinner and send flag are
			// always reset; the text field and list change only while the fragment is resumed.
            loadingIndicator.setVisibility(View.GONE);
			sendEnabled = true;
			if (isResumed()) {
				chatText.setText("");
				lobbyChatAdapter.add(result);
			}
		}

		@Override
		public void onFailure(RemoteClient.Failure failure) {
			DebugLog.e(TAG, "Failed to send global chat: " + failure.friendlyMessage);

            loadingIndicator.setVisibility(View.GONE);
            sendEnabled = true;
			if (isResumed()) {
				Toast.makeText(getActivity(), failure.friendlyMessage, Toast.LENGTH_LONG).show();
			}
		}
	};

	/**
	 * Works like the global callback, but a sent message goes into the group adapter.
	 */
	private RemoteClient.Callback<ActivityChat> sendGroupChatCallback = new RemoteClient.Callback<ActivityChat>() {
		@Override
		public void onSuccess(ActivityChat result) throws RemoteClient.FriendlyException {
			DebugLog.d(TAG, "Successfully sent group chat: " + result.toString());
			core.metricsManager.pingEventOnce(R.string.metrics_progress_chat_send);

			Appirater.significantEvent(getActivity());

            loadingIndicator.setVisibility(View.GONE);
			sendEnabled = true;
			if (isResumed()) {
				chatText.setText("");
				groupChatAdapter.add(result);
			}
		}

		@Override
		public void onFailure(RemoteClient.Failure failure) {
			DebugLog.e(TAG, "Failed to send group chat: " + failure.friendlyMessage);

            loadingIndicator.setVisibility(View.GONE);
            sendEnabled = true;
			if (isResumed()) {
				Toast.makeText(getActivity(), failure.friendlyMessage, Toast.LENGTH_LONG).show();
			}
		}
	};

	@Override
	public void onChatUpdated(PacketPollChat chat) {
		// Missing or empty lists in a poll packet are skipped; casinoChat feeds the lobby adapter
		// and newsChat the news adapter.
		if (chat.casinoChat != null && chat.casinoChat.size() > 0) {
			lobbyChatAdapter.addObjects(chat.casinoChat);
		}

		if (chat.newsChat != null && chat.newsChat.size() > 0) {
			newsChatAdapter.addObjects(chat.newsChat);
		}
	}
	
	@Override
	public void onGroupChatUpdated(PacketPollGroupChat chat) {
		// Group messages arrive in a separate packet from lobby and news, and an empty or missing
		// list is skipped.
		if (chat.groupChat != null && chat.groupChat.size() > 0) {
			groupChatAdapter.addObjects(chat.groupChat);
		}
	}
	
	@Override
	public void notifyUserGroupUpdated() {
		// Only the field changes here; the group tab's visibility is not updated until the view is
		// created again.
		groupChatEnabled = core.currentUser.isNonPendingMemberOfUserGroup();
	}
	
	@Override
	public void notifyUserHappyPeriodUpdated() {}

	@Override
	public void onDestroyView() {
		// Paired with addGroupUpdateListener in onLoadView, so group updates stop once the view is
		// gone.
		core.currentUser.removeGroupUpdateListener(this);
		super.onDestroyView();
	}

}
