/*
 * Displays the picture and name passed in the starting intent, and its Next button replaces this
 * screen with FriendFacebookActivity.
 */
package com.zalbetia.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.evriza.R;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Shows the Facebook account just linked ("avatar" picture URL, "name"); Next opens the list
 * of Facebook friends who use the app.
 */
public class ShowFbInfoActivity extends CusActionbarActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_fb_info);
		initActionbar();

		String avatar = getIntent().getStringExtra("avatar");
		String name = getIntent().getStringExtra("name");
		ImageView imAvatar = (ImageView) findViewById(R.id.im_avatar);
		// Without a URL no image is loaded, so the view keeps whatever the layout sets.
		if (avatar != null) {
			ImageLoader.getInstance().displayImage(avatar, imAvatar);
		}
		((TextView) findViewById(R.id.tv_name)).setText(name);
		// The activity is the listener here; onClick below reacts only to btn_next.
		findViewById(R.id.btn_next).setOnClickListener(this);
	}

	private void initActionbar() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(R.layout.actionbar_left);

		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText(R.string.add_friend_by_fb);
		findViewById(R.id.btn_home).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_next) {
			startActivity(new Intent(this, FriendFacebookActivity.class));
			// Finishing here means Back from the friend list does not return to this screen.
			finish();
		}
	}
}
