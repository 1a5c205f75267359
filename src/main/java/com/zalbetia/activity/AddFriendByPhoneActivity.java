/*
 * Searches for a user by phone number. The country dial code comes from saved preferences, or else
 * from a country lookup run through DataHandler with this activity as its CallBack (start, doWork,
 * end). On search, the typed number is reduced to digits, stripped of trunk prefixes, prefixed
 * with the dial code and sent as a USER_INFO packet through PacketSenderThread. The answer comes
 * back as a local SEARCH_FRIEND_DONE or SEARCH_FRIEND_FAIL broadcast. Their receivers are
 * registered in onResume and either open the found user's profile or report the failure.
 */
package com.zalbetia.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.evriza.R;
import com.zalbetia.activity.more.ChooseCountryCodeActivity;
import com.zalbetia.common.CallBack;
import com.zalbetia.common.Common;
import com.zalbetia.common.DataHandler;
import com.zalbetia.common.Notify;
import com.zalbetia.common.Utils;
import com.zalbetia.database.model.Country;
import com.zalbetia.network.connect.PacketSenderThread;
import com.zalbetia.network.packet.Packet;
import com.zalbetia.network.packet.ServiceType;

import java.util.Locale;
import java.util.regex.Pattern;

public class AddFriendByPhoneActivity extends CusActionbarActivity implements CallBack {
	/**
	 * Request code for the country picker, matched again in onActivityResult.
	 */
	private final int ACTION_CHOOSE_COUNTRY = 1;
	private ActionBar mActionBar;
	private TextView tvCountryCode;
	private View btnSearch;
	private EditText etPhoneNumber;

	private String countryCode;
	private String username;
	
	/**
	 * Guards registerReceiver so that resuming after returning from another screen does not add a
	 * second pair of receivers.
	 */
	private boolean isRegistered = false;
	private BroadcastReceiver searchFriendReceiver;
	private BroadcastReceiver searchFriendFailReceiver;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_add_friend_by_phone);

		initActionbar();

		setComponentView();
		
		setListenerView();
		
		SharedPreferences pref = getSharedPreferences("com.evriza.preference", Context.MODE_PRIVATE);
		String code = pref.getString("countryCode", "");
		String name = pref.getString("countryName", "");
		// A saved country name means the code was saved too. Otherwise the country is detected,
		// and countryCode stays null until end() or a picked country sets it; a search before
		// that opens the country list.
		if ( !name.equals("") ) {
			countryCode = code;
			tvCountryCode.setText(name + "(" + code + ")");
		}
		else
			getCountryCode();
	}

	private void initActionbar() {
		mActionBar = getSupportActionBar();
		
		mActionBar.setDisplayShowTitleEnabled(false);
		mActionBar.setDisplayHomeAsUpEnabled(false);
		mActionBar.setDisplayShowHomeEnabled(false);
		mActionBar.setDisplayShowCustomEnabled(true);
		
		mActionBar.setCustomView(R.layout.actionbar_left);

		TextView txtTitle = (TextView) findViewById(R.id.tv_title);
		txtTitle.setText(R.string.add_friend_by_phone);

		View btnHome = findViewById(R.id.btn_home);
		btnHome.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AddFriendByPhoneActivity.this.onBackPressed();
			}
		});
	}

	private void setComponentView() {
		tvCountryCode = (TextView)findViewById(R.id.tv_country_code);
		
		View vCountryCode = findViewById(R.id.v_country_code);
		vCountryCode.setOnClickListener(this);

		etPhoneNumber = (EditText)findViewById(R.id.txt_username);

		btnSearch = findViewById(R.id.btn_add_friend);
		btnSearch.setOnClickListener(this);
	}
	
	private void setListenerView() {
		etPhoneNumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if ( hasFocus ) {
					AddFriendByPhoneActivity.this.getWindow()
					.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}
		});
		
		etPhoneNumber.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				
			}
			
			@Override
			public void afterTextChanged(Editable arg0) {
				checkButtonSearchEnable();
			}
		});
	}
	
	private void checkButtonSearchEnable() {
		int count = etPhoneNumber.getText().length();
		
		// Counts every typed character, including spaces and dashes that are stripped later; for
		// example "123-456" is 7 characters and enables the button.
		if ( count >= 7 )
			btnSearch.setEnabled(true);
		else 
			btnSearch.setEnabled(false);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		registerReceiver();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		
		// Receivers are removed here, in onDestroy and after a successful search, not in onPause.
		unregisterReceiver();
	}
	
	@Override
	public void onDestroy() {
		if ( isRegistered )
			unregisterReceiver();
		
		super.onDestroy();
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only an accepted pick updates the code; a cancelled picker leaves the current country as
		// it was.
		if ( resultCode == Activity.RESULT_OK ) {
			switch (requestCode) {
				case ACTION_CHOOSE_COUNTRY:
					Country country = data.getParcelableExtra("country");
					String name = country.getName();
					countryCode = country.getDialCode();
					tvCountryCode.setText(name + "(" + countryCode + ")");
					break;
			}
		}
	}
	  
	@Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        boolean ret = super.dispatchTouchEvent(event);
        
        int[] scrcoords = new int[2];
        etPhoneNumber.getLocationOnScreen(scrcoords);

        // Converts the raw screen position of the touch into the field parent's coordinates, by
        // adding the field's left and top and subtracting its on-screen origin, so it can be
        // compared with getLeft/getRight/getTop/getBottom.
        float x = event.getRawX() + etPhoneNumber.getLeft() - scrcoords[0];
        float y = event.getRawY() + etPhoneNumber.getTop() - scrcoords[1];

        // The event has already been dispatched above, so taps still reach their views; the
        // keyboard is hidden only when the finger lifts outside the phone field.
        if (event.getAction() == MotionEvent.ACTION_UP
        		&& (y < etPhoneNumber.getTop() || y > etPhoneNumber.getBottom() 
        		|| x < etPhoneNumber.getLeft() || x > etPhoneNumber.getRight()))
            Utils.hideKeyboard(AddFriendByPhoneActivity.this);
        return ret;
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.v_country_code:
				Intent i = new Intent(this, ChooseCountryCodeActivity.class);
				startActivityForResult(i, ACTION_CHOOSE_COUNTRY);
				break;
			case R.id.btn_add_friend:
				if ( Utils.checkNetwork(getBaseContext()) ) {
					username = etPhoneNumber.getText().toString().trim();
					
					String strPhone = "";
					
					// remove special character
					for (int i1 = 0; i1 < username.length(); i1++) {
						char c = username.charAt(i1);
						if ( c >= '0' && c <= '9' )
							strPhone += c;
					}
					
					username = strPhone;
					
					// With no dial code yet, the picker opens and this search ends; the user has
					// to tap search again after picking a country.
					if ( countryCode == null ) {
						startActivityForResult(new Intent(this, ChooseCountryCodeActivity.class), ACTION_CHOOSE_COUNTRY);
						break;
					}
					boolean dialIs84 = countryCode.replaceAll(Pattern.quote("+"), "").equals("84");
					
					// When the dial code is 84, strips a leading 840, then 84, so "840912345678"
					// becomes "912345678". Both checks run, so a number still starting with 84
					// after the first strip loses that too.
					if ( dialIs84 && username.startsWith("840") )
						username = username.substring(3);
					if ( dialIs84 && username.startsWith("84") )
						username = username.substring(2);
					
					// Validity is checked after the 84 prefix is removed but before leading zeros
					// are dropped, so Utils.isValidPhoneNo still sees any leading 0.
					if ( !Utils.isValidPhoneNo(username) ) {
						Utils.reportMessage(this, getString(R.string.phone_invalid));
						break;
					}
					
					// Drops an international "00" and then a trunk "0"; for example "0912345678"
					// becomes "912345678", and "00912" loses all three zeros because both checks
					// run.
					if ( username.startsWith("00") )
						username = username.substring(2);
					if ( username.startsWith("0") )
						username = username.substring(1);
					
					// The '+' is removed from the stored countryCode itself, so "+84" becomes "84"
					// here and "912345678" becomes "84912345678".
					countryCode = countryCode.replaceAll(Pattern.quote("+"), "");
					username = countryCode + username;
					if ( username.startsWith("+") )
						username = username.substring(1);
					
					searchFriend(username);
				} else
					Toast.makeText(getBaseContext(), R.string.no_connection, Toast.LENGTH_LONG).show();
				break;
		}
	}

	private void getCountryCode() {
		Object[] params = new Object[1];
		DataHandler dataHandler = new DataHandler(this, this);
		dataHandler.execute(params);
	}
	
	private Country doGetCountryCode() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Uses the network's country ISO code and falls back to the default locale's country when
		// it is null or empty; Utils.getCountry maps that code to a Country.
		String cc = tm.getNetworkCountryIso();
		if ( cc == null || cc.length() == 0 )
			cc = Locale.getDefault().getCountry();
		
		return Utils.getCountry(cc, this);
	}
	
	private void doneGetCountryCode(Country country) {
		countryCode = country.getDialCode();
		tvCountryCode.setText(country.getName() + "(" + country.getDialCode() + ")");
	}
	
	private void searchFriend(String username) {
		showProgressDialog(R.string.loading);
		
		// The "username" field carries the normalized number built in onClick; the progress dialog
		// stays up until one of the broadcast receivers dismisses it.
		Packet packet = new Packet(ServiceType.USER_INFO);
		packet.setField("username", username);
		packet.setField("purpose", 3);
		
		PacketSenderThread.getInstance().send(packet);
	}
	
	@Override
	public void start() {
		
	}

	@Override
	public void doWork(Object... params) {
		// The result travels in the one-slot array made by getCountryCode: doWork fills slot 0 and
		// end reads it back.
		Country country = doGetCountryCode();
		params[0] = country;
	}

	@Override
	public void end(Object[] params) {
		Country country = (Country) params[0];
		// A null lookup result leaves countryCode null, so the next search opens the country
		// picker.
		if ( country != null )
			doneGetCountryCode(country);
	}
	
	private void registerReceiver() {
		if (!isRegistered) {
			IntentFilter filter = new IntentFilter(Notify.SEARCH_FRIEND_DONE.getValue());
			searchFriendReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent data) {
					dismissProgressDialog();

					// The id defaults to 0 when absent. When it matches the signed-in user's id,
					// the user's own info screen opens instead of a friend profile.
					int userId = data.getIntExtra("userId", 0);
					if ( userId != Common.userId ) {
						Intent i = new Intent(context, FriendInfoActivity.class);
						i.putExtra("userId", userId);
						
						startActivity(i);
						
						// Removing the receivers after a result also clears isRegistered, so
						// onResume registers them again when the user returns to this screen.
						unregisterReceiver();
					}
					else {
						startActivity(new Intent(AddFriendByPhoneActivity.this, InfoActivity.class));
						
						unregisterReceiver();
					}
				}
			};
			
			LocalBroadcastManager.getInstance(this).registerReceiver(
					searchFriendReceiver, filter);
			
			filter = new IntentFilter(Notify.SEARCH_FRIEND_FAIL.getValue());
			searchFriendFailReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					dismissProgressDialog();

					// The result code defaults to 1. Code 1 names the searched number in the
					// message, code 2 reports it as invalid, and any other code reports an empty
					// string.
					int r = intent.getIntExtra("result_code", 1);
					
					String text = "";
					
					switch (r) {
						case 1:
							text = String.format(getString(R.string.search_friend_fail), username);
							break;
						case 2:
							text = getString(R.string.search_friend_invalid);
							break;
					}
					
					Utils.reportMessage(AddFriendByPhoneActivity.this, text);
				}
			};
			
			LocalBroadcastManager.getInstance(this).registerReceiver(
					searchFriendFailReceiver, filter);
			
			isRegistered = true;
		}
	}

	private void unregisterReceiver() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(searchFriendReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(searchFriendFailReceiver);
		
		// Cleared here so the guard in onDestroy skips a second unregister once the receivers are
		// already gone.
		isRegistered = false;
	}
}
