/*
 * Sends a photo to Binh from the gallery and from the camera through the chat, on top of
 * ChatTestBase's sign-in and chat helpers. The gallery path installs ChatMediaStore holding one
 * picture, walks the gallery, its folder and the OK button, and then passes the gallery's result
 * to the chat. The camera path writes a picture where the capture intent asks and returns
 * RESULT_OK. Both paths end in assertPhotoArrives, which checks the shown row, Binh's file packet
 * and the uploaded bytes.
 */
package com.zalbetia.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;

import com.evriza.R;
import com.zalbetia.activity.solo.ChatActivity;
import com.zalbetia.common.Common;
import com.zalbetia.gun.draw.GunDrawActivity;
import com.zalbetia.gun.gallery.GunGDirectoryActivity;
import com.zalbetia.gun.gallery.GunGGalleryActivity;
import com.zalbetia.network.packet.Packet;
import com.zalbetia.network.packet.ServiceType;

public class ChatPhotoTest extends ChatTestBase {

	@Test
	public void galleryPhotoIsUploadedAndSent() throws Exception {
		File photo = picture(new File(Common.context.getExternalFilesDir(null), "DCIM/Camera/beach.jpg"));
		// The store holds only this path, so the gallery lists a single folder.
		ChatMediaStore.install(photo.getPath());
		signIn();
		ChatActivity chat = openChat(binh, "Binh");

		chat.findViewById(R.id.btn_attach_photo).performClick();
		Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
		GunGGalleryActivity gallery = start(GunGGalleryActivity.class, pick);
		GridView folders = (GridView) gallery.findViewById(R.id.gv_galery);
		assertEquals(1, folders.getAdapter().getCount());
		folders.performItemClick(folders.getAdapter().getView(0, null, folders), 0, 0);
		GunGDirectoryActivity folder = start(GunGDirectoryActivity.class, shadowOf(gallery).getNextStartedActivity());
		GridView photos = (GridView) folder.findViewById(R.id.gv_galery);
		// The checkbox on the first tile is ticked; the next lines expect the OK button to be
		// visible after it.
		photos.getAdapter().getView(0, null, photos).findViewById(R.id.cb_select).performClick();
		// the OK button under the folder's grid, shown in multi-select
		View ok = folder.findViewById(R.id.btn_ok);
		assertEquals(View.VISIBLE, ok.getVisibility());
		ok.performClick();
		assertTrue(folder.isFinishing());
		// back on the gallery, which hands the choice to the chat
		backTo(gallery);
		assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());
		// The gallery's result is handed to the chat with the same pick intent the chat started.
		shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, shadowOf(gallery).getResultIntent());

		assertPhotoArrives(chat);
	}

	@Test
	public void cameraPhotoIsUploadedAndSent() throws Exception {
		signIn();
		ChatActivity chat = openChat(binh, "Binh");
		chat.findViewById(R.id.btn_attach_camera).performClick();
		Intent capture = shadowOf(chat).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		// the camera writes where it was told
		picture(new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		// The data intent is null because the picture already sits at the EXTRA_OUTPUT path.
		shadowOf(chat).receiveResult(capture, Activity.RESULT_OK, null);

		assertPhotoArrives(chat);

		// cancelling a drawing afterwards leaves the sent photo's file alone
		File sent = new File(shown(chat).get(0).getPath());
		chat.findViewById(R.id.btn_attach_draw).performClick();
		Intent draw = shadowOf(chat).getNextStartedActivityForResult().intent;
		GunDrawActivity sketch = start(GunDrawActivity.class, draw);
		sketch.findViewById(R.id.btn_back).performClick();
		// The drawing's own result code and intent are passed on unchanged after its back button.
		shadowOf(chat).receiveResult(draw, shadowOf(sketch).getResultCode(), shadowOf(sketch).getResultIntent());
		assertTrue(sent.exists());
	}

	private void assertPhotoArrives(final ChatActivity chat) throws Exception {
		assertEquals(3, shown(chat).get(0).getType());
		Packet file = receive(b, ServiceType.MESSAGE_FILE_URL);
		assertNotNull(file);
		assertEquals(1, file.getFieldInt("type"));
		assertEquals(me, file.getFieldInt("from"));
		// The first two bytes, 0xFF 0xD8, are the JPEG start-of-image marker, so the uploaded data
		// is an encoded picture.
		byte[] jpeg = download(file.getFieldString("url"));
		assertEquals((byte) 0xFF, jpeg[0]);
		assertEquals((byte) 0xD8, jpeg[1]);
		assertTrue(waitFor(new Condition() {
			public boolean holds() {
				// The row's state may reach 2 only after the packet goes out, so it is waited for
				// rather than asserted at once.
				return shown(chat).get(0).getState() == 2;
			}
		}));
	}

	/**
	 * Writes a 64 by 48 solid blue JPEG at quality 90, creating parent folders first, and returns
	 * the same file.
	 */
	private static File picture(File file) throws Exception {
		file.getParentFile().mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return file;
	}
}
