/*
 * Shows a scrollable list of slot machines and lets the user join, buy or learn the unlock level
 * of the one tapped. onCreateView picks the game type, binds the views and decorates the screen
 * for that type. It then defers listener registration and loadView until login has finished.
 * loadView fills a SlotMachineAdapter from core.techTree, scrolls to a chosen row and wires taps
 * to purchase dialogs or SlotsManager.joinRoom. Change listeners and a one-second polling task,
 * run from onResume until onPause, keep the rows current. Only type 2 gets a list; any other type
 * shows a toast.
 */
package ata.crayfish.casino.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import ata.core.ATAApplication;
import ata.core.clients.RemoteClient;
import ata.core.util.DebugLog;
import ata.crayfish.casino.MainActivity;
import ata.crayfish.casino.adapters.SlotMachineAdapter;
import ata.crayfish.casino.managers.SlotsManager;
import ata.crayfish.casino.models.AchievementSet;
import ata.crayfish.casino.models.GameChoice;
import ata.crayfish.casino.models.slots.SlotRoomView;
import ata.crayfish.casino.models.slots.SlotRuleSet;
import ata.crayfish.casino.utility.Appirater;
import ata.crayfish.casino.widgets.CrayfishMessageDialog;
import ata.crayfish.casino.widgets.LobbyButtonList;
import ata.crayfish.casino.widgets.NavBar;
import ata.crayfish.casino.widgets.ProfileBar;
import ata.crayfish.casino.widgets.PurchaseSlotMachineDialog;
import ata.crayfish.models.GameActivity;
import ata.crayfish.models.LoginUser;

import itembox.crayfish.x.R;

import java.util.ArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class GameLobbyFragment extends BaseFragment
{

	private static final String TAG = GameLobbyFragment.class.getCanonicalName();

	private ProgressBar loadingIndicator;
	private ImageView background;
	private ListView selection;
	private View banner;
	private ImageView footerBackground;
	private ImageView headerBackground;

	private NavBar navBar;
	private ProfileBar profileBar;
	private LobbyButtonList buttonList;

	/**
	 * Handle to the repeating updater task: null before the first resume and cancelled on pause,
	 * so onResume reschedules it in either case.
	 */
	private ScheduledFuture<?> pollFuture;

	/**
	 * Null until loadView builds the slots list; onStart uses that null check to tell whether the
	 * list has been set up yet.
	 */
	private SlotMachineAdapter slotAdapter;

	public static final String GAME_TYPE = "gameType";
	public static final String SCROLL_TO_DIAMOND_MACHINES = "scrollToDiamondMachines";
	/**
	 * 0 means not chosen yet. 2 builds the slots list, and 3 only gets the poker header and footer
	 * art.
	 */
	private int gameType = 0;
	/**
	 * Last seen slot level, so onLevelChangeListener redraws the list only when the level really
	 * changes.
	 */
	private int oldUserLevel = 0;
	private boolean scrollToDiamondMachines = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Saved state wins over the arguments. With neither present the type falls back to 2.
		if (savedInstanceState != null) {
			gameType = savedInstanceState.getInt(GAME_TYPE, 0);
		}

		if (gameType == 0) {
			gameType = getArguments().getInt(GAME_TYPE, 2);
		}

		LoginUser u = core.currentUser;
		if (u != null) {
			oldUserLevel = u.slotLevel;
		}

		// Read from the arguments on every creation; it is not saved in onSaveInstanceState.
		scrollToDiamondMachines = getArguments().getBoolean(SCROLL_TO_DIAMOND_MACHINES, false);

		View rootView = inflater.inflate(R.layout.fragment_game_lobby, container, false);

		background = (ImageView) rootView.findViewById(R.id.iv_background);
		selection = (ListView) rootView.findViewById(R.id.lv_game_lobby_select);
		loadingIndicator = (ProgressBar) rootView.findViewById(R.id.pb_loading_indicator);

		navBar = (NavBar)rootView.findViewById(R.id.nav_bar);
		profileBar = (ProfileBar)rootView.findViewById(R.id.profile_bar);
		buttonList = (LobbyButtonList) rootView.findViewById(R.id.lobby_button_list);

		// If decoding the large background runs out of memory, the screen is left without a
		// background instead of crashing.
		try {
			background.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.bg_slot_lobby));
		} catch (OutOfMemoryError e) {
			background.setBackgroundResource(0);
		}

		// A boolean resource chooses the nav bar's left button type and whether the lobby button
		// list is shown.
		if (getResources().getBoolean(R.bool.show_lobby)) {
			navBar.setLeftButtonType(503);
			buttonList.setVisibility(View.GONE);
		} else {
			navBar.setLeftButtonType(504);
			buttonList.setVisibility(View.VISIBLE);
		}

		switch (gameType) {
			case 2:
				// Converts 30 asset units to pixels, rounded to the nearest pixel; with
				// getAssetDPI() returning 2.0 this is (int) 60.5 = 60.
				int margin = (int) ( 30 * core.getAssetDPI() + 0.5f);
				// The cast requires the list's parent to be a LinearLayout.
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) selection.getLayoutParams();
				params.setMargins(0, margin, 0, margin);
				selection.setLayoutParams(params);

				rootView.findViewById(R.id.rl_header_container).setVisibility(View.VISIBLE);
				ImageView headerImage = (ImageView) rootView.findViewById(R.id.iv_header);
				headerImage.setImageResource(R.drawable.title_slots);
				headerBackground = (ImageView) rootView.findViewById(R.id.iv_header_bg);
				headerBackground.setImageResource(R.drawable.animation_header_lights);
				((AnimationDrawable) headerBackground.getDrawable()).start();
				footerBackground = (ImageView) rootView.findViewById(R.id.iv_footer_bg);
				footerBackground.setVisibility(View.VISIBLE);
				footerBackground.setImageResource(R.drawable.animation_footer_lights);
				((AnimationDrawable) footerBackground.getDrawable()).start();
				break;
			// Same margins as the slots case, with card-themed header and footer art.
			case 3:
				LinearLayout.LayoutParams pokerParams = (LinearLayout.LayoutParams) selection.getLayoutParams();
				int pokerMargins = (int) ( 30 * core.getAssetDPI() + 0.5f);
				pokerParams.setMargins(0, pokerMargins, 0, pokerMargins);
				selection.setLayoutParams(pokerParams);

				rootView.findViewById(R.id.rl_header_container).setVisibility(View.VISIBLE);
				ImageView pokerHeaderImage = (ImageView) rootView.findViewById(R.id.iv_header);
				pokerHeaderImage.setImageResource(R.drawable.title_poker);
				headerBackground = (ImageView) rootView.findViewById(R.id.iv_header_bg);
				headerBackground.setImageResource(R.drawable.animation_header_cards_lights);
				((AnimationDrawable) headerBackground.getDrawable()).start();
				footerBackground = (ImageView) rootView.findViewById(R.id.iv_footer_bg);
				footerBackground.setVisibility(View.VISIBLE);
				footerBackground.setImageResource(R.drawable.animation_footer_cards_lights);
				((AnimationDrawable) footerBackground.getDrawable()).start();
				break;
			default:
				// The banner is inflated without a parent, and its header image is cleared and
				// hidden.
				banner = inflater.inflate(R.layout.header_game_lobby, null, false);
				((ImageView) banner.findViewById(R.id.iv_lobby_header)).setImageResource(0);
				banner.findViewById(R.id.iv_lobby_header).setVisibility(View.GONE);
				break;
		}

		// Both the listeners and loadView use core.currentUser, so they wait for login. The
		// getActivity check skips the work if the fragment has detached in the meantime.
		core.runAfterLogin(new Runnable() {
			@Override
			public void run() {
				if (getActivity() == null)
					return;

				core.currentUser.addOnActivityChangeListener(activityChangeListener);
				core.slotsManager.addJackpotListener(jackpotListener);
				loadView();
			}
		});

		return rootView;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the type is saved. The diamond-scroll flag is read from the arguments again.
		outState.putInt(GAME_TYPE, gameType);
	}

	private LoginUser.OnActivityChangeListener activityChangeListener = new LoginUser.OnActivityChangeListener() {
		@Override
		public void onChange(GameActivity activity) {
			// Redraws the rows only for slots and only while resumed.
			if (gameType == 2 && isResumed()) {
				slotAdapter.notifyDataSetChanged();
			}
		}
	};

	private Runnable updater = new Runnable(){
		@Override
		public void run() {
			// Runs on the WORKERS scheduler once a second, and does nothing until loadView has
			// attached the adapter.
			if (gameType == 2 &&
				selection.getAdapter() != null &&
				isResumed()
			) {
				slotAdapter.updateViews(selection);
			}
		}
	};

	private SlotsManager.JackpotListener jackpotListener = new SlotsManager.JackpotListener(){
		@Override
		public void onJackpotUpdated() {
			// Unlike the other listeners this one does not check isResumed, so jackpot info is
			// refreshed while paused too.
			if (gameType == 2 && selection.getAdapter() != null) {
				slotAdapter.setupJackpotInfo();
			}
		}
	};

	private LoginUser.OnDataChangeListener onLevelChangeListener = new LoginUser.OnDataChangeListener() {
		@Override
		public void onChange(LoginUser user) {
			if (user.slotLevel != oldUserLevel) {
				oldUserLevel = user.slotLevel;
				slotAdapter.notifyDataSetChanged();
			}
		}
	};

	@Override
	public void onResume()
	{
		super.onResume();
		// Without a WORKERS scheduler there is no polling and no Appirater event.
		if (ATAApplication.WORKERS != null) {
			Appirater.significantEvent(getActivity());

			// The guard stops a second task being scheduled while one is running. An initial delay
			// of 0 runs the first update at once.
			if (pollFuture == null || pollFuture.isCancelled()) {
				pollFuture = ATAApplication.WORKERS.scheduleAtFixedRate(updater, 0, 1, TimeUnit.SECONDS);
			}
		}

	}

	@Override
	public void onPause()
	{
		super.onPause();
		if (ATAApplication.WORKERS != null && pollFuture != null && !pollFuture.isCancelled()) {
			// cancel(true) may interrupt an update in progress. The next onResume sees
			// isCancelled() and schedules a new task.
			pollFuture.cancel(true);
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Restores the listener removed in onStop, once loadView has set up the list.
		if (slotAdapter != null && core.currentUser != null) {
			core.currentUser.addOnDataChangeListener(onLevelChangeListener);
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// Pairs with the addOnDataChangeListener calls in loadView and onStart.
		if (core.currentUser != null) {
			core.currentUser.removeOnDataChangeListener(onLevelChangeListener);
		}
	}

	/**
	 * Called from the runAfterLogin callback. Whatever the type, it ends by hiding the loading
	 * indicator.
	 */
	public void loadView()
	{
		switch (gameType) {
			case 2:
				// The adapter starts empty and is filled from the tech tree. If there is no tech
				// tree, an error dialog is shown and the empty adapter is still attached.
				slotAdapter = new SlotMachineAdapter(getActivity(), new ArrayList<SlotRuleSet>());
				if (core.techTree != null) {
					slotAdapter.addObjects(core.techTree.getSlotRuleSets());
				} else {
					new CrayfishMessageDialog(
							getActivity(),
							false,
							null,
							"An Error Occurred",
							"The game hasn't been setup properly. Please close the app completely and re-open it.",
							null,
							null
					).show();
				}

				slotAdapter.setupJackpotInfo();
				slotAdapter.setupTournamentTimes();

				selection.setAdapter(slotAdapter);

				// The display density converts the 25 dp top offset used below into pixels.
				DisplayMetrics dm = new DisplayMetrics();
				dm.setToDefaults();

				// Scrolls to the first point-operated machine. If there is none, the list stays
				// where it is.
				if (scrollToDiamondMachines == true) {
					for (int i = 0; i < slotAdapter.getCount(); i++) {
						if (slotAdapter.getItem(i).isPointOperated()) {
							selection.setSelectionFromTop(i, (int) (25 * dm.density));
							break;
						}
					}
				} else {
					// Scroll to the machine the user played last
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
					for (int i = 0; i < slotAdapter.getCount(); i++) {
						SlotRuleSet ruleSet = slotAdapter.getItem(i);
						// -1 is the value when no last machine is stored; if no id matches, no
						// scroll happens.
						if (prefs.getInt("last_machine", -1) == ruleSet.getId()) {
							selection.setSelectionFromTop(i, (int) (25 * dm.density));
							break;
						}
					}
				}

				selection.setOnItemClickListener(new AdapterView.OnItemClickListener(){
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// Rows are read back from the list's adapter, so a null row ends the tap
						// early.
						SlotRuleSet ruleSet = ((SlotRuleSet) selection.getAdapter().getItem(position));
						if (ruleSet == null) {
							return;
						}

						// Taps on inactive or coming-soon machines are ignored.
						if (!ruleSet.isActive() || ruleSet.isComingSoon()) {
							// Do nothing
						} else if (GameChoice.unlocked(ruleSet) == false) {
							// Display purchase dialog

							AchievementSet achievements = core.techTree.getAchievementSet(ruleSet.getUnlockAchievementId());
							// A locked machine with a price at its unlock level can be bought.
							// Without a price, a message gives the slot level that unlocks it.
							if (achievements.getPurchasePrice(ruleSet.getUnlockAchievementLevel()) != null) {
								Dialog purchaseMachineDialog = new PurchaseSlotMachineDialog(getActivity(), ruleSet, GameLobbyFragment.this);
								purchaseMachineDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialogInterface) {
										// Redraws the rows when the purchase dialog is cancelled.
										slotAdapter.notifyDataSetChanged();
									}
								});

								purchaseMachineDialog.show();
							} else {
								String messageText = "This slot machine is currently locked and will be unlocked when you reach level "+achievements.getUnlockSlotLevel(ruleSet.getUnlockAchievementLevel()).intValue()+".";
								new CrayfishMessageDialog(getActivity(), true, null, "SLOT MACHINE LOCKED", messageText, "OKAY", null).show();
							}

						} else {
							// The list stays disabled until the join callback enables it again,
							// which blocks a second join while one is in flight.
							selection.setEnabled(false);

							core.mediaManager.startEventOneShot("event:/Blackjack/Bet_Final");

							core.slotsManager.joinRoom(
									GameLobbyFragment.this.getActivity(),
									ruleSet,
									null,
									loadingIndicator,
									getJoinSlotRoomCallback(ruleSet));
						}
					}
				});

				// Registered here for the first start, because onStart ran before slotAdapter
				// existed; later starts re-add it in onStart.
				core.currentUser.addOnDataChangeListener(onLevelChangeListener);
				break;
			default:
				Toast.makeText(getActivity(), "Unsupported game type", Toast.LENGTH_SHORT).show();
		}

		loadingIndicator.setVisibility(View.GONE);
	}

	@Override
	public void onDestroyView()
	{
		// The listeners were added only after login, so they are removed only while logged in.
		if (core.isLoggedIn()) {
			core.currentUser.removeOnActivityChangeListener(activityChangeListener);
			core.slotsManager.removeJackpotListener(jackpotListener);
		}
		super.onDestroyView();
	}

	/**
	 * On success the list is enabled again after two seconds and the slots screen opens. On
	 * failure or cancel the list is enabled at once, and a failure also shows a toast.
	 */
	SlotsManager.SlotsCallback getJoinSlotRoomCallback(final SlotRuleSet ruleSet)
	{
		return new SlotsManager.SlotsCallback()
		{
			@Override
			public void onSuccess(SlotRoomView room) throws RemoteClient.FriendlyException
			{
				DebugLog.d(TAG, "Successfully joined slot room " + room.toString());

				// Posted to the main thread with a 2000 ms delay, so the list stays disabled while
				// the slots screen opens.
				new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
					@Override
					public void run() {
						if (isResumed()) {
							selection.setEnabled(true);
						}
					}
				}, 2000);

				// Navigates only if the fragment is still in front and hosted by MainActivity.
				if (isResumed() && getActivity() instanceof MainActivity) {
					((MainActivity) getActivity()).showSlots(room, ruleSet);
				}
			}

			@Override
			public void onFailure(RemoteClient.Failure failure)
			{
				DebugLog.e(TAG, "Failed to join slot room " + failure.friendlyMessage);
				if (isResumed()) {
					selection.setEnabled(true);
					Toast.makeText(getActivity(), failure.friendlyMessage, Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onCancel()
			{
				if (isResumed()) {
					selection.setEnabled(true);
				}
			}
		};
	}

}
