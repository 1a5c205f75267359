/*
 * Sets up process-wide static state in Common and NetworkCommon when the app starts: context,
 * databases, screen-derived bubble widths, preferences, sound pools and vibrator. It then reads
 * stored credentials and opens a server connection when a phone number plus a password or token
 * exist, loads or creates the signed-in user's Personal record with a default theme, starts
 * NotifyService, observes the Contacts provider and creates the business singletons. The order
 * matters: userDb is set before the Personal lookup, and Common.preferences before the lifecycle
 * callbacks read the passcode interval. The registered callbacks track the last paused or stopped
 * activity and prompt for a passcode when the app comes back after a configured time away.
 */
package com.zalbetia.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.util.Log;
import android.widget.AbsListView;

import com.evriza.R;
import com.zalbetia.business.MessageBusiness;
import com.zalbetia.business.SendPacketBusiness;
import com.zalbetia.common.Common;
import com.zalbetia.common.LocalImageLoader;
import com.zalbetia.common.NetworkCommon;
import com.zalbetia.common.ThemeCommon;
import com.zalbetia.common.Utils;
import com.zalbetia.database.handler.MessageHandler;
import com.zalbetia.database.handler.UserHandler;
import com.zalbetia.database.model.Personal;
import com.zalbetia.network.connect.ConnectionManager;
import com.zalbetia.receiver.MyContentObserver;
import com.zalbetia.service.NotifyService;
import com.zalbetia.util.UIUtils;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import org.holoeverywhere.app.Application;

public class CusApplication extends Application {
    private static final String TAG = CusApplication.class.getSimpleName();

    @Override
    public void onCreate() {
        super.onCreate();

        // Cleared in onTerminate, which Android calls only in emulated processes, so on devices
        // this stays true until the process dies.
        Common.isAlive = true;
        Common.context = getApplicationContext();
        Common.imageLoader = LocalImageLoader.getInstance_2();
        Common.messageDb = new MessageHandler(getApplicationContext());
        Common.userDb = UserHandler.getInstance(getApplicationContext());

        Common.screenSize = Utils.getDisplaySize(getApplicationContext());
        // Integer fractions of screen width: at 1080 px wide, message and large picture bubbles
        // get 648 and sticker and small picture bubbles get 540.
        Common.maxWidthBubbleChatMessage = Common.screenSize.x * 6 / 10;
        Common.maxWidthBubbleChatSticker = Common.screenSize.x * 5 / 10;
        Common.largerWidthBubbleChatPicture = Common.screenSize.x * 6 / 10;
        Common.smallWidthBubbleChatPicture = Common.screenSize.x * 5 / 10;
        Common.preferences = getSharedPreferences("com.evriza.preference", MODE_PRIVATE);
        Common.stickerHeight = Common.context.getResources().getDimensionPixelSize(
                R.dimen.message_sticker_size);
        // Half the screen height, e.g. 960 for a height of 1920.
        Common.topOffsetKeyboardDefault = (Common.screenSize.y / 2);

        ThemeCommon.refeshData();

        // Make connection to the master
        SharedPreferences preferences = getSharedPreferences("com.evriza.preference", MODE_PRIVATE);
        // userId 0 is the default and later means no stored user.
        Common.userId = preferences.getInt("com.evriza.userid", 0);
        NetworkCommon.phoneNumber = preferences.getString("com.evriza.phone_number_extra", "");
        NetworkCommon.phoneToken = preferences.getString("com.evriza.phone_token", "");

        // The password is only read when no token is stored; otherwise NetworkCommon.password
        // keeps the value it already held.
        if (NetworkCommon.phoneToken.length() == 0) {
            NetworkCommon.password = preferences.getString("com.evriza.password", "");
        }

        // Connects only with a phone number and either a password or a token, and only when no
        // connection is in progress and the slave server login is not done; the password, not the
        // token, is passed.
        if (NetworkCommon.phoneNumber.length() > 0
                && (NetworkCommon.password.length() > 0 || NetworkCommon.phoneToken.length() > 0)
                && !Common.isConnecting && !ConnectionManager.loggedInSlaveServer) {
            ConnectionManager.makeConnectionAndLogin(NetworkCommon.phoneNumber,
                    NetworkCommon.password);
        }

        // Each pool plays one stream at a time; load runs asynchronously and the returned id is
        // what later playback refers to.
        Common.receivedSoundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        Common.receivedId = Common.receivedSoundPool.load(this, R.raw.msg_received, 1);

        Common.sentSoundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        Common.sentId = Common.sentSoundPool.load(this, R.raw.msg_sent, 1);

        Common.vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        // With no stored user the Personal record is not touched and Common.mPersonal keeps its
        // prior value.
        if (Common.userId > 0) {
            Common.mPersonal = Common.userDb.getPersonalByUserId(Common.userId);
            // A missing record is created with the default theme and inserted; an existing one
            // with a null or empty theme gets the default and is updated.
            if (Common.mPersonal == null) {
                Personal objP = new Personal();
                objP.setTheme("assets://theme_fullscreens/bg_00.jpg");
                objP.setUserId(Common.userId);
                Common.mPersonal = objP;
                Common.userDb.insertPersonal(objP);
            } else if (Common.mPersonal.getTheme() == null || Common.mPersonal.getTheme().equals("")) {
                Common.mPersonal.setTheme("assets://theme_fullscreens/bg_00.jpg");
                Common.userDb.updatePersonal(Common.mPersonal);
            }
        }

        // Common.imageLoader was assigned at the start to the LocalImageLoader instance, which is
        // only configured here.
        initImageLoader(getApplicationContext()); // Create global configuration and initialize ImageLoader with this configuration

        // Start service
        Intent intent = new Intent(this, NotifyService.class);
        startService(intent);

        MyContentObserver mObserver = new MyContentObserver(getApplicationContext());
        getApplicationContext().getContentResolver().registerContentObserver(
                ContactsContract.Contacts.CONTENT_URI, true, mObserver);

        initBusiness();

        registerActivityLifecycleCallbacks(new MyActivityLifecycleCallbacks());
    }

    /**
     * Null checks keep existing business instances if Common already holds them.
     */
    private void initBusiness() {
        if (Common.mSendPacketBusiness == null) {
            Common.mSendPacketBusiness = new SendPacketBusiness(this);
        }
        if (Common.mMessageBusiness == null) {
            Common.mMessageBusiness = new MessageBusiness(this);
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        Common.isAlive = false;
    }

    /**
     * Both pause flags are false, so image loading continues while scrolling and flinging; the
     * listener only forwards scroll events to customListener.
     */
    public PauseOnScrollListener getPauseOnScrollListener(AbsListView.OnScrollListener customListener) {
        return new PauseOnScrollListener(Common.imageLoader, false, false, customListener);
    }

    /**
     * Builds two identical configurations, one for the global ImageLoader singleton and one for
     * LocalImageLoader's instance: disk cache files named by MD5, and one size per image in the
     * memory cache.
     */
    public static void initImageLoader(Context context) {
        // Same configuration for the global loader and the local one

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .build();

        ImageLoader.getInstance().init(config);

        config = new ImageLoaderConfiguration.Builder(context).denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .build();

        LocalImageLoader.getInstance_2().init(config);
    }

    private static final class MyActivityLifecycleCallbacks
            implements android.app.Application.ActivityLifecycleCallbacks {

        @Override
        public void onActivityCreated(Activity activity, Bundle arg1) {
            Log.i(TAG, "onActivityCreated: " + activity.getClass().getSimpleName());
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            Log.i(TAG, "onActivityDestroyed: " + activity.getClass().getSimpleName());
        }

        @Override
        public void onActivityPaused(Activity activity) {
            // Pause records the time and activity name that onActivityResumed compares against.
            Common.timePasscode = System.currentTimeMillis();
            UIUtils.nameOfLastStoppedActivity = activity.getClass().getSimpleName();
            Log.i(TAG, "onActivityPaused: " + UIUtils.nameOfLastStoppedActivity);
        }

        @Override
        public void onActivityResumed(Activity activity) {
            Log.i(TAG, "onActivityResumed: " + activity.getClass().getSimpleName());

            // Check if user should enter passcode when returning the app from background
            if (UIUtils.nameOfLastStoppedActivity.equals(activity.getClass().getSimpleName())
                    || UIUtils.nameOfLastStoppedActivity.equals("")) {
                if (!UIUtils.nameOfLastStoppedActivity.equals("EnterPasscode")) { // Not coming from the passcode screen
                    Log.i(TAG, "App going from background");
                    // Check if the passcode screen isn't already shown and if the user spent enough time away from the app
                    if (!UIUtils.isPasscodeActive) {
                        // Default interval is 60000 ms: paused at T and resumed at T+45000 gives
                        // no prompt, resumed at T+60000 or later prompts.
                        long interval = Common.preferences.getLong(
                                "com.evriza.passcode_time", 60000L);

                        long currentTime = System.currentTimeMillis();
                        if (currentTime - Common.timePasscode >= interval) {
                            UIUtils.promptPasscode(activity);
                        }
                    }
                }
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle arg1) {
            Log.i(TAG, "onActivitySaveInstanceState: " + activity.getLocalClassName());
        }

        @Override
        public void onActivityStarted(Activity activity) {
            Log.i(TAG, "onActivityStarted: " + activity.getClass().getSimpleName());
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // Stop overwrites the name set at pause with the stopping activity's name, so the most
            // recent of the two events wins.
            UIUtils.nameOfLastStoppedActivity = activity.getClass().getSimpleName();
            Log.i(TAG, "onActivityStopped: " + UIUtils.nameOfLastStoppedActivity);
        }
    }
}
