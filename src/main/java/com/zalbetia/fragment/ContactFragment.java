/*
 * Shows the user's friends and chat groups under two mini-tabs, and keeps both lists in step with
 * local broadcasts. Loading goes through DataHandler, which is given this fragment as its
 * CallBack. getContacts or getGroups passes an action tag; doWork runs the matching doGet* method,
 * which fills the contacts or groups field from the database, and end runs the matching done*
 * method, which hands that list to an adapter. Receivers registered in onCreate and removed in
 * onDestroy refresh the lists on friend-load, presence, unfriend, group and rename events. Menu
 * items and the search view are toggled to match the selected tab, and search swaps in an adapter
 * built on a filtered copy of contacts.
 */
package com.zalbetia.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.evriza.R;
import com.zalbetia.activity.AddFriendActivity;
import com.zalbetia.activity.FriendInfoActivity;
import com.zalbetia.activity.FriendSuggestActivity;
import com.zalbetia.activity.HomeActivity;
import com.zalbetia.activity.group.GroupInfomationActivity;
import com.zalbetia.activity.more.ChooseMultiContactActivity;
import com.zalbetia.adapter.ContactAdapter;
import com.zalbetia.adapter.GroupAdapter;
import com.zalbetia.business.UserManager;
import com.zalbetia.common.CallBack;
import com.zalbetia.common.Common;
import com.zalbetia.common.DataHandler;
import com.zalbetia.common.Notify;
import com.zalbetia.common.Utils;
import com.zalbetia.database.model.Contact;
import com.zalbetia.database.model.Group;
import com.zalbetia.view.dialog.ContactDialog;
import com.zalbetia.view.dialog.MDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements CallBack so DataHandler can call doWork and end, and the ContactDialog listener so a
 * long-pressed row can be deleted through onDeleteContact.
 */
public class ContactFragment extends MFragment implements CallBack,
	ContactDialog.onContactDialogListener {
    private View headerView;
    private View vSuggest;
    /**
     * Holds either tabMiniContact or tabMiniGroup. The tab click handlers and onPrepareOptionsMenu
     * compare against it by identity to decide what to show.
     */
    private View currentTabSelected;
    /**
     * Created on the first doneGetGroups and reused after that through setGroups.
     */
    private GroupAdapter groupAdater;

    private BroadcastReceiver updateInfoReceiver;
    private BroadcastReceiver loadFriendDoneReceiver;
    private BroadcastReceiver onTabChangeReceiver;
    private BroadcastReceiver presenceReceiver;
    private BroadcastReceiver unFriendReceiver;
    private BroadcastReceiver notificationReceiver;
    private BroadcastReceiver makeGroupReceiver;
    private BroadcastReceiver groupListReceiver;
    private BroadcastReceiver renameChatGroupNotify;

    private GridView lvGroup;

    private ContactAdapter contactAdapter;
    private ListView lvContact;
    private TextView tvNoResult;
    /**
     * Replaced as a whole by doGetContacts, loadFriendDoneReceiver and updateInfoReceiver. Search
     * always filters from this list, never from the adapter's current contents.
     */
    private List<Contact> contacts = new ArrayList<Contact>();
    private List<Group> groups = new ArrayList<Group>();
    private List<Contact> searchContacts = new ArrayList<Contact>();
    private HomeActivity homeActivity;
    private TextView tvNumber;
    private View vNew;
    private Button tabMiniContact;
    private Button tabMiniGroup;
    /**
     * Action tags sent as params[0] to DataHandler. doWork and end read them back to choose the
     * contacts or groups branch.
     */
    private final String GET_CONTACTS = "get_contacts";
    private final String GET_GROUPS = "get_groups";
    /**
     * These stay null until onPrepareOptionsMenu runs. The tab handlers and search expand
     * listeners call setVisible on them.
     */
    private MenuItem mItemAdd;
    private MenuItem mItemSearch;
    private MenuItem mItemAddGroup;

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setHasOptionsMenu(true);
	// onAttach runs before onCreate, so homeActivity and getActivity() are already set when the
	// receivers are registered.
	registerReceiver();
    }

    @Override
    public void onPause() {
	super.onPause();
    }

    @Override
    public void onResume() {
	super.onResume();
	// Groups are reloaded only while the group tab button is visible. Contacts are reloaded from
	// the database on every resume.
	if (tabMiniGroup.getVisibility() == View.VISIBLE) {
	    getGroups();
	}
	getContacts();
    }

    @Override
    public void onDestroy() {

	super.onDestroy();
	// Pairs with registerReceiver in onCreate. The fragment is still attached at onDestroy,
	// because onDetach comes later, so getActivity() can supply the context.
	unregisterReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	    Bundle savedInstanceState) {

	View layout = inflater.inflate(R.layout.fragment_contacts, container,
		false);

	// The header is inflated without a parent and added to the list below. It occupies position 0,
	// which is why the list handlers subtract one from the position.
	headerView = inflater.inflate(R.layout.contact_header, null);
	vSuggest = headerView.findViewById(R.id.v_suggest);
	vNew = vSuggest.findViewById(R.id.v_new);
	tvNumber = (TextView) vSuggest.findViewById(R.id.tv_number);

	lvContact = (ListView) layout.findViewById(R.id.contacts);
	lvGroup = (GridView) layout.findViewById(R.id.groups);
	tvNoResult = (TextView) layout.findViewById(R.id.tv_no_result);
	tabMiniContact = (Button) layout.findViewById(R.id.tab_mini_contact);
	tabMiniGroup = (Button) layout.findViewById(R.id.tab_mini_group);
	// The contact tab starts out selected.
	currentTabSelected = tabMiniContact;
	lvContact.addHeaderView(headerView);

	setListenerView();
	// Only groups are loaded here. Contacts are loaded by onResume, which follows view creation.
	getGroups();
	return layout;
    }

    private void setListenerView() {

	vSuggest.setOnClickListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View arg0) {

		startActivity(new Intent(homeActivity,
			FriendSuggestActivity.class));
		// Opening the suggestion screen resets the shared suggestion counter to zero.
		Common.numFriendSuggest = 0;
	    }
	});

	lvContact.setOnItemClickListener(new AdapterView.OnItemClickListener() {

	    @Override
	    public void onItemClick(AdapterView<?> arg0, View arg1,
		    int position, long arg3) {

		// position includes the list header, so shift by one
		Contact contact = contactAdapter.get(position - 1);
		// Rows whose type is 1 do nothing when tapped.
		if (contact.getType() != 1) {
		    // Tapping the user's own entry shows a toast instead of opening the info screen.
		    if (contact.getUserId() == Common.userId) {
			Toast.makeText(
				getActivity(),
				getResources().getString(
					R.string.cannot_chat_yourself),
				Toast.LENGTH_LONG).show();
		    } else {
			Intent intent = new Intent(getActivity(),
				FriendInfoActivity.class);
			intent.putExtra("userId", contact.getUserId());
			// Passes the raw list position, which still includes the header offset.
			intent.putExtra("pos", position);
			startActivity(intent);
		    }
		}
	    }
	});

	lvContact.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

	    @Override
	    public boolean onItemLongClick(AdapterView<?> arg0, View view,
		    int position, long arg3) {

		try {
		    Contact contact = contactAdapter.get(position - 1);

		    if (contact.getType() != 1) {
			// Entries with user id 1 open no dialog.
			if (contact.getUserId() != 1) {
			    String name = contact.getAliasName();
			    if (name == null || name.length() == 0) {
				name = contact.getFullName();
			    }
			    ContactDialog dialog = new ContactDialog(
					homeActivity, position, name,
					ContactFragment.this);
			    dialog.show();
			}
		    }
		} catch (Exception e) {
		    e.printStackTrace();
		}

		// Returning true consumes the long press, so no click follows it, even when an exception
		// was caught above.
		return true;
	    }
	});

	lvGroup.setOnItemClickListener(new AdapterView.OnItemClickListener() {

	    @Override
	    public void onItemClick(AdapterView<?> arg0, View arg1,
		    int position, long arg3) {
		// The grid has no header, so the position indexes the adapter directly.
		Group group = groupAdater.get(position);
		Intent intent = new Intent(getActivity(),
			GroupInfomationActivity.class);
		// The group id is sent under the "userId" extra key.
		intent.putExtra("userId", group.getGroupId());
		startActivity(intent);
	    }
	});

	tabMiniContact.setOnClickListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {
		// Only acts on a real switch, so tapping the tab that is already selected changes nothing.
		if (currentTabSelected == tabMiniGroup) {
		    currentTabSelected = tabMiniContact;
		    tabMiniContact.setBackgroundResource(R.drawable.tab_mini_contacts_s);
		    tabMiniContact.setTextColor(getResources().getColor(
			    R.color.white));

		    tabMiniGroup
			    .setBackgroundResource(R.drawable.tab_mini_groups_n);
		    tabMiniGroup.setTextColor(getResources().getColor(
			    R.color.dark_light));

		    lvContact.setVisibility(View.VISIBLE);
		    lvGroup.setVisibility(View.GONE);
		    mItemSearch.setVisible(true);
		    mItemAdd.setVisible(true);
		    mItemAddGroup.setVisible(false);
		}
	    }
	});

	tabMiniGroup.setOnClickListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {

		if (currentTabSelected == tabMiniContact) {
		    // Requests the group list through Common.mSendPacketBusiness. When the GROUP_LIST
		    // broadcast arrives, groupListReceiver reloads the groups from the database.
		    Common.mSendPacketBusiness.getListGroup();

		    currentTabSelected = tabMiniGroup;
		    tabMiniContact
			    .setBackgroundResource(R.drawable.tab_mini_contacts_n);
		    tabMiniContact.setTextColor(getResources().getColor(
			    R.color.dark_light));

		    tabMiniGroup
			    .setBackgroundResource(R.drawable.tab_mini_groups_s);
		    tabMiniGroup.setTextColor(getResources().getColor(
			    R.color.white));

		    lvContact.setVisibility(View.GONE);
		    lvGroup.setVisibility(View.VISIBLE);

		    mItemSearch.setVisible(false);
		    mItemAdd.setVisible(false);
		    mItemAddGroup.setVisible(true);
		}
	    }
	});
    }

    @Override
    public void onAttach(Activity activity) {
	// Requires the host to be a HomeActivity; any other activity throws a ClassCastException here.
	// The field is set before super so it is ready for onCreate.
	homeActivity = (HomeActivity) activity;
	super.onAttach(activity);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
	if (menu != null) {
	    try {
		mItemAdd = menu.findItem(R.id.menu_add_contact);
		mItemAddGroup = menu.findItem(R.id.menu_group_chat);
		mItemSearch = menu.findItem(R.id.menu_search);
		// Visibility follows currentTabSelected. Exceptions here are ignored, so the search view
		// below is still configured.
		try {
		    if (currentTabSelected == tabMiniContact) {
			mItemAdd.setVisible(true);
			mItemAddGroup.setVisible(false);
			mItemSearch.setVisible(true);
		    } else {
			mItemAdd.setVisible(false);
			mItemAddGroup.setVisible(true);
			mItemSearch.setVisible(false);
		    }
		} catch (Exception e) {
		}
		// The query and expand listeners are attached again each time the menu is prepared.
		SearchView searchView = (SearchView) mItemSearch.getActionView();
		searchView.setQueryHint(getString(R.string.enter_name));
		searchView
			.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			    @Override
			    public boolean onQueryTextSubmit(String query) {

				return false;
			    }

			    @Override
			    public boolean onQueryTextChange(String newText) {

				// An empty query restores an adapter over the full contacts list and hides the
				// no-result text.
				if (newText.length() == 0) {
				    if (getActivity() != null) {
					contactAdapter = new ContactAdapter(
						getActivity(), contacts,
						0);
					lvContact.setAdapter(contactAdapter);
					tvNoResult.setVisibility(View.GONE);
				    }
				} else {
				    // A non-empty query is trimmed and filtered from contacts, and header rows are
				    // added. tvNoResult is shown only when the resulting list, headers included,
				    // has size 0.
				    searchContacts = Utils.findContactByName(
					    contacts, newText.trim());
				    Utils.addContactHeader(searchContacts);
				    if (getActivity() != null) {
					contactAdapter = new ContactAdapter(
						getActivity(), searchContacts,
						0);
					lvContact.setAdapter(contactAdapter);
				    }
				    if (searchContacts.size() != 0) {
					tvNoResult.setVisibility(View.GONE);
				    } else {
					tvNoResult.setVisibility(View.VISIBLE);
				    }
				}

				// Returning false leaves the default SearchView handling in place.
				return false;
			    }
			});

		mItemSearch
			.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

			    @Override
			    public boolean onMenuItemActionExpand(
				    MenuItem item) {
				if (getActivity() != null) {
				    // Expanding search switches the action bar to standard navigation, stops pager
				    // swiping, and hides the suggestion header and both add items. Collapsing
				    // reverses each of these.
				    homeActivity.getSupportActionBar()
					    .setNavigationMode(
						    ActionBar.NAVIGATION_MODE_STANDARD);
				    homeActivity.enableSwitchPager(false);
				    headerView.findViewById(R.id.v_suggest)
					    .setVisibility(View.GONE);
				    mItemAdd.setVisible(false);
				    mItemAddGroup.setVisible(false);
				}
				return true;
			    }

			    @Override
			    public boolean onMenuItemActionCollapse(
				    MenuItem item) {
				if (getActivity() != null) {
				    homeActivity
					    .getSupportActionBar()
					    .setNavigationMode(
						    ActionBar.NAVIGATION_MODE_TABS);
				    homeActivity.enableSwitchPager(true);
				    // On collapse, a fresh adapter over the full contacts list replaces any
				    // filtered one.
				    contactAdapter = new ContactAdapter(
					    getActivity(), contacts,
					    0);
				    lvContact.setAdapter(contactAdapter);
				    tvNoResult.setVisibility(View.GONE);
				    headerView.findViewById(R.id.v_suggest)
					    .setVisibility(View.VISIBLE);
				    mItemAdd.setVisible(true);
				    // Add-group stays hidden, because search is only visible on the contact tab.
				    mItemAddGroup.setVisible(false);
				}
				return true;
			    }
			});

		super.onPrepareOptionsMenu(menu);
	    } catch (NullPointerException e) {
		e.printStackTrace();
	    }
	}
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

	// Handled items return true. Anything else is delegated to the superclass.
	boolean result = true;
	switch (item.getItemId()) {
	case R.id.menu_add_contact:
	    startActivity(new Intent(getActivity(), AddFriendActivity.class));
	    break;
	case R.id.menu_group_chat:
	    startActivity(new Intent(getActivity(),
		    ChooseMultiContactActivity.class));
	    break;
	default:
	    result = super.onOptionsItemSelected(item);
	    break;
	}
	return result;
    }

    private void registerReceiver() {
	// LoadFriend done
	IntentFilter filter = new IntentFilter(Notify.LOAD_FRIEND.getValue());
	loadFriendDoneReceiver = new BroadcastReceiver() {

	    @Override
	    public void onReceive(Context context, Intent intent) {

		// contacts is always replaced with the UserManager list. The adapter is rebuilt only when
		// homeActivity is set and the list is non-empty; otherwise the old adapter stays on
		// screen.
		contacts = UserManager.getInstance().getListFriends();
		if (homeActivity != null) {
		    if (contacts != null && contacts.size() > 0) {
			Utils.addContactHeader(contacts);
			contactAdapter = new ContactAdapter(homeActivity,
				contacts, 0);
			lvContact.setAdapter(contactAdapter);
		    }
		}
	    }
	};
	// This one is registered through homeActivity, the rest through getActivity(). Both are the
	// attached activity at onCreate time.
	LocalBroadcastManager.getInstance(homeActivity).registerReceiver(
		loadFriendDoneReceiver, filter);

	IntentFilter filter1 = new IntentFilter(Notify.TAB_CHANGE.getValue());
	onTabChangeReceiver = new BroadcastReceiver() {

	    @Override
	    public void onReceive(Context context, Intent intent) {

		if (homeActivity != null && contactAdapter != null
			&& contacts != null) {
		    // Rebuilds only when the adapter's count differs from contacts and
		    // Common.currentPosition is 1. For example, if a filtered adapter shows 10 rows and
		    // contacts has 25, the adapter is rebuilt after 500 ms, but only if the position is
		    // still 1 at that moment.
		    if (contactAdapter.getCount() != contacts.size()
			    && Common.currentPosition == 1) {
			lvContact.postDelayed(new Runnable() {

			    @Override
			    public void run() {

				if (Common.currentPosition == 1) {
				    contactAdapter = new ContactAdapter(
					    homeActivity, contacts,
					    0);
				    lvContact.setAdapter(contactAdapter);
				}
			    }
			}, 500);

		    }
		}
	    }
	};

	LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
		onTabChangeReceiver, filter1);

	IntentFilter filter2 = new IntentFilter(Notify.UNFRIEND.getValue());
	unFriendReceiver = new BroadcastReceiver() {

	    @Override
	    public void onReceive(Context arg0, Intent data) {

		dismissProgressDialog();
		// A result_code of 1 means success. A missing extra reads as -1 and takes the failure
		// branch.
		int result = data.getIntExtra("result_code", -1);
		if (result == 1) {
		    int userId = data.getIntExtra("userId", -1);
		    // Removes the first adapter row matching userId, then removes the user from
		    // UserManager and messageDb. If no row matches, only UserManager and the database are
		    // updated.
		    List<Contact> lstContacts = contactAdapter.getContacts();
		    for (int i = 0, length = lstContacts.size(); i < length; i++) {
			if (userId == lstContacts.get(i).getUserId()) {
			    contactAdapter.remove(i);
			    contactAdapter.notifyDataSetChanged();
			    break;
			}
		    }
		    UserManager.getInstance().removeContactByUserId(userId);
		    Common.messageDb.deleteContactByUserId(userId);
		} else {
		    Utils.reportMessage(getActivity(),
			    getString(R.string.delete_friend_fail));
		}
	    }
	};
	LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
		unFriendReceiver, filter2);

	IntentFilter filter3 = new IntentFilter(
		Notify.GET_NUMBER_NOTIFICATION.getValue());
	notificationReceiver = new BroadcastReceiver() {

	    @Override
	    public void onReceive(Context arg0, Intent data) {

		// Any count of two or more digits is shown as "9+". For example, 12 gives "12", which has
		// length 2, so the badge shows "9+"; 7 shows "7". A count of 0 or less hides the badge.
		int friendSuggest = data.getIntExtra("friend_suggest", 0);
		if (friendSuggest > 0) {
		    vNew.setVisibility(View.VISIBLE);
		    String strCount = String.valueOf(friendSuggest);
		    if (strCount.length() > 1) {
			strCount = "9+";
		    }
		    tvNumber.setText(strCount);
		} else {
		    vNew.setVisibility(View.GONE);
		}

	    }
	};
	LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
		notificationReceiver, filter3);

	IntentFilter filter4 = new IntentFilter(Notify.UPDATE_INFO.getValue());
	updateInfoReceiver = new BroadcastReceiver() {

	    @Override
	    public void onReceive(Context context, Intent data) {

		// When rfgrouplist is true, friends are reloaded from UserManager and the adapter is
		// rebuilt. Otherwise the existing adapter only redraws.
		boolean refreshGroupList = data.getBooleanExtra("rfgrouplist",
			false);
		if (refreshGroupList) {
		    contacts = UserManager.getInstance().getListFriends();
		    Utils.addContactHeader(contacts);
		    contactAdapter = new ContactAdapter(getActivity(), contacts,
			    0);
		    lvContact.setAdapter(contactAdapter);
		} else {
		    if (contactAdapter != null) {
			contactAdapter.notifyDataSetChanged();
		    }
		}
	    }
	};
	LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
		updateInfoReceiver, filter4);

	// MAKE_CHAT_GROUP_NOTIFICATION
	IntentFilter filter7 = new IntentFilter(
		Notify.MAKE_CHAT_GROUP_NOTIFICATION.getValue());
	makeGroupReceiver = new BroadcastReceiver() {

	    @Override
	    public void onReceive(Context context, Intent data) {

		// Both group-change events reload groups from the database through getGroups.
		getGroups();
	    }
	};
	LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
		makeGroupReceiver, filter7);

	// GROUP_LIST
	IntentFilter filter8 = new IntentFilter(Notify.GROUP_LIST.getValue());
	groupListReceiver = new BroadcastReceiver() {

	    @Override
	    public void onReceive(Context context, Intent data) {

		getGroups();
	    }
	};
	LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
		groupListReceiver, filter8);
	// CHAT_GROUP_RENAME_NOTIFICATION
	IntentFilter filter9 = new IntentFilter(
		Notify.CHAT_GROUP_RENAME_NOTIFICATION.getValue());
	renameChatGroupNotify = new BroadcastReceiver() {

	    @Override
	    public void onReceive(Context arg0, Intent data) {

		// A missing groupId reads as -1. The first group with a matching id is renamed in place,
		// and the updated list is pushed to the grid adapter.
		int groupId = data.getIntExtra("groupId", -1);
		if (groups != null) {
		    for (Group group : groups) {
			if (groupId == group.getGroupId()) {
			    String newName = data.getStringExtra("groupName");
			    group.setGroupName(newName);
			    groupAdater.setGroups(groups);
			    break;
			}
		    }
		}
	    }
	};
	LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
		renameChatGroupNotify, filter9);

	IntentFilter filter10 = new IntentFilter(Notify.PRESENCE.getValue());
	presenceReceiver = new BroadcastReceiver() {

	    @Override
	    public void onReceive(Context arg0, Intent data) {

		// A presence change reloads the whole contact list from the database.
		getContacts();
	    }
	};
	LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
		presenceReceiver, filter10);
    }

    private void unregisterReceiver() {
	LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
		loadFriendDoneReceiver);
	LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
		onTabChangeReceiver);
	LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
		unFriendReceiver);
	LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
		notificationReceiver);
	LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
		updateInfoReceiver);
	LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
		makeGroupReceiver);
	LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
		groupListReceiver);
	LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
		renameChatGroupNotify);
	LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
		presenceReceiver);
    }

    private void deleteContact(Contact contact) {
	// Sends the unfriend request. The outcome arrives as an UNFRIEND broadcast, and
	// unFriendReceiver dismisses the progress dialog and updates the list.
	Utils.unFriend(contact.getUserId(), 2);
    }

    @Override
    public void onDeleteContact(final int position) {
	MDialog dialog = new MDialog(homeActivity,
		homeActivity.getString(R.string.friend));
	dialog.setContent(getString(R.string.delete_contact));
	dialog.setNegative(getString(R.string.cancel), null);
	dialog.setPositive(getString(R.string.ok), new MDialog.BtnDialogListener() {

	    @Override
	    public void onClick() {
		// The progress dialog is dismissed by unFriendReceiver when the answer arrives, or right
		// here if the lookup or request throws.
		showProgressDialog(getString(R.string.loading));
		try {
		    deleteContact(contactAdapter.get(position - 1));
		} catch (Exception e) {
		    e.printStackTrace();
		    dismissProgressDialog();
		    Utils.reportMessage(getActivity(),
			    getString(R.string.delete_friend_fail));
		}
	    }
	});
	dialog.setCanceledOnTouchOutside(true);
	dialog.show();
    }

    private void getContacts() {
	// Does nothing while the fragment is detached. doneGetContacts and doneGetGroups make the same
	// check before touching views.
	if (getActivity() != null) {
	    Object[] params = { GET_CONTACTS };
	    DataHandler handler = new DataHandler(getActivity(), this);
	    handler.execute(params);
	}
    }

    @Override
    public void start() {

    }

    private void doGetContacts() {
		// Reads all friends of Common.userId from messageDb, adds status to them, then inserts
		// header entries.
		contacts = Common.messageDb
			.getAllFriends(Common.userId);
		Utils.addContactStatus(contacts);
		Utils.addContactHeader(contacts);
    }

    private void doneGetContacts() {
	if (getActivity() != null) {
	    // The first load creates and sets the adapter. Later loads reuse whatever adapter is
	    // current, including one created by search, through setContacts.
	    if (contactAdapter == null) {
		contactAdapter = new ContactAdapter(getActivity(),
			contacts, 0);
		lvContact.setAdapter(contactAdapter);
	    } else {
		contactAdapter.setContacts(contacts);
	    }
	}
    }

    private void getGroups() {

	if (getActivity() != null) {
	    Object[] params = { GET_GROUPS };
	    DataHandler handler = new DataHandler(getActivity(), this);
	    handler.execute(params);
	}
    }

    private void doGetGroups() {
		// Loads only the groups that contain the current user.
		groups = Common.userDb.getAllGroupContainMe();
    }

    private void doneGetGroups() {

	if (getActivity() != null) {
	    // Same pattern as contacts: the grid adapter is created once, then updated through
	    // setGroups.
	    if (groupAdater == null) {
		groupAdater = new GroupAdapter(getActivity(), groups);
		lvGroup.setAdapter(groupAdater);
	    } else {
		groupAdater.setGroups(groups);
	    }

	}
    }

    @Override
    public void doWork(Object... params) {

	// params[0] must be a String. Any unknown action is ignored.
	String action = (String) params[0];
	if (action.equals(GET_CONTACTS)) {
	    doGetContacts();
	} else if (action.equals(GET_GROUPS)) {
	    doGetGroups();
	}
    }

    @Override
    public void end(Object[] params) {

	// Mirrors doWork, routing each action to its matching done* method that updates the views.
	String action = (String) params[0];
	if (action.equals(GET_CONTACTS)) {
	    doneGetContacts();
	} else if (action.equals(GET_GROUPS)) {
	    doneGetGroups();
	}
    }
}
