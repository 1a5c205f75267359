/*
 * Shows the user's friends in a searchable list and passes a tapped row to selectOneContact, which
 * is empty here so subclasses can decide what a choice does. onCreate sets the layout, builds the
 * action bar, finds the views and attaches listeners before getContacts fills contacts and creates
 * the adapter. The item listener reads the adapter only when a row is tapped, so it is safe to
 * attach it while adapter is still null. Each search edit builds a new adapter over either the
 * full list or a filtered copy, so tap positions always match what is shown.
 */
package com.zalbetia.activity.more;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.evriza.R;
import com.zalbetia.activity.CusActionbarActivity;
import com.zalbetia.adapter.ContactAdapter;
import com.zalbetia.business.UserManager;
import com.zalbetia.common.CallBack;
import com.zalbetia.common.Common;
import com.zalbetia.common.Utils;
import com.zalbetia.database.model.Contact;

import java.util.ArrayList;
import java.util.List;

public class BaseChooseContactActivity extends CusActionbarActivity implements CallBack{

	/**
	 * contacts keeps the full list and is never filtered, so clearing the search can restore it
	 * without reloading.
	 */
	public ListView lvContact;
	public List<Contact> contacts = new ArrayList<Contact>();
	public ContactAdapter adapter;
	/**
	 * Replaced on every non-empty search and holds the rows that are currently shown.
	 */
	public List<Contact> searchContacts = new ArrayList<Contact>();
	
	private ActionBar mActionBar;
	private TextView tvNoResult;
	private EditText etSearch;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_one_contact);
		initActionBar();
		setContentView();
		setViewListener();
		getContacts();
	}
	
	private void initActionBar() {
		mActionBar = getSupportActionBar();
		mActionBar.setDisplayShowTitleEnabled(false);
		mActionBar.setDisplayHomeAsUpEnabled(false);
		mActionBar.setDisplayShowHomeEnabled(false);
		mActionBar.setDisplayShowCustomEnabled(true);
		mActionBar.setCustomView(R.layout.actionbar_left);
		// tv_title and btn_home come from the custom action bar layout, so they can only be found
		// after setCustomView.
		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText(R.string.select_contact);
		View btnBack = findViewById(R.id.btn_home);
		btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}
	
	private void setContentView() {
		lvContact = (ListView) findViewById(R.id.contacts);
		tvNoResult = (TextView) findViewById(R.id.tv_no_result);
		etSearch = (EditText) findViewById(R.id.et_search);
	}
	
	public void getContacts() {
		// The in-memory friend list comes first, and the database is read only when that list is
		// null or empty.
		contacts = UserManager.getInstance().getListFriends();
		if(contacts==null || contacts.size() == 0){
			contacts = Common.messageDb.getAllFriends(Common.userId);
		}
		Contact contactDb = null;
		if(contacts != null){
			// leave out the contact with user id 1
			for (Contact contact : contacts) {
				if(contact.getUserId() == 1){
					contactDb = contact;
					break;
				}
			}
			contacts.remove(contactDb);
		}
		
		// The header rows are added after the user-id-1 contact is removed, so that contact never
		// appears in the list.
		Utils.addContactHeader(contacts);
		adapter = new ContactAdapter(this, contacts, 1);
		lvContact.setAdapter(adapter);
	
	}
	
	private void setViewListener() {
		lvContact.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				Contact contact = adapter.get(position);
				selectOneContact(contact);
			}
		});
		
		// Returning false lets the list keep handling the touch for scrolling and clicks, and the
		// touch also hides the keyboard.
		lvContact.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			@SuppressLint("ClickableViewAccessibility")
			public boolean onTouch(View v, MotionEvent event) {
				Utils.hideKeyboard(BaseChooseContactActivity.this);
				return false;
			}
		});
		
		etSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}
			
			@Override
			public void afterTextChanged(Editable s) {
				String newText = etSearch.getText().toString();
				// An empty field rebuilds the adapter over the untouched contacts list and hides
				// the no-result text.
				if (newText.length() == 0) {
					adapter = new ContactAdapter(getBaseContext(), contacts, 1);
					adapter.setMode(1);
					lvContact.setAdapter(adapter);
					tvNoResult.setVisibility(View.GONE);
				} else {
					// Matching uses the trimmed text. For example, " ann " is searched as "ann",
					// and the header rows are added to the results afterwards.
					searchContacts = Utils.findContactByName(contacts, newText.trim());
					Utils.addContactHeader(searchContacts);
					adapter = new ContactAdapter(getBaseContext(), searchContacts, 1);
					adapter.setMode(1);
					lvContact.setAdapter(adapter);
					// The no-result text is shown only when the filtered list is empty.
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
	 * Subclasses override this to act on the tapped contact. Here a tap has no effect.
	 */
	public void selectOneContact(Contact contact) {
	}

}
