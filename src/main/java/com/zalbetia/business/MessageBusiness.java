/*
 * Decides whether to launch PopupReplyActivity for a user id, based on the foreground task, the
 * screen state and the keyguard. The constructor stores the application in a static field shared
 * by all instances. It takes its context from Common.context, which must be set before
 * construction.
 */
package com.zalbetia.business;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import com.zalbetia.activity.PopupReplyActivity;
import com.zalbetia.app.CusApplication;
import com.zalbetia.common.Common;

import java.util.List;

public class MessageBusiness {
    
    private Context      context;
    private static CusApplication mApplication;
    private final static String   TAG = MessageBusiness.class.getSimpleName();
    
    public MessageBusiness(CusApplication application) {
        mApplication = application;
        context = Common.context;
    }
    
    public void showPopupReply(int userId) {
        // check if user are using the app or not
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        
        // Only the top task is requested; its topActivity gives the package and class now in
        // front.
        List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
        
        ComponentName componentInfo = taskInfo.get(0).topActivity;
        String packageName = componentInfo.getPackageName();
        String currentActivity = taskInfo.get(0).topActivity.getClassName();
        
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        boolean isScreenOn = pm.isScreenOn();
        
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        boolean islocked = km.inKeyguardRestrictedInputMode();
        
        // The popup starts when another app is in front, the screen is off, or the device is
        // locked and the popup is not already on top. E.g. this app in front with the screen on
        // and unlocked makes all three false, so nothing starts.
        if (!packageName.equals(context.getPackageName()) || isScreenOn == false || (islocked && !currentActivity.equals(PopupReplyActivity.class.getCanonicalName()))) {
            Log.i(TAG, "show PopupReplyActivity");
            Intent mIntent = new Intent();
            mIntent.setClassName(context.getPackageName(), PopupReplyActivity.class.getCanonicalName());
            mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            mIntent.putExtra("userId", userId);
            // The background is opaque over the lock screen and transparent otherwise.
            if (islocked)
                mIntent.putExtra("bg_transparent", false);
            else
                mIntent.putExtra("bg_transparent", true);
            context.startActivity(mIntent);
        }
    }
}
