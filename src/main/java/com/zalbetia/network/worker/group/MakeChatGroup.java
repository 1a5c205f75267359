/*
 * Handles the server's reply to creating a group. It asks the server for any member not yet in the
 * local user database, then stores the group with the current user marked as a member: status 1
 * inserts it, status 2 updates or inserts it. Both statuses raise a creation notification.
 */
package com.zalbetia.network.worker.group;

import com.zalbetia.common.Common;
import com.zalbetia.common.Utils;
import com.zalbetia.database.model.Group;
import com.zalbetia.database.model.User;
import com.zalbetia.network.packet.Packet;
import com.zalbetia.network.worker.ProcessorBase;
import com.zalbetia.service.GroupNotifyService;

import org.json.JSONArray;
import org.json.JSONException;

public class MakeChatGroup extends ProcessorBase{

	@Override
	public void process(Packet packet) {
		packet.decodeJson();
		try {
			int status = packet.getFieldInt("r");
			String groupName = packet.getFieldString("name");
			int groupId = packet.getFieldInt("group");
			int adminId = packet.getFieldInt("admin");
			JSONArray users = (JSONArray) packet.getField("members");
			
			// Errors are caught per member, so one bad entry does not stop the remaining lookups.
			for (int i = 0; i < users.length(); i++) {
				try {
					int userId = users.getInt(i);
					User userDb = Common.userDb.getUserByUserId(userId);
					if(userDb == null) {
						Utils.getUserInfoFromServer(userId, 4);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			Group group = new Group(groupId, groupName, adminId, null, users.toString(), Group.IS_MEMBER);
			// Any status other than 1 or 2 stores nothing and sends no notification.
			switch (status) {
			case 1:
				Common.userDb.insertGroup(group);
				GroupNotifyService.notifyCreateGroupSuccesfully(groupId, status);
				break;
			case 2:
				Group groupTemp = Common.userDb.getGroupByGroupId(groupId);
				if(groupTemp != null) {
					Common.userDb.updateGroup(group);
				} else{ // tao moi
					Common.userDb.insertGroup(group);
				}
				GroupNotifyService.notifyCreateGroupSuccesfully(groupId, status);
				break;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
