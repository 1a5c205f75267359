/*
 * Drives the sticker store through its screens against the test server. The first test goes from
 * the chat's emoticon panel to the pack list and a pack's detail screen, downloads the pack, and
 * checks the folder on disk, the list item's flag and the panel's page count. It then deletes the
 * pack from the same detail screen and checks that each of these goes back. The chat controller is
 * paused while the store is in front and resumed afterwards, so the chat picks up the new pack.
 * The second test opens a detail screen for a pack the server has no zip for and follows the
 * failure path.
 */
package com.zalbetia.sticker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evriza.R;
import com.zalbetia.AppTestBase;
import com.zalbetia.activity.ListStickerActivity;
import com.zalbetia.activity.StickerDetailActivity;
import com.zalbetia.activity.solo.ChatActivity;
import com.zalbetia.common.Common;
import com.zalbetia.common.Utils;
import com.zalbetia.database.model.StickerSet;

public class StickerStoreTest extends AppTestBase {

	/** Chat panel "download stickers" lists the server's packs; one is downloaded, shown in the panel, then deleted. */
	@Test
	public void downloadsAndDeletesAPack() {
		Common.stickerPath = null; // as in a fresh app process: the chat screen finds the folder
		int a = server.addUser("84900000021", "secret", "An");
		int b = server.addUser("84900000022", "secret", "Binh");
		server.makeFriends(a, b);
		login("84900000021", Utils.md5("secret"));

		Intent open = new Intent().putExtra("userId", b).putExtra("fullname", "Binh");
		// The controller is kept so the chat can be paused and resumed around the store's screens.
		ActivityController<ChatActivity> chatController = Robolectric.buildActivity(ChatActivity.class, open).setup();
		ChatActivity chat = chatController.get();
		final ViewPager pager = (ViewPager) chat.findViewById(R.id.emoticons_pager);
		assertTrue(waitFor(new Condition() {
			public boolean holds() {
				// Before any pack is downloaded, the panel has one page.
				return pager.getAdapter() != null && pager.getAdapter().getCount() == 1;
			}
		}));

		chat.findViewById(R.id.btn_download).performClick();
		Intent next = shadowOf(chat).getNextStartedActivity();
		assertEquals(ListStickerActivity.class.getName(), next.getComponent().getClassName());
		// Pauses the chat as the store covers it; the resume further down lets it count its pages
		// again.
		chatController.pause();
		ListStickerActivity store = Robolectric.buildActivity(ListStickerActivity.class, next).setup().get();
		final ListView packs = (ListView) store.findViewById(R.id.lv_sticker);
		assertTrue(waitFor(new Condition() {
			public boolean holds() {
				// The server offers two packs; row 0 is the one opened below.
				return packs.getAdapter().getCount() == 2;
			}
		}));

		// row of pack 2 opens its detail; download it and close
		packs.getAdapter().getView(0, null, packs).performClick();
		next = shadowOf(store).getNextStartedActivity();
		StickerDetailActivity detail = Robolectric.buildActivity(StickerDetailActivity.class, next).setup().get();
		detail.findViewById(R.id.btn_download).performClick();
		// A downloaded pack lives in a folder named by its id under Common.stickerPath, which the
		// chat screen set when it started.
		final File pack = new File(Common.stickerPath, "2");
		final TextView close = (TextView) detail.findViewById(R.id.tv_cancel);
		assertTrue(waitFor(new Condition() {
			public boolean holds() {
				// The end of the download shows as the cancel text turning into the "close"
				// string, so this waits for that instead of for the file.
				return close.getText().toString().equals(close.getContext().getString(R.string.close));
			}
		}));
		assertTrue(new File(pack, "1.png").isFile());
		close.performClick();
		// Runs what the click posted to the main thread, such as finishing the detail screen and
		// updating the list item, before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(detail.isFinishing());
		assertTrue(((com.zalbetia.database.model.StickerSet) packs.getAdapter().getItem(0)).isDownloaded());

		chatController.resume();
		assertTrue(waitFor(new Condition() {
			public boolean holds() {
				// After resuming, the panel gains one page for the new pack.
				return pager.getAdapter().getCount() == 2;
			}
		}));

		// delete it again from its detail screen
		packs.getAdapter().getView(0, null, packs).performClick();
		detail = Robolectric.buildActivity(StickerDetailActivity.class, shadowOf(store).getNextStartedActivity()).setup().get();
		// With the pack downloaded, the same button deletes it; it first asks in a dialog,
		// confirmed through btn_positive.
		detail.findViewById(R.id.btn_download).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.btn_positive).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(pack.exists());
		// The list item's flag is cleared straight away, and the chat panel drops back to one
		// page.
		assertFalse(((com.zalbetia.database.model.StickerSet) packs.getAdapter().getItem(0)).isDownloaded());
		assertTrue(waitFor(new Condition() {
			public boolean holds() {
				return pager.getAdapter().getCount() == 1;
			}
		}));
	}

	/** A pack whose zip the server does not have: the download fails, the loading panel goes, an error shows, Back leaves. */
	@Test
	public void failedDownloadClosesTheLoadingPanel() {
		// The pack is built by hand and given through the "sticker_set" extra, so no store list is
		// needed; the server has no zip for id 4.
		StickerSet set = new StickerSet();
		set.setId(4);
		set.setName("Pack 4");
		set.setUrl("http://app.example/sticker/4.zip");
		StickerDetailActivity detail = Robolectric.buildActivity(StickerDetailActivity.class,
				new Intent().putExtra("sticker_set", set)).setup().get();
		detail.findViewById(R.id.btn_download).performClick();
		final View loading = detail.findViewById(R.id.v_load_sticker);
		// The loading panel shows right after the click and must be GONE once the download has
		// failed.
		assertEquals(View.VISIBLE, loading.getVisibility());
		assertTrue(waitFor(new Condition() {
			public boolean holds() {
				return loading.getVisibility() == View.GONE;
			}
		}));
		assertEquals(detail.getString(R.string.error_occured), ShadowToast.getTextOfLatestToast());
		// Back must still finish the screen after the failure.
		detail.onBackPressed();
		assertTrue(detail.isFinishing());
	}
}
