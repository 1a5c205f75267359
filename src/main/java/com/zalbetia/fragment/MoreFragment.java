/*
 * Personal menu tab: shows the user's own avatar and a pending friend-request badge, opens setting
 * and friend-list screens on row clicks, and runs logout. Three local broadcast receivers are
 * registered in onCreate and removed in onDestroy, so they outlive any single view while still
 * touching views bound in onCreateView. Logout takes two steps: confirming sets
 * Common.checkPassType to 2, shows a progress dialog and sends a CHECK_CAN_CREATE_PASSWORD packet.
 * The reply arrives as a CHECK_PASSWORD broadcast whose result code decides between logging out
 * and first asking the user to create a password.
 */
package com.zalbetia.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.evriza.R;
import com.zalbetia.activity.AppInfoActivity;
import com.zalbetia.activity.CreatePasswordActivity;
import com.zalbetia.activity.FriendBlockListActivity;
import com.zalbetia.activity.FriendRequestReceivedActivity;
import com.zalbetia.activity.FriendRequestSentActivity;
import com.zalbetia.activity.InfoActivity;
import com.zalbetia.activity.ScheduleMessageActivity;
import com.zalbetia.activity.more.ChooseOneContactChatActivity;
import com.zalbetia.activity.personal.MessageCallSettingActivity;
import com.zalbetia.activity.personal.NotifySettingActivity;
import com.zalbetia.activity.personal.PrivateSettingActivity;
import com.zalbetia.activity.personal.SoundSettingActivity;
import com.zalbetia.activity.personal.ThemeActivity;
import com.zalbetia.common.Common;
import com.zalbetia.common.Notify;
import com.zalbetia.database.model.Contact;
import com.zalbetia.gcm.ServerUtilities;
import com.zalbetia.network.connect.PacketSenderThread;
import com.zalbetia.network.packet.Packet;
import com.zalbetia.network.packet.ServiceType;
import com.zalbetia.service.NotifyService;
import com.zalbetia.view.dialog.MDialog;
import com.zalbetia.view.dialog.OkDialog;
import com.google.android.gcm.GCMRegistrar;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class MoreFragment extends MFragment implements View.OnClickListener {

	private BroadcastReceiver changeAvaReceiver;
	private BroadcastReceiver notificationReceiver;
	private BroadcastReceiver checkPasswordReceiver;
	private Contact myContact;
	private ImageView imAvatar;
	/**
	 * Built in onResume from the contact's sex and reused by changeAvaReceiver, so later avatar
	 * changes get the same placeholders.
	 */
	private DisplayImageOptions options;
	private TextView tvNumberFriendRequest;
	private View vNew;
	private Vibrator vibrator;
	/**
	 * Preference file read by the notification receiver for its push, sound and vibration
	 * switches.
	 */
	private SharedPreferences preferences;
	private AudioManager audioManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed so that onOptionsItemSelected receives menu_chat.
		setHasOptionsMenu(true);
		vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
		preferences = getActivity().getSharedPreferences("com.evriza.preference", Context.MODE_PRIVATE);
		audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
		// Registered here and removed in onDestroy, which ties the receivers to the fragment's
		// lifetime rather than to its view.
		registerReceiver();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reread on every resume so the avatar follows the stored contact; a null contact leaves
		// the current image and options untouched.
		myContact = Common.messageDb.getContactByUserId(Common.userId);
		if (myContact != null) {
			// Sex 1 selects the female placeholder for loading, empty URI and failure; any other
			// value, 0 included, gets the male one.
			if (myContact.getSex() == 1) {
				options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
						.showImageOnLoading(R.drawable.ic_female).showImageForEmptyUri(R.drawable.ic_female)
						.showImageOnFail(R.drawable.ic_female).resetViewBeforeLoading(true).build();
			} else {
				options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
						.showImageOnLoading(R.drawable.ic_male).showImageForEmptyUri(R.drawable.ic_male)
						.showImageOnFail(R.drawable.ic_male).resetViewBeforeLoading(true).build();
			}
			ImageLoader.getInstance().displayImage(myContact.getAvatarSmall(), imAvatar, options);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.fragment_more, container, false);
		View vInfo = layout.findViewById(R.id.v_info);
		vInfo.setOnClickListener(this);
		imAvatar = (ImageView) layout.findViewById(R.id.im_avatar);
		View vRequestReceived = layout.findViewById(R.id.v_request_received);
		vRequestReceived.setOnClickListener(this);

		View vRequestSent = layout.findViewById(R.id.v_request_sent);
		vRequestSent.setOnClickListener(this);

		View vBlock = layout.findViewById(R.id.v_block);
		vBlock.setOnClickListener(this);

		View vTheme = layout.findViewById(R.id.v_theme);
		vTheme.setOnClickListener(this);

		View vSound = layout.findViewById(R.id.v_sound);
		vSound.setOnClickListener(this);

		View vScheduleMessage = layout.findViewById(R.id.v_schedule_message);
		vScheduleMessage.setOnClickListener(this);

		View vLogout = layout.findViewById(R.id.v_logout);
		vLogout.setOnClickListener(this);
		
		vNew = layout.findViewById(R.id.v_new);
		tvNumberFriendRequest = (TextView) layout.findViewById(R.id.tv_friend_request);
		
		View vNotification = layout.findViewById(R.id.v_notify_center);
		vNotification.setOnClickListener(this);
		
		View vMsgCallSetting = layout.findViewById(R.id.v_msg_call_setting);
		vMsgCallSetting.setOnClickListener(this);
		
		View vPrivacySetting = layout.findViewById(R.id.v_privacy_setting);
		vPrivacySetting.setOnClickListener(this);
		
		View vAppInfo = layout.findViewById(R.id.v_app_info);
		vAppInfo.setOnClickListener(this);
		
		return layout;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handled items return true; any other item is passed to super and its answer is returned.
		boolean ret = true;
		switch (item.getItemId()) {
		case R.id.menu_chat:
			startActivity(new Intent(getActivity(), ChooseOneContactChatActivity.class));
			break;
		default:
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.v_info:
			Intent intent = new Intent(getActivity(), InfoActivity.class);
			startActivity(intent);
			break;
		case R.id.v_block:
			startActivity(new Intent(getActivity(), FriendBlockListActivity.class));
			break;
		case R.id.v_privacy_setting:
			startActivity(new Intent(getActivity(), PrivateSettingActivity.class));
			break;
		case R.id.v_schedule_message:
			startActivity(new Intent(getActivity(), ScheduleMessageActivity.class));
			break;
		case R.id.v_request_received:
			startActivity(new Intent(getActivity(), FriendRequestReceivedActivity.class));
			break;
		case R.id.v_request_sent:
			startActivity(new Intent(getActivity(), FriendRequestSentActivity.class));
			break;
		case R.id.v_theme:
			startActivity(new Intent(getActivity(), ThemeActivity.class));
			break;
		case R.id.v_sound:
			Intent i = new Intent(getActivity(), SoundSettingActivity.class);
			Bundle bundle = new Bundle();
			// Only the sound screen receives an extra: the current user's id under "userId".
			bundle.putInt("userId", Common.userId);
			i.putExtras(bundle);
			startActivity(i);
			break;
		case R.id.v_msg_call_setting:
			startActivity(new Intent(getActivity(), MessageCallSettingActivity.class));
			break;
		case R.id.v_notify_center:
			startActivity(new Intent(getActivity(), NotifySettingActivity.class));
			break;
		case R.id.v_app_info:
			startActivity(new Intent(getActivity(), AppInfoActivity.class));
			break;
		case R.id.v_logout:
			MDialog dialog = new MDialog(getActivity(), getString(R.string.logout));
			dialog.setContent(getString(R.string.logout_confirm));
			dialog.setNegative(getString(R.string.cancel), null);
			dialog.setPositive(getString(R.string.ok), new MDialog.BtnDialogListener() {
				@Override
				public void onClick() {
					// Marks the pending password check as coming from logout;
					// checkPasswordReceiver ignores CHECK_PASSWORD broadcasts while the type holds
					// any other value.
					Common.checkPassType = 2;
					// The progress dialog stays up until the reply broadcast; in this class it is
					// dismissed only when the result is 1.
					showProgressDialog(getString(R.string.loging_out));
					Packet packet = new Packet(ServiceType.CHECK_CAN_CREATE_PASSWORD);
					PacketSenderThread.getInstance().send(packet);
				}
			});
			dialog.show();
			break;
		}

	}
	
	/**
	 * When login has not failed, it unregisters this device's GCM registration id through
	 * ServerUtilities; otherwise it calls NotifyService.notifyUnregisterServer instead.
	 */
	private void logout(){
		if (!Common.isLoginFail) {
			ServerUtilities.unregister(Common.context, GCMRegistrar.getRegistrationId(Common.context));
		} else {
			NotifyService.notifyUnregisterServer();
		}
	}

	private void registerReceiver() {
		IntentFilter filter1 = new IntentFilter(Notify.CHANGE_AVATAR.getValue());
		changeAvaReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context arg0, Intent data) {
				Bundle extras = data.getExtras();
				if (extras != null) {
					// The new path comes from the "file_path" extra and is drawn with the options
					// last built in onResume.
					String avatar = extras.getString("file_path");
					ImageLoader.getInstance().displayImage(avatar, imAvatar, options);
				}
			}
		};
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(changeAvaReceiver, filter1);
		
		IntentFilter filter2 = new IntentFilter(Notify.GET_NUMBER_NOTIFICATION.getValue());
		notificationReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context arg0, Intent data) {
				// With friend-request pushes turned off, the receiver does nothing and leaves the
				// badge as it was. The push, sound and vibration switches all default to on when
				// unset.
				boolean isNotifyMakeFriend = preferences.getBoolean("pushNotiFriendRequest", true);
				if (isNotifyMakeFriend) {
					int requestFriend = data.getIntExtra("requestMakeFriend", 0);
					// Example: requestMakeFriend 3 plays the sound and vibrates where allowed,
					// sets the text "3" and shows the badge; 0 or a missing extra hides the badge
					// with no alert.
					if (requestFriend > 0) {
						if (preferences.getBoolean("com.evriza.new_msg_sound", true)) {
							// Sound plays only in normal ringer mode, while the vibration below
							// also runs in vibrate mode and is skipped only in silent mode.
							if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
								int receivedId = Common.receivedId;
								// Plays the preloaded receive sound at full left and right volume,
								// priority 0, with no loop and at normal rate.
								Common.receivedSoundPool.play(receivedId, 1, 1, 0, 0, 1);
							}
						} // end play sound

						if (preferences.getBoolean("com.evriza.new_msg_vibrate", true)) {
							if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
								// vibrate device
								vibrator.vibrate(500);
							}
						}
						tvNumberFriendRequest.setText(new StringBuilder().append(requestFriend).toString());
						vNew.setVisibility(View.VISIBLE);
					} else {
						vNew.setVisibility(View.GONE);
					}
				}
			}
		};
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(notificationReceiver, filter2);
		
		IntentFilter filter3 = new IntentFilter(Notify.CHECK_PASSWORD.getValue());
		checkPasswordReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context arg0, Intent data) {
				if (Common.checkPassType == 2) {
					// A missing result_code reads as 0, which matches neither branch, so nothing
					// happens and the progress dialog stays up.
					int r = data.getIntExtra("result_code", 0);
					// -1 goes straight to logout(). 1 closes the progress dialog and requires a
					// password first, opening CreatePasswordActivity with is_logout set to true
					// when OK is pressed.
					if (r == -1) {
						logout();
					} else if (r == 1) {
						// getString throws if the fragment is no longer attached, and the dialog
						// needs a live activity; any such failure is only printed.
						try {
							dismissProgressDialog();
							OkDialog dialog = new OkDialog(getActivity());
							dialog.setContent(getString(R.string.require_create_password));
							dialog.setOkListener(new MDialog.BtnDialogListener() {

								@Override
								public void onClick() {
									Intent intent = new Intent(getActivity(), CreatePasswordActivity.class);
									intent.putExtra("is_logout", true);
									startActivity(intent);
								}
							});
							dialog.show();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		};
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(checkPasswordReceiver, filter3);
	}

	/**
	 * Removes the same receiver objects that registerReceiver created, from the same
	 * LocalBroadcastManager; called once from onDestroy.
	 */
	private void unregisterReceiver() {
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(changeAvaReceiver);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(notificationReceiver);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(checkPasswordReceiver);
	}

	@SuppressWarnings("unused")
	private String getRealPathFromURI(Uri contentUri) {
		String[] proj = { MediaStore.Images.Media.DATA };
		CursorLoader loader = new CursorLoader(getActivity(), contentUri, proj, null, null, null);
		Cursor cursor = loader.loadInBackground();
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}

}
