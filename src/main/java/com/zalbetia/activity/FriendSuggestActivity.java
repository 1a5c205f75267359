/*
 * Shows a list of suggested contacts and lets the user send, cancel, bulk-send or clear friend
 * requests for them. onCreate registers four local broadcast receivers and then sends a
 * VIEW_FRIEND_SUGGESTION packet. The reply arrives as a FRIEND_SUGGESTION broadcast, which either
 * fills lstFriends and creates the adapter or, when empty, sends the user to AddFriendActivity and
 * finishes. Request outcomes come back as MAKE_FRIEND_DONE, MAKE_FRIEND_FAIL and UNFRIEND
 * broadcasts. These update each contact's rel field and the adapter's per-user adding state: 1
 * when a request is sent, 2 on success, 0 on failure or cancel.
 */
package com.zalbetia.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.evriza.R;
import com.zalbetia.adapter.SuggestFriendAdapter;
import com.zalbetia.business.UserManager;
import com.zalbetia.common.Common;
import com.zalbetia.common.Notify;
import com.zalbetia.common.Utils;
import com.zalbetia.database.model.Contact;
import com.zalbetia.gun.popupmenu.AddClearAllPopupWindow;
import com.zalbetia.network.connect.PacketSenderThread;
import com.zalbetia.network.packet.Packet;
import com.zalbetia.network.packet.ServiceType;
import com.zalbetia.service.Notification;
import com.zalbetia.service.NotifyService;
import com.zalbetia.view.dialog.MDialog;

import java.util.List;

import org.json.JSONArray;

public class FriendSuggestActivity extends CusActionbarActivity implements SuggestFriendAdapter.OnAddFriend,
        AddClearAllPopupWindow.ItemPostPopupWindowListener {

    private BroadcastReceiver suggestFriendReceiver, makeFriendReceiver, makeFriendFailReceiver, unfriendReceiver;
    /**
     * Null until the first FRIEND_SUGGESTION broadcast, then replaced wholesale by each reply; it
     * is the list the adapter shows and the one every receiver and menu action searches by user
     * id.
     */
    private List<Contact> lstFriends;
    private ListView lvFriends;
    private ProgressBar prLoading;
    private SuggestFriendAdapter adapter;
    /**
     * Created with the activity, so the delayed reload in clearSuggestion runs on the thread that
     * built it, where touching views is allowed.
     */
    private Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_suggestion_friend);
        initActionbar();
        // Resets the friend-request notification and clears the badge as soon as the screen opens,
        // before any suggestions have loaded.
        NotifyService.notifyNotification(Common.numFriendRequest, 0);
        Notification.clearBadgeNumber();
        lvFriends = (ListView) findViewById(R.id.lv_friends);
        lvFriends.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // The click position is used directly as an index into lstFriends; rows exist only
                // once the adapter is set, so the list is non-null here.
                Contact contact = lstFriends.get(position);
                // Tapping the current user's own entry opens InfoActivity with no extras; any
                // other contact opens FriendInfoActivity with its userId.
                if (contact.getUserId() != Common.userId) {
                    Intent intent = new Intent(FriendSuggestActivity.this, FriendInfoActivity.class);
                    intent.putExtra("userId", contact.getUserId());
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(FriendSuggestActivity.this, InfoActivity.class);
                    startActivity(intent);
                }
            }

        });
        prLoading = (ProgressBar) findViewById(R.id.pr_loading);
        registerReceiver();
        // Receivers are registered before the request goes out, so the FRIEND_SUGGESTION reply
        // cannot arrive before anything is listening for it.
        getSuggestFriends();
    }

    private void initActionbar() {
        ActionBar mActionBar = getSupportActionBar();
        mActionBar.setDisplayShowTitleEnabled(false);
        mActionBar.setDisplayHomeAsUpEnabled(false);
        mActionBar.setDisplayShowHomeEnabled(false);
        mActionBar.setDisplayShowCustomEnabled(true);
        mActionBar.setCustomView(R.layout.actionbar_left);
        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitle.setText(R.string.suggest_friend);
        View btnHome = findViewById(R.id.btn_home);
        btnHome.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }

        });
        // The popup reports its two choices back through onItemPostPopupWindowAddAllClick and
        // onItemPostPopupWindowClearAllClick below.
        final ImageView btnMore = (ImageView) findViewById(R.id.btn_menu_right);
        btnMore.setVisibility(View.VISIBLE);
        btnMore.setImageResource(R.drawable.ic_menu_more);
        btnMore.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                AddClearAllPopupWindow popupWindow = new AddClearAllPopupWindow(FriendSuggestActivity.this,
                        FriendSuggestActivity.this);
                popupWindow.show(btnMore);
            }

        });
    }

    private void getSuggestFriends() {
        Packet packet = new Packet(ServiceType.VIEW_FRIEND_SUGGESTION);
        // Only sends the request; the result comes back later as a FRIEND_SUGGESTION broadcast
        // handled in registerReceiver.
        PacketSenderThread.getInstance().send(packet);
    }

    @Override
    public void onBackPressed() {
        // Receivers are unregistered here, in the empty-result branch and in onDestroy.
        unregisterReceiver();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver();
        super.onDestroy();
    }

    private void registerReceiver() {
        IntentFilter filter = new IntentFilter(Notify.FRIEND_SUGGESTION.getValue());
        suggestFriendReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // The spinner is hidden on every reply, empty or not, and is shown again only by
                // the reload in clearSuggestion.
                prLoading.setVisibility(View.GONE);
                lstFriends = intent.getParcelableArrayListExtra("list_contact");
                // A null or zero-size list both take the else branch; for example, a reply with 3
                // contacts builds an adapter over those 3 rows.
                if (lstFriends != null && lstFriends.size() > 0) {
                    adapter = new SuggestFriendAdapter(FriendSuggestActivity.this, lstFriends);
                    lvFriends.setAdapter(adapter);
                } else {
                    // Unregistering before finish stops further broadcasts from reaching an
                    // activity that is being closed.
                    unregisterReceiver();
                    Utils.reportMessage(FriendSuggestActivity.this, getString(R.string.no_friend_suggest));
                    startActivity(new Intent(FriendSuggestActivity.this, AddFriendActivity.class));
                    finish();
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(suggestFriendReceiver, filter);

        IntentFilter filter1 = new IntentFilter(Notify.MAKE_FRIEND_DONE.getValue());
        makeFriendReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                int userId = intent.getIntExtra("userId", 0);
                // Ignored until the suggestion list has arrived. lstFriends and adapter are
                // assigned only in suggestFriendReceiver.
                if (lstFriends == null || adapter == null) {
                    return;
                }
                // Stops at the first contact whose id matches; notifyDataSetChanged runs even when
                // no contact matched.
                for (int i = 0; i < lstFriends.size(); i++) {
                    Contact contact = lstFriends.get(i);
                    if (contact.getUserId() == userId) {
                        adapter.setAdding(userId, 2);
                        // rel 1 takes the contact out of Add all and Clear all, since both act
                        // only on contacts with rel 0.
                        contact.setRel(1);
                        UserManager.getInstance().addContact(contact);
                        // LOAD_FRIEND tells other listeners to reload friends after the contact
                        // has been stored through UserManager.
                        LocalBroadcastManager.getInstance(FriendSuggestActivity.this).sendBroadcast(
                                new Intent(Notify.LOAD_FRIEND.getValue()));
                        break;
                    }
                }
                adapter.notifyDataSetChanged();
            }

        };
        LocalBroadcastManager.getInstance(this).registerReceiver(makeFriendReceiver, filter1);

        IntentFilter filter2 = new IntentFilter(Notify.MAKE_FRIEND_FAIL.getValue());
        makeFriendFailReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                int userId = intent.getIntExtra("userId", 0);
                if (lstFriends == null || adapter == null) {
                    return;
                }
                for (int i = 0; i < lstFriends.size(); i++) {
                    Contact contact = lstFriends.get(i);
                    if (contact.getUserId() == userId) {
                        // Only the adding state goes back to 0; rel was never changed on send, so
                        // it is still 0 and the contact stays eligible for the bulk actions.
                        adapter.setAdding(userId, 0);
                        break;
                    }
                }
                adapter.notifyDataSetChanged();
            }

        };
        LocalBroadcastManager.getInstance(this).registerReceiver(makeFriendFailReceiver, filter2);

        IntentFilter filter3 = new IntentFilter(Notify.UNFRIEND.getValue());
        unfriendReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent data) {
                // Every extra defaults to -1, so a broadcast missing result_code or type fails the
                // check below and is ignored.
                int r = data.getIntExtra("result_code", -1);
                int type = data.getIntExtra("type", -1);
                final int userId = data.getIntExtra("userId", -1);
                if (lstFriends == null || adapter == null) {
                    return;
                }
                // Type 1 is the value onCancelRequest passes to Utils.unFriend, so this branch
                // handles the outcome of a cancelled request.
                if (r == 1 && type == 1) {
                    for (int i = 0; i < lstFriends.size(); i++) {
                        Contact contact = lstFriends.get(i);
                        if (contact.getUserId() == userId) {
                            adapter.setAdding(userId, 0);
                            // Setting rel back to 0 makes the contact eligible again for Add all
                            // and Clear all.
                            contact.setRel(0);
                            UserManager.getInstance().addContact(contact);
                            LocalBroadcastManager.getInstance(FriendSuggestActivity.this).sendBroadcast(
                                    new Intent(Notify.LOAD_FRIEND.getValue()));
                            break;
                        }
                    }

                    adapter.notifyDataSetChanged();
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(unfriendReceiver, filter3);
    }

    private void unregisterReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(suggestFriendReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(makeFriendReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(makeFriendFailReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(unfriendReceiver);
    }

    /**
     * Requires a non-null adapter; both callers run only after a non-empty suggestion list has
     * created one.
     */
    private void addFriend(int userId, String username) {
        adapter.notifyDataSetChanged();
        // State 1 marks the request as sent; it becomes 2 on MAKE_FRIEND_DONE or 0 on
        // MAKE_FRIEND_FAIL.
        adapter.setAdding(userId, 1);
        Packet packet = new Packet(ServiceType.MAKE_FRIEND);
        packet.setField("to", userId);
        packet.setField("toUsername", username);
        packet.setField("content", "");
        PacketSenderThread.getInstance().send(packet);
    }

    @Override
    public void onAddFriend(int userId, String username) {
        addFriend(userId, username);
    }

    @Override
    public void onCancelRequest(int userId) {
        adapter.notifyDataSetChanged();
        // No adding state is changed here; the row resets only when an UNFRIEND broadcast with
        // result_code 1 and type 1 arrives.
        Utils.unFriend(userId, 1);
    }

    private void clearSuggestion() {
        // With no suggestions loaded nothing happens, so no dialog is shown and no packet is sent.
        if (lstFriends != null && lstFriends.size() > 0) {
            showProgressDialog(R.string.loading);
            JSONArray deleteList = new JSONArray();
            // Only contacts with rel 0 are deleted; for contacts with rel 0, 1, 0 the list holds
            // the first and third suggestId. If none qualify, an empty array is still sent.
            for (int i = 0; i < lstFriends.size(); i++) {
                if (lstFriends.get(i).getRel() == 0) {
                    deleteList.put(lstFriends.get(i).getSuggestId());
                }
            }
            Packet packet = new Packet(ServiceType.DELETE_FRIEND_SUGGESTION);
            packet.setField("list", deleteList);
            PacketSenderThread.getInstance().send(packet);
            // The reload runs on a fixed 500 ms timer, not on a reply to the delete packet.
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    dismissProgressDialog();
                    // The list is emptied and the spinner shown until the next FRIEND_SUGGESTION
                    // reply replaces lstFriends and the adapter.
                    lstFriends.clear();
                    adapter.notifyDataSetChanged();
                    prLoading.setVisibility(View.VISIBLE);
                    getSuggestFriends();
                }
            }, 500);
        }
    }

    @Override
    public void onItemPostPopupWindowAddAllClick() {
        if (lstFriends != null && lstFriends.size() > 0) {

            for (int i = 0; i < lstFriends.size(); i++) {
                Contact contact = lstFriends.get(i);
                if (contact.getRel() == 0) {
                    // Bulk requests send an empty username; each call also sets that contact's
                    // adding state to 1.
                    addFriend(contact.getUserId(), "");
                }
            }
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemPostPopupWindowClearAllClick() {
        MDialog dialog = new MDialog(this, this.getString(R.string.warning));
        dialog.setContent(this.getString(R.string.delete_friend_suggestion));
        // A null listener on the negative button leaves the list untouched; only the positive
        // button calls clearSuggestion.
        dialog.setNegative(this.getString(R.string.cancel), null);
        dialog.setPositive(this.getString(R.string.ok), new MDialog.BtnDialogListener() {

            @Override
            public void onClick() {
                clearSuggestion();
            }
        });
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

}
