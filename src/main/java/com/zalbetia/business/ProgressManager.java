/*
 * Holds one process-wide map from a message id to a download percentage. DownloadFileFromServer
 * writes it, and getProgressByMsgid reads it. The map has no locking.
 */
package com.zalbetia.business;

import java.util.HashMap;
import java.util.Map;

public class ProgressManager {
    
    public Map<Integer, Integer> mapProgress;
    
    private ProgressManager () {
        mapProgress = new HashMap<Integer, Integer>();
    }
    
    private static class FileProgressHolder {
        private static final ProgressManager INSTANCE = new ProgressManager();
    }
    
    public static ProgressManager getInstance() {
        return FileProgressHolder.INSTANCE;
    }
    
    
    public boolean containProgress(int id) {
        return mapProgress.containsKey(id);
    }
    
    public void putProgressByMsgid(int id, int progress) {
        mapProgress.put(id, progress);
    }
    
    /**
     * An id with no entry reads as 0, the same as a seeded entry, so use containProgress to tell
     * the two apart.
     */
    public int getProgressByMsgid(int id) {
        return containProgress(id) ? mapProgress.get(id) : 0;
    }
    
    public void removeProgressByMsgid(int id) {
        mapProgress.remove(id);
    }
    
    public void clearAll() {
        mapProgress.clear();
    }
    
}
