package ata.crayfish.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ata.core.meta.Model;
import ata.core.meta.ModelException;
import ata.crayfish.casino.models.packets.PacketPollNotices;
import ata.crayfish.models.packets.PacketFriendPoll;
import ata.crayfish.models.private_message.Conversation;
import ata.crayfish.models.private_message.Inbox;
import ata.crayfish.models.private_message.PrivateMessage;

import org.json.JSONObject;
import org.junit.Test;

/**
 * Users, notices and private messages loaded from replies in the server's shape.
 */
public class SocialModelsTest {

	private static final String USER = "\"user_id\": 8, \"username\": \"bob\", \"level\": 5, \"stack\": 12000, \"is_online\": 2";

	@Test
	public void friendsPageLoadsFriendsWithTheirUserFields() throws Exception {
		PacketFriendPoll page = Model.create(PacketFriendPoll.class, new JSONObject("{\"array\": [{" + USER
				+ ", \"unique_username\": \"bob#1\", \"gift\": {\"id\": 3, \"expire_date\": 1700000000},"
				+ " \"slot_level\": 9, \"activity_type\": 2, \"activity_sub_type\": 1, \"activity_id\": 40,"
				+ " \"chip_gift_received\": true, \"chip_gift_sending_disabled\": false, \"bidirectional\": 0}]}"));

		Friend friend = page.array.get(0);
		assertEquals(8, friend.getUserId());
		assertEquals("bob", friend.username);
		assertEquals(12000, friend.stack);
		assertEquals(2, friend.isOnline);
		assertEquals("bob#1", friend.uniqueUsername);
		assertEquals(3, friend.gift.id);
		assertEquals(40, friend.activityId);
		assertTrue(friend.chipGiftReceived);
		assertFalse(friend.bidirectional);

		assertNull("no more pages", Model.create(PacketFriendPoll.class, new JSONObject("{}")).array);
	}

	@Test
	public void profileLoadsWithAndWithoutItsOptionalParts() throws Exception {
		String required = USER + ", \"slot_level\": 9, \"num_friend\": 14, \"comments_blocked\": false, \"relationship\": 3,"
				+ " \"activity_type\": 0, \"activity_sub_type\": 0, \"activity_id\": 0";
		Profile full = Model.create(Profile.class, new JSONObject("{" + required
				+ ", \"profile_bank_account\": {\"balance\": 70, \"points\": 2}, \"tier\": \"gold\", \"status_message\": \"hi\","
				+ " \"group_info\": {\"group_id\": 6, \"group_name\": \"Sharks\", \"role\": 3},"
				+ " \"other_user_achievements\": [{\"id\": 1, \"level\": 2, \"collected_level\": 2, \"progress\": 50}]}"));
		assertEquals(3, full.relationship);
		assertEquals(70, full.profileBankAccount.balance);
		assertEquals("Sharks", full.groupInfo.groupName);
		assertEquals(2, full.otherUserAchievements.get(0).level);

		Profile bare = Model.create(Profile.class, new JSONObject("{" + required + "}"));
		assertEquals(14, bare.numFriend);
		assertNull(bare.profileBankAccount);
		assertNull(bare.groupInfo);
		assertNull(bare.otherUserAchievements);
		assertNull(bare.gift);
		assertNull(bare.uniqueUsername);

		try {
			Model.create(Profile.class, new JSONObject("{" + required.replace("\"relationship\"", "\"rel\"") + "}"));
			fail();
		} catch (ModelException expected) {
		}
	}

	@Test
	public void noticePollLoadsNoticesTransientNoticesAndPresentCounters() throws Exception {
		PacketPollNotices poll = Model.create(PacketPollNotices.class, new JSONObject("{\"notices\": [{\"id\": 101,"
				+ " \"type\": 7, \"timestamp\": 1700000000, \"data\": \"{\\\"message\\\": \\\"bob follows you\\\", \\\"user_id\\\": 8}\"}],"
				+ " \"transient_notices\": [{\"id\": 5, \"type\": 9, \"timestamp\": 1700000001,"
				+ " \"data\": {\"user_id\": 8, \"username\": \"bob\", \"message\": \"yo\"}}],"
				+ " \"chip_gift_count\": 2, \"unread_conversation_count\": 0}"));

		Notice notice = poll.notices.get(0);
		assertEquals(101, notice.id);
		Notice.NoticeData data = Model.create(Notice.NoticeData.class, new JSONObject(notice.data));
		assertEquals("bob follows you", data.message);
		assertEquals(8, data.userId);
		assertEquals("yo", poll.transientNotices.get(0).data.getString("message"));
		assertEquals(Integer.valueOf(2), poll.chipGiftCount);
		assertEquals(Integer.valueOf(0), poll.unreadConversationCount);
		assertNull(poll.freeChipsCount);
		assertNull(poll.followersCount);

		try {
			Model.create(PacketPollNotices.class, new JSONObject("{\"notices\": []}"));
			fail();
		} catch (ModelException expected) {
		}
	}

	@Test
	public void inboxConversationsAndMessagesLoad() throws Exception {
		String message = "{\"id\": 31, \"from_user_id\": 8, \"message\": \"hello\", \"timestamp\": 1700000100}";
		Inbox inbox = Model.create(Inbox.class, new JSONObject("{\"total_unread_conversation_count\": 1,"
				+ " \"conversations\": [{\"other_user_id\": 8, \"other_username\": \"bob\", \"unread_messages_count\": 1,"
				+ " \"messages\": [" + message + "]}]}"));

		Conversation conversation = inbox.conversations.get(0);
		assertEquals(1, inbox.totalUnreadConversationCount);
		assertEquals("bob", conversation.otherUsername);
		assertEquals("hello", conversation.messages.get(0).message);

		// A polled conversation's messages are merged into the one on screen.
		conversation.messages.add(Model.create(PrivateMessage.class, new JSONObject(message.replace("31", "32"))));
		assertEquals(32, conversation.messages.get(1).id);
		assertEquals(8, conversation.messages.get(1).fromUserId);

		Conversation empty = Model.create(Conversation.class, new JSONObject("{\"other_user_id\": 9,"
				+ " \"other_username\": \"cy\", \"unread_messages_count\": 0}"));
		assertNull(empty.messages);
	}
}
