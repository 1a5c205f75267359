/*
 * Plays Binh sending An a photo, a voice clip and a file as URL packets, and checks how the chat
 * shows and opens each one. After uploading the three payloads, the test waits for three stored
 * messages and three MESSAGE_REPORT packets at Binh. It then taps the file row twice (first to
 * download, then to open with ACTION_VIEW), taps the photo row to start ViewPhotoActivity, and
 * taps the voice row to start and stop playback. A last file, whose URL was never uploaded, must
 * produce the download failure toast.
 */
package com.zalbetia.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import android.content.Intent;
import android.os.AsyncTask;
import android.widget.ListView;

import com.evriza.R;
import com.zalbetia.AppTestBase;
import com.zalbetia.TestClient;
import com.zalbetia.activity.more.ViewPhotoActivity;
import com.zalbetia.activity.solo.ChatActivity;
import com.zalbetia.business.AsyncTaskProgressManager;
import com.zalbetia.common.Common;
import com.zalbetia.common.Utils;
import com.zalbetia.database.model.IMMessage;
import com.zalbetia.network.packet.ServiceType;

public class ChatReceiveFileTest extends AppTestBase {

	/** A photo, a voice and a file from the peer show in the chat; the file downloads and opens, the photo opens, the voice plays. */
	@Test
	public void receivesAndOpensFiles() throws Exception {
		final int a = server.addUser("84900000051", "secret", "An");
		final int b = server.addUser("84900000052", "secret", "Binh");
		server.makeFriends(a, b);
		TestClient binh = new TestClient("84900000052", Utils.md5("secret"));
		login("84900000051", Utils.md5("secret"));
		final ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
				new Intent().putExtra("userId", b).putExtra("fullname", "Binh")).setup().get();

		byte[] text = "meeting at nine".getBytes("UTF-8");
		// Each upload is keyed by Binh's id and the message id its later packet carries, 701 to
		// 703.
		String photoUrl = ChatUpload.upload(b, 701, "p.jpg", new byte[] { 1, 2, 3 });
		String voiceUrl = ChatUpload.upload(b, 702, "v.amr", new byte[] { 4, 5, 6 });
		String fileUrl = ChatUpload.upload(b, 703, "notes.txt", text);
		binh.send(ServiceType.MESSAGE_FILE_URL, "to", a, "id", 701, "type", 1, "url", photoUrl, "fileLength", 3, "fileName", "p.jpg");
		binh.send(ServiceType.MESSAGE_FILE_URL, "to", a, "id", 702, "type", 2, "url", voiceUrl, "fileLength", 3, "fileName", "v.amr", "duration", 2.0);
		// fileLength is the real byte count of text, 15 for "meeting at nine".
		binh.send(ServiceType.MESSAGE_FILE_URL, "to", a, "id", 703, "type", 8, "url", fileUrl, "fileLength", text.length, "fileName", "notes.txt");

		final ListView list = (ListView) chat.findViewById(R.id.lv_message);
		assertTrue(waitFor(new Condition() {
			public boolean holds() {
				// A count of 3 plus a last row of type 15 means all three arrived and the file's
				// row is last.
				return Common.messageDb.getMessagesByUserId(b).size() == 3
						&& ((IMMessage) list.getAdapter().getItem(list.getAdapter().getCount() - 1)).getType() == 15;
			}
		}));
		for (int i = 0; i < 3; i++) {
			assertNotNull(binh.await(ServiceType.MESSAGE_REPORT));
		}
		int last = list.getAdapter().getCount() - 1;
		// The rows follow send order, so the photo sits two above the file and the voice one
		// above; their types are 11 and 12.
		assertEquals(11, ((IMMessage) list.getAdapter().getItem(last - 2)).getType());
		assertEquals(12, ((IMMessage) list.getAdapter().getItem(last - 1)).getType());

		// the file: first tap downloads it, the next opens it
		list.getAdapter().getView(last, null, list).findViewById(R.id.v_content).performClick();
		assertTrue(waitFor(new Condition() {
			public boolean holds() {
				return Common.messageDb.getMessagesByUserId(b).get(0).getIsDownloadFile() == 1;
			}
		}));
		// The task is looked up only after the download flag is set, and is found under message id
		// 703.
		final AsyncTask<?, ?, ?> download = AsyncTaskProgressManager.getInstance().getProgressByMsgid(703);
		assertTrue(waitFor(new Condition() {
			public boolean holds() {
				return download.getStatus() == AsyncTask.Status.FINISHED;
			}
		}));
		// asked after the download: the app's folder may move to external storage once that exists
		final File saved = new File(Utils.getAppSubDirectory(chat, "file"), "notes.txt");
		assertArrayEquals(text, Files.readAllBytes(saved.toPath()));
		// No toast was shown for the successful download.
		assertEquals(0, ShadowToast.shownToastCount());
		list.getAdapter().getView(last, null, list).findViewById(R.id.v_content).performClick();
		// The view intent is read from the application's started activities, not the chat's.
		Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		// The intent's data is the saved file's local path, not the URL.
		assertEquals(saved.getAbsolutePath(), open.getData().getPath());

		// the photo opens in the viewer
		list.getAdapter().getView(last - 2, null, list).findViewById(R.id.v_content).performClick();
		Intent photo = shadowOf(chat).getNextStartedActivity();
		assertEquals(ViewPhotoActivity.class.getName(), photo.getComponent().getClassName());
		// The viewer is handed the photo's URL itself.
		assertEquals(photoUrl, photo.getStringExtra("photo_path"));

		// the voice streams from its URL
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voiceUrl), new ShadowMediaPlayer.MediaInfo(2000, 0));
		list.getAdapter().getView(last - 1, null, list).findViewById(R.id.v_content).performClick();
		assertTrue(waitFor(new Condition() {
			public boolean holds() {
				return Common.mPlayer != null && Common.mPlayer.isPlaying();
			}
		}));
		// A second tap on the playing voice row stops playback and leaves Common.mPlayer null.
		list.getAdapter().getView(last - 1, null, list).findViewById(R.id.v_content).performClick();
		assertNull(Common.mPlayer);

		// a file the server no longer has: its download reports the failure
		binh.send(ServiceType.MESSAGE_FILE_URL, "to", a, "id", 704, "type", 8, "url", fileUrl + "-gone", "fileLength", 9, "fileName", "lost.txt");
		assertTrue(waitFor(new Condition() {
			public boolean holds() {
				return ((IMMessage) list.getAdapter().getItem(list.getAdapter().getCount() - 1)).getMsgId() == 704;
			}
		}));
		list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).findViewById(R.id.v_content).performClick();
		assertTrue(waitFor(new Condition() {
			public boolean holds() {
				// The expected toast is the failure string, a space, then the file name, for
				// example "... lost.txt".
				return (chat.getString(R.string.download_file_fail) + " lost.txt").equals(ShadowToast.getTextOfLatestToast());
			}
		}));
		binh.close();
	}
}
