/*
 * Shows a group chat's settings screen inside ChatGroupActivity: the group name and avatar, a
 * member count and a grid of members whose first cell invites new members. The host activity
 * pushes data in through fillData for the group and fillUser for the member list. fillData has to
 * run before fillUser for admin flags to be set, and before any tap, because the grid and leave
 * handlers read mGroup. Taps hand the real work back to ChatGroupActivity methods such as deleting
 * messages, leaving, kicking and inviting, or open a profile screen for the tapped member.
 */
package com.zalbetia.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.evriza.R;
import com.zalbetia.activity.FriendInfoActivity;
import com.zalbetia.activity.InfoActivity;
import com.zalbetia.activity.group.ChatGroupActivity;
import com.zalbetia.activity.more.ChooseMultiContactActivity;
import com.zalbetia.adapter.UserGridViewAdapter;
import com.zalbetia.business.UserManager;
import com.zalbetia.common.Common;
import com.zalbetia.common.Utils;
import com.zalbetia.database.model.Group;
import com.zalbetia.database.model.User;
import com.zalbetia.view.dialog.MDialog;

import java.util.ArrayList;

/**
 * Must be attached to a ChatGroupActivity, since onCreate casts the host activity to that type.
 */
public class ChatGroupFragment extends MFragment implements View.OnClickListener {

	/**
	 * Stays null until fillData receives a non-null group.
	 */
	private Group mGroup = null;
	private ImageView imvAvatar;
	private TextView tvName;
	private TextView tvStatus;
	private TextView tvNumMember;
	private GridView gvUser;
	private ChatGroupActivity mChatGroupActivity;
	private UserGridViewAdapter mAdapter;
	/**
	 * The same list object last passed to fillUser; updateUserInfo edits it in place and it is
	 * sent as the member list when inviting.
	 */
	private ArrayList<User> users;

	/**
	 * Stays 0 when no "userId" is supplied, and the contact info, theme, delete and leave actions
	 * run only when it is above 0.
	 */
	private int mUserId;

	public ChatGroupFragment() {
		super();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mChatGroupActivity = (ChatGroupActivity) getActivity();
		Bundle bundle = mChatGroupActivity.getIntent().getExtras();
		// Intent extras win over saved state; saved state is read only when the intent carries no
		// extras.
		if (bundle != null) {
			mUserId = bundle.getInt("userId");
		} else if (savedInstanceState != null) {
			mUserId = savedInstanceState.getInt("userId");
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_chat_group, container,
				false);

		imvAvatar = (ImageView) v.findViewById(R.id.im_avatar);
		tvName = (TextView) v.findViewById(R.id.et_name);
		tvStatus = (TextView) v.findViewById(R.id.tv_status);
		gvUser = (GridView) v.findViewById(R.id.gv_user);
		tvNumMember = (TextView) v.findViewById(R.id.tv_num_member);

		// Hidden until setStatus supplies text.
		tvStatus.setVisibility(View.GONE);

		v.findViewById(R.id.btn_delete_all_msg).setOnClickListener(this);
		v.findViewById(R.id.btn_contact_info).setOnClickListener(this);

		v.findViewById(R.id.btn_change_theme).setOnClickListener(this);
		v.findViewById(R.id.btn_leave_group).setOnClickListener(this);

		gvUser.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,	long arg3) {
				// The first cell is the "add member" button
				if (position == 0) {
					// Only a current member may invite; the invite screen gets the present
					// members, the group id and action 1.
					if (mGroup.isContainMe()) {
						Intent intent = new Intent(mChatGroupActivity, ChooseMultiContactActivity.class);
						intent.putParcelableArrayListExtra("users", users);
						intent.putExtra("groupId", mGroup.getGroupId());
						intent.putExtra("action", 1);
						// Started from the activity, so the result arrives in the activity's
						// onActivityResult with REQUEST_INVITE_FRIEND, not in this fragment.
						mChatGroupActivity.startActivityForResult(intent, ChatGroupActivity.REQUEST_INVITE_FRIEND);
					} else {
						Utils.reportMessage(mChatGroupActivity, getString(R.string.not_member_of_group));
					}

				} else if (position > 0) {
					final User user = mAdapter.get(position);
					// Tapping your own entry opens your own info screen instead of a friend
					// profile.
					if (user.getUserId() == Common.userId) {
						startActivity(new Intent(getActivity(),	InfoActivity.class));
					} else {
						Intent i = new Intent(getActivity(), FriendInfoActivity.class);
						i.putExtra("userId", user.getUserId());
						startActivity(i);
					}

				}

			}
		});

		gvUser.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
										   int position, long arg3) {
				// Only the group admin may kick other members
				if (mGroup.getAdminId() == Common.userId) {
					// Position 0 is the add cell and is never kickable; the admin's own entry is
					// skipped just below.
					if (position > 0) {
						final User user = mAdapter.get(position);
						if (user.getUserId() != Common.userId) {
							MDialog dialog = new MDialog(mChatGroupActivity, getActivity()
									.getString(R.string.kick));
							dialog.setContent(getString(R.string.delete_member_confirm));
							dialog.setNegative(getString(R.string.cancel), null);
							dialog.setPositive(getString(R.string.ok), new MDialog.BtnDialogListener() {

								@Override
								public void onClick() {
									mChatGroupActivity.deleteMemberFromGroup(user.getUserId());
								}
							});
							dialog.setCanceledOnTouchOutside(true);
							dialog.show();
						}

					}

				}

				// Returning true consumes the long press, so the item click does not also fire
				// afterwards.
				return true;
			}
		});
		return v;
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {


			case R.id.btn_contact_info:
				if (mUserId > 0) {
					mChatGroupActivity.gotoContactInformation();
				}
				break;

			case R.id.btn_change_theme:
				if (mUserId > 0) {
					mChatGroupActivity.gotoThemeAppActivity();
				}
				break;

			case R.id.btn_delete_all_msg:
				if (mUserId > 0) {
					mChatGroupActivity.deleteAllMessage();
				}
				break;

			case R.id.btn_leave_group:
				// Connectivity is checked first, so offline users see no_connection even when they
				// are not members.
				if (Utils.checkNetwork(mChatGroupActivity)) {
					if (!mGroup.isContainMe()) {
						Utils.reportMessage(mChatGroupActivity, getString(R.string.not_member_of_group));
					} else if (mUserId > 0) {
						mChatGroupActivity.leaveGroup();
					}
				} else {
					Utils.reportMessage(mChatGroupActivity, getString(R.string.no_connection));
				}
				break;

			default:
				break;

		}

	}

	/**
	 * Replaces the entry for userId with a fresh copy from UserManager and redraws the grid; if
	 * the id is not in the list, or the manager returns null, nothing changes. The refreshed user
	 * is appended, so that member moves to the end of the grid.
	 */
	public void updateUserInfo(int userId) {
		if(users != null && users.size() > 0) {
			for(User user : users) {
				if(user.getUserId() == userId) {
					User newUser = UserManager.getInstance().getUserByUserId(userId);
					if(newUser == null) return;
					users.remove(user);
					newUser = UserManager.getInstance().getUserByUserId(userId);
					users.add(newUser);
					fillUser(users);
					// Returning right after the remove and add keeps the for-each loop from going
					// on over a list it just changed.
					return;
				}
			}
		}
	}

	/**
	 * Keeps the list, marks as admin only the user whose id equals the group's admin id, and
	 * rebuilds the adapter on every call. With 5 users the count reads "5 " followed by the
	 * members string.
	 */
	public void fillUser(ArrayList<User> users) {
		this.users = users;

		if(mGroup != null) {
			for (User user : users) {
				if (user.getUserId() == mGroup.getAdminId()) {
					user.setAdmin(true);
				} else {
					user.setAdmin(false);
				}
			}
		}

		// gvUser is null before onCreateView, so no adapter is built then, although the list is
		// still kept in users.
		if (gvUser != null) {
			mAdapter = new UserGridViewAdapter(mChatGroupActivity,
					users);
			gvUser.setAdapter(mAdapter);
		}

		try {
			tvNumMember.setText(users.size() + " " + getString(R.string.members));
		} catch (Exception e) {
		}
	}

	/**
	 * A null group is ignored and the previous group kept; a null name leaves the name view as it
	 * was.
	 */
	public void fillData(Group group) {
		if (group != null) {
			mGroup = group;
			if (mGroup.getGroupName() != null) {
				String groupName = mGroup.getGroupName();
				tvName.setText(groupName);
			}

			Utils.loadAvatar(mChatGroupActivity, mGroup, imvAvatar);
		}

	}

	/**
	 * Ignored before the view exists; otherwise it shows the status view hidden at creation.
	 */
	public void setStatus(String status) {
		if (tvStatus != null) {
			tvStatus.setText(status);
			tvStatus.setVisibility(View.VISIBLE);
		}

	}

	public void setName(String name) {
		if (tvName != null) {
			tvName.setText(name);
		}
	}

}
