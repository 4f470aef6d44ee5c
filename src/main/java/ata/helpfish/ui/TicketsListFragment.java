/*
 * Shows the user's tickets in a RecyclerView, split into an active section and a history section,
 * and each section has a title row only when it holds tickets. The loader is started once the
 * activity exists. onLoadFinished turns its cursor into Ticket objects, hides the loading
 * indicator, toggles the empty label and hands the list to the adapter. If the list is empty while
 * the fragment is resumed, it asks the helper to create a ticket. The helper comes from the parent
 * fragment or else the hosting context, and row taps reach its openTicket. The adapter derives
 * every position, view type and item id from the sizes of its two lists.
 */
package ata.helpfish.ui;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ata.helpfish.R;
import ata.helpfish.data.TicketsLoader;
import ata.helpfish.data.model.Message;
import ata.helpfish.data.model.Ticket;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Displays list of tickets the user previously created
 */
public class TicketsListFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>{

    private static final String TAG = TicketsListFragment.class.getSimpleName();

    private TicketsListHelper mHelper;
    private TicketsAdapter mAdapter;
    private View mLoadingIndicator;
    private View mEmptyListLabel;

    public static TicketsListFragment newInstance() {
        return new TicketsListFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Fragment parent = getParentFragment();
        if(parent != null) {
            // The parent fragment takes precedence over the context, and whichever is used must
            // implement TicketsListHelper or this cast throws ClassCastException during attach.
            mHelper = (TicketsListHelper)parent;
        }else {
            mHelper = (TicketsListHelper)context;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // onActivityCreated runs after onCreateView, so mLoadingIndicator, mEmptyListLabel and
        // mAdapter are assigned before any loader result reaches onLoadFinished.
        super.onActivityCreated(savedInstanceState);
        // initializing data loader
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.hf_fragment_tickets_list, container, false);

        // Create ticket button
        view.findViewById(R.id.button_create).setOnClickListener(v -> mHelper.createTicket());

        mLoadingIndicator = view.findViewById(R.id.loadingIndicator);
        mEmptyListLabel = view.findViewById(R.id.emptyListLabel);

        // Tickets list
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // mAdapter is assigned inside this call, and onLoadFinished relies on it being non-null.
        recyclerView.setAdapter(mAdapter = new TicketsAdapter());

        return view;
    }

    // LoaderCallbacks

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Only one loader is started, with id 0, so the id and args are not inspected.
        return new TicketsLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        List<Ticket> tickets = TicketsLoader.cursorToTicketsList(data);
        Log.d(TAG, "onLoadFinished, tickets = \r\n\t" + TextUtils.join("\r\n\t" ,tickets));

        mLoadingIndicator.setVisibility(View.GONE);
        mEmptyListLabel.setVisibility(tickets.isEmpty()? View.VISIBLE : View.GONE);

        mAdapter.setItems(tickets);

        // if there are no tickets - create a new one
        // perform only if fragment is resumed
        if(tickets.isEmpty() && isResumed()) {
            // A delivery that arrives while the fragment is not resumed only shows the empty label
            // and does not start ticket creation.
            mHelper.createTicket();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        Log.d(TAG, "onLoaderReset");
    }

    private void onTicketClicked(Ticket ticket) {
        Log.d(TAG, "on ticket clicked, ticket=" + ticket);
    }

    /**
     * Flattens two lists into one sequence, for example 2 active and 3 closed give 0 active title,
     * 1-2 active tickets, 3 history title, 4-6 closed tickets, 7 items in all.
     */
    private class TicketsAdapter extends RecyclerView.Adapter<TicketsAdapter.ViewHolder> {

        ///////////////////////////////////////////////////////////
        // view holder
        ///////////////////////////////////////////////////////////
        class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
            final ImageView icon;
            final TextView title;
            final TextView lastMessage;
            final TextView timestamp;
            /**
             * Typed as View, so the count text is set only when the layout supplies a TextView,
             * while visibility is toggled either way.
             */
            final View unreadNumber;

            ViewHolder(View itemView) {
                super(itemView);
                itemView.setOnClickListener(this);
                icon = (ImageView) itemView.findViewById(R.id.icon);
                title = (TextView) itemView.findViewById(R.id.text_title);
                lastMessage = (TextView) itemView.findViewById(R.id.text_message);
                timestamp = (TextView) itemView.findViewById(R.id.text_timestamp);
                unreadNumber = itemView.findViewById(R.id.text_unread_number);
                // Tapping a row opens the ticket by its id through the helper, and title rows get
                // null from getTicket, so tapping them does nothing.
                itemView.setOnClickListener(v -> {
                    int position = getAdapterPosition();
                    Ticket ticket = getTicket(position);
                    if(ticket != null) {
                        mHelper.openTicket(ticket.id);
                    }
                });
            }

            @Override
            public void onClick(View v) {
                // getting position for the item from adapter
                int position = getAdapterPosition();
                Ticket item = getTicket(position);
                TicketsListFragment.this.onTicketClicked(item);
            }
        }

        // constants
        final int TYPE_TICKET = 0;
        final int TYPE_CATEGORY_TITLE = 1;
        /**
         * Indexed by view type, so TYPE_TICKET and TYPE_CATEGORY_TITLE must stay 0 and 1 in the
         * same order as these layouts.
         */
        final int[] ITEM_LAYOUTS = {R.layout.hf_list_item_ticket, R.layout.hf_list_item_tickets_section_title};

        // tickets
        List<Ticket> mActiveTickets = Collections.emptyList();
        List<Ticket> mClosedTickets = Collections.emptyList();

        TicketsAdapter() {
            // Stable ids make RecyclerView use getItemId, which gives the two title rows fixed
            // reserved ids and each ticket row its ticket id.
            setHasStableIds(true);
        }

        @Override
        public int getItemViewType(int position) {
            // With no active tickets the active title position is -1 and never matches, and with
            // no closed tickets the history title position equals getItemCount, so it also never
            // matches a real row.
            if(position == getActiveTicketsSectionTitlePosition()
                    || position == getClosedTicketSectionTitlePosition()) {
                return TYPE_CATEGORY_TITLE;
            } else {
                return TYPE_TICKET;
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(ITEM_LAYOUTS[viewType], parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            if(getItemViewType(position) == TYPE_TICKET) {
                Ticket ticket = getTicket(position);
                // The ticket id is formatted into the ticket_title string resource.
                holder.title.setText(getString(R.string.ticket_title, ticket.id));
                Message lastMessage = ticket.lastMessage;
                holder.lastMessage.setText( lastMessage != null?  lastMessage.content : "");
                // Once showing only time ("14:15") and date if message sent not today
                // ("12 May")
                holder.timestamp.setText(lastMessage != null
                        ? DateUtils.formatSameDayTime(lastMessage.timestamp, System.currentTimeMillis(),
                                DateFormat.SHORT, DateFormat.SHORT)
                        : "");

                // setting number of unread messages
                if(ticket.unreadMessages > 0) {
                    holder.unreadNumber.setVisibility(View.VISIBLE);
                    if(holder.unreadNumber instanceof TextView) {
                        ((TextView) holder.unreadNumber).setText(Integer.toString(ticket.unreadMessages));
                    }
                }else {
                    holder.unreadNumber.setVisibility(View.GONE);
                }

                // index among ticket items only, section titles excluded
                int colorIndex = position;
                // Subtracts the title rows above this position so colours run on across sections;
                // with 2 active and 3 closed, position 4 (first closed) gives 4-1-1 = 2,
                // continuing after indexes 0 and 1.
                if(!mActiveTickets.isEmpty()) {
                    colorIndex--;
                }
                if(!mClosedTickets.isEmpty() && position > getClosedTicketSectionTitlePosition()) {
                    colorIndex--;
                }

                int[] BACKGROUND = getResources().getIntArray(R.array.tickets_list_bg_colors);
                // Skipping an empty colour array also avoids a modulo by zero.
                if(BACKGROUND.length > 0) {
                    holder.itemView.setBackgroundColor(BACKGROUND[colorIndex % BACKGROUND.length]);
                }

            }else if(position == getActiveTicketsSectionTitlePosition()) {
                // Title rows use the same ViewHolder, so the section title layout must contain
                // text_title, and the ticket-only views in the holder are null there.
                holder.title.setText(R.string.active_tickets);
            }else if(position == getClosedTicketSectionTitlePosition()) {
                holder.title.setText(R.string.history);
            }
        }

        @Override
        public int getItemCount() {
            // Adding active + closed tickets and additionally titles that divides this 2 categories
            return mActiveTickets.size() + (!mActiveTickets.isEmpty() ? 1 : 0)
                    + mClosedTickets.size() + (!mClosedTickets.isEmpty() ? 1 : 0);
        }
        @Override
        public long getItemId(int position) {
            // Long.MAX_VALUE - 1 and Long.MAX_VALUE are reserved for the two title rows, and a
            // ticket whose id equalled either would share its stable id.
            if(position == getActiveTicketsSectionTitlePosition()) {
                return Long.MAX_VALUE - 1;
            }else if(position == getClosedTicketSectionTitlePosition()) {
                return Long.MAX_VALUE;
            }else {
                return getTicket(position).id;
            }
        }

        /**
         * Setting list of tickets to show
         */
        void setItems(List<Ticket> items) {
            // A null list is treated as empty, which hides both titles and makes getItemCount
            // zero.
            if(items == null) {
                items = Collections.emptyList();
            }
            // New lists are built on each call, and the input order is kept inside each section.
            mActiveTickets = new ArrayList<>();
            mClosedTickets = new ArrayList<>();
            for(Ticket ticket : items) {
                if(ticket.isActive()) {
                    mActiveTickets.add(ticket);
                }else {
                    mClosedTickets.add(ticket);
                }
            }
            // Positions of every row can shift when the split changes, so the whole list is
            // rebound.
            notifyDataSetChanged();
        }

        /**
         * Returns adapter position at which title for active tickets is displayed.
         * Returns -1 if it's not displayed in list
         */
        int getActiveTicketsSectionTitlePosition() {
            // title for active tickets section is at 0 position. but only if there are active tickets
            return mActiveTickets.isEmpty()? -1 : 0;
        }

        /**
         * Returns the index right after the active section; 2 active tickets give 3, and none give
         * 0.
         */
        int getClosedTicketSectionTitlePosition() {
            // Position of the title of closed tickets section depends if active tickets section is displayed
            return mActiveTickets.size() + (!mActiveTickets.isEmpty() ? 1 : 0);
        }

        /**
         * Returns {@link Ticket} under passed position if there is
         * @return returns null if nothing is located under this position
         */
        Ticket getTicket(int position) {
            // Title positions return null. Positions before the history title are active tickets,
            // offset by one for the active title. With no active tickets the history title sits at
            // 0, so every other position takes the closed branch.
            if(position == getActiveTicketsSectionTitlePosition()
                    || position == getClosedTicketSectionTitlePosition()) {
                return null;
            }else if(position < getClosedTicketSectionTitlePosition()) {
                // position - 1;  because title occupies position 0. so active ticket start from 1
                return mActiveTickets.get(position - 1);
            }else {
                // For example with 2 active tickets the history title is at 3, so position 5 maps
                // to closed index 5-3-1 = 1.
                int idx = position - getClosedTicketSectionTitlePosition() - 1; // -1 for title
                return mClosedTickets.get(idx);
            }
        }
    }

    /**
     * Implemented by the hosting parent fragment or context, and openTicket is called with a
     * ticket's id.
     */
    public interface TicketsListHelper {
        void createTicket();
        void openTicket(long index);
    }

}
