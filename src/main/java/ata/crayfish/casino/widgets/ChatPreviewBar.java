/*
 * A two-row chat ticker that merges news, lobby and group chat from the chat manager, sorts them
 * by timestamp and shows the two newest, each with a type label and a colored sender name. While
 * attached and logged in, it registers as a chat listener and refreshes on poll results that carry
 * new messages, blinking its text on each refresh. Tapping the bar or its button opens the chat
 * screen when the host is MainActivity.
 */
package ata.crayfish.casino.widgets;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ata.crayfish.casino.CasinoApplication;
import ata.crayfish.casino.MainActivity;
import ata.crayfish.casino.listeners.ChatListener;
import ata.crayfish.casino.models.ActivityChat;
import ata.crayfish.casino.models.packets.PacketPollChat;
import ata.crayfish.casino.models.packets.PacketPollGroupChat;
import ata.crayfish.casino.utility.Appirater;

import itembox.crayfish.x.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ChatPreviewBar extends RelativeLayout implements ChatListener {
	private static final String TAG = ChatPreviewBar.class.getCanonicalName();

	/**
	 * Set on detach and cleared on attach; the delayed re-enable task checks it so it does not
	 * touch the views after the bar has left the window.
	 */
	private boolean detached = false;
	
	private TextView chatPreviewType1, chatPreviewText1,
					 chatPreviewType2, chatPreviewText2;
	private ImageButton chatButton;
	
	public ChatPreviewBar(final Context context, AttributeSet attrs) {
		super (context, attrs);

		if (!isInEditMode()) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.widget_chat_preview_bar, this, true);
			
			setBackgroundResource(R.drawable.chat_bar);
	
			chatPreviewType1 = (TextView) findViewById(R.id.tv_chat_preview_type_1);
			chatPreviewText1 = (TextView) findViewById(R.id.tv_chat_preview_text_1);
			chatPreviewType2 = (TextView) findViewById(R.id.tv_chat_preview_type_2);
			chatPreviewText2 = (TextView) findViewById(R.id.tv_chat_preview_text_2);
			chatButton = (ImageButton) findViewById(R.id.btn_chat);
			
			if (getContext() instanceof MainActivity) {
				final MainActivity mainActivity = (MainActivity) getContext();
				OnClickListener listener = new OnClickListener() {
					public void onClick(View v) {
						// Both the bar and the button are disabled for one second so repeated taps
						// cannot open the chat screen several times; each accepted tap also
						// records an Appirater significant event.
						chatButton.setEnabled(false);
						ChatPreviewBar.this.setEnabled(false);
						
						Appirater.significantEvent(context);
						// Handler() with no looper binds to the calling thread's looper, here the
						// UI thread running onClick, so the re-enable runs on the UI thread.
						new Handler().postDelayed(new Runnable() {
							public void run() {
								// Only re-enable while still attached
								if (!detached) {
									chatButton.setEnabled(true);
									ChatPreviewBar.this.setEnabled(true);
								}
							}
						}, 1000);
						CasinoApplication.sharedApplication.mediaManager.playClick();
						mainActivity.showChatActivity();
					}
				};
				this.setOnClickListener(listener);
				chatButton.setOnClickListener(listener);
			}
		}
	}
	
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        detached = false;
        // Registration and the first update happen only for a logged-in user, since update reads
        // the current user's group membership.
        if (!isInEditMode() && CasinoApplication.sharedApplication.isLoggedIn()) {
            CasinoApplication.sharedApplication.chatManager.addChatListener(this);
            update();
        }
    }
    
    @Override
    protected void onDetachedFromWindow() {
    	
    	detached = true;
        if (!isInEditMode() && CasinoApplication.sharedApplication.isLoggedIn()) {
            CasinoApplication.sharedApplication.chatManager.removeChatListener(this);
        }
        super.onDetachedFromWindow();
    }
    
    public void update() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext()); 
        // The lobby_show preference defaults to true, and when it is false lobby messages are left
        // out. Group chat is included only for a non-pending member of a user group.
        boolean lobbyShow = prefs.getBoolean("lobby_show", true);
        populateChatPreviews(CasinoApplication.sharedApplication.chatManager.getNewsChat(),
                lobbyShow ? CasinoApplication.sharedApplication.chatManager.getLobbyChat() : null,
                CasinoApplication.sharedApplication.currentUser.isNonPendingMemberOfUserGroup()
                  ? CasinoApplication.sharedApplication.chatManager.getGroupChat() : null, true);
    }
    
    private void populateChatPreviews(List<ActivityChat> news, List<ActivityChat> lobby,
            List<ActivityChat> group, boolean animated) {
        List<ActivityChat> all = new ArrayList<ActivityChat>();
        if (news != null) {
            all.addAll(news);
        }
        // Membership is checked again here, so a non-null group list is still dropped for a user
        // who is not a non-pending member.
        if (group != null && CasinoApplication.sharedApplication.currentUser.isNonPendingMemberOfUserGroup()) {
            all.addAll(group);
        }
        if (lobby != null) {
            all.addAll(lobby);
        }
        // Ascending timestamps put the newest message last. Ties keep their merge order of news,
        // group, lobby because Collections.sort is stable.
        Collections.sort(all, new Comparator<ActivityChat>() {
            @Override
            public int compare(ActivityChat c1, ActivityChat c2) {
                return ((Integer)c1.timestamp).compareTo(c2.timestamp);
            }
        });
		SpannableStringBuilder text1 = null;
		SpannableStringBuilder text2 = null;
        ActivityChat chat1 = null;
        ActivityChat chat2 = null;
		// With zero messages both rows are blanked, and with one it fills the first row and the
		// second is blanked. With two or more, row one gets the second-newest and row two the
		// newest, e.g. timestamps 5, 9, 12 show 9 then 12.
		if (all.size() == 0) {
            chatPreviewType1.setText("");
			text1 = new SpannableStringBuilder("");
            chatPreviewType2.setText("");
			text2 = new SpannableStringBuilder("");
		} else if (all.size() == 1) {
			chat1 = all.get(0);
			// chatType 2 maps to the news label and color, 0 to lobby, and every other value to
			// group.
			if (chat1.chatType == 2) {
				chatPreviewType1.setText(getContext().getString(R.string.chat_type_news));
				chatPreviewType1.setTextColor(getResources().getColor(R.color.chat_news));
			} else if (chat1.chatType == 0) {
				chatPreviewType1.setText(getContext().getString(R.string.chat_type_lobby));
				chatPreviewType1.setTextColor(getResources().getColor(R.color.chat_lobby));
			} else {
				chatPreviewType1.setText(getContext().getString(R.string.chat_type_group));
				chatPreviewType1.setTextColor(getResources().getColor(R.color.chat_group));
			}
			text1 = new SpannableStringBuilder(chat1.username + ": " + chat1.message);
            chatPreviewType2.setText("");
			text2 = new SpannableStringBuilder("");
		} else {
			chat1 = all.get(all.size() - 2);
			if (chat1.chatType == 2) {
				chatPreviewType1.setText(getContext().getString(R.string.chat_type_news));
				chatPreviewType1.setTextColor(getResources().getColor(R.color.chat_news));
			} else if (chat1.chatType == 0) {
				chatPreviewType1.setText(getContext().getString(R.string.chat_type_lobby));
				chatPreviewType1.setTextColor(getResources().getColor(R.color.chat_lobby));
			} else {
				chatPreviewType1.setText(getContext().getString(R.string.chat_type_group));
				chatPreviewType1.setTextColor(getResources().getColor(R.color.chat_group));
			}
			text1 = new SpannableStringBuilder(chat1.username + ": " + chat1.message);
			chat2 = all.get(all.size() - 1);
			if (chat2.chatType == 2) {
				chatPreviewType2.setText(getContext().getString(R.string.chat_type_news));
				chatPreviewType2.setTextColor(getResources().getColor(R.color.chat_news));
			} else if (chat2.chatType == 0) {
				chatPreviewType2.setText(getContext().getString(R.string.chat_type_lobby));
				chatPreviewType2.setTextColor(getResources().getColor(R.color.chat_lobby));
			} else {
				chatPreviewType2.setText(getContext().getString(R.string.chat_type_group));
				chatPreviewType2.setTextColor(getResources().getColor(R.color.chat_group));
			}
			text2 = new SpannableStringBuilder(chat2.username + ": " + chat2.message);
		}
		// A username_rgb of 0 keeps the default color. Otherwise OR-ing 0xFF000000 forces it
		// opaque, e.g. 0x3366CC becomes 0xFF3366CC. The span covers the name plus the colon, so
		// for "Bo" it runs from 0 to 3 over "Bo:".
		if (chat1 != null && chat1.username_rgb != 0) {
			text1.setSpan(new ForegroundColorSpan(0xFF000000 | chat1.username_rgb) , 0, chat1.username.length() + 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		}
		if (chat2 != null && chat2.username_rgb != 0) {
			text2.setSpan(new ForegroundColorSpan(0xFF000000 | chat2.username_rgb) , 0, chat2.username.length() + 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		}
		chatPreviewText1.setText(text1);
		chatPreviewText2.setText(text2);
		
		if (animated) {
			// Alpha goes from 1 to 0 over 100 ms and repeats 4 more times with direction reversed,
			// giving a blink of five passes, about 500 ms, on all four text views.
			Animation anim = new AlphaAnimation(1.0f, 0.0f);
			anim.setDuration(100);
			anim.setRepeatCount(4);
			anim.setRepeatMode(Animation.REVERSE);
			
			chatPreviewType1.startAnimation(anim);
			chatPreviewText1.startAnimation(anim);
			chatPreviewType2.startAnimation(anim);
			chatPreviewText2.startAnimation(anim);
		}
    }
    
    @Override
    public void onChatUpdated(PacketPollChat result) {
        // A refresh happens only when the poll brought news, or casino chat while lobby_show is
        // on; null or empty lists trigger nothing. update then rebuilds from the chat manager, not
        // from this packet.
        boolean update = result.newsChat != null && result.newsChat.size() > 0;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext()); 
        boolean lobbyShow = prefs.getBoolean("lobby_show", true);
        update = update || (result.casinoChat != null && result.casinoChat.size() > 0
                && lobbyShow);
        if (update) {
            update();
        }
    }

    @Override
    public void onGroupChatUpdated(PacketPollGroupChat result) {
        // Only a non-empty group chat list triggers a rebuild.
        boolean update = result.groupChat != null && result.groupChat.size() > 0;
        if (update) {
            update();
        }
    }
}
