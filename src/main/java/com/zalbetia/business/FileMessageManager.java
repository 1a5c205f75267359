/*
 * Keeps two process-wide maps keyed by the same message ids: one from id to IMMessage and one from
 * id to a file URL string. Each contain/put/get/remove method touches only its own map, so
 * removing a message leaves its URL in place and the reverse. clearAll is the only call that
 * empties both.
 */
package com.zalbetia.business;

import com.zalbetia.database.model.IMMessage;

import java.util.HashMap;
import java.util.Map;

public class FileMessageManager {
    
    public Map<Integer, IMMessage> mapFileMessage;
    public Map<Integer, String> mapFileUrl;
    
    private FileMessageManager () {
        mapFileMessage = new HashMap<Integer, IMMessage>();
        mapFileUrl = new HashMap<Integer, String>();
    }
    
    private static class FileMessageManagerHolder {
        private static final FileMessageManager INSTANCE = new FileMessageManager();
    }
    
    public static FileMessageManager getInstance() {
        return FileMessageManagerHolder.INSTANCE;
    }
    

    public boolean containFileMessage(int id) {
        return mapFileMessage.containsKey(id);
    }

    public void putFileMessage(int id, IMMessage im) {
        mapFileMessage.put(id, im);
    }

    public IMMessage getFileMessageByMsgid(int id) {
        // Returns null for an id with no entry.
        return mapFileMessage.get(id);
    }
    
    public void removeFileMessageByMsgid(int id) {
        mapFileMessage.remove(id);
    }


    public boolean containFileUrl(int id) {
        return mapFileUrl.containsKey(id);
    }

    public void putFileUrl(int id, String url) {
        mapFileUrl.put(id, url);
    }

    public String getFileUrlByMsgid(int id) {
        return mapFileUrl.get(id);
    }
    
    public void removeFileUrlByMsgid(int id) {
        mapFileUrl.remove(id);
    }
    
    public void clearAll() {
        mapFileMessage.clear();
        mapFileUrl.clear();
    }
    
}
