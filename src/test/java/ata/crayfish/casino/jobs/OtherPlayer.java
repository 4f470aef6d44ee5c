package ata.crayfish.casino.jobs;

import android.os.Bundle;

import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.clients.RemoteOAuthClient;
import ata.core.clients.ResponseHooks;
import ata.core.managers.LoginManager;
import ata.core.util.AbstractTechTree;
import ata.core.util.CompletedFuture;
import ata.crayfish.CrayfishClient;
import ata.crayfish.casino.AppDriver;
import ata.crayfish.casino.CasinoApplication;
import ata.crayfish.casino.managers.GroupManager;
import ata.crayfish.casino.managers.SlotsManager;
import ata.crayfish.managers.CommentManager;
import ata.crayfish.managers.ProfileManager;
import ata.crayfish.managers.RelationshipManager;
import ata.crayfish.models.LoginUser;

import java.io.File;

import org.json.JSONObject;

/**
 * A second player for jobs that need one: a new guest account made on the stand-in server
 * through the client's own login (LoginManager over the app's remote client), then named as
 * onboarding does, acting through the client's own managers on its own session. The app's
 * response hooks are process-wide and follow its one user, so the other player logs in before
 * the app's own user does, and later only makes calls whose replies carry no hooked keys.
 */
final class OtherPlayer {
	final int id;
	String refreshToken;
	final RelationshipManager relationships;
	final ProfileManager profiles;
	final CommentManager comments;
	final GroupManager groups;
	final SlotsManager slots;

	private OtherPlayer(int id, Client session) {
		this.id = id;
		relationships = new RelationshipManager(session);
		profiles = new ProfileManager(session);
		comments = new CommentManager(session);
		groups = new GroupManager(session);
		slots = new SlotsManager(session, CasinoApplication.sharedApplication);
	}

	/** Logs a new guest in and names it, before the app's own login. */
	static OtherPlayer login(String name) throws Exception {
		CasinoApplication app = CasinoApplication.sharedApplication;
		ResponseHooks.reset();
		final Object[] reply = new Object[1];
		new LoginManager(app.remoteClient, new CompletedFuture<AbstractTechTree>(new NoTechTree())).login(
				"urn:athinkingape:temporary:v1", Bundle.EMPTY, app.metaData.techtreeVersion(), callback(reply));
		await(reply);
		JSONObject packet = (JSONObject) reply[0];
		Client session = new CrayfishClient(app.getURLKey(), new RemoteOAuthClient(app.metaData.serverUrl(),
				app.metaData.serverPort(), packet.getString("access_token"), packet.getString("mac_key")));
		OtherPlayer other = new OtherPlayer(packet.getJSONObject("user").getInt("user_id"), session);
		other.refreshToken = packet.getString("refresh_token");
		final Object[] named = new Object[1];
		other.profiles.updateProfile(name, Integer.valueOf(1), null, OtherPlayer.<LoginUser>callback(named));
		await(named);
		return other;
	}

	/** The other player's device keeps no catalog: the login packet's changes are not applied. */
	private static final class NoTechTree extends AbstractTechTree {
		@Override
		public String getVersion() {
			return null;
		}

		@Override
		public void removeCachedTechtreeFiles() {
		}

		@Override
		protected void doUpdate(JSONObject resp) {
		}

		@Override
		public void save(File cacheDir) {
		}
	}

	/** A callback that puts the result, or the failure, in the holder. */
	static <T> RemoteClient.Callback<T> callback(final Object[] holder) {
		return new RemoteClient.Callback<T>() {
			@Override
			public void onSuccess(T result) {
				holder[0] = result == null ? Boolean.TRUE : result;
			}

			@Override
			public void onFailure(RemoteClient.Failure failure) {
				holder[0] = failure;
			}
		};
	}

	/** Waits for the holder's result; a failure fails the test. */
	static Object await(Object[] holder) {
		if (!AppDriver.waitFor(() -> holder[0] != null, 20000)) {
			throw new AssertionError("no reply");
		}
		if (holder[0] instanceof RemoteClient.Failure) {
			throw new AssertionError("call failed: " + ((RemoteClient.Failure) holder[0]).friendlyMessage);
		}
		return holder[0];
	}
}
