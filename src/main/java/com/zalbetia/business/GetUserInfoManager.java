/*
 * Keeps a process-wide set of user ids, stored as a HashMap from each id to itself, behind a
 * lazily created single instance.
 */
package com.zalbetia.business;

import java.util.HashMap;
import java.util.Map;

public class GetUserInfoManager {
    
    public Map<Integer, Integer> mapUser;
    
    private GetUserInfoManager () {
        mapUser = new HashMap<Integer, Integer>();
    }
    
    private static class UserHolder {
        private static final GetUserInfoManager INSTANCE = new GetUserInfoManager();
    }
    
    public static GetUserInfoManager getInstance() {
        return UserHolder.INSTANCE;
    }
    
    public boolean containUser(int userid) {
        return mapUser.containsKey(userid);
    }
    
    public void putUserById(int userId) {
        mapUser.put(userId, userId);
    }
    
    /**
     * Returns the id itself when stored and 0 otherwise; e.g. after putUserById(7), getUserById(7)
     * is 7 and getUserById(8) is 0.
     */
    public int getUserById(int userId) {
        return containUser(userId) ? mapUser.get(userId) : 0;
    }
    
    public void removeUserById(int userId) {
        mapUser.remove(userId);
    }
    
    public void clearAll() {
        mapUser.clear();
    }
    
}
