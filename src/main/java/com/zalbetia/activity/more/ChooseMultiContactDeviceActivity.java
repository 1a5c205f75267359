/*
 * Lets the user pick up to 20 phone-book contacts who are not yet app friends and send them an
 * invitation SMS. onCreate builds the views and starts a DataHandler with this activity as its
 * callback: doWork reads the device phone rows and drops numbers that match a friend or the user's
 * own number, and end installs the list adapter. A list tap toggles a row in the adapter, then
 * refeshHeaderView brings the horizontal strip of selected chips (mapInHeader) in line with the
 * adapter's selection, one chip per call. Search text swaps the adapter between the full list and
 * a filtered copy. Tapping a chip scrolls the list to that contact.
 */
package com.zalbetia.activity.more;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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
import com.zalbetia.adapter.ContactDeviceAdapter;
import com.zalbetia.common.Common;
import com.zalbetia.common.DataHandler;
import com.zalbetia.common.NetworkCommon;
import com.zalbetia.common.Utils;
import com.zalbetia.database.model.Contact;
import com.zalbetia.view.dialog.MDialog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Items are keyed by the phone row _ID that doWork stores as userId, and chips are tagged with the
 * same id as a string.
 */
public class ChooseMultiContactDeviceActivity extends CusActionbarActivity {
	private EditText etSearch;
	private ActionBar mActionBar;
	private View btnDone;
	private List<Contact> contacts = new ArrayList<Contact>();
	private List<Contact> searchContacts = new ArrayList<Contact>();
	/**
	 * Replaced by the adapter's own selection map on each refeshHeaderView call, so it is only
	 * current after a tap has been handled.
	 */
	private Map<Integer, Contact> mapSelected = new LinkedHashMap<Integer, Contact>();
	/**
	 * Contacts that currently have a chip in the header, in insertion order; its size drives the
	 * "n/20" counter, the 20-item limit and the discard prompt on back.
	 */
	private Map<Integer, Contact> mapInHeader = new LinkedHashMap<Integer, Contact>();
	/**
	 * Contacts whose ids are listed here cannot be toggled from the list, and its size is compared
	 * with the header count to decide whether Done is shown.
	 */
	private Map<Integer, Contact> mapMemberInGroup = new LinkedHashMap<Integer, Contact>();
	private ListView mListView;
	private ContactDeviceAdapter mAdapter;
	private LinearLayout vListSelect;
	private HorizontalScrollView vScrollHeader;
	private TextView tvNumSelected, tvNoResult;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_multi_contacts);
		initActionBar();
		setComponentView();
		setViewListener();
		getContacts();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A positive "userId" extra in the result is treated as a group id, and that group's chat
		// is opened in place of this screen.
		if (resultCode == RESULT_OK) {
			finish();
			int groupId = data.getIntExtra("userId", -1);
			if (groupId > 0) {
				// Xu ly mo nhom ngay
				Intent intent = new Intent(getBaseContext(), ChatGroupActivity.class);
				intent.putExtra("userId", groupId);
				startActivity(intent);
				finish();
			}
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean ret = super.dispatchTouchEvent(ev);
		// On each touch-down outside the search field's on-screen rectangle the keyboard is
		// hidden; the event itself has already been passed on to the views by the super call.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			int[] scoord = new int[2];
			etSearch.getLocationOnScreen(scoord);
			if (!(ev.getX() > scoord[0] && ev.getX() < scoord[0] + etSearch.getWidth()
					&& ev.getY() > scoord[1] && ev.getY() < scoord[1] + etSearch
						.getHeight())) {
				Utils.hideKeyboard(ChooseMultiContactDeviceActivity.this);
			}
		}
		// Runs on every touch event, so a row highlighted by a chip tap stays lit only until the
		// next touch.
		if (mAdapter != null) {
			mAdapter.removeHighLight(); // tin bo highlight kho chiu
		}
		return ret;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	private void initActionBar() {
		mActionBar = getSupportActionBar();
		mActionBar.setDisplayShowTitleEnabled(false);
		mActionBar.setDisplayHomeAsUpEnabled(false);
		mActionBar.setDisplayShowHomeEnabled(false);
		mActionBar.setDisplayShowCustomEnabled(true);
		mActionBar.setCustomView(R.layout.actionbar_left);
		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText(R.string.select_contact);
		View btnHome = findViewById(R.id.btn_home);
		btnHome.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		// Send invitation SMS to the selected contacts
		btnDone = findViewById(R.id.btn_menu_right);
		btnDone.setVisibility(View.GONE);
		btnDone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MDialog dialog = new MDialog(
					ChooseMultiContactDeviceActivity.this, getString(R.string.warning));
				dialog.setContent(getString(R.string.warning_sms));
				dialog.setNegative(getString(R.string.cancel), null);
				dialog.setPositive(getString(R.string.ok), new MDialog.BtnDialogListener() {
					@Override
					public void onClick() {
						// The recipient list is built with whitespace removed and each number
						// followed by ';'; for example "090 123" and "091" become
						// "sms:090123;091;".
						String to = "";
						for (Iterator<Integer> keyIterator = mapSelected.keySet().iterator(); keyIterator.hasNext();) {
							Integer key = keyIterator.next();
							Contact contact = mapSelected.get(key);
							to += contact.getPhoneNumber().replaceAll("\\s+", "");
							to += ";";
						}
						Log.i("TAG", "sms to=" + to);
						Intent smsIntent = new Intent(Intent.ACTION_VIEW);
						smsIntent.setType("vnd.android-dir/mms-sms");
						smsIntent.setData(Uri.parse("sms:" + to));
						smsIntent.putExtra("sms_body", getString(
							R.string.text_share_sms, NetworkCommon.phoneNumber,
							"https://play.google.com/store/apps/details?id=com.evriza"));
						startActivity(smsIntent);
					}
				});
				dialog.show();
			}
		});
	}

	@SuppressLint("InflateParams")
	private void setComponentView() {
		mListView = (ListView) findViewById(R.id.contacts);
		tvNoResult = (TextView) findViewById(R.id.tv_no_result);
		tvNumSelected = (TextView) findViewById(R.id.tv_num_selected);
		// init search
		etSearch = (EditText) findViewById(R.id.et_search);
		etSearch.setHint(R.string.enter_phonenumber_or_name);
		// init horizontal view selected contacts
		vListSelect = (LinearLayout) findViewById(R.id.v_list_select);
		vScrollHeader = (HorizontalScrollView) findViewById(R.id.v_scroll_header);
		// Starts at "0/20"; the same format is rewritten whenever a chip is added or removed.
		tvNumSelected.setText(mapInHeader.size() + "/" + 20);
	}

	private void setViewListener() {
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Contact contact = mAdapter.get(position);
				// The limit applies only to adding: at 20 chips, an already selected row can still
				// be tapped to deselect it, but an unselected row only shows the max message.
				if (!(mAdapter.isContactSelected(position))
						&& mapInHeader.size() >= 20) {
					Utils.reportMessage(getBaseContext(), getString(R.string.max_phonenumber));
				} else if (!mapMemberInGroup.containsKey(contact.getUserId())) {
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

			// While mAdapter is still null, typed text is ignored here and is picked up again once
			// end() has set the adapter.
			@Override
			public void afterTextChanged(Editable s) {
				// mAdapter is only created in end(), so text typed before loading finishes is
				// applied from there.
				try {
					if (mAdapter == null) {
						return;
					}
					String newText = etSearch.getText().toString();
					// An empty field restores the full list. Otherwise the filtered list receives
					// the same header step as the full list in doWork, and searchContacts becomes
					// the list the adapter shows.
					if (newText.length() == 0) {
						searchContacts.clear();
						mAdapter.setContacts(contacts);
						tvNoResult.setVisibility(View.GONE);
					}
					else {
						searchContacts = Utils.findContactDeviceByNameAndPhonenumber(
							contacts, newText.trim());
						Utils.addContactHeader(searchContacts);
						mAdapter.setContacts(searchContacts);
						if (searchContacts.size() != 0) {
							tvNoResult.setVisibility(View.GONE);
						}
						else {
							tvNoResult.setVisibility(View.VISIBLE);
						}
					}
				} catch (NullPointerException e) {
				}
			}
		});
	}

	@SuppressLint("InflateParams")
	private void refeshHeaderView() {
		// Each call makes at most one change: it removes the first chip whose contact is no longer
		// selected, or else adds a chip for the first selected contact that has none. One tap
		// changes one selection, so one step per tap keeps the strip in line.
		mapSelected = mAdapter.getMapSelected();
		float sizeSuggestion = getResources().getDimension(R.dimen.row_size);
		// The cell width is the screen width split evenly over the whole cells that fit. For
		// example, a 1080 px screen and a 160 px row_size give 6 cells (6.75 truncated), then 1080
		// / 6 = 180 px per chip.
		int numContactDisplay = (int) (Common.screenSize.x / sizeSuggestion);
		sizeSuggestion = Common.screenSize.x / numContactDisplay;
		// Add view
		if (mapSelected != null) {
			int size = mapSelected.size();
			if (size < numContactDisplay) {
				size = mapSelected.size();
			}
			// Xoa phan tu trong header
			for (Iterator<Integer> keyIterator = mapInHeader.keySet().iterator(); keyIterator
				.hasNext();) {
				Integer key = keyIterator.next();
				Contact contact = mapInHeader.get(key);
				View child = getViewsByTag(vListSelect, String.valueOf(contact.getUserId()));
				if (child != null && !mapSelected.containsKey(key)) {
					vListSelect.removeView(child);
					mapInHeader.remove(key);
					if (mapInHeader.size() == 0) {
						vListSelect.setVisibility(View.GONE);
					}
					tvNumSelected.setText(mapInHeader.size() + "/" + 20);
					if (mapSelected.size() != 0 && mapMemberInGroup.size() != mapInHeader.size()) {
						btnDone.setVisibility(View.VISIBLE);
					}
					else {
						btnDone.setVisibility(View.GONE);
					}
					return;
				}
			}
			// Them phan tu trong header
			for (Iterator<Integer> keyIterator = mapSelected.keySet().iterator(); keyIterator
				.hasNext();) {
				Integer key = keyIterator.next();
				if (!mapInHeader.containsKey(key)) {
					Contact contact = mapSelected.get(key);
					final View child = ((LayoutInflater) getSystemService(
						Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_suggestion, null);
					RelativeLayout.LayoutParams paramsCell = new RelativeLayout.LayoutParams(
						(int) sizeSuggestion, RelativeLayout.LayoutParams.MATCH_PARENT);
					child.setLayoutParams(paramsCell);
					// The string tag is how getViewsByTag finds this chip for removal and how
					// getPositionOfView maps it back to a list row.
					child.setTag(String.valueOf(contact.getUserId()));
					// Load avatar
					ImageView avatar = (ImageView) child.findViewById(R.id.imv_avatar);
					Utils.loadAvatar(getBaseContext(), contact, avatar);
					TextView tvName = (TextView) child.findViewById(R.id.tv_name);
					// An alias name is shown when one is set; otherwise the full name is used.
					String name = contact.getAliasName();
					if (name == null || name.length() == 0) {
						name = contact.getFullName();
					}
					tvName.setText(name);
					vListSelect.addView(child);
					vListSelect.setVisibility(View.VISIBLE);
					// Auto scroll header
					vScrollHeader.post(new Runnable() {
						@Override
						public void run() {
							vScrollHeader.smoothScrollTo(vScrollHeader.getRight(), 0);
						}
					});
					mapInHeader.put(key, contact);
					child.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							scrollListViewToView(child);
						}
					});
					tvNumSelected.setText(mapInHeader.size() + "/" + 20);
					if (mapSelected.size() != 0 && mapMemberInGroup.size() != mapInHeader.size()) {
						btnDone.setVisibility(View.VISIBLE);
					}
					else {
						btnDone.setVisibility(View.GONE);
					}
					return;
				}
			}
		}
		// Reached when neither loop made a change, so the counter and Done state are still
		// refreshed.
		tvNumSelected.setText(mapInHeader.size() + "/" + 20);
		// Done is visible only when something is selected and the chip count differs from the
		// number of group members.
		if (mapSelected.size() != 0 && mapMemberInGroup.size() != mapInHeader.size()) {
			btnDone.setVisibility(View.VISIBLE);
		}
		else {
			btnDone.setVisibility(View.GONE);
		}
	}

	/**
	 * A position of -1 means the contact is in neither list, and nothing is scrolled or
	 * highlighted.
	 */
	private void scrollListViewToView(View child) {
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
	 * Returns an index into whichever list the adapter shows. The current search result is checked
	 * first; if the contact is not there, the search is cleared so the full list is shown again,
	 * and the returned index then refers to that full list.
	 */
	private int getPositionOfView(View child) {
		int userId = Integer.valueOf((String) child.getTag());
		if (searchContacts != null && searchContacts.size() > 0) {
			for (Contact contact : searchContacts) {
				if (contact.getUserId() == userId) {
					return searchContacts.indexOf(contact);
				}
			}
		}
		// Not in the search result: clear the search and look in the full list
		etSearch.setText("");
		searchContacts.clear();
		mAdapter.setContacts(contacts);
		tvNoResult.setVisibility(View.GONE);
		if (contacts != null) {
			for (Contact contact : contacts) {
				if (contact.getUserId() == userId) {
					return contacts.indexOf(contact);
				}
			}
		}
		return -1;
	}

	/**
	 * Only direct children of root are checked, and the first child whose tag equals the string
	 * wins.
	 */
	private View getViewsByTag(ViewGroup root, String tag) {
		final int childCount = root.getChildCount();
		for (int i = 0; i < childCount; i++) {
			final View child = root.getChildAt(i);
			final Object tagObj = child.getTag();
			if (tagObj != null && tagObj.equals(tag)) {
				return child;
			}
		}
		return null;
	}

	@Override
	public void onResume() {
		super.onResume();
		Utils.hideKeyboard(ChooseMultiContactDeviceActivity.this);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		// Once any chip exists, leaving needs confirmation; confirming finishes the activity
		// directly and bypasses this check.
		if (mapInHeader.size() > 0) {
			MDialog dialog = new MDialog(this, getString(R.string.warning));
			dialog.setContent(getString(R.string.discard_change));
			dialog.setNegative(getString(R.string.cancel), null);
			dialog.setPositive(getString(R.string.ok), new MDialog.BtnDialogListener() {
				@Override
				public void onClick() {
					finish();
				}
			});
			dialog.show();
		}
		else {
			super.onBackPressed();
		}
	}

	private void getContacts() {
		// The progress dialog stays up until end() dismisses it, which happens only when contacts
		// were found.
		showProgressDialog(R.string.loading);
		new DataHandler(this, this).execute();
	}

	// /////////////////////////////////////////////////////////////////////////////
	// /////////////////////////ASYNTASK INTERFACE////////////////////////////
	// /////////////////////////////////////////////////////////////////////////////
	@Override
	public void start() {
	}

	@Override
	public void doWork(Object... params) {
		Log.i("ChooseMultiContactDevice", "Get contact start: time=" + System.currentTimeMillis());
		// One Contact is made per phone row, not per person, so someone with two numbers appears
		// twice with different ids. Rows come sorted by display name.
		Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null,
			ContactsContract.Contacts.DISPLAY_NAME + " ASC");
		while (phones.moveToNext()) {
			int id = phones.getInt(phones.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone._ID));
			String name = phones.getString(phones.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
			String phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
			Contact contact = new Contact();
			contact.setUserId(id);
			contact.setFullName(name);
			contact.setPhoneNumber(phoneNumber);
			contacts.add(contact);
		}
		phones.close();
		Log.i("ChooseMultiContactDevice", "Get contact in device: time=" + System.currentTimeMillis());
		List<Contact> appContacts = Common.messageDb
			.getAllFriendsHavePhoneNumber(Common.userId);
		// The user's own number is added to the friend list so it is filtered out like a friend's.
		Contact me = new Contact();
		me.setUserId(Common.userId);
		me.setPhoneNumber(NetworkCommon.phoneNumber);
		appContacts.add(me);
		List<Contact> removeContacts = new ArrayList<Contact>();
		for (int i = 0; i < appContacts.size(); i++) {
			Contact appContact = appContacts.get(i);
			// Friends without a number are skipped. Every other friend is compared with every
			// device row, so the cost grows with friends × contacts, and every matching row is
			// marked for removal.
			if (appContact.getPhoneNumber() == null || appContact.getPhoneNumber().length() <= 0) {
				continue;
			}
			for (int j = 0; j < contacts.size(); j++) {
				Contact contact = contacts.get(j);
				if (Utils.comparePhoneNumber(appContact.getPhoneNumber(), contact
					.getPhoneNumber())) {
					removeContacts.add(contact);
					Log.i("TAG", "Phonenumber nay da la friend = " + contact.getPhoneNumber());
				}
			}
		}
		contacts.removeAll(removeContacts);
		Utils.addContactHeader(contacts);
		Log.i("ChooseMultiContactDevice", "Get contact complete: time=" + System.currentTimeMillis());
	}

	@Override
	public void end(Object[] params) {
		// With no eligible contacts, the SMS composer is opened with the invitation text and no
		// recipients, and onBackPressed then closes this screen, since no chips exist to trigger
		// the prompt.
		if (contacts.size() != 0) {
			mAdapter = new ContactDeviceAdapter(this, contacts);
			mAdapter.setMode(2);
			mListView.setAdapter(mAdapter);
			// Setting the text to itself fires afterTextChanged now that mAdapter exists, so a
			// filter typed during loading is applied; the cursor is then moved to the end.
			if (etSearch.length() > 0) {
				etSearch.setText(etSearch.getText().toString());
				etSearch.setSelection(etSearch.length());
			}
			for (int i = 0; i < mapMemberInGroup.size(); i++) {
				refeshHeaderView();
			}
			dismissProgressDialog();
		}
		else {
			Intent smsIntent = new Intent(Intent.ACTION_VIEW);
			smsIntent.setType("vnd.android-dir/mms-sms");
			smsIntent.putExtra("sms_body", getString(
				R.string.text_share_sms, NetworkCommon.phoneNumber,
				"https://play.google.com/store/apps/details?id=com.evriza"));
			startActivity(smsIntent);
			onBackPressed();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				break;

			default:
				break;
		}
		// Returns true for every item, including ones this switch does not handle.
		return true;
	}
}
