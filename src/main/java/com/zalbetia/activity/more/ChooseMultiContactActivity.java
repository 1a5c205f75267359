/*
 * Lets the user pick several contacts from a searchable friend list and then either start a chat
 * or group (action 0) or invite the picks to an existing group (action 1). Existing group members
 * arrive as Parcelable users in the "users" extra, are pre-selected and cannot be toggled. Each
 * list tap updates the adapter's selection, and refeshHeaderView copies that selection into a
 * horizontal strip of avatar chips, one change per call. The Done button reads the chips in
 * mapInHeader to choose the next screen or send the invite, whose result comes back as a local
 * broadcast.
 */
package com.zalbetia.activity.more;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.evriza.R;
import com.zalbetia.activity.CusActionbarActivity;
import com.zalbetia.activity.group.ChatGroupActivity;
import com.zalbetia.activity.group.CreateGroupActivity;
import com.zalbetia.activity.solo.ChatActivity;
import com.zalbetia.adapter.ContactAdapter;
import com.zalbetia.business.UserManager;
import com.zalbetia.common.Common;
import com.zalbetia.common.Notify;
import com.zalbetia.common.Utils;
import com.zalbetia.database.model.Contact;
import com.zalbetia.database.model.User;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ChooseMultiContactActivity extends CusActionbarActivity {
	/**
	 * Full friend list shown when the search box is empty; row positions in the adapter index into
	 * it.
	 */
	private List<Contact> contacts = new ArrayList<Contact>();
	/**
	 * Filtered rows for the current search text; empty means the full list is showing, which
	 * getPositionOfView relies on.
	 */
	private List<Contact> searchContacts = new ArrayList<Contact>();
	/**
	 * Every loaded friend keyed by userId, except the contact with id 1.
	 */
	private Map<Integer, Contact> mapContacts = new LinkedHashMap<Integer, Contact>();
	/**
	 * Latest copy of the adapter's selection, keyed by userId.
	 */
	private Map<Integer, Contact> mapSelected = new LinkedHashMap<Integer, Contact>();
	/**
	 * Contacts that currently have a chip in the header strip; insertion order matches the
	 * on-screen chip order.
	 */
	private Map<Integer, Contact> mapInHeader = new LinkedHashMap<Integer, Contact>();
	/**
	 * Members already in the group, passed in by the caller; they are shown as selected and clicks
	 * on them are ignored.
	 */
	private Map<Integer, Contact> mapMemberInGroup = new LinkedHashMap<Integer, Contact>();
	private ListView mListView;
	private LinearLayout vListSelect;
	private HorizontalScrollView vScrollHeader;
	private TextView tvNoResult, tvNumSelected;
	private EditText etSearch;
	private View btnDone;
	private ContactAdapter mAdapter;
	/**
	 * 0 opens a chat or creates a group on Done, 1 invites the new picks to groupIdInvite.
	 */
	private int action = 0;
	private BroadcastReceiver inviteChatGroupReceiver;
	private int groupIdInvite;
	private ActionBar mActionBar;

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_choose_multi_contacts);
		// Extras are read before the helpers run because initActionBar and the pre-selection below
		// depend on them.
		List<User> listSharing = getIntent().getParcelableArrayListExtra("users");
		groupIdInvite = getIntent().getIntExtra("groupId", -1);
		action = getIntent().getIntExtra("action", 0);
		if (listSharing != null) {
			for (User i : listSharing) {
				// The signed-in user is never treated as a member, so they cannot appear as a chip
				// or be counted.
				if (i.getUserId() != Common.userId) {
					Contact contact = new Contact();
					contact.setUserId(i.getUserId());
					contact.setFullName(i.getFullname());
					contact.setFullnameAscii(i.getFullnameAscii());
					contact.setAvatarSmall(i.getAvatarSmall());
					mapMemberInGroup.put(i.getUserId(), contact);
					mapMemberInGroup.remove(Common.userId);
					mapSelected.putAll(mapMemberInGroup);
				}
			}
		}
		// getContacts runs last because it needs mListView from setComponentView and creates
		// mAdapter, which the listeners and dispatchTouchEvent use.
		initActionBar();
		setComponentView();
		setViewListener();
		getContacts();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// RESULT_OK comes back from CreateGroupActivity (request 999); its "userId" extra carries
		// the new group id, which opens the group chat.
		if (resultCode == Activity.RESULT_OK) {
			finish();
			int groupId = intent.getIntExtra("userId", -1);
			if (groupId > 0) {
				Intent intentGroup = new Intent(getBaseContext(), ChatGroupActivity.class);
				intentGroup.putExtra("userId", groupId);
				startActivity(intentGroup);
				finish();
			}
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The event is dispatched first so child views still receive it; the checks below only add
		// side effects.
		boolean ret = super.dispatchTouchEvent(ev);
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			int[] scoord = new int[2];
			etSearch.getLocationOnScreen(scoord);

			// A press outside the search box's on-screen bounds hides the soft keyboard.
			if (!(ev.getX() > scoord[0] && ev.getX() < scoord[0] + etSearch.getWidth() && ev.getY() > scoord[1] && ev.getY() < scoord[1]
					+ etSearch.getHeight())) {
				Utils.hideKeyboard(ChooseMultiContactActivity.this);
			}
		}
		// Any touch clears a row highlight left by tapping a header chip.
		mAdapter.removeHighLight();
		return ret;
	}

	private void initActionBar() {
		mActionBar = getSupportActionBar();
		mActionBar.setDisplayShowTitleEnabled(false);
		mActionBar.setDisplayHomeAsUpEnabled(false);
		mActionBar.setDisplayShowHomeEnabled(false);
		mActionBar.setDisplayShowCustomEnabled(true);
		mActionBar.setCustomView(R.layout.actionbar_left);
		((TextView) findViewById(R.id.tv_title)).setText(R.string.select_contact);
		View btnHome = findViewById(R.id.btn_home);
		btnHome.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		// The right action-bar button acts as Done; refeshHeaderView decides when it is shown.
		btnDone = findViewById(R.id.btn_menu_right);
		btnDone.setVisibility(View.GONE);
		if (action == 0) {
			btnDone.setVisibility(View.GONE);
		}
		btnDone.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!Utils.checkNetwork(getBaseContext())) {
					Utils.reportMessage(getBaseContext(), getString(R.string.no_connection));
				} else {
					if (action == 0) {
						// Two or more picks create a group, one pick opens a one-to-one chat, none
						// shows a message.
						if (mapInHeader != null) {
							if (mapInHeader.size() >= 2) {
								Intent intent = new Intent(getBaseContext(), CreateGroupActivity.class);
								intent.putParcelableArrayListExtra("contact", new ArrayList<Parcelable>(mapInHeader.values()));
								startActivityForResult(intent, 999);
							} else if (mapInHeader.size() == 1) {
								List<Contact> listContactTemp = new ArrayList<Contact>(mapInHeader.values());
								int userIdTemp = listContactTemp.get(0).getUserId();
								// Ids of 1 or below are not opened, matching the exclusion of
								// contact id 1 in getContacts.
								if (userIdTemp > 1) {
									Intent intentChat = new Intent(ChooseMultiContactActivity.this, ChatActivity.class);
									intentChat.putExtra("userId", userIdTemp);
									startActivity(intentChat);
									finish();
								}
							} else if (mapInHeader.size() == 0) {
								Utils.reportMessage(getBaseContext(), getString(R.string.no_selected_contact));
							}
						}
					} else if (action == 1) {
						// invite to group
						if (mapInHeader.size() != mapMemberInGroup.size()) {
							Iterator<Integer> it = mapInHeader.keySet().iterator();
							List<Integer> userIds = new ArrayList<Integer>();
							while (it.hasNext()) {
								Integer key = it.next();
								// Only users not already in the group are invited; e.g. members
								// {5,7} and chips {5,7,9} send [9].
								if (!mapMemberInGroup.containsKey(key)) {
									Contact item = mapInHeader.get(key);
									userIds.add(item.getUserId());
								}
							}
							if(userIds.size() > 0){
								showProgressDialog(R.string.loading);
								// The reply arrives through the INVITE_CHAT_GROUP broadcast, whose
								// receiver closes this screen.
								Common.mSendPacketBusiness.sendInviteChatGroup(groupIdInvite, userIds);
							}
						} else {
							finish();
						}
					}
				}
			}
		});
	}

	@SuppressLint("InflateParams")
	private void setComponentView() {
		mListView = (ListView) findViewById(R.id.contacts);
		tvNoResult = (TextView) findViewById(R.id.tv_no_result);
		tvNumSelected = (TextView) findViewById(R.id.tv_num_selected);
		etSearch = (EditText) findViewById(R.id.et_search);
		vListSelect = (LinearLayout) findViewById(R.id.v_list_select);
		vScrollHeader = (HorizontalScrollView) findViewById(R.id.v_scroll_header);
		// The counter shows picked versus the limit of 99, e.g. "3/99".
		tvNumSelected.setText(String.valueOf(mapInHeader.size()) + "/" + 99);
	}

	private void setViewListener() {
		mListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				Contact item = mAdapter.get(position);
				// The limit only blocks adding; deselecting is still allowed when 99 are picked.
				if (!mAdapter.isContactSelected(position)) {
					if (mapInHeader.size() >= 99) {
						Utils.reportMessage(getBaseContext(), getString(R.string.max_50_members_in_group));
						return;
					}
				}
				// Taps on existing members are ignored so they always stay selected.
				if (!mapMemberInGroup.containsKey(item.getUserId())) {
					mAdapter.selectContact(position);
					refeshHeaderView();
				}
			}
		});

		etSearch.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Runs after every edit, including the setText("") done in getPositionOfView.
				String newText = etSearch.getText().toString();
				// An empty box restores the full list and forgets the filtered list.
				if (newText.length() == 0) {
					searchContacts.clear();
					mAdapter.setContacts(contacts);
					tvNoResult.setVisibility(View.GONE);
				} else {
					// Matching uses the trimmed text, so surrounding spaces don't change the
					// results.
					searchContacts = Utils.findContactByName(contacts, newText.trim());
					Utils.addContactHeader(searchContacts);
					mAdapter.setContacts(searchContacts);
					if (searchContacts.size() != 0) {
						tvNoResult.setVisibility(View.GONE);
					} else {
						tvNoResult.setVisibility(View.VISIBLE);
					}
				}
			}
		});

	}

	/**
	 * set suggestion friend to show
	 * */
	@SuppressLint("InflateParams")
	private void refeshHeaderView() {
		// Brings the header in line with the adapter's selection by adding or removing at most one
		// chip per call, then returning.
		mapSelected = mAdapter.getMapSelected();
		float sizeSuggestion = getResources().getDimension(R.dimen.row_size);
		// Chip width splits the screen evenly: with width 1080 and row_size 200, 1080/200 gives 5
		// chips, so each is 1080/5 = 216 wide.
		int numContactDisplay = (int) (Common.screenSize.x / sizeSuggestion);
		sizeSuggestion = Common.screenSize.x / numContactDisplay;
		if (mapSelected != null) {
			// First pass removes the first chip whose contact is no longer selected.
			Iterator<Integer> it = mapInHeader.keySet().iterator();
			while (it.hasNext()) {
				Integer key = it.next();
				Contact item = mapInHeader.get(key);
				final View child = getViewsByTag(vListSelect, String.valueOf(item.getUserId()));
				// if the item be not selected -> remove it
				if (child != null) {
					if (!mapSelected.containsKey(key)) {
						vListSelect.removeView(child);
						// Removing from mapInHeader while iterating its key set is safe only
						// because the method returns right after.
						mapInHeader.remove(key);
						if (mapInHeader.size() == 0) {
							vListSelect.setVisibility(View.GONE);
						}
						tvNumSelected.setText(String.valueOf(mapInHeader.size()) + "/" + 99);
						// Done stays hidden when nothing is picked or only existing members are in
						// the header.
						if (mapSelected.size() == 0 || mapMemberInGroup.size() == mapInHeader.size()) {
							btnDone.setVisibility(View.GONE);
						} else {
							btnDone.setVisibility(View.VISIBLE);
						}
						return;
					}
				}
			}

			// Second pass adds a chip for the first selected contact that has none yet.
			it = mapSelected.keySet().iterator();
			while (it.hasNext()) {
				Integer key = it.next();
				if (mapInHeader.containsKey(key)) {
					continue;
				}
				Contact item = mapSelected.get(key);
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				final View child = inflater.inflate(R.layout.item_suggestion, null);
				RelativeLayout.LayoutParams paramsCell = new RelativeLayout.LayoutParams((int) sizeSuggestion,
						RelativeLayout.LayoutParams.MATCH_PARENT);
				child.setLayoutParams(paramsCell);
				// The tag is the userId as a string; getViewsByTag and getPositionOfView look
				// chips up by it.
				child.setTag(String.valueOf(item.getUserId()));

				ImageView avatar = (ImageView) child.findViewById(R.id.imv_avatar);
				Utils.loadAvatar(getBaseContext(), item, avatar);

				TextView tvName = (TextView) child.findViewById(R.id.tv_name);
				// The alias is shown when present, otherwise the full name.
				String name = item.getAliasName();
				if (name == null || name.length() == 0) {
					name = item.getFullName();
				}
				tvName.setText(name);
				vListSelect.addView(child);
				vListSelect.setVisibility(View.VISIBLE);
				// Posted so the scroll runs after the new chip has been laid out, keeping the
				// newest chip in view.
				vScrollHeader.post(new Runnable() {
					public void run() {
						vScrollHeader.smoothScrollTo(vScrollHeader.getRight(), 0);
					}
				});
				mapInHeader.put(key, item);
				child.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						scrollListViewToView(child);
					}
				});
				tvNumSelected.setText(String.valueOf(mapInHeader.size()) + "/" + 99);
				if (mapSelected.size() == 0 || mapMemberInGroup.size() == mapInHeader.size()) {
					btnDone.setVisibility(View.GONE);
				} else {
					btnDone.setVisibility(View.VISIBLE);
				}
				return;
			}
		}
		// Reached when no chip changed; the counter and Done button are still refreshed.
		tvNumSelected.setText(String.valueOf(mapInHeader.size()) + "/" + 99);
		if (mapSelected.size() == 0 || mapMemberInGroup.size() == mapInHeader.size()) {
			btnDone.setVisibility(View.GONE);
		} else {
			btnDone.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * scroll to a position of listview, find the view's tag to get the item in the
	 * list then scroll to the item we find
	 */
	private void scrollListViewToView(View child) {
		// A chip tag that is not a number makes Integer.valueOf throw; it is caught here and
		// nothing scrolls.
		try {
			int position = getPositionOfView(child);
			if (position != -1) {
				mListView.smoothScrollToPosition(position);
				mAdapter.highlightRow(position);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * get the position of the object in the list
	 */
	private int getPositionOfView(View child) {
		// Rebuilds the userId from the chip tag set in refeshHeaderView.
		String userIdValue = (String) child.getTag();
		int userId = Integer.valueOf(userIdValue);
		// find in list search
		if (searchContacts != null && searchContacts.size() > 0) {
			for (Contact i : searchContacts) {
				if (i.getUserId() == userId) {
					return searchContacts.indexOf(i);
				}
			}
		}
		// Not in the current filter: the search is cleared and the full list restored, so the
		// index from contacts fits the adapter's rows.
		etSearch.setText("");
		searchContacts.clear();
		mAdapter.setContacts(contacts);
		tvNoResult.setVisibility(View.GONE);
		// find in list contacts
		if (contacts != null) {
			for (Contact i : contacts) {
				if (i.getUserId() == userId) {
					return contacts.indexOf(i);
				}
			}
		}
		return -1;
	}

	/**
	 * Checks direct children only and compares tags with equals, so the tag must be the same
	 * string form of the id.
	 */
	private View getViewsByTag(ViewGroup root, String tag) {
		int childCount = root.getChildCount();
		for (int i = 0; i < childCount; i++) {
			final View child = root.getChildAt(i);
			Object tagCompare = child.getTag();
			if (tagCompare != null) {
				if (tagCompare.equals(tag)) {
					return child;
				}
			}
		}
		return null;
	}

	@Override
	public void onResume() {
		super.onResume();
		Utils.hideKeyboard(ChooseMultiContactActivity.this);
		// The invite receiver exists only while the screen is resumed, so a reply that arrives
		// while paused is not handled here.
		registerBroadcastReceiver();
	}

	@Override
	public void onPause() {
		super.onPause();
		unRegisterBroadcastReceiver();
	}

	@Override
	public void start() {
	}

	@Override
	public void doWork(Object... params) {
	}

	@Override
	public void end(Object[] params) {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private void getContacts() {
		// Falls back to the local database when the in-memory friend list is null or empty.
		contacts = UserManager.getInstance().getListFriends();
		if (contacts == null || contacts.size() == 0) {
			contacts = Common.messageDb.getAllFriends(Common.userId);
		}
		Contact contactBChat = null;
		// the BChat system contact (id 1) is not offered for selection
		for (Contact item : contacts) {
			if (item.getUserId() == 1) {
				contactBChat = item;
				continue;
			}
			mapContacts.put(item.getUserId(), item);
		}
		if (contactBChat != null) {
			// Removed after the loop, since removing while iterating with for-each would throw.
			contacts.remove(contactBChat);
		}
		Utils.addContactHeader(contacts);
		mAdapter = new ContactAdapter(this, contacts, 2/**show invite new group*/);
		mAdapter.setMapMemberInGroup(mapMemberInGroup);
		mListView.setAdapter(mAdapter);
		// Each refeshHeaderView call adds at most one chip, so one call per pre-selected member is
		// needed to show them all.
		for (int i = 0; i < mapMemberInGroup.size(); i++) {
			refeshHeaderView();
		}
	}

	/**
	 * Handles the home menu item
	 * */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		default:
			break;
		}
		return true;
	}

	private void registerBroadcastReceiver() {
		IntentFilter receiverCreateGroup = new IntentFilter(Notify.INVITE_CHAT_GROUP.getValue());
		inviteChatGroupReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context arg0, Intent data) {
				// An "r" of 0 counts as success and shows a message; any other value closes the
				// screen without one.
				int result = data.getIntExtra("r", 0);
				if (result == 0) {
					Utils.reportMessage(getBaseContext(), getString(R.string.invite_chat_group_success));
				}
				ChooseMultiContactActivity.this.finish();
			}
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(inviteChatGroupReceiver, receiverCreateGroup);
	}

	private void unRegisterBroadcastReceiver() {
		// Pairs with registerBroadcastReceiver in onResume; each resume creates a new receiver, so
		// this removes the one from the last resume.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(inviteChatGroupReceiver);
	}
}
