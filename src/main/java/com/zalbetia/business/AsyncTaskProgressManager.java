/*
 * Keeps one process-wide map from an int id to a running AsyncTask whose type parameters match
 * DownloadFileFromServer. A task started in one place can later be checked for, fetched and
 * dropped by that id, and clearAll empties the map in one step. The map is a plain HashMap with no
 * locking.
 */
package com.zalbetia.business;

import android.os.AsyncTask;

import java.util.HashMap;
import java.util.Map;

public class AsyncTaskProgressManager {
    
    public Map<Integer, AsyncTask<Void, Integer, String>> mapProgress;
    
    private AsyncTaskProgressManager () {
        mapProgress = new HashMap<Integer, AsyncTask<Void, Integer, String>>();
    }
    
    /**
     * Holder idiom: the JVM creates INSTANCE once, when getInstance first touches this class.
     */
    private static class FileProgressHolder {
        private static final AsyncTaskProgressManager INSTANCE = new AsyncTaskProgressManager();
    }
    
    public static AsyncTaskProgressManager getInstance() {
        return FileProgressHolder.INSTANCE;
    }
    
    
    public boolean containProgress(int id) {
        return mapProgress.containsKey(id);
    }
    
    public void putAsyncTaskByMsgid(int id, AsyncTask<Void, Integer, String> async) {
        mapProgress.put(id, async);
    }
    
    public AsyncTask<Void, Integer, String> getProgressByMsgid(int id) {
        return mapProgress.get(id);
    }
    
    public void removeAsyncTaskByMsgid(int id) {
        mapProgress.remove(id);
    }
    
    public void clearAll() {
        mapProgress.clear();
    }
    
}
