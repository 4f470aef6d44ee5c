/*
 * Part of the stand-in game server (see StandInServer): the game API's group ("party") paths.
 * Membership reaches the client through the user_group_info key of the replies.
 */
package standin.server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

final class GroupApi {
	private final State state;
	private final GameApi game;

	GroupApi(State state, GameApi game) {
		this.state = state;
		this.game = game;
	}

	Object handle(String route, Request r, Account a) throws ApiException {
		switch (route) {
			case "group/create":
				return create(a, r.str("name").trim(), r.str("description", ""), r.bool("auto_accept_join", false));
			case "group/get":
				return Json.obj("group", group(find(r)), "members", members(find(r).members));
			case "group/delete":
				return delete(owned(a, r));
			case "group/leave":
				return leave(a, find(r));
			case "group/get_members":
				return Json.array(members(find(r).members));
			case "group/drop_member":
				return drop(owned(a, r), r.integer("member_id"));
			case "group/set_description":
				return setDescription(owned(a, r), r.str("description"));
			case "group/set_description_and_auto_accept_join":
				owned(a, r).autoAcceptJoin = r.bool("auto_accept_join");
				return setDescription(owned(a, r), r.str("description"));
			case "group/set_auto_accept_join":
				owned(a, r).autoAcceptJoin = r.bool("auto_accept_join");
				return group(owned(a, r));
			case "group/request_join":
				return requestJoin(a, find(r));
			case "group/cancel_request_join":
				find(r).joinRequests.remove(a.id);
				if (a.groupRole == 4 && a.groupId == find(r).id) {
					a.groupId = 0;
					a.groupRole = 0;
				}
				return Json.obj("user_group_info", game.groupInfo(a));
			case "group/get_join_requests":
				return Json.array(members(owned(a, r).joinRequests));
			case "group/accept_join":
				return accept(owned(a, r), r.integer("member_id"));
			case "group/reject_join":
				return reject(owned(a, r), r.integer("member_id"));
			case "group/search":
				return search(r.str("name"));
			case "group/suggested":
				return suggested(a, r.integer("limit", 20), r.integer("offset", 0));
			case "group/get_leaderboard":
				return Json.array(simpleGroups(ranked()));
			default:
				throw new ApiException(404, "Unknown path " + route);
		}
	}

	private State.Group find(Request r) throws ApiException {
		State.Group group = state.groups.get(r.integer("group_id"));
		if (group == null) {
			throw new ApiException(404, "No such group");
		}
		return group;
	}

	private State.Group owned(Account a, Request r) throws ApiException {
		State.Group group = find(r);
		if (group.ownerId != a.id) {
			throw new ApiException(403, "Only the group's owner can do this");
		}
		return group;
	}

	private long winnings(State.Group group) {
		long sum = 0;
		for (Integer id : group.members) {
			Account member = state.account(id);
			sum += member == null ? 0 : member.totalWinnings;
		}
		return sum;
	}

	private List<State.Group> ranked() {
		List<State.Group> groups = new ArrayList<>(state.groups.values());
		groups.sort(Comparator.comparing((State.Group g) -> -winnings(g)).thenComparing(g -> g.id));
		return groups;
	}

	private int rank(State.Group group) {
		return ranked().indexOf(group) + 1;
	}

	private Map<String, Object> group(State.Group group) {
		return Json.obj("id", group.id, "name", group.name, "description", group.description,
				"member_count", group.members.size(), "member_limit", state.groupMemberLimit,
				"rank", rank(group), "winnings", winnings(group), "owner_id", group.ownerId,
				"auto_accept_join", group.autoAcceptJoin);
	}

	private List<Object> simpleGroups(List<State.Group> groups) {
		List<Object> list = new ArrayList<>();
		for (State.Group group : groups) {
			list.add(Json.obj("id", group.id, "name", group.name, "member_count", group.members.size(),
					"rank", rank(group), "winnings", winnings(group)));
		}
		return list;
	}

	private List<Object> members(Iterable<Integer> ids) {
		List<Object> list = new ArrayList<>();
		int rank = 0;
		for (Integer id : ids) {
			Account member = state.account(id);
			if (member != null) {
				list.add(Json.obj("user_id", member.id, "username", member.username, "slot_level", member.level,
						"slot_winnings", member.totalWinnings, "rank", ++rank));
			}
		}
		return list;
	}

	private Map<String, Object> membership(Account a) {
		return Json.obj("user_group_info", game.groupInfo(a), "bank_account", GameApi.bank(a));
	}

	private Object create(Account a, String name, String description, boolean autoAccept) throws ApiException {
		if (a.groupId != 0 && a.groupRole != 4) {
			throw new ApiException(400, "Leave your group first");
		}
		if (name.isEmpty() || SocialApi.bytes(name) > state.groupNameMaxLength
				|| SocialApi.bytes(description) > state.groupDescriptionMaxLength) {
			throw new ApiException(400, "Invalid group name or description");
		}
		for (State.Group other : state.groups.values()) {
			if (other.name.equalsIgnoreCase(name)) {
				throw new ApiException(400, "That name is taken");
			}
		}
		if (a.points < state.groupCreateCostPoints) {
			throw new ApiException(400, "Not enough diamonds");
		}
		a.points -= state.groupCreateCostPoints;
		State.Group group = new State.Group(state.nextId());
		group.name = name;
		group.description = description;
		group.autoAcceptJoin = autoAccept;
		group.ownerId = a.id;
		group.members.add(a.id);
		state.groups.put(group.id, group);
		a.groupId = group.id;
		a.groupRole = 1;
		return membership(a);
	}

	private Object delete(State.Group group) {
		for (Integer id : group.members) {
			clear(state.account(id));
		}
		for (Integer id : group.joinRequests) {
			clear(state.account(id));
		}
		state.groups.remove(group.id);
		return Json.obj("user_group_info", Json.obj("group_id", 0, "group_name", "", "role", 0));
	}

	private static void clear(Account member) {
		if (member != null) {
			member.groupId = 0;
			member.groupRole = 0;
		}
	}

	private Object leave(Account a, State.Group group) throws ApiException {
		if (!group.members.remove(a.id)) {
			throw new ApiException(400, "You are not a member of this group");
		}
		clear(a);
		if (group.members.isEmpty()) {
			state.groups.remove(group.id);
		} else if (group.ownerId == a.id) {
			group.ownerId = group.members.iterator().next();
			state.account(group.ownerId).groupRole = 1;
		}
		return membership(a);
	}

	private Object drop(State.Group group, int memberId) throws ApiException {
		if (memberId == group.ownerId || !group.members.remove(memberId)) {
			throw new ApiException(400, "Not a member");
		}
		clear(state.account(memberId));
		return Json.obj();
	}

	private Object setDescription(State.Group group, String description) throws ApiException {
		if (SocialApi.bytes(description) > state.groupDescriptionMaxLength) {
			throw new ApiException(400, "The description is too long");
		}
		group.description = description;
		return group(group);
	}

	private Object requestJoin(Account a, State.Group group) throws ApiException {
		if (a.groupId != 0 && a.groupRole != 4) {
			throw new ApiException(400, "Leave your group first");
		}
		if (group.members.size() >= state.groupMemberLimit) {
			throw new ApiException(400, "The group is full");
		}
		a.groupId = group.id;
		if (group.autoAcceptJoin) {
			group.members.add(a.id);
			a.groupRole = 3;
		} else {
			group.joinRequests.add(a.id);
			a.groupRole = 4;
		}
		return Json.obj("user_group_info", game.groupInfo(a));
	}

	private Object accept(State.Group group, int memberId) throws ApiException {
		Account member = state.account(memberId);
		if (member == null || !group.joinRequests.remove(memberId)) {
			throw new ApiException(400, "No such request");
		}
		if (member.groupId != group.id || member.groupRole != 4) {
			throw new ApiException(400, "The player joined another group");
		}
		group.members.add(memberId);
		member.groupRole = 3;
		new SocialApi(state, game).notice(member, 10, state.account(group.ownerId), "You joined " + group.name);
		return Json.obj();
	}

	private Object reject(State.Group group, int memberId) throws ApiException {
		if (!group.joinRequests.remove(memberId)) {
			throw new ApiException(400, "No such request");
		}
		Account member = state.account(memberId);
		if (member != null && member.groupId == group.id) {
			clear(member);
		}
		return Json.obj();
	}

	private Object search(String name) {
		List<State.Group> found = new ArrayList<>();
		for (State.Group group : state.groups.values()) {
			if (group.name.toLowerCase().contains(name.trim().toLowerCase())) {
				found.add(group);
			}
		}
		return Json.array(simpleGroups(found));
	}

	private Object suggested(Account a, int limit, int offset) {
		List<State.Group> open = new ArrayList<>();
		for (State.Group group : ranked()) {
			if (group.id != a.groupId && group.members.size() < state.groupMemberLimit) {
				open.add(group);
			}
		}
		int from = Math.min(offset, open.size());
		return Json.array(simpleGroups(open.subList(from, Math.min(open.size(), from + limit))));
	}
}
