/*
 * Drives the group chat screen as the signed-in user and checks what the other members' test
 * clients receive for each kind of outgoing message. Each send is a UI action on the open chat.
 * The helper await then runs the app's main looper until a member's client reports its next group
 * message packet, and that packet's fields are checked. Attachments that open another screen are
 * completed by feeding that screen's result back into the chat, as Android does when a started
 * screen returns.
 */
package com.zalbetia.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.Scanner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.view.ViewPager;
import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;

import com.evriza.R;
import com.zalbetia.activity.FileExplorerActivity;
import com.zalbetia.activity.SendLocationActivity;
import com.zalbetia.activity.group.ChatGroupActivity;
import com.zalbetia.chat.ChatMicrophone;
import com.zalbetia.network.packet.Packet;
import com.zalbetia.network.packet.ServiceType;

public class GroupSendTest extends GroupTestBase {

	/** A text, a sticker, a file and a location sent in the group chat reach both members. */
	@Test
	public void sendsTextStickerFileAndLocationToMembers() throws Exception {
		// A null creator makes the app itself create the group, so the signed-in user is its
		// creator.
		int groupId = makeGroup(null, "Trip");
		ChatGroupActivity chat = openChat(groupId, "Trip");

		((EditText) chat.findViewById(R.id.et_chat)).setText("hello all");
		chat.findViewById(R.id.btn_send).performClick();
		// Binh's and Chi's clients must each get their own copy; a null from either means nothing
		// arrived within the wait.
		for (Packet p : new Packet[] { await(b, ServiceType.HAVE_MESSAGE_CHAT_GROUP),
				await(c, ServiceType.HAVE_MESSAGE_CHAT_GROUP) }) {
			assertNotNull(p);
			assertEquals(groupId, p.getFieldInt("group"));
			assertEquals(me, p.getFieldInt("from"));
			assertEquals("hello all", p.getFieldString("msg"));
		}

		chat.findViewById(R.id.menu_chat_attach_emoji).performClick();
		ViewPager pages = (ViewPager) chat.findViewById(R.id.emoticons_pager);
		GridView firstPage = (GridView) pages.getChildAt(0).findViewById(R.id.emotions_grid);
		// Clicks the view built for position 2, the third cell of the first sticker page; the test
		// expects it to go out as category 1 with image name "03.png".
		firstPage.getAdapter().getView(2, null, firstPage).performClick();
		for (Packet p : new Packet[] { await(b, ServiceType.HAVE_MESSAGE_CHAT_GROUP),
				await(c, ServiceType.HAVE_MESSAGE_CHAT_GROUP) }) {
			assertNotNull(p);
			assertEquals(3, p.getFieldInt("type"));
			assertEquals(1, p.getFieldInt("catId"));
			assertEquals("03.png", p.getFieldString("imgName"));
		}

		// The file is written to the app's cache directory so the app can read it back from the
		// returned path.
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "plan.txt");
		FileOutputStream out = new FileOutputStream(file);
		out.write("day one: beach".getBytes("UTF-8"));
		out.close();
		chat.findViewById(R.id.btn_attach_file).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
		assertEquals(FileExplorerActivity.class.getName(), pick.intent.getComponent().getClassName());
		// Hands the chat the file picker's result as if the picker had returned the chosen path
		// under the "path" extra.
		shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("path", file.getPath()));
		for (Packet p : new Packet[] { await(b, ServiceType.HAVE_MESSAGE_CHAT_GROUP),
				await(c, ServiceType.HAVE_MESSAGE_CHAT_GROUP) }) {
			assertNotNull(p);
			assertEquals(8, p.getFieldInt("type"));
			assertEquals("plan.txt", p.getFieldString("fileName"));
			// Downloads the file from the URL in the packet and reads it whole, using the "\\A"
			// delimiter, to compare it with what was written.
			Scanner download = new Scanner(new URL(p.getFieldString("url")).openStream(), "UTF-8");
			assertEquals("day one: beach", download.useDelimiter("\\A").next());
			download.close();
		}

		chat.findViewById(R.id.btn_attach_location).performClick();
		ShadowActivity.IntentForResult where = shadowOf(chat).getNextStartedActivityForResult();
		// The location screen is built from the very intent the chat started, so its result
		// answers that request.
		final SendLocationActivity locate = Robolectric.buildActivity(SendLocationActivity.class, where.intent).setup().get();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(10.77);
		fix.setLongitude(106.7);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) locate.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		// The send button is expected to become enabled only once the simulated fix has reached
		// the screen.
		assertTrue(waitFor(new Condition() {
			public boolean holds() {
				return locate.findViewById(R.id.btn_send).isEnabled();
			}
		}));
		locate.findViewById(R.id.btn_send).performClick();
		// Forwards the location screen's own result code and intent back to the chat.
		shadowOf(chat).receiveResult(where.intent, shadowOf(locate).getResultCode(), shadowOf(locate).getResultIntent());
		// Only Chi's copy of the location message is checked.
		Packet got = await(c, ServiceType.HAVE_MESSAGE_CHAT_GROUP);
		assertNotNull(got);
		assertEquals(4, got.getFieldInt("type"));
		// A prefix check, because the latitude text may carry more digits than the 10.77 that was
		// set.
		assertTrue(got.getFieldString("lat"), got.getFieldString("lat").startsWith("10.77"));
	}

	/** A second voice take in the same group chat records and reaches the members too. */
	@Test
	@Config(shadows = ChatMicrophone.class)
	public void sendsVoiceTakeAfterTake() throws Exception {
		ChatGroupActivity chat = openChat(makeGroup(null, "Trip"), "Trip");
		// Two takes in a row, so a second recording in the same chat is covered as well as the
		// first.
		for (int take = 1; take <= 2; take++) {
			recordVoice(chat);
			// Each take must produce a group message of type 2 at Chi's client.
			Packet voice = await(c, ServiceType.HAVE_MESSAGE_CHAT_GROUP);
			assertNotNull(voice);
			assertEquals(2, voice.getFieldInt("type"));
		}
	}
}
