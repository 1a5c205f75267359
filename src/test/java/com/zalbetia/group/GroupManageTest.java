/*
 * Exercises group management on the real screens: the groups list on the home screen, the group
 * info screen, renaming, inviting, removing a member, leaving, and handing over the admin role. In
 * these tests, makeGroup(null, ...) leaves me as the admin and makeGroup(b, ...) makes me a plain
 * member. openInfo builds the info screen and waits until its member list holds the expected
 * count. memberRow turns a member into a list position, one past the adapter index because of the
 * header row. openPicker and inviteDung chain from the info screen to a finished invite.
 */
package com.zalbetia.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evriza.R;
import com.zalbetia.activity.FriendInfoActivity;
import com.zalbetia.activity.HomeActivity;
import com.zalbetia.activity.group.ChatGroupActivity;
import com.zalbetia.activity.group.GroupInfomationActivity;
import com.zalbetia.activity.more.ChooseMultiContactActivity;
import com.zalbetia.activity.more.ChooseNewAdminGroupActivity;
import com.zalbetia.adapter.ContactAdapter;
import com.zalbetia.adapter.GroupAdapter;
import com.zalbetia.adapter.GroupMemberAdapter;
import com.zalbetia.common.Common;
import com.zalbetia.database.model.Group;
import com.zalbetia.network.packet.Packet;
import com.zalbetia.network.packet.ServiceType;

public class GroupManageTest extends GroupTestBase {

	/**
	 * The contacts tab's groups list fetches my groups and opens one's info, which lists its members; a
	 * member opens their profile, "message" opens the chat.
	 */
	@Test
	public void listsMyGroupsAndShowsGroupInfo() throws Exception {
		// b made this group, and the test then checks that the groups grid filled after the server
		// received a GET_LIST_CHAT_GROUP request.
		int groupId = makeGroup(b, "Trip");
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		((ViewPager) home.findViewById(R.id.pager)).setCurrentItem(1);
		// Idling the main looper runs the work queued by switching to page 1, so the groups tab
		// can be clicked.
		shadowOf(Looper.getMainLooper()).idle();
		home.findViewById(R.id.tab_mini_group).performClick();
		final GridView groups = (GridView) home.findViewById(R.id.groups);
		assertTrue(waitFor(new Condition() {
			public boolean holds() {
				return groups.getAdapter() != null && groups.getAdapter().getCount() == 1
						&& "Trip".equals(((GroupAdapter) groups.getAdapter()).get(0).getGroupName());
			}
		}));
		assertTrue(Received.any(server, ServiceType.GET_LIST_CHAT_GROUP));
		groups.performItemClick(null, 0, 0);
		Intent toInfo = shadowOf(home).getNextStartedActivity();
		assertEquals(GroupInfomationActivity.class.getName(), toInfo.getComponent().getClassName());
		assertEquals(groupId, toInfo.getIntExtra("userId", -1));

		// The started intent is not run; a fresh info screen is built for the same group id and
		// awaited with three members.
		GroupInfomationActivity info = openInfo(groupId, 3);
		assertEquals("Trip", ((EditText) info.findViewById(R.id.et_name)).getText().toString());
		assertEquals("3 " + info.getString(R.string.members),
				((TextView) info.findViewById(R.id.tv_num_member)).getText().toString());

		ListView members = (ListView) info.findViewById(R.id.lv_member);
		// memberRow already adds one for the header row, so the click lands on binh's row.
		members.performItemClick(null, memberRow(info, binh), 0);
		Intent profile = shadowOf(info).getNextStartedActivity();
		assertEquals(FriendInfoActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(binh, profile.getIntExtra("userId", -1));
		info.findViewById(R.id.btn_message).performClick();
		Intent chat = shadowOf(info).getNextStartedActivity();
		assertEquals(ChatGroupActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(groupId, chat.getIntExtra("userId", -1));
	}

	/** Renaming from the group's info renames it here and for the members. */
	@Test
	public void renamesGroup() throws Exception {
		final int groupId = makeGroup(null, "Trip");
		GroupInfomationActivity info = openInfo(groupId, 3);
		info.findViewById(R.id.btn_edit).performClick();
		((EditText) info.findViewById(R.id.et_name)).setText("Beach");
		info.findViewById(R.id.btn_ok).performClick();
		// Waits for the locally stored group to take the new name, not just the text field.
		group(groupId, new GroupCondition() {
			public boolean holds(Group g) {
				return "Beach".equals(g.getGroupName());
			}
		});
		Packet p = await(b, ServiceType.CHAT_GROUP_RENAME_NOTIFICATION);
		assertNotNull(p);
		assertEquals("Beach", p.getFieldString("name"));
		// After OK, the name field goes back to being read-only.
		assertFalse(info.findViewById(R.id.et_name).isEnabled());
	}

	/** Members picked in the contact picker are invited; they and the group learn of it. */
	@Test
	public void invitesMembers() throws Exception {
		final int groupId = makeGroup(null, "Trip");
		inviteDung(openPicker(groupId));
		// d is the invited client; c, already a member, must get the same notice.
		Packet p = await(d, ServiceType.INVITE_CHAT_GROUP_NOTIFICATION);
		assertNotNull(p);
		assertEquals(groupId, p.getFieldInt("group"));
		// invited is a JSON array holding only dung's id.
		assertEquals(new JSONArray().put(dung).toString(), p.getField("invited").toString());
		assertNotNull(await(c, ServiceType.INVITE_CHAT_GROUP_NOTIFICATION));
		group(groupId, new GroupCondition() {
			public boolean holds(Group g) {
				// The stored count rises from three to four.
				return g.getNumMember() == 4;
			}
		});
	}

	/** Rule: an invite the server refuses, as I was removed meanwhile, still closes the picker. */
	@Test
	public void refusedInviteClosesThePicker() throws Exception {
		final int groupId = makeGroup(b, "Trip");
		ChooseMultiContactActivity picker = openPicker(groupId);
		// The admin b removes me with LEAVE_CHAT_GROUP and leaveUser set to me. The test waits for
		// b's answer, with r equal to 0, so the removal is done before the invite goes out.
		b.send(ServiceType.LEAVE_CHAT_GROUP, "group", groupId, "leaveUser", me);
		assertEquals(0, await(b, ServiceType.LEAVE_CHAT_GROUP).getFieldInt("r"));
		// inviteDung asserts that the picker finishes, which is the whole check here.
		inviteDung(picker);
	}

	/** The admin long-presses a member and removes them; the header and footer rows offer nothing. */
	@Test
	public void adminRemovesMember() throws Exception {
		final int groupId = makeGroup(null, "Trip");
		GroupInfomationActivity info = openInfo(groupId, 3);
		ListView list = (ListView) info.findViewById(R.id.lv_member);
		// Position 0 is the header and the last position the footer. A long press on either must
		// open no dialog, which is checked by the latest dialog staying the same object.
		Dialog before = ShadowDialog.getLatestDialog();
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		list.getOnItemLongClickListener().onItemLongClick(list, null, list.getCount() - 1, 0);
		assertTrue(ShadowDialog.getLatestDialog() == before);
		longPressMember(info, chi);
		// Confirms the removal in the dialog the long press opened.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
		Packet p = await(c, ServiceType.LEAVE_CHAT_GROUP_NOTIFICATION);
		assertNotNull(p);
		assertEquals(chi, p.getFieldInt("leaveUser"));
		group(groupId, new GroupCondition() {
			public boolean holds(Group g) {
				// getStringUsers holds member ids as text, so chi's id must be gone from it and
				// the count must drop from 3 to 2.
				return g.getNumMember() == 2 && !g.getStringUsers().contains(String.valueOf(chi));
			}
		});
	}

	/** Rule: only the admin may remove a member; a member's long press on a member offers nothing. */
	@Test
	public void memberCannotRemoveMembers() throws Exception {
		int groupId = makeGroup(b, "Trip");
		GroupInfomationActivity info = openInfo(groupId, 3);
		Dialog before = ShadowDialog.getLatestDialog();
		longPressMember(info, chi);
		assertTrue(ShadowDialog.getLatestDialog() == before);
	}

	/** A member leaves from the group's info; the screen closes and the group is left here and on the server. */
	@Test
	public void memberLeavesGroup() throws Exception {
		final int groupId = makeGroup(b, "Trip");
		final GroupInfomationActivity info = openInfo(groupId, 3);
		info.findViewById(R.id.btn_leave_group).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
		assertTrue(waitFor(new Condition() {
			public boolean holds() {
				return info.isFinishing();
			}
		}));
		Packet p = await(b, ServiceType.LEAVE_CHAT_GROUP_NOTIFICATION);
		assertNotNull(p);
		assertEquals(me, p.getFieldInt("leaveUser"));
		// The group stays stored locally, but is marked as no longer containing me.
		assertFalse(Common.userDb.getGroupByGroupId(groupId).isContainMe());
	}

	/**
	 * Rule: the admin hands the admin role over before leaving. From the chat's side menu nothing is sent until
	 * a new admin is picked among the other members; then the chat closes and the pick is the admin.
	 */
	@Test
	public void adminHandsOverBeforeLeaving() throws Exception {
		final int groupId = makeGroup(null, "Trip");
		final ChatGroupActivity chat = openChat(groupId, "Trip");
		// The avatar opens the chat's side menu, which holds the leave button.
		chat.findViewById(R.id.imv_avatar).performClick();
		chat.findViewById(R.id.btn_leave_group).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
		ShadowActivity.IntentForResult toChoose = shadowOf(chat).getNextStartedActivityForResult();
		assertEquals(ChooseNewAdminGroupActivity.class.getName(), toChoose.intent.getComponent().getClassName());
		// Confirming leave as admin only starts the new-admin picker; no LEAVE_CHAT_GROUP may have
		// reached the server yet.
		assertFalse(Received.any(server, ServiceType.LEAVE_CHAT_GROUP));

		ChooseNewAdminGroupActivity choose = Robolectric.buildActivity(ChooseNewAdminGroupActivity.class,
				toChoose.intent).setup().get();
		ListView candidates = (ListView) choose.findViewById(R.id.contacts);
		GroupMemberAdapter adapter = (GroupMemberAdapter) candidates.getAdapter();
		// The candidates are the two members other than me.
		assertEquals(2, adapter.getCount());
		// Only positions 0 and 1 exist, so if binh is not at 0 he is at 1.
		int at = adapter.get(0).getUserId() == binh ? 0 : 1;
		candidates.performItemClick(null, at, at);
		assertEquals(Activity.RESULT_OK, shadowOf(choose).getResultCode());
		// Passing the picker's result back to the chat triggers the leave, with the pick sent as
		// newAdmin.
		shadowOf(chat).receiveResult(toChoose.intent, Activity.RESULT_OK, shadowOf(choose).getResultIntent());
		assertTrue(waitFor(new Condition() {
			public boolean holds() {
				return chat.isFinishing();
			}
		}));
		Packet p = await(b, ServiceType.LEAVE_CHAT_GROUP_NOTIFICATION);
		assertNotNull(p);
		assertEquals(me, p.getFieldInt("leaveUser"));
		assertEquals(binh, p.getFieldInt("newAdmin"));
		assertFalse(Common.userDb.getGroupByGroupId(groupId).isContainMe());
	}

	/** The group's info screen as the groups tab opens it, once it lists the given number of members. */
	/** The contact picker, opened from the group's info once my three friends are stored. */
	private ChooseMultiContactActivity openPicker(int groupId) {
		// The picker lists friends from the local database, so all three must be stored or dung
		// might be missing.
		assertTrue(waitFor(new Condition() {
			public boolean holds() {
				return Common.messageDb.getAllFriends(me).size() == 3;
			}
		}));
		GroupInfomationActivity info = openInfo(groupId, 3);
		info.findViewById(R.id.btn_add_member).performClick();
		// The add-member button starts the picker for a result, and that intent builds the picker
		// so it knows the group.
		ShadowActivity.IntentForResult toPick = shadowOf(info).getNextStartedActivityForResult();
		assertEquals(ChooseMultiContactActivity.class.getName(), toPick.intent.getComponent().getClassName());
		return Robolectric.buildActivity(ChooseMultiContactActivity.class, toPick.intent).setup().get();
	}

	/** Picks Dung and sends the invite; the picker closes on the server's answer. */
	private void inviteDung(final ChooseMultiContactActivity picker) {
		ListView list = (ListView) picker.findViewById(R.id.contacts);
		ContactAdapter adapter = (ContactAdapter) list.getAdapter();
		// Matches by id, so only dung's row is selected.
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.get(i).getUserId() == dung) {
				list.performItemClick(null, i, i);
			}
		}
		picker.findViewById(R.id.btn_menu_right).performClick();
		// The picker closes only on the server's answer, so its finishing is awaited.
		assertTrue(waitFor(new Condition() {
			public boolean holds() {
				return picker.isFinishing();
			}
		}));
	}

	/**
	 * Builds the info screen directly with the group id under userId. The list's adapter becomes a
	 * HeaderViewListAdapter once the header and footer are added. The wait also requires the
	 * wrapped member adapter to exist and to hold exactly members rows, because it fills
	 * asynchronously.
	 */
	private static GroupInfomationActivity openInfo(int groupId, final int members) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupInfomationActivity.class);
		intent.putExtra("userId", groupId);
		final GroupInfomationActivity info = Robolectric.buildActivity(GroupInfomationActivity.class, intent).setup().get();
		assertTrue(waitFor(new Condition() {
			public boolean holds() {
				ListView list = (ListView) info.findViewById(R.id.lv_member);
				return list.getAdapter() instanceof HeaderViewListAdapter
						&& ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter() != null
						&& members(info).getCount() == members;
			}
		}));
		return info;
	}

	private static GroupMemberAdapter members(GroupInfomationActivity info) {
		ListView list = (ListView) info.findViewById(R.id.lv_member);
		return (GroupMemberAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	/** The list position of a member's row (the header takes position 0). */
	private static int memberRow(GroupInfomationActivity info, int userId) {
		// Example: a member at adapter index 1 sits at list position 2.
		GroupMemberAdapter adapter = members(info);
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.get(i).getUserId() == userId) {
				return i + 1;
			}
		}
		// Fails the test rather than returning a position that would press the wrong row.
		throw new AssertionError("no member " + userId);
	}

	private static void longPressMember(GroupInfomationActivity info, int userId) {
		ListView list = (ListView) info.findViewById(R.id.lv_member);
		int at = memberRow(info, userId);
		// Calls the listener directly with the list position, as a real long press would pass it.
		list.getOnItemLongClickListener().onItemLongClick(list, null, at, at);
	}
}
