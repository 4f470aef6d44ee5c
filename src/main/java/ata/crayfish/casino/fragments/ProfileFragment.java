/*
 * Shows one user's profile in two tabs: a wall of comments through ProfileAdapter, and an
 * achievements view. It also carries out the actions the adapter and dialogs hand back, such as
 * friend requests, blocking, reporting, moderator actions, name and status edits, and avatar
 * changes. onCreateView binds the views and picks the tab. onLoadView then builds the adapter and
 * requests the profile, and that callback goes on to fetch the wall comments. After a successful
 * action, the local Profile in the field profile is edited in place and the cached copy is
 * invalidated. Most callbacks touch views only while the fragment is resumed.
 */
package ata.crayfish.casino.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import ata.core.clients.RemoteClient;
import ata.core.task.AsyncTask;
import ata.core.util.DebugLog;
import ata.core.util.Utility;
import ata.crayfish.casino.CasinoApplication;
import ata.crayfish.casino.MainActivity;
import ata.crayfish.casino.adapters.ProfileAdapter;
import ata.crayfish.casino.dialogs.CustomReasonDialog;
import ata.crayfish.casino.dialogs.ItemsDialog;
import ata.crayfish.casino.dialogs.ModeratorDialog;
import ata.crayfish.casino.models.RewardAchievement;
import ata.crayfish.casino.utility.BitmapUtils;
import ata.crayfish.casino.widgets.AchievementView;
import ata.crayfish.casino.widgets.TabButton;
import ata.crayfish.managers.ItemManager;
import ata.crayfish.managers.ModeratorManager;
import ata.crayfish.models.Comment;
import ata.crayfish.models.FollowerUpdate;
import ata.crayfish.models.GameActivity;
import ata.crayfish.models.Item;
import ata.crayfish.models.LoginUser;
import ata.crayfish.models.Profile;
import ata.crayfish.models.UploadHandle;
import ata.crayfish.models.packets.Gift;
import ata.crayfish.models.packets.PacketComments;

import com.google.common.collect.ImmutableMap;

import itembox.crayfish.x.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.MalformedInputException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements three listener interfaces, so ProfileAdapter, ItemManager and the moderator dialogs
 * all call back into this fragment. Their handlers share profileUserId, profile, profileAdapter
 * and the profile loading indicator.
 */
public class ProfileFragment extends BaseFragment
  implements ProfileAdapter.ProfileAdapterDelegate,
  ItemManager.GiftItemListener,
  ModeratorDialog.ModeratorDialogListener {

  private static final String TAG = ProfileFragment.class.getCanonicalName();

  /**
   * Request code for the image picker started in onChangeAvatar. onActivityResult acts only on
   * results carrying this code.
   */
  private final int SELECT_PICTURE = 1;
  private ImageView background;
  private ProgressBar profileLoadingIndicator;
  private ProgressBar achievementsLoadingIndicator;
  private View profileContainer;
  private View achievementsContainer;
  private ListView profileList;
  private ProfileAdapter profileAdapter;
  private TabButton achievementButton;
  private TabButton profileButton;
  private AchievementView achievementView;

  /**
   * limit and offset are never assigned in this class, so getComments always receives null for
   * both.
   */
  private Integer limit = null;
  private Integer offset = null;

  /**
   * Id of the profile being shown, with -1 until set. It is compared with the current user's id to
   * tell your own profile from another's, and it is saved to and restored from the instance state
   * bundle under "profileUserId".
   */
  private Integer profileUserId = -1;
  private Profile profile;
  /**
   * True while a report, unfriend or user report request is in flight. While it is set,
   * onReportAvatar leaves the report photo and report player options out of the menu. Each related
   * callback clears it on both success and failure.
   */
  private boolean isReporting;

  /**
   * First step of the load chain started in onLoadView. It stores the profile, hands it to the
   * adapter, and only then requests the wall comments. The profile indicator stays visible until
   * getCommentsCallback hides it.
   */
  private RemoteClient.Callback<Profile> getProfileCallback = new RemoteClient.Callback<Profile>() {
    @Override
    public void onSuccess(final Profile profile) throws RemoteClient.FriendlyException {
      DebugLog.d(TAG, "Successfully retrieved user profile " + profile.toString());
      if (ProfileFragment.this.isResumed()) {
        ProfileFragment.this.profile = profile;
        ProfileFragment.this.profileAdapter.setProfile(profile);
        // Comments are requested only after the profile has arrived, so a failed profile fetch
        // never loads a wall.
        core.commentManager.getComments(ProfileFragment.this.profileUserId, limit, offset, getCommentsCallback);
        // Hidden in both cases. For your own profile, onCreateView has already loaded the
        // achievements from the local tech tree.
        achievementsLoadingIndicator.setVisibility(View.GONE);
        // For another user, achievements are built from the profile's otherUserAchievements
        // through the tech tree. Your own are skipped here because onCreateView loaded them.
        if (ProfileFragment.this.profileUserId != core.currentUser.getUserId()) {
          loadAchievements(core.techTree.makeRewardAchievements(profile.otherUserAchievements));
        }
      }
    }

    @Override
    public void onFailure(RemoteClient.Failure e) {
      DebugLog.e(TAG, "Failed to retrieve user profile " + e.friendlyMessage);
      // No comment fetch follows a failed profile fetch, so both indicators are hidden here.
      if (ProfileFragment.this.isResumed ()) {
        achievementsLoadingIndicator.setVisibility(View.GONE);
        profileLoadingIndicator.setVisibility(View.GONE);
        Toast.makeText(getActivity(), getString(R.string.profile_failure), Toast.LENGTH_LONG).show();
      }
    }
  };

  /**
   * Second step of the load chain. The profile loading indicator is hidden here rather than in
   * getProfileCallback, so it stays up across both requests.
   */
  private RemoteClient.Callback<PacketComments> getCommentsCallback = new RemoteClient.Callback<PacketComments>() {
    @Override
    public void onSuccess(PacketComments comments) throws RemoteClient.FriendlyException {
      DebugLog.d(TAG, "Successfully retrieved comments.");
      if (ProfileFragment.this.isResumed ()) {
        profileLoadingIndicator.setVisibility(View.GONE);
        List<Comment> commentList = comments.array;
        // A null or empty comment array leaves the adapter's list as it is.
        if (commentList != null && commentList.size() > 0) {
          profileAdapter.addObjects(comments.array);
        }
      }
    }

    @Override
    public void onFailure(RemoteClient.Failure e) {
      DebugLog.e(TAG, "Failed to retrieve comments " + e.friendlyMessage);
      if (ProfileFragment.this.isResumed ()) {
        profileLoadingIndicator.setVisibility(View.GONE);
        Toast.makeText(getActivity(), getString(R.string.profile_failure), Toast.LENGTH_LONG).show();
      }
    }
  };

  /**
   * Copies a picked image to a fixed temp file off the UI thread. It then decodes the file with
   * BitmapUtils.decodeFile at 300 by 300 and uploads it as the avatar in onPostExecute. Every
   * failure is reported through uploadAvatarCallback.onFailure, which hides the indicator and
   * shows a toast.
   */
  private class AvatarDownloadTask extends AsyncTask<Uri, Long, Boolean> {

    /**
     * Every run reuses the same path in the app's data directory, so any earlier copy is deleted
     * before writing.
     */
    String filePath = CasinoApplication.sharedApplication.getApplicationInfo().dataDir + "/tempAvatar";

    @Override
    protected void onPreExecute(){
      profileLoadingIndicator.setVisibility(View.VISIBLE);
    }

    @Override
    protected Boolean doInBackground(Uri... input) {
      // Lowers this worker thread's priority so the copy competes less with the UI thread.
      android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

      OutputStream fos = null;
      InputStream is = null;
      boolean succeeded = false;
      try {
        final Uri uri = input[0];
        if (uri.toString().startsWith("content://")) {
          is = getActivity().getContentResolver().openInputStream(uri);
        } else {
          is = new URL(uri.toString()).openStream();
        }

        File assetZip = new File(filePath);
        // If the old file exists and cannot be deleted, the IOException thrown here is caught
        // below and the task returns false.
        if (assetZip.exists() && !assetZip.delete()) {
          throw new IOException("Failed to remove old asset zip.");
        }

        //write
        fos = new FileOutputStream(assetZip);
        // Copies in 1 KB chunks until read returns -1 at the end of the stream.
        byte[] buffer = new byte[1024];
        int len;
        while((len=is.read(buffer))!=-1){
          fos.write(buffer, 0, len);
        }
        fos.flush();
        fos.close();
        is.close();

        // Set only after the whole stream has been written and both streams closed, so any
        // exception on the way leaves it false.
        succeeded = true;
      } catch(MalformedInputException e){
        DebugLog.e(TAG, e.toString());
      } catch(IOException e){
        DebugLog.e(TAG, e.toString());
      }  finally {
        // Closes whichever streams are still open when an exception skipped the normal close. An
        // error while closing is only logged.
        try {
          if (is != null) {
            is.close();
          }
          if (fos != null) {
            fos.close();
          }
        } catch (IOException e) {
          DebugLog.e(TAG, e.getMessage());
        }
      }
      // Runs on the UI thread with the copy's outcome. A file that copied but fails to decode also
      // counts as a failure.
      return succeeded;
    }

    @Override
    protected void onPostExecute(Boolean success) {
      if (success) {
        Bitmap bm = BitmapUtils.decodeFile(filePath, 300, 300);
        if (bm != null) {
          core.profileManager.uploadAvatar(bm, uploadAvatarCallback);
        } else {
          uploadAvatarCallback.onFailure(new RemoteClient.Failure("Failed to fetch remote image."));
        }
      } else {
        uploadAvatarCallback.onFailure(new RemoteClient.Failure("Failed to fetch remote image."));
      }
    }
  }

  /**
   * After a successful upload, the avatar cache for profileUserId is invalidated so the new
   * picture is fetched again.
   */
  private RemoteClient.Callback<UploadHandle> uploadAvatarCallback = new RemoteClient.Callback<UploadHandle>() {
    @Override
    public void onSuccess(UploadHandle uploadHandle) throws RemoteClient.FriendlyException {
      DebugLog.d(TAG, "Successfully updated avatar");
      if (ProfileFragment.this.isResumed()) {
        profileLoadingIndicator.setVisibility(View.GONE);
        core.avatarManager.invalidateCache(profileUserId);
      }
    }

    @Override
    public void onFailure(RemoteClient.Failure e) {
      DebugLog.e(TAG, "Failed to upload avatar");
      if (ProfileFragment.this.isResumed()) {
        profileLoadingIndicator.setVisibility(View.GONE);
        Toast.makeText(getActivity(), "Failed to upload avatar; please try again later.", Toast.LENGTH_LONG).show();
      }
    }
  };

  /**
   * Clears isReporting before the resumed check, so the report options come back even when the
   * result arrives while the fragment is paused.
   */
  private RemoteClient.Callback<Void> reportAvatarCallback = new RemoteClient.Callback<Void>() {
    @Override
    public void onSuccess(Void aVoid) throws RemoteClient.FriendlyException {
      isReporting = false;
      DebugLog.d(TAG, "Successfully reported photo");
      if (ProfileFragment.this.isResumed()) {
        profileLoadingIndicator.setVisibility(View.GONE);
        Toast.makeText(getActivity(), "User photo reported.", Toast.LENGTH_SHORT).show();
      }
    }

    @Override
    public void onFailure(RemoteClient.Failure e) {
      isReporting = false;
      DebugLog.e(TAG, "Failed to report photo: " + e.friendlyMessage);
      if (ProfileFragment.this.isResumed()) {
        profileLoadingIndicator.setVisibility(View.GONE);
        Toast.makeText(getActivity(), "Failed to report photo.", Toast.LENGTH_LONG).show();
      }
    }
  };

  /**
   * Same pattern as reportAvatarCallback. It clears isReporting first, then updates the view only
   * when resumed.
   */
  private RemoteClient.Callback<Void> reportWallPostCallback = new RemoteClient.Callback<Void>() {
    @Override
    public void onSuccess(Void aVoid) throws RemoteClient.FriendlyException {
      isReporting = false;
      DebugLog.d(TAG, "Successfully reported wall post");
      if (ProfileFragment.this.isResumed()) {
        profileLoadingIndicator.setVisibility(View.GONE);
        Toast.makeText(getActivity(), "Wall post reported.", Toast.LENGTH_SHORT).show();
      }
    }

    @Override
    public void onFailure(RemoteClient.Failure e) {
      isReporting = false;
      DebugLog.e(TAG, "Failed to report wall post: " + e.friendlyMessage);
      if (ProfileFragment.this.isResumed()) {
        profileLoadingIndicator.setVisibility(View.GONE);
        Toast.makeText(getActivity(), "Failed to report wall post.", Toast.LENGTH_LONG).show();
      }
    }
  };

  /**
   * One call both blocks and unblocks, so success flips the local commentsBlocked flag. The flip
   * and the relationship reset run even when the fragment is not resumed; only the indicator waits
   * for resume.
   */
  private RemoteClient.Callback<Void> blockCallback = new RemoteClient.Callback<Void>() {
    @Override
    public void onSuccess(Void aVoid) throws RemoteClient.FriendlyException {
      core.profileManager.invalidateProfileInCache(core.currentUser.userId, profileUserId);
      profile.commentsBlocked = !profile.commentsBlocked;
      // blocking the user removes friend relationships
      if (profile.commentsBlocked && profile.relationship != 0) {
        profile.relationship = 0;
        profileAdapter.setProfile(profile);
      }
      if (ProfileFragment.this.isResumed()) {
        profileLoadingIndicator.setVisibility(View.GONE);
      }
    }

    @Override
    public void onFailure(RemoteClient.Failure e) {
      if (ProfileFragment.this.isResumed()) {
        profileLoadingIndicator.setVisibility(View.GONE);
        Toast.makeText(getActivity(), "Could not block user: " + e.friendlyMessage, Toast.LENGTH_SHORT).show();
      }
    }
  };

  /**
   * A sent request moves the local relationship to 1 and redraws the adapter, after invalidating
   * the cached profile.
   */
  private RemoteClient.Callback<FollowerUpdate> sendRequestCallback = new RemoteClient.Callback<FollowerUpdate>() {
    @Override
    public void onSuccess(FollowerUpdate followerUpdate) throws RemoteClient.FriendlyException {
      DebugLog.d(TAG, "Successfully sent friend request");
      if (ProfileFragment.this.isResumed()) {
        profileLoadingIndicator.setVisibility(View.GONE);
        core.profileManager.invalidateProfileInCache(core.currentUser.userId, profileUserId);
        profile.relationship = 1;
        profileAdapter.setProfile(profile);
      }
    }

    @Override
    public void onFailure(RemoteClient.Failure e) {
      DebugLog.e(TAG, "Failed to send friend request: " + e.friendlyMessage);
      if (ProfileFragment.this.isResumed()) {
        profileLoadingIndicator.setVisibility(View.GONE);
        Toast.makeText(getActivity(), e.friendlyMessage, Toast.LENGTH_LONG).show();
      }
    }
  };

  /**
   * A cancelled request resets the relationship to 0.
   */
  private RemoteClient.Callback<Void> cancelRequestCallback = new RemoteClient.Callback<Void>() {
    @Override
    public void onSuccess(Void aVoid) throws RemoteClient.FriendlyException {
      DebugLog.d(TAG, "Successfully cancelled friend request");
      if (ProfileFragment.this.isResumed()) {
        profileLoadingIndicator.setVisibility(View.GONE);
        core.profileManager.invalidateProfileInCache(core.currentUser.userId, profileUserId);
        profile.relationship = 0;
        profileAdapter.setProfile(profile);
      }
    }

    @Override
    public void onFailure(RemoteClient.Failure e) {
      DebugLog.e(TAG, "Failed to cancel request: " + e.friendlyMessage);
      if (ProfileFragment.this.isResumed()) {
        profileLoadingIndicator.setVisibility(View.GONE);
        Toast.makeText(getActivity(), e.friendlyMessage, Toast.LENGTH_LONG).show();
      }
    }
  };

  /**
   * Used by both onUnfriend and the confirm dialog. confirmUnfriend sets isReporting, so it is
   * cleared here on both paths. Success lowers numFriend by one and resets the relationship to 0.
   */
  private RemoteClient.Callback<Void> unfriendCallback = new RemoteClient.Callback<Void>() {
    @Override
    public void onSuccess(Void aVoid) throws RemoteClient.FriendlyException {
      isReporting = false;
      DebugLog.d(TAG, "Successfully unfriended user");
      if (ProfileFragment.this.isResumed()) {
        profileLoadingIndicator.setVisibility(View.GONE);
        core.profileManager.invalidateProfileInCache(core.currentUser.userId, profileUserId);
        profile.numFriend--;
        profile.relationship = 0;
        profileAdapter.setProfile(profile);
      }
    }

    @Override
    public void onFailure(RemoteClient.Failure e) {
      isReporting = false;
      DebugLog.e(TAG, "Failed to unfriend user: " + e.friendlyMessage);
      if (ProfileFragment.this.isResumed()) {
        profileLoadingIndicator.setVisibility(View.GONE);
        Toast.makeText(getActivity(), e.friendlyMessage, Toast.LENGTH_LONG).show();
      }
    }
  };

  /**
   * Acceptance sets relationship 3, the value onReportAvatar checks before offering Unfriend, and
   * raises numFriend by one.
   */
  private RemoteClient.Callback<FollowerUpdate> acceptRequestCallback = new RemoteClient.Callback<FollowerUpdate>() {
    @Override
    public void onSuccess(FollowerUpdate followerUpdate) throws RemoteClient.FriendlyException {
      DebugLog.d(TAG, "Successfully accepted friend request");
      if (ProfileFragment.this.isResumed()) {
        profileLoadingIndicator.setVisibility(View.GONE);
        core.profileManager.invalidateProfileInCache(core.currentUser.userId, profileUserId);
        profile.relationship = 3;
        profile.numFriend++;
        profileAdapter.setProfile(profile);
      }
    }

    @Override
    public void onFailure(RemoteClient.Failure e) {
      DebugLog.e(TAG, "Failed to accept friend request: " + e.friendlyMessage);
      if (ProfileFragment.this.isResumed()) {
        profileLoadingIndicator.setVisibility(View.GONE);
        Toast.makeText(getActivity(), e.friendlyMessage, Toast.LENGTH_LONG).show();
      }
    }
  };

  /**
   * The two tabs selectTab can show. Any value other than PROFILE, null included, shows the
   * achievements tab.
   */
  public enum ProfileViewTab {
    PROFILE,
    ACHIEVEMENTS
  }

  private ProfileViewTab selectedTab;
  private TextView emptyView;

  /**
   * Leaves selectedTab null, so onCreateView's selectTab shows the achievements tab. profileUserId
   * stays -1 unless a saved bundle restores it.
   */
  public ProfileFragment() {
    this.profileUserId = -1;
  }

  public ProfileFragment(Integer profileUserId) {
    this(profileUserId, ProfileViewTab.PROFILE);
  }

  /**
   * The tab is applied in onCreateView. The user id is saved in onSaveInstanceState, so it
   * survives re-creation.
   */
  public ProfileFragment(Integer profileUserId, ProfileViewTab tab) {
    this.profileUserId = profileUserId;
    this.selectedTab = tab;
  }

  /**
   * Fragment Overrides
   */

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // A plain getInt returns 0 when the key is absent.
    if (savedInstanceState != null) {
      profileUserId = savedInstanceState.getInt("profileUserId");
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_profile, container, false);
    // Reads the id again once the user is logged in, this time defaulting to the current user's id
    // when the key is missing.
    if (savedInstanceState != null && core.isLoggedIn()) {
      profileUserId = savedInstanceState.getInt("profileUserId", core.currentUser.getUserId());
    }

    background = (ImageView)view.findViewById(R.id.iv_background);
    profileLoadingIndicator = (ProgressBar)view.findViewById(R.id.pb_profile_loading_indicator);
    achievementsLoadingIndicator = (ProgressBar)view.findViewById(R.id.pb_achievements_loading_indicator);
    profileContainer = view.findViewById(R.id.rl_profile_list_container);
    achievementsContainer = view.findViewById(R.id.rl_achievements_container);
    profileList = (ListView)view.findViewById(R.id.lv_profile);
    
    achievementView = (AchievementView) view.findViewById(R.id.achievement_profile_view);
    // The achievement view is bound to the same user id as the profile, and only once, at view
    // creation.
    achievementView.setUserId(profileUserId);
    emptyView = (TextView) view.findViewById(R.id.tv_no_achievements);

    // The achievements tab button is the view with id btn_profile, and the profile tab button is
    // btn_wall. The click handlers below follow this pairing.
    achievementButton = (TabButton) view.findViewById(R.id.btn_profile);
    profileButton = (TabButton) view.findViewById(R.id.btn_wall);

    emptyView.setVisibility(View.VISIBLE);

    // Must run after the containers and both buttons are bound, because selectTab changes all
    // four.
    selectTab(this.selectedTab);

    //if viewing your own profile, load your local achievements
    if (core.currentUser.userId == profileUserId) {
      loadAchievements(core.techTree.getRewardAchievements());
      achievementsLoadingIndicator.setVisibility(View.GONE);
    }

    achievementButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        selectTab (ProfileFragment.ProfileViewTab.ACHIEVEMENTS);
        core.mediaManager.playClick();
      }
    });

    profileButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        selectTab (ProfileFragment.ProfileViewTab.PROFILE);
        core.mediaManager.playClick();
      }
    });

    // Loading the default background can run out of memory. In that case the background resource
    // is cleared instead of letting the error crash the view.
    try {
      background.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.default_bg));
    } catch (OutOfMemoryError e) {
      background.setBackgroundResource(0);
    }

    // On API 26 and later, the list and all its descendants are kept out of autofill.
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      profileList.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
    }

    return view;
  }

  /**
   * Shows one container and disables the button of the tab already shown, so only the other tab
   * can be clicked.
   */
  private void selectTab(ProfileViewTab tab) {
    if (tab == ProfileViewTab.PROFILE) {
      achievementsContainer.setVisibility(View.GONE);
      profileContainer.setVisibility(View.VISIBLE);

      achievementButton.setEnabled(true);
      profileButton.setEnabled(false);

    } else {
      achievementsContainer.setVisibility(View.VISIBLE);
      profileContainer.setVisibility(View.GONE);

      achievementButton.setEnabled(false);
      profileButton.setEnabled(true);

    }
  }

  /**
   * Does nothing when no user is logged in, so the profile is never requested. Each call makes a
   * fresh adapter with an empty comment list and starts the profile to comments chain again.
   */
  @Override
  public void onLoadView() {
    if (core.isLoggedIn()) {
      profileAdapter = new ProfileAdapter(getActivity(), new ArrayList<Comment>(), profileUserId, this);
      profileList.setAdapter(profileAdapter);
      profileList.setVerticalScrollBarEnabled(false);
      profileList.setDividerHeight(0);
      profileList.setSelector(R.drawable.selector_chat_cell);

      core.profileManager.getProfile(core.currentUser.userId, profileUserId, false, getProfileCallback);
      // Registers this fragment for item and gift updates keyed by profileUserId. onDestroy
      // removes it with the same id, so that id must not change between the two calls.
      core.itemManager.addItemListener(profileUserId, this);
    }
  }

  @Override
  public void onDestroy() {
    // Removal is skipped when itemManager is null.
    if (core.itemManager != null) {
      core.itemManager.removeItemListener(profileUserId, this);
    }
    super.onDestroy();
  }

  @Override
  public void onSaveInstanceState(Bundle saveState) {
    if (saveState == null) {
      saveState = new Bundle();
    }
    // Stored under the key that onCreate and onCreateView read back.
    saveState.putInt("profileUserId", profileUserId);
    super.onSaveInstanceState(saveState);
  }

  /**
   * ProfileAdapterDelegate Overrides
   */

  @Override
  public void onChangeAvatar() {
    //Open up an intent to let the user select an avatar
    Intent intent = new Intent();
    // Lets the user pick any image type. The result comes back to onActivityResult under
    // SELECT_PICTURE.
    intent.setType("image/*");
    intent.setAction(Intent.ACTION_GET_CONTENT);
    startActivityForResult(intent, SELECT_PICTURE);
  }

  /**
   * Builds the menu from conditions, with the labels in the same order as actions, so the clicked
   * index i maps back to its action. For example, a moderator viewing a reportable friend who is
   * not blocked gets UNFRIEND, REPORT_PHOTO, REPORT_PLAYER, BLOCK, DISABLE_IMAGE_UPLOAD,
   * DISABLE_MESSAGING, and tapping index 3 sends a block.
   */
  @Override
  public void onReportAvatar(final int userId, String userName) {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    final List<ReportAction> actions = new ArrayList<>();
    // Reads profile directly, so this expects getProfileCallback to have stored a profile already.
    if (profile.relationship == 3) {
      actions.add(ReportAction.UNFRIEND);
    }
    // The report options are hidden while another report or unfriend is still pending.
    if (core.profileManager.canReportUser(userId) && !isReporting) {
      actions.add(ReportAction.REPORT_PHOTO);
      actions.add(ReportAction.REPORT_PLAYER);
    }
    // Exactly one of BLOCK and UNBLOCK is always added, so the menu is never empty.
    if (profile.commentsBlocked) {
      actions.add (ReportAction.UNBLOCK);
    } else {
      actions.add (ReportAction.BLOCK);
    }
    if (core.isModerator) {
      actions.add(ReportAction.DISABLE_IMAGE_UPLOAD);
      actions.add(ReportAction.DISABLE_MESSAGING);
    }
    List<CharSequence> actionStrings = new ArrayList<>();
    for (ReportAction action : actions) {
      actionStrings.add(action.getText());
    }
    builder.setItems(actionStrings.toArray(new String[actionStrings.size()]), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialogInterface, int i) {
        ReportAction action = actions.get(i);
        switch (action) {
        case REPORT_PHOTO:
          confirmReportPhoto(userId);
          break;
        case REPORT_PLAYER:
          confirmReportUser(userId);
          break;
        case UNFRIEND:
          confirmUnfriend(userId);
          break;
        case DISABLE_IMAGE_UPLOAD:
          showModeratorDialog(userId, ModeratorManager.ModeratorBehavior.DISABLE_UPLOAD_IMAGE);
          break;
        case DISABLE_MESSAGING:
          showModeratorDialog(userId, ModeratorManager.ModeratorBehavior.DISABLE_MESSAGING);
          break;
        case BLOCK:
        // Both actions send the inverse of the current commentsBlocked as the new state.
        // blockCallback then flips the local flag to match.
        case UNBLOCK:
          profileLoadingIndicator.setVisibility(View.VISIBLE);
          core.profileManager.blockUser(userId, !profile.commentsBlocked, blockCallback);
          break;
        }
      }
    }).show();
  }

  @Override
  public void onReportWallPost(final int profileUserId, int fromUserId, int wallPostId) {
    if (core.profileManager.canReportUser(fromUserId)) {
      confirmReportWallPost(profileUserId, fromUserId, wallPostId);
    }
  }

  /**
   * The confirm dialogs below share one pattern. Yes sends the request and shows the spinner, and
   * Cancel has a null listener, so it only dismisses.
   */
  private void confirmReportWallPost(final int profileUserId, final int fromUserId, final int id) {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle("Report Wall Post?")
      .setMessage ("Are you sure you want to report this wall post as inappropriate?");
    builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        isReporting = true;
        profileLoadingIndicator.setVisibility(View.VISIBLE);
        core.profileManager.reportWallPost(profileUserId, fromUserId, id, reportWallPostCallback);
      }
    });
    builder.setNegativeButton(android.R.string.cancel, null);
    builder.show();
  }

  private void confirmReportPhoto(final int userId) {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle("Report Photo?")
      .setMessage ("Are you sure you want to report this player's photo?");
    builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        isReporting = true;
        profileLoadingIndicator.setVisibility(View.VISIBLE);
        core.profileManager.reportPhoto(userId, reportAvatarCallback);
        // Right after the report is sent, the bundled avatar_1 drawable is written into the avatar
        // cache for this user. The reported photo is replaced locally without waiting for the
        // server's answer.
        Bitmap bitmap = ((BitmapDrawable) getActivity().getApplicationContext().getResources().getDrawable(R.drawable.avatar_1)).getBitmap();
        core.avatarManager.writeAvatarToCache(userId, bitmap);
      }
    });
    builder.setNegativeButton(android.R.string.cancel, null);
    builder.show();
  }

  private void confirmUnfriend(final int userId) {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle("Unfriend Player?")
      .setMessage ("Are you sure you want to unfriend this player?");
    builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // Reuses isReporting for unfriending, which also hides the report options until
        // unfriendCallback clears the flag.
        isReporting = true;
        profileLoadingIndicator.setVisibility(View.VISIBLE);
        core.relationshipManager.unfriendUser(userId, unfriendCallback);
      }
    });
    builder.setNegativeButton(android.R.string.cancel, null);
    builder.show();
  }

  private void confirmReportUser(final int userId) {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle("Report Player?")
      .setMessage ("Are you sure you want to report this player?");
    builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // A null behavior makes showModeratorDialog use its fixed local reasons. When sent, it
        // lands in onSendModeratorAction's reportUser branch.
        showModeratorDialog(userId, null);
      }
    });
    builder.setNegativeButton(android.R.string.cancel, null);
    builder.show();
  }

  /**
   * A null behavior files a user report. DISABLE_MESSAGING and DISABLE_UPLOAD_IMAGE call the
   * moderator endpoints. These inline callbacks use getActivity without checking isResumed.
   */
  @Override
  public void onSendModeratorAction(int userId, String comment, ModeratorManager.ModeratorBehavior behavior) {
    Log.i(TAG, "Send moderator action to " + userId + ": " + comment);
    profileLoadingIndicator.setVisibility(View.VISIBLE);
    if (behavior != null) {
      if (behavior == ModeratorManager.ModeratorBehavior.DISABLE_MESSAGING) {
        core.moderatorManager.disableMessaging(userId, comment, new RemoteClient.Callback<Void>() {
          @Override
          public void onSuccess(Void aVoid) throws RemoteClient.FriendlyException {
            profileLoadingIndicator.setVisibility(View.GONE);
            Toast.makeText(getActivity(), "Messaging disabled.", Toast.LENGTH_LONG).show();
          }

          @Override
          public void onFailure(RemoteClient.Failure e) {
            profileLoadingIndicator.setVisibility(View.GONE);
            Toast.makeText(getActivity(), e.friendlyMessage, Toast.LENGTH_LONG).show();
          }
        });
      } else if (behavior == ModeratorManager.ModeratorBehavior.DISABLE_UPLOAD_IMAGE) {
        core.moderatorManager.disableUploadImage(userId, comment, new RemoteClient.Callback<Void>() {
          @Override
          public void onSuccess(Void aVoid) throws RemoteClient.FriendlyException {
            profileLoadingIndicator.setVisibility(View.GONE);
            Toast.makeText(getActivity(), "Image uploading disabled.", Toast.LENGTH_LONG).show();
          }

          @Override
          public void onFailure(RemoteClient.Failure failure) {
            profileLoadingIndicator.setVisibility(View.GONE);
            Toast.makeText(getActivity(), failure.friendlyMessage, Toast.LENGTH_LONG).show();
          }
        });
      }
    } else {
      // Set before the request so the report options stay hidden until either callback clears the
      // flag.
      isReporting = true;
      core.profileManager.reportUser(userId, comment, new RemoteClient.Callback<Void>() {
        @Override
        public void onSuccess(Void aVoid) throws RemoteClient.FriendlyException {
          isReporting = false;
          profileLoadingIndicator.setVisibility(View.GONE);
          Toast.makeText(getActivity(), "User Reported", Toast.LENGTH_LONG).show();
        }

        @Override
        public void onFailure(RemoteClient.Failure failure) {
          isReporting = false;
          profileLoadingIndicator.setVisibility(View.GONE);
          Toast.makeText(getActivity(), failure.friendlyMessage, Toast.LENGTH_LONG).show();
        }
      });
    }
  }

  @Override
  public void onCustomButton(int userId, ModeratorManager.ModeratorBehavior behavior) {
    // Passes this fragment as the listener, so the custom reason dialog also finishes through
    // onSendModeratorAction.
    final CustomReasonDialog dialog = new CustomReasonDialog(behavior, userId, this);
    dialog.show(getActivity().getSupportFragmentManager(), "CustomReasonDialog");
  }

  /**
   * Moderator actions fetch their quick messages from the server before showing the dialog, with
   * the spinner up during the fetch. A plain report, with null behavior, shows a fixed local list
   * at once.
   */
  private void showModeratorDialog(final int userId, final ModeratorManager.ModeratorBehavior behavior) {
    profileLoadingIndicator.setVisibility(View.VISIBLE);
    if (behavior != null) {
      core.moderatorManager.getQuickMessages(behavior, new RemoteClient.Callback<ImmutableMap<String, String>>() {
        @Override
        public void onSuccess(ImmutableMap<String, String> reasons) throws RemoteClient.FriendlyException {
          profileLoadingIndicator.setVisibility(View.GONE);
          final ModeratorDialog dialog = new ModeratorDialog(reasons, behavior, userId, ProfileFragment.this);
          dialog.show(getActivity().getSupportFragmentManager(), "ModeratorDialog");
        }

        @Override
        public void onFailure(RemoteClient.Failure failure) {
          profileLoadingIndicator.setVisibility(View.GONE);
          Toast.makeText(getActivity(), failure.friendlyMessage, Toast.LENGTH_LONG).show();
        }
      });
    } else {
      profileLoadingIndicator.setVisibility(View.GONE);
      // Each reason is its own key and value. Its order comes from the HashMap's iteration order,
      // which ImmutableMap.copyOf keeps.
      Map<String, String> map = new HashMap<>();
      map.put("Harassing Users", "Harassing Users");
      map.put("Indecent Conduct", "Indecent Conduct");
      map.put("Posting of Personal Info", "Posting of Personal Info");
      map.put("Spam", "Spam");
      final ModeratorDialog dialog = new ModeratorDialog(ImmutableMap.copyOf(map), behavior, userId, ProfileFragment.this);
      dialog.show(getActivity().getSupportFragmentManager(), "ModeratorDialog");
    }
  }

  @Override
  public void onJoinGame(int gameId, int subGameId, int tableId) {
    // Joins the game only when the host activity is MainActivity. Otherwise the tap is ignored.
    if (getActivity() instanceof MainActivity) {
      ((MainActivity)getActivity()).joinGame(GameActivity.createActivity(gameId, subGameId, tableId));
    }
  }

  @Override
  public void onSendRequest() {
    profileLoadingIndicator.setVisibility(View.VISIBLE);
    // Every relationship action targets profileUserId, the profile being shown, and shows the
    // spinner until its callback runs.
    core.relationshipManager.sendFriendRequest(profileUserId, sendRequestCallback);
  }

  @Override
  public void onCancelRequest() {
    profileLoadingIndicator.setVisibility(View.VISIBLE);
    core.relationshipManager.cancelFriendRequest(profileUserId, cancelRequestCallback);
  }

  @Override
  public void onUnfriend() {
    profileLoadingIndicator.setVisibility(View.VISIBLE);
    core.relationshipManager.unfriendUser(profileUserId, unfriendCallback);
  }

  @Override
  public void onSendMessage() {
    ((MainActivity)getActivity()).showConversation(profileUserId);
  }

  @Override
  public void onAcceptRequest() {
    profileLoadingIndicator.setVisibility(View.VISIBLE);
    // Accepting also goes through sendFriendRequest, but with acceptRequestCallback, so success
    // sets relationship 3 instead of 1.
    core.relationshipManager.sendFriendRequest(profileUserId, acceptRequestCallback);
  }

  @Override
  public void onPostToWall(int profileId, String displayName) {
    if (getActivity() instanceof MainActivity) {
      // Only a post to the profile being shown gets a listener that appends the new comment to
      // this wall, and only when resumed. Posts to any other id pass a null listener.
      if (profileId == profileUserId) {
        ((MainActivity)getActivity()).showWallPostInput(profileId, displayName, new WallPostFragment.WallPostListener() {
          @Override
          public void onPostSucceeded(Comment comment) {
            if (ProfileFragment.this.isResumed()) {
              profileAdapter.add (comment);
            }
          }
        });
      } else {
        ((MainActivity)getActivity()).showWallPostInput(profileId, displayName, null);
      }
    }
  }

  @Override
  public void onShowItemDialog(int userId, String displayName) {
    // Shows the item dialog for the given user through Utility.showDialog.
    Utility.showDialog(new ItemsDialog(getActivity(), userId, displayName), getActivity());
  }

  /**
   * Adjusts the loaded profile for a gift. On your own profile, the item's pointsCost and cost are
   * subtracted, and items of type 1 add balanceGift. Example: own profile, cost 100, pointsCost 0,
   * type 1, balanceGift 500 gives balance minus 100 plus 500, a net gain of 400, and a redraw.
   */
  @Override
  public void onGiftUpdated(int fromUserId, Gift giftObject) {
    Item item = core.techTree.getItem(giftObject.id);
    // The cache is invalidated before the early return, so even an unknown item or an unloaded
    // profile forces a later refetch.
    core.profileManager.invalidateProfileInCache(core.currentUser.userId, profileUserId);
    if (item == null || profile == null) {
      return;
    }
    boolean shouldRenderProfile = false;
    if (profileUserId == core.currentUser.userId) {
      core.profileManager.invalidateProfileInCache(core.currentUser.userId, profileUserId);
      profile.profileBankAccount.points -= item.pointsCost;
      profile.profileBankAccount.balance -= item.cost;
      // A redraw is needed only when something was actually deducted.
      if (item.pointsCost != 0 || item.cost != 0) {
        shouldRenderProfile = true;
      }
    }
    if (item.type == 1) {
      core.profileManager.invalidateProfileInCache(core.currentUser.userId, profileUserId);
      profile.profileBankAccount.balance += item.balanceGift;
      shouldRenderProfile = true;
    }
    if (shouldRenderProfile && this.isResumed()) {
      // Posts the redraw to the UI thread, so notifyDataSetChanged runs there whatever thread
      // called this listener.
      getActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          profileAdapter.notifyDataSetChanged();
        }
      });
    }
  }

  @Override
  public void onChangeUsername(String oldUsername, String newUsername) {
    // A null or empty name is rejected with a toast and no request is sent.
    if (newUsername == null || newUsername.isEmpty()) {
      if (this.isResumed()) {
        Toast.makeText(getActivity(), "Username cannot be empty.", Toast.LENGTH_LONG).show();
      }
    } else {
      // Case where there is no change in display name
      if (oldUsername.equals(newUsername)) {
        // An unchanged name only redraws the adapter, with no request.
        profileAdapter.notifyDataSetChanged();
      } else {
        profileLoadingIndicator.setVisibility(View.VISIBLE);
        core.profileManager.updateProfile(newUsername, null, null, new RemoteClient.Callback<LoginUser>() {
          @Override
          public void onSuccess(LoginUser loginUser) throws RemoteClient.FriendlyException {
            DebugLog.d(TAG, "Successfully updated username: " + loginUser.toString());
            if (ProfileFragment.this.isResumed()) {
              profileLoadingIndicator.setVisibility(View.GONE);
              core.profileManager.invalidateProfileInCache(core.currentUser.userId, profileUserId);
              // The stored name comes from the server's reply, not from newUsername.
              profile.username = loginUser.username;
              profileAdapter.notifyDataSetChanged();
              // Keeps the session's current user in step with the name the server returned.
              core.currentUser.updateFrom(loginUser);
            }
          }

          @Override
          public void onFailure(RemoteClient.Failure e) {
            DebugLog.e(TAG, "Failed to update username: " + e.friendlyMessage);
            if (ProfileFragment.this.isResumed()) {
              profileLoadingIndicator.setVisibility(View.GONE);
              Toast.makeText(getActivity(), e.friendlyMessage, Toast.LENGTH_LONG).show();
            }
          }
        });
      }
    }
  }

  @Override
  public void onChangeStatus(String oldStatus, String newStatus) {
    // Case where there is no change in status
    if ((oldStatus == null && newStatus == null) || (oldStatus != null && oldStatus.equals(newStatus))) {
      profileAdapter.notifyDataSetChanged();
    } else {
      profileLoadingIndicator.setVisibility(View.VISIBLE);
      core.profileManager.updateStatusMessage(newStatus, new RemoteClient.Callback<String>() {
        @Override
        public void onSuccess(String status) throws RemoteClient.FriendlyException {
          DebugLog.d(TAG, "Successfully updated status: " + status);
          if (ProfileFragment.this.isResumed()) {
            profileLoadingIndicator.setVisibility(View.GONE);
            core.profileManager.invalidateProfileInCache(core.currentUser.userId, profileUserId);
            // Stores the status the server returned rather than newStatus.
            profile.statusMessage = status;
            profileAdapter.notifyDataSetChanged();
          }
        }

        @Override
        public void onFailure(RemoteClient.Failure e) {
          DebugLog.e(TAG, "Failed to update status: " + e.friendlyMessage);
          if (ProfileFragment.this.isResumed()) {
            profileLoadingIndicator.setVisibility(View.GONE);
            Toast.makeText(getActivity(), e.friendlyMessage, Toast.LENGTH_LONG).show();
          }
        }
      });
    }
  }

  @Override
  public void onGiftCommentCreated(Comment comment) {
    // Appends the gift comment to the wall list as it is.
    profileAdapter.add(comment);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Acts only on an OK picker result carrying a URI. The DATA column then picks one of three
    // routes: a local path is decoded and uploaded now, an http or https path is downloaded by
    // AvatarDownloadTask, and anything else is downloaded by the task from the picked URI.
    if (requestCode == SELECT_PICTURE && resultCode == Activity.RESULT_OK && data != null) {
      if (data.getData() != null) {
        Cursor cursor = null;
        Uri contentUri = null;
        try {
          Uri uri = data.getData();
          contentUri = uri;
          // Column 0 is MediaStore DATA, read as a file path. Column 1 is DISPLAY_NAME.
          String[] filePathColumn = {MediaStore.Images.Media.DATA, OpenableColumns.DISPLAY_NAME};
          cursor = getActivity().getContentResolver().query(uri, filePathColumn, null, null, null);
          // When the cursor is null or has no rows, contentUri keeps the picked URI, so the task
          // copies it through the content resolver.
          if (cursor != null && cursor.moveToFirst()) {
            String contentPath = cursor.getString (0);
            // With no file path, contentUri normally keeps the picked URI, and the task below
            // downloads it.
            if (contentPath == null || contentPath.isEmpty()) {
              int columnIndex = cursor.getColumnIndex(filePathColumn[1]);
              // Remote file - first download the file
              if (columnIndex < -1) {
                contentUri = null;
              }
            } else if (contentPath.startsWith("https://") || contentPath.startsWith("http://")) {
              // A path that is a web address replaces the picked URI, so the task opens it with
              // java.net.URL.
              contentUri = Uri.parse (contentPath);
            } else {
              // upload the image immediately
              profileLoadingIndicator.setVisibility(View.VISIBLE);
              // A local path is decoded on the UI thread and uploaded at once, without the
              // temp-file copy.
              Bitmap bm = BitmapUtils.decodeFile(contentPath, 300, 300);
              if (bm != null) {
                core.profileManager.uploadAvatar(bm, uploadAvatarCallback);
              } else {
                uploadAvatarCallback.onFailure(new RemoteClient.Failure("Failed to fetch remote image."));
              }
              // Cleared so the download task below is not started as well.
              contentUri = null;
            }
          }
          if (contentUri != null) {
            new AvatarDownloadTask().execute(contentUri);
          }
        } catch (Exception e) {
          Toast.makeText(getActivity(), "Unable to upload photo", Toast.LENGTH_LONG).show();
        } finally {
          if (cursor != null) {
            cursor.close();
          }
        }
      }

    }
  }

  /**
   * An empty list leaves achievementView unchanged. The list itself must not be null, because size
   * is called on it.
   */
  private void loadAchievements(List<RewardAchievement> achievements) {
    if (achievements.size() != 0) {
      achievementView.addAchievements(achievements);
    }
  }
}
