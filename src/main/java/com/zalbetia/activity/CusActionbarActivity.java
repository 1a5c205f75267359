/*
 * Serves as the base for the app's action bar screens, with shared lifecycle hooks, a progress
 * dialog, and an optional timeout for it. The resume, pause, start and stop hooks do several jobs:
 * they set Common.isInActivity, check the network, clear the badge count, and open and close the
 * Flurry analytics session. For a timed dialog, startTimer records the current dialog and a
 * deadline, then passes the OVER_TIME action to a DataHandler with this object as its CallBack.
 * doWork sleeps and end calls doneTimer. The dialog is dismissed with an overtime message only if
 * it is still the one being timed.
 */
package com.zalbetia.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.WindowManager;

import com.evriza.R;
import com.zalbetia.common.CallBack;
import com.zalbetia.common.Common;
import com.zalbetia.common.DataHandler;
import com.zalbetia.common.Utils;
import com.zalbetia.fragment.ProgressDialogFragment;
import com.zalbetia.network.connect.CheckTimeOutThread;
import com.zalbetia.service.Notification;
import com.flurry.android.FlurryAgent;

import org.holoeverywhere.app.Activity;

public class CusActionbarActivity extends Activity implements View.OnClickListener,
		CallBack {

	private ProgressDialogFragment progressDialogFragment;
	/**
	 * Static, so every screen shares one timeout value, in milliseconds. The value from the latest
	 * call to showProgressDialog(int, int) is used.
	 */
	private static int timer = 0;
	private static String OVER_TIME = "over_time";
	private ProgressDialogFragment timedDialog;
	/**
	 * Set in startTimer, together with timedDialog. doneTimer uses both, so an old timer cannot
	 * close a dialog shown later.
	 */
	private long timerDeadline;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	@Override
	public void onResume() {
		super.onResume();
		Common.isInActivity = true;
		CheckTimeOutThread.checkNetwork();
	}

	@Override
	public void onPause() {
		super.onPause();
		Common.isInActivity = false;
		Notification.clearBadgeNumber();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Log Flurry
		FlurryAgent.setReportLocation(false);
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	public void onBackPressed() {
		// When Common.isAlive is false, back opens HomeActivity and finishes with result 0,
		// instead of returning to the previous screen.
		if (!Common.isAlive) {
			startActivity(new Intent(this, HomeActivity.class));
			setResult(0);
			finish();
		} else {
			super.onBackPressed();
		}
	}

	public void showProgressDialog(int content) {
		String pro = getString(content);
		showProgressDialog(pro);
	}

	/**
	 * For example, showProgressDialog(R.string.loading, 10000) at elapsed time 5000 sets a
	 * deadline of 15000 and closes the dialog after about ten seconds unless it is replaced or
	 * dismissed first.
	 */
	public void showProgressDialog(int content, int time) {
		String pro = getString(content);
		showProgressDialog(pro);
		timer = time;
		startTimer();
	}

	protected void showProgressDialog(String content) {
		try {
			// Each call creates a new fragment and replaces the reference, so
			// dismissProgressDialog closes only the latest one.
			progressDialogFragment = ProgressDialogFragment.newInstance(null,
					content);
			progressDialogFragment.show(getSupportFragmentManager(),
					"BChat");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void dismissProgressDialog() {
		try {
			if (progressDialogFragment != null) {
				progressDialogFragment.dismiss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
	}

	/**
	 * Start timer progress
	 */
	public void startTimer() {
		Object[] str = new Object[1];
		str[0] = OVER_TIME;
		// The current dialog is kept so doneTimer can tell if it was replaced by a newer one.
		timedDialog = progressDialogFragment;
		timerDeadline = SystemClock.elapsedRealtime() + timer;
		DataHandler dh = new DataHandler(this, this);
		dh.execute(str);
	}

	public void doTimer() {
		try {
			Thread.sleep(timer);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public void doneTimer() {
		// All three checks must pass: the same dialog is still current, the deadline has been
		// reached, and the dialog is visible. A dialog that was already dismissed gets no overtime
		// message.
		if (progressDialogFragment == timedDialog
				&& SystemClock.elapsedRealtime() >= timerDeadline
				&& progressDialogFragment.isVisible()) {
			progressDialogFragment.dismiss();
			Utils.reportMessage(getApplicationContext(), getString(R.string.overtime));
		}
	}
	@Override
	public void start() {
	}

	@Override
	public void doWork(Object... params) {
		// The first parameter carries the action name. Only OVER_TIME is handled, and any other
		// value is ignored.
		String strAction = (String) params[0];
		if (strAction.equals(OVER_TIME)) {
			doTimer();
		}
	}

	@Override
	public void end(Object[] params) {
		String strAction = (String) params[0];
		if (strAction.equals(OVER_TIME)) {
			doneTimer();
		}
	}
}
