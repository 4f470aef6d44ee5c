/*
 * Builds each inbox row from a Conversation: the other user's name and avatar, the first entry of
 * its messages list as the preview, and how long ago that entry was sent. getView either reuses
 * the recycled row or inflates the cell layout, then hands it to getViewConversation to fill in.
 * Rows are striped by position, and all three texts share one color chosen by whether the
 * conversation has unread messages.
 */
package ata.crayfish.casino.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ata.core.util.Utility;
import ata.crayfish.casino.widgets.UserAvatar;
import ata.crayfish.models.private_message.Conversation;

import itembox.crayfish.x.R;

import java.util.List;

public class InboxConversationAdapter extends BaseAdapter<Conversation>
{
    private Context context;

    public InboxConversationAdapter(Context context, List<Conversation> objects)
    {
        super(context, R.layout.cell_inbox_conversation, objects);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View v = convertView;

        // A recycled row already has the cell layout, so inflation only happens when the list has
        // no row to reuse.
        if (convertView == null)
        {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.cell_inbox_conversation, parent, false);
        }

        return getViewConversation(position, v);
    }

    private View getViewConversation(int position, View convertView) {

        View v = convertView;
        UserAvatar userAvatar = (UserAvatar)v.findViewById(R.id.avatar);
        TextView usernameTV = (TextView)v.findViewById(R.id.tv_username);
        TextView messagePreviewTV = (TextView)v.findViewById(R.id.tv_message_preview);
        TextView timestampTV = (TextView)v.findViewById(R.id.tv_timestamp);

        Conversation conversation = getItem(position);

        usernameTV.setText(conversation.otherUsername);
        // The age is the current server time minus the first message's timestamp. For example, a
        // server time of 1000 and a timestamp of 400 give a duration of 600 to format. An empty
        // messages list throws here.
        timestampTV.setText(Utility.formatFuzzyDuration(core.getCurrentServerTime() - conversation.messages.get(0).timestamp));

        messagePreviewTV.setText(conversation.messages.get(0).message);
        userAvatar.setUser(conversation.otherUserId);

        // The background is always set, in both branches, because a recycled row may still carry
        // the other stripe color.
        if (position % 2 == 0) {
            // even
            v.setBackgroundResource(R.color.clear);
        } else {
            // odd
            v.setBackgroundResource(R.color.alternate_cell_bg);
        }

        int color;

        // The same color goes to the username, the preview and the timestamp. This is decided
        // again on every bind, so a reused row never keeps the previous conversation's highlight.
        if (conversation.unreadMessagesCount > 0) {
            // highlight conversations with unread messages
            color = context.getResources().getColor(R.color.pm_inbox_username_unread);
        } else {
            color = context.getResources().getColor(R.color.pm_inbox_username_read);
        }

        usernameTV.setTextColor(color);
        messagePreviewTV.setTextColor(color);
        timestampTV.setTextColor(color);

        return v;
    }

}
