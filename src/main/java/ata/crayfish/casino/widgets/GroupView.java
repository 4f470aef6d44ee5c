/*
 * Shows one group's page as a single ListView fed by a NestedAdapter that chains three adapters:
 * one header row with the group's details and its join, leave, cancel or manage button, a
 * happy-hour row that appears only for non-pending members, and the member rows. reset(GroupInfo)
 * must run before the list binds rows, because the header reads groupInfo and groupId. Button
 * clicks call core.groupManager or core.androidStoreManager, and the shared callbacks reload
 * members, hide the listener's progress indicator and re-enable the buttons. Each getView copies
 * its row's views into fields, so later timer, badge and enable updates act on the rows bound most
 * recently. While attached, it follows membership, happy-period and join-request count changes.
 */
package ata.crayfish.casino.widgets;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ata.core.clients.RemoteClient;
import ata.core.util.Utility;
import ata.crayfish.casino.CasinoApplication;
import ata.crayfish.casino.MainActivity;
import ata.crayfish.casino.adapters.GroupMembersListAdapter;
import ata.crayfish.casino.adapters.NestedAdapter;
import ata.crayfish.casino.dialogs.GroupInfoDialog;
import ata.crayfish.casino.fragments.GroupFragment;
import ata.crayfish.casino.fragments.GroupLobbyFragment;
import ata.crayfish.casino.listeners.ProgressBarListener;
import ata.crayfish.casino.models.GroupInfo;
import ata.crayfish.casino.models.GroupUser;
import ata.crayfish.casino.models.HappyPeriod;
import ata.crayfish.casino.models.PurchaseResult;
import ata.crayfish.casino.models.Sale;
import ata.crayfish.casino.models.UserGroupInfo;
import ata.crayfish.listeners.NotificationListener;
import ata.crayfish.models.CrayfishProduct;
import ata.crayfish.models.LoginUser;
import ata.crayfish.models.Notice;
import ata.crayfish.models.TransientNotice;

import com.google.common.collect.ImmutableList;

import itembox.crayfish.x.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class GroupView extends RelativeLayout implements LoginUser.GroupUpdateListener, NotificationListener {
    private static final String TAG = GroupView.class.getCanonicalName();

    private Context context;
    /**
     * Shared application object, taken from CasinoApplication.sharedApplication; only set when the
     * context is a MainActivity.
     */
    private CasinoApplication core;
    /**
     * Optional receiver for loading-indicator changes; every use is null-checked, so leaving it
     * unset just skips those calls.
     */
    private ProgressBarListener listener;

    private ListView listView;

    private TextView noMemberItemText;
    private RelativeLayout noMemberBackground;

    /**
     * Joins the header, happy-hour and member adapters into one list; its notifyDataSetChanged
     * redraws all three.
     */
    private NestedAdapter nestedAdapter;
    private HeadingAdapter groupHappyHourAdapter;
    private GroupMembersListAdapter groupMembersAdapter;

    /**
     * Last value given to reset; the header row reads its group fields on every bind.
     */
    private GroupInfo groupInfo;
    /**
     * Copied from groupInfo.group.id in reset; every membership check and every join, leave and
     * member request uses it.
     */
    private int groupId;
    /**
     * Membership state last seen, so notifyUserGroupUpdated reacts only when it flips.
     */
    private boolean isCurrentGroup;
    private boolean autoAcceptJoin;

    /**
     * Cached after the first successful product lookup, so later binds of the happy-hour row skip
     * the store call.
     */
    private String happyHourProductLocalizedPrice;
    private CrayfishProduct happyHourProduct;
    /**
     * At most one countdown timer is kept; updateHappyHour cancels the old one before scheduling a
     * new one.
     */
    private Timer happyHourTimer;

    // Views
    private Button taskButton;
    /**
     * This and the fields below point to views inside list rows, not to this layout's own
     * children; they are null until the matching row is first bound.
     */
    private Button joinButton;
    private Button happyHourButton;
    private View happyHourView;
    private ImageView happyHourTimerBackground;
    private TextView happyHourTimerLabel;
    private TextView happyHourButtonLabel;
    private ProgressBar happyHourLoadingIndicator;
    private ImageView happyHourMultiplier;
    private UserAvatar happyHourAvatar;
    private RelativeLayout happyHourAvatarActive;
    private ImageView happyHourAvatarInactive;
    private AnimationDrawable happyHourBackgroundAnimation;
    private View pendingMemberBadge;
    private TextView pendingMemberCount;

    public GroupView(final Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;

        // All setup below runs only for a MainActivity context; with any other context core,
        // listView and the adapters stay null.
        if (context instanceof MainActivity) {
            core = CasinoApplication.sharedApplication;

            final GroupView rootView = this;
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // attachToRoot is true, so the layout's children are added straight into this
            // RelativeLayout and the findViewById calls below can find them.
            inflater.inflate(R.layout.widget_group_view, rootView, true);

            listView = (ListView) findViewById(R.id.lv_group_list);

            noMemberItemText = (TextView) findViewById(R.id.tv_no_members_text);
            noMemberBackground = (RelativeLayout) findViewById(R.id.rl_no_members_bkg);

            nestedAdapter = new NestedAdapter(context);
            // First sub-adapter: the header row. HeadingAdapter reports a count of 1, so this
            // adapter always adds exactly one row.
            nestedAdapter.addAdapter(new HeadingAdapter() {
                @Override
                public View getView(final int position, View convertView, final ViewGroup parent) {
                    // With a count of 1 only position 0 is ever asked for; any other position gets
                    // null.
                    if (position == 0) {
                        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        // A recycled view is reused only if it carries an InfoHolder tag, because
                        // the nested list can hand back views built by the other adapters with a
                        // different tag.
                        if (convertView == null || !(convertView.getTag() instanceof InfoHolder)) {
                            convertView = inflater.inflate(R.layout.cell_group_info, parent, false);

                            InfoHolder holder = new InfoHolder();
                            holder.background = (RelativeLayout) convertView.findViewById(R.id.ll_group_header);
                            holder.infoButton = (ImageView) convertView.findViewById(R.id.iv_btn_info);
                            holder.taskButton = (Button) convertView.findViewById(R.id.btn_task);
                            holder.joinButtonWrapper = (RelativeLayout) convertView.findViewById(R.id.rl_join_group);
                            holder.joinButton = (Button) convertView.findViewById(R.id.btn_join_group);
                            holder.joinButtonPlus = (TextView) convertView.findViewById(R.id.tv_join_plus);
                            holder.joinButtonText = (TextView) convertView.findViewById(R.id.tv_join_group);
                            holder.title = (TextView) convertView.findViewById(R.id.tv_group_title);
                            holder.members = (TextView) convertView.findViewById(R.id.tv_group_member_count);
                            holder.rank = (TextView) convertView.findViewById(R.id.tv_group_rank);
                            holder.winnings = (TextView) convertView.findViewById(R.id.tv_group_winnings);
                            holder.description = (TextView) convertView.findViewById(R.id.tv_group_description);
                            holder.pendingMemberBadge = convertView.findViewById(R.id.rl_pending_members_badge);
                            holder.pendingMemberCount = (TextView) convertView.findViewById(R.id.tv_pending_members);

                            convertView.setTag(holder);
                        }
                        InfoHolder holder = (InfoHolder) convertView.getTag();

                        // Saves the bound buttons and badge in the outer fields so
                        // setButtonsEnabled and updatePendingMembersBadge can reach them after
                        // this method returns.
                        taskButton = holder.taskButton;
                        joinButton = holder.joinButton;
                        pendingMemberBadge = holder.pendingMemberBadge;
                        pendingMemberCount = holder.pendingMemberCount;

                        // If decoding the header image runs out of memory, it falls back to a
                        // plain colour chosen by parity, the value NestedAdapter passes in through
                        // setParity. Example: parity 0 at position 0 gives 0 % 2 == 0, so the
                        // background is clear. With parity 1 it gets alternate_cell_bg.
                        try {
                            holder.background.setBackgroundResource(R.drawable.bg_header);
                        } catch (OutOfMemoryError e) {
                            if (position % 2 == parity) {
                                holder.background.setBackgroundResource(R.color.clear);
                            } else {
                                holder.background.setBackgroundResource(R.color.alternate_cell_bg);
                            }
                        }

                        holder.title.setText(groupInfo.group.name);
                        holder.description.setText(groupInfo.group.description);
                        holder.members.setText(Utility.formatDecimal(groupInfo.group.memberCount, false));
                        holder.rank.setText(String.valueOf(groupInfo.group.rank));
                        holder.winnings.setText(Utility.formatDecimal(groupInfo.group.winnings, false));

                        holder.infoButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                new GroupInfoDialog(context).show();
                            }
                        });

                        // The first branch covers a user whose stored group record matches this
                        // group. Otherwise the header shows either the join button or nothing.
                        if (core.currentUser.groupInfo != null && groupId == core.currentUser.groupInfo.groupId) {
                            // Stored role 4 gets a cancel-request button that calls
                            // cancelRequestJoinGroup. That call shares leaveGroupCallback with
                            // leaving the group.
                            if (core.currentUser.groupInfo.role == 4) {
                                holder.joinButtonText.setText(R.string.request_join_group_button_cancel);
                                holder.joinButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        if (listener != null) {
                                            listener.setLoadingIndicatorVisibility(View.VISIBLE);
                                        }
                                        setButtonsEnabled(false);
                                        core.groupManager.cancelRequestJoinGroup(groupId, leaveGroupCallback);
                                    }
                                });
                                holder.joinButton.setBackgroundResource(R.drawable.button_alternate2);

                                holder.taskButton.setVisibility(View.GONE);

                                holder.joinButtonPlus.setVisibility(View.GONE);
                                holder.joinButtonWrapper.setVisibility(View.VISIBLE);
                            } else {
                                // Role 1 gets a manage button. Every other role in a matching
                                // group gets a leave button.
                                if (core.currentUser.groupInfo.role == 1) {
                                    holder.taskButton.setBackgroundResource(R.drawable.button_alternate2);
                                    holder.taskButton.setText(R.string.manage_group);
                                    holder.taskButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            // Only a GroupLobbyFragment listener is flagged with
                                            // setReloadGroupOnView before the management screen
                                            // opens. Other listeners are skipped.
                                            if (listener != null && listener instanceof GroupLobbyFragment.GroupLobbyFragmentListener) {
                                                ((GroupLobbyFragment.GroupLobbyFragmentListener) listener).setReloadGroupOnView();
                                            }
                                            ((MainActivity) context).showGroupManagement(groupInfo);
                                        }
                                    });
                                } else {
                                    holder.taskButton.setBackgroundResource(R.drawable.button_alternate1);
                                    holder.taskButton.setText(R.string.leave_group_button);
                                    holder.taskButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            if (listener != null) {
                                                listener.setLoadingIndicatorVisibility(View.VISIBLE);
                                            }
                                            setButtonsEnabled(false);
                                            core.groupManager.leaveGroup(groupId, leaveGroupCallback);
                                        }
                                    });
                                }
                                holder.taskButton.setVisibility(View.VISIBLE);
                                holder.joinButtonWrapper.setVisibility(View.GONE);
                            }
                        } else {
                            holder.taskButton.setVisibility(View.GONE);

                            // A full group shows no join button at all. Example: memberCount 50
                            // and memberLimit 50 gives 50 >= 50, so the wrapper is hidden.
                            if (groupInfo.group.memberCount >= groupInfo.group.memberLimit) {
                                holder.joinButtonWrapper.setVisibility(View.GONE);
                            } else {
                                // The label depends on whether the group accepts joins
                                // automatically. Both labels send the same requestJoinGroup call.
                                if (autoAcceptJoin) {
                                    holder.joinButtonText.setText(R.string.join_group_button);
                                } else {
                                    holder.joinButtonText.setText(R.string.request_join_group_button);
                                }
                                holder.joinButton.setBackgroundResource(R.drawable.button_default);

                                // A user who is already a non-pending member of some group gets no
                                // join button here.
                                if (core.currentUser.isNonPendingMemberOfUserGroup()) {
                                    holder.joinButton.setEnabled(false);
                                    holder.joinButtonWrapper.setVisibility(View.GONE);
                                } else {
                                    holder.joinButtonWrapper.setVisibility(View.VISIBLE);
                                    holder.joinButton.setEnabled(true);
                                    holder.joinButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            if (listener != null) {
                                                listener.setLoadingIndicatorVisibility(View.VISIBLE);
                                            }
                                            // Only this button is turned off at first;
                                            // joinGroupCallback later turns on all buttons through
                                            // setButtonsEnabled.
                                            holder.joinButton.setEnabled(false);
                                            core.groupManager.requestJoinGroup(groupId, joinGroupCallback);
                                        }
                                    });
                                }
                                holder.joinButtonPlus.setVisibility(View.VISIBLE);
                            }
                        }

                        // The pending-request badge is refreshed from the notice manager on every
                        // bind, so a recycled header row never shows an old count.
                        updatePendingMembersBadge(core.noticeManager.getGroupJoinRequestCount());

                        return convertView;
                    }
                    return null;
                }

                // Returns a fixed id for the single header row.
                @Override
                public long getItemId(int position) {
                    return 1;
                }

                // Holds the header row's child views in the row's tag so a recycled row skips the
                // findViewById lookups.
                class InfoHolder {
                    RelativeLayout background;
                    ImageView infoButton;
                    Button taskButton;
                    RelativeLayout joinButtonWrapper;
                    Button joinButton;
                    TextView joinButtonPlus;
                    TextView joinButtonText;
                    TextView title;
                    TextView members;
                    TextView rank;
                    TextView winnings;
                    TextView description;
                    View pendingMemberBadge;
                    TextView pendingMemberCount;
                }
            });

            // Second sub-adapter: the happy-hour row. It overrides the count so
            // updateGroupMembersAndStatus can switch the row between 1 (shown) and 0 (absent).
            groupHappyHourAdapter = new HeadingAdapter() {
                private int count = 0;

                @Override
                public void setCount(int count) {
                    this.count = count;
                }

                @Override
                public int getCount() {
                    return count;
                }

                @Override
                public View getView(int position, View convertView, final ViewGroup parent) {
                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // As with the header, a recycled view is reused only when its tag is a
                    // HappyHourHolder.
                    if (convertView == null || !(convertView.getTag() instanceof HappyHourHolder)) {
                        convertView = inflater.inflate(R.layout.cell_group_happy_hour, parent, false);

                        HappyHourHolder holder = new HappyHourHolder();
                        holder.happyHourAvatar = (UserAvatar) convertView.findViewById(R.id.ua_group_happy_hour_avatar);
                        holder.happyHourBackground = (ImageView) convertView.findViewById(R.id.iv_group_happy_hour_background);
                        holder.happyHourTimerBackground = (ImageView) convertView.findViewById(R.id.iv_group_happy_hour_timer_bg);
                        holder.happyHourButton = (Button) convertView.findViewById(R.id.btn_group_happy_hour);
                        holder.happyHourTimer = (TextView) convertView.findViewById(R.id.tv_group_happy_hour_timer);
                        holder.happyHourButtonLabel = (TextView) convertView.findViewById(R.id.tv_group_happy_hour_label);
                        holder.happyHourButtonPriceLabel = (TextView) convertView.findViewById(R.id.tv_group_happy_hour_price);
                        holder.loadingIndicator = (ProgressBar) convertView.findViewById(R.id.pb_loading_indicator);
                        holder.happyHourAvatarActive = (RelativeLayout) convertView.findViewById(R.id.rl_group_happy_hour_avatar_active);
                        holder.happyHourAvatarInactive = (ImageView) convertView.findViewById(R.id.iv_group_happy_hour_avatar_inactive);
                        // The banner background is set to an animation resource and cast to
                        // AnimationDrawable so updateHappyHourTimer can start and stop it.
                        holder.happyHourBackground.setBackgroundResource(R.drawable.happy_hour_banner_anim);
                        holder.happyHourBackgroundAnimation = (AnimationDrawable) holder.happyHourBackground.getBackground();
                        holder.happyHourMultiplier = (ImageView) convertView.findViewById(R.id.iv_group_happy_hour_multiplier);

                        convertView.setTag(holder);
                    }

                    HappyHourHolder holder = (HappyHourHolder) convertView.getTag();

                    // Copies the bound views into the outer fields; updateHappyHour,
                    // updateHappyHourTimer, purchaseCallback and setButtonsEnabled all work
                    // through these fields.
                    happyHourView = convertView;
                    happyHourTimerBackground = holder.happyHourTimerBackground;
                    happyHourTimerLabel = holder.happyHourTimer;
                    happyHourButton = holder.happyHourButton;
                    happyHourButtonLabel = holder.happyHourButtonLabel;
                    happyHourLoadingIndicator = holder.loadingIndicator;
                    happyHourAvatar = holder.happyHourAvatar;
                    happyHourAvatarActive = holder.happyHourAvatarActive;
                    happyHourAvatarInactive = holder.happyHourAvatarInactive;
                    happyHourBackgroundAnimation = holder.happyHourBackgroundAnimation;
                    happyHourMultiplier = holder.happyHourMultiplier;

                    // While a sale runs, the badge shows the default multiplier times the sale's
                    // modifier, rounded. Example: if the default is 2 and the modifier is 1.5, the
                    // result is 3 and the "text_3x" image is looked up. A new listener is added on
                    // each bind.
                    if (core.sale != null) {
                        core.sale.addSaleListener(new Sale.SaleListener() {
                            @Override
                            public void onSaleStarted() {
                                setHappyHourMultiplier(
                                        (int) Math.round(HappyPeriod.defaultMultiplier * core.sale.happyPeriodModifier));
                            }

                            @Override
                            public void onSaleEnded() {
                                setHappyHourMultiplier(HappyPeriod.defaultMultiplier);
                            }

                            @Override
                            public void onSaleTick(long remainingTime) {
                                // do nothing
                            }
                        });
                    }

                    // Runs after the fields above are set, so a happy hour that is already active
                    // starts its countdown on the views just bound.
                    updateHappyHour();

                    // If the product and price are cached, the button is wired at once. Otherwise
                    // it stays off with a spinner until the store lookup returns.
                    if (happyHourProduct != null && happyHourProductLocalizedPrice != null) {
                        holder.happyHourButton.setEnabled(true);
                        holder.loadingIndicator.setVisibility(GONE);
                        setHappyHourButton(holder.happyHourButton, holder.happyHourButtonPriceLabel, holder.loadingIndicator);
                    } else {
                        holder.happyHourButton.setEnabled(false);
                        holder.loadingIndicator.setVisibility(VISIBLE);

                        core.androidStoreManager.getProducts(8,
                                new RemoteClient.Callback<List<CrayfishProduct>>() {
                                    @Override
                                    public void onSuccess(List<CrayfishProduct> result) throws RemoteClient.FriendlyException {
                                        // Takes the first product with a positive
                                        // groupHappyPeriod, caches it with its localized price,
                                        // then wires this row's button.
                                        for (CrayfishProduct product : result) {
                                            if (product.groupHappyPeriod > 0) {
                                                happyHourProduct = product;
                                                happyHourProductLocalizedPrice = happyHourProduct.localizedPrice;
                                                setHappyHourButton(holder.happyHourButton, holder.happyHourButtonPriceLabel, holder.loadingIndicator);
                                                return;
                                            }
                                        }
                                        // If no product matches, the button stays off and the
                                        // spinner stays visible; the only feedback is the log line
                                        // and the toast.
                                        Log.e(TAG, "No Happy Hour product found.");
                                        Toast.makeText(context, "Cannot retrieve Happy Hour product.", Toast.LENGTH_LONG).show();
                                    }

                                    @Override
                                    public void onFailure(RemoteClient.Failure failure) {
                                        Log.e(TAG, failure.toString());
                                        Toast.makeText(context, failure.friendlyMessage, Toast.LENGTH_LONG).show();
                                    }
                                });
                    }

                    return convertView;
                }

                // Shows the price and makes a click start a purchase of the cached product. All
                // buttons stay off until purchaseCallback runs.
                private void setHappyHourButton(final Button button, final TextView label, final ProgressBar loadingIndicator) {
                    label.setText(happyHourProductLocalizedPrice);
                    button.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            loadingIndicator.setVisibility(View.VISIBLE);
                            setButtonsEnabled(false);
                            core.androidStoreManager.purchase((MainActivity) context, happyHourProduct, purchaseCallback);
                        }
                    });
                    button.setEnabled(true);
                    loadingIndicator.setVisibility(GONE);
                }

                @Override
                public long getItemId(int position) {
                    return 1;
                }

                // Holds the happy-hour row's child views, including the animation taken from the
                // banner background.
                class HappyHourHolder {
                    UserAvatar happyHourAvatar;
                    ImageView happyHourBackground;
                    ImageView happyHourTimerBackground;
                    Button happyHourButton;
                    TextView happyHourTimer;
                    TextView happyHourButtonLabel;
                    TextView happyHourButtonPriceLabel;
                    ProgressBar loadingIndicator;
                    RelativeLayout happyHourAvatarActive;
                    ImageView happyHourAvatarInactive;
                    AnimationDrawable happyHourBackgroundAnimation;
                    ImageView happyHourMultiplier;
                }
            };
            // Adapter order sets row order: header first, then happy hour, then members.
            nestedAdapter.addAdapter(groupHappyHourAdapter);

            // The member adapter starts with an empty list; updateGroupMembersAndStatus fills it.
            groupMembersAdapter = new GroupMembersListAdapter(context, new ArrayList<GroupUser>(), null,
                    0, null) {
                // Ids 0 and 1 belong to the heading rows above the members
                @Override
                public long getItemId(int position) {
                    return super.getItemId(position) + 2;
                }
            };
            nestedAdapter.addAdapter(groupMembersAdapter);

            listView.setAdapter(nestedAdapter);
        }
    }

    /**
     * Receives the progress indicator's owner. Several click handlers and callbacks also check it
     * for the fragment listener subtypes.
     */
    public void setProgressBarListener(ProgressBarListener listener) {
        this.listener = listener;
    }

    /**
     * Loads a group into the view. groupId must be set before the membership check and
     * updateHappyHour below, since both read it. groupInfo and groupInfo.group must not be null.
     */
    public void reset(final GroupInfo groupInfo) {
        this.groupId = groupInfo.group.id;
        this.groupInfo = groupInfo;

        groupMembersAdapter.setGroupInfo(groupInfo);
        isCurrentGroup = core.currentUser.isNonPendingMemberOfGroup(groupId);
        autoAcceptJoin = groupInfo.group.autoAcceptJoin;

        updateHappyHour();
        // Fills the member rows from the members already held in groupInfo, so no network call is
        // needed here.
        updateGroupMembersAndStatus(groupInfo.members);

        if (listener != null) {
            listener.setLoadingIndicatorVisibility(View.GONE);
        }
    }

    /**
     * Builds a drawable name such as "text_3x" for a multiplier of 3, then looks it up by name.
     * Locale.US keeps the digits ASCII in every locale. getIdentifier returns 0 when no drawable
     * has that name, and then text_2x is used. The happy-hour row must be bound first, since
     * happyHourMultiplier is read without a null check.
     */
    private void setHappyHourMultiplier(int hhMultiplier) {
        int resID = getResources().getIdentifier(String.format(Locale.US, "text_%dx", hhMultiplier),
                        "drawable", core.getPackageName());
        if (resID == 0) {
            resID = R.drawable.text_2x;
        }
        happyHourMultiplier.setImageResource(resID);
    }

    /**
     * Starts the countdown only for a non-pending member while a happy hour is active. Otherwise
     * it stops the timer and puts the bound happy-hour views into their idle look.
     */
    private void updateHappyHour() {
        if (core.currentUser.isNonPendingMemberOfGroup(groupId) && core.currentUser.isHappyHourActive()) {
            if (happyHourTimer != null) {
                happyHourTimer.cancel();
            }

            happyHourTimer = new Timer();
            // java.util.Timer runs its task on a background thread, so each tick posts to this
            // view's UI thread. The first tick runs at once, then one every 1000 ms.
            happyHourTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    post(new Runnable() {
                        public void run() {
                            updateHappyHourTimer();
                        }
                    });
                }
            }, 0, 1000);
        } else {
            if (happyHourTimer != null) {
                happyHourTimer.cancel();
            }

            // These checks cover the case where the happy-hour row has not been bound yet.
            if (happyHourTimerLabel != null) {
                happyHourTimerLabel.setVisibility(View.GONE);
            }

            if (happyHourTimerBackground != null) {
                happyHourTimerBackground.setVisibility(View.GONE);
            }

            if (happyHourButtonLabel != null) {
                happyHourButtonLabel.setText(R.string.group_happy_hour_now_only);
            }

            if (happyHourButton != null) {
                happyHourButton.setBackgroundResource(R.drawable.button_default);
            }
        }
    }

    /**
     * Runs once per tick on the UI thread. It updates only when the bound happy-hour views exist
     * and the user is still a non-pending member of this group.
     */
    private void updateHappyHourTimer() {
        if (happyHourTimerLabel != null && happyHourTimerBackground != null && happyHourButtonLabel != null
                && happyHourButton != null && happyHourView != null && core.currentUser.isNonPendingMemberOfGroup(groupId)) {
            if (core.currentUser.isHappyHourActive()) {
                // Remaining time is the happy period's end time minus the current server time,
                // formatted by Utility.formatHHMMSS.
                happyHourTimerLabel.setText(Utility.formatHHMMSS(core.currentUser.happyPeriod.endTime - core.getCurrentServerTime()));
                happyHourTimerLabel.setVisibility(View.VISIBLE);
                happyHourTimerBackground.setVisibility(View.VISIBLE);
                happyHourButtonLabel.setText(R.string.group_happy_hour_extend);
                happyHourButton.setBackgroundResource(R.drawable.button_alternate1);

                // While the happy hour is active, tapping the row opens the diamond machines
                // screen. In the idle branch the click handler is removed.
                happyHourView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (context instanceof MainActivity) {
                            ((MainActivity) context).showDiamondMachines();
                        }
                    }
                });
                happyHourAvatarInactive.setVisibility(View.GONE);
                happyHourAvatar.setUser(core.currentUser.happyPeriod.starterUserId);
                happyHourAvatarActive.setVisibility(View.VISIBLE);
                happyHourBackgroundAnimation.start();
            } else {
                // Once the happy hour has ended, the timer cancels itself so the ticks stop, then
                // the row is reset to its idle look.
                if (happyHourTimer != null) {
                    happyHourTimer.cancel();
                }

                happyHourTimerLabel.setVisibility(View.GONE);
                happyHourTimerBackground.setVisibility(View.GONE);
                happyHourButtonLabel.setText(R.string.group_happy_hour_now_only);
                happyHourButton.setBackgroundResource(R.drawable.button_default);

                happyHourView.setOnClickListener(null);
                happyHourAvatarActive.setVisibility(View.GONE);
                happyHourAvatarInactive.setVisibility(View.VISIBLE);
                happyHourBackgroundAnimation.stop();
            }
        }
    }

    /**
     * Shared by leave and cancel-request. On success it reloads the member list; on either result
     * it hides the indicator and turns all buttons back on.
     */
    private RemoteClient.Callback<Void> leaveGroupCallback = new RemoteClient.Callback<Void>() {
        @Override
        public void onSuccess(Void aVoid) throws RemoteClient.FriendlyException {
            core.groupManager.getMembers(groupId, getMembersCallback);

            if (listener != null) {
                listener.setLoadingIndicatorVisibility(View.GONE);
            }
            setButtonsEnabled(true);
        }

        @Override
        public void onFailure(RemoteClient.Failure failure) {
            Toast.makeText(context, failure.friendlyMessage, Toast.LENGTH_LONG).show();

            if (listener != null) {
                listener.setLoadingIndicatorVisibility(View.GONE);
            }
            setButtonsEnabled(true);
        }
    };

    /**
     * After a join request it reloads members in both cases. For returned role 3 with a
     * GroupFragment listener, it calls back() and does not touch the indicator or buttons.
     */
    private RemoteClient.Callback<UserGroupInfo> joinGroupCallback = new RemoteClient.Callback<UserGroupInfo>() {
        @Override
        public void onSuccess(final UserGroupInfo userGroupInfo) throws RemoteClient.FriendlyException {
            core.groupManager.getMembers(groupId, getMembersCallback);

            if (userGroupInfo.role == 3 &&
                    listener instanceof GroupFragment.GroupFragmentListener) {
                ((GroupFragment.GroupFragmentListener) listener).back();
            } else {
                if (listener != null) {
                    listener.setLoadingIndicatorVisibility(View.GONE);
                }
                setButtonsEnabled(true);
            }
        }

        @Override
        public void onFailure(RemoteClient.Failure failure) {
            Toast.makeText(context, failure.friendlyMessage, Toast.LENGTH_LONG).show();

            if (listener != null) {
                listener.setLoadingIndicatorVisibility(View.GONE);
            }
            setButtonsEnabled(true);
        }
    };

    /**
     * Replaces the member rows with the fetched list. On failure it only shows a toast and leaves
     * the list and indicator as they were.
     */
    private RemoteClient.Callback<ImmutableList<GroupUser>> getMembersCallback = new RemoteClient.Callback<ImmutableList<GroupUser>>() {
        @Override
        public void onSuccess(ImmutableList<GroupUser> members) throws RemoteClient.FriendlyException {
            updateGroupMembersAndStatus(members);

            if (listener != null) {
                listener.setLoadingIndicatorVisibility(View.GONE);
            }
        }

        @Override
        public void onFailure(RemoteClient.Failure failure) {
            Toast.makeText(context, failure.friendlyMessage, Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Restores the happy-hour spinner and all buttons after a purchase ends, whatever the result.
     * It uses the fields from the happy-hour row bound last.
     */
    private RemoteClient.Callback<PurchaseResult> purchaseCallback = new RemoteClient.Callback<PurchaseResult>() {
        @Override
        public void onSuccess(final PurchaseResult result) throws RemoteClient.FriendlyException {
            happyHourLoadingIndicator.setVisibility(GONE);
            setButtonsEnabled(true);
        }

        @Override
        public void onFailure(RemoteClient.Failure failure) {
            Log.e(TAG, failure.toString());

            Toast.makeText(context, failure.friendlyMessage, Toast.LENGTH_LONG).show();
            happyHourLoadingIndicator.setVisibility(GONE);
            setButtonsEnabled(true);
        }
    };

    /**
     * Null or empty input hides the whole ListView, header rows included, and shows the no-members
     * background instead.
     */
    private void updateGroupMembersAndStatus(ImmutableList<GroupUser> groupUsers) {
        groupMembersAdapter.clear();
        if (groupUsers != null && groupUsers.size() > 0) {
            groupMembersAdapter.addObjects(groupUsers);
            listView.setVisibility(View.VISIBLE);
            noMemberBackground.setVisibility(View.GONE);
        } else {
            listView.setVisibility(View.GONE);
            noMemberBackground.setVisibility(View.VISIBLE);
            noMemberItemText.setText(R.string.no_members_in_group);
        }

        // The happy-hour row exists only for non-pending members of this group. With setCount(0)
        // the nested adapter leaves it out.
        if (core.currentUser.isNonPendingMemberOfGroup(groupId)) {
            groupHappyHourAdapter.setCount(1);
        } else {
            groupHappyHourAdapter.setCount(0);
        }

        // A single notify on the nested adapter redraws the header, happy-hour and member rows
        // together.
        nestedAdapter.notifyDataSetChanged();
    }

    /**
     * Each button is null-checked because the row holding it may not have been bound yet.
     */
    private void setButtonsEnabled(boolean b) {
        if (taskButton != null) {
            taskButton.setEnabled(b);
        }

        if (joinButton != null) {
            joinButton.setEnabled(b);
        }

        if (happyHourButton != null) {
            happyHourButton.setEnabled(b);
        }
    }

    /**
     * Counts over 99 are capped for display. Example: 120 shows "99+", 5 shows "5", and 0 or less
     * hides the badge. Nothing changes when the badge views are not bound.
     */
    private void updatePendingMembersBadge(int pendingMemberCnt) {
        if (pendingMemberCnt > 0) {
            String pendingCnt = (pendingMemberCnt > 99) ? "99+" : String.valueOf(pendingMemberCnt);
            if (pendingMemberBadge != null && pendingMemberCount != null) {
                pendingMemberBadge.setVisibility(View.VISIBLE);
                pendingMemberCount.setText(pendingCnt);
            }
        } else {
            if (pendingMemberBadge != null) {
                pendingMemberBadge.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Acts only when this group's membership flag changes. It then starts or stops the happy-hour
     * countdown.
     */
    @Override
    public void notifyUserGroupUpdated() {
        boolean currentlyInGroup = core.currentUser.isNonPendingMemberOfGroup(groupId);

        if (currentlyInGroup != isCurrentGroup) {
            isCurrentGroup = currentlyInGroup;

            if (!currentlyInGroup && happyHourTimer != null) {
                happyHourTimer.cancel();
            }

            updateHappyHour();
        }
    }

    @Override
    public void notifyUserHappyPeriodUpdated() {
        updateHappyHour();
    }

    /**
     * Listeners are added on attach and removed on detach, so the shared user and notice managers
     * don't keep calling a view that is off screen.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        core.currentUser.addGroupUpdateListener(this);
        core.noticeManager.addNotificationListener(this);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        core.currentUser.removeGroupUpdateListener(this);
        core.noticeManager.removeNotificationListener(this);
    }

    @Override
    public void onGroupJoinRequestCountChanged(int number) {
        updatePendingMembersBadge(number);
    }

    /**
     * The remaining NotificationListener callbacks are empty on purpose; this view reacts only to
     * the join-request count.
     */
    @Override
    public void onUnreadConversationCountChanged(int count) {}

    @Override
    public void onRewardInboxCountChanged(int count) {}

    @Override
    public void onNoticeUnreadCountChanged(int unread) {}

    @Override
    public void onNoticeReceived(Notice notice) {}

    @Override
    public void onTransientNoticeReceived(List<TransientNotice> notices) {}

    @Override
    public void onFollowersCountChanged(int followedbyCount) {}

    @Override
    public void onFreeChipsCountChanged(int availableDailyGiftCount) {}

    /**
     * Base for the single-row adapters. getCount returns 1 unless overridden, and getItem returns
     * null because rows are built from the outer view's fields. setCount does nothing here, so
     * only the happy-hour adapter can change its count. parity comes from NestedAdapter and is
     * used for the fallback background colour.
     */
    private static abstract class HeadingAdapter extends BaseAdapter implements NestedAdapter.AlternatingBackgroundAdapter {
        protected int parity = 0;

        @Override
        public void setParity(int parity) {
            this.parity = parity;
        }

        @Override
        public int getCount() {
            return 1;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        public void setCount(int count) {

        }
    }
}
