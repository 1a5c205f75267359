/*
 * Chooses the first screen at launch from preference flags, checked in a fixed order. A logged-in
 * user goes to HomeActivity, then a pending name update goes to StartUpdateNameActivity, then a
 * pending reset goes to StartResetPasswordActivity. Otherwise the splash stays for one second and
 * then opens the introduction after storing first_start as false.
 */
package com.zalbetia.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import com.evriza.R;

public class StartSplashActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);

		final SharedPreferences preferences = getSharedPreferences("com.evriza.preference", Context.MODE_PRIVATE);
		boolean loginStatus = preferences.getBoolean("com.evriza.login", false);
		if (loginStatus == true) {
			startActivity(new Intent(this, HomeActivity.class));
			finish();
		} else {
			boolean isUpdateName = preferences.getBoolean("com.evriza.is_update_name", false);
			if (isUpdateName == true) {
				startActivity(new Intent(this, StartUpdateNameActivity.class));
				finish();
			} else {
				boolean isResetPassword = preferences.getBoolean("com.evriza.is_reset_password", false);
				if (isResetPassword == true) {
					startActivity(new Intent(this, StartResetPasswordActivity.class));
					finish();
				} else {
					setContentView(R.layout.splash);
					Handler handler = new Handler();
					// The Handler is created on the main thread, so the runnable runs there after
					// 1000 ms, and finish removes the splash from the back stack.
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							preferences.getBoolean("com.evriza.first_start", true);
							// The stored flag is ignored; the introduction is always shown
							boolean isFirstStart = true;
							if (isFirstStart) {
								SharedPreferences.Editor editor = preferences.edit();
								editor.putBoolean("com.evriza.first_start", false);
								editor.commit();
								startActivity(new Intent(StartSplashActivity.this, StartIntroduceActivity.class));
							} else {
								startActivity(new Intent(StartSplashActivity.this, StartEnterPhoneNumberActivity.class));
							}
							finish();
						}
					}, 1000);
				}
			}
		}
	}
}
