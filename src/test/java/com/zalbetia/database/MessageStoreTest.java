package com.zalbetia.database;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.support.v4.content.LocalBroadcastManager;

import com.zalbetia.business.SendPacketUtils;
import com.zalbetia.business.UserManager;
import com.zalbetia.common.Common;
import com.zalbetia.database.datasource.ContactDataSource;
import com.zalbetia.database.datasource.ConversationDataSource;
import com.zalbetia.database.handler.UserHandler;
import com.zalbetia.database.model.Contact;
import com.zalbetia.database.model.Conversation;
import com.zalbetia.database.model.IMMessage;
import com.zalbetia.network.connect.PacketSenderThread;
import com.zalbetia.network.packet.Packet;
import com.zalbetia.network.packet.ServiceType;
import com.zalbetia.network.worker.ProcessorBase;
import com.zalbetia.network.worker.message.HaveMessage;

/**
 * The message store (Common.messageDb) as the chat screens and the network workers use it, without a
 * server: a chat's history pages, the states the sent and delivered reports write, the conversation
 * list's newest message and unread count, and message ids that repeat across senders.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageStoreTest {

	private static final int ME = 1, BINH = 2, CHI = 3, GROUP = 1000001;

	@Before
	public void signedIn() throws Exception {
		resetStatics();
		Common.userId = ME;
		for (int id : new int[] { BINH, CHI }) {
			Contact friend = new Contact();
			friend.setUserId(id);
			friend.setFullName(id == BINH ? "Binh" : "Chi");
			friend.setRel(1);
			Common.messageDb.saveContact(friend);
		}
	}

	/** The data sources keep the first database they were given; a new test has a new one. */
	@After
	public void resetStatics() throws Exception {
		for (Object[] f : new Object[][] { { ContactDataSource.class, "contactDataSource" },
				{ ConversationDataSource.class, "conversationDataSource" }, { UserHandler.class, "mUserHandler" },
				{ LocalBroadcastManager.class, "mInstance" } }) {
			field((Class<?>) f[0], (String) f[1]).set(null, null);
		}
		Common.userId = 0;
		UserManager.getInstance().clearAll();
		// the reports HaveMessage sends wait for a login that never comes: a later test must not get them
		PacketSenderThread sender = PacketSenderThread.getInstance();
		((Collection<?>) field(PacketSenderThread.class, "packetQueue").get(sender)).clear();
		while (sender.getState() == Thread.State.RUNNABLE) {
			Thread.sleep(10);
		}
		((Collection<?>) field(PacketSenderThread.class, "queueNotLogin").get(sender)).clear();
	}

	/** The chat screen shows the newest page (newest first, it reverses it); scrolling up fetches the page before. */
	@Test
	public void chatHistoryComesBackByPagesInOrder() throws Exception {
		for (int i = 1; i <= 22; i++) {
			HaveMessage.haveMsg("m" + i, i, BINH, at(String.format("201405061%03d00", i)), 2);
		}
		HaveMessage.haveMsg("not Binh's", 1, CHI, at("20140506120000"), 2);
		SendPacketUtils.createMessageLocation(BINH, 21.03, 105.85, "Hoan Kiem", 1);

		List<IMMessage> page = Common.messageDb.getMessagesByUserId(BINH);
		StringBuilder newest = new StringBuilder("[Hoan Kiem:1");
		for (int i = 22; i >= 4; i--) {
			newest.append(", m").append(i).append(":0");
		}
		assertEquals(newest + "]", texts(page));
		IMMessage oldest = page.get(19);
		assertEquals(Common.messageDb.getConversationByUserId(BINH).getId(), oldest.getConversationId());
		assertEquals(oldest.getConversationId(), page.get(0).getConversationId());
		assertEquals("[m3:0, m2:0, m1:0]", texts(Common.messageDb.getMessages(oldest.getConversationId(), oldest.getId())));
	}

	/** Reports move a sent message forward only; the conversation takes the state of its newest message. */
	@Test
	public void reportsMoveTheStateForwardOnly() throws Exception {
		sent(101, BINH, 1, "lunch?", "20140506100000");
		sent(102, BINH, 1, "at noon", "20140506100100");
		sent(103, BINH, 1, "ok?", "20140506100200");
		report(101, BINH, 1);
		assertEquals(2, state(101, BINH));
		assertEquals(1, Common.messageDb.getConversationByUserId(BINH).getState());

		report(103, BINH, 1);
		delivered(103, BINH);
		report(103, BINH, 1); // a late "sent"
		assertEquals(3, state(103, BINH));
		assertEquals(3, Common.messageDb.getConversationByUserId(BINH).getState());

		report(102, BINH, -2); // refused
		assertEquals(-1, state(102, BINH));
		assertEquals(3, Common.messageDb.getConversationByUserId(BINH).getState());

		Common.messageDb.updateMessageCancel(101); // recalled
		delivered(101, BINH);
		assertEquals(-2, state(101, BINH));
	}

	/** Newest conversation first with its newest message and its own unread count; reading a chat clears only its count. */
	@Test
	public void conversationListShowsNewestMessageAndUnreadCount() throws Exception {
		HaveMessage.haveMsg("first", 1, BINH, at("20140506100000"), 2);
		HaveMessage.haveMsg("hello", 1, CHI, at("20140506100300"), 2);
		HaveMessage.haveMsg("second", 2, BINH, at("20140506100500"), 2);
		List<Conversation> list = Common.messageDb.getListChat();
		assertEquals(2, list.size());
		assertEquals(BINH + " second 2", row(list.get(0)));
		assertEquals(CHI + " hello 1", row(list.get(1)));

		// an older message handed on late (the offline queue) is kept, but the list still shows the newest
		HaveMessage.haveMsg("earlier", 3, BINH, at("20140506090000"), 2);
		assertEquals(3, Common.messageDb.getMessagesByUserId(BINH).size());
		assertEquals("second", Common.messageDb.getConversationByUserId(BINH).getText());

		// the chat screen opened on Binh
		Common.messageDb.updateAllMessagesRead(BINH);
		Common.messageDb.updateConversationRead(BINH);
		assertEquals(BINH + " second 0", row(Common.messageDb.getListChat().get(0)));
		assertEquals(0, Common.messageDb.getTotalUnreadByUserId(BINH));
		assertEquals(CHI + " hello 1", row(Common.messageDb.getListChat().get(1)));
	}

	/** Message ids are each sender's own, and a group's messages are its own conversation. */
	@Test
	public void messageIdsAreEachSendersOwn() throws Exception {
		sent(7, BINH, 1, "from me", "20140506100000");
		sent(7, GROUP, 3, "to the group", "20140506100000");
		receive(7, BINH, "from Binh");
		receive(7, CHI, "from Chi");
		assertEquals(2, Common.messageDb.getMessagesByUserId(BINH).size());
		assertEquals("from Chi", Common.messageDb.getMessageFromByMsgId(7, CHI).getText());

		report(7, BINH, 1);
		delivered(7, BINH);
		assertEquals(3, state(7, BINH));
		assertEquals(0, Common.messageDb.getMessageFromByMsgId(7, BINH).getState());
		assertEquals(1, state(7, GROUP));
		assertEquals("to the group", Common.messageDb.getConversationByUserId(GROUP).getText());
		assertEquals(1, Common.messageDb.getConversationByUserId(GROUP).getState());
		assertEquals(3, Common.messageDb.getListChat().size());
	}

	/** Stores a message of mine as the chat screens do (ChatActivity / ChatGroupActivity saveMessageToDb). */
	private static void sent(int msgId, int to, int chatType, String text, String datetime) {
		IMMessage message = new IMMessage(ME, to, text, datetime, 1, chatType);
		message.setMsgId(msgId);
		message.setIsRead(1);
		message.setState(1);
		Conversation conversation = Common.messageDb.getConversationByUserId(to);
		boolean exists = conversation != null;
		if (!exists) {
			conversation = new Conversation();
		}
		conversation.setUserId(to);
		conversation.setText(text);
		conversation.setDatetime(datetime);
		conversation.setType(1);
		conversation.setChatType(chatType);
		conversation.setMsgType(1);
		conversation.setState(1);
		if (exists) {
			Common.messageDb.updateConversation(conversation);
			message.setConversationId(conversation.getId());
		} else {
			message.setConversationId(Common.messageDb.saveConversation(conversation));
		}
		message.setId(Common.messageDb.insertMessage(message));
	}

	/** The chat server's answer to a sent message: its id, the recipient, the result. */
	private static void report(int msgId, int to, int result) {
		process(ServiceType.MESSAGE, ByteBuffer.allocate(10).putInt(msgId).putInt(to).putShort((short) result).array());
	}

	/** The recipient's report that the message arrived. */
	private static void delivered(int msgId, int to) {
		process(ServiceType.MESSAGE_REPORT, ByteBuffer.allocate(8).putInt(msgId).putInt(to).array());
	}

	/** A friend's text as the chat server hands it on. */
	private static void receive(int msgId, int from, String text) throws Exception {
		byte[] bytes = text.getBytes("UTF-8");
		process(ServiceType.HAVE_MESSAGE, ByteBuffer.allocate(8 + bytes.length).putInt(msgId).putInt(from).put(bytes).array());
	}

	private static void process(ServiceType type, byte[] data) {
		Packet packet = new Packet(type);
		packet.setData(data);
		ProcessorBase.mapProcessors.get(packet.getService()).process(packet);
	}

	private static int state(int msgId, int to) {
		return Common.messageDb.getMessageByMsgId(msgId, to).getState();
	}

	private static String row(Conversation c) {
		return c.getUserId() + " " + c.getText() + " " + c.getTotalUnread();
	}

	private static String texts(List<IMMessage> messages) {
		List<String> out = new ArrayList<String>();
		for (IMMessage m : messages) {
			out.add(m.getText() + ":" + m.getState());
		}
		return out.toString();
	}

	private static Date at(String datetime) throws Exception {
		return new SimpleDateFormat("yyyyMMddHHmmss").parse(datetime);
	}

	private static Field field(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}
}
