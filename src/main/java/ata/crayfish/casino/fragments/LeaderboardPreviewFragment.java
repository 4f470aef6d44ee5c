/*
 * Shows leaderboard previews for a global or local scope, either as a top-level list or narrowed
 * to one category, and on a tap opens a detail screen or a nested category screen. Two maps, one
 * per scope, hold one list adapter per category key; the null key is the top-level list whose rows
 * include category names. onCreate makes sure the current key has an adapter, onCreateView
 * attaches it if it has rows, and onLoadView wires the tabs that fetch previews through the
 * leaderboard manager. The fetch callbacks hand each packet to processLeaderboardPreviews, which
 * groups the previews into those adapters, but only while the fragment is resumed.
 */
package ata.crayfish.casino.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ata.common.widget.CustomFontTextView;
import ata.core.clients.RemoteClient;
import ata.core.util.DebugLog;
import ata.crayfish.casino.CasinoApplication;
import ata.crayfish.casino.MainActivity;
import ata.crayfish.casino.adapters.LeaderboardPreviewAdapter;
import ata.crayfish.casino.models.leaderboard.Leaderboard;
import ata.crayfish.casino.models.leaderboard.LeaderboardPreview;
import ata.crayfish.casino.models.leaderboard.PacketLeaderboardPreviews;
import ata.crayfish.casino.utility.Appirater;
import ata.crayfish.casino.widgets.TabButton;

import itembox.crayfish.x.R;

import java.util.ArrayList;
import java.util.HashMap;

public class LeaderboardPreviewFragment extends BaseFragment
{
    private static final String TAG = LeaderboardPreviewFragment.class.getCanonicalName();
    /**
     * Bundle keys that onSaveInstanceState writes and onCreate reads back when the fragment is
     * recreated.
     */
    private static final String STATE_SCOPE = "scopeType", STATE_CATEGORY = "leaderboardCategory";
    private CasinoApplication core;
    /**
     * Category-to-adapter cache for each scope. The null key is the top-level list; a non-null key
     * holds that category's previews. A map stays null when the fragment is built for a category
     * in the other scope.
     */
    private HashMap<String, LeaderboardPreviewAdapter> globalLeaderboards, localLeaderboards;
    private ImageView background;
    // 2 = global scope, 3 = local scope
    private int scopeType;
    private TabButton globalButton, localButton;
    private ListView leaderboardList;
    private ProgressBar loadingIndicator;
    /**
     * A null leaderboardCategory means the top-level screen. selectedTitle is set on a preview tap
     * and read later by getLeaderboardCallback.
     */
    private String leaderboardCategory, selectedTitle;
    private TextView emptyView;
    /**
     * True when the list had no rows as the view loaded; it makes the tabs auto-click once and
     * keeps that automatic click silent.
     */
    private boolean firstLoad;
    /**
     * Each flag blocks a duplicate request of its kind and is cleared by the matching callback on
     * both success and failure.
     */
    private boolean globalFetchPending, localFetchPending, detailPending;

    public LeaderboardPreviewFragment()
    {
       // Used when Android recreates the fragment; scope and category are then restored from the
       // saved Bundle in onCreate.
       this(2, null, null);
    }

    /**
     * Seeds only the map for the given scope, with initialData under the category key; the other
     * map stays null here and may be created in onCreate.
     */
    public LeaderboardPreviewFragment(int scope, String category, LeaderboardPreviewAdapter initialData)
    {
        this.scopeType = scope;
        this.leaderboardCategory = category;

        if(initialData != null)
        {
            if(scopeType == 2)
            {
                globalLeaderboards = new HashMap<String, LeaderboardPreviewAdapter>();
                globalLeaderboards.put(leaderboardCategory, initialData);
            }
            else
            {
                localLeaderboards = new HashMap<String, LeaderboardPreviewAdapter>();
                localLeaderboards.put(leaderboardCategory, initialData);
            }
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        core = CasinoApplication.sharedApplication;
        
        // Only scope and category survive recreation; the adapters do not, so the maps below are
        // rebuilt with empty adapters.
        if(savedInstanceState != null)
        {
            leaderboardCategory = savedInstanceState.getString(STATE_CATEGORY);
            scopeType = savedInstanceState.getInt(STATE_SCOPE, 2);
        }
        if(scopeType != 2 && scopeType != 3)
        {
            DebugLog.e(TAG, "Scope type was invalid. Reset to Global.");
            scopeType = 2;
        }
        // Builds the global map when global is the current scope, or on the top-level screen so
        // both tabs have an adapter. For example, category set and scope 3 builds only the local
        // map, leaving global null.
        if(globalLeaderboards == null && (scopeType == 2 || leaderboardCategory == null))
        {
            globalLeaderboards = new HashMap<String, LeaderboardPreviewAdapter>();
            globalLeaderboards.put(leaderboardCategory, new LeaderboardPreviewAdapter(getActivity(), new ArrayList<LeaderboardPreview>(), new ArrayList<String>()));
        }
        if(localLeaderboards == null && (scopeType == 3 || leaderboardCategory == null))
        {
            localLeaderboards = new HashMap<String, LeaderboardPreviewAdapter>();
            localLeaderboards.put(leaderboardCategory, new LeaderboardPreviewAdapter(getActivity(), new ArrayList<LeaderboardPreview>(), new ArrayList<String>()));
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        LeaderboardPreviewAdapter currentLeaderboards;
        View view = inflater.inflate(R.layout.fragment_leaderboard_preview, container, false);
        
        background = (ImageView)view.findViewById(R.id.iv_background);
        globalButton = (TabButton)view.findViewById(R.id.btn_global);
        localButton = (TabButton)view.findViewById(R.id.btn_local);
        leaderboardList = (ListView)view.findViewById(R.id.lv_leaderboard_list);
        loadingIndicator = (ProgressBar)view.findViewById(R.id.pb_loading_indicator);
        emptyView = (TextView)view.findViewById(R.id.tv_no_leaderboard);
        // The empty view appears while the attached adapter has no rows, and its text is switched
        // between the loading and the no-leaderboard messages.
        leaderboardList.setEmptyView(emptyView);
        
        // A category screen shows its title and hides the scope bar, so the scope passed in from
        // the parent screen stays fixed.
        if(leaderboardCategory != null)
        {
            LinearLayout scopeBar = (LinearLayout)view.findViewById(R.id.scope_bar);
            RelativeLayout titleLayout = (RelativeLayout)view.findViewById(R.id.rl_leaderboard_title);
            TextView titleView = (CustomFontTextView)view.findViewById(R.id.tv_leaderboard_title);
            titleLayout.setVisibility(View.VISIBLE);
            titleView.setText(leaderboardCategory.toUpperCase());
            scopeBar.setVisibility(View.GONE);
        }
        
        if(scopeType == 2)
        {
            currentLeaderboards = globalLeaderboards.get(leaderboardCategory);
        }
        else
        {
            currentLeaderboards = localLeaderboards.get(leaderboardCategory);
        }
        // An adapter with no rows is left unattached; onLoadView then counts the list as empty and
        // triggers a fetch.
        if(currentLeaderboards.getCount() > 0)
        {
            leaderboardList.setAdapter(currentLeaderboards);
        }
        
        // If decoding the large background runs out of memory, the error is caught and the
        // background is cleared so the screen still opens.
        try
        {
            //set the static background
            background.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.bg_slot_lobby));
        }
        catch(OutOfMemoryError outOfMemory)
        {
            background.setBackgroundResource(0);
        }
        
        return view;
    }
    
    @Override
    public void onLoadView()
    {
        super.onLoadView();
        // Checked before the listeners are attached; decides below whether to auto-click a tab.
        firstLoad = leaderboardList.getAdapter() == null || leaderboardList.getAdapter().getCount() == 0;
        Appirater.significantEvent(getActivity());
        
        leaderboardList.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view, int position, long id)
                {
                    // The tapped list's adapter, which belongs to whichever scope tab is showing.
                    LeaderboardPreviewAdapter parentAdapter = (LeaderboardPreviewAdapter)parent.getAdapter();

                    // leaderboard and weekly cells are previews, the rest are categories
                    if(parentAdapter.getItemViewType(position) == LeaderboardPreviewAdapter.LEADERBOARD_CELL 
                    || parentAdapter.getItemViewType(position) == LeaderboardPreviewAdapter.WEEKLY_CELL)
                    {
                        // While a detail request is in flight, further preview taps return here
                        // before the click sound plays.
                        if(detailPending)
                        {
                            return;
                        }
                        detailPending = true;
                        loadingIndicator.setVisibility(View.VISIBLE);
                        LeaderboardPreview prevItem = (LeaderboardPreview)parentAdapter.getItem(position);
                        // Kept in a field so getLeaderboardCallback can title the detail screen.
                        // Further preview taps are ignored until the pending request returns.
                        selectedTitle = prevItem.title;
                        core.leaderboardManager.getLeaderboard(scopeType, prevItem.leaderboardType, getLeaderboardCallback);
                    }
                    else
                    {
                        // A category row's item is the category name. processLeaderboardPreviews
                        // lists a category only after giving it an adapter in the same map, so
                        // this lookup finds the adapter that is passed to the nested screen.
                        String category = (String)parentAdapter.getItem(position);
                        
                        LeaderboardPreviewAdapter adapter;
                        
                        if(scopeType == 2)
                        {
                            adapter = globalLeaderboards.get(category);
                        }
                        else
                        {
                            adapter = localLeaderboards.get(category);
                        }
                        
                        ((MainActivity)getActivity()).showLeaderboardPreviews(scopeType, category, adapter);
                    }
                    
                    // Reached by both branches, so category taps and accepted preview taps each
                    // play the click sound.
                    core.mediaManager.playClick();
                }
            });
        
        globalButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    emptyView.setText("LOADING...");
                    globalButton.setEnabled(false);
                    localButton.setEnabled(true);
                    scopeType = 2;
                    // A fetch runs only when this scope's adapter is empty. The spinner is shown
                    // even when a fetch is already pending, but no second request is sent.
                    if(globalLeaderboards.get(leaderboardCategory).getCount() == 0)
                    {
                        loadingIndicator.setVisibility(View.VISIBLE);
                        if(!globalFetchPending)
                        {
                            globalFetchPending = true;
                            core.leaderboardManager.getLeaderboardPreviews(2, getGlobalPreviewCallback);
                        }
                    }
                    // Attached at once, even if empty; processLeaderboardPreviews later fills this
                    // same adapter object instead of creating a new one.
                    leaderboardList.setAdapter(globalLeaderboards.get(leaderboardCategory));

                    // The first click comes from performClick at the end of onLoadView, so it
                    // plays no sound; later taps do.
                    if(firstLoad)
                    {
                        firstLoad = false;
                    }
                    else
                    {
                        core.mediaManager.playClick();
                    }
                }
            });
        // Mirrors the global tab for scope 3, using the local map, flag and callback.
        localButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    emptyView.setText("LOADING...");
                    globalButton.setEnabled(true);
                    localButton.setEnabled(false);
                    scopeType = 3;
                    if(localLeaderboards.get(leaderboardCategory).getCount() == 0)
                    {
                        loadingIndicator.setVisibility(View.VISIBLE);
                        if(!localFetchPending)
                        {
                            localFetchPending = true;
                            core.leaderboardManager.getLeaderboardPreviews(3, getLocalPreviewsCallback);
                        }
                    }
                    leaderboardList.setAdapter(localLeaderboards.get(leaderboardCategory));

                    if(firstLoad)
                    {
                        firstLoad = false;
                    }
                    else
                    {
                        core.mediaManager.playClick();
                    }
                }
            });
        
        // Without group info the local tab is hidden and the scope is forced to global before the
        // automatic click below.
        if(core.currentUser.groupInfo == null)
        {
            localButton.setVisibility(View.GONE);
            scopeType = 2;
        }
        else
        {
            localButton.setVisibility(View.VISIBLE);
        }

        // Reuses the tab handlers to load data for the current scope. Nothing is fetched when
        // logged out or when the list already had rows.
        if(core.isLoggedIn() && firstLoad)
        {
            if(scopeType == 2)
            {
                globalButton.performClick();
            }
            else
            {
                localButton.performClick();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Adapters are not saved, so after recreation the data is fetched again.
        outState.putInt(STATE_SCOPE, scopeType);
        outState.putString(STATE_CATEGORY, leaderboardCategory);

        super.onSaveInstanceState(outState);

    }
    
    /**
     * Groups the packet's previews by category, keeps the largest first reward per category,
     * appends each group to its category's adapter, then gives the top-level adapter the reward
     * map and the category names. Example: A(cat x, rewards [50]), B(cat x, rewards [80, 10]) and
     * C(no category) give groups {x: [A, B], null: [C]} and rewards {x: 80}; adapter x gets A and
     * B, the null adapter gets C and the category row x.
     */
    private void processLeaderboardPreviews(int scope, PacketLeaderboardPreviews packetLeaderboards)
    {
        HashMap<String, LeaderboardPreviewAdapter> savedLeaders;
        if(scope == 2)
        {
            savedLeaders = globalLeaderboards;
        }
        else
        {
            savedLeaders = localLeaderboards;
        }
        
        HashMap<String, ArrayList<LeaderboardPreview>> categorizedPreviews = new HashMap<String, ArrayList<LeaderboardPreview>>();
        HashMap<String, Integer> rewardsMap = new HashMap<String, Integer>();
        
        for(LeaderboardPreview pre: packetLeaderboards.leaderboardPreviews)
        {
            ArrayList<LeaderboardPreview> list = categorizedPreviews.get(pre.leaderboardCategory);
            // Only element 0 of each preview's reward list is compared; previews with no rewards
            // add nothing to the map.
            if(pre.leaderboardRewards != null && !pre.leaderboardRewards.isEmpty())
            {
                Integer reward = rewardsMap.get(pre.leaderboardCategory);
                if(reward == null)
                {
                    rewardsMap.put(pre.leaderboardCategory, pre.leaderboardRewards.get(0));
                }
                else
                {
                    if(reward < pre.leaderboardRewards.get(0))
                    {
                        rewardsMap.put(pre.leaderboardCategory, pre.leaderboardRewards.get(0));
                    }
                }
            }
            if(list == null)
            {
                list = new ArrayList<LeaderboardPreview>();
                categorizedPreviews.put(pre.leaderboardCategory, list);
            }
            
            list.add(pre);
        }
        
        LeaderboardPreviewAdapter adapter;
        // HashMap allows a null key, so uncategorized previews are appended to the top-level
        // adapter as ordinary rows.
        for(String cat : categorizedPreviews.keySet())
        {
            adapter = savedLeaders.get(cat);
            if(adapter == null)
            {
                adapter = new LeaderboardPreviewAdapter(getActivity(), new ArrayList<LeaderboardPreview>(), new ArrayList<String>());
                savedLeaders.put(cat, adapter);
            }
            
            adapter.addLeaderboards(categorizedPreviews.get(cat));
        }
        
        // Makes sure the top-level adapter exists even when the packet had no uncategorized
        // previews.
        adapter = savedLeaders.get(null);
        if(adapter == null)
        {
            adapter = new LeaderboardPreviewAdapter(getActivity(), new ArrayList<LeaderboardPreview>(), new ArrayList<String>());
            savedLeaders.put(null, adapter);
        }
        // Drops the null key so it is not listed as a category row.
        categorizedPreviews.remove(null);
        
        // Replaces the whole reward map rather than merging it with an earlier one.
        adapter.rewardMap = rewardsMap;
        adapter.addCategories(categorizedPreviews.keySet());
    }

    /**
     * The flag is cleared before the resume check, so a later tab tap can retry. A result that
     * arrives while the fragment is paused is dropped, which leaves the adapter empty and lets the
     * next tap fetch again.
     */
    private RemoteClient.Callback<PacketLeaderboardPreviews> getGlobalPreviewCallback = new RemoteClient.Callback<PacketLeaderboardPreviews>()
    {
        @Override
        public void onSuccess(PacketLeaderboardPreviews result) throws RemoteClient.FriendlyException
        {
            DebugLog.d(TAG, "Successfully got global leaderboard previews: "+result.toString());
            globalFetchPending = false;
            if(isResumed())
            {
                loadingIndicator.setVisibility(View.GONE);
                processLeaderboardPreviews(2, result);
                // Once loading has finished, the empty view shows this message only if no rows
                // arrived.
                emptyView.setText("NO LEADERBOARD AVAILABLE FOR NOW");
            }
        }
                
        @Override
        public void onFailure(RemoteClient.Failure failure)
        {
            DebugLog.e(TAG, "Failed to get global leaderboard previews: "+failure.friendlyMessage);
            globalFetchPending = false;
            if(isResumed())
            {
                loadingIndicator.setVisibility(View.GONE);
                emptyView.setText("NO LEADERBOARD AVAILABLE FOR NOW");
                // The failure's own message is shown to the user.
                Toast.makeText(getActivity(), failure.friendlyMessage, Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Same handling as the global callback, for scope 3 and the local map.
     */
    private RemoteClient.Callback<PacketLeaderboardPreviews> getLocalPreviewsCallback = new RemoteClient.Callback<PacketLeaderboardPreviews>()
    {
        @Override
        public void onSuccess(PacketLeaderboardPreviews result) throws RemoteClient.FriendlyException
        {
            DebugLog.d(TAG, "Successfully got local leaderboard previews: "+result.toString());
            localFetchPending = false;
            if(isResumed())
            {
                loadingIndicator.setVisibility(View.GONE);
                processLeaderboardPreviews(3, result);
                emptyView.setText("NO LEADERBOARD AVAILABLE FOR NOW");
            }
        }

        @Override
        public void onFailure(RemoteClient.Failure failure)
        {
            DebugLog.e(TAG, "Failed to get local leaderboard previews: "+failure.friendlyMessage);
            localFetchPending = false;
            if(isResumed())
            {
                loadingIndicator.setVisibility(View.GONE);
                emptyView.setText("NO LEADERBOARD AVAILABLE FOR NOW");
                Toast.makeText(getActivity(), failure.friendlyMessage, Toast.LENGTH_LONG).show();
            }
        }
    };
    
    /**
     * Opens the detail screen titled with the preview tapped when the request was sent.
     */
    RemoteClient.Callback<Leaderboard> getLeaderboardCallback = new RemoteClient.Callback<Leaderboard>()
    {
        @Override
        public void onSuccess(Leaderboard result) throws RemoteClient.FriendlyException
        {
            DebugLog.d(TAG, "Successfully get leaderboard details: "+result.toString());
            detailPending = false;
            if(isResumed())
            {
                loadingIndicator.setVisibility(View.GONE);
                ((MainActivity)getActivity()).showLeaderboardDetails(selectedTitle, result);
            }
        }

        @Override
        public void onFailure(RemoteClient.Failure failure)
        {
            DebugLog.e(TAG, "Failed to get leaderboard details: "+failure.friendlyMessage);
            // Cleared on failure too, so the user can tap another preview.
            detailPending = false;
            if(isResumed())
            {
                loadingIndicator.setVisibility(View.GONE);
                Toast.makeText(getActivity(), failure.friendlyMessage, Toast.LENGTH_LONG).show();
            }
        }
    };
}
