/*
 * Shows the installed version name and turns four rows into destinations: the in-app terms screen,
 * plus the store page, the fan page and a mail composer outside the app. One click handler serves
 * every row and catches the case where the device has no app for an outside intent, so a tap then
 * does nothing visible.
 */
package com.zalbetia.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.evriza.R;
import com.zalbetia.common.Constant;

/**
 * About the app: version, terms of use, rating in the store, the fan page and mail to support.
 */
public class AppInfoActivity extends CusActionbarActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_info);
		initActionbar();

		TextView tvVersion = (TextView) findViewById(R.id.tv_version);
		// If the package lookup fails, the version label keeps whatever text the layout gives it.
		try {
			String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			// The version name is filled into the formatted version string.
			tvVersion.setText(getString(R.string.version, version));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		findViewById(R.id.v_terms).setOnClickListener(this);
		findViewById(R.id.v_rate).setOnClickListener(this);
		findViewById(R.id.v_fanpage).setOnClickListener(this);
		findViewById(R.id.v_feedback).setOnClickListener(this);
	}

	private void initActionbar() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(R.layout.actionbar_left);

		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText(R.string.app_info);
		findViewById(R.id.btn_home).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	@Override
	public void onClick(View v) {
		try {
			switch (v.getId()) {
			case R.id.v_terms:
				startActivity(new Intent(this, TermsAndConditionsActivity.class));
				break;
			case R.id.v_rate:
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Constant.URL_GOOGLE_PLAY_APP)));
				break;
			case R.id.v_fanpage:
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Constant.URL_ONCHAT_FB)));
				break;
			case R.id.v_feedback:
				// ACTION_SENDTO with a mailto URI is offered only to mail apps. The address is
				// trimmed so stray spaces stay out of the URI, and the subject is the app name.
				Intent intent = new Intent(Intent.ACTION_SENDTO,
						Uri.parse("mailto:" + Constant.EMAIL_SERVICE.trim()));
				intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
				startActivity(intent);
				break;
			}
		} catch (android.content.ActivityNotFoundException e) {
			// No store, browser or mail app on the device
			e.printStackTrace();
		}
	}
}
