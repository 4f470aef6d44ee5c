/*
 * Requests leaderboard data from the server and parses the replies into models.
 * getLeaderboardPreviews sends only a scope, and getLeaderboard sends a scope and a leaderboard
 * type; each result reaches the caller through a ModelCallback.
 */
package ata.crayfish.casino.managers;

import android.os.Bundle;

import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.managers.BaseRemoteManager;
import ata.crayfish.casino.models.leaderboard.Leaderboard;
import ata.crayfish.casino.models.leaderboard.PacketLeaderboardPreviews;

public class LeaderboardManager extends BaseRemoteManager {
	private static final String TAG = LeaderboardManager.class.getName();

	/**
	 * Values for the scopeType argument of both requests.
	 */
	public static final int LEADERBOARD_SCOPE_LOCAL = 1;
	public static final int LEADERBOARD_SCOPE_GLOBAL = 2;
	public static final int LEADERBOARD_SCOPE_GROUP = 3;
		
	public LeaderboardManager(Client client) {
		super(client);
	}
	
	public void getLeaderboardPreviews(final int scopeType,
			final RemoteClient.Callback<PacketLeaderboardPreviews> callback) {
		Bundle params = new Bundle();
		params.putInt("scope_type", scopeType);
		
		client.performRemoteCall("game/leaderboard/get_leaderboard_previews", params,
				new ModelCallback<PacketLeaderboardPreviews>(callback, PacketLeaderboardPreviews.class));
	}
	
	/**
	 * leaderboardType is sent to the server unchanged, with no check here.
	 */
	public void getLeaderboard(final int scopeType, final int leaderboardType,
			final RemoteClient.Callback<Leaderboard> callback) {
		Bundle params = new Bundle();
		params.putInt("scope_type", scopeType);
		params.putInt("leaderboard_type", leaderboardType);
		
		client.performRemoteCall("game/leaderboard/get_leaderboard", params,
				new ModelCallback<Leaderboard>(callback, Leaderboard.class));
	}
}
