/*
 * Connect tab that offers ways to find people: nearby users, wifi friends, Facebook friends,
 * adding by phone number, and a location search, plus a menu item to start a chat. The Facebook
 * row's label and target depend on a name stored in the "com.evriza.preference" shared
 * preferences. Two local broadcast receivers, registered in onCreate and unregistered in
 * onDestroy, keep that name and label current when the Facebook link is cleared or logged in.
 * Nearby access asks for consent once and records it in the same preferences.
 */
package com.zalbetia.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.evriza.R;
import com.zalbetia.activity.AddFriendByPhoneActivity;
import com.zalbetia.activity.ConnectFbActivity;
import com.zalbetia.activity.DiaChiThuCuocActivity;
import com.zalbetia.activity.FriendFacebookActivity;
import com.zalbetia.activity.FriendWifiActivity;
import com.zalbetia.activity.NearbyActivity;
import com.zalbetia.activity.more.ChooseOneContactChatActivity;
import com.zalbetia.common.Notify;
import com.zalbetia.common.Utils;
import com.zalbetia.view.dialog.MDialog;

public class ConnectFragment extends MFragment {

	private TextView tvFbText;
    private BroadcastReceiver clearFbReceiver;
    private BroadcastReceiver loginedReceiver;
	/**
	 * Empty means no linked Facebook name; set in onCreateView and by both receivers, and read
	 * when the Facebook row is tapped.
	 */
	private String fbName;
	private SharedPreferences preferences;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// Needed for this fragment's onOptionsItemSelected to receive the menu_chat item.
		setHasOptionsMenu(true);
		preferences = getActivity().getSharedPreferences("com.evriza.preference", Context.MODE_PRIVATE);
        // The receivers live for the whole fragment, not just while visible; unRegisterReceiver in
        // onDestroy pairs with this.
        registerReceiver();
    }

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

    @Override
    public void onDestroy() {
        super.onDestroy();
        unRegisterReceiver();
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_connects, container, false);

		View vNearby = v.findViewById(R.id.v_nearby);
		vNearby.setOnClickListener(this);

		View vWifiFriend = v.findViewById(R.id.v_wifi_friend);
		vWifiFriend.setOnClickListener(this);

		View vFbFriend = v.findViewById(R.id.v_fb_friend);
		vFbFriend.setOnClickListener(this);
        
        View vPhoneFriend = v.findViewById(R.id.v_phone_friend);
        vPhoneFriend.setOnClickListener(this);

		View vSearchLocation = v.findViewById(R.id.v_search_location);
		vSearchLocation.setOnClickListener(this);

		tvFbText = (TextView) v.findViewById(R.id.tv_fb_text);
		
		// A missing key yields "", which selects the prompt text instead of a name.
		fbName = getActivity().getSharedPreferences("com.evriza.preference", Context.MODE_PRIVATE).getString("com.evriza.fb_name", "");
		if(fbName.length() > 0) {
			tvFbText.setText(fbName);
		} else {
			tvFbText.setText(R.string.use_fb_to_find);
		}

		return v;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

			case R.id.menu_chat:
				startActivity(new Intent(getActivity(), ChooseOneContactChatActivity.class));
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

        case R.id.v_nearby:
			// Going offline stops here before the consent step, so nothing is stored.
			if(!Utils.checkNetwork(getActivity())) {
				Utils.reportMessage(getActivity(), getString(R.string.network_error));
				break;
			}

            // Ask once for consent before sharing location with nearby users
            boolean isAllowNearby = preferences.getBoolean("vn.obberex.is_allow_nearby", false);
            // Consent is saved only on OK; cancelling leaves the flag false, so the dialog appears
            // again on the next tap.
            if(!isAllowNearby) {
                MDialog dialog = new MDialog(getActivity(), getString(R.string.confirm));
                dialog.setContent(getString(R.string.nearby_confirm));
                dialog.setNegative(getString(R.string.cancel), null);
                dialog.setPositive(getString(R.string.ok), new MDialog.BtnDialogListener() {

                    @Override
                    public void onClick() {
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putBoolean("vn.obberex.is_allow_nearby", true);
                        // commit writes synchronously, so the flag is stored before NearbyActivity
                        // starts.
                        editor.commit();
                        startActivity(new Intent(getActivity(), NearbyActivity.class));
                    }
                });

                dialog.show();
            } else {
                startActivity(new Intent(getActivity(), NearbyActivity.class));
            }
			break;

		case R.id.v_wifi_friend:
			startActivity(new Intent(getActivity(), FriendWifiActivity.class));
			break;

		case R.id.v_fb_friend:
			// A known name opens the friend list; otherwise the user is sent to link a Facebook
			// account first.
			if(fbName.length() > 0) {
				startActivity(new Intent(getActivity(), FriendFacebookActivity.class));
			} else {
                startActivity(new Intent(getActivity(), ConnectFbActivity.class));
            }
			
			break;
        
        case R.id.v_phone_friend:
			startActivity(new Intent(getActivity(), AddFriendByPhoneActivity.class));
            break;
		case R.id.v_search_location:
			// Without location access the user is offered the system location settings; after
			// returning they must tap the row again.
			if (Utils.isLocationAccessAvailable()) {
				startActivity(new Intent(getActivity(), DiaChiThuCuocActivity.class));
			} else {
				MDialog dialog = new MDialog(getActivity(), getActivity().getString(R.string.require_permission));
				dialog.setTitle(getString(R.string.location_service));
				dialog.setContent(getString(R.string.location_content));
				dialog.setNegative(getString(R.string.cancel), null);
				dialog.setPositive(getString(R.string.ok), new MDialog.BtnDialogListener() {

					@Override
					public void onClick() {
						startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
					}
				});
				dialog.setCanceledOnTouchOutside(true);
				dialog.show();
			}
			break;
        
		default:
			break;
		}

    }
    
    private void registerReceiver() {
        // Receivers are matched by the action string from Notify.CLEAR_FB.
        IntentFilter filter = new IntentFilter(Notify.CLEAR_FB.getValue());
        clearFbReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                fbName = "";
                tvFbText.setText(R.string.use_fb_to_find);
            }
        };
        // LocalBroadcastManager delivers only broadcasts sent within this app's process.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(clearFbReceiver, filter);
        
        IntentFilter filter2 = new IntentFilter(Notify.LOGINED_FB.getValue());
        loginedReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // The name is read from preferences, not the intent, so the sender must save
                // "com.evriza.fb_name" before broadcasting.
                fbName = preferences.getString("com.evriza.fb_name", "");
				tvFbText.setText(fbName);
            }
        };
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(loginedReceiver, filter2);
    }
    
    /**
     * Unregisters both receivers created in registerReceiver; it relies on the activity still
     * being available in onDestroy.
     */
    private void unRegisterReceiver() {
    	LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(clearFbReceiver); 
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(loginedReceiver);
    }
}
