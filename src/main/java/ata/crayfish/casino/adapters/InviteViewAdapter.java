/*
 * Displays contacts as selectable invite rows, with name-prefix filtering and a running set of
 * selected contacts. allInvites holds the full data set and objects holds what is currently shown,
 * which is either the filter's result or the full list. Tapping a row toggles its membership in
 * selected, swaps the check mark and checkbox, plays a sound and reports the new count to the
 * listener. addObjects merges new invites into the full list, sorts it by name and replaces the
 * shown list, so any active filter is dropped.
 */
package ata.crayfish.casino.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import ata.crayfish.casino.listeners.InviteAdapterListener;
import ata.crayfish.casino.models.PlayerInvite;

import itembox.crayfish.x.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class InviteViewAdapter extends BaseAdapter<PlayerInvite>
{

    private static final String TAG = InviteViewAdapter.class.getCanonicalName();

    /**
     * This is the unfiltered source that the filter reads. addObjects replaces the whole list
     * rather than changing it in place, and the field is volatile so the filter's worker thread
     * sees the newest list.
     */
    protected volatile ArrayList<PlayerInvite> allInvites = new ArrayList<PlayerInvite>();

    /**
     * Android's Filter runs performFiltering on a worker thread and publishResults on the UI
     * thread, so only publishResults touches objects and notifies the list.
     */
    Filter myFilter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();
            ArrayList<PlayerInvite> tempList=new ArrayList<PlayerInvite>();
            //constraint is the result from text you want to filter against.
            //allInvites is the data set you will filter from
            for (PlayerInvite invite: allInvites) {
                // The match is a case-insensitive prefix test on the name. The constraint "jo"
                // matches "John" and "Joanne" but not "Bo Jones". A null constraint would throw
                // here.
                if(invite.getName().toLowerCase().startsWith(constraint.toString().toLowerCase())){
                    tempList.add(invite);
                }
            }

            //publishResults can only take FilterResults objects
            filterResults.values = tempList;
            filterResults.count = tempList.size();

            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The shown list becomes the filtered copy. An empty result invalidates the data set
            // instead of only signalling a change.
            objects = (ArrayList<PlayerInvite>) results.values;
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    };

    protected InviteAdapterListener listener;
    /**
     * Selection is kept apart from the shown list, so selected contacts stay selected while the
     * filter hides or shows them.
     */
    protected Set<PlayerInvite> selected = new HashSet<PlayerInvite>();
    public InviteViewAdapter(Context context, List<PlayerInvite> objects, InviteAdapterListener listener)
    {
        super(context, R.layout.cell_phone_contact, objects);
        // The base adapter receives the same list as objects, and the full set gets its own copy
        // here. With a null list, allInvites starts empty.
        if (objects != null) {
            allInvites.addAll(objects);
        }
        this.listener = listener;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        View v = convertView;

        if (v == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.cell_phone_contact, parent, false);
        }

        // Both stripe colors are set explicitly, because a recycled row may still carry the other
        // one.
        if(position %2 == 0) {
            // even
            v.setBackgroundColor(this.context.getResources().getColor(R.color.alternative_background_1));
        } else {
            // ODD
            v.setBackgroundColor(this.context.getResources().getColor(R.color.alternative_background_2));
        }

        final PlayerInvite contact = getItem(position);

        ImageView thumbnail = (ImageView)v.findViewById(R.id.iv_thumbnail);

        TextView usernameTV = (TextView)v.findViewById(R.id.tv_username);

        usernameTV.setText(contact.getName());

        final ImageView check_mark = (ImageView)v.findViewById(R.id.iv_check_mark);
        final ImageView checkbox = (ImageView)v.findViewById(R.id.iv_checkbox);
        // The check mark and checkbox are set from selected on each bind, so a reused row reflects
        // the current contact and not the previous one.
        if(selected.contains(contact)){
            check_mark.setVisibility(View.VISIBLE);
            checkbox.setVisibility(View.GONE);
        } else{
            check_mark.setVisibility(View.GONE);
            checkbox.setVisibility(View.VISIBLE);
        }

        // The click listener is replaced on every bind and captures this row's contact and icons,
        // so a reused row toggles the correct contact.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Deselecting plays a click sound and selecting plays a one-shot event sound. The
                // icons are swapped directly rather than waiting for the next bind.
                if(selected.contains(contact)){
                    check_mark.setVisibility(View.GONE);
                    checkbox.setVisibility(View.VISIBLE);
                    selected.remove(contact);
                    core.mediaManager.playClick();
                } else{
                    check_mark.setVisibility(View.VISIBLE);
                    checkbox.setVisibility(View.GONE);
                    selected.add(contact);
                    core.mediaManager.startEventOneShot("FreebieCollect");
                }
                // The listener is optional, and it receives the size of the set after each toggle.
                if(listener != null) {
                    listener.updateSelectedCount(selected.size());
                }
            }
        });

        return v;
    }

    public List<PlayerInvite> getSelected() {
        // Returns a copy, so callers cannot change the adapter's selection. The order of the copy
        // follows the HashSet, not the list.
        return new ArrayList<PlayerInvite>(selected);
    }

    @Override
    public void addObjects(List<PlayerInvite> objectsToAdd){
        boolean changed = false;
        // The merge works on a copy and swaps it in at the end, so the filter never iterates a
        // list that is being changed.
        ArrayList<PlayerInvite> updated = new ArrayList<PlayerInvite>(allInvites);
        for(PlayerInvite invite : objectsToAdd){
            // Invites already present are skipped, based on the list's contains check. If nothing
            // new is added, the list is neither sorted nor refreshed.
            if(!updated.contains(invite)){
                updated.add(invite);
                changed = true;
            }
        }
        if(changed){
            // Sorting ignores case, so "alice" comes before "Bob".
            Collections.sort(updated, new Comparator<PlayerInvite>() {
                @Override
                public int compare(PlayerInvite c1, PlayerInvite c2) {
                    return c1.getName().compareToIgnoreCase(c2.getName());
                }
            });

            allInvites = updated;
            // The shown list is reset to the full list, which clears whatever the filter last
            // published.
            objects = allInvites;
            notifyDataSetChanged();
        }
    }

    @Override
    public Filter getFilter() {
        return myFilter;
    }

    /**
     * Clears every selection and rebinds the rows so that all checkboxes show again. The listener
     * is not told about the new count.
     */
    public void reset(){
        selected.clear();
        notifyDataSetChanged();
    }

}
