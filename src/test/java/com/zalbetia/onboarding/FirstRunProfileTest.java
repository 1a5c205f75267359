/*
 * Walks the first-run profile screens after sign-in, from name and gender to birthday to avatar,
 * and checks that each step reaches the server and the local contact row. Each test creates its
 * own user, logs in and opens one screen directly. It ends by opening the next screen from the
 * intent that screen started. The avatar test plays the camera and crop screens itself, writing
 * the photo file and forwarding each screen's result back.
 */
package com.zalbetia.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.RadioButton;

import com.evriza.R;
import com.zalbetia.activity.HomeActivity;
import com.zalbetia.activity.StartUpdateBirthdayActivity;
import com.zalbetia.activity.StartUpdateNameActivity;
import com.zalbetia.activity.more.ChooseAvatarActivity;
import com.zalbetia.activity.more.CropImageActivity;
import com.zalbetia.common.Common;
import com.zalbetia.common.Utils;
import com.zalbetia.database.model.Contact;
import com.zalbetia.network.packet.ServiceType;
import com.zalbetia.util.HttpUtil;

/** The first-run profile after registering: name and gender, birthday, first avatar. */
public class FirstRunProfileTest extends OnboardingBase {

	boolean serverGot(int service, int userId, String text) {
		for (String line : server.received()) {
			// Matches lines for this service and user whose text also contains the given value,
			// such as the name that was sent.
			if (line.startsWith(service + " " + userId + " ") && line.contains(text)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void nameAndGenderAreSetAfterTheFacebookButtonFails() {
		final int id = server.addUser("84912000011", "secret1", "");
		login("84912000011", Utils.md5("secret1"));
		StartUpdateNameActivity screen = open(StartUpdateNameActivity.class);
		screen.findViewById(R.id.v_fb).performClick();
		// The name field is still empty after the Facebook button is tapped.
		assertEquals("", text(screen, R.id.et_name));

		type(screen, R.id.et_name, "Dung Tran");
		((RadioButton) screen.findViewById(R.id.rdb_male)).setChecked(true);
		screen.findViewById(R.id.btn_next).performClick();
		open(StartUpdateBirthdayActivity.class, next(screen));
		// The update sent to the server must carry the typed name.
		assertTrue(serverGot(ServiceType.UPDATE_USER_INFO.getValue(), id, "Dung Tran"));
		assertTrue(prefs().getBoolean("com.evriza.login", false));
		// The local contact row is polled until it holds the new name and the gender value the
		// test expects.
		assertTrue(waitFor(new Condition() {
			public boolean holds() {
				Contact me = Common.messageDb.getContactByUserId(id);
				return "Dung Tran".equals(me.getFullName()) && me.getSex() == 2;
			}
		}));
	}

	@Test
	public void birthdayIsPickedAndSent() {
		final int id = server.addUser("84912000012", "secret1", "Em");
		login("84912000012", Utils.md5("secret1"));
		StartUpdateBirthdayActivity screen = open(StartUpdateBirthdayActivity.class);
		screen.findViewById(R.id.v_birthday).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from 0, so 2 is March, and the label reads day/month/year:
		// "5/3/1990".
		picker.updateDate(1990, 2, 5);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the queued main-thread work, so the label shows the picked date before it is read.
		ShadowLooper.idleMainLooper();
		assertEquals("5/3/1990", text(screen, R.id.tv_birthday));

		screen.findViewById(R.id.btn_next).performClick();
		open(ChooseAvatarActivity.class, next(screen));
		assertTrue(serverGot(ServiceType.UPDATE_USER_INFO.getValue(), id, "birthday"));
		assertTrue(waitFor(new Condition() {
			public boolean holds() {
				// Any positive stored birthday passes; the exact value is not checked.
				return Common.messageDb.getContactByUserId(id).getBirthday() > 0;
			}
		}));
	}

	@Test
	public void firstAvatarIsTakenCroppedAndUploaded() throws Exception {
		final int id = server.addUser("84912000013", "secret1", "Giang");
		login("84912000013", Utils.md5("secret1"));
		ChooseAvatarActivity screen = open(ChooseAvatarActivity.class);
		screen.findViewById(R.id.v_avatar).performClick();
		screen.findViewById(R.id.v_camera).performClick();
		Intent capture = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		// the camera writes its picture where it was asked to
		Bitmap picture = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.RED);
		// The output path comes from the URI the app put in EXTRA_OUTPUT, so the app finds the
		// picture where it asked for it.
		FileOutputStream out = new FileOutputStream(
				new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		// The result carries no data intent, because the picture is already in the file.
		shadowOf(screen).receiveResult(capture, Activity.RESULT_OK, null);

		// Accepting the photo makes the app start the crop screen next.
		Intent cropIntent = shadowOf(screen).getNextStartedActivityForResult().intent;
		CropImageActivity crop = open(CropImageActivity.class, cropIntent);
		crop.findViewById(R.id.btn_done).performClick();
		// The crop screen's own result code and intent are handed back to the avatar screen.
		shadowOf(screen).receiveResult(cropIntent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
		final String uploaded = screen.getString(R.string.avatar_uploaded);
		assertTrue(waitFor(new Condition() {
			public boolean holds() {
				return uploaded.equals(ShadowToast.getTextOfLatestToast());
			}
		}));
		String avatar = Common.messageDb.getContactByUserId(id).getAvatarSmall();
		// The uploaded image must be retrievable from the server at the stored small-avatar path
		// with this suffix.
		assertTrue(HttpUtil.httpGet(avatar + ".150.jpg") != null);

		screen.findViewById(R.id.btn_next).performClick();
		// Finishing the avatar step ends the first run on the home screen.
		open(HomeActivity.class, next(screen));
	}
}
