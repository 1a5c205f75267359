/*
 * Collects a recipient, a text and a future moment, checks them, and sends a schedule request to
 * the server. The server's answer does not come back from the send call; it arrives later as a
 * local broadcast. mCalendar holds the chosen moment for every step: the pickers edit it,
 * showDateTime renders it, the request sends it in seconds and saveScheduleMessage stores it. On
 * success the receiver saves the message and its conversation through Common.messageDb, announces
 * UPDATE_CONVERSATION and closes the screen. On failure it only reports an error, and the form
 * stays open for another try.
 */
package com.zalbetia.activity;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import com.actionbarsherlock.app.ActionBar;
import com.evriza.R;
import com.zalbetia.activity.more.ChooseOneContactActivity;
import com.zalbetia.common.Common;
import com.zalbetia.common.Constant;
import com.zalbetia.common.DateTimeUtils;
import com.zalbetia.common.Notify;
import com.zalbetia.common.Utils;
import com.zalbetia.database.model.Contact;
import com.zalbetia.database.model.Conversation;
import com.zalbetia.database.model.IMMessage;
import com.zalbetia.network.connect.PacketSenderThread;
import com.zalbetia.network.packet.Packet;
import com.zalbetia.network.packet.ServiceType;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Writes a text message for one friend to be sent by the server at a chosen time. When the
 * server accepts it, a local copy in the scheduled state (5) joins the chat and RESULT_OK tells
 * ScheduleMessageActivity to reload.
 */
public class AddScheduleMessageActivity extends CusActionbarActivity {

	/**
	 * Request code for the contact chooser, matched again in onActivityResult.
	 */
	private static final int ACTION_CHOOSE_CONTACT = 1;

	private TextView tvContact;
	private TextView tvDate;
	private TextView tvTime;
	private EditText etMessage;
	/**
	 * Null until a contact is chosen; addScheduleMessage refuses to send while it is null, and
	 * saveScheduleMessage reads it again once the reply arrives.
	 */
	private Contact mContact;
	/**
	 * The pickers change only their own fields, so picking a date keeps the chosen hour and
	 * minute, and picking a time keeps the chosen date.
	 */
	private Calendar mCalendar = Calendar.getInstance();
	/**
	 * Captured at send time, so the stored copy matches what was sent even if the text box is
	 * edited while the reply is pending.
	 */
	private String mText;
	private BroadcastReceiver addScheduleReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_schedule_message);
		initActionbar();

		tvContact = (TextView) findViewById(R.id.tv_contact);
		tvDate = (TextView) findViewById(R.id.tv_date);
		tvTime = (TextView) findViewById(R.id.tv_time);
		etMessage = (EditText) findViewById(R.id.et_message);
		findViewById(R.id.v_contact).setOnClickListener(this);
		tvDate.setOnClickListener(this);
		tvTime.setOnClickListener(this);
		findViewById(R.id.btn_send).setOnClickListener(this);

		// Starts one hour ahead, on the minute.
		mCalendar.add(Calendar.HOUR_OF_DAY, 1);
		// Example: 14:37:52.318 becomes 15:37:52.318 after the add, then 15:37:00.000 here, so the
		// sent and stored time equals the minute on screen.
		mCalendar.set(Calendar.SECOND, 0);
		mCalendar.set(Calendar.MILLISECOND, 0);
		showDateTime();

		// Registered before any request can be sent, so no reply is missed.
		registerReceiver();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// After this a late reply is no longer handled.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(addScheduleReceiver);
	}

	private void initActionbar() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(R.layout.actionbar_left);

		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText(R.string.schedule_message);
		findViewById(R.id.btn_home).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	private void showDateTime() {
		// Both labels are formatted from the same calendar, so they always agree with what will be
		// sent.
		tvDate.setText(new SimpleDateFormat("dd/MM/yyyy").format(mCalendar.getTime()));
		tvTime.setText(new SimpleDateFormat("HH:mm").format(mCalendar.getTime()));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.v_contact:
			startActivityForResult(new Intent(this, ChooseOneContactActivity.class),
					ACTION_CHOOSE_CONTACT);
			break;
		case R.id.tv_date:
			new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					// Calendar.set(year, month, day) leaves hour and minute alone, and the
					// picker's month is zero-based like Calendar.MONTH, so it passes straight
					// through.
					mCalendar.set(year, monthOfYear, dayOfMonth);
					showDateTime();
				}
			}, mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH),
					mCalendar.get(Calendar.DAY_OF_MONTH)).show();
			break;
		case R.id.tv_time:
			new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {

				@Override
				public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
					mCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
					mCalendar.set(Calendar.MINUTE, minute);
					showDateTime();
				}
			}, mCalendar.get(Calendar.HOUR_OF_DAY), mCalendar.get(Calendar.MINUTE), true).show();
			break;
		case R.id.btn_send:
			addScheduleMessage();
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled chooser leaves any earlier contact in place.
		if (resultCode == RESULT_OK && requestCode == ACTION_CHOOSE_CONTACT) {
			mContact = data.getParcelableExtra("contact");
			// The alias wins when it is non-empty, otherwise the full name is used;
			// saveScheduleMessage applies the same rule when naming a new conversation.
			String name = mContact.getAliasName();
			if (name == null || name.length() == 0) {
				name = mContact.getFullName();
			}
			tvContact.setText(name);
		}
	}

	/**
	 * Request fields: "to" user id, "msg" text, "time" in seconds. The reply comes back as
	 * ADD_SCHEDULE_MESSAGE.
	 */
	private void addScheduleMessage() {
		// The checks run in this order: contact, text, time, network. The first one that fails
		// shows its message and nothing is sent.
		mText = etMessage.getText().toString().trim();
		if (mContact == null) {
			Utils.reportMessage(this, getString(R.string.no_selected_contact));
		} else if (mText.length() == 0) {
			Utils.reportMessage(this, getString(R.string.schedule_msg_empty));
		} else if (mCalendar.getTimeInMillis() <= System.currentTimeMillis()) {
			Utils.reportMessage(this, getString(R.string.schedule_time_passed));
		} else if (!Utils.checkNetwork(this)) {
			Utils.reportMessage(this, getString(R.string.no_connection));
		} else {
			// The dialog stays up until the broadcast receiver dismisses it.
			showProgressDialog(R.string.loading);
			Packet packet = new Packet(ServiceType.SCHEDULE_MESSAGE_ADD);
			packet.setField("to", mContact.getUserId());
			packet.setField("msg", mText);
			// Because seconds and milliseconds were zeroed, this division is exact, for example
			// 1700000040000 ms is sent as 1700000040.
			packet.setField("time", mCalendar.getTimeInMillis() / 1000);
			PacketSenderThread.getInstance().send(packet);
		}
	}

	private void registerReceiver() {
		addScheduleReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				dismissProgressDialog();
				// Only 1 counts as accepted; any other value, or a missing extra read as 0, is
				// treated as failure.
				if (intent.getIntExtra("result_code", 0) == 1) {
					saveScheduleMessage(intent.getIntExtra("message_id", 0));
					// The result is set before finish so the caller receives it.
					AddScheduleMessageActivity.this.setResult(RESULT_OK);
					finish();
				} else {
					Utils.reportMessage(AddScheduleMessageActivity.this,
							getString(R.string.add_schedule_msg_fail));
				}
			}
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(addScheduleReceiver,
				new IntentFilter(Notify.ADD_SCHEDULE_MESSAGE.getValue()));
	}

	/**
	 * Keeps the scheduled message in the chat with the server's id, so the later sent report and
	 * a delete from the schedule list find it.
	 */
	private void saveScheduleMessage(int msgId) {
		int toUserId = mContact.getUserId();
		Date date = mCalendar.getTime();
		// A compact year-to-second string, used both as the message time and as the conversation's
		// datetime.
		String strTime = new SimpleDateFormat("yyyyMMddHHmmss").format(date);
		IMMessage message = new IMMessage(Common.userId, toUserId, mText, strTime, 1, 1);
		// The server's id, read as 0 if the reply lacked it.
		message.setMsgId(msgId);
		message.setState(Constant.MESSAGE_SCHEDULE);
		message.setIsRead(1);
		// The raw milliseconds are kept next to the display string built on the next line.
		message.setScheduleTime(date.getTime());
		message.setStrScheduleTime(new SimpleDateFormat("dd/MM/yyyy HH:mm").format(date));
		message.setShortDate(DateTimeUtils.getTime(date));
		message.setGroupFromId(Common.userId);

		// An existing conversation with this contact is reused, so the message joins that chat.
		// Only a new conversation takes its name and avatar from the contact.
		Conversation conversation = Common.messageDb.getConversationByUserId(toUserId);
		boolean isUpdate = conversation != null;
		if (!isUpdate) {
			conversation = new Conversation();
			String name = mContact.getAliasName();
			if (name == null || name.length() == 0) {
				name = mContact.getFullName();
			}
			conversation.setName(name);
			conversation.setAvatar(mContact.getAvatar());
		}
		// These fields are set on both paths, so the conversation list shows this message as the
		// latest one, in the scheduled state.
		conversation.setUserId(toUserId);
		conversation.setText(mText);
		conversation.setDatetime(strTime);
		conversation.setType(1);
		conversation.setChatType(1);
		conversation.setMsgId(msgId);
		conversation.setMsgType(1);
		conversation.setShortDate(Utils.getConversationTime(strTime, this));
		conversation.setState(Constant.MESSAGE_SCHEDULE);
		int conversationId;
		// An update keeps the stored id, while a new conversation takes the id that
		// saveConversation returns; either way the message needs the id before it is inserted.
		if (isUpdate) {
			conversationId = conversation.getId();
			Common.messageDb.updateConversation(conversation);
		} else {
			conversationId = Common.messageDb.saveConversation(conversation);
		}
		message.setConversationId(conversationId);
		// The insert comes last, once the conversation id is known, and the returned row id is
		// kept on the object.
		message.setId(Common.messageDb.insertMessage(message));

		// Tells any open chat list to reload.
		LocalBroadcastManager.getInstance(this).sendBroadcast(
				new Intent(Notify.UPDATE_CONVERSATION.getValue()));
	}
}
