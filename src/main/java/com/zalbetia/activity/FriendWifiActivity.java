/*
 * Lists the users returned for a LIST_FRIEND_SAME_WIFI request and keeps that list current from
 * join and leave events. onCreate builds the action bar, shows the connected network's SSID as a
 * subtitle, wires tap and pull-to-refresh handlers, registers three local broadcast receivers, and
 * then sends the request. A WIFI_FRIEND broadcast replaces lstUsers and the adapter.
 * WIFI_FRIEND_JOIN and WIFI_FRIEND_LEAVE then add or remove single contacts in that shared list,
 * and both are ignored until the first reply has created the adapter. The empty-list text tvNoUser
 * tracks the list size on all three paths.
 */
package com.zalbetia.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.evriza.R;
import com.zalbetia.activity.personal.PrivateSettingActivity;
import com.zalbetia.adapter.WifiFriendAdapter;
import com.zalbetia.common.Common;
import com.zalbetia.common.Notify;
import com.zalbetia.common.Utils;
import com.zalbetia.database.model.Contact;
import com.zalbetia.network.connect.PacketSenderThread;
import com.zalbetia.network.packet.Packet;
import com.zalbetia.network.packet.ServiceType;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class FriendWifiActivity extends CusActionbarActivity {

    private ActionBar mActionBar;
    private TextView tvNoUser, tvActionbarTitle;
    private PullToRefreshListView lvUsers;
    /**
     * Starts empty rather than null, and friendReceiver swaps any null reply for an empty list, so
     * size() is safe on every path.
     */
    private List<Contact> lstUsers = new ArrayList<Contact>();
    private BroadcastReceiver friendReceiver, friendLeaveReceiver, friendJoinReceiver;
    private ProgressBar prLoading;
    /**
     * Null until the first WIFI_FRIEND reply; the join and leave receivers use it as the sign that
     * the list has loaded.
     */
    private WifiFriendAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend_wifi);
        // Must run first, because it assigns tvActionbarTitle, which the SSID block below writes
        // to.
        initActionBar();
        try {
            // The subtitle is set only when the device is online and on Wi-Fi with a non-empty
            // SSID; otherwise it is left as the layout defines it.
            boolean isOnline = Utils.checkNetwork(getBaseContext());
            if (isOnline) {
                boolean isWifiConnected = Utils.isWifiConnected(getBaseContext());
                if (isWifiConnected) {
                    WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                    WifiInfo info = wifiManager.getConnectionInfo();
                    String ssid = info.getSSID();
                    if (!TextUtils.isEmpty(ssid)) {
                        // Each end is checked on its own: a quoted name such as "Cafe" becomes
                        // Cafe, and a name without quotes passes through unchanged.
                        if (ssid.charAt(ssid.length() - 1) == '"') {
                            ssid = ssid.substring(0, ssid.length() - 1);
                        }
                        if (ssid.charAt(0) == '"') {
                            ssid = ssid.substring(1);
                        }
                        tvActionbarTitle.setVisibility(View.VISIBLE);
                        tvActionbarTitle.setText(ssid);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure here only skips the subtitle; the rest of onCreate still runs.
            e.printStackTrace();
        }
        lvUsers = (PullToRefreshListView) findViewById(R.id.lv_users);
        lvUsers.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // The code subtracts 1 before indexing, so click position 1 maps to lstUsers index
                // 0.
                int pos = position - 1;
                Contact user = lstUsers.get(pos);
                if (user.getUserId() != Common.userId) {
                    Intent intent = new Intent(FriendWifiActivity.this, FriendInfoActivity.class);
                    intent.putExtra("userId", user.getUserId());
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(FriendWifiActivity.this, InfoActivity.class);
                    startActivity(intent);
                }
            }
        });
        lvUsers.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pulling re-sends the same request; the refresh indicator is stopped by
                // friendReceiver when the reply arrives.
                getWifiFriend();
            }
        });
        tvNoUser = (TextView) findViewById(R.id.tv_no_user);
        prLoading = (ProgressBar) findViewById(R.id.pr_loading);
        registerReceiver();
        getWifiFriend();
    }

    private void initActionBar() {
        mActionBar = getSupportActionBar();
        mActionBar.setDisplayShowTitleEnabled(false);
        mActionBar.setDisplayHomeAsUpEnabled(false);
        mActionBar.setDisplayShowHomeEnabled(false);
        mActionBar.setDisplayShowCustomEnabled(true);
        mActionBar.setCustomView(R.layout.actionbar_left);
        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitle.setText(R.string.friend_wifi);
        tvActionbarTitle = (TextView) findViewById(R.id.tv_subtitle);
        View btnHome = findViewById(R.id.btn_home);
        btnHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        ImageButton btnPrivacy = (ImageButton) findViewById(R.id.btn_menu_right);
        btnPrivacy.setImageResource(R.drawable.ic_menu_private);
        btnPrivacy.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(FriendWifiActivity.this, PrivateSettingActivity.class);
                // Opens the privacy settings with type 6 as its only extra.
                intent.putExtra("type", 6);
                startActivity(intent);
            }
        });

    }

    @Override
    public void onBackPressed() {
        // Receivers are unregistered on back navigation and again, harmlessly, in onDestroy.
        unregisterReceiver();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver();
        super.onDestroy();
    }

    private void registerReceiver() {
        IntentFilter filter = new IntentFilter(Notify.WIFI_FRIEND.getValue());
        friendReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent data) {
                // Each reply ends the pull-to-refresh animation and hides the spinner before the
                // list is replaced.
                if (lvUsers != null) {
                    lvUsers.onRefreshComplete();
                    prLoading.setVisibility(View.GONE);
                    lstUsers = data.getParcelableArrayListExtra("users");
                    if (lstUsers == null) {
                        lstUsers = new ArrayList<Contact>();
                    }
                    // A new adapter is built for every reply, so later join and leave events act
                    // on the newest lstUsers.
                    adapter = new WifiFriendAdapter(context, lstUsers);
                    lvUsers.setAdapter(adapter);
                    // For example, a reply with 0 users shows the empty text, and one with 2 users
                    // hides it.
                    if (lstUsers.size() > 0) {
                        tvNoUser.setVisibility(View.GONE);
                    } else {
                        tvNoUser.setVisibility(View.VISIBLE);
                    }
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(friendReceiver, filter);

        IntentFilter filter1 = new IntentFilter(Notify.WIFI_FRIEND_LEAVE.getValue());
        friendLeaveReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent data) {
                if (adapter != null) {
                    // A missing userId reads as 0.
                    int userId = data.getIntExtra("userId", 0);
                    if (lstUsers.size() > 0) {
                        // Removes only the first match; breaking right after remove avoids walking
                        // indices that the removal has shifted.
                        for (int i = 0; i < lstUsers.size(); i++) {
                            if (userId == lstUsers.get(i).getUserId()) {
                                lstUsers.remove(i);
                                // The empty text reappears only when the last user leaves.
                                if (lstUsers.size() == 0) {
                                    tvNoUser.setVisibility(View.VISIBLE);
                                }
                                adapter.notifyDataSetChanged();
                                break;
                            }
                        }
                    }
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(friendLeaveReceiver, filter1);

        IntentFilter filter2 = new IntentFilter(Notify.WIFI_FRIEND_JOIN.getValue());
        friendJoinReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent data) {
                if (adapter != null) {
                    // Hiding the empty text first is correct either way: a duplicate means the
                    // list already has a row, and otherwise one is added below.
                    tvNoUser.setVisibility(View.GONE);
                    Contact contact = data.getParcelableExtra("contact");
                    boolean isExists = false;
                    if (lstUsers.size() > 0) {
                        for (int i = 0; i < lstUsers.size(); i++) {
                            // Users are matched by userId, so a repeated join for the same user
                            // adds no second row.
                            if (contact.getUserId() == lstUsers.get(i).getUserId()) {
                                isExists = true;
                                break;
                            }
                        }
                    }
                    if (!isExists) {
                        lstUsers.add(contact);
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(friendJoinReceiver, filter2);
    }

    private void unregisterReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(friendReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(friendLeaveReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(friendJoinReceiver);
    }

    private void getWifiFriend() {
        // Only sends the request; the users arrive later as a WIFI_FRIEND broadcast with a "users"
        // extra.
        Packet packet = new Packet(ServiceType.LIST_FRIEND_SAME_WIFI);
        PacketSenderThread.getInstance().send(packet);
    }

}
