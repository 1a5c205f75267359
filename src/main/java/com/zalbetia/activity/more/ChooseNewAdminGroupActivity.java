/*
 * Lists the members of the group named by the "groupId" extra, read from the local user database,
 * with the current user left out. Each member's status is refreshed from UserManager, and members
 * it does not know get status 0. Tapping a member returns that member's id as "userId" with
 * RESULT_OK.
 */
package com.zalbetia.activity.more;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.evriza.R;
import com.zalbetia.activity.CusActionbarActivity;
import com.zalbetia.adapter.GroupMemberAdapter;
import com.zalbetia.business.UserManager;
import com.zalbetia.common.CallBack;
import com.zalbetia.common.Common;
import com.zalbetia.common.Utils;
import com.zalbetia.database.model.Group;
import com.zalbetia.database.model.User;

import java.util.ArrayList;
import java.util.List;

public class ChooseNewAdminGroupActivity extends CusActionbarActivity implements CallBack {
	private ListView lvContact;
	private GroupMemberAdapter adapter;
	private List<User> users = new ArrayList<User>();
	private ActionBar mActionBar;
	private Group mGroup;
	private View vSearch;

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
		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText(R.string.select_new_admin);
		View btnHome = findViewById(R.id.btn_home);
		btnHome.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	/**
	 * A no-argument helper that only looks up views, separate from the layout-setting call in
	 * onCreate; the search bar is hidden because this list is not filtered.
	 */
	private void setContentView() {
		lvContact = (ListView) findViewById(R.id.contacts);
		vSearch = findViewById(R.id.v_search);
		vSearch.setVisibility(View.GONE);
	}

	public void getContacts() {
		int groupId = getIntent().getIntExtra("groupId", -1);
		// If the extra is missing or the group is not found, no adapter is set and the list stays
		// empty, so taps cannot reach the click handler.
		if (groupId != -1) {
			mGroup = Common.userDb.getGroupByGroupId(groupId);
			if (mGroup != null) {
				users = mGroup.getUsers();
				if (users != null) {
					User userRemove = null;
					for (User user : users) {
						if (user.getUserId() == Common.userId) {
							userRemove = user;
							break;
						}
					}
					users.remove(userRemove);
					// Status and last-visit date are taken from the UserManager copy where one
					// exists, so the list shows current presence and not the stored group data.
					for (User user : users) {
						User user2 = UserManager.getInstance()
							.getUserByUserId(user.getUserId());
						if (user2 != null) {
							user.setStatus(user2.getStatus());
							user.setLastVisitDate(user2.getLastVisitDate());
						}
						else {
							user.setStatus(0);
						}
					}
				}
				adapter = new GroupMemberAdapter(this, users);
				lvContact.setAdapter(adapter);
			}
		}
	}

	private void setViewListener() {
		lvContact.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				User user = adapter.get(position);
				// The launching intent is returned, so the caller gets its own extras back along
				// with the chosen "userId".
				Intent intent = getIntent();
				intent.putExtra("userId", user.getUserId());
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		lvContact.setOnTouchListener(new View.OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Utils.hideKeyboard(ChooseNewAdminGroupActivity.this);
				// Returning false leaves the touch for the list, so scrolling and item clicks
				// still work after the keyboard is hidden.
				return false;
			}
		});
	}
}
