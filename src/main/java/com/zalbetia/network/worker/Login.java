/*
 * Handles a login result packet. resultCode 1 runs loginSuccess, 2 does nothing, and any other
 * code sets Common.errorText to a localized message and runs loginFail. loginSuccess marks the
 * slave session logged in, notifies the connection, resends queued packets through
 * PacketSenderThread and rejoins the current room. It then copies privacy settings into Common and
 * profile fields into the cached and stored Contact and User before calling
 * NotifyService.loginSuccess. loginFail marks failure, clears the slave reconnect flag and reports
 * the error text.
 */
package com.zalbetia.network.worker;

import android.content.Context;
import android.content.SharedPreferences;

import com.evriza.R;
import com.zalbetia.business.UserManager;
import com.zalbetia.common.Common;
import com.zalbetia.common.DateTimeUtils;
import com.zalbetia.database.model.Contact;
import com.zalbetia.database.model.User;
import com.zalbetia.network.connect.ConnectionManager;
import com.zalbetia.network.connect.PacketSenderThread;
import com.zalbetia.network.connect.SlaveIoHandler;
import com.zalbetia.network.packet.Packet;
import com.zalbetia.network.packet.ServiceType;
import com.zalbetia.service.NotifyService;

import org.json.JSONException;

public class Login extends ProcessorBase {
	@Override
	public void process(Packet packet) {
		try {
			packet.decodeJson();
			// A JSONException from decoding or reading resultCode is printed below, and neither
			// success nor failure is reported.
			int resultCode = packet.getFieldInt("resultCode");
			switch (resultCode) {
			case -1:
			{
				Common.errorText = Common.context.getString(R.string.login_fail_error_1);
				loginFail(Common.errorText);
			}
				break;
			case -2:
			{
				Common.errorText = Common.context.getString(R.string.login_fail_error_2);
				loginFail(Common.errorText);
			}
				break;
			case -3: {
				// time is treated as seconds and multiplied by 1000 for formatting; for example,
				// 90 becomes 90000 ms. The default 0 selects the message without a date.
				long time = packet.optFieldInt("time", 0);
				if (time == 0) {
					Common.errorText = Common.context.getString(R.string.login_fail_error_32);
					loginFail(Common.errorText);
				} else {
					Common.errorText = Common.context.getString(R.string.login_fail_error_31, DateTimeUtils.formatDate(time * 1000l, "hh:mm dd/MM/yyyy"));
					loginFail(Common.errorText);
				}

			}
				break;
			case -4: {
				Common.errorText = Common.context.getString(R.string.login_fail_error_4);
				loginFail(Common.errorText);
			}
				break;
			case -5: {
				Common.errorText = Common.context.getString(R.string.login_fail_error_5);
				loginFail(Common.errorText);
			}
				break;
			case -6: {
				Common.errorText = Common.context.getString(R.string.login_fail_error_6);
				loginFail(Common.errorText);
			}
				break;
			case 1: // thanh cong
				loginSuccess(packet);
				break;
			// Code 2 leaves all state unchanged and sends no notification.
			case 2:
				break;
			default:
				// Codes with no case of their own, 0 included, use the packet's "msgVn" text,
				// falling back to a generic error string.
				Common.errorText = packet.optFieldString("msgVn", Common.context.getString(R.string.error_occured));
				loginFail(Common.errorText);
				break;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void loginSuccess(Packet packet) {
		// Connection state, queued packets and the room rejoin are handled before any profile
		// field is parsed, so they still happen if a field below is missing.
		Common.isLoginFail = false;
		ConnectionManager.loggedInSlaveServer = true;
		Common.isConnecting = false;
		// call notify connected
		NotifyService.notifyConnected();

		// resend all packets in queue
		PacketSenderThread.getInstance().sendAllPacketInQueue();

		// rejoin room
		if (Common.currentRoomId > 0) {
			// Only done when a room id above 0 is recorded.
			Packet join_room_packet = new Packet(ServiceType.JOIN_ROOM);
			join_room_packet.setField("room", Common.currentRoomId);

			PacketSenderThread.getInstance().send(join_room_packet);
		}
		try {

			// A missing field here throws and skips the rest of the block, including the contact
			// and user saves, but NotifyService.loginSuccess still runs after the catch.
			Common.privacyReceiveMessage = packet.getFieldInt("privacyReceiveMessage");
			Common.privacyViewProfile = packet.getFieldInt("privacyViewProfile");
			Common.privacyComment = packet.getFieldInt("privacyComment");
			Common.privacyPostProfile = packet.getFieldInt("privacyPostProfile");
			Common.privacyVisitHomePage = packet.getFieldInt("privacyVisitHomePage");
			Common.privacyAllowFindWifi = packet.getBoolean("privacyAllowFindWifi");
			Common.privacyViewLikeComment = packet.getFieldInt("privacyViewCommentLike");

			int sex = packet.getFieldInt("sex");
			String avatarSmall = packet.getFieldString("avatarSmall");
			String avatar = "";
			// Example: avatarSmall "abc" gives avatar "abc.150.jpg"; a null or empty value leaves
			// avatar as "".
			if (avatarSmall != null && avatarSmall.length() > 0) {
				avatar = avatarSmall + ".150.jpg";
			}

			int userId = packet.getFieldInt("userId");

			Common.userId = userId;
			// phoneNumber
			Common.phoneNumber = packet.optFieldString("phoneNumber", null);
			SharedPreferences preferences = Common.context.getSharedPreferences("com.evriza.preference", Context.MODE_PRIVATE);
			String phone_number = preferences.getString("com.evriza.phone_number_extra", "");
			// Written only while the stored value is empty, so the first phone number saved is
			// kept on later logins.
			if (phone_number.length() == 0) {
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("com.evriza.phone_number_extra", Common.phoneNumber);
				editor.commit();
			}

			String fullname = packet.getFieldString("fullname");
			String fullnameAscii = packet.getFieldString("fullnameAscii");
			String statusMessage = packet.optFieldString("statusMessage", "");
			long birthday = packet.optFieldInt("birthday", 0);
			String email = packet.optFieldString("email", "");

			// Reuses the cached contact when present, so existing references see the new values;
			// otherwise a new contact is created and cached.
			Contact contact = UserManager.getInstance().getContactByUserId(userId, false);
			if (contact == null) {
				contact = new Contact(userId);
				UserManager.getInstance().addContact(contact);
			}

			contact.setSex(sex);
			contact.setAvatarSmall(avatarSmall);
			contact.setAvatar(avatar);
			contact.setUserId(userId);
			contact.setFullName(fullname);
			contact.setFullnameAscii(fullnameAscii);
			contact.setStatusMessage(statusMessage);
			contact.setBirthday(birthday);
			contact.setEmail(email);
			// An existence check chooses update or insert in the message database, and the same is
			// done for the user database below.
			if (Common.messageDb.getContactByUserId(userId) != null) {
				Common.messageDb.updateContact(contact);
			} else {
				Common.messageDb.saveContact(contact);
			}

			com.zalbetia.database.model.User user = new com.zalbetia.database.model.User();
			user.setFullname(fullname);
			user.setFullnameAscii(fullnameAscii);
			user.setUserId(userId);
			user.setAvatarSmall(avatarSmall);
			UserManager.getInstance().addUser(user);
			if (Common.userDb.getUserByUserId(userId) != null) {
				Common.userDb.updateUser(user);
			} else {
				Common.userDb.insertUser(user);
			}

		} catch (JSONException ex) {
			ex.printStackTrace();
		}

		// notify login success
		NotifyService.loginSuccess();

	}

	private void loginFail(String errorText) {
		Common.isLoginFail = true;
		// The cast requires the slave client's handler to be a SlaveIoHandler. Reconnect and the
		// logged-in flag are both cleared before the failure is reported.
		SlaveIoHandler slaveIoHandler = (SlaveIoHandler) ConnectionManager.slaveClient.getHandler();
		slaveIoHandler.setNeedReconnect(false);
		ConnectionManager.loggedInSlaveServer = false;
		NotifyService.loginFail(errorText);
	}

}
