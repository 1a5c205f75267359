/*
 * Stores the full details of one group received from the server. Each member is added to
 * UserManager if absent and upserted into the user table. The group row is then upserted with the
 * member id list, the local user's membership and Group.IS_GETTED. Packets queued under this group
 * id in WaitForUserInfoPacket are then fed back through the slave client's handler in queue order.
 * Finally the queue is dropped and GroupNotifyService announces the update.
 */
package com.zalbetia.network.worker.group;

import android.util.Log;

import com.zalbetia.business.UserManager;
import com.zalbetia.common.Common;
import com.zalbetia.common.WaitForUserInfoPacket;
import com.zalbetia.database.model.Group;
import com.zalbetia.database.model.User;
import com.zalbetia.network.connect.ConnectionManager;
import com.zalbetia.network.packet.Packet;
import com.zalbetia.network.worker.ProcessorBase;
import com.zalbetia.service.GroupNotifyService;

import java.util.Queue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
{"members":[{"fullnameAscii":"Tran Thi Mai","userId":1000057,"online":3000,"lastVisitDate":1330429861791,"fullname":"Tran Thi Mai","avatar90":"","sex":1},
 {"fullnameAscii":"Test 1","userId":1000684,"online":3000,"lastVisitDate":1330429861791,"fullname":"Test 1","avatar90":"","sex":1}],
 "name":"Test group3",
 "admin":1000684,
 "group":12345}
*/
public class GroupInfo extends ProcessorBase {

	@Override
	public void process(Packet packet) {
		packet.decodeJson();
		try {
		JSONArray members = (JSONArray) packet.getField("members");
		String groupName = packet.getFieldString("name");
		int idAdmin = packet.getFieldInt("admin");
		int groupId = packet.getFieldInt("group");
		// Starts as IS_LEAVE and changes to IS_MEMBER only if the local Common.userId appears
		// among the members.
		int memberOfGroup = Group.IS_LEAVE;
		JSONArray listUserId = new JSONArray();
		for (int i = 0; i < members.length(); i++) {
			JSONObject member = members.getJSONObject(i);
			int userId= member.getInt("userId");
			String fullname= member.getString("fullname");
			String fullnameAscii= member.getString("fullnameAscii");
			String avatar90= member.getString("avatar90");
			int online= member.getInt("online");
			int sex= member.getInt("sex");
			// The server value is multiplied by 1000 before storage; for example, 1330429861
			// becomes 1330429861000.
			long lastVisitDate= member.getLong("lastVisitDate")*1000;
			if (userId == Common.userId) {
				memberOfGroup = Group.IS_MEMBER;
			}
			User newUser = new User(userId, fullname, fullnameAscii, avatar90, online, lastVisitDate, sex);
			User userInList = UserManager.getInstance().getUserByUserId(userId);
			// An existing in-memory entry is left unchanged; only the database row is refreshed
			// with the packet's data.
			if (userInList == null) {
				UserManager.getInstance().addUser(newUser);
			}
			User userInDb = null;
			// Any lookup failure counts as not found and leads to an insert.
			try {
				userInDb = Common.userDb.getUserByUserId(userId);  
			} catch (Exception e) {
			}
			if (userInDb != null) {
				Common.userDb.updateUser(newUser);
			} else {
				Common.userDb.insertUser(newUser);
			}
			// Ids are collected in packet order, including the local user's id, and the JSON text
			// (for example [1000057,1000684]) becomes the group's member list.
			listUserId.put(userId);
		}
		Group group = new Group(groupId, groupName, idAdmin, null, listUserId.toString(), memberOfGroup);
		group.setIsGetGroupInfo(Group.IS_GETTED);
		Group groupInDb = Common.userDb.getGroupByGroupId(groupId);
		if (groupInDb != null) {
			Common.userDb.updateGroup(group);
		} else {
			Common.userDb.insertGroup(group);
		}
		
		Queue<Packet> queue = WaitForUserInfoPacket.getGroup(groupId);
		if (queue != null) {
			// Replay runs after the group is saved and marked IS_GETTED, so replayed packets see
			// the stored group.
			while (!queue.isEmpty()) {
				Packet newPack = queue.remove();
				Log.i("TAG", "GroupInfo: Day lai du lieu groupId=" + groupId);
				ConnectionManager.slaveClient.getHandler().havePacket(newPack, ConnectionManager.slaveClient);
			}
			WaitForUserInfoPacket.removeGroup(groupId);
		}
		GroupNotifyService.notifyGroupInfo(groupId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
