/*
 * Shows a private-message conversation as a list mixing three row kinds: messages from the current
 * user, messages from the other side, and day separators. Separators are stored as null entries in
 * objects. addObjects inserts one before the first message and before any message whose calendar
 * day differs from the previous entry, and getItemViewType maps null to the separator type. A
 * separator's text is taken from the message right after it, so each null must be followed by a
 * message.
 */
package ata.crayfish.casino.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ata.core.ATAApplication;
import ata.core.util.Utility;
import ata.crayfish.casino.MainActivity;
import ata.crayfish.casino.widgets.UserAvatar;
import ata.crayfish.models.private_message.PrivateMessage;

import itembox.crayfish.x.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;

public class ConversationMessageAdapter extends BaseAdapter<PrivateMessage> {
    private static final int TYPE_ITEM_MESSAGE_SELF = 0;
    private static final int TYPE_ITEM_MESSAGE_FRIEND = 1;
    private static final int TYPE_SEPARATOR = 2;

    private LayoutInflater inflater;
    private Context context;
    private String username;

    /**
     * Positions in objects of the null separator entries, recorded as they are added.
     */
    private TreeSet<Integer> sectionHeader = new TreeSet<Integer>();

    public ConversationMessageAdapter(Context context, List<PrivateMessage> objects) {
        super(context, R.layout.cell_conversation_message, objects);
        this.context = context;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * Unlike the base version, this does not skip messages already present; each one is appended
     * in the given order. Days are compared only with the previous entry, so out-of-order input
     * can produce extra separators.
     */
    @Override
    public synchronized void addObjects(List<PrivateMessage> items) {

        for (PrivateMessage m : items) {

            // The very first message always gets a separator before it.
            if (this.objects.size() == 0) {

                addSectionHeaderItem();

            } else {
                List<PrivateMessage> objs = this.objects;
                PrivateMessage lastMessage = objs.get(objs.size() - 1);

                // If the last entry is already a separator (null), no second one is added.
                if (lastMessage != null) {
                    boolean newDay = true;
                    Calendar storedMessageCal = Calendar.getInstance();
                    // Timestamps are in seconds, and casting to long before multiplying avoids int
                    // overflow, since a current epoch value in seconds times 1000 exceeds the int
                    // range.
                    storedMessageCal.setTimeInMillis((long)lastMessage.timestamp * 1000);
                    Calendar currentMessageCal = Calendar.getInstance();
                    currentMessageCal.setTimeInMillis((long)m.timestamp * 1000);

                    // The same year and day of year in the device's default time zone count as the
                    // same day, so a message at 23:59 followed by one at 00:01 gets a separator
                    // between them.
                    if (storedMessageCal.get(Calendar.YEAR) == currentMessageCal.get(Calendar.YEAR)
                            && storedMessageCal.get(Calendar.DAY_OF_YEAR) == currentMessageCal.get(Calendar.DAY_OF_YEAR)
                            ) {
                        newDay = false;
                    }

                    if (newDay) {
                        addSectionHeaderItem();
                    }
                }
            }

            this.objects.add(m);
        }

        this.notifyDataSetChanged();

    }

    public void addSectionHeaderItem() {

        // Appends a null entry and notifies listeners. Callers must follow it with a message,
        // because the separator row reads the next item.
        objects.add(null);
        sectionHeader.add(objects.size() - 1);
        notifyDataSetChanged();
    }

    private String formatTimestamp(int timestamp){

        // older than 12 hours: show the clock time
        if(ATAApplication.sharedApplication.getCurrentServerTime() - timestamp > 43200){
            // Shows the clock time in the default locale; multiplying by 1000L keeps the
            // arithmetic in long.
            return new SimpleDateFormat("h:mm a").format(new Date(timestamp * 1000L));
        }else{
            return Utility.formatFuzzyTimeSince(timestamp);
        }
    }

    @Override
    public int getItemViewType(int position) {

        PrivateMessage item = getItem(position);

        if (item == null) {
            return TYPE_SEPARATOR;
        }

        // Messages from the current user use the self layout; every other message is treated as
        // from the other party.
        if (item.fromUserId == core.currentUser.userId) {
            return TYPE_ITEM_MESSAGE_SELF;
        }
        else {
            return TYPE_ITEM_MESSAGE_FRIEND;
        }
    }

    @Override
    public int getViewTypeCount() {
        // Must equal the number of types getItemViewType returns, because the list recycles
        // convertView only among rows of the same type. This is why each case below can reuse
        // convertView without checking its layout.
        return 3;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final PrivateMessage message = getItem(position);

        int type = getItemViewType(position);

        switch (type) {
            case TYPE_ITEM_MESSAGE_SELF:
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.cell_conversation_message_self, parent, false);
                }

                TextView timeView = (TextView) convertView.findViewById(R.id.tv_time);
                TextView messageView = (TextView) convertView.findViewById(R.id.tv_message);


                timeView.setText(formatTimestamp(message.timestamp));
                messageView.setText(message.message);
                break;
            case TYPE_ITEM_MESSAGE_FRIEND:
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.cell_conversation_message, parent, false);
                }

                UserAvatar avatar = (UserAvatar) convertView.findViewById(R.id.avatar);

                // The click handler is set on every bind, so a recycled avatar opens the profile
                // of the sender it now shows; it requires the adapter's context to be a
                // MainActivity.
                avatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((MainActivity) getContext()).showUserProfile(message.fromUserId);
                    }
                });

                TextView time = (TextView) convertView.findViewById(R.id.tv_time);
                TextView message1 = (TextView) convertView.findViewById(R.id.tv_message);
                TextView username1 = (TextView) convertView.findViewById(R.id.tv_username);

                avatar.setUser(message.fromUserId);
                // Every non-self row shows the single name set by setUsername, not a per-message
                // name.
                username1.setText(username);

                time.setText(formatTimestamp(message.timestamp));
                message1.setText(message.message);
                break;
            case TYPE_SEPARATOR:
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.cell_conversation_message_day, parent, false);
                }

                TextView day = (TextView) convertView.findViewById(R.id.tv_day);

                // The separator's date comes from the message after it, which addObjects always
                // places directly after each separator it adds.
                PrivateMessage nextMessage = getItem(position + 1);
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis((long)nextMessage.timestamp * 1000);

                day.setText(new SimpleDateFormat("EEE, dd MMM").format(cal.getTime()));

                break;
        }
        return convertView;
    }
}
