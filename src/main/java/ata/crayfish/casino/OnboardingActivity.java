/*
 * Runs the onboarding screen where a new player picks a display name and an avatar before reaching
 * MainActivity. onCreate fills the screen either from the logged-in account, with the name from a
 * Graph "me" request and the picture from the avatar manager, or with one of four bundled avatars
 * picked at random. Choosing a gallery image goes through onActivityResult, which decodes a local
 * path directly or first copies a remote or content image to a temp file with AvatarDownloadTask,
 * then uploads it. The avatarUploading and continueHit flags let a Continue press made during an
 * upload be replayed by uploadAvatarCallback. A successful profile update stores the user and
 * opens MainActivity, passing any referrer along.
 */
package ata.crayfish.casino;

import android.content.Intent;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import ata.common.widget.CustomFontButton;
import ata.core.clients.RemoteClient;
import ata.core.meta.Model;
import ata.core.meta.ModelException;
import ata.core.task.AsyncTask;
import ata.core.util.DebugLog;
import ata.crayfish.BaseActivity;
import ata.crayfish.casino.models.FacebookReferrer;
import ata.crayfish.casino.utility.BitmapUtils;
import ata.crayfish.casino.widgets.CrayfishMessageDialog;
import ata.crayfish.models.LoginUser;
import ata.crayfish.models.UploadHandle;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;

import itembox.crayfish.x.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.MalformedInputException;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class OnboardingActivity extends BaseActivity {
    private final static String TAG = OnboardingActivity.class.getCanonicalName();

    private ImageView background;
    private ProgressBar loadingIndicator;

    private EditText usernameEditText;
    private ImageView avatarImage;
    private CustomFontButton continueButton;

    /**
     * Resource id of the bundled avatar. It is set only when no account image is used, and
     * getBundledAvatarId turns it into the number sent with avatar type 0.
     */
    private int avatarId;
    /**
     * Read from the facebook_logged_in extra. It decides which avatar is shown first and which
     * avatar type updateProfile sends when no upload has finished.
     */
    private boolean useFacebookImage;
    /**
     * Parsed from the referred_by extra and written back as JSON into the MainActivity intent. It
     * stays null if the extra is absent or fails to parse.
     */
    private FacebookReferrer referrer;

    /**
     * True between onResume and onPause. Delayed and asynchronous callbacks check it before
     * touching the UI.
     */
    private boolean isActivityShowing;
    private CasinoApplication core;

    /**
     * Request code that onActivityResult matches to recognise the picker's result.
     */
    private final int SELECT_PICTURE = 1;
    /**
     * avatarUploading is true while an image is being copied or uploaded. continueHit records a
     * Continue press made during that time, so uploadAvatarCallback can submit the profile once
     * the upload succeeds.
     */
    private boolean avatarUploading = false;
    private boolean continueHit = false;
    /**
     * Server file id from a finished upload. Once it is set, updateProfile sends it with avatar
     * type 3 in place of the bundled or account avatar.
     */
    private Long avatarFileId = null;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding);

        core = CasinoApplication.sharedApplication;

        core.metricsManager.enableOneShotEvents();
        core.metricsManager.pingEventOnce(R.string.metrics_progress_onboarding_start);

        background = (ImageView) findViewById(R.id.iv_background);
        loadingIndicator = (ProgressBar) findViewById(R.id.pb_loading_indicator);
        usernameEditText = (EditText) findViewById(R.id.et_username);
        avatarImage = (ImageView) findViewById(R.id.iv_avatar);
        continueButton = (CustomFontButton) findViewById(R.id.btn_continue);

        final Intent intent = getIntent();
        useFacebookImage = intent.getBooleanExtra("facebook_logged_in", false);

        // A malformed referred_by value is only logged. referrer stays null and onboarding
        // continues without it.
        if (getIntent().hasExtra("referred_by")) {
            try {
                referrer = Model.create(FacebookReferrer.class, new JSONObject(getIntent().getStringExtra("referred_by")));
            } catch (ModelException e) {
                DebugLog.e(TAG, "Caught Exception: " + e.toString());
            } catch (JSONException e) {
                DebugLog.e(TAG, "Caught Exception: " + e.toString());
            }
        }

        // If decoding the large background runs out of memory, the background resource is cleared
        // and the screen goes on without it.
        try {
            background.setImageDrawable(getResources().getDrawable(R.drawable.onboarding_bg));
        } catch (OutOfMemoryError e) {
            background.setBackgroundResource(0);
        }

        loadingIndicator.setVisibility(View.GONE);

        if (useFacebookImage) {
            int userId= core.currentUser.userId;
            core.avatarManager.getAvatarImage(getResources(), userId, true, false, false, avatarImage);

            // Filling in the name needs a token that has not expired. Without one the field stays
            // empty and the user types a name.
            AccessToken accessToken = AccessToken.getCurrentAccessToken();
            boolean isLoggedIn = accessToken != null && !accessToken.isExpired();

            if (isLoggedIn) {
                // The request runs asynchronously. On success its first_name fills the username
                // field, and an error or a missing field leaves the field unchanged.
                GraphRequest request = GraphRequest.newMeRequest(
                    accessToken,
                    new GraphRequest.GraphJSONObjectCallback() {
                        @Override
                        public void onCompleted(JSONObject object, GraphResponse response) {
                            if (response.getError() != null) {
                                System.out.println("ERROR");
                            } else {
                                System.out.println("Success");
                                try {
                                    String jsonResult = object.getString("first_name");
                                    usernameEditText.setText(jsonResult);
                                } catch (JSONException e) {

                                }
                            }
                        }
                    });
                request.executeAsync();
            }
        } else {
            // nextInt(4) yields 0 to 3, so each case maps to one drawable. For example, 2 picks
            // avatar_3, which getBundledAvatarId later sends as 3.
            avatarId = R.drawable.avatar_1;
            final Random random = new Random();
            switch(random.nextInt(4)) {
                case 0:
                    avatarId = R.drawable.avatar_1;
                    break;
                case 1:
                    avatarId = R.drawable.avatar_2;
                    break;
                case 2:
                    avatarId = R.drawable.avatar_3;
                    break;
                case 3:
                    avatarId = R.drawable.avatar_4;
                    break;
            }
            avatarImage.setImageResource(avatarId);
        }

        avatarImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeAvatar();
            }
        });

        usernameEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                core.metricsManager.pingEventOnce(R.string.metrics_progress_onboarding_touch_username);
            }
        });

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling the button for 1000 ms blocks double submits from rapid taps. The
                // re-enable is skipped if the activity has paused in the meantime.
                continueButton.setEnabled(false);
                submit();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isActivityShowing) continueButton.setEnabled(true);
                    }
                }, 1000);
            }
        });
    }

    /**
     * Checks the trimmed name, shows the spinner, then either defers the submit while an upload
     * runs or updates the profile. A name of only spaces trims to empty and only shows a toast.
     */
    private void submit() {
        final String username = usernameEditText.getText().toString().trim();

        if (username.isEmpty()) {
            Toast.makeText(OnboardingActivity.this, "Invalid Username", Toast.LENGTH_LONG).show();
        } else {
            loadingIndicator.setVisibility(View.VISIBLE);

            // While an upload runs, the press is only recorded and the spinner stays visible.
            // uploadAvatarCallback finishes the submit when the upload succeeds.
            if (avatarUploading) {
                continueHit = true;
            } else {
                // With no profile manager, loginUser runs first and updateProfile follows in its
                // success callback. On failure the spinner is hidden and an error dialog is shown.
                if (core.profileManager == null) {
                    loginUser(new RemoteClient.Callback<JSONObject>() {
                        @Override
                        public void onSuccess(JSONObject result) throws RemoteClient.FriendlyException {
                            updateProfile(username);
                        }

                        @Override
                        public void onFailure(RemoteClient.Failure failure) {
                            loadingIndicator.setVisibility(View.GONE);
                            new CrayfishMessageDialog(OnboardingActivity.this, "Oops!", "The app is in an illegal state. Please close it completely and retry.", "Okay").show();
                        }
                    });
                } else {
                    updateProfile(username);
                }
            }
        }
    }

    /**
     * Chooses the avatar argument in priority order: an uploaded file id with type 3, else the
     * account image with type 1 and no id, else the bundled avatar with type 0 and an id from 1 to
     * 4. Every path reports to updateProfileCallback.
     */
    private void updateProfile(String username) {
        if (avatarFileId != null) {
            core.profileManager.updateProfile(username, Integer.valueOf(3), avatarFileId, updateProfileCallback);
        } else {
            if (useFacebookImage) {
                core.profileManager.updateProfile(username, Integer.valueOf(1), null, updateProfileCallback);
            } else {
                core.profileManager.updateProfile(username, Integer.valueOf(0), getBundledAvatarId(avatarId), updateProfileCallback);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isActivityShowing = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isActivityShowing = false;
    }

    /**
     * Opens any app that can return an image. The result comes back to onActivityResult under
     * SELECT_PICTURE.
     */
    private void changeAvatar() {
        core.metricsManager.pingEvent(R.string.metrics_progress_onboarding_touch_profile);
        final Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intent, SELECT_PICTURE);
    }

    /**
     * Turns the picked URI into a decodable image. A local DATA path is decoded directly. An http
     * or https DATA path, a row with no DATA path but a DISPLAY_NAME column, or a URI the resolver
     * cannot query is copied by AvatarDownloadTask first.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == SELECT_PICTURE) {
            if (resultCode == RESULT_OK) {
                // A new pick clears any pending Continue press, so it cannot be submitted together
                // with the new image.
                continueHit = false;
                final Uri selectedImageUri = intent.getData();
                if (selectedImageUri != null && selectedImageUri.toString().length() != 0) {
                    final String selectedImagePath;
                    final String[] filePathColumn = {
                        MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME
                    };

                    final Cursor cursor = getContentResolver().query(selectedImageUri, filePathColumn, null, null, null);

                    if (cursor != null) {
                        // If the cursor has no rows, getString throws
                        // CursorIndexOutOfBoundsException, and the catch below shows a dialog.
                        cursor.moveToFirst();
                        try {
                            selectedImagePath = cursor.getString(cursor.getColumnIndex(filePathColumn[0]));

                            if (selectedImagePath != null && !selectedImagePath.isEmpty()) {
                                if (selectedImagePath.startsWith("https://") || selectedImagePath.startsWith("http://")) {

                                    new AvatarDownloadTask().execute(Uri.parse(selectedImagePath));
                                    avatarUploading = true;
                                } else {
                                    try {
                                        onAvatarSelected(selectedImagePath);
                                    } catch (NullPointerException e) {
                                        new CrayfishMessageDialog(OnboardingActivity.this, "Oops!", "The app is in an illegal state. Please close it completely and retry.", "Okay").show();
                                    }
                                }
                            } else if (cursor.getColumnIndex(filePathColumn[1]) != -1) {
                                // A row without a DATA path but with a DISPLAY_NAME column is read
                                // through the original content URI.
                                new AvatarDownloadTask().execute(selectedImageUri);
                                avatarUploading = true;
                            }
                        } catch (CursorIndexOutOfBoundsException e) {
                            new CrayfishMessageDialog(OnboardingActivity.this, "Can't Fetch Image", "Please Try Selecting Another Photo.", "Okay").show();
                        } finally {
                            // Closed on every path, including the dialog case.
                            cursor.close();
                        }
                    } else {
                        // A null cursor means the URI could not be queried, so the raw URI is
                        // streamed.
                        new AvatarDownloadTask().execute(selectedImageUri);
                        avatarUploading = true;
                    }
                } else {
                    // Reached when the URI is null or empty.
                    DebugLog.e(TAG, "Unable to decode image.");
                    new CrayfishMessageDialog(OnboardingActivity.this, "Can't Upload Image", "Please Try Selecting Another Photo.", "Okay").show();
                }
            }
        }
    }

    /**
     * Called from onActivityResult and from AvatarDownloadTask.onPostExecute. BitmapUtils decodes
     * the file with 300 by 300 as arguments, and the UI work is wrapped in runOnUiThread. A null
     * decode resets both flags, hides the spinner and asks for another photo, which drops any
     * deferred Continue.
     */
    private void onAvatarSelected(final String selectedImagePath) {
        final Bitmap decodedAvatar = BitmapUtils.decodeFile(selectedImagePath, 300, 300);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (decodedAvatar != null) {
                    final Bitmap circledImage = core.profileManager.uploadAvatar(decodedAvatar, uploadAvatarCallback);
                    avatarImage.setImageBitmap(circledImage);

                    // Stays true until uploadAvatarCallback clears it.
                    avatarUploading = true;
                } else {
                    avatarUploading = false;
                    continueHit = false;
                    loadingIndicator.setVisibility(View.GONE);
                    new CrayfishMessageDialog(OnboardingActivity.this, "Can't Upload Photo", "Please Try Selecting Another Photo.", "Okay").show();
                }
            }
        });
    }

    private class AvatarDownloadTask extends AsyncTask<Uri, Long, Boolean> {
        String filePath = CasinoApplication.sharedApplication.getApplicationInfo().dataDir + "/tempAvatar";

        @Override
        protected Boolean doInBackground(Uri... uris) {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

            InputStream input = null;
            OutputStream output = null;
            boolean success = false;

            try {
                final Uri uri = uris[0];

                if (uri.toString().startsWith("content://")) {
                    final InputStream inputStream = getContentResolver().openInputStream(uri);
                    input = inputStream;
                } else {
                    input = new URL(uri.toString()).openStream();
                }

                final File file = new File(filePath);
                // The previous copy is deleted first. If it cannot be removed, the IOException
                // skips the copy and the task reports failure.
                if (file.exists() && !file.delete()) {
                    throw new IOException("Failed to remove old asset zip.");
                }

                output = new FileOutputStream(file);

                // Copies in chunks of 1024 bytes until read returns -1 at the end of the stream.
                byte data[] = new byte[1024];
                int count;
                while ((count = input.read(data)) != -1) {
                    output.write(data, 0, count);
                }
                output.flush();
                output.close();
                input.close();
                // success is set only after both streams have closed without error, so any
                // IOException leaves it false.
                success = true;
            } catch (MalformedInputException e) {
                DebugLog.e(TAG, e.toString());
            } catch (IOException e) {
                DebugLog.e(TAG, e.toString());
            } finally {
                // Closes the streams on the exception path too. Closing an already closed stream
                // has no effect under the Closeable contract.
                try {
                    if (input != null) {
                        input.close();
                    }
                    if (output != null) {
                        output.close();
                    }
                } catch (IOException e) {
                    DebugLog.e(TAG, e.getMessage());
                }
            }

            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (success) {
                if (core.profileManager == null) {
                    loginUser(new RemoteClient.Callback<JSONObject>() {
                        @Override
                        public void onSuccess(JSONObject result) throws RemoteClient.FriendlyException {
                            onAvatarSelected(filePath);
                        }

                        @Override
                        public void onFailure(RemoteClient.Failure failure) {
                            avatarUploading = false;
                            new CrayfishMessageDialog(OnboardingActivity.this, "Can't Upload Photo", "Oops.. Some error occurred. Please try again later.", "Okay").show();
                        }
                    });
                } else {
                    onAvatarSelected(filePath);
                }
            } else {
                // A failed copy resets both flags and hides the spinner, which drops any deferred
                // Continue.
                avatarUploading = false;
                continueHit = false;
                loadingIndicator.setVisibility(View.GONE);
                DebugLog.e(TAG, "Unable to download remote image.");
                new CrayfishMessageDialog(OnboardingActivity.this, "Can't Fetch Remote Image", "Please Try Selecting Another Photo.", "Okay").show();
            }
        }
    }

    /**
     * Maps a bundled drawable id to the number sent with avatar type 0. For example, avatar_3
     * becomes 3, and any other id falls back to 1.
     */
    private Long getBundledAvatarId(int resId) {
        switch (resId) {
            case R.drawable.avatar_1:
                return 1L;
            case R.drawable.avatar_2:
                return 2L;
            case R.drawable.avatar_3:
                return 3L;
            case R.drawable.avatar_4:
                return 4L;
            default:
                return 1l;
        }
    }

    /**
     * Starts MainActivity with the referrer as JSON under referred_by, then finishes this screen
     * so Back does not return to onboarding. If serializing fails, it is only logged and the
     * intent goes without a referrer. The spinner is hidden by a runnable posted for 4000 ms
     * later.
     */
    private void launchMainActivity() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadingIndicator.setVisibility(View.GONE);
            }
        }, 4000);

        final Intent intent = new Intent(this, MainActivity.class);
        try {
            if (referrer != null) {
                intent.putExtra("referred_by", referrer.convertToJSON().toString());
            }
        } catch (ModelException e) {
            DebugLog.e(TAG, "Caught Exception: " + e.toString());
        }

        startActivity(intent);
        finish();
    }

    /**
     * Receives the result of profileManager.uploadAvatar. On success the file id is stored so
     * later submits use type 3. If Continue was pressed during the upload, the name is read again
     * and the profile updated directly, because the profile manager already exists at this point.
     */
    private RemoteClient.Callback<UploadHandle> uploadAvatarCallback = new RemoteClient.Callback<UploadHandle>() {
        @Override
        public void onSuccess(UploadHandle result) throws RemoteClient.FriendlyException {
            DebugLog.d(TAG, "Successfully updated avatar");
            avatarUploading = false;
            avatarFileId = result.fileId;

            if (continueHit) {
                final String username = usernameEditText.getText().toString().trim();
                if (username.isEmpty()) {
                    Toast.makeText(OnboardingActivity.this, "Invalid Username", Toast.LENGTH_LONG).show();
                } else {
                    core.profileManager.updateProfile(username, Integer.valueOf(3), avatarFileId, updateProfileCallback);
                }
            }
        }

        @Override
        public void onFailure(RemoteClient.Failure failure) {
            DebugLog.e(TAG, "Failed to upload avatar: " + failure.friendlyMessage);
            avatarUploading = false;
            continueHit = false;

            // The dialog needs a visible activity, so while paused only the flags are reset and
            // the spinner is left as it is.
            if (isActivityShowing) {
                new CrayfishMessageDialog(OnboardingActivity.this, "Can't Upload Photo", "Please Try Selecting Another Photo.", "Okay").show();
                loadingIndicator.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Ends onboarding: it copies the returned user into the shared current user, records
     * completion once and launches MainActivity. On failure the server's friendly message is shown
     * in a toast and the user can press Continue again.
     */
    private RemoteClient.Callback<LoginUser> updateProfileCallback = new RemoteClient.Callback<LoginUser>() {
        @Override
        public void onSuccess(LoginUser result) throws RemoteClient.FriendlyException {
            DebugLog.d(TAG, "Successfully updated profile: " + result.toString());
            continueHit = false;
            core.currentUser.updateFrom(result);
            core.metricsManager.pingEventOnce(R.string.metrics_progress_onboarding_complete);
            launchMainActivity();
        }

        @Override
        public void onFailure(RemoteClient.Failure failure) {
            DebugLog.e(TAG, "Failed to update profile: " + failure.friendlyMessage);
            continueHit = false;
            loadingIndicator.setVisibility(View.GONE);
            Toast.makeText(OnboardingActivity.this, failure.friendlyMessage, Toast.LENGTH_LONG).show();
        }
    };

}
