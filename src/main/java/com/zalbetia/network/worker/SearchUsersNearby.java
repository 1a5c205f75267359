/*
 * Turns a nearby-users search response into Contact objects, reusing cached contacts by user id.
 * It sorts them nearest first and passes them with the noMore flag to NotifyService.
 */
package com.zalbetia.network.worker;

import com.zalbetia.business.UserManager;
import com.zalbetia.common.Common;
import com.zalbetia.database.model.Contact;
import com.zalbetia.network.packet.Packet;
import com.zalbetia.service.NotifyService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchUsersNearby extends ProcessorBase {

	@Override
	public void process(final Packet pack) {
		pack.decodeJson();
		final List<Contact> lstUsers = new ArrayList<Contact>();
		try {
			boolean noMore = pack.getBoolean("noMore");
			JSONArray jFriends = (JSONArray)pack.getField("friends");
			// A null or empty friends array still reaches doneGetNearbyUsers, with an empty list.
			if (jFriends != null && jFriends.length() > 0) {
				int length = jFriends.length();
				for (int i = 0; i < length; i++) {
					JSONObject friend = jFriends.getJSONObject(i);
					String fullname = friend.getString("fullname");
					int userId = friend.getInt("userId");
					String avatarSmall = friend.getString("avatarSmall");
					String avatar = "";
					if(avatarSmall != null && avatarSmall.length() > 0){
						avatar = avatarSmall + ".150.jpg";
					}
					int sex = friend.getInt("sex");
					String statusMessage = friend.optString("statusMessage");
					int lastVisitDate = friend.optInt("lastVisitDate");
					
					double distance = friend.getDouble("d");
					String strDistance;
					// d is treated as metres and shown in km from 1000 up, so 2345.6 gives "2.35
					// km" and 850 gives "850.00 m". Grouping and decimal marks come from the
					// default locale.
					if(distance >= 1000){
						strDistance = String.format("%1$,.2f km", distance/1000);
					}else{
						strDistance = String.format("%1$,.2f m", distance);
					}
					int status = friend.getInt("status");
					// The signed-in user is left out of the results.
					if(userId != Common.userId){
						Contact user = UserManager.getInstance().getContactByUserId(userId, false);
						if(user == null){
							user = new Contact();
							user.setUserId(userId);
							UserManager.getInstance().addContact(user);
						}else{
							// For a known contact, a non-empty alias replaces the server's full
							// name, so setFullName below keeps showing the alias.
							if(user.getAliasName() != null && user.getAliasName().length() > 0){
								fullname = user.getAliasName();
							}
						}
						user.setAvatarSmall(avatarSmall);
						user.setAvatar(avatar);
						user.setDistance(distance);
						user.setFullName(fullname);
						user.setSex(sex);
						user.setUserId(userId);
						user.setStrDistance(strDistance);
						user.setStatusMessage(statusMessage);
						user.setStatus(status);
						// lastVisitDate arrives in seconds, and multiplying by the long 1000L
						// avoids int overflow for values above 2,147,483.
						user.setLastVisitDate(lastVisitDate*1000L);
						lstUsers.add(user);
					}
				}
			}
			
			// nearest users first
			Collections.sort(lstUsers, new Comparator<Contact>() {

				@Override
				public int compare(Contact lhs, Contact rhs) {
					return Double.compare(lhs.getDistance(), rhs.getDistance());
				}
			});
			
			NotifyService.doneGetNearbyUsers(lstUsers, noMore);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
	}

}
