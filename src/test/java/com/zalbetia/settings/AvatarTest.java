/*
 * Walks the avatar flow on InfoActivity: pick a photo from the library, crop it, check the upload,
 * then remove it. The test reads each activity the screen starts for a result from the Robolectric
 * shadow and hands the result back with receiveResult, so the screen's result handling runs in the
 * same order as on a device.
 */
package com.zalbetia.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import com.evriza.R;
import com.zalbetia.AppTestBase;
import com.zalbetia.activity.InfoActivity;
import com.zalbetia.activity.more.CropImageActivity;
import com.zalbetia.common.Common;
import com.zalbetia.common.Utils;
import com.zalbetia.database.model.Contact;
import com.zalbetia.network.packet.ServiceType;

public class AvatarTest extends AppTestBase {

	@Test
	public void picksCropsUploadsThenRemovesTheAvatar() throws Exception {
		server.addUser("84900000022", "secret", "Binh");
		final int me = login("84900000022", Utils.md5("secret"));
		InfoActivity info = Robolectric.buildActivity(InfoActivity.class).setup().get();
		ShadowActivity shadow = shadowOf(info);

		info.findViewById(R.id.v_avatar).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.v_library).performClick();
		Intent pick = shadow.getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());

		// A real 200 by 160 red JPEG in the cache directory gives the crop screen a file it can
		// decode from the picked Uri.
		File photo = new File(info.getCacheDir(), "photo.jpg");
		Bitmap bitmap = Bitmap.createBitmap(200, 160, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		FileOutputStream out = new FileOutputStream(photo);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

		Intent toCrop = shadow.getNextStartedActivityForResult().intent;
		CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, toCrop).setup().get();
		crop.findViewById(R.id.btn_done).performClick();
		shadow.receiveResult(toCrop, Activity.RESULT_OK, shadowOf(crop).getResultIntent());

		// Success needs both a non-empty small avatar on the user's own contact and a
		// USER_CHANGE_INFO_NOTIFY reaching the server.
		assertTrue(waitFor(new Condition() {
			public boolean holds() {
				Contact c = Common.messageDb.getContactByUserId(me);
				return c.getAvatarSmall() != null && c.getAvatarSmall().length() > 0;
			}
		}));
		assertTrue(waitFor(new Condition() {
			public boolean holds() {
				return Received.last(server, ServiceType.USER_CHANGE_INFO_NOTIFY) != null;
			}
		}));

		// Removal goes through the avatar dialog and then a confirmation; afterwards the small
		// avatar is an empty string and the last UPDATE_USER_INFO carries "deleteAvatar":1.
		info.findViewById(R.id.v_avatar).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.v_remove).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
		assertTrue(waitFor(new Condition() {
			public boolean holds() {
				return "".equals(Common.messageDb.getContactByUserId(me).getAvatarSmall());
			}
		}));
		assertTrue(Received.last(server, ServiceType.UPDATE_USER_INFO).contains("\"deleteAvatar\":1"));
	}
}
