package ata.crayfish.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import ata.core.clients.RemoteClient;
import ata.core.clients.RemoteOAuthClient;
import ata.crayfish.models.FollowerUpdate;
import ata.crayfish.models.Friend;
import ata.crayfish.models.packets.PacketCollectChips;
import ata.crayfish.models.packets.PacketFriendPoll;
import ata.crayfish.models.private_message.RelationshipSortType;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.server.StandInServer;

/**
 * RelationshipManager's calls against the stand-in game server, between two signed-in players.
 */
@RunWith(RobolectricTestRunner.class)
public class RelationshipManagerTest {

	private static final class Result<T> implements RemoteClient.Callback<T> {
		volatile boolean done;
		T value;
		RemoteClient.Failure failure;

		@Override
		public void onSuccess(T result) {
			value = result;
			done = true;
		}

		@Override
		public void onFailure(RemoteClient.Failure failure) {
			this.failure = failure;
			done = true;
		}

		Result<T> await() throws InterruptedException {
			for (int i = 0; i < 2000 && !done; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(5);
			}
			assertTrue("no answer", done);
			return this;
		}

		T get() throws InterruptedException {
			await();
			if (failure != null) {
				throw new AssertionError("failed: " + failure.friendlyMessage);
			}
			return value;
		}
	}

	private int port;
	private RelationshipManager ann;
	private RelationshipManager bob;
	private int annId;
	private int bobId;
	private String bobName;

	private static int freePort() throws Exception {
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		int p = socket.getLocalPort();
		socket.close();
		return p;
	}

	private JSONObject login() throws Exception {
		Bundle args = new Bundle();
		args.putString("grant_type", "urn:athinkingape:temporary:v1");
		Result<JSONObject> packet = new Result<JSONObject>();
		new RemoteClient("http://localhost", port).performRemoteCall("game/login/oauth/", args, packet);
		return packet.get();
	}

	private RelationshipManager manager(JSONObject packet) throws Exception {
		return new RelationshipManager(new RemoteOAuthClient("http://localhost", port, packet.getString("access_token"),
				packet.getString("mac_key")));
	}

	@Before
	public void setUp() throws Exception {
		port = freePort();
		StandInServer.start(port, freePort());
		JSONObject a = login();
		JSONObject b = login();
		annId = a.getJSONObject("user").getInt("user_id");
		bobId = b.getJSONObject("user").getInt("user_id");
		bobName = b.getJSONObject("user").getString("username");
		ann = manager(a);
		bob = manager(b);
	}

	@After
	public void tearDown() {
		StandInServer.stop();
	}

	private PacketFriendPoll friends(RelationshipManager m) throws Exception {
		Result<PacketFriendPoll> r = new Result<PacketFriendPoll>();
		m.getFriendsPacket(20, 0, RelationshipSortType.RELATIONSHIP_SORT_TYPE_ONLINE, true, r);
		return r.get();
	}

	@Test
	public void requestAcceptChipsAndUnfriend() throws Exception {
		Result<FollowerUpdate> sent = new Result<FollowerUpdate>();
		ann.sendFriendRequest(bobId, sent);
		sent.get();

		Result<PacketFriendPoll> followers = new Result<PacketFriendPoll>();
		bob.getFollowersPacket(true, 20, 0, followers);
		Friend request = followers.get().array.get(0);
		assertEquals(annId, request.userId);
		assertFalse(request.bidirectional);

		Result<FollowerUpdate> accepted = new Result<FollowerUpdate>();
		bob.sendFriendRequest(annId, accepted);
		accepted.get();
		assertEquals(bobId, friends(ann).array.get(0).userId);

		Result<PacketFriendPoll> search = new Result<PacketFriendPoll>();
		ann.searchFriends(bobName.substring(0, 3), search);
		boolean found = false;
		for (Friend f : search.get().array) {
			found |= f.userId == bobId;
		}
		assertTrue(found);

		Result<Void> sentChips = new Result<Void>();
		bob.sendChips(annId, sentChips);
		sentChips.get();
		Result<PacketCollectChips> chips = new Result<PacketCollectChips>();
		ann.collectChips(bobId, chips);
		assertTrue(chips.get().amount > 0);

		Result<Void> unfriended = new Result<Void>();
		ann.unfriendUser(bobId, unfriended);
		unfriended.get();
		PacketFriendPoll after = friends(ann);
		assertTrue(after.array == null || after.array.isEmpty());
	}

	@Test
	public void serverRefusalReachesTheCallerAsFailure() throws Exception {
		Result<PacketCollectChips> chips = new Result<PacketCollectChips>();
		ann.collectChips(bobId, chips);
		chips.await();

		assertNotNull(chips.failure);
		assertTrue(chips.failure instanceof RemoteClient.ServerFailure);
	}
}
