/*
 * Collects an optional birthday during sign-up, then moves the user on to the avatar step. Tapping
 * the birthday row opens a date picker. A chosen past date is kept in lBirthday in milliseconds
 * and shown as day/month/year. On Next, with no date chosen the screen goes straight to
 * ChooseAvatarActivity. Otherwise it sends an UPDATE_USER_INFO packet and waits for the local
 * broadcast reply. That reply updates the cached contact and starts a DataHandler job whose doWork
 * writes the birthday, in seconds, to the message database; the user then moves on whatever the
 * result.
 */
package com.zalbetia.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.evriza.R;
import com.zalbetia.activity.more.ChooseAvatarActivity;
import com.zalbetia.business.UserManager;
import com.zalbetia.common.CallBack;
import com.zalbetia.common.Common;
import com.zalbetia.common.DataHandler;
import com.zalbetia.common.Notify;
import com.zalbetia.common.Utils;
import com.zalbetia.database.model.Contact;
import com.zalbetia.network.connect.PacketSenderThread;
import com.zalbetia.network.packet.Packet;
import com.zalbetia.network.packet.ServiceType;

import java.util.Calendar;

import org.holoeverywhere.app.DatePickerDialog;
import org.holoeverywhere.widget.DatePicker;

public class StartUpdateBirthdayActivity extends CusActionbarActivity implements CallBack{

	private TextView tvBirthday;
	private String birthday = "";
	/**
	 * Chosen birthday in epoch milliseconds; 0 means none was picked, which makes Next skip the
	 * server update.
	 */
	private long lBirthday = 0;
	
	private BroadcastReceiver updateInfoReceiver;
	/**
	 * -1 marks an unset field, so the picker first opens on today's date and later reopens on the
	 * last chosen date.
	 */
	private int mYear = -1;
	private int mMonth = -1;
	private int mDay = -1;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start_update_birthday);
		
		Utils.hideSoftKeyboard(this);
		
		View vBirthday = findViewById(R.id.v_birthday);
		vBirthday.setOnClickListener(this);
		
		tvBirthday = (TextView)findViewById(R.id.tv_birthday);
		
		View btnNext = findViewById(R.id.btn_next);
		btnNext.setOnClickListener(this);
		
		registerReceiver();

	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		unregisterReceiver();
	}
	
	/**
	 * Back does nothing, so this step can only be left through Next.
	 */
	@Override
	public void onBackPressed(){
		
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_next:
			if(Utils.checkNetwork(getBaseContext()) == true){
				if(lBirthday > 0){
					updateMore();
				}
				else{
					// No reply is awaited on this path, so the receiver is removed before leaving.
					unregisterReceiver();
					
					Intent intent = new Intent(StartUpdateBirthdayActivity.this, ChooseAvatarActivity.class);
					startActivity(intent);
					finish();
				}
				
			}
			else{
				Toast.makeText(getBaseContext(), R.string.no_connection, Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.v_birthday:
			Calendar c = Calendar.getInstance();
			int year = c.get(Calendar.YEAR);
			int month = c.get(Calendar.MONTH);
			int day = c.get(Calendar.DAY_OF_MONTH);
			if(mYear < 0){
				mYear = year;
			}
			if(mMonth < 0){
				mMonth = month;
			}
			if(mDay < 0){
				mDay = day;
			}
			DatePickerDialog dTime = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					mYear = year;
					mMonth = monthOfYear;
					mDay = dayOfMonth;
					
					Calendar c = Calendar.getInstance();
					// Months are zero-based, so picking 5 March 1990 gives monthOfYear 2 and the
					// text 5/3/1990; the time of day is kept from now.
					c.set(year, monthOfYear, dayOfMonth);
					long lBirthday2 = c.getTimeInMillis();
					
					// only dates in the past are accepted as a birthday
					long nowTime = System.currentTimeMillis();
					if(nowTime > lBirthday2){
						lBirthday = lBirthday2;
						birthday = new StringBuilder().append(dayOfMonth).append("/").append(monthOfYear + 1).append("/").append(year).toString();
						tvBirthday.setTextColor(Color.parseColor("#000000"));
						tvBirthday.setText(birthday);
					}
					else{
						Toast.makeText(getBaseContext(), getString(R.string.invalid), 0).show();
					}
				}
			}, mYear, mMonth, mDay);
			
			dTime.show();
			break;
		}
	}

	private void updateMore(){
		// Only the birthday field is sent; the outcome arrives later as the broadcast handled in
		// registerReceiver.
		Packet packet = new Packet(ServiceType.UPDATE_USER_INFO);
		packet.setField("birthday", lBirthday);
		PacketSenderThread.getInstance().send(packet);
	}
	
	private void registerReceiver(){
		IntentFilter filter = new IntentFilter(Notify.UPDATE_USER_INFO.getValue());
		updateInfoReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				dismissProgressDialog();
				// Only result code 1 counts as success; a missing extra reads as 0 and is treated
				// as failure, and both paths still go on to the avatar step.
				int r = intent.getIntExtra("result_code", 0);
				if(r == 1){
					Contact contact = UserManager.getInstance().getContactByUserId(Common.userId, false);
					if(contact != null){
						// Contacts store birthdays in seconds, so 637200000000 ms becomes
						// 637200000.
						contact.setBirthday(lBirthday/1000);
					}
					updateInfo(lBirthday);
				}
				else{
					Utils.reportMessage(StartUpdateBirthdayActivity.this, getString(R.string.update_more_fail));
				}

				Intent intent2 = new Intent(StartUpdateBirthdayActivity.this, ChooseAvatarActivity.class);
				startActivity(intent2);
				unregisterReceiver();
				finish();
			}
		};
		
		LocalBroadcastManager.getInstance(this).registerReceiver(updateInfoReceiver, filter);
	}
	
	private void unregisterReceiver(){
		LocalBroadcastManager.getInstance(this).unregisterReceiver(updateInfoReceiver);
	}
	
	private void updateInfo(long birthday){
		Object input[] = new Object[1];
		input[0] = birthday;
		// DataHandler calls back into start, doWork and end here; doWork receives this one-element
		// array.
		DataHandler handler = new DataHandler(this, this);
		handler.execute(input);
	}
	
	@Override
	public void start() {
		
	}

	@Override
	public void doWork(Object... params) {
		long birthday = (Long)params[0];
		doUpdateInfo(birthday);
	}

	@Override
	public void end(Object[] params) {
		
	}
	
	private void doUpdateInfo(long birthday){
		// Runs from doWork and writes the birthday in seconds to the stored own contact; nothing
		// happens if that contact is absent.
		Contact myContact = Common.messageDb.getContactByUserId(Common.userId);
		if(myContact != null){
			if(birthday > 0){
				myContact.setBirthday(lBirthday/1000);
			}
			Common.messageDb.updateContact(myContact);
		}
	}
}
