/*
 * Creates a group through the real screens. The multi-contact picker, built on its own, starts
 * CreateGroupActivity for a result. That screen returns the new group's id, and the picker, given
 * that result, opens the group chat. The accounts me, binh and chi and the protocol clients b and
 * c come from the base class. Both clients must receive the creation notice carrying the group's
 * id and name.
 */
package com.zalbetia.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.evriza.R;
import com.zalbetia.activity.group.ChatGroupActivity;
import com.zalbetia.activity.group.CreateGroupActivity;
import com.zalbetia.activity.more.ChooseMultiContactActivity;
import com.zalbetia.adapter.ContactAdapter;
import com.zalbetia.common.Common;
import com.zalbetia.database.model.Group;
import com.zalbetia.network.packet.Packet;
import com.zalbetia.network.packet.ServiceType;

public class GroupCreateTest extends GroupTestBase {

	/** Pick two friends, name the group, and land in its chat; both friends are told. */
	@Test
	public void createsGroupFromPickedFriends() throws Exception {
		// The picker lists friends from the local database, so all three must be stored before it
		// is built, or the loop below could miss binh or chi.
		assertTrue(waitFor(new Condition() {
			public boolean holds() {
				return Common.messageDb.getAllFriends(me).size() == 3;
			}
		}));
		ChooseMultiContactActivity picker = Robolectric.buildActivity(ChooseMultiContactActivity.class).setup().get();
		ListView list = (ListView) picker.findViewById(R.id.contacts);
		ContactAdapter adapter = (ContactAdapter) list.getAdapter();
		// Rows are matched by user id, since the test fixes no order; each click adds that friend
		// to the selection.
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.get(i).getUserId() == binh || adapter.get(i).getUserId() == chi) {
				list.performItemClick(null, i, i);
			}
		}
		picker.findViewById(R.id.btn_menu_right).performClick();
		// The menu button starts the create screen for a result. Its intent is used below both to
		// build that screen and to return its result to the picker.
		Intent toCreate = shadowOf(picker).getNextStartedActivityForResult().intent;
		assertEquals(CreateGroupActivity.class.getName(), toCreate.getComponent().getClassName());

		final CreateGroupActivity create = Robolectric.buildActivity(CreateGroupActivity.class, toCreate).setup().get();
		((EditText) create.findViewById(R.id.et_name)).setText("Trip");
		create.findViewById(R.id.btn_continue).performClick();
		assertTrue(waitFor(new Condition() {
			public boolean holds() {
				return create.isFinishing();
			}
		}));
		assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
		// The new group's id comes back under the userId extra, the same key the chat screen is
		// checked with at the end.
		int groupId = shadowOf(create).getResultIntent().getIntExtra("userId", -1);
		Group g = Common.userDb.getGroupByGroupId(groupId);
		assertEquals("Trip", g.getGroupName());
		assertEquals(me, g.getAdminId());
		// Three members: me as admin plus the two friends picked.
		assertEquals(3, g.getNumMember());
		for (Packet p : new Packet[] { b.await(ServiceType.MAKE_CHAT_GROUP_NOTIFICATION),
				c.await(ServiceType.MAKE_CHAT_GROUP_NOTIFICATION) }) {
			assertNotNull(p);
			assertEquals(groupId, p.getFieldInt("group"));
			assertEquals("Trip", p.getFieldString("name"));
		}

		// Handing the create screen's result to the picker is what makes it open the chat for that
		// group.
		shadowOf(picker).receiveResult(toCreate, Activity.RESULT_OK, shadowOf(create).getResultIntent());
		Intent toChat = shadowOf(picker).getNextStartedActivity();
		assertEquals(ChatGroupActivity.class.getName(), toChat.getComponent().getClassName());
		assertEquals(groupId, toChat.getIntExtra("userId", -1));
	}
}
