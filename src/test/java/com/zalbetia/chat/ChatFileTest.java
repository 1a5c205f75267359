/*
 * Writes a small text file to external storage, attaches it from a chat through
 * FileExplorerActivity, and checks the chat's own first row and the MESSAGE_FILE_URL packet
 * received for the friend, whose url must download the same bytes.
 */
package com.zalbetia.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;

import com.evriza.R;
import com.zalbetia.activity.FileExplorerActivity;
import com.zalbetia.activity.solo.ChatActivity;
import com.zalbetia.database.model.CusFile;
import com.zalbetia.network.packet.Packet;
import com.zalbetia.network.packet.ServiceType;

public class ChatFileTest extends ChatTestBase {

	@Test
	public void fileChosenInTheExplorerIsUploadedAndSent() throws Exception {
		// The file is written before sign-in and before the explorer opens, so the Download folder
		// listing already holds it.
		File notes = new File(Environment.getExternalStorageDirectory(), "Download/notes.txt");
		notes.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(notes);
		out.write("meeting at ten".getBytes("UTF-8"));
		out.close();
		signIn();
		ChatActivity chat = openChat(binh, "Binh");

		chat.findViewById(R.id.btn_attach_file).performClick();
		Intent choose = shadowOf(chat).getNextStartedActivityForResult().intent;
		// start registers the explorer so that it is closed after the test.
		FileExplorerActivity explorer = start(FileExplorerActivity.class, choose);
		ListView files = (ListView) explorer.findViewById(R.id.lv_files);
		tap(files, "Download");
		tap(files, "notes.txt");
		// Picking a file ends the explorer with RESULT_OK; its result intent is then delivered to
		// the chat.
		assertEquals(Activity.RESULT_OK, shadowOf(explorer).getResultCode());
		shadowOf(chat).receiveResult(choose, Activity.RESULT_OK, shadowOf(explorer).getResultIntent());

		assertEquals("notes.txt", shown(chat).get(0).getText());
		Packet file = receive(b, ServiceType.MESSAGE_FILE_URL);
		assertNotNull(file);
		assertEquals(8, file.getFieldInt("type"));
		assertEquals("notes.txt", file.getFieldString("fileName"));
		assertEquals("meeting at ten", new String(download(file.getFieldString("url")), "UTF-8"));
	}

	/**
	 * Finds a row by its CusFile name and clicks it, so the test does not rely on the listing's
	 * order; a name not listed fails the test.
	 */
	private static void tap(ListView list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (name.equals(((CusFile) list.getAdapter().getItem(i)).getName())) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				return;
			}
		}
		throw new AssertionError(name + " not listed");
	}
}
