/*
 * Shows the friends button with a badge that holds the follower count, kept current by listening
 * to the notice manager. The constructor reads the first count from the manager. The view listens
 * while it is attached and visible, and stops when detached or hidden. Of the listener callbacks,
 * only onFollowersCountChanged acts; the rest are empty.
 */
package ata.crayfish.casino.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ata.crayfish.casino.CasinoApplication;
import ata.crayfish.casino.MainActivity;
import ata.crayfish.listeners.NotificationListener;
import ata.crayfish.models.Notice;
import ata.crayfish.models.TransientNotice;

import itembox.crayfish.x.R;

import java.util.List;

public class NotificationFriendsView extends RelativeLayout implements NotificationListener {
	
    private CasinoApplication core;
    
    private View friendsButton;
    private ImageView badge;
	private TextView badgeCount;
    
    public NotificationFriendsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        if (!isInEditMode()) {
            core = CasinoApplication.sharedApplication;
            
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(R.layout.widget_friends_link, this, true);
            friendsButton = findViewById(R.id.btn_friends_link);
            badge = (ImageView) findViewById(R.id.iv_chip_badge);
			badgeCount = (TextView) findViewById(R.id.tv_chip_count);
			
			// The initial badge shows the follower count and is hidden when that count is zero.
			if (core.isLoggedIn()) {
				int followersCount = core.noticeManager.getFollowersCount();
	    		if (followersCount > 0) {
	    			badgeCount.setText(String.valueOf(followersCount));
	    		} 
				else {
					badge.setVisibility(View.GONE);
					badgeCount.setVisibility(View.GONE);
				}
			}

            
            // The button navigates only under a MainActivity; elsewhere it has no click action.
            if (getContext() instanceof MainActivity) {
            	final MainActivity mainActivity = (MainActivity) getContext();
            	
              friendsButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            core.mediaManager.playClick();
                            mainActivity.showFriendsList();
                        }
              });
            }
        }
    }
    
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Registers on attach only when visible. Later show and hide calls go through
        // setVisibility, so a view attached while hidden starts listening once it is made visible.
        if (!isInEditMode() && core.isLoggedIn() && getVisibility() == View.VISIBLE) {
        	core.noticeManager.addNotificationListener(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        
        // Removal uses the same login check as registration.
        if (core.isLoggedIn()) {
        	core.noticeManager.removeNotificationListener(this);
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);

        // VISIBLE registers, and INVISIBLE or GONE unregisters, whether or not the view is
        // attached.
        if (visibility == View.VISIBLE) {
        	core.noticeManager.addNotificationListener(this);
        } else {
        	core.noticeManager.removeNotificationListener(this);
        }
    }
    
	@Override
	public void onFreeChipsCountChanged(int count) {
		
	}

	@Override
	public void onNoticeReceived(Notice notice) {

	}

	@Override
	public void onNoticeUnreadCountChanged(int count) {
		
	}

	@Override
	public void onRewardInboxCountChanged(int count) {

	}
	
	@Override
	public void onUnreadConversationCountChanged(int count) {

	}
	
	@Override
	public void onGroupJoinRequestCountChanged(int count) {

	}
	
	@Override
	public void onFollowersCountChanged(int count) {
		// A count of 0 or less hides both badge views. A positive count, such as 3, shows them
		// with the text 3. Unlike the constructor, this path also makes them visible again after
		// an earlier hide.
		if (count > 0) {
			badgeCount.setText(String.valueOf(count));
			badge.setVisibility(View.VISIBLE);
			badgeCount.setVisibility(View.VISIBLE);
		} 
		else {
			badge.setVisibility(View.GONE);
			badgeCount.setVisibility(View.GONE);
		}
	}

	@Override
	public void onTransientNoticeReceived(List<TransientNotice> transientNotices) {
		
	}
}
