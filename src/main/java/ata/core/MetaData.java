/*
 * Reads app configuration from the manifest's application meta-data. The constructor fetches
 * ApplicationInfo once, and each getter looks up a key whose name comes from a string resource, so
 * renaming a key means changing that resource.
 */
package ata.core;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;

public class MetaData {
	private final Resources res;
	ApplicationInfo info;

	public MetaData(Context core) {
		this.res = core.getResources();

		try {
			// GET_META_DATA is what fills info.metaData; without that flag the field is null.
			this.info = core.getPackageManager().getApplicationInfo(
					core.getPackageName(), PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);

		} catch (PackageManager.NameNotFoundException e) {
			// This is not possible.
			// Something is terribly wrong if this happens.
			throw new IllegalStateException("core.getPackageName() doesn't exist!?");
		}
	}

	/**
	 * For a missing key, Bundle returns null from getString, 0 from getInt and false from
	 * getBoolean; it does not throw.
	 */
	public String serverUrl() {
		return this.info.metaData.getString(this.res.getString(R.string.tag_server_url));
	}

	public int serverPort() {
		return this.info.metaData.getInt(this.res.getString(R.string.tag_server_port));
	}

	public String mediaUrl() {
		return this.info.metaData.getString(this.res.getString(R.string.tag_media_url));
	}

	public String realm() {
		return this.info.metaData.getString(this.res.getString(R.string.tag_realm));
	}
	
	public String techtreeVersion() {
		return this.info.metaData.getString(this.res.getString(R.string.tag_techtree_version));
	}

	public boolean useTechTreeDatabase() {
		return this.info.metaData.getBoolean(this.res.getString(R.string.tag_use_techtree_db));
	}

	public String gPlayKey() {
		return this.info.metaData.getString(this.res.getString(R.string.tag_gplay_key));
	}

	public String gcmSenderId() {
		return this.info.metaData.getString(this.res.getString(R.string.tag_gcm_sender_id));
	}

	public String facebookAppId() {
		return this.info.metaData.getString(this.res.getString(R.string.tag_facebook_app_id));
	}

	public String crashlyticsApiKey() {
		return this.info.metaData.getString(this.res.getString(R.string.tag_crashlytics_api_key));
	}
}
