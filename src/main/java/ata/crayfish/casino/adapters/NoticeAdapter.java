/*
 * Shows notifications in one of two layouts chosen by notice type. Each row has a fuzzy age, the
 * message, the sender's avatar or the app icon, and a context button whose action depends on the
 * type. Button actions are set only when the context is MainActivity. addObjects merges incoming
 * notices, skipping ones already present by equals, then re-sorts newest first and refreshes.
 */
package ata.crayfish.casino.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import ata.core.util.Utility;
import ata.crayfish.casino.MainActivity;
import ata.crayfish.models.Notice;

import itembox.crayfish.x.R;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class NoticeAdapter extends BaseAdapter<Notice> {

    private Context          context;
    private static final int NORMAL_NOTICE_CELL = 0;
    private static final int GIFT_NOTICE_CELL   = 1;

    public NoticeAdapter(Context context, List<Notice> notices) {
        super(context, R.layout.cell_notification, notices);
        this.context = context;
    }

    /**
     * Type 31 uses the gift layout and every other type the normal one; the result must stay below
     * the 2 from getViewTypeCount.
     */
    public int getItemViewType(int position) {
        if (getItem(position).type == 31) {
            return GIFT_NOTICE_CELL;
        } else {
            return NORMAL_NOTICE_CELL;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        // Inflation happens only for new views; recycled ones come from the same type's pool, so
        // the layout already matches.
        if (v == null) {
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (getItemViewType(position) == GIFT_NOTICE_CELL) {
                v = layoutInflater.inflate(R.layout.cell_gift_notification, parent, false);
            } else {
                v = layoutInflater.inflate(R.layout.cell_notification, parent, false);
            }
        }

        if (position % 2 == 0) {
            v.setBackgroundResource(R.color.clear);
        } else {
            v.setBackgroundResource(R.color.alternate_cell_bg);
        }

        // Both layouts are bound through the same ids, so each must contain all of them or the
        // calls below would fail on null.
        View iv = v.findViewById(R.id.friends_view);
        iv.setVisibility(View.GONE);
        TextView messageLabel = (TextView) v.findViewById(R.id.tv_message);
        TextView timeLabel = (TextView) v.findViewById(R.id.tv_time);
        ImageView avatarImageView = (ImageView) v.findViewById(R.id.iv_avatar);
        ImageView frameImageView  = (ImageView) v.findViewById(R.id.iv_frame);
        final Button button = (Button) v.findViewById(R.id.btn_context_view);

        final Notice notice = getItem(position);

        // The age is measured against server time, not the device clock. For example, server time
        // 1000 and timestamp 940 give 60 to format.
        timeLabel.setText(Utility.formatFuzzyDuration(core.getCurrentServerTime() - notice.timestamp));

        messageLabel.setText(notice.noticeData.message);

        // Types 30, 32, 16 and 10 show the launcher icon and hide the frame, and INVISIBLE keeps
        // its space. Other types load the sender's avatar, with avatar_0 set first so a recycled
        // row doesn't show the previous avatar while it loads.
        if (notice.type != 30 && notice.type != 32 &&
                notice.type != 16 && notice.type != 10) {
            avatarImageView.setImageResource(R.drawable.avatar_0);
            core.avatarManager.getAvatarImage(
                    context.getResources(), 
                    notice.noticeData.userId, 
                    false, 
                    false,
                    false,
                    avatarImageView);
            frameImageView.setVisibility(View.VISIBLE);
        } else {
            avatarImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_launcher));
            frameImageView.setVisibility(View.INVISIBLE);
        }

        // With any other context the button's visibility and listener are left as they were on the
        // recycled view.
        if (context instanceof MainActivity) {
            final MainActivity mainActivity = (MainActivity) context;

            // Types 32 and 16 hide the button and drop its listener so a recycled row cannot fire
            // an old action.
            if (notice.type == 32 ||
                    notice.type == 16) {
                
                button.setVisibility(View.INVISIBLE);
                button.setOnClickListener(null);

            } else {

                button.setVisibility(View.VISIBLE);

                // Types 28 and 30 open the friends list; 7, 31 and 8 open the current user's
                // profile; 10 opens the group lobby. Any other type opens the sender's profile.
                if (notice.type == 28 ||
                        notice.type == 30) {

                    button.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            mainActivity.showFriendsList();
                        }

                    });

                } else if (notice.type == 7 ||
                        notice.type == 31 ||
                        notice.type == 8) {

                    button.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            mainActivity.showUserProfile(core.currentUser.getUserId());
                        }

                    });

                } else if (notice.type == 10)  {

                    button.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            mainActivity.showGroupLobby();
                        }

                    });

                } else {

                    button.setOnClickListener(new View.OnClickListener() {
                        
                        @Override
                        public void onClick(View view) {
                            mainActivity.showUserProfile(notice.noticeData.userId);
                        }
                    });

                }

            }
        }

        return v;
    }

    /**
     * Duplicates are detected with contains, which uses Notice.equals. When nothing new arrives,
     * the list is neither sorted nor refreshed.
     */
    public void addObjects(List<Notice> items) {
        boolean dirty = false;
        for (Notice n : items) {
            if (!objects.contains(n)) {
                objects.add(n);
                dirty = true;
            }
        }
        if (dirty) {
            sortNotices();
            notifyDataSetChanged();
        }
    }

    // Newest notices first
    Comparator<Notice> comparator = new Comparator<Notice>() {
        // Sorts by descending timestamp; comparing instead of subtracting cannot overflow.
        @Override
        public int compare(Notice lhs, Notice rhs) {
            int l = lhs.timestamp;
            int r = rhs.timestamp;
            if (l > r) {
                return -1;
            }
            if (l == r) {
                return 0;
            }
            return 1;
        }
    };

    /**
     * Sorts the backing list in place without notifying, so callers must refresh afterwards, as
     * addObjects does.
     */
    public void sortNotices() {
        Collections.sort(objects, comparator);
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

}
