/*
 * Caches Group objects by group id in one process-wide HashMap. On a miss, getGroupOrMakeNewById
 * creates and stores an empty group that carries only its id, so later calls for that id return
 * the same object.
 */
package com.zalbetia.business;

import com.zalbetia.database.model.Group;

import java.util.HashMap;
import java.util.Map;

public class GroupManager {

    public Map<Integer, Group> mapGroup;


    private GroupManager () {
        mapGroup = new HashMap<Integer, Group>();
    }

    private static class GroupManagerHolder {
        private static final GroupManager INSTANCE = new GroupManager();
    }

    public static GroupManager getInstance() {
        return GroupManagerHolder.INSTANCE;
    }


    public boolean containGroup(int id) {
        return mapGroup.containsKey(id);
    }

    public void putGroupById(int id, Group group) {
        mapGroup.put(id, group);
    }

    public Group getGroupOrMakeNewById(int id) {
        if (containGroup(id)) {
            return mapGroup.get(id);
        } else {
            Group g = new Group();
            g.setGroupId(id);
            mapGroup.put(id, g);
            return g;
        }
    }

    public void removeGroupById(int id) {
        mapGroup.remove(id);
    }

    /**
     * Returns the first member id in the group's list, or 0 when the list is empty. groupId must
     * already be in the map.
     */
    public int checkGroupReady(int groupId) {
        Group group = mapGroup.get(groupId);
        if (group.getAllUserId().size()>0)
            return group.getAllUserId().get(0);
        else
            return 0;
    }

    public void clearAll() {
        mapGroup.clear();
    }

}
