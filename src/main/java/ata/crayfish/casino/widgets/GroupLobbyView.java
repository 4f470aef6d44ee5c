/*
 * Builds a lobby list that shows either paged suggested parties or a one-shot leaderboard of
 * parties, picked by a styled attribute, plus a search row that replaces the list with name
 * matches. The constructor stacks four sections into one NestedAdapter: a heading cell that
 * depends on the mode, the search cell, a "no groups found" cell and the paginated groups adapter.
 * The groups adapter asks for data through its page delegate, which calls the group manager with
 * one of two callbacks. Those callbacks and the search callback fill the groups adapter, switch
 * the not-found row between zero and one rows, notify the nested adapter and hide the loading
 * indicator through the listener. Only a MainActivity context gets the layout and adapters; with
 * any other context these fields stay null.
 */
package ata.crayfish.casino.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ata.core.clients.RemoteClient;
import ata.core.util.DebugLog;
import ata.crayfish.casino.CasinoApplication;
import ata.crayfish.casino.MainActivity;
import ata.crayfish.casino.adapters.GroupsListAdapter;
import ata.crayfish.casino.adapters.NestedAdapter;
import ata.crayfish.casino.adapters.PaginatedAdapter;
import ata.crayfish.casino.dialogs.GroupInfoDialog;
import ata.crayfish.casino.fragments.GroupLobbyFragment;
import ata.crayfish.casino.models.SimpleGroup;

import com.google.common.collect.ImmutableList;

import itembox.crayfish.x.R;

import java.util.ArrayList;

/**
 * Lists suggested or top (leaderboard) parties, with a search bar to look up parties by name.
 */
public class GroupLobbyView extends RelativeLayout {

    /**
     * These values are compared with the integer parsed from the styled attribute: 1 selects the
     * leaderboard mode, and 2 selects the paged suggestion mode, which is also the default.
     */
    public static final int GROUPS_LIST_ADAPTER_TOP_GROUPS = 1;
    public static final int GROUPS_LIST_ADAPTER_JOIN_GROUP = 2;
    private static final String TAG = GroupLobbyView.class.getCanonicalName();

    /**
     * Set only for a MainActivity context, but the page delegate, setSearchBar and the search
     * callbacks all dereference it.
     */
    private CasinoApplication core;
    private Context context;

    private Button createGroupButton;
    private TextView totalChipWinnings;
    private ListView groupsList;
    private EditText searchBar;
    private ImageView searchCancel;

    /**
     * Holds every section in order; the sections' own changes reach the ListView only once this
     * adapter is notified.
     */
    private NestedAdapter nestedAdapter;
    /**
     * Its row count is kept at 0 or 1, which hides or shows the single not-found row.
     */
    private HeadingAdapter noGroupAdapter;
    private GroupsListAdapter groupsListAdapter;

    /**
     * May be null; each use in this class checks for that before calling it.
     */
    private GroupLobbyFragment.GroupLobbyFragmentListener listener;

    /**
     * Handles one page of suggested parties: the page is appended to the rows already listed, so
     * pages accumulate until a short or empty reply ends the paging.
     */
    private RemoteClient.Callback<ImmutableList<SimpleGroup>> getSuggestedGroupsCallback = new RemoteClient.Callback<ImmutableList<SimpleGroup>>() {
        @Override
        public void onSuccess(ImmutableList<SimpleGroup> result) throws RemoteClient.FriendlyException {
            if (result != null && result.size() > 0) {
                groupsListAdapter.addObjects(result);
                boolean areMorePages = true;
                // A page shorter than the page size marks the last page. For example, with a page
                // size of 20, a reply of 12 rows stops paging, while a full 20 keeps it on and the
                // next fetch may come back empty and take the else branch.
                if (result.size() < groupsListAdapter.getPageSize()) {
                    areMorePages = false;
                }
                groupsListAdapter.setAreMorePages(areMorePages);
                // Any rows hide the "no groups found" cell, and an empty reply shows it when nothing is listed. The
                // nested adapter is notified afterwards so it picks up both child changes at once.
                noGroupAdapter.setCount(0);
            } else {
                groupsListAdapter.setAreMorePages(false);
                // An empty reply shows the not-found row only when nothing is listed yet. For
                // example, an empty second page after 20 rows leaves the count at 0.
                noGroupAdapter.setCount(groupsListAdapter.isEmpty() ? 1 : 0);
            }
            nestedAdapter.notifyDataSetChanged();

            if (listener != null) {
                listener.setLoadingIndicatorVisibility(View.GONE);
            }
        }

        @Override
        public void onFailure(RemoteClient.Failure e) {
            DebugLog.e(TAG, "Failed to retrieve parties: " + e.friendlyMessage);
            // The toast appears only when the list is empty, so a failed later page does not
            // interrupt rows that are already shown.
            if (groupsListAdapter.isEmpty()) {
                Toast.makeText(context, "Failed to retrieve parties", Toast.LENGTH_LONG).show();
            }
            if (listener != null) {
                listener.setLoadingIndicatorVisibility(View.GONE);
            }
            groupsListAdapter.onFailure(e);
        }
    };

    /**
     * Handles the leaderboard, which arrives in one reply, so paging is turned off whatever the
     * result.
     */
    private RemoteClient.Callback<ImmutableList<SimpleGroup>> getTopGroupsCallback = new RemoteClient.Callback<ImmutableList<SimpleGroup>>() {
        @Override
        public void onSuccess(ImmutableList<SimpleGroup> result) throws RemoteClient.FriendlyException {
            if (result != null && result.size() > 0) {
                groupsListAdapter.addObjects(result);
                noGroupAdapter.setCount(0);
            } else {
                // Unlike the suggestion callback, an empty leaderboard reply shows the not-found
                // row without checking for rows already listed.
                noGroupAdapter.setCount(1);
            }
            groupsListAdapter.setAreMorePages(false);
            nestedAdapter.notifyDataSetChanged();

            if (listener != null) {
                listener.setLoadingIndicatorVisibility(View.GONE);
            }
        }

        @Override
        public void onFailure(RemoteClient.Failure e) {
            DebugLog.e(TAG, "Failed to retrieve top entourages: " + e.friendlyMessage);
            if (groupsListAdapter.isEmpty()) {
                Toast.makeText(context, "Failed to retrieve top entourages", Toast.LENGTH_LONG).show();
            }
            if (listener != null) {
                listener.setLoadingIndicatorVisibility(View.GONE);
            }
            groupsListAdapter.onFailure(e);
        }
    };

    // Reads the adapter type from the styled attributes and builds the nested list of sections.
    public GroupLobbyView(final Context context, AttributeSet attrs) {
        super(context, attrs);
        // Kept for inflating cells, opening dialogs and showing toasts from callbacks that run
        // later.
        this.context = context;

        // Edit mode skips reading attributes, so a layout preview always uses the suggestion mode.
        int adapterType = GROUPS_LIST_ADAPTER_JOIN_GROUP;
        if (!isInEditMode()) {
            TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.GroupLobbyView, 0, 0);
            try {
                // The attribute must hold a numeric string. An unset attribute gives null, and
                // Integer.parseInt rejects null with a NumberFormatException.
                adapterType = Integer.parseInt(a.getString(0));
            } finally {
                // Recycling sits in finally, so the TypedArray is released even when parsing
                // throws.
                a.recycle();
            }
        }

        if (context instanceof MainActivity) {
            core = CasinoApplication.sharedApplication;
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(R.layout.widget_group_lobby_view, this, true);

            createGroupButton = (Button) findViewById(R.id.btn_create_group);
            totalChipWinnings = (TextView) findViewById(R.id.tv_group_total_winnings);

            // adapterType is reassigned above, so the anonymous classes need this final copy to
            // capture it.
            final int adapterType_final = adapterType;

            groupsListAdapter = new GroupsListAdapter(context, new ArrayList<SimpleGroup>(), new PaginatedAdapter.PaginatedListDelegate() {

                @Override
                public void getPage(Integer page, Integer entriesPerPage, boolean forceFetch) {
                    if (adapterType_final == GROUPS_LIST_ADAPTER_JOIN_GROUP) {
                        // The adapter hands the offset of the page's first entry.
                        core.groupManager.getSuggestedGroups(entriesPerPage, page, getSuggestedGroupsCallback);
                    } else if (adapterType_final == GROUPS_LIST_ADAPTER_TOP_GROUPS) {
                        // The leaderboard request ignores the page and size arguments; its
                        // callback then turns paging off.
                        core.groupManager.getLeaderboardGroups(getTopGroupsCallback);
                    }
                }
            }, true) {
                @Override
                public long getItemId(int position) {
                    // Party row ids start at 3 so they never equal the fixed ids 0, 1 and 2 of the
                    // heading sections. For example, row 0 gets id 3.
                    return position + 3;
                }
            };
            groupsList = (ListView) findViewById(R.id.lv_group_lobby);

            nestedAdapter = new NestedAdapter(context);
            if (adapterType == GROUPS_LIST_ADAPTER_JOIN_GROUP) {
                nestedAdapter.addAdapter(new HeadingAdapter() {

                    @Override
                    public View getView(int position, View v, ViewGroup parent) {
                        // A heading section has one row, so only position 0 is ever drawn.
                        switch (position) {
                            case 0:
                                LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                // The ListView may hand over a recycled view from a different
                                // section, so it is reused only when its tag is this section's
                                // holder type.
                                if (v == null || !(v.getTag() instanceof InfoHolder)) {
                                    v = vi.inflate(R.layout.cell_group_lobby_info, parent, false);
                                    InfoHolder holder = new InfoHolder();
                                    holder.cell = (LinearLayout) v.findViewById(R.id.ll_group_header_section);
                                    holder.background = (ImageView) v.findViewById(R.id.iv_background);
                                    v.setTag(holder);
                                }
                                InfoHolder holder = (InfoHolder) v.getTag();
                                // The nested adapter sets parity. For the single row at position
                                // 0, parity 0 gives a clear background and parity 1 gives the
                                // alternate one.
                                if (position % 2 == parity) {
                                    holder.cell.setBackgroundResource(R.color.clear);
                                } else {
                                    holder.cell.setBackgroundResource(R.color.alternate_cell_bg);
                                }
                                // The click listener is set again on every bind; tapping the info
                                // heading opens the group info dialog.
                                v.setOnClickListener(new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        new GroupInfoDialog(context).show();
                                    }
                                });
                                return v;
                            default:
                                return null;
                        }
                    }

                    @Override
                    public long getItemId(int position) {
                        // Heading rows use fixed ids: 0 for this section, 1 for search and 2 for
                        // not-found.
                        return 0;
                    }

                    class InfoHolder {
                        ImageView background;
                        LinearLayout cell;
                    }
                });
            } else {
                // Show top groups
                nestedAdapter.addAdapter(new HeadingAdapter() {
                    @Override
                    public View getView(int position, View v, ViewGroup parent) {
                        switch (position) {
                            case 0:
                                LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                // Same recycling check as the info heading, keyed on this
                                // section's own holder type; the leaderboard heading has no click
                                // handler.
                                if (v == null || !(v.getTag() instanceof TopHolder)) {
                                    v = vi.inflate(R.layout.cell_top_group_info, parent, false);
                                    TopHolder holder = new TopHolder();
                                    holder.cell = (RelativeLayout) v.findViewById(R.id.rl_top_group_section);
                                    holder.background = (ImageView) v.findViewById(R.id.iv_background);
                                    v.setTag(holder);
                                }
                                TopHolder holder = (TopHolder) v.getTag();
                                if (position % 2 == parity) {
                                    holder.cell.setBackgroundResource(R.color.clear);
                                } else {
                                    holder.cell.setBackgroundResource(R.color.alternate_cell_bg);
                                }
                                return v;
                            default:
                                return null;
                        }
                    }

                    @Override
                    public long getItemId(int position) {
                        return 0;
                    }

                    class TopHolder {
                        ImageView background;
                        RelativeLayout cell;
                    }
                });
            }

            // Draws the search row and hands its views to setSearchBar on every bind, so the
            // search fields always point at the views currently on screen.
            HeadingAdapter searchAdapter = new HeadingAdapter() {

                @Override
                public View getView(int position, View v, ViewGroup parent) {
                    switch (position) {
                        case 0:
                            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            if (v == null || !(v.getTag() instanceof SearchHolder)) {
                                v = vi.inflate(R.layout.cell_group_search, parent, false);
                                SearchHolder holder = new SearchHolder();
                                holder.cell = (LinearLayout) v.findViewById(R.id.ll_group_header_section);
                                holder.searchBar = (EditText) v.findViewById(R.id.et_groups_search);
                                holder.searchCancel = (ImageView) v.findViewById(R.id.iv_cancel_icon);
                                holder.suggest = (TextView) v.findViewById(R.id.tv_group_suggest);
                                v.setTag(holder);
                            }
                            SearchHolder holder = (SearchHolder) v.getTag();
                            if (position % 2 == parity) {
                                holder.cell.setBackgroundResource(R.color.clear);
                            } else {
                                holder.cell.setBackgroundResource(R.color.alternate_cell_bg);
                            }

                            // The suggestion text shows only in the suggestion mode and is removed
                            // from the layout for the leaderboard.
                            if (adapterType_final == GROUPS_LIST_ADAPTER_JOIN_GROUP) {
                                holder.suggest.setVisibility(View.VISIBLE);
                            } else {
                                holder.suggest.setVisibility(View.GONE);
                            }

                            // Called each time the row is drawn, so the listeners are installed
                            // again and the friends search cache is cleared on every redraw.
                            setSearchBar(holder.searchBar, holder.searchCancel);
                            return v;
                        default:
                            return null;
                    }
                }

                class SearchHolder {
                    LinearLayout cell;
                    EditText searchBar;
                    ImageView searchCancel;
                    TextView suggest;
                }

                @Override
                public long getItemId(int position) {
                    return 1;
                }
            };

            // Show the 'No groups found' cell
            noGroupAdapter = new HeadingAdapter() {
                // Replaces the fixed single row of HeadingAdapter with a count that the callbacks
                // set to 0 or 1.
                private int count = 0;

                @Override
                public void setCount(int count) {
                    this.count = count;
                    // Notifies right away, so the nested adapter also sees the change when this is
                    // called outside a callback, as it is at setup.
                    notifyDataSetChanged();
                }

                @Override
                public int getCount() {
                    return count;
                }

                @Override
                public View getView(int position, View v, ViewGroup parent) {
                    // Guards against positions beyond the current count, for example any position
                    // while the count is 0.
                    if (position >= count || position < 0) {
                        return null;
                    }

                    LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    if (v == null || !(v.getTag() instanceof NoGroupHolder)) {
                        v = vi.inflate(R.layout.cell_group_not_found, parent, false);
                        NoGroupHolder holder = new NoGroupHolder();
                        holder.cell = (LinearLayout) v.findViewById(R.id.ll_no_group_item);
                        holder.textView = (TextView) v.findViewById(R.id.tv_no_group_text);
                        v.setTag(holder);
                    }

                    // Tapping the not-found row opens the same group info dialog as the info
                    // heading.
                    v.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            new GroupInfoDialog(context).show();
                        }
                    });

                    return v;
                }

                class NoGroupHolder {
                    LinearLayout cell;
                    TextView textView;
                }

                @Override
                public long getItemId(int position) {
                    return 2;
                }
            };

            // Starts hidden, so the not-found row appears only after a fetch or search comes back
            // empty.
            noGroupAdapter.setCount(0);

            // The order of addAdapter calls sets the row order: heading, then search, then
            // not-found, then the party rows.
            nestedAdapter.addAdapter(searchAdapter);
            nestedAdapter.addAdapter(noGroupAdapter);
            nestedAdapter.addAdapter(groupsListAdapter);

            groupsList.setAdapter(nestedAdapter);
        }

    }

    // Sets the listener for the GroupLobbyFragment.
    public void setListener(GroupLobbyFragment.GroupLobbyFragmentListener listener) {
        this.listener = listener;
        // Forwards the listener to the groups adapter, so groupsListAdapter must already exist,
        // which needs a MainActivity context.
        this.groupsListAdapter.setListener(listener);
    }

    // Binds the search bar and its cancel icon; submitting the search bar searches parties by name.
    public void setSearchBar(EditText searchBar, ImageView cancel) {
        // Overwritten on each bind with the latest cell views; hideSoftKeyboard and reset then act
        // on these.
        this.searchBar = searchBar;
        this.searchCancel = cancel;

        cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden before reset, because reset clears the text of the same
                // field.
                hideSoftKeyboard();
                reset();
            }
        });

        this.core.relationshipManager.clearSearchFriendsCache();

        this.searchBar.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Because && binds tighter than ||, the IME search action alone is enough, and
                // otherwise a key-down of Enter counts. A null event with another action falls
                // through and returns false.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || event != null
                        && event.getAction() == KeyEvent.ACTION_DOWN
                        && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {

                    hideSoftKeyboard();
                    if (listener != null) {
                        // The indicator is shown before the text is checked, so it comes on for
                        // both the search branch and the empty-text reset branch.
                        listener.setLoadingIndicatorVisibility(View.VISIBLE);
                    }
                    final String text = v.getText().toString();
                    if (text.length() > 0) {
                        core.groupManager.searchGroup(text, new RemoteClient.Callback<ImmutableList<SimpleGroup>>() {
                            @Override
                            public void onSuccess(ImmutableList<SimpleGroup> result) throws RemoteClient.FriendlyException {
                                // Search results replace the list instead of being appended,
                                // unlike suggestion pages.
                                groupsListAdapter.removeAllObjects();
                                if (result != null && result.size() > 0) {
                                    groupsListAdapter.addObjects(result);
                                    noGroupAdapter.setCount(0);
                                } else {
                                    noGroupAdapter.setCount(1);
                                }
                                // Search results arrive in one reply, so paging is turned off.
                                groupsListAdapter.setAreMorePages(false);
                                nestedAdapter.notifyDataSetChanged();

                                if (listener != null) {
                                    listener.setLoadingIndicatorVisibility(View.GONE);
                                }
                            }

                            @Override
                            public void onFailure(RemoteClient.Failure e) {
                                DebugLog.e(TAG, "Failed to search parties: " + e.friendlyMessage);
                                if (groupsListAdapter.isEmpty()) {
                                    Toast.makeText(context, "Failed to search parties", Toast.LENGTH_LONG).show();
                                }
                                if (listener != null) {
                                    listener.setLoadingIndicatorVisibility(View.GONE);
                                }
                                groupsListAdapter.onFailure(e);
                            }
                        });
                    } else {
                        // Empty text goes back to the normal list by resetting the adapter,
                        // without a search request.
                        groupsListAdapter.reset();
                    }

                    // Returning true consumes the action; false lets other handling run for keys
                    // that are not search keys.
                    return true;
                }

                return false;
            }
        });
    }

    // Resets the groupsListAdapter and, if the modal loading indicator listener exists, sets its visibility to View.VISIBLE.
    public void reset() {
        // Resets the groups adapter, shows the loading indicator when a listener is set and clears
        // the search text.
        groupsListAdapter.reset();
        if (listener != null) {
            listener.setLoadingIndicatorVisibility(View.VISIBLE);
        }
        // The search field is null until the search row has been drawn, so reset can run before
        // any binding.
        if (searchBar != null) {
            searchBar.setText("");
        }
    }

    // Hides the soft keyboard opened for the search bar.
    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the search field's window token; this method is called only from listeners
        // installed in setSearchBar, so the field is already set.
        imm.hideSoftInputFromWindow(searchBar.getWindowToken(), 0);
    }

    // An abstract class for sections of the GroupLobby views.
    private static abstract class HeadingAdapter extends BaseAdapter implements NestedAdapter.AlternatingBackgroundAdapter {
        /**
         * Defaults to 0, so until the nested adapter calls setParity, row 0 gets the clear
         * background.
         */
        protected int parity = 0;

        // Sets which row parity gets the clear background; the other rows get the alternate background.
        @Override
        public void setParity(int parity) {
            this.parity = parity;
        }

        // Does nothing by default; overridden by sections with a variable row count.
        public void setCount(int count) {
        }

        // A heading section has a single row by default.
        @Override
        public int getCount() {
            return 1;
        }

        // Heading rows have no backing item.
        @Override
        public Object getItem(int i) {
            // Heading rows are drawn from fixed layouts, so there is no item to return.
            return null;
        }
    }

}
