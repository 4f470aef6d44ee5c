/*
 * Shows a user's avatar inside an optional frame, with an optional gift item overlay that hides
 * itself when the gift expires. setUser registers this view with the avatar manager, which reloads
 * the picture when the avatar changes, and with the item manager, which calls onGiftUpdated;
 * onDetachedFromWindow undoes both registrations and stops the expiry timer. XML attributes choose
 * the large or small layout and whether the frame and item are shown. Item and frame visibility
 * changes are posted to the main looper, and a single itemExpiryTimer tracks the current gift's
 * lifetime.
 */
package ata.crayfish.casino.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import ata.crayfish.casino.CasinoApplication;
import ata.crayfish.managers.AvatarManager;
import ata.crayfish.managers.ItemManager;
import ata.crayfish.models.Comment;
import ata.crayfish.models.GameUser;
import ata.crayfish.models.Item;
import ata.crayfish.models.packets.Gift;

import itembox.crayfish.x.R;

public class UserAvatar extends RelativeLayout implements ItemManager.GiftItemListener {

    @SuppressWarnings("unused")
    private static final String TAG = UserAvatar.class.getCanonicalName();

    /**
     * Null until setUser runs; it records whose listeners must be removed when the user changes or
     * the view detaches.
     */
    private Integer userId = null;
    private boolean shouldUseLarge;
    private boolean shouldShowItem;
    private CasinoApplication core;

    private ImageView frame;
    private ImageView avatar;
    private ImageView itemView;

    /**
     * Non-null while a shown item has a running countdown; removeItem does nothing without it.
     */
    private CountDownTimer itemExpiryTimer;

    /**
     * Resets to the placeholder and refetches for the current userId, so the new image replaces
     * the old one once it loads.
     */
    private AvatarManager.AvatarListener avatarChangeListener = new AvatarManager.AvatarListener() {
        @Override
        public void onAvatarUpdated() {
            avatar.setImageResource(R.drawable.avatar_0);
            core.avatarManager.getAvatarImage(getContext().getResources(), userId, shouldUseLarge, false, false, avatar);
        }
    };

    public UserAvatar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Skipped in the layout editor, leaving the child views and core null.
        if(!isInEditMode()) {
            core = CasinoApplication.sharedApplication;
            TypedArray styleArray = context.getTheme().obtainStyledAttributes(attrs,
                    R.styleable.UserAvatar, 0, 0);

            try {
                // Styleable indices 0, 1 and 2 are read as the large, frame and item flags, with
                // defaults false, true and true.
                shouldUseLarge = styleArray.getBoolean(0, false);

                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if(shouldUseLarge) {
                    inflater.inflate(R.layout.widget_user_avatar_large, this, true);
                } else {
                    inflater.inflate(R.layout.widget_user_avatar, this, true);
                }

                this.frame = (ImageView) findViewById(R.id.iv_frame);
                this.avatar = (ImageView) findViewById(R.id.iv_avatar);
                this.itemView = (ImageView) findViewById(R.id.iv_item);

                boolean shouldShowFrame = styleArray.getBoolean(1, true);
                shouldShowItem = styleArray.getBoolean(2, true);

                setShowFrame(shouldShowFrame);
                if(shouldShowItem) {
                    itemView.setVisibility(View.VISIBLE);
                } else {
                    itemView.setVisibility(View.GONE);
                }
            } finally {
                // Recycling in finally returns the TypedArray even if inflation throws.
                styleArray.recycle();
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Listeners are removed only when a user was set and the session is logged in.
        if(userId != null && core.isLoggedIn()) {
            core.itemManager.removeItemListener(userId, this);
            core.avatarManager.removeOnAvatarChangeListener(userId, avatarChangeListener);
            if(itemExpiryTimer != null) {
                itemExpiryTimer.cancel();
                itemExpiryTimer = null;
            }
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void onGiftCommentCreated(Comment comment) { }

    public UserAvatar setUser(int userId) {
        // Without both managers the call is ignored and userId keeps its old value.
        if(core.avatarManager != null && core.itemManager != null) {
            // The previous user's listeners are dropped first, so this view never receives updates
            // for two users at once.
            if(this.userId != null) {
                core.itemManager.removeItemListener(this.userId, this);
                core.avatarManager.removeOnAvatarChangeListener(this.userId, avatarChangeListener);
            }
            this.userId = userId;
            // The placeholder shows until the fetch lands; getAvatarImage tags the view, so a late
            // reply for a former user is ignored.
            avatar.setImageResource(R.drawable.avatar_0);
            core.avatarManager.getAvatarImage(getContext().getResources(), this.userId, shouldUseLarge, false, false, avatar);
            core.avatarManager.addOnAvatarChangeListener(userId, avatarChangeListener);

            if(shouldShowItem) {
                core.itemManager.addItemListener(this.userId, this);
            }
        }
        return this;
    }


    public UserAvatar setUser(GameUser user) {
        if(user == null) {
            return this;
        }
        this.setUser(user.userId);

        if(shouldShowItem) {
            // With no gift the item image is cleared; resource 0 leaves it empty.
            if(user.gift == null) {
                itemView.setImageResource(0);
            } else {
                // A gift id that the tech tree does not know yields a null item, which showItem
                // draws as the gift box.
                showItem(core.techTree.getItem(user.gift.id), user.gift.expireDate);
            }
        }

        return this;
    }

    private void showItem(final Item item, int expireDate) {
        if(!shouldShowItem) {
            return;
        }
        if(!core.isLoggedIn()) {
            return;
        }

        // removeItem posts an INVISIBLE update before the VISIBLE one posted below; the main
        // looper runs them in order, so the new item ends up visible.
        if(itemExpiryTimer != null) {
            this.removeItem();
        }

        // Seconds left, floored at zero: expireDate 1000 with server time 940 gives 60, so the
        // timer runs 60000 ms; an expiry already past gives 0, and the item is removed almost at
        // once.
        final int expiry = Math.max(0, expireDate - core.getCurrentServerTime());

        Handler handler = new Handler(getContext().getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                itemView.setVisibility(View.VISIBLE);
                if(item == null) {
                    // if item id is not in tech tree, display default "gift box" picture
                    itemView.setImageResource(R.drawable.gift_box);
                } else {
                    core.assetManager.setDrawable(itemView, "item_" + item.id, R.drawable.gift_box);
                }
                // Any timer started by an earlier post is cancelled, so only one countdown can
                // remove the item.
                if(itemExpiryTimer != null) {
                    itemExpiryTimer.cancel();
                }
                itemExpiryTimer = new CountDownTimer(expiry * 1000L, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                        removeItem();
                    }
                }.start();
            }
        });
    }

    /**
     * The timer is cancelled and cleared before hiding, so a second call returns early; if no
     * timer is running, nothing is hidden.
     */
    private void removeItem() {
        if(!shouldShowItem) {
            return;
        }
        if(itemExpiryTimer == null) {
            return;
        }
        itemExpiryTimer.cancel();
        itemExpiryTimer = null;

        Handler handler = new Handler(getContext().getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // INVISIBLE keeps the item's space in the layout, unlike the GONE used when items
                // are turned off.
                itemView.setVisibility(View.INVISIBLE);
            }
        });
    }

    @Override
    public void onGiftUpdated(int userId, Gift gift) {
        // The userId argument is not checked; the gift is always applied to this view.
        showItem(core.techTree.getItem(gift.id), gift.expireDate);
    }

    /**
     * Posting to the main looper lets this be called from any thread; INVISIBLE keeps the frame's
     * space in the layout.
     */
    public void setShowFrame(final boolean showFrame) {
        Handler mainHandle = new Handler(getContext().getMainLooper());
        mainHandle.post(new Runnable() {
            @Override
            public void run() {
                if(showFrame) {
                    frame.setVisibility(View.VISIBLE);
                } else {
                    frame.setVisibility(View.INVISIBLE);
                }
            }
        });
    }
}
