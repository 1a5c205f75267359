/*
 * Shows the detail panel of a one-to-one chat inside ChatActivity: the partner's avatar, name and
 * status, a grid of the two participants, a block switch and action rows. onCreate takes the
 * partner id from the activity's intent extras or saved state, onCreateView binds the views and
 * handlers, and fillData, which may run before or after the views exist, fills them from a
 * Contact. Between onResume and onPause three local broadcast receivers are registered; they
 * handle block, unblock and relationship results from the server and keep the switch and the local
 * block table in step. The receivers write blockType, and the switch handler reads it to skip
 * requests that would not change anything.
 */
package com.zalbetia.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evriza.R;
import com.zalbetia.activity.FriendInfoActivity;
import com.zalbetia.activity.InfoActivity;
import com.zalbetia.activity.more.ChooseMultiContactActivity;
import com.zalbetia.activity.solo.ChatActivity;
import com.zalbetia.adapter.UserGridViewAdapter;
import com.zalbetia.common.Common;
import com.zalbetia.common.Notify;
import com.zalbetia.common.Utils;
import com.zalbetia.database.model.Contact;
import com.zalbetia.database.model.User;
import com.zalbetia.network.connect.PacketSenderThread;
import com.zalbetia.network.packet.Packet;
import com.zalbetia.network.packet.ServiceType;
import com.zalbetia.view.CustomSwitch;
import com.zalbetia.view.dialog.MDialog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;

public class ChatFragment extends MFragment implements View.OnClickListener {

	private ImageView imvAvatar;
	private TextView tvName;
	private ProgressBar prLoading;
	private TextView tvStatus;
	private CustomSwitch btnBlock;
	private GridView gvUser;
	private UserGridViewAdapter mAdapter;
	private ChatActivity mChatActivity;
	private DisplayImageOptions mOptions;
	/**
	 * Id of the chat partner; stays 0 if no extra supplied it, which makes the guards in onResume
	 * and onClick skip their work. The existing comments treat id 1 as the service account.
	 */
	private int mUserId;
	private Contact mContact = null;
	private View mBlockLoading;
	private BroadcastReceiver blockUserReceiver;
	private BroadcastReceiver unlockUserReceiver;
	private BroadcastReceiver viewblockUserReceiver;
	/**
	 * Direction just chosen on the switch, true to block and false to unblock; the dialog's OK
	 * handler reads it after the dialog closes.
	 */
	private boolean isBlockMessage;
	/**
	 * Last block type written by a receiver, 0 until one arrives; compared with the requested
	 * direction so that no request is sent for a state already held.
	 */
	private int blockType;
	/**
	 * Participant list built by fillData, the partner first and the signed-in user second; null
	 * until fillData runs.
	 */
	private ArrayList<User> users;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Default options only; fillData rebuilds them for each contact.
		mOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();
		mChatActivity = (ChatActivity) getActivity();
		// Intent extras take priority; if they exist but lack userId, getInt yields 0 and the
		// saved state is not consulted.
		Bundle extras = mChatActivity.getIntent().getExtras();
		if (extras != null) {
			mUserId = extras.getInt("userId");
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
		// Registered here and removed in onPause, so results broadcast while the fragment is
		// paused are not handled.
		registerReceiver();
		if (mUserId > 0) {
			// The cached value is applied first so the switch shows a state before the server
			// replies; any value other than 0 or 3 leaves it as onCreateView set it, disabled and
			// unchecked.
			int typeBlock = Common.userDb.isBlockUser(mUserId);
			if (typeBlock == 0) {
				btnBlock.setCheck(false);
				mBlockLoading.setVisibility(View.GONE);
				btnBlock.setVisibility(View.VISIBLE);
			} else if (typeBlock == 3) {
				// The switch ends disabled, showing a cached block of type 3 as checked; only the
				// view-block receiver enables it.
				btnBlock.setEnable(true);
				btnBlock.setCheck(true);
				btnBlock.setEnable(false);
				mBlockLoading.setVisibility(View.GONE);
				btnBlock.setVisibility(View.VISIBLE);
			}
		}
		// Only sends the request; nothing waits for a reply here, and the switch changes only
		// through the receivers.
		viewBlockStatus(mUserId);
	}

	@Override
	public void onPause() {
		super.onPause();
		unRegisterReceiver();
	}

	@SuppressLint("CutPasteId")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.chat_fragment, container, false);
		// Avatar
		imvAvatar = (ImageView) view.findViewById(R.id.im_avatar);

		// Name
		tvName = (TextView) view.findViewById(R.id.et_name);

		mBlockLoading = view.findViewById(R.id.pr_loading);
		gvUser = (GridView) view.findViewById(R.id.gv_user);

		// Status
		tvStatus = (TextView) view.findViewById(R.id.tv_status);
		// Hidden until setStatus is called, which sets its own text and makes it visible.
		tvStatus.setVisibility(View.GONE);
		if (mUserId == 1) {
			tvStatus.setText(getString(R.string.online));
		}

		// Block
		btnBlock = (CustomSwitch) view.findViewById(R.id.btn_block);
		btnBlock.setCheck(false);
		// Disabled until the view-block receiver gets a reply for this partner.
		btnBlock.setEnable(false);

		prLoading = (ProgressBar) view.findViewById(R.id.pr_loading);

		// Delete all message
		view.findViewById(R.id.btn_delete_all_msg).setOnClickListener(this);

		// View contact
		view.findViewById(R.id.btn_contact_info).setOnClickListener(this);

		// Change theme
		view.findViewById(R.id.btn_change_theme).setOnClickListener(this);

		// Change sound
		view.findViewById(R.id.btn_change_sound).setOnClickListener(this);

		// Hide block button if talking with service
		if (mUserId == 1) {
			view.findViewById(R.id.v_block).setVisibility(View.GONE);
		}

		btnBlock.setOnClickSwitch(new CustomSwitch.OnClickSwitch() {

			@Override
			public void onClick() {
				// getIsCheck is read after the tap, so true means the user switched it on and
				// wants to block; blocking asks for confirmation, unblocking is sent at once.
				if (btnBlock.getIsCheck()) {
					isBlockMessage = true;
					MDialog dialog = new MDialog(mChatActivity, getActivity().getString(R.string.block_user));
					dialog.setContent(getString(R.string.block_contact));
					dialog.setNegative(getString(R.string.cancel), new MDialog.BtnDialogListener() {

						@Override
						public void onClick() {
							// Cancel sends nothing, so the switch is put back to unchecked.
							btnBlock.setCheck(false);
						}
					});
					dialog.setPositive(getString(R.string.ok), new MDialog.BtnDialogListener() {

						@Override
						public void onClick() {
							// Example: with blockType already 3 and isBlockMessage true,
							// isNotChange is set and no BLOCK_USER packet goes out; for a
							// blockType other than 0 or 3 the request is always sent.
							boolean isNotChange = false;
							switch (blockType) {
							case 0:
								if (!isBlockMessage) {
									isNotChange = true;
								}
								break;
							case 3:
								if (isBlockMessage) {
									isNotChange = true;
								}
								break;
							default:
								break;
							}
							if (!isNotChange) {
								if (isBlockMessage) {
									// Type 3 is the only block type this fragment requests.
									blockUser(mUserId, 3);
								} else {
									unBlockUser(mUserId);
								}
							}
						}
					});
					dialog.setCanceledOnTouchOutside(false);
					dialog.show();
				} else {
					isBlockMessage = false;
					// Same check as the OK handler with isBlockMessage false: blockType 0 means
					// already unblocked and nothing is sent; any other value sends UNBLOCK_USER.
					boolean isNotChange = false;
					switch (blockType) {
					case 0:
						if (!isBlockMessage) {
							isNotChange = true;
						}
						break;
					case 3:
						if (isBlockMessage) {
							isNotChange = true;
						}
						break;
					default:
						break;
					}
					if (!isNotChange) {
						if (isBlockMessage) {
							blockUser(mUserId, 3);
						} else {
							unBlockUser(mUserId);
						}
					}
				}
			}
		});

		gvUser.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 opens the multi-contact chooser with the current participants; other
				// positions open the signed-in user's own info screen or the friend's info screen
				// with that user's id.
				if (position == 0) {
					Intent intent = new Intent(mChatActivity, ChooseMultiContactActivity.class);
					intent.putParcelableArrayListExtra("users", users);
					startActivity(intent);
				} else if (position > 0) {
					User user = mAdapter.get(position);
					if (user.getUserId() == Common.userId) {
						startActivity(new Intent(getActivity(), InfoActivity.class));
					} else {
						Intent intent = new Intent(getActivity(), FriendInfoActivity.class);
						intent.putExtra("userId", user.getUserId());
						startActivity(intent);
					}
				}
			}
		});
		return view;
	}

	@Override
	public void onClick(View view) {
		super.onClick(view);
		// Each action needs a known partner id; with mUserId 0 these taps do nothing beyond
		// super.onClick.
		switch (view.getId()) {
		case R.id.btn_contact_info:
			if (mUserId > 0) {
				mChatActivity.gotoContactInformation();
			}
			break;

		case R.id.btn_change_theme:
			if (mUserId > 0) {
				mChatActivity.gotoThemeAppActivity();
			}
			break;

		case R.id.btn_delete_all_msg:
			if (mUserId > 0) {
				mChatActivity.deleteAllMessage();
			}
			break;

		default:
			break;
		}
	}

	private void registerReceiver() {
		IntentFilter blockFilter = new IntentFilter(Notify.BLOCK_USER.getValue());
		blockUserReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent data) {
				// Only result_code 1 counts as success; a missing extra reads as -1 and is
				// reported as failure.
				int resultCode = data.getIntExtra("result_code", -1);
				dismissProgressDialog();
				if (resultCode == 1) {
					// Success records type 3, the type blockUser sends, and writes it to the local
					// block table only when the cached value differs and fillData has supplied a
					// contact.
					blockType = 3;
					Utils.reportMessage(mChatActivity, getString(R.string.block_msg_success));
					btnBlock.setCheck(true);
					if (Common.userDb.isBlockUser(mUserId) != blockType) {
						if (mContact != null) {
							mContact.setBlockType(blockType);
							Common.userDb.insertOrUpdateBlock(mContact);
						}
					}
				} else {
					Utils.reportMessage(mChatActivity, getString(R.string.block_user_fail));
				}
			}
		};
		LocalBroadcastManager.getInstance(mChatActivity).registerReceiver(blockUserReceiver, blockFilter);

		IntentFilter unlockFilter = new IntentFilter(Notify.UN_BLOCK_USER.getValue());
		unlockUserReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent data) {
				// This broadcast carries no result code, so each one is handled as a successful
				// unblock.
				blockType = 0;
				dismissProgressDialog();
				Utils.reportMessage(mChatActivity, getString(R.string.unblock_user_success));
				btnBlock.setCheck(false);
				// The cached block row is removed only when the cache does not already say 0 and a
				// contact is loaded.
				if (Common.userDb.isBlockUser(mUserId) != blockType) {
					if (mContact != null) {
						Common.userDb.removeBlock(mContact);
					}
				}
			}
		};
		LocalBroadcastManager.getInstance(mChatActivity).registerReceiver(unlockUserReceiver, unlockFilter);

		IntentFilter viewBlockFilter = new IntentFilter(Notify.VIEW_BLOCK_USER.getValue());
		viewblockUserReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent data) {
				// A missing type or userId extra reads as -1; a userId of -1 matches no partner,
				// so the switch is left alone.
				blockType = data.getIntExtra("type", -1);
				int userId = data.getIntExtra("userId", -1);
				if (userId == mUserId) {
					btnBlock.setEnable(true);
					btnBlock.setVisibility(View.VISIBLE);
					prLoading.setVisibility(View.GONE);
					// Types 3 and 5 show the switch checked and 0 and 4 unchecked; any other type
					// keeps the current check but the switch is still enabled and shown.
					switch (blockType) {
					case  0:
						btnBlock.setCheck(false);
						break;
					case  3:
						btnBlock.setCheck(true);
						break;
					case  4:
						btnBlock.setCheck(false);
						break;
					case  5:
						btnBlock.setCheck(true);
						break;
					default:
						break;
					}
					// Whatever type the server sent is written to the local cache when it differs
					// and a contact is loaded.
					if (Common.userDb.isBlockUser(mUserId) != blockType) {
						if (mContact != null) {
							mContact.setBlockType(blockType);
							Common.userDb.insertOrUpdateBlock(mContact);
						}
					}
				}
			}
		};
		LocalBroadcastManager.getInstance(mChatActivity).registerReceiver(viewblockUserReceiver, viewBlockFilter);
	}

	private void unRegisterReceiver() {
		// Removes the instances created by the latest registerReceiver call; since each onResume
		// creates new ones, pairing it with onPause keeps a single set registered.
		LocalBroadcastManager.getInstance(mChatActivity).unregisterReceiver(blockUserReceiver);
		LocalBroadcastManager.getInstance(mChatActivity).unregisterReceiver(unlockUserReceiver);
		LocalBroadcastManager.getInstance(mChatActivity).unregisterReceiver(viewblockUserReceiver);
	}

	/**
	 * This can run before onCreateView, which is why the views are null-checked. A null contact
	 * changes nothing.
	 */
	public void fillData(Contact contact) {
		if (contact != null) {
			mContact = contact;
			String name = mContact.getAliasName();
			// The alias is preferred; a null or empty alias falls back to the full name.
			if (name == null || name.length() == 0) {
				name = mContact.getFullName();
			}
			if (tvName != null) {
				tvName.setText(name);
			}
			// A nonzero status shows online; status 0 shows the last visit time, and a last visit
			// of 0 leaves the text unchanged. The service account gets neither.
			if (mContact.getStatus() != 0) {
				if (mUserId != 1 && tvStatus != null) {
					tvStatus.setText(R.string.online);
				}
			} else {
				long lastVisitDate = mContact.getLastVisitDate();
				if (lastVisitDate != 0) {
					String strStatus = Utils.getTimeString(lastVisitDate, mChatActivity);
					if (mUserId != 1 && tvStatus != null) {
						tvStatus.setText(getString(R.string.last_online) + "  " + strStatus);
					}
				}
			}

			if (mUserId == 1) {
				// The service account shows the bundled service_avatar while loading, for an empty
				// uri and on failure; other contacts get plain caching options.
				mOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.service_avatar)
						.showImageForEmptyUri(R.drawable.service_avatar).showImageOnFail(R.drawable.service_avatar)
						.cacheInMemory(true).cacheOnDisk(true).build();
			} else {
				mOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();
			}

			if (mUserId != 1) {
				// A bitmap drawn from a character of the contact and its id is shown first, so the
				// view has an image before or instead of the remote avatar; a failed load puts it
				// back.
				String character = Utils.getCharacterOfContact(contact);
				final Bitmap bitmap = Utils.createBitmapByCharacter(character, contact.getUserId());
				if (imvAvatar != null) {
					imvAvatar.setImageBitmap(bitmap);
				}
				if (imvAvatar != null && contact.getAvatarSmall() != null && !contact.getAvatarSmall().equals("")) {
					ImageLoader.getInstance().displayImage(contact.getAvatarSmall(), imvAvatar, mOptions,
							new ImageLoadingListener() {

								@Override
								public void onLoadingStarted(String imageUri, View view) {
								}

								@Override
								public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
									if (mUserId != 1) {
										imvAvatar.setImageBitmap(bitmap);
									}
								}

								@Override
								public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
								}

								@Override
								public void onLoadingCancelled(String imageUri, View view) {
								}
							});
				}
			} else if (imvAvatar != null) {
				ImageLoader.getInstance().displayImage(contact.getAvatarSmall(), imvAvatar, mOptions, null);
			}
			// Rebuilt on each call; the signed-in user's name and avatar come from messageDb by
			// Common.userId.
			users = new ArrayList<User>();
			User user = new User(contact.getUserId());
			user.setFullname(name);
			user.setAvatarSmall(contact.getAvatarSmall());
			users.add(user);
			Contact me = Common.messageDb.getContactByUserId(Common.userId);
			User myUser = new User(Common.userId);
			myUser.setFullname(me.getFullName());
			myUser.setAvatarSmall(me.getAvatarSmall());
			users.add(myUser);
			// If the grid is not bound yet, users is kept but no adapter is set, and mAdapter
			// keeps its previous value.
			if (gvUser != null) {
				mAdapter = new UserGridViewAdapter(mChatActivity, users);
				gvUser.setAdapter(mAdapter);
			}
		}
	}

	private void viewBlockStatus(int targetUser) {
		Packet packet = new Packet(ServiceType.GET_RELATIONSHIP_WITH_USER);
		packet.setField("targetUser", targetUser);
		PacketSenderThread.getInstance().send(packet);
	}

	private void blockUser(int targetUser, int type) {
		// The progress dialog stays until the block or unblock receiver dismisses it; unBlockUser
		// works the same way.
		showProgressDialog(getString(R.string.loading));
		Packet packet = new Packet(ServiceType.BLOCK_USER);
		packet.setField("targetUser", targetUser);
		packet.setField("type", type);
		PacketSenderThread.getInstance().send(packet);
	}

	private void unBlockUser(int targetUser) {
		showProgressDialog(getString(R.string.loading));
		Packet packet = new Packet(ServiceType.UNBLOCK_USER);
		packet.setField("targetUser", targetUser);
		PacketSenderThread.getInstance().send(packet);
	}

	public void setStatus(String status) {
		if (tvStatus != null) {
			tvStatus.setText(status);
			// Only text equal to the localized online string gets the highlight color; anything
			// else, such as a last-seen time, is shown in white_dark.
			if (status.equals(mChatActivity.getString(R.string.online))) {
				tvStatus.setTextColor(mChatActivity.getResources().getColor(R.color.status_highlight));
			} else {
				tvStatus.setTextColor(mChatActivity.getResources().getColor(R.color.white_dark));
			}
			tvStatus.setVisibility(View.VISIBLE);
		}
	}

	public void setName(String name) {
		// Does nothing before onCreateView has bound tvName, so an early name is not kept.
		if (tvName != null) {
			tvName.setText(name);
		}
	}
}
