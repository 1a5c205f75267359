/*
 * Sends a sticker from the emoji panel to Binh and receives one back from him. The test creates
 * its own users and keeps Binh as a TestClient. The pager fills in after the panel opens, so the
 * test polls for it before picking from the first grid. It then checks the packet Binh gets, the
 * outgoing bubble reaching state 2, the incoming bubble, both stored messages, and the app's
 * report to Binh.
 */
package com.zalbetia.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.GridView;
import android.widget.ListView;

import com.evriza.R;
import com.zalbetia.AppTestBase;
import com.zalbetia.TestClient;
import com.zalbetia.activity.solo.ChatActivity;
import com.zalbetia.common.Common;
import com.zalbetia.common.Utils;
import com.zalbetia.database.model.IMMessage;
import com.zalbetia.network.packet.Packet;
import com.zalbetia.network.packet.ServiceType;

public class ChatStickerTest extends AppTestBase {

	/** A sticker picked in the panel reaches the peer; the peer's sticker shows in the chat and is acknowledged. */
	@Test
	public void sendsAndReceivesStickers() throws Exception {
		final int a = server.addUser("84900000031", "secret", "An");
		final int b = server.addUser("84900000032", "secret", "Binh");
		server.makeFriends(a, b);
		TestClient binh = new TestClient("84900000032", Utils.md5("secret"));
		login("84900000031", Utils.md5("secret"));

		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
				new Intent().putExtra("userId", b).putExtra("fullname", "Binh")).setup().get();
		chat.findViewById(R.id.menu_chat_attach_emoji).performClick();
		final ViewPager pager = (ViewPager) chat.findViewById(R.id.emoticons_pager);
		assertTrue(waitFor(new Condition() {
			public boolean holds() {
				return pager.getChildCount() > 0;
			}
		}));
		GridView grid = (GridView) pager.getChildAt(0).findViewById(R.id.emotions_grid);
		// The adapter's own view for position 2 handles the click; on the first page that cell is
		// category 1 and image 03.png, as the asserts below expect.
		grid.getAdapter().getView(2, null, grid).performClick();

		Packet sticker = binh.await(ServiceType.MESSAGE_STICKER);
		assertNotNull(sticker);
		assertEquals(a, sticker.getFieldInt("from"));
		assertEquals(1, sticker.getFieldInt("catId"));
		assertEquals("03.png", sticker.getFieldString("imgName"));
		final ListView list = (ListView) chat.findViewById(R.id.lv_message);
		assertTrue(waitFor(new Condition() {
			public boolean holds() {
				IMMessage last = (IMMessage) list.getAdapter().getItem(list.getAdapter().getCount() - 1);
				// Type 9 is an outgoing sticker bubble, and state 2 means the server accepted it.
				return last.getType() == 9 && last.getState() == 2;
			}
		}));

		// Message id 501 is the id the app's MESSAGE_REPORT is expected to refer to.
		binh.send(ServiceType.MESSAGE_STICKER, "to", a, "id", 501, "catId", 1, "imgName", "07.png");
		assertTrue(waitFor(new Condition() {
			public boolean holds() {
				IMMessage last = (IMMessage) list.getAdapter().getItem(list.getAdapter().getCount() - 1);
				// Type 10 is the incoming sticker bubble, and it is matched by its image name.
				return last.getType() == 10 && "07.png".equals(last.getStickerName());
			}
		}));
		List<IMMessage> stored = Common.messageDb.getMessagesByUserId(b);
		// Two stored messages, one in each direction, show that the incoming sticker was saved as
		// well as shown.
		assertEquals(2, stored.size());
		Packet report = binh.await(ServiceType.MESSAGE_REPORT);
		assertNotNull(report);
		binh.close();
	}
}
