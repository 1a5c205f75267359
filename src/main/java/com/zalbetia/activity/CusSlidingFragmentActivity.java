package com.zalbetia.activity;

import android.content.Intent;
import android.view.View;

import com.zalbetia.common.Common;
import com.zalbetia.fragment.ProgressDialogFragment;
import com.zalbetia.network.connect.CheckTimeOutThread;
import com.zalbetia.service.Notification;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

/**
 * Base of the chat screens: a SlidingMenu behind the content, with the same connection check,
 * progress dialog and back handling as CusActionbarActivity.
 */
public class CusSlidingFragmentActivity extends SlidingFragmentActivity implements
		View.OnClickListener {

	private ProgressDialogFragment progressDialogFragment;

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
	public void onBackPressed() {
		// Opened from a notification after the app was gone: back leads home instead of out.
		if (!Common.isAlive) {
			startActivity(new Intent(this, HomeActivity.class));
			setResult(0);
			finish();
		} else {
			super.onBackPressed();
		}
	}

	public void showProgressDialog(int content) {
		showProgressDialog(getString(content));
	}

	protected void showProgressDialog(String content) {
		try {
			progressDialogFragment = ProgressDialogFragment.newInstance(null,
					content);
			progressDialogFragment.show(getSupportFragmentManager(), "BChat");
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
}
