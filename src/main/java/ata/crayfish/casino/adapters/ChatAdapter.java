/*
 * Shows chat messages one per row, with the sender's name in their chosen colour, the message
 * text, and how long ago it was sent. Rows are recycled through a holder kept in the view's tag.
 */
package ata.crayfish.casino.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import ata.core.util.Utility;
import ata.crayfish.casino.models.ActivityChat;

import itembox.crayfish.x.R;

import java.util.List;

public class ChatAdapter extends BaseAdapter<ActivityChat> {

    private Context context;

    public ChatAdapter(Context context, List<ActivityChat> objects) {
        super(context, R.layout.cell_chat, objects);

        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View cell = convertView;

        // A recycled view is reused only if its tag holds a chat holder; any other view is
        // replaced by a freshly inflated one.
        if(cell == null || !(cell.getTag() instanceof ChatCellViewHolder)){

            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            cell = inflater.inflate(R.layout.cell_chat, parent, false);
            cell.setTag(new ChatCellViewHolder(cell));
        }

        ActivityChat chat = getItem(position);

        ChatCellViewHolder holder = (ChatCellViewHolder) cell.getTag();

        holder.username.setText(chat.username);

        int color = getContext().getResources().getColor(R.color.chat_username);
        // A username_rgb of 0 keeps the default colour, so pure black cannot be chosen. Any other
        // value is treated as a 24-bit colour given full alpha, so 0x3366CC becomes 0xFF3366CC.
        if (chat.username_rgb != 0) {
            color = 0xFF000000 | chat.username_rgb;
        }
        holder.username.setTextColor(color);

        // Elapsed time is measured against the server clock rather than the device's.
        holder.timestamp.setText(Utility.formatFuzzyDuration(core.getCurrentServerTime() - chat.timestamp));
        holder.text.setText(chat.message);
        // The spinner is hidden on every bind, so a recycled row does not keep a loading state set
        // through setLoading.
        holder.progressBar.setVisibility(View.GONE);

        return cell;
    }

    public static class ChatCellViewHolder {

        final TextView     username;
        final TextView     timestamp;
        final TextView     text;
        final ProgressBar  progressBar;

        public ChatCellViewHolder(View cell){

            this.username = (TextView) cell.findViewById(R.id.tv_chat_username);
            this.timestamp = (TextView) cell.findViewById(R.id.tv_chat_timestamp);
            this.text = (TextView) cell.findViewById(R.id.tv_chat_text);
            this.progressBar = (ProgressBar) cell.findViewById(R.id.pb_chat_progress_bar);
        }

        public void setLoading(boolean loading) {

            if (loading) {

                progressBar.setVisibility(View.VISIBLE);
            }
            else {

                progressBar.setVisibility(View.GONE);
            }
        }
    }
}
