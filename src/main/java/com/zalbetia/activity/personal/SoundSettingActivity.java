/*
 * Lets a user choose the message and notification sounds kept in their Personal record. onCreate
 * loads that record, taking the shared Common.mPersonal when the "userId" extra equals
 * Common.userId and otherwise asking UserHandler, then shows the title of the stored notification
 * sound. Each button opens a RingtoneDialog in one mode, with this activity as its callback.
 * setMessageRingtone and setNotifyRingtone write the chosen URI into the record, insert or update
 * it in the database, and keep Common.mPersonal in step.
 */
package com.zalbetia.activity.personal;

import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.evriza.R;
import com.zalbetia.activity.CusActionbarActivity;
import com.zalbetia.common.Common;
import com.zalbetia.database.handler.UserHandler;
import com.zalbetia.database.model.Personal;
import com.zalbetia.view.dialog.RingtoneDialog;

public class SoundSettingActivity extends CusActionbarActivity implements RingtoneDialog.ringtoneDialogInterface{
	private ActionBar mActionBar;
	private Personal mPersonal;
	private UserHandler mProfileHandler;
	/**
	 * Stays 0 when the activity starts without extras; mPersonal is then null, so either setter
	 * inserts a new record under user id 0.
	 */
	private int mUserId = 0;
	private TextView tvNotifySound;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sound_setting);
		initActionbar();
		tvNotifySound = (TextView) findViewById(R.id.tv_notify_sound);
		mProfileHandler = UserHandler.getInstance(getBaseContext());

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			mUserId = bundle.getInt("userId");
			if (mUserId == Common.userId){
				mPersonal = Common.mPersonal;
			} else {
				mPersonal = mProfileHandler.getPersonalByUserId(mUserId);
			}
			// The fixed label is set first and is replaced only when the URI matches a
			// notification ringtone on the device, so an unlisted URI still shows that label; with
			// no stored sound the layout's own text stays.
			if (mPersonal != null && mPersonal.getNotifySound() != null){
				String strUri = mPersonal.getNotifySound();
				String ringtoneName = getNameRingtoneByUri(strUri);
				tvNotifySound.setText("BChat");
				if (ringtoneName != null){
					tvNotifySound.setText(ringtoneName);
				}
			}
			
		}
		// Both buttons route to this activity's onClick, which switches on the view id.
		findViewById(R.id.btn_message_sound).setOnClickListener(this);
		findViewById(R.id.btn_notify_sound).setOnClickListener(this);
	}

	private void initActionbar() {
		mActionBar = getSupportActionBar();

		mActionBar.setDisplayShowTitleEnabled(false);
		mActionBar.setDisplayHomeAsUpEnabled(false);
		mActionBar.setDisplayShowHomeEnabled(false);
		mActionBar.setDisplayShowCustomEnabled(true);

		mActionBar.setCustomView(R.layout.actionbar_left);

		// set title
		TextView title = (TextView) findViewById(R.id.tv_title);
		title.setText(R.string.sound);

		// set home button
		View btnHome = findViewById(R.id.btn_home);
		btnHome.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

	}

	private void setComponentView() {

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Respond to the action bar's Up/Home button
		case android.R.id.home:
			onBackPressed();
			break;
		}
		// Returns true for every item, so no item is passed on to the superclass.
		return true;

	}

	@Override
	public void onClick(View view){
		// The third argument picks the dialog mode, and this activity is passed as the
		// ringtoneDialogInterface whose two setters receive the chosen URI.
		switch (view.getId()){
		case R.id.btn_notify_sound:
			RingtoneDialog mDialog = new RingtoneDialog(SoundSettingActivity.this, 0, RingtoneDialog.NOTIFY_SOUND, this);
			mDialog.show();
			break;
		case R.id.btn_message_sound:
			new RingtoneDialog(SoundSettingActivity.this, 0, RingtoneDialog.MESSAGE_SOUND, this).show();
			break;
		}
	}

	@Override
	public void setMessageRingtone(String strUri) {
		Toast.makeText(getBaseContext(), getString(R.string.apply_sound_successfully), Toast.LENGTH_LONG).show();
		// With no Personal yet the record is inserted, otherwise it is updated. For the signed-in
		// user, Common.mPersonal then points at this object.
		if (mPersonal == null) {
			mPersonal = new Personal();
			mPersonal.setUserId(mUserId);
			mPersonal.setMessageSound(strUri);
			mProfileHandler.insertPersonal(mPersonal);
			Common.mPersonal = mPersonal;
		} else {
			mPersonal.setMessageSound(strUri);
			mProfileHandler.updatePersonal(mPersonal);
			if (mUserId == Common.userId) {
				Common.mPersonal = mPersonal;
			}
		}
	}

	@Override
	public void setNotifyRingtone(String strUri) {
		Toast.makeText(getBaseContext(), getString(R.string.apply_sound_successfully), Toast.LENGTH_LONG).show();
		// Unlike the message path, this path also refreshes the label, using the same
		// fallback-then-title rule as onCreate.
		String ringtoneName = getNameRingtoneByUri(strUri);
		tvNotifySound.setText("BChat");
		if (ringtoneName != null){
			tvNotifySound.setText(ringtoneName);
		}
		// A new record carries only the notification sound, and Common.mPersonal is replaced
		// whatever mUserId is; an existing record is updated and shared only when it belongs to
		// the signed-in user.
		if (mPersonal == null) {
			mPersonal = new Personal();
			mPersonal.setUserId(mUserId);
			mPersonal.setNotifySound(strUri);
			mProfileHandler.insertPersonal(mPersonal);
			Common.mPersonal = mPersonal;
		} else {
			mPersonal.setNotifySound(strUri);
			mProfileHandler.updatePersonal(mPersonal);
			if (mUserId == Common.userId) {
				Common.mPersonal = mPersonal;
			}
		}
	}
	
	private String getRealPathFromURI(Uri contentUri) {
        String[] proj = { MediaStore.Audio.Media.DATA };
        CursorLoader loader = new CursorLoader(this, contentUri, proj, null, null, null);
        Cursor cursor = loader.loadInBackground();
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
        cursor.moveToFirst();
        String path = cursor.getString(column_index);
        cursor.close();
        return path;
    }
	
	/**
	 * Walks the notification ringtones on the device and returns the title of the first one whose
	 * URI string equals strUri exactly. It returns null when none matches, and a null strUri never
	 * matches. The cursor is closed on both exits. Only TYPE_NOTIFICATION is searched, so a URI of
	 * another ringtone type yields null.
	 */
	public String getNameRingtoneByUri(String strUri){
		RingtoneManager ringtoneManager = new RingtoneManager(getBaseContext());
		ringtoneManager.setType(RingtoneManager.TYPE_NOTIFICATION);
		Cursor cursor = ringtoneManager.getCursor();
		while (cursor.moveToNext()) {
			String title = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
		    int pos = cursor.getPosition();
		    // getRingtoneUri takes the cursor position, so this URI belongs to the row whose title
		    // was just read.
		    Uri aux = ringtoneManager.getRingtoneUri(pos);
		    if (aux.toString().equals(strUri)){
		    	if(!cursor.isClosed()) {
	                cursor.close();
	            }
		    	return title;
		    }
		    else continue;
		}
		if (!cursor.isClosed()) {
			cursor.close();
		}
		return null;
	}
}
