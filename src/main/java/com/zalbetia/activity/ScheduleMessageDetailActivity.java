/*
 * Shows one scheduled message read-only: recipient name, hour and date, content, and sent or
 * not-sent state. The values come from intent extras under the keys ScheduleMessageActivity sets,
 * or from saved state when the intent has no extras. onSaveInstanceState writes them back under
 * the same keys.
 */
package com.zalbetia.activity;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.evriza.R;

public class ScheduleMessageDetailActivity extends CusActionbarActivity {

	private ActionBar mActionBar;
	private String receiver;
	private String text;
	private String strDate;
	private String strHour;

	private boolean isSent;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.schedule_message_detail);

		initActionBar();
		
		// get data
		Bundle extras = getIntent().getExtras();
		// Intent extras take priority, and saved state is read only when the intent has none. With
		// neither, the strings stay null and isSent is false, so the time line reads "null, null".
		if (extras != null) {
			 receiver = extras.getString("fullname");
			 text = extras.getString("text");
			 strDate = extras.getString("date");
			 strHour = extras.getString("hour");
			 isSent = extras.getBoolean("is_sent");
		} else if (savedInstanceState != null) {
			receiver = savedInstanceState.getString("fullname");
			text = savedInstanceState.getString("text");
			strDate = savedInstanceState.getString("date");
			strHour = savedInstanceState.getString("hour");
			isSent = savedInstanceState.getBoolean("is_sent");
		}
		
		TextView tvReceiver = (TextView) findViewById(R.id.tv_receiver);
		TextView tvTime = (TextView) findViewById(R.id.tv_time);
		TextView tvState = (TextView) findViewById(R.id.tv_state);
		TextView tvContent = (TextView) findViewById(R.id.tv_content);
		// Lets long content scroll inside the TextView.
		tvContent.setMovementMethod(new ScrollingMovementMethod());

		tvReceiver.setText(receiver);
		// Hour comes first, then the date, joined by a comma and a space, e.g. hour H and date D
		// give "H, D".
		tvTime.setText(strHour + ", " + strDate);
		tvContent.setText(text);

		if (isSent) {
			tvState.setText(R.string.sent);
		} else {
			tvState.setText(R.string.not_sent);
		}
	}

	@SuppressWarnings("deprecation")
	private void initActionBar() {
		mActionBar = getSupportActionBar();

		mActionBar.setDisplayShowTitleEnabled(false);
		mActionBar.setDisplayHomeAsUpEnabled(false);
		mActionBar.setDisplayShowHomeEnabled(false);
		mActionBar.setDisplayShowCustomEnabled(true);
		mActionBar.setCustomView(R.layout.actionbar_left);

		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText(R.string.schedule_message);

		// The home button in the custom action bar behaves like back.
		View btnHome = findViewById(R.id.btn_home);
		btnHome.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	@Override
	public void onSaveInstanceState(Bundle outstate) {
		super.onSaveInstanceState(outstate);
		// These keys match the ones read in onCreate, so the values survive recreation.
		outstate.putString("fullname", receiver);
		outstate.putString("text", text);
		outstate.putString("date", strDate);
		outstate.putString("hour", strHour);
		outstate.putBoolean("is_sent", isSent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The home item also goes back; returning true marks it as handled.
		case android.R.id.home:
			onBackPressed();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
