package com.zalbetia.group;

import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.json.JSONArray;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.evriza.R;
import com.zalbetia.AppTestBase;
import com.zalbetia.TestClient;
import com.zalbetia.activity.group.ChatGroupActivity;
import com.zalbetia.business.GroupManager;
import com.zalbetia.common.Common;
import com.zalbetia.common.Utils;
import com.zalbetia.database.model.Group;
import com.zalbetia.database.model.IMMessage;
import com.zalbetia.network.packet.Packet;
import com.zalbetia.network.packet.ServiceType;

/**
 * Group jobs: me (An) and three friends (Binh, Chi, Dung) who speak the protocol as second clients; groups
 * start with me, Binh and Chi. The app's in-memory group cache lives across tests, so it is emptied first.
 */
public abstract class GroupTestBase extends AppTestBase {

	protected int me, binh, chi, dung;
	protected TestClient b, c, d;

	@Before
	public void accounts() throws Exception {
		GroupManager.getInstance().clearAll();
		me = server.addUser("84900000401", "secret", "An");
		binh = server.addUser("84900000402", "secret", "Binh");
		chi = server.addUser("84900000403", "secret", "Chi");
		dung = server.addUser("84900000404", "secret", "Dung");
		server.makeFriends(me, binh);
		server.makeFriends(me, chi);
		server.makeFriends(me, dung);
		server.makeFriends(binh, chi);
		server.makeFriends(binh, dung);
		login("84900000401", Utils.md5("secret"));
		b = client("84900000402");
		c = client("84900000403");
		d = client("84900000404");
	}

	/**
	 * A group of me, Binh and Chi named by the given creator (null: me, through the app), once the app
	 * has its info and members; returns its id.
	 */
	protected int makeGroup(TestClient creator, String name) throws Exception {
		if (creator == null) {
			Common.mSendPacketBusiness.sendMakeChatGroup(name, Arrays.asList(binh, chi));
		} else {
			creator.send(ServiceType.MAKE_CHAT_GROUP, "name", name, "members", new JSONArray(Arrays.asList(me, binh, chi)));
		}
		final int[] id = new int[1];
		assertTrue("no group made", waitFor(new Condition() {
			public boolean holds() {
				for (Group g : Common.userDb.getAllGroupContainMe()) {
					if (g.getIsGetGroupInfo() == Group.IS_GETTED && g.getNumMember() == 3
							&& Common.messageDb.getConversationByUserId(g.getGroupId()) != null) {
						id[0] = g.getGroupId();
						return true;
					}
				}
				return false;
			}
		}));
		b.await(ServiceType.MAKE_CHAT_GROUP_NOTIFICATION);
		c.await(ServiceType.MAKE_CHAT_GROUP_NOTIFICATION);
		return id[0];
	}

	/** The group chat screen as the chats list opens it, once the group is loaded. */
	protected static ChatGroupActivity openChat(int groupId, final String name) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatGroupActivity.class);
		intent.putExtra("userId", groupId);
		final ChatGroupActivity chat = Robolectric.buildActivity(ChatGroupActivity.class, intent).setup().get();
		assertTrue(waitFor(new Condition() {
			public boolean holds() {
				return name.equals(((TextView) chat.findViewById(R.id.actionbar_tittle)).getText().toString());
			}
		}));
		return chat;
	}

	/** The next packet of this service the client gets (null after 10 s), running the app's main looper meanwhile. */
	protected static Packet await(final TestClient client, final ServiceType type) throws Exception {
		final FutureTask<Packet> next = new FutureTask<Packet>(new Callable<Packet>() {
			public Packet call() throws Exception {
				return client.await(type);
			}
		});
		new Thread(next).start();
		waitFor(new Condition() {
			public boolean holds() {
				return next.isDone();
			}
		});
		return next.get();
	}

	/** The position of the chat row with this text, once it shows; fails after the wait. */
	protected static int row(final ChatGroupActivity chat, final String text) {
		final int[] at = { -1 };
		assertTrue("no row " + text, waitFor(new Condition() {
			public boolean holds() {
				ListView list = (ListView) chat.findViewById(R.id.lv_message);
				for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
					Object row = list.getAdapter().getItem(i);
					if (row instanceof IMMessage && text.equals(((IMMessage) row).getText())) {
						at[0] = i;
						return true;
					}
				}
				return false;
			}
		}));
		return at[0];
	}

	/** Long-presses the bubble of a chat row, as the user opens a message's menu. */
	protected static void longPress(ChatGroupActivity chat, int position) {
		ListView list = (ListView) chat.findViewById(R.id.lv_message);
		View bubble = longClickable(list.getAdapter().getView(position, null, list));
		assertTrue("row " + position + " has no bubble", bubble != null);
		bubble.performLongClick();
	}

	private static View longClickable(View view) {
		if (view.isLongClickable()) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = longClickable(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The local group row, once the condition on it holds; fails after the wait. */
	protected static Group group(final int groupId, final GroupCondition condition) {
		if (!waitFor(new Condition() {
			public boolean holds() {
				Group g = Common.userDb.getGroupByGroupId(groupId);
				return g != null && condition.holds(g);
			}
		})) {
			throw new AssertionError("group " + groupId + " never reached the state; row: "
					+ Common.userDb.getGroupByGroupId(groupId));
		}
		return Common.userDb.getGroupByGroupId(groupId);
	}

	protected interface GroupCondition {
		boolean holds(Group g);
	}
}
