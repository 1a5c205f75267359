/*
 * Reconciles the local group table with the server's list of groups. Every stored group containing
 * the local user is first marked IS_LEAVE. Each group in the packet then replaces its map entry,
 * so stored groups absent from the list end up saved as left. A group with any member unknown both
 * in memory and in the user table triggers a group-info request. All entries are then upserted,
 * each stored group keeps its isGetGroupInfo flag, and the group-list notification fires.
 */
package com.zalbetia.network.worker.group;

import com.zalbetia.business.UserManager;
import com.zalbetia.common.Common;
import com.zalbetia.database.model.Group;
import com.zalbetia.database.model.User;
import com.zalbetia.network.packet.Packet;
import com.zalbetia.network.worker.ProcessorBase;
import com.zalbetia.service.GroupNotifyService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
[{"members":[1000057,1000303,1000611,1000684],"name":"Test group3","admin":1000684,"groupId":12345},
{"members":[900023,900048,900054,900070,900072,1000019,1000057,1000149,1000303,1000571,1000611,1000684],"name":"ZalbeTia Group","admin":900023,"groupId":123456}]
*/
public class GroupList extends ProcessorBase {

	@Override
	public void process(Packet packet) {
		try {
			// The payload is a bare JSON array, so it is parsed directly rather than through
			// decodeJson.
			JSONArray array = new JSONArray(new String(packet.getData()));
			List<Group> groups = Common.userDb.getAllGroupContainMe();
			Map<Integer, Group> mapGroups = new HashMap<Integer, Group>();
			for (Group group : groups) {
				group.setMemberOfGroup(Group.IS_LEAVE);
				mapGroups.put(group.getGroupId(), group);
			}
			for (int j = 0; j < array.length(); j++) {
				JSONObject object = array.getJSONObject(j);
				JSONArray members = object.getJSONArray("members");
				String groupName = object.getString("name");
				int idAdmin = object.getInt("admin");
				int groupId = object.getInt("groupId");
				boolean isGetGroupInfo = false;
				int memberOfGroup = Group.IS_LEAVE;
				for (int i = 0; i < members.length(); i++) {
					int userId= members.getInt(i);
					if (userId == Common.userId) {
						memberOfGroup = Group.IS_MEMBER;
						// The local user is skipped, so it never triggers a lookup.
						continue;
					}
					User user = UserManager.getInstance().getUserByUserId(userId);
					if (user == null) {
						User userDb = Common.userDb.getUserByUserId(userId);
						if (userDb == null) {
							isGetGroupInfo = true;
						}
					}
				}
				if (isGetGroupInfo) {
					// The request is sent at most once per group, however many members are
					// unknown.
					Common.mSendPacketBusiness.getGroupInfoFromServer(groupId);
				}
				// New Group objects do not set isGetGroupInfo; for groups already stored, the
				// upsert below copies the flag from the database.
				Group group = new Group(groupId, groupName, idAdmin, null, members.toString(), memberOfGroup);
				mapGroups.put(groupId, group);
			}
			
			for (Map.Entry<Integer, Group> groupItem : mapGroups.entrySet()) {
				Group group = groupItem.getValue();
				Group groupDb = Common.userDb.getGroupByGroupId(group.getGroupId());
				if (groupDb != null) {
					group.setIsGetGroupInfo(Common.userDb.getGroupByGroupId(group.getGroupId()).getIsGetGroupInfo());
					Common.userDb.updateGroup(group);
				} else {
					Common.userDb.insertGroup(group);
				}
			}
			
			GroupNotifyService.notifyGroupList();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
