/*
 * Shows the incoming-call screen for one caller and takes the call from ringing to ended. onCreate
 * reads the caller id, call id and relay address from the intent extras. It starts the ringtone,
 * vibration and a pulsing animation, logs the call as a message and conversation row, and
 * publishes a CallInfo in CallUtils with isInCall set. The call then ends along one of four paths:
 * the end button after answering, the reject button, a status-700 broadcast, or the 60-second
 * timeout task. Each path stops the sounds, records the call through updateCall where isInCall
 * allows, clears Common.isCalling and finishes the screen 1.5 seconds later.
 */
package com.zalbetia.activity.solo;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.evriza.R;
import com.zalbetia.activity.HomeActivity;
import com.zalbetia.business.UserManager;
import com.zalbetia.common.CallBack;
import com.zalbetia.common.Common;
import com.zalbetia.common.DateTimeUtils;
import com.zalbetia.common.Notify;
import com.zalbetia.common.OnOneClickListener;
import com.zalbetia.common.Utils;
import com.zalbetia.database.model.Contact;
import com.zalbetia.database.model.Conversation;
import com.zalbetia.database.model.IMMessage;
import com.zalbetia.network.connect.PacketSenderThread;
import com.zalbetia.network.packet.Packet;
import com.zalbetia.network.packet.ServiceType;
import com.zalbetia.service.NotifyService;
import com.zalbetia.view.TickerTextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import vn.obberex.voip.CallInfo;
import vn.obberex.voip.CallUtils;

/**
 * Implements SensorEventListener so the proximity sensor can blank the screen once the call is
 * answered; the CallBack methods are empty.
 */
public class CallToActivity extends Activity implements SensorEventListener, CallBack {

	private int mUserId;
	/**
	 * Call id from the extras, echoed in each CALL_STATUS_CHANGE packet sent back.
	 */
	private int callId;
	/**
	 * Call-log row inserted by haveReceiveCall and rewritten by updateCall; it must exist before
	 * any end path runs.
	 */
	private IMMessage mMessage;
	private MediaPlayer ringtonePlayer;
	private MediaPlayer endcallPlayer;
	private TextView tvStatus;
	private ImageView btnEndcall;
	private TickerTextView tvSignature;
	/**
	 * Created with the activity on the main thread, so every Runnable posted to it touches views
	 * on the UI thread.
	 */
	private Handler handler = new Handler();
	/**
	 * timerTask refreshes the elapsed time after answering; timeoutTimerTask watches for an
	 * unanswered call.
	 */
	private TimerTask timerTask, timeoutTimerTask;
	/**
	 * timer exists only after the answer button is tapped, which is why every use of it is
	 * null-checked.
	 */
	private Timer timer, timeoutTimer;
	private AudioManager audioManager;
	private BroadcastReceiver changeStatusReceiver;
	private ImageView btnReject, btnMute, btnSpeaker;
	private View vCircleCallLoading1, vCircleCallLoading2, vCircleCallLoading3;
	private String relayServer = "", signature;
	private int port;
	private SensorManager mSensorManager; 
    private Sensor mProximity;
	private MyOneClickListener myOneClickListener = new MyOneClickListener();
	private View vBlack, vBottom;
	
	/**
	 * Toggled by the speaker and mute buttons; each tap flips the flag and sets AudioManager to
	 * match.
	 */
	private boolean isSpeaker = false, isMute = false;
	private Conversation mConversation;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_call_to);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		CallFromActivity.turnOnScreen(this);
		
		// Cleared again on each end path below, including the unknown-caller exit.
		Common.isCalling = true;
		
		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        mProximity = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        
		// Captured as final so the timeout task can measure how long the call has been ringing.
		final long startCalltime = System.currentTimeMillis();
		timeoutTimer = new Timer();
		timeoutTimerTask = new TimerTask() {
			@Override
			public void run() {
				// Fires once more than 60000 ms have passed and the status is still below 200,
				// which the answer button sets. Example: with one check per second, the check at
				// about 61 s sees 61000 > 60000 and ends the call.
				if((System.currentTimeMillis() - startCalltime > 60000) && CallUtils.callInfo != null && CallUtils.callInfo.getCurrentStatus() < 200){
					Common.vibrator.cancel();
					if (ringtonePlayer != null && ringtonePlayer.isPlaying()) {
						ringtonePlayer.stop();;
					}
					if (endcallPlayer != null && !endcallPlayer.isPlaying()) {
						endcallPlayer.start();
					}
					
					// TimerTask runs on the Timer's own thread, so database and view work is
					// handed to the main-thread handler.
					handler.post(new Runnable() {
						@Override
						public void run() {
							// Unread and state 6 make updateCall store the missed-call text and
							// refresh the conversation's unread count.
							mMessage.setIsRead(0);
							mMessage.setState(6);
							updateCall(mMessage, 0);
							vBottom.setVisibility(View.GONE);
							tvStatus.setText(R.string.call_time_out);
							// The 1500 ms delay leaves the end tone audible and the timeout
							// message visible before the screen closes.
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (endcallPlayer != null && endcallPlayer.isPlaying()) {
										endcallPlayer.stop();
									}
									
									CallUtils.isInCall = false;
									reset();
									Common.isCalling = false;
									// When Common.isAlive is false, HomeActivity is started first;
									// both branches then unregister the receiver and finish.
									if(!Common.isAlive){
										startActivity(new Intent(CallToActivity.this, HomeActivity.class));
										unRegisterReceiver();
										finish();
									} else {
										unRegisterReceiver();
										finish();
									}
									
								}
							}, 1500);
						}
					});
					
					// Cancelling from inside the task stops later checks, so the timeout path runs
					// at most once.
					timeoutTimer.cancel();
				}
			}
		};
		
		// First check runs at once, then every 1000 ms.
		timeoutTimer.schedule(timeoutTimerTask, 0, 1000);
		
		ImageView imAvatar = (ImageView) findViewById(R.id.im_avatar);
		TextView tvName = (TextView) findViewById(R.id.tv_name);
		
		tvStatus = (TextView) findViewById(R.id.tv_status);
		
		btnReject = (ImageButton) findViewById(R.id.btn_reject);
		btnReject.setOnClickListener(myOneClickListener);
		
		btnSpeaker = (ImageView) findViewById(R.id.btn_speaker);
		btnSpeaker.setOnClickListener(myOneClickListener);
		
		btnMute = (ImageView) findViewById(R.id.btn_mute);
		btnMute.setOnClickListener(myOneClickListener);
		
		View btnAnswer = findViewById(R.id.btn_answer);
		btnAnswer.setOnClickListener(myOneClickListener);
		
		vBlack = findViewById(R.id.v_black);
		vBottom = findViewById(R.id.v_bottom);
		
		// Without extras the ids stay 0 and the relay fields keep their defaults, so the contact
		// lookup below runs with user id 0.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mUserId = extras.getInt("userId");
			callId = extras.getInt("call_id");
			relayServer = extras.getString("relayServer");
			port = extras.getInt("relayServerPort");
			signature = extras.getString("call_signature");
		}
		
		// Looks in the UserManager cache first and falls back to the message database.
		Contact contact = UserManager.getInstance().getContactByUserId(mUserId, false);
		if (contact == null) {
			contact = Common.messageDb.getContactByUserId(mUserId);
		}
		if (contact != null) {
			String name = contact.getAliasName();
			// An alias that is null or empty falls back to the contact's full name.
			if (name == null || name.length() == 0) {
				name = contact.getFullName();
			}
			tvName.setText(name);
			Utils.loadAvatar(getBaseContext(), contact, imAvatar, true);
		} else {
			// Nothing rings for an unknown caller: the timer stops and the next call can ring.
			timeoutTimer.cancel();
			Common.isCalling = false;
			this.finish();
			return;
		}

		tvSignature = (TickerTextView) findViewById(R.id.tv_signature);
		if(signature != null){
			// The ticker starts scrolling after 500 ms rather than during layout.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					tvSignature.setText(signature);
					tvSignature.startScroll();
				}
			}, 500);
		}
		
		btnEndcall = (ImageButton) findViewById(R.id.btn_end);
		btnEndcall.setOnClickListener(myOneClickListener);
		
		// Get AudioManager to handle the ringtone
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// The ringtone is created only in normal ringer mode; in silent or vibrate mode
		// ringtonePlayer stays null, hence the null checks wherever it is stopped.
		if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
			ringtonePlayer = MediaPlayer.create(this, R.raw.incoming_call_ring3);
			ringtonePlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			ringtonePlayer.setLooping(true);
			ringtonePlayer.start();
		}

		// Start ring vibration
		long[] pattern = new long[3];
		// Pattern is 0 ms wait, 2000 ms vibrate, 1000 ms pause; repeat index 0 loops it until
		// vibrator.cancel().
		pattern[0] = 0;
		pattern[1] = 2000;
		pattern[2] = 1000;
		Common.vibrator.vibrate(pattern, 0);

		// Prepared now so each end path can start the end tone without delay.
		endcallPlayer = MediaPlayer.create(this, R.raw.call_ended);
		endcallPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		
		vCircleCallLoading1 = findViewById(R.id.im_circle_call_load_1);
		vCircleCallLoading2 = findViewById(R.id.im_circle_call_load_2);
		vCircleCallLoading3 = findViewById(R.id.im_circle_call_load_3);
		// Each circle is hidden and then shown with the same animation at offsets of 0, 800 and
		// 1600 ms.
		runLoadCall();
		
		// Must run before any end path, because updateCall reads mMessage and mConversation.
		haveReceiveCall();
		
		CallInfo callInfo = new CallInfo();
		callInfo.setCallId(callId);
		callInfo.setUserId(mUserId);
		// Call username is the fixed prefix followed by the numeric user id.
		callInfo.setCallUsername("username__" + mUserId);
		callInfo.setRelayIp(relayServer);
		callInfo.setRelayPort(port);
		
		CallUtils.callInfo = callInfo;
		// updateCall clears this flag, so the later isInCall checks keep the call from being
		// recorded twice.
		CallUtils.isInCall = true;
		
		registerBroadcastReceiver();
	}
	
	@Override
	protected void onPause() {
		// purge only drops cancelled tasks from the timers' queues; running timers keep firing
		// while paused.
		super.onPause();
		if (timer != null) {
			timer.purge();
		}
		if (timeoutTimer != null) {
			timeoutTimer.purge();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Also reached after an end path has already unregistered the receiver.
		unRegisterReceiver();
		// Releasing frees each player's native resources; nulling it makes any later null check
		// skip it.
		if (ringtonePlayer != null) {
			ringtonePlayer.release();
			ringtonePlayer = null;
		}
		if (endcallPlayer != null) {
			endcallPlayer.release();
			endcallPlayer = null;
		}
	}
	
	private void runLoadCall(){
		vCircleCallLoading1.setVisibility(View.GONE);
		vCircleCallLoading2.setVisibility(View.GONE);
		vCircleCallLoading3.setVisibility(View.GONE);
		
		// Delays are posted on each view, so they run on the UI thread.
		vCircleCallLoading1.postDelayed(new Runnable() {
			@Override
			public void run() {
				vCircleCallLoading1.setVisibility(View.VISIBLE);
				Animation zoomIn = AnimationUtils.loadAnimation(CallToActivity.this, R.anim.call_loading);
				vCircleCallLoading1.startAnimation(zoomIn);
			}
		}, 0);
		
		vCircleCallLoading2.postDelayed(new Runnable() {
			@Override
			public void run() {
				vCircleCallLoading2.setVisibility(View.VISIBLE);
				Animation zoomIn = AnimationUtils.loadAnimation(CallToActivity.this, R.anim.call_loading);
				vCircleCallLoading2.startAnimation(zoomIn);
			}
		}, 800);
		
		vCircleCallLoading3.postDelayed(new Runnable() {
			@Override
			public void run() {
				vCircleCallLoading3.setVisibility(View.VISIBLE);
				Animation zoomIn = AnimationUtils.loadAnimation(CallToActivity.this, R.anim.call_loading);
				vCircleCallLoading3.startAnimation(zoomIn);
			}
		}, 1600);
	}

	@Override
	public void onBackPressed() {
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consuming HOME and MENU keeps these keys from reaching the default handling while
		// ringing or talking.
		if (keyCode == KeyEvent.KEYCODE_HOME || keyCode == KeyEvent.KEYCODE_MENU) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private void registerBroadcastReceiver() {
		IntentFilter filter = new IntentFilter(Notify.CHANGE_CALL_STATUS.getValue());
		// Handles CHANGE_CALL_STATUS only when the userId matches this caller and the status is
		// 700; all else is ignored.
		changeStatusReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Bundle extras = intent.getExtras();
				if (extras != null) {
					int receiverId = extras.getInt("userId");
					int status = extras.getInt("status");
					if (receiverId == mUserId) {
						switch (status) {
						case 700:
							// Stops proximity blanking, which is registered only after answering.
							mSensorManager.unregisterListener(CallToActivity.this);
							if (CallUtils.isInCall) {
								long duration = 0;
								// The start time is set only on answer, so an unanswered call
								// keeps a duration of 0.
								if (CallUtils.callInfo != null && CallUtils.callInfo.getCallStartTime() > 0) {
									duration = System.currentTimeMillis() - CallUtils.callInfo.getCallStartTime();
								}
								// Zero duration is logged as a missed, unread call; an answered
								// call keeps its duration text.
								if(duration == 0){
									mMessage.setIsRead(0);
									mMessage.setState(6);
									mMessage.setText(getString(R.string.miss_call));
								}
								updateCall(mMessage, duration);
							}
							
							Common.vibrator.cancel();
							if (ringtonePlayer != null && ringtonePlayer.isPlaying()) {
								ringtonePlayer.stop();;
							}
							if (endcallPlayer != null && !endcallPlayer.isPlaying()) {
								endcallPlayer.start();
							}
							
							// Both timers stop so neither the elapsed-time display nor the timeout
							// task runs during the closing delay.
							if (timer != null) {
								timer.cancel();
							}
							if (timeoutTimer != null) {
								timeoutTimer.cancel();
							}
		
							tvStatus.setText(R.string.call_ended);
							// Disabling the end button stops a tap during the 1.5 s delay from
							// sending another status packet.
							btnEndcall.setEnabled(false);
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									CallUtils.isInCall = false;
									if (endcallPlayer != null && endcallPlayer.isPlaying()) {
										endcallPlayer.stop();
									}
									
									reset();
									Common.isCalling = false;
									if(!Common.isAlive){
										startActivity(new Intent(CallToActivity.this, HomeActivity.class));
										unRegisterReceiver();
										finish();
									} else {
										unRegisterReceiver();
										finish();
									}
									
								}
							}, 1500);
							break;
						default:
							break;
						}
					}
				}
			}
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(changeStatusReceiver, filter);
	}
	
	/**
	 * Inserts the call message and creates or updates the caller's conversation, returning the new
	 * message row id.
	 */
	private int haveReceiveCall() {
		// Timestamp is the 14-digit local time string stored on both the message and the
		// conversation.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		Date date = new Date();
		String strTime = dateFormat.format(date);

		// The message starts as read with text "00:00"; missed-call paths later mark it unread.
		mMessage = new IMMessage(mUserId, Common.userId, "00:00", strTime, 16, 1);
		mMessage.setIsRead(1);
		mMessage.setShortDate(DateTimeUtils.getTime(date));
		// The shared Common.messageId counter is incremented first, so the message takes the next
		// id.
		mMessage.setMsgId(++Common.messageId);
		int row = Common.messageDb.insertMessage(mMessage);// insert into database
		mMessage.setId(row);
		
		mConversation = Common.messageDb.getConversationByUserId(mUserId);
		boolean isExist = true;
		// With no stored conversation a new one is built; isExist then chooses update or save, and
		// the saved id is kept for later updates.
		if(mConversation == null) {
			isExist = false;
			mConversation=new Conversation();
		}
		
		mConversation.setUserId(mUserId);
		mConversation.setText(getString(R.string.call_message));
		mConversation.setDatetime(strTime);
		mConversation.setMsgId(mMessage.getMsgId());
		mConversation.setMsgType(2);
		mConversation.setType(16);
		mConversation.setChatType(1);
		
		if (Common.context != null) {
			mConversation.setShortDate(Utils.getConversationTime(strTime, Common.context));
		}

		Contact contact = UserManager.getInstance().getContactByUserId(mUserId, false);
		if (contact == null) {
			contact = Common.messageDb.getContactByUserId(mUserId);
		}
		if (contact != null) {
			String name = contact.getAliasName();
			if (name == null || name.length() == 0) {
				name = contact.getFullName();
			}
			mConversation.setName(name);
			mConversation.setAvatar(contact.getAvatarSmall());
		}
		
		if(isExist)
			Common.messageDb.updateConversation(mConversation);
		else
			mConversation.setId(Common.messageDb.saveConversation(mConversation));

		return row;
	}

	/**
	 * Clears isInCall first, then writes either the missed-call text (state 6) or the duration
	 * formatted by Utils.getCallTime.
	 */
	private synchronized void updateCall(IMMessage imMessage, long duration) {
		CallUtils.isInCall = false;
		
		// state 6 marks a missed call
		if(imMessage.getState() == 6) {
			imMessage.setText(getString(R.string.miss_call));
		} else {
			imMessage.setText(Utils.getCallTime(duration));
		}
		Common.messageDb.updateCall(imMessage);
		
		// Only an unread (missed) call recounts the caller's unread messages from the database and
		// marks the conversation as missed.
		if(imMessage.getIsRead() == 0) {
			mConversation.setTotalUnread(Common.messageDb.getTotalUnreadByUserId(mUserId));
			mConversation.setState(6);
			mConversation.setText(getString(R.string.miss_call));
			Common.messageDb.updateConversation(mConversation);
		}
		
		// Runs for every recorded call, missed or not.
		NotifyService.notifyHaveCall(imMessage);
	}
		
	private void unRegisterReceiver() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(changeStatusReceiver);
	}
	
	/**
	 * Speakerphone and microphone mute are AudioManager settings, so they are switched back off
	 * and the speaker button icon reset before the screen closes.
	 */
	private void reset() {
		audioManager.setSpeakerphoneOn(false);
		audioManager.setMicrophoneMute(false);
		btnSpeaker.setImageResource(R.drawable.ic_speaker_n);
	}
	
	private class MyOneClickListener extends OnOneClickListener{

		@Override
		public void onOneClick(View v) {
			// Dispatches on the tapped view's id; the answer, end, reject, mute and speaker
			// buttons share this one listener.
			switch (v.getId()) {
			case R.id.btn_end: {
				mSensorManager.unregisterListener(CallToActivity.this); 
				
				int answered = 0;
				long duration = 0;
				// answered is 1 only when the status is 200; the voice call is then stopped and
				// the status moved to 700.
				if (CallUtils.callInfo != null && CallUtils.callInfo.getCurrentStatus() == 200) {
					answered = 1;
					CallUtils.stopVoiceCall();
					CallUtils.callInfo.setCurrentStatus(700);
				}

				if (CallUtils.isInCall) {
					if (CallUtils.callInfo != null && CallUtils.callInfo.getCallStartTime() > 0) {
						// Example: a call started 65400 ms ago gives duration 65400, which the
						// packet sends as 65.4 seconds.
						duration = System.currentTimeMillis() - CallUtils.callInfo.getCallStartTime();
					}
					updateCall(mMessage, duration);
				}
				
				Packet packet = new Packet(ServiceType.CALL_STATUS_CHANGE);
				packet.setField("to", mUserId);
				packet.setField("callId", callId);
				packet.setField("status", 700);
				packet.setField("answered", answered);
				packet.setField("duration", duration / 1000f);
				PacketSenderThread.getInstance().send(packet);

				// timeoutTimer is not cancelled here; answering has already cancelled it.
				if (timer != null) {
					timer.cancel();
				}

				tvStatus.setText(R.string.call_ended);
				btnEndcall.setEnabled(false);
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						reset();
						Common.isCalling = false;
						if(!Common.isAlive){
							startActivity(new Intent(CallToActivity.this, HomeActivity.class));
							unRegisterReceiver();
							finish();
						} else {
							unRegisterReceiver();
							finish();
						}
						
					}
				}, 1500);
				break;
			}
			case R.id.btn_mute: {
				isMute = !isMute;
				if(isMute) {
					audioManager.setMicrophoneMute(true);
					btnMute.setImageResource(R.drawable.ic_mute_s);
				} else {
					audioManager.setMicrophoneMute(false);
					btnMute.setImageResource(R.drawable.ic_mute_n);
				}
				
				break;
			}
			case R.id.btn_speaker: {
				isSpeaker = !isSpeaker;
				if(isSpeaker) {
					audioManager.setSpeakerphoneOn(true);
					btnSpeaker.setImageResource(R.drawable.ic_speaker_s);
				} else {
					audioManager.setSpeakerphoneOn(false);
					btnSpeaker.setImageResource(R.drawable.ic_speaker_n);
				}
				
				break;
			}
			case R.id.btn_answer: {
				// Proximity blanking starts only once the call is answered.
				mSensorManager.registerListener(CallToActivity.this, mProximity, SensorManager.SENSOR_DELAY_NORMAL);
				Common.vibrator.cancel();
				// Cancelling the timeout keeps an answered call from ending at 60 s; status 200
				// would also fail its check.
				if(timeoutTimer != null){
					timeoutTimer.cancel();
				}
				
				Packet packet = new Packet(ServiceType.CALL_STATUS_CHANGE);
				packet.setField("to", mUserId);
				packet.setField("callId", callId);
				packet.setField("status", 200);
				packet.setField("codec", CallUtils.selectedCodec);
				PacketSenderThread.getInstance().send(packet);

				// Status 200 and the start time are what the end paths use to detect an answered
				// call and compute its duration.
				CallUtils.callInfo.setCurrentStatus(200);
				CallUtils.callInfo.setCallStartTime(System.currentTimeMillis());

				if (ringtonePlayer != null && ringtonePlayer.isPlaying()) {
					ringtonePlayer.stop();;
				}

				vBottom.setVisibility(View.GONE);
				
				btnEndcall.setVisibility(View.VISIBLE);

				tvSignature.setVisibility(View.GONE);
				
				// Each second the elapsed time since the start is formatted and shown on the UI
				// thread.
				timer = new Timer();
				timerTask = new TimerTask() {
					@Override
					public void run() {
						handler.post(new Runnable() {
							@Override
							public void run() {
								if (CallUtils.callInfo != null) {
									tvStatus.setText(Utils.getCallTime(System.currentTimeMillis(), CallUtils.callInfo.getCallStartTime()));
								}
							}
						});

					}
				};
				timer.schedule(timerTask, 0, 1000);

				break;
			}
			
			case R.id.btn_reject: {
				if(CallUtils.callInfo != null){
					// Status 603 is the value set locally and sent in the reject packet.
					CallUtils.callInfo.setCurrentStatus(603);
				}
				
				if (CallUtils.isInCall) {
					// mMessage is not set to state 6 here, so updateCall stores
					// Utils.getCallTime(0) and leaves the unread count untouched.
					updateCall(mMessage, 0);
				}
				
				if(timeoutTimer != null){
					timeoutTimer.cancel();
				}
				
				Packet packet = new Packet(ServiceType.CALL_STATUS_CHANGE);
				packet.setField("to", mUserId);
				packet.setField("callId", callId);
				packet.setField("status", 603);
				packet.setField("answered", 0);
				packet.setField("p2p", 0);
				packet.setField("duration", 0);
				PacketSenderThread.getInstance().send(packet);
				
				Common.vibrator.cancel();
				if (ringtonePlayer != null && ringtonePlayer.isPlaying()) {
					ringtonePlayer.stop();;
				}
				if (endcallPlayer != null && !endcallPlayer.isPlaying()) {
					endcallPlayer.start();
				}
				
				tvStatus.setText(R.string.call_ended);
				// Disabling reject stops a second tap during the 1.5 s closing delay.
				btnReject.setEnabled(false);
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						reset();
						Common.isCalling = false;
						if(!Common.isAlive){
							startActivity(new Intent(CallToActivity.this, HomeActivity.class));
							unRegisterReceiver();
							finish();
						} else {
							unRegisterReceiver();
							finish();
						}
						
					}
				}, 1500);
				break;
			}

			default:
				break;
			}
		}
		
	}

	@Override
	public void end(Object[] result) {
		
	}

	@Override
	public void start() {
		
		
	}

	@Override
	public void doWork(Object... params) {
		
		
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// A reading of exactly 0 makes the window fullscreen and shows the black overlay; any
		// other reading restores the normal window.
		if(event.values[0] == 0){
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
	        vBlack.setVisibility(View.VISIBLE);
		} else {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
	        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	        vBlack.setVisibility(View.GONE);
		}
	}
}
