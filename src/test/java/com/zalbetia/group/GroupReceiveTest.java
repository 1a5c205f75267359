package com.zalbetia.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evriza.R;
import com.zalbetia.TestClient;
import com.zalbetia.activity.StartSigninActivity;
import com.zalbetia.activity.group.ChatGroupActivity;
import com.zalbetia.common.Common;
import com.zalbetia.common.Utils;
import com.zalbetia.database.model.Conversation;
import com.zalbetia.database.model.IMMessage;
import com.zalbetia.database.model.User;
import com.zalbetia.network.packet.Packet;
import com.zalbetia.network.packet.ServiceType;

public class GroupReceiveTest extends GroupTestBase {

	/** A member's message shows in the open chat and is acknowledged; renames, invites and leaves become notices. */
	@Test
	public void receivesMessagesAndNotices() throws Exception {
		final int groupId = makeGroup(b, "Trip");
		final ChatGroupActivity chat = openChat(groupId, "Trip");

		b.send(ServiceType.MESSAGE_CHAT_GROUP, "group", groupId, "msgId", 7, "msg", "see you at 8");
		row(chat, "see you at 8");
		Packet ack = await(b, ServiceType.MESSAGE_CHAT_GROUP_REPORT);
		assertNotNull(ack);
		assertEquals(7, ack.getFieldInt("msgId"));

		c.send(ServiceType.CHAT_GROUP_RENAME, "group", groupId, "name", "Beach");
		assertTrue(waitFor(new Condition() {
			public boolean holds() {
				return "Beach".equals(((TextView) chat.findViewById(R.id.actionbar_tittle)).getText().toString());
			}
		}));
		b.send(ServiceType.INVITE_CHAT_GROUP, "group", groupId, "members", new JSONArray().put(dung));
		group(groupId, new GroupCondition() {
			public boolean holds(com.zalbetia.database.model.Group g) {
				return g.getNumMember() == 4;
			}
		});
		c.send(ServiceType.LEAVE_CHAT_GROUP, "group", groupId, "leaveUser", chi);
		group(groupId, new GroupCondition() {
			public boolean holds(com.zalbetia.database.model.Group g) {
				return g.getNumMember() == 3;
			}
		});
		String notices = texts(groupId);
		assertTrue(notices, notices.startsWith("13:Chi left the group\n13:Binh invited Dung to the group\n"
				+ "13:Chi renamed the group to \"Beach\"\n2:see you at 8\n13:Binh created the group"));
	}

	/** Rule: a group and a one-to-one conversation are kept apart, even where their message ids are the same. */
	@Test
	public void keepsGroupApartFromOneToOneChat() throws Exception {
		int groupId = makeGroup(b, "Trip");
		ChatGroupActivity chat = openChat(groupId, "Trip");
		b.send(Utils.createMsgPacket(5, me, "just you"));
		b.send(ServiceType.MESSAGE_CHAT_GROUP, "group", groupId, "msgId", 5, "msg", "all of you");
		row(chat, "all of you");
		assertTrue(waitFor(new Condition() {
			public boolean holds() {
				return texts(binh).contains("just you");
			}
		}));
		assertFalse(texts(binh).contains("all of you"));
		assertFalse(texts(groupId).contains("just you"));
		ListView list = (ListView) chat.findViewById(R.id.lv_message);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object row = list.getAdapter().getItem(i);
			assertFalse(row instanceof IMMessage && "just you".equals(((IMMessage) row).getText()));
		}
		Conversation group = Common.messageDb.getConversationByUserId(groupId);
		Conversation direct = Common.messageDb.getConversationByUserId(binh);
		assertEquals(3, group.getChatType());
		assertTrue(group.getText(), group.getText().endsWith("all of you"));
		assertTrue(direct.getText(), direct.getText().endsWith("just you"));
	}

	/**
	 * At sign-in: a group I made on another device while signed out here lists me before Em, a stranger to
	 * this phone; signing in fetches the group list, which asks for the group's info and so stores Em.
	 */
	@Test
	public void signInAsksForUnknownMembersListedAfterMe() throws Exception {
		dropConnection();
		final int em = server.addUser("84900000405", "secret", "Em");
		TestClient otherDevice = client("84900000401");
		otherDevice.send(ServiceType.MAKE_CHAT_GROUP, "name", "Trip", "members", new JSONArray().put(em));
		assertNotNull(otherDevice.await(ServiceType.MAKE_CHAT_GROUP));
		otherDevice.close();

		StartSigninActivity signIn = Robolectric.buildActivity(StartSigninActivity.class, new Intent()
				.putExtra("phone_no", "900000401").putExtra("country_code", "84")).setup().get();
		((EditText) signIn.findViewById(R.id.txt_password)).setText("secret");
		signIn.findViewById(R.id.btn_login).performClick();
		assertTrue("Em never stored", waitFor(new Condition() {
			public boolean holds() {
				User u = Common.userDb.getUserByUserId(em);
				return u != null && "Em".equals(u.getFullname());
			}
		}));
	}

	/** A member who renames themselves is stored under the new name, over the group's copy of them. */
	@Test
	public void memberRenamesThemselves() throws Exception {
		makeGroup(b, "Trip");
		b.send(ServiceType.UPDATE_USER_INFO, "fullname", "Binh Le");
		assertTrue(waitFor(new Condition() {
			public boolean holds() {
				return "Binh Le".equals(Common.userDb.getUserByUserId(binh).getFullname());
			}
		}));
	}

	/** A conversation's rows (a group's or a person's), newest first, one "type:text" a line. */
	private static String texts(int userId) {
		StringBuilder all = new StringBuilder();
		List<IMMessage> messages = Common.messageDb.getMessagesByUserId(userId);
		for (IMMessage m : messages) {
			all.append(m.getType()).append(':').append(m.getText()).append('\n');
		}
		return all.toString();
	}
}
