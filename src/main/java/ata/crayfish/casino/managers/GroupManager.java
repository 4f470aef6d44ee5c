/*
 * Wraps the server's group endpoints, one method per request. Each method packs its arguments into
 * a Bundle and calls client.performRemoteCall with an endpoint path and a callback adaptor.
 * VoidCallback is used where the reply carries nothing the caller needs, ModelCallback where it is
 * one model, and ModelListCallback where it is a list. requestJoinGroup instead unwraps a nested
 * object in the reply itself. The class also stores three group limits set from outside, which it
 * only stores and returns.
 */
package ata.crayfish.casino.managers;

import android.os.Bundle;

import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.managers.BaseRemoteManager;
import ata.core.meta.Model;
import ata.crayfish.casino.models.Group;
import ata.crayfish.casino.models.GroupInfo;
import ata.crayfish.casino.models.GroupUser;
import ata.crayfish.casino.models.SimpleGroup;
import ata.crayfish.casino.models.UserGroupInfo;

import com.google.common.collect.ImmutableList;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupManager extends BaseRemoteManager {
	private static final String TAG = GroupManager.class.getName();

	/**
	 * These three stay 0 until their setters are called; nothing in this class checks requests
	 * against them.
	 */
	private long groupCreatePointCost;
	private int groupNameMaxLength;
	private int groupDescriptionMaxLength;

	public GroupManager(Client client) {
		super(client);
	}
	
	public void setGroupCreatePointCost(long cost) {
		groupCreatePointCost = cost;
	}

	public void setGroupNameMaxLength(int length) {
		groupNameMaxLength = length;
	}

	public void setGroupDescriptionMaxLength(int length) {
		groupDescriptionMaxLength = length;
	}

	public long getGroupCreatePointCost() {
		return groupCreatePointCost;
	}

	public int getGroupNameMaxLength() {
		return groupNameMaxLength;
	}

	public int getGroupDescriptionMaxLength() {
		return groupDescriptionMaxLength;
	}

	/**
	 * The name and description are sent as given, with no length check here; the callback receives
	 * only success or failure.
	 */
	public void createGroup(String name, String description,
			boolean autoAcceptJoin, final RemoteClient.Callback<Void> callback) {
		Bundle params = new Bundle();
		params.putString("name", name);
		params.putString("description", description);
		params.putBoolean("auto_accept_join", autoAcceptJoin);

		client.performRemoteCall("game/group/create/", params, new VoidCallback(
				callback));
	}

	public void getGroup(int groupId,
			final RemoteClient.Callback<GroupInfo> callback) {
		Bundle params = new Bundle();
		params.putInt("group_id", groupId);

		client.performRemoteCall("game/group/get/", params,
				new ModelCallback<GroupInfo>(callback, GroupInfo.class));
	}

	public void deleteGroup(int groupId, final RemoteClient.Callback<Void> callback) {
		Bundle params = new Bundle();
		params.putInt("group_id", groupId);

		client.performRemoteCall("game/group/delete/", params,
				new VoidCallback(callback));
	}
	
	public void leaveGroup(int groupId, final RemoteClient.Callback<Void> callback) {

		Bundle params = new Bundle();
		params.putInt("group_id", groupId);

		client.performRemoteCall("game/group/leave/", params,
				new VoidCallback(callback));
	}
	
	/**
	 * The reply is parsed into a list of GroupUser models for the given group.
	 */
	public void getMembers(int groupId, final RemoteClient.Callback<ImmutableList<GroupUser>> callback) {
		Bundle params = new Bundle();
		params.putInt("group_id", groupId);

		client.performRemoteCall("game/group/get_members/", params,
				new ModelListCallback<GroupUser>(callback, GroupUser.class));
	}
	
	/**
	 * memberId names the member to remove; the reply is reduced to success or failure.
	 */
	public void dropMember(int groupId, int memberId, final RemoteClient.Callback<Void> callback) {
		Bundle params = new Bundle();
		params.putInt("group_id", groupId);
		params.putInt("member_id", memberId);

		client.performRemoteCall("game/group/drop_member/", params,
				new VoidCallback(callback));
	}
	
	/**
	 * The server's reply is parsed as the updated Group.
	 */
	public void setDescription(int groupId, String description, final RemoteClient.Callback<Group> callback) {
		Bundle params = new Bundle();
		params.putInt("group_id", groupId);
		params.putString("description", description);

		client.performRemoteCall("game/group/set_description/", params,
				new ModelCallback<Group>(callback, Group.class));
	}
	
	public void requestJoinGroup(int groupId, final RemoteClient.Callback<UserGroupInfo> callback) {
		Bundle params = new Bundle();
		params.putInt("group_id", groupId);
		
		// Parses only the "user_group_info" object of the reply; if that key is missing,
		// getJSONObject throws a JSONException, which reaches the caller as a Failure carrying the
		// exception's message.
		RemoteClient.Callback<JSONObject> deferredCallback = new RemoteClient.Callback<JSONObject>() {
			@Override
			public void onSuccess(JSONObject result)
					throws RemoteClient.FriendlyException {
				try {
					UserGroupInfo userGroupInfo = Model.create(UserGroupInfo.class, 
							result.getJSONObject("user_group_info"));
					callback.onSuccess(userGroupInfo);
				} catch (JSONException e) {
					callback.onFailure(new RemoteClient.Failure(e.getMessage(), e));
				}
			}
			
			@Override
			public void onFailure(RemoteClient.Failure failure) {
				callback.onFailure(failure);
			}
		};
		
		client.performRemoteCall("game/group/request_join/", params, deferredCallback);
	}
	
	public void cancelRequestJoinGroup(int groupId, final RemoteClient.Callback<Void> callback) {
		Bundle params = new Bundle();
		params.putInt("group_id", groupId);
		
		client.performRemoteCall("game/group/cancel_request_join/", params, new VoidCallback(callback));
	}
	
	/**
	 * Sets both fields in a single request instead of calling setDescription and
	 * setAutoAcceptJoinGroup separately.
	 */
	public void setDescriptionAndAutoAcceptJoin(int groupId, String description, boolean autoAcceptJoin,
			final RemoteClient.Callback<Group> callback) {
		Bundle params = new Bundle();
		params.putInt("group_id", groupId);
		params.putString("description", description);
		params.putBoolean("auto_accept_join", autoAcceptJoin);

		client.performRemoteCall("game/group/set_description_and_auto_accept_join/", params,
				new ModelCallback<Group>(callback, Group.class));
	}
	
	/**
	 * Lists the users with join requests for the group; acceptJoinGroup and rejectJoinGroup take
	 * one of their ids as memberId.
	 */
	public void getJoinRequests(int groupId, final RemoteClient.Callback<ImmutableList<GroupUser>> callback) {
		Bundle params = new Bundle();
		params.putInt("group_id", groupId);
		
		client.performRemoteCall("game/group/get_join_requests/", params,
				new ModelListCallback<GroupUser>(callback, GroupUser.class));
	}

	public void acceptJoinGroup(int groupId, int memberId, final RemoteClient.Callback<Void> callback) {
		Bundle params = new Bundle();
		params.putInt("group_id", groupId);
		params.putInt("member_id", memberId);

		client.performRemoteCall("game/group/accept_join/", params,
				new VoidCallback(callback));
	}
	
	public void rejectJoinGroup(int groupId, int memberId, final RemoteClient.Callback<Void> callback) {
		Bundle params = new Bundle();
		params.putInt("group_id", groupId);
		params.putInt("member_id", memberId);

		client.performRemoteCall("game/group/reject_join/", params,
				new VoidCallback(callback));
	}
	
	public void setAutoAcceptJoinGroup(int groupId, boolean autoAcceptJoin,
			final RemoteClient.Callback<Group> callback) {
		Bundle params = new Bundle();
		params.putInt("group_id", groupId);
		params.putBoolean("auto_accept_join", autoAcceptJoin);
		
		client.performRemoteCall("game/group/set_auto_accept_join/", params,
				new ModelCallback<Group>(callback, Group.class));
	}
	
	/**
	 * The name is sent unchanged as the search term, and the matches come back as SimpleGroup
	 * models.
	 */
	public void searchGroup(String name,
			final RemoteClient.Callback<ImmutableList<SimpleGroup>> callback) {
		Bundle params = new Bundle();
		params.putString("name", name);
		
		client.performRemoteCall("game/group/search/", params,
				new ModelListCallback<SimpleGroup>(callback, SimpleGroup.class));
	}
	
	/**
	 * limit and offset are sent as given for paging, for example limit 20 and offset 40 asks for
	 * the entries after the first 40.
	 */
	public void getSuggestedGroups(int limit, int offset,
			final RemoteClient.Callback<ImmutableList<SimpleGroup>> callback) {
		Bundle params = new Bundle();
		params.putInt("limit", limit);
		params.putInt("offset", offset);
		
		client.performRemoteCall("game/group/suggested/", params,
				new ModelListCallback<SimpleGroup>(callback, SimpleGroup.class));
	}
	
	/**
	 * The Bundle is left empty because this endpoint is called without parameters.
	 */
	public void getLeaderboardGroups(final RemoteClient.Callback<ImmutableList<SimpleGroup>> callback) {
		Bundle params = new Bundle();
		
		client.performRemoteCall("game/group/get_leaderboard/", params,
				new ModelListCallback<SimpleGroup>(callback, SimpleGroup.class));
	}
}
