/*
 * Exercises scheduled messages against the stub server, with a signed-in account that has one
 * friend. signIn creates both users, befriends them, logs in and keeps the friend's id in a field.
 * One test adds a schedule by sending the packet directly, then lists it, deletes it and reloads.
 * The other goes through the add screen, the contact chooser and the date and time pickers, then
 * moves the server clock on and waits for the friend's client to get the text.
 */
package com.zalbetia.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.ContextMenu.ContextMenuInfo;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.evriza.R;
import com.zalbetia.AppTestBase;
import com.zalbetia.TestClient;
import com.zalbetia.activity.AddScheduleMessageActivity;
import com.zalbetia.activity.ScheduleMessageActivity;
import com.zalbetia.activity.more.ChooseOneContactActivity;
import com.zalbetia.common.Common;
import com.zalbetia.common.Utils;
import com.zalbetia.database.model.IMMessage;
import com.zalbetia.network.connect.PacketSenderThread;
import com.zalbetia.network.packet.Packet;
import com.zalbetia.network.packet.ServiceType;
import com.zalbetia.settings.Received;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

/** See and delete my scheduled messages; schedule one, which the server sends at its time. */
public class ScheduleMessageTest extends AppTestBase {

	private int friend;

	private void signIn() {
		int me = server.addUser("84900000061", "secret", "An");
		friend = server.addUser("84900000062", "secret", "Binh");
		server.makeFriends(me, friend);
		login("84900000061", Utils.md5("secret"));
	}

	private static ListView rows(ScheduleMessageActivity screen) {
		return ((PullToRefreshListView) screen.findViewById(R.id.lv_messages)).getRefreshableView();
	}

	/**
	 * The pull-to-refresh list wraps its adapter in a HeaderViewListAdapter, so counting the
	 * wrapped adapter leaves the header row out; a null adapter means the list has not loaded yet.
	 */
	private boolean shows(final ScheduleMessageActivity screen, final int count) {
		return waitFor(new Condition() {
			public boolean holds() {
				ListAdapter shown = rows(screen).getAdapter();
				return shown != null && ((HeaderViewListAdapter) shown).getWrappedAdapter().getCount() == count;
			}
		});
	}

	@Test
	public void seeAndDeleteAScheduledMessage() {
		signIn();
		Packet add = new Packet(ServiceType.SCHEDULE_MESSAGE_ADD);
		add.setField("to", friend);
		add.setField("msg", "see you");
		// The time field is in seconds: current milliseconds divided by 1000, plus 3600, puts it
		// one hour ahead, so the schedule stays pending for the whole test.
		add.setField("time", System.currentTimeMillis() / 1000 + 3600);
		PacketSenderThread.getInstance().send(add);
		// Waiting until the server has the add packet keeps the list screen from loading before
		// the schedule exists.
		assertTrue(waitFor(new Condition() {
			public boolean holds() {
				return Received.has(server, ServiceType.SCHEDULE_MESSAGE_ADD);
			}
		}));

		final ScheduleMessageActivity screen = Robolectric.buildActivity(ScheduleMessageActivity.class).setup().get();
		assertTrue(shows(screen, 1));
		// The menu item reports position 1, where a long press on the only schedule would land, so
		// the delete acts on it without a real long press.
		screen.onContextItemSelected(new RoboMenuItem(R.id.menu_delete) {
			@Override
			public ContextMenuInfo getMenuInfo() {
				// the pull-to-refresh header is the list's first row
				return new AdapterContextMenuInfo(null, 1, 0);
			}
		});
		assertTrue(waitFor(new Condition() {
			public boolean holds() {
				// 0 is View.VISIBLE; the empty-list text appearing shows that the delete went
				// through.
				return screen.findViewById(R.id.tv_no_message).getVisibility() == 0;
			}
		}));

		// A freshly built list screen must also show no schedules, so the delete has to outlast
		// this screen.
		ScheduleMessageActivity again = Robolectric.buildActivity(ScheduleMessageActivity.class).setup().get();
		assertTrue(shows(again, 0));
	}

	@Test
	public void scheduleAMessageTheServerSendsAtItsTime() throws Exception {
		signIn();
		TestClient binh = new TestClient("84900000062", Utils.md5("secret"));
		ScheduleMessageActivity list = Robolectric.buildActivity(ScheduleMessageActivity.class).setup().get();
		list.findViewById(R.id.btn_menu_right).performClick();
		// Each child screen is built from the intent its parent started for a result, and its
		// result is later handed back with receiveResult, as the system would do.
		IntentForResult toAdd = shadowOf(list).getNextStartedActivityForResult();
		AddScheduleMessageActivity add = Robolectric.buildActivity(AddScheduleMessageActivity.class, toAdd.intent).setup().get();

		add.findViewById(R.id.v_contact).performClick();
		IntentForResult toChoose = shadowOf(add).getNextStartedActivityForResult();
		ChooseOneContactActivity choose = Robolectric.buildActivity(ChooseOneContactActivity.class, toChoose.intent).setup().get();
		ListView contacts = (ListView) choose.findViewById(R.id.contacts);
		for (int i = 0; i < choose.adapter.getCount(); i++) {
			if (choose.adapter.get(i).getUserId() == friend) {
				contacts.performItemClick(null, i, 0);
			}
		}
		shadowOf(add).receiveResult(toChoose.intent, shadowOf(choose).getResultCode(), shadowOf(choose).getResultIntent());

		// the next minute: the server's clock is then moved on to it rather than waited for
		Calendar at = Calendar.getInstance();
		at.add(Calendar.MINUTE, 1);
		add.findViewById(R.id.tv_date).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		date.updateDate(at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH));
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		add.findViewById(R.id.tv_time).performClick();
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		((EditText) add.findViewById(R.id.et_message)).setText("happy birthday");
		add.findViewById(R.id.btn_send).performClick();

		final AddScheduleMessageActivity adding = add;
		assertTrue(waitFor(new Condition() {
			public boolean holds() {
				return adding.isFinishing();
			}
		}));
		final IMMessage mine = Common.messageDb.getMessagesByUserId(friend).get(0);
		// The locally stored copy must be in state 5 right after sending, and in state 2 once the
		// server has delivered it, as checked at the end.
		assertEquals(5, mine.getState());
		shadowOf(list).receiveResult(toAdd.intent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
		assertTrue(shows(list, 1));

		// Moving the server clock on by 120 seconds passes the time set one minute ahead, whatever
		// seconds were left in the current minute.
		server.advanceClock(120);
		Packet got = binh.await(ServiceType.HAVE_MESSAGE);
		assertNotNull(got);
		// Only the end of the packet data is compared, since the message text comes last in it.
		assertTrue(new String(got.getData(), "UTF-8").endsWith("happy birthday"));
		assertTrue(waitFor(new Condition() {
			public boolean holds() {
				return Common.messageDb.getMessageByMsgId(mine.getMsgId(), friend).getState() == 2;
			}
		}));
		binh.close();
	}
}
