/*
 * Shows one chat group's details (name, avatar, member count and member list) and lets the user
 * rename it, open its chat, add members, remove members when they are its admin, or leave it. The
 * group id comes from the launching intent; the local database copy is shown first while the
 * server is asked for fresh info. Every change is sent as a request through
 * Common.mSendPacketBusiness, and the outcome comes back as a local broadcast that updates the
 * screen. Receivers exist only between onResume and onPause, and onResume reloads the group so
 * that changes made while paused still appear.
 */
package com.zalbetia.activity.group;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.evriza.R;
import com.zalbetia.activity.CusActionbarActivity;
import com.zalbetia.activity.FriendInfoActivity;
import com.zalbetia.activity.InfoActivity;
import com.zalbetia.activity.more.ChooseMultiContactActivity;
import com.zalbetia.activity.more.ChooseNewAdminGroupActivity;
import com.zalbetia.adapter.GroupMemberAdapter;
import com.zalbetia.business.UserManager;
import com.zalbetia.common.Common;
import com.zalbetia.common.Notify;
import com.zalbetia.common.Utils;
import com.zalbetia.database.model.Contact;
import com.zalbetia.database.model.Group;
import com.zalbetia.database.model.User;
import com.zalbetia.view.dialog.MDialog;

import java.util.ArrayList;
import java.util.List;

public class GroupInfomationActivity extends CusActionbarActivity {
	/**
	 * Request code used when opening the contact picker to invite members.
	 */
	private final static int REQUEST_INVITE_FRIEND = 7;
	/**
	 * Request code for choosing a new admin; its result is handled in onActivityResult and
	 * completes an admin's leave.
	 */
	private final static int REQUEST_CHOOSE_NEW_ADMIN = 8;

	private ActionBar mActionBar;
	private TextView tvTitle, tvNotMember, tvNumMember, tvHelp;
	private View btnSave, btnMessage, btnAddMember, btnLeaveGroup, btnEditName, btnOk, btnCancel;
	private ListView lvMember;
	private GroupMemberAdapter mAdapter;
	private ImageView imvAvatar;
	private EditText etName;

	private Group mGroup;
	private int groupId;
	/**
	 * Members of the current group; fillData replaces it with the group's list, and the presence
	 * receiver edits its entries in place.
	 */
	private List<User> users = new ArrayList<User>();

	/**
	 * Each receiver is created and registered in registerBroadcastReceiver and unregistered in
	 * onPause, so a fresh set exists for every resume.
	 */
	private BroadcastReceiver getGroupInfoReceiver, presenceReceiver, deleteMemberFromGroupReceiver, renameChatGroup, renameChatGroupNotify;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_info);

		// The group id arrives under the "userId" extra; 0 is used when the extra is absent.
		groupId = getIntent().getIntExtra("userId", 0);

		initActionBar();
		setComponentView();
		setListenerView();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Receivers are registered before the server request below, so the GROUP_INFO broadcast it
		// causes reaches getGroupInfoReceiver.
		registerBroadcastReceiver();
		getGroupData();
		Common.mSendPacketBusiness.getGroupInfoFromServer(groupId);

		Utils.hideKeyboard(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		unRegisterBroadcastReceiver();
	}

	@Override
	public void doWork(Object... params) {

	}

	@Override
	public void end(Object[] params) {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_CHOOSE_NEW_ADMIN:
				// An admin leaving reaches this point through leaveGroup, which opened the
				// new-admin picker; the chosen id is passed on to doLeaveGroup.
				int newAdminId = data.getIntExtra("userId", -1);
				if (newAdminId > 1) {
					doLeaveGroup(newAdminId);
				}
			default:
				break;
			}
		}
	}

	@Override
	public void onBackPressed() {
		// While the name is being edited, back leaves edit mode instead of closing the screen,
		// asking first if there are unsaved changes.
		if (etName.isEnabled()) {
			checkAndHideEditGroupName();
		} else {
			super.onBackPressed();
		}
	}

	private void initActionBar() {
		mActionBar = getSupportActionBar();
		mActionBar.setDisplayShowTitleEnabled(false);
		mActionBar.setDisplayHomeAsUpEnabled(false);
		mActionBar.setDisplayShowHomeEnabled(false);
		mActionBar.setDisplayShowCustomEnabled(true);
		mActionBar.setCustomView(R.layout.actionbar_left);

		tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText(R.string.group_info_menu);
		View btnHome = findViewById(R.id.btn_home);
		btnHome.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		// The right-hand action bar button is hidden and its click does nothing.
		btnSave = findViewById(R.id.btn_menu_right);
		btnSave.setVisibility(View.GONE);
		btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
	}

	private void setComponentView() {
		lvMember = (ListView) findViewById(R.id.lv_member);
		// The header becomes list position 0, so member positions in the list are offset by one.
		View headerGroupInfo = getLayoutInflater().inflate(R.layout.header_view_group_info, null);
		lvMember.addHeaderView(headerGroupInfo);
		imvAvatar = (ImageView) headerGroupInfo.findViewById(R.id.imv_avatar);
		etName = (EditText) headerGroupInfo.findViewById(R.id.et_name);
		tvNotMember = (TextView) headerGroupInfo.findViewById(R.id.tv_not_member);
		tvNumMember = (TextView) headerGroupInfo.findViewById(R.id.tv_num_member);
		btnMessage = headerGroupInfo.findViewById(R.id.btn_message);
		tvHelp = (TextView) headerGroupInfo.findViewById(R.id.tv_help);
		btnEditName = headerGroupInfo.findViewById(R.id.btn_edit);
		btnOk = headerGroupInfo.findViewById(R.id.btn_ok);
		btnCancel = headerGroupInfo.findViewById(R.id.btn_cancel);

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The footer holds the add-member and leave-group buttons and sits after the last member
		// row.
		View footerView = inflater.inflate(R.layout.view_footer_list_group_member, null, true);
		lvMember.addFooterView(footerView);
		btnAddMember = footerView.findViewById(R.id.btn_add_member);
		btnLeaveGroup = footerView.findViewById(R.id.btn_leave_group);
	}

	private void setListenerView() {
		lvMember.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					// Position 0 is the header, so member index is position - 1; a click on the
					// header or footer gives an index outside the list and the exception it throws
					// is caught below.
					User user = mAdapter.getUsers().get(position - 1);
					// Tapping your own row opens your own profile; any other member opens that
					// member's profile with their id.
					if (user.getUserId() == Common.userId) {
						startActivity(new Intent(getBaseContext(), InfoActivity.class));
					} else {
						Intent intent = new Intent(getBaseContext(), FriendInfoActivity.class);
						intent.putExtra("userId", user.getUserId());
						startActivity(intent);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		lvMember.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Only the admin can remove members, and never themselves; the header and footer
				// rows hold no member. Returning true consumes the long press so the item click
				// does not also fire.
				if (mGroup.getAdminId() == Common.userId && position > 0 && position <= mAdapter.getCount()) {
					final User user = mAdapter.get(position - 1);
					if (user.getUserId() != Common.userId) {
						MDialog dialog = new MDialog(GroupInfomationActivity.this, getString(R.string.warning));
						dialog.setContent(getString(R.string.delete_member_confirm));
						dialog.setNegative(getString(R.string.cancel), null);
						dialog.setPositive(getString(R.string.ok), new MDialog.BtnDialogListener() {
							@Override
							public void onClick() {
								deleteMemberFromGroup(user.getUserId());
							}
						});
						dialog.setCanceledOnTouchOutside(true);
						dialog.show();
					}
				}
				return true;
			}
		});
		btnMessage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The group id is passed under the "userId" extra, the same key this screen reads
				// its own id from.
				Intent intent = new Intent(getBaseContext(), ChatGroupActivity.class);
				intent.putExtra("userId", groupId);
				startActivity(intent);
			}
		});
		btnAddMember.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Adding and leaving are refused with a message when the current user is no longer
				// in the group.
				if (!mGroup.isContainMe()) {
					Utils.reportMessage(getBaseContext(), getString(R.string.not_member_of_group));
				} else {
					addMember();
				}
			}
		});
		btnLeaveGroup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!mGroup.isContainMe()) {
					Utils.reportMessage(getBaseContext(), getString(R.string.not_member_of_group));
				} else {
					leaveGroup();
				}
			}
		});
		btnEditName.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkAndShowEditGroupName();
			}
		});
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Utils.checkNetwork(getBaseContext())) {
					// The request goes out only if the trimmed text differs from the current name;
					// the progress dialog stays up until the CHAT_GROUP_RENAME broadcast dismisses
					// it.
					if (!etName.getText().toString().trim().equals(mGroup.getGroupName())) {
						Common.mSendPacketBusiness.sendRequestRenameGroup(groupId, etName.getText().toString().trim());
						showProgressDialog(R.string.rename_group);
					}
				} else {
					Utils.reportMessage(getBaseContext(), getString(R.string.no_connection));
				}
			}
		});
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkAndHideEditGroupName();
			}
		});
		etName.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Save shows only for a trimmed name of at least two characters that differs from
				// the current one; for example " ab " trims to "ab", length 2, so save appears
				// unless the group is already named "ab".
				if (etName.getText().toString().trim().length() < 2) {
					btnOk.setVisibility(View.GONE);
				} else {
					if (etName.getText().toString().trim().equals(mGroup.getGroupName())) {
						btnOk.setVisibility(View.GONE);
					} else {
						btnOk.setVisibility(View.VISIBLE);
					}
				}
			}
		});
	}

	/**
	 * Enters edit mode: the name field is enabled with the cursor at its end, the avatar is
	 * hidden, and save stays hidden until the text watcher finds a valid change.
	 */
	private void checkAndShowEditGroupName() {
		if (!etName.isEnabled()) {
			etName.setEnabled(true);
			imvAvatar.setVisibility(View.GONE);
			tvHelp.setVisibility(View.VISIBLE);
			etName.setSelection(etName.getText().length());
			tvTitle.setText(R.string.edit_group_name);
			Utils.showSoftKeyboard(getBaseContext(), etName);
			btnEditName.setVisibility(View.GONE);
			btnOk.setVisibility(View.GONE);
			btnCancel.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Leaves edit mode and puts back the stored name. The comparison uses the untrimmed text, so a
	 * name of "Team" with text "Team " counts as changed and asks for confirmation first.
	 */
	private void checkAndHideEditGroupName() {
		if (etName.isEnabled()) {
			if (!etName.getText().toString().equals(mGroup.getGroupName())) {
				MDialog dialog = new MDialog(this, getString(R.string.warning));
				dialog.setContent(getString(R.string.discard_change));
				dialog.setNegative(getString(R.string.cancel), null);
				dialog.setPositive(getString(R.string.ok), new MDialog.BtnDialogListener() {
					@Override
					public void onClick() {
						// Confirming the discard restores the stored name and returns the header
						// to its display state.
						etName.setText(mGroup.getGroupName());
						etName.setEnabled(false);
						btnEditName.setVisibility(View.VISIBLE);
						btnOk.setVisibility(View.GONE);
						btnCancel.setVisibility(View.GONE);
						tvHelp.setVisibility(View.GONE);
						imvAvatar.setVisibility(View.VISIBLE);
						tvHelp.setVisibility(View.GONE);
						tvTitle.setText(R.string.group_info_menu);
						Utils.hideKeyboard(GroupInfomationActivity.this);
					}
				});
				dialog.show();
			} else {
				etName.setText(mGroup.getGroupName());
				etName.setEnabled(false);
				btnEditName.setVisibility(View.VISIBLE);
				btnOk.setVisibility(View.GONE);
				btnCancel.setVisibility(View.GONE);
				imvAvatar.setVisibility(View.VISIBLE);
				tvHelp.setVisibility(View.GONE);
				tvTitle.setText(R.string.group_info_menu);
				Utils.hideKeyboard(this);
			}
		}
	}

	private void getGroupData() {
		// Any earlier progress dialog is dismissed first. When the group is not in the local
		// database yet, a loading dialog stays up until a GROUP_INFO broadcast for this group
		// calls this method again and finds it.
		mGroup = Common.userDb.getGroupByGroupId(groupId);
		dismissProgressDialog();
		if (mGroup == null) {
			showProgressDialog(getString(R.string.loading));
		} else {
			fillData();
		}
	}

	private void fillData() {
		if (mGroup != null) {
			if (mGroup.getGroupName() != null) {
				etName.setText(mGroup.getGroupName());
			}

			Utils.loadAvatar(getBaseContext(), mGroup, imvAvatar, true);

			// Each member's status and last visit are taken from UserManager's copy of that user;
			// members it does not know get status 0.
			users = mGroup.getUsers();

			if (users != null) {
				for (User user : users) {
					User localUser = UserManager.getInstance().getUserByUserId(user.getUserId());
					if (localUser != null) {
						user.setStatus(localUser.getStatus());
						user.setLastVisitDate(localUser.getLastVisitDate());
					} else {
						user.setStatus(0);
					}
				}

				// The adapter is created on the first fill and reused afterwards with the new
				// list.
				if (mAdapter == null) {
					mAdapter = new GroupMemberAdapter(getBaseContext(), users);
					lvMember.setAdapter(mAdapter);
				} else {
					mAdapter.setUser(users);
					mAdapter.notifyDataSetChanged();
				}
			}

			if (mGroup.isContainMe()) {
				tvNotMember.setVisibility(View.GONE);
			} else {
				tvNotMember.setVisibility(View.VISIBLE);
			}

			if (users != null) {
				// For a group of 3 users the label reads "3 " followed by the localized members
				// string.
				tvNumMember.setText(new StringBuilder(String.valueOf(users.size())).append(" ").append(getString(R.string.members)).toString());
			}
		}
	}

	private void deleteMemberFromGroup(int leaveUserId) {
		showProgressDialog(R.string.loading);

		// The progress dialog is dismissed when the LEAVE_CHAT_GROUP broadcast arrives, and that
		// receiver also asks the server for the updated group.
		Common.mSendPacketBusiness.sendRequestDeleteMemberFromGroup(groupId, leaveUserId);
	}

	private void addMember() {
		Intent intent = new Intent(getBaseContext(), ChooseMultiContactActivity.class);
		// The current member list is handed to the picker together with the group id and action 1.
		intent.putParcelableArrayListExtra("users", (ArrayList<User>) users);
		intent.putExtra("groupId", mGroup.getGroupId());
		intent.putExtra("action", 1);
		startActivityForResult(intent, REQUEST_INVITE_FRIEND);
	}

	private void leaveGroup() {
		MDialog dialog = new MDialog(this, getString(R.string.warning));
		dialog.setContent(getString(R.string.leave_group_confirm));
		dialog.setNegative(getString(R.string.cancel), null);
		dialog.setPositive(getString(R.string.ok), new MDialog.BtnDialogListener() {
			@Override
			public void onClick() {
				// An admin has to name a successor before leaving, so the picker opens and the
				// leave goes on in onActivityResult; other members leave at once.
				if (mGroup.getAdminId() == Common.userId) {
					Intent intent = new Intent(GroupInfomationActivity.this, ChooseNewAdminGroupActivity.class);
					intent.putExtra("groupId", groupId);
					startActivityForResult(intent, REQUEST_CHOOSE_NEW_ADMIN);
				} else {
					doLeaveGroup(-1);
				}
			}
		});
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	private void doLeaveGroup(int newAdminId) {
		showProgressDialog(R.string.loading);

		// The id is used only on the admin path; the -1 sent from leaveGroup for ordinary members
		// is never sent to the server.
		if (mGroup.getAdminId() == Common.userId) {
			Common.mSendPacketBusiness.sendRequestLeaveGroupForAdmin(groupId, newAdminId);
		} else {
			Common.mSendPacketBusiness.sendRequestLeaveGroupForMember(groupId);
		}
	}

	private void registerBroadcastReceiver() {
		IntentFilter groupInfoFilter = new IntentFilter(Notify.GROUP_INFO.getValue());
		getGroupInfoReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Broadcasts for other groups are ignored; a match reloads from the local
				// database, which is expected to hold the fresh server data by then.
				int groupId = intent.getIntExtra("groupId", -1);
				// mGroup may still be null while the group is being loaded from the server
				if (groupId == GroupInfomationActivity.this.groupId) {
					getGroupData();
				}
			}
		};
		LocalBroadcastManager.getInstance(getBaseContext()).registerReceiver(getGroupInfoReceiver, groupInfoFilter);

		IntentFilter presenceFilter = new IntentFilter(Notify.PRESENCE.getValue());
		presenceReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent data) {
				int userId = data.getIntExtra("userId", 0);
				int status = data.getIntExtra("status", 0);

				// Only the first member with the matching id is updated, and only when that user
				// is also a local contact, whose stored last visit date is copied in.
				if (users != null) {
					for (User user : users) {
						if (user.getUserId() == userId) {
							Contact contact = UserManager.getInstance().getContactByUserId(userId, false);
							if (contact != null) {
								user.setStatus(status);
								user.setLastVisitDate(contact.getLastVisitDate());

								mAdapter.setUser(users);
								mAdapter.notifyDataSetChanged();
							}
							break;
						}
					}
				}
			}
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(presenceReceiver, presenceFilter);

		IntentFilter leaveFilter = new IntentFilter(Notify.LEAVE_CHAT_GROUP.getValue());
		deleteMemberFromGroupReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent data) {
				// Fires both after removing a member and after leaving; the group is fetched again
				// so the list reflects the change.
				Common.mSendPacketBusiness.getGroupInfoFromServer(groupId);
				dismissProgressDialog();

				int finishChat = data.getIntExtra("finish_chat", -1);
				// A finish_chat value of 1 closes this screen; a missing extra gives -1 and the
				// screen stays open.
				if (finishChat == 1) {
					finish();
				}
			}
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(deleteMemberFromGroupReceiver, leaveFilter);

		IntentFilter renameFilter = new IntentFilter(Notify.CHAT_GROUP_RENAME.getValue());
		renameChatGroup = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent data) {
				// The dialog shown by the save button is dismissed whatever the result.
				dismissProgressDialog();

				int groupId = data.getIntExtra("groupId", -1);
				if (groupId == mGroup.getGroupId()) {
					// "r" equal to 0 means the rename succeeded; a missing value defaults to 1 and
					// is treated as failure.
					int result = data.getIntExtra("r", 1);
					if (result == 0) {
						String newName = data.getStringExtra("groupName");
						mGroup.setGroupName(newName);
						etName.setText(newName);
						Utils.reportMessage(getBaseContext(), getString(R.string.rename_group_successfull));
						// mGroup and the field now hold the same name, so this call leaves edit
						// mode without the discard prompt.
						checkAndHideEditGroupName();
					} else {
						Utils.reportMessage(getBaseContext(), getString(R.string.rename_group_fail));
					}
				}
			}
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(renameChatGroup, renameFilter);

		IntentFilter renameNotifyFilter = new IntentFilter(Notify.CHAT_GROUP_RENAME_NOTIFICATION.getValue());
		renameChatGroupNotify = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent data) {
				// A rename made elsewhere updates the stored name and the field without showing
				// any message.
				int groupId = data.getIntExtra("groupId", -1);
				if (mGroup != null && groupId == mGroup.getGroupId()) {
					String newName = data.getStringExtra("groupName");
					mGroup.setGroupName(newName);
					etName.setText(newName);
				}
			}
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(renameChatGroupNotify, renameNotifyFilter);
	}

	private void unRegisterBroadcastReceiver() {
		// All five receivers are removed together; the broadcasts they handle are not seen while
		// the screen is paused.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(getGroupInfoReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(presenceReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(deleteMemberFromGroupReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(renameChatGroup);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(renameChatGroupNotify);
	}

}
