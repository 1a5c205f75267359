/*
 * Runs the two photo screens on pictures made on the spot: picture writes a plain blue JPEG into
 * the cache directory, and shown waits for the loading view to go. One test uploads such a picture
 * as a friend's avatar and saves the large version through the download menu. The other hands a
 * local file to the review screen and expects that path back with RESULT_OK.
 */
package com.zalbetia.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;

import com.evriza.R;
import com.zalbetia.AppTestBase;
import com.zalbetia.activity.more.ReviewPhotoActivity;
import com.zalbetia.activity.more.ViewPhotoActivity;
import com.zalbetia.common.Utils;
import com.zalbetia.util.ChangeAvatarUtil;

/** View a friend's photo and save it; review a picked picture and take it. */
public class PhotoTest extends AppTestBase {

	private static File picture(String name) throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		// A solid 120 by 90 bitmap at JPEG quality 90 gives a small but real image file for the
		// screens to load.
		Bitmap bitmap = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return file;
	}

	/**
	 * A screen that gives up on loading finishes, so the loading view being GONE would not on its
	 * own prove that the photo showed.
	 */
	private boolean shown(final Activity screen) {
		return waitFor(new Condition() {
			public boolean holds() {
				return screen.findViewById(R.id.pr_loading).getVisibility() == View.GONE;
			}
		}) && !screen.isFinishing();
	}

	@Test
	public void viewAFriendsPhotoAndSaveIt() throws Exception {
		int friend = server.addUser("84900000071", "secret", "Binh");
		// the friend's avatar, as the friend's own phone uploads it
		String avatarSmall = ChangeAvatarUtil.simpleChange(friend, picture("binh.jpg").getPath(), 0, 0, 0, 0);
		assertNotNull(avatarSmall);

		// The large version's path is the small avatar path with .1280.jpg appended.
		String photo = avatarSmall + ".1280.jpg";
		ViewPhotoActivity screen = Robolectric.buildActivity(ViewPhotoActivity.class,
				new Intent().putExtra("photo_path", photo)).setup().get();
		assertTrue(shown(screen));
		shadowOf(screen).clickMenuItem(R.id.menu_download);
		// The saved copy is expected in the app's picture subdirectory, named by the part of the
		// photo path after the last slash.
		final File saved = new File(Utils.getAppSubDirectory(screen, "picture"), photo.substring(photo.lastIndexOf('/') + 1));
		assertTrue(waitFor(new Condition() {
			public boolean holds() {
				return saved.length() > 0;
			}
		}));
	}

	@Test
	public void reviewAPickedPictureAndTakeIt() throws Exception {
		String path = picture("mine.jpg").getPath();
		Intent intent = new Intent().putExtra("path", path).putExtra("path_ext", "file:///" + path);
		ReviewPhotoActivity screen = Robolectric.buildActivity(ReviewPhotoActivity.class, intent).setup().get();
		assertTrue(shown(screen));
		shadowOf(screen).clickMenuItem(R.id.menu_download);
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertEquals(path, shadowOf(screen).getResultIntent().getStringExtra("path"));
	}
}
