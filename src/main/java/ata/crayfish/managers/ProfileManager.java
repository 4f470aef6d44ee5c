/*
 * Wraps the profile, status, reporting, blocking and avatar-upload server calls, passing each
 * request as a Bundle to the client and its result to a RemoteClient.Callback. Profile reads go
 * through the inherited cache, so the cached entry expires after cacheExpiry and can be dropped by
 * invalidateProfileInCache. Every report method runs canReportUser first and, only when it passes,
 * calls addUserReport. addUserReport records the time in memory and persists the global report
 * times to SharedPreferences, which the constructor reloads. Avatar upload has three steps: ask
 * the server for an upload handle, post the JPEG to the handle's URL on a background thread, then
 * confirm the file on the main thread.
 */
package ata.crayfish.managers;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.clients.RemoteClient.Failure;
import ata.core.clients.RemoteClient.FriendlyException;
import ata.core.clients.RemoteClientConnectionManager;
import ata.core.managers.BaseRemoteManager;
import ata.core.task.AsyncTask;
import ata.core.util.Utility;
import ata.crayfish.CrayfishApplication;
import ata.crayfish.casino.models.ActivityChat;
import ata.crayfish.models.LoginUser;
import ata.crayfish.models.Profile;
import ata.crayfish.models.UploadHandle;
import ata.crayfish.models.packets.Gift;

import com.google.common.collect.ImmutableList;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileManager extends CachingManager {
	private static final String TAG = ProfileManager.class.getName();
	public static final int AVATAR_TYPE_NONE = -1;
	public static final int AVATAR_TYPE_BUNDLED = 0;
	public static final int AVATAR_TYPE_FACEBOOK = 1;
	public static final int AVATAR_TYPE_FACEBOOK_LARGE = 2;
	public static final int AVATAR_TYPE_FILE = 3;
	private static final int AVATAR_WIDTH = 300;
	private static final int AVATAR_HEIGHT = 300;
	private static final int AVATAR_QUALITY = 70;
	private static final String AVATAR_NAME = "image.jpg";
	
	public static final int REPORT_PHOTO = 1;
	public static final int REPORT_USER = 2;

	private static final String GLOBAL_REPORT_CACHE = "GlobalReportCache";

	/**
	 * Latest report time for each reported user id, used for the per-user limit; it is never
	 * persisted, so that limit starts empty after each construction.
	 */
	private HashMap<Integer, Integer> usersReported = new HashMap<Integer, Integer>();
	/**
	 * Times of every report made from this device, kept in insertion order; canReportUser prunes
	 * entries older than a day, and addUserReport saves the whole list to preferences.
	 */
	private LinkedList<Integer> reportGlobalTimes = new LinkedList<Integer>();
	/**
	 * Read during field initialisation, so it is already set when the constructor body loads the
	 * saved report times.
	 */
	private SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(CrayfishApplication.sharedApplication);

	
	@Override
	protected String cacheName() {
		return "profile_cache";
	}

	@Override
	protected long cacheExpiry() {
		return 120000; // 2mins in ms
	}
	
	/**
	 * Restores the global report times saved by addUserReport; if the saved JSON cannot be parsed,
	 * the entries read before the error are kept and the rest are dropped.
	 */
	public ProfileManager(Client client) {
		super(client);

		String globalReportCache = preferences.getString(GLOBAL_REPORT_CACHE, null);
		if (globalReportCache != null) {
			try {
				JSONArray globalReports = new JSONArray(globalReportCache);
				for (int i = 0; i < globalReports.length(); i++) {
					reportGlobalTimes.add(globalReports.getInt(i));
				}
			} catch (JSONException e) {
				Log.d(TAG, e.getMessage());
			}
		}
	}

	/**
	 * A null avatarType or avatarId leaves that key out of the request rather than sending a
	 * default.
	 */
	public void updateProfile(
			String username,
			Integer avatarType,
			Long avatarId,
			RemoteClient.Callback<LoginUser> callback) {
		Bundle bundle = new Bundle();
		bundle.putString("username", username);
		if (avatarType != null) {
			bundle.putInt("avatar_type", avatarType);
		}
		if (avatarId != null) {
			bundle.putLong("avatar_id", avatarId);
		}
		client.performRemoteCall("game/user/profile_update/", bundle,
			new BaseRemoteManager.ModelCallback<LoginUser>(callback, LoginUser.class));
	}

	public void updateProfile(String uniqueUsername,
	                          String username,
	                          Integer avatarType,
	                          Long avatarId,
	                          RemoteClient.Callback<LoginUser> callback) {
		Bundle bundle = new Bundle();
		bundle.putString("unique_username", uniqueUsername);
		bundle.putString("username", username);
		if (avatarType != null) {
			bundle.putInt("avatar_type", avatarType);
		}
		if (avatarId != null) {
			bundle.putLong("avatar_id", avatarId);
		}
		client.performRemoteCall("game/user/profile_update/", bundle,
			new BaseRemoteManager.ModelCallback<LoginUser>(callback, LoginUser.class));
	}

	/**
	 * Sent through the inherited cached performRemoteCall, so with bypassCache false a response
	 * younger than two minutes may be returned without a request; any gift in the profile is
	 * handed to the item manager before the caller's callback runs.
	 */
	public void getProfile(int userId, int profileUserId, boolean bypassCache,
			final RemoteClient.Callback<Profile> callback) {
		Bundle bundle = new Bundle();
		bundle.putInt("user_id", userId);
		bundle.putInt("profile_user_id", profileUserId);
		RemoteClient.Callback<Profile> profileCallback = new RemoteClient.Callback<Profile>(){
			@Override
			public void onSuccess(Profile profile)
					throws FriendlyException {
				Gift gift = profile.gift;
				if (gift != null) {
					CrayfishApplication.sharedApplication.itemManager.
						newGiftUpdate(profile.userId, gift);
				}
				callback.onSuccess(profile);
			}

			@Override
			public void onFailure(Failure result) {
				callback.onFailure(result);
			}
		};
		performRemoteCall("game/user/get_profile/", bundle, bypassCache,
			new BaseRemoteManager.ModelCallback<Profile>(profileCallback, Profile.class));
	}
	
	public void updateStatusMessage(String status_message, final RemoteClient.Callback<String> callback) {
		Bundle bundle = new Bundle();
		bundle.putString("status_message", status_message);
		client.performRemoteCall("game/user/status_message_update/", bundle, new RemoteClient.Callback<JSONObject>(){

			@Override
			public void onSuccess(JSONObject result)
					throws FriendlyException {
				// Success requires the server to echo status_message back; any other reply ends in
				// a failure.
				if (result.has("status_message")) {
					try {
						callback.onSuccess(result.getString("status_message"));
						return;
					} catch (JSONException e) {
						callback.onFailure(new Failure(e.getMessage(), e));
					}
				}
				callback.onFailure(new Failure("Unable to update status message."));
			}

			@Override
			public void onFailure(Failure result) {
				callback.onFailure(result);
			}
			
		});
	}
	
	/**
	 * Must build the same user_id and profile_user_id bundle as getProfile so that it targets the
	 * same cache entry; change both together.
	 */
	public boolean invalidateProfileInCache(int userId, int profileUserId) {
		Bundle bundle = new Bundle();
		bundle.putInt("user_id", userId);
		bundle.putInt("profile_user_id", profileUserId);
		return invalidateCacheContent("game/user/get_profile/", bundle);
	}
	
	public void reportPhoto(int reported_user_id, RemoteClient.Callback<Void> callback) {
		Bundle bundle = new Bundle();
		bundle.putInt("report_user_id", reported_user_id);
		bundle.putInt("type", REPORT_PHOTO);
		// When the rate limit blocks the report, nothing is sent and the caller still gets
		// onSuccess(null), so the throttling is silent.
		if (canReportUser(reported_user_id)) {
			addUserReport(reported_user_id, Utility.getLocalTime());
			client.performRemoteCall("game/user/report_inappropriate/", bundle, new BaseRemoteManager.VoidCallback(callback));
		} else {
			try {
				callback.onSuccess(null);
			} catch (FriendlyException e) {
				callback.onFailure(new RemoteClient.Failure("User Reported"));
			}
		}
	}
	
	public void reportWallPost(int wall_user_id, int post_user_id, int comment_id, RemoteClient.Callback<Void> callback) {
		Bundle bundle = new Bundle();
		bundle.putInt("wall_user_id", wall_user_id);
		bundle.putInt("post_user_id", post_user_id);
		bundle.putInt("comment_id", comment_id);
		// The limit is keyed on the author of the post, not on the owner of the wall.
		if (canReportUser(post_user_id)) {
			addUserReport(post_user_id, Utility.getLocalTime());
			client.performRemoteCall("game/user/report_wall_post/", bundle, new BaseRemoteManager.VoidCallback(callback));		
		} else {
			try {
				callback.onSuccess(null);
			} catch (FriendlyException e) {
				callback.onFailure(new RemoteClient.Failure("User Reported"));
			}
		}
	}
	
	public void reportUser(int user_id, String comment, RemoteClient.Callback<Void> callback) {
		Bundle bundle = new Bundle();
		bundle.putInt("report_user_id", user_id);
		bundle.putInt("type", REPORT_USER);
		bundle.putString("comment", comment);
		if (canReportUser(user_id)) {
			addUserReport(user_id, Utility.getLocalTime());
			client.performRemoteCall("game/user/report_inappropriate/", bundle, new BaseRemoteManager.VoidCallback(callback));
		} else {
			try {
				callback.onSuccess(null);
			} catch (FriendlyException e) {
				callback.onFailure(new RemoteClient.Failure("User Reported"));
			}
		}
	}
	
	/**
	 * Each chat line becomes "[(id) username] message", and the line at reported_message_index is
	 * prefixed with ">>>>>> "; with id 42 and index 1, only the second line carries the marker.
	 * reported_message_index must be a valid index into context, because get() is also used to
	 * read the message id.
	 */
	public void reportMessage(int reported_user_id, int reported_message_index, List<ActivityChat> context, RemoteClient.Callback<Void> callback) {
		List<String> message_context = new ArrayList<String>();
		for (int i = 0; i < context.size(); i++) {
			ActivityChat message = context.get(i);
			message_context.add((i == reported_message_index ? ">>>>>> " : "") + 
					"[(" + reported_user_id + ") " + message.username + "] " + message.message);
		}
		
		Bundle bundle = new Bundle();
		bundle.putInt("report_user_id", reported_user_id);
		bundle.putInt("reported_message_id", context.get(reported_message_index).id);
		// The cast works because message_context was created as an ArrayList above.
		bundle.putStringArrayList("context[]", (ArrayList<String>) message_context);
		if (canReportUser(reported_user_id)) {
			addUserReport(reported_user_id, Utility.getLocalTime());
			client.performRemoteCall("game/user/report_message/", bundle, new BaseRemoteManager.VoidCallback(callback));
		} else {
			try {
				callback.onSuccess(null);
			} catch (FriendlyException e) {
				callback.onFailure(new RemoteClient.Failure("User Reported"));
			}
		}
	}

	/**
	 * Counts strictly later entries; a report stamped exactly at ts is not included.
	 */
	private int countGlobalReportsSince(int ts) {
		int count = 0;
		for (Integer globalReport: reportGlobalTimes) {
			if (globalReport > ts) {
				count++;
			}
		}
		return count;
	}
	
	private void addUserReport(int user_id, int ts) {
		usersReported.put(user_id, ts);
		reportGlobalTimes.add(ts);
		
		// Rewrites the full list each time, so the saved copy reflects the in-memory list after
		// any pruning done by canReportUser.
		JSONArray reportGlobals = new JSONArray(reportGlobalTimes);
		preferences.edit().putString(GLOBAL_REPORT_CACHE, reportGlobals.toString()).apply();
	}
	
	/**
	 * Times are compared in seconds. Example: a user reported at 1000 is refused at 1500, because
	 * 500 is not above 600, and is allowed again at 1700, when the stale entry is removed. Calling
	 * this method changes state even if no report follows.
	 */
	public boolean canReportUser(int user_id) {
		int ts = Utility.getLocalTime();
		if (usersReported.containsKey(user_id)) {			
			if ((ts - usersReported.get(user_id)) > 600) { // No more than 1 report per user every 10 minutes
				usersReported.remove(user_id);
			} else {
				return false;
			}
		}
		
		// Drops reports older than 24 hours, which keeps the list bounded.
		Iterator<Integer> iter = reportGlobalTimes.iterator();
		while (iter.hasNext()) {
			Integer globalReport = iter.next();
			if (globalReport + 24*60*60 < ts) {
				iter.remove();
			}
		}
		
		// At most 4 reports in the last 10 minutes and 19 in the last day allow another one; a
		// fifth in ten minutes or a twentieth in a day is refused.
		boolean shortTimeReportsPassed = (countGlobalReportsSince(ts - 600) < 5);
		boolean longTimeReportsPassed = (countGlobalReportsSince(ts - 24*60*60) < 20);
		return shortTimeReportsPassed && longTimeReportsPassed;
	}
	
	public void blockUser(int from_user_id, boolean blocked, RemoteClient.Callback<Void> callback) {
		Bundle bundle = new Bundle();
		bundle.putInt("from_user_id", from_user_id);
		bundle.putBoolean("blocked", blocked);
		client.performRemoteCall("game/privacy/comments/set_blocked_user/", bundle, new BaseRemoteManager.VoidCallback(callback));
	}
	
	/**
	 * Uploads specified avatar, returning an avatar candidate version.
	 * 
	 * @param callback
	 *      Returns the upload handle
	 * @return
	 *      Returns the candidate avatar version at the size/quality intended to be uploaded
	 */
	public Bitmap uploadAvatar(Bitmap fullAvatar, final RemoteClient.Callback<UploadHandle> callback) {
		// First, get the avatar candidate ready
		float scale = Math.min(1f, Math.min((AVATAR_WIDTH * 1f) / fullAvatar.getWidth(), 
			                                (AVATAR_HEIGHT * 1f) / fullAvatar.getHeight()));
		
		// The scale fits the image inside 300x300 and never enlarges it. A 600x400 image gets
		// min(0.5, 0.75) = 0.5 and becomes 300x200; a 200x100 image keeps scale 1.
		Bitmap avatarCandidate = Bitmap.createScaledBitmap(
			fullAvatar, (int)(scale * fullAvatar.getWidth()), (int)(scale * fullAvatar.getHeight()), false);
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		avatarCandidate.compress(Bitmap.CompressFormat.JPEG, AVATAR_QUALITY, out);
		
		// Indicate to the server that we wish to upload this size file. We'll get an URL back.
		Bundle bundle = new Bundle();
		// The server is told the exact compressed byte count, so the bytes posted later must be
		// the same out buffer.
		bundle.putInt("file_size", out.size());
		bundle.putString("filename", AVATAR_NAME);
		// Only the first handle in the returned list is used, so the list must not be empty.
		client.performRemoteCall("game/file/upload_image_start", bundle,
            new BaseRemoteManager.ModelListCallback(new RemoteClient.Callback<ImmutableList<UploadHandle>>(){
	            @Override
	            public void onSuccess(final ImmutableList<UploadHandle> models) throws FriendlyException {
		            // Upload the file in a background thread
		            AsyncTask.execute(new Runnable() {
			            @Override
			            public void run() {
				            try {
					            uploadFile(out.toByteArray(), models.get(0), callback);
				            } catch (final Exception e) {
					            // Failures from the worker thread are posted to the main looper,
					            // so callbacks always run on the UI thread.
					            new Handler(Looper.getMainLooper()).post(new Runnable() {
						            @Override
						            public void run() {
							            callback.onFailure(new Failure("Could not upload avatar", e));
						            }
					            });
				            }
			            }
		            });
	            }

	            @Override
	            public void onFailure(Failure result) {
		            callback.onFailure(result);
	            }
            }, UploadHandle.class)
		);
		
		// Returned at once, while the upload is still running, so the caller can show the avatar
		// without waiting.
		return avatarCandidate;
	}
	
	private static final char[] validChars = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
	/**
	 * Builds a multipart/form-data body by hand: first each server-supplied form field, then the
	 * image under the handle's key field. It posts the body to the handle's URL and reports the
	 * outcome on the main thread.
	 */
	private void uploadFile(byte[] image, final UploadHandle uploadHandle, final RemoteClient.Callback<UploadHandle> callback)
        throws IOException, JSONException {
		SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		BasicHttpParams params = new BasicHttpParams();
	    RemoteClientConnectionManager cm = new RemoteClientConnectionManager(params, schemeRegistry);
		DefaultHttpClient httpClient = new DefaultHttpClient(cm, params);			

		URL url = new URL(uploadHandle.url);
		HttpHost host = new HttpHost(url.getHost(), url.getPort(), url.getProtocol());
		HttpPost post = new HttpPost(url.getFile());
		
		ByteArrayOutputStream postBody = new ByteArrayOutputStream();
		OutputStreamWriter writer = new OutputStreamWriter(postBody);
		
		// A 60-character random alphanumeric boundary makes it very unlikely that the boundary
		// also appears inside the image bytes.
		char boundaryChars[] = new char[60];
		for (int i = 0; i < boundaryChars.length; i++) {
			boundaryChars[i] = validChars[(int)(Math.random() * validChars.length)];
		}
		String boundary = new String(boundaryChars);
		post.setHeader("Content-Type", "multipart/form-data; boundary=" + boundary);
		
		// First write the other fields
		JSONObject postParams = uploadHandle.postParameters;
		Iterator<String> postParamKeys = postParams.keys();
		while (postParamKeys.hasNext()) {
			String key = postParamKeys.next();
			writer.write("--" + boundary + "\r\n");
			writer.write("Content-Disposition: form-data; name=\"" + key + "\"\r\n\r\n");
			// getString and the later get("Content-Type") throw JSONException when a key is
			// missing; the exception propagates to uploadAvatar's catch and becomes a failure
			// callback.
			writer.write(postParams.getString(key));
			writer.write("\r\n");
		}
		final HttpResponse response;
		
		// Then write the file
		writer.write("--" + boundary + "\r\n");
		writer.write(String.format(Locale.US, "Content-Disposition: form-data; name=\"%s\"; filename=\"%s\"\r\nContent-Type: %s\r\n\r\n",
			uploadHandle.keyField, AVATAR_NAME, postParams.get("Content-Type")));
		// The writer buffers text, so it must be flushed before raw image bytes go into postBody;
		// otherwise the part headers would land after the image.
		writer.flush();
		postBody.write(image);
		writer.write("\r\n");
		writer.write("--" + boundary + "--\r\n");
		writer.flush();
		
		post.setEntity(new ByteArrayEntity(postBody.toByteArray()));
		
		try {
			response = httpClient.execute(host, post);
		} finally {
			// Shuts the connection manager down whether or not execute throws; only the status
			// line is read afterwards.
			httpClient.getConnectionManager().shutdown();
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// Interpret the result
				if (response.getStatusLine().getStatusCode() / 100 == 2) {
					completeUpload(uploadHandle.fileId, new RemoteClient.Callback<Void>() {
						@Override
						public void onSuccess(Void result) throws FriendlyException {
							callback.onSuccess(uploadHandle);
						}

						@Override
						public void onFailure(Failure result) {
							callback.onFailure(result);
						}
					});
				} else {
					callback.onFailure(new Failure("Could not upload avatar"));				
				}
			}
		});
	}

	/**
	 * Tells the server that the posted file identified by fileId is complete; uploadFile reports
	 * success to its caller only after this call succeeds.
	 */
	private void completeUpload(long id, RemoteClient.Callback<Void> callback) {
		Bundle bundle = new Bundle();
		bundle.putLong("file_id", id);
		client.performRemoteCall("game/file/upload_image_complete", bundle, 
			new BaseRemoteManager.VoidCallback(callback));
	}
}
