/*
 * Handles the server's reply to a group rename, where r is the result code.
 */
package com.zalbetia.network.worker.group;

import com.zalbetia.common.Common;
import com.zalbetia.database.model.Group;
import com.zalbetia.network.packet.Packet;
import com.zalbetia.network.worker.ProcessorBase;
import com.zalbetia.service.GroupNotifyService;

import org.json.JSONException;

public class RenameGroup extends ProcessorBase {

	@Override
	public void process(Packet packet) {
		packet.decodeJson();
		try {
			int r = packet.getFieldInt("r");
			String newGroupName = packet.getFieldString("name");
			int groupId = packet.getFieldInt("group");
			
			// Only r == 0 changes the stored name, and only once the group info is local.
			// Otherwise the packet goes to the wait list and no notification fires. Any other code
			// is forwarded without touching the database.
			if (r == 0) {
				if (!MakeChatGroupNotification.checkAndGetGroupInfo(groupId, packet)) {
					return;
				}
				
				Group groupDb = Common.userDb.getGroupByGroupId(groupId);
				groupDb.setGroupName(newGroupName);
				Common.userDb.updateGroup(groupDb);
				
			}
			
			GroupNotifyService.notifyRenameGroup(r, groupId, newGroupName);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
