/*
 * Runs the outgoing-call screen: it writes a call record and conversation entry to the message
 * database, publishes a CallInfo through the static CallUtils fields, then sends a CALL_INVITE
 * packet to the callee. Call progress arrives as local broadcasts carrying a userId and a numeric
 * status; the status receiver updates the screen, plays the local ringback or busy tone, records
 * the outcome through updateCall and closes the screen after a short delay. A one-second timer
 * ends the attempt if no answer arrives within a minute, and the end button sends a status-700
 * packet itself. Common.isCalling, CallUtils.isInCall and CallUtils.callInfo are shared with other
 * code and are set here on entry and cleared on every exit path that calls finish.
 */
package com.zalbetia.activity.solo;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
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
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.evriza.R;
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

public class CallFromActivity extends SherlockFragmentActivity implements SensorEventListener ,CallBack{
	/**
	 * Call-duration ticker, created only when status 200 arrives; it is cancelled on status 700,
	 * by the end button and in onDestroy.
	 */
	private Timer timer;
	private TimerTask timerTask;
	private TextView tvName;
	private ImageView imAvatar;
	private TickerTextView tvSignature;
	private TextView tvStatus;
	private ImageView btnMute;
	private ImageView btnSpeaker;
	private ImageButton btnEndcall;
	/**
	 * Mirror the last value each toggle button pushed into AudioManager; reset turns both audio
	 * settings off.
	 */
	private boolean isMute = false;
	private boolean isSpeaker = false;
	private AudioManager audioManager;
	
	private Conversation mConversation;
	/**
	 * The callee's user id, read from the intent or saved state; every broadcast is ignored unless
	 * its userId matches this value.
	 */
	private int mUserId;
	private String fullname;
	private String avatar;
	private Vibrator vibrator;
	private Handler handler = new Handler();

	/**
	 * Database id of the call message returned by saveCall, reused as the call id in every packet.
	 */
	private int callId;
	/**
	 * The call-log row written by saveCall; updateCall overwrites its text and state when the call
	 * ends.
	 */
	private IMMessage mMessage;

	/**
	 * Created lazily by noRingtoneReceiver and looped until an answer, a final status, the timeout
	 * or the end button stops it.
	 */
	private MediaPlayer noRingtonePlayer;
	private MediaPlayer busyPlayer;

	/**
	 * Checks once a second whether the unanswered call has passed the one-minute limit.
	 */
	private Timer timeoutTimer;
	private TimerTask timeoutTimerTask;
	private BroadcastReceiver changeStatusReceiver;
	private BroadcastReceiver noRingtoneReceiver;
	/**
	 * One listener instance shared by the end, mute and speaker buttons, which it tells apart by
	 * view id.
	 */
	private MyOneClickListener oneClickListener = new MyOneClickListener();
	/**
	 * Overlay shown while the proximity sensor reports something at distance 0.
	 */
	private View vBlack;
	private Sensor mProximity;
	private SensorManager mSensorManager;
	private View vCircleCallLoading1;
	private View vCircleCallLoading2;
	private View vCircleCallLoading3;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_call_from);
		// Keeps the display from sleeping for as long as this screen is shown.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		Common.isCalling = true;
		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		mProximity = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        mSensorManager.registerListener(this, mProximity, SensorManager.SENSOR_DELAY_NORMAL);
		mSensorManager.registerListener(this, mProximity,       SensorManager.SENSOR_DELAY_NORMAL);

		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		
		// Captured once, so the timeout counts from the moment the screen was created, not from
		// any later status change.
		final long startCalltime = System.currentTimeMillis();
		timeoutTimer = new Timer();
		// Runs on the Timer thread, so all view work is posted to handler. Statuses below 200 mean
		// not yet answered; those at 100 or above also mean the voice call was started and must be
		// stopped. Example: at the tick 61000 ms after start with status 180, the voice call is
		// stopped, ringback stops, busy tone plays, the call is recorded with duration 0 and the
		// screen closes 1500 ms later.
		timeoutTimerTask = new TimerTask() {
			public void run() {
				long timeCallTimeOut = System.currentTimeMillis() - startCalltime;
				if (timeCallTimeOut > 60000) {
					if (CallUtils.callInfo != null && CallUtils.callInfo.getCurrentStatus()<200) {
						if (CallUtils.callInfo.getCurrentStatus() >= 100) {
							// stop voice call
							CallUtils.stopVoiceCall();
						}
						// stop ringing
						if (noRingtonePlayer != null && noRingtonePlayer.isPlaying()) {
							noRingtonePlayer.stop();
						}
						// play busy
						if (busyPlayer != null && !busyPlayer.isPlaying()) {
							busyPlayer.start();
						}
						handler.post(new Runnable() {
							@Override
							public void run() {
								updateCall(mMessage, 0, 7);
								btnEndcall.setEnabled(false);
								tvStatus.setText(R.string.call_time_out);
								handler.postDelayed(new Runnable() {
									@Override
									public void run() {
										CallUtils.isInCall = false;
										Common.isCalling = false;
										reset();
										unRegisterReceiver();
										finish();
									}
								}, 1500);
							}
						});
						// Cancelling here makes the timeout fire only once; if callInfo is null or
						// already 200 or above, the task keeps ticking without effect.
						timeoutTimer.cancel();
					}
				}
			}
		};
		// First check immediately, then every 1000 ms.
		timeoutTimer.schedule(timeoutTimerTask, 0, 1000);
		
		
		// Saved state is consulted only when the intent has no extras; with neither, mUserId stays
		// 0.
		Bundle extras = getIntent().getExtras();
		if(extras != null){
			mUserId = extras.getInt("userId");
		}else if(savedInstanceState != null){
			mUserId = savedInstanceState.getInt("userId");
		}
		// The in-memory contact list is tried first and the database only when that returns null.
		Contact contact = UserManager.getInstance().getContactByUserId(mUserId, false);
		if (contact == null) {
			contact = Common.messageDb.getContactByUserId(mUserId);
		}
		if (contact != null) {
			fullname = contact.getAliasName();
			// The alias wins; the full name is used when the alias is null or empty.
			if (fullname == null || fullname.length() == 0) {
				fullname = contact.getFullName();
			}
			avatar = contact.getAvatarSmall();
		}else{
			// Without a contact the screen closes before any record, CallInfo or invite is
			// created; the timeout timer already scheduled is cancelled in onDestroy.
			Common.isCalling = false;
			finish();
			return;
		}
		
		// save voip call
		callId = saveCall();
		
		CallInfo callInfo = new CallInfo();
		callInfo.setCallId(callId);
		callInfo.setUserId(mUserId);
		callInfo.setCallUsername("username__" + mUserId);
		// Publishing the CallInfo statically lets the timeout task, the status receiver and the
		// end button read its current status and start time.
		CallUtils.callInfo = callInfo;
		CallUtils.isInCall = true;
		
		imAvatar = (ImageView) findViewById(R.id.im_avatar);
		tvName = (TextView) findViewById(R.id.tv_name);
		tvStatus = (TextView) findViewById(R.id.tv_status);
		btnMute = (ImageView) findViewById(R.id.btn_mute);
		btnMute.setOnClickListener(oneClickListener);
		btnSpeaker = (ImageView) findViewById(R.id.btn_speaker);
		btnSpeaker.setOnClickListener(oneClickListener);
		
		Utils.loadAvatar(getBaseContext(), contact, imAvatar, true);
		if(fullname != null) tvName.setText(fullname);
		
		tvSignature = (TickerTextView) findViewById(R.id.tv_signature);
		
		btnEndcall = (ImageButton) findViewById(R.id.btn_end);
		btnEndcall.setOnClickListener(oneClickListener);
	
        vBlack = findViewById(R.id.v_black);
        
		// Prepared up front so every failure path can start it at once on the music stream.
		busyPlayer = MediaPlayer.create(this, R.raw.call_busy);
		busyPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		vCircleCallLoading1 = findViewById(R.id.im_circle_call_load_1);
		vCircleCallLoading2 = findViewById(R.id.im_circle_call_load_2);
		vCircleCallLoading3 = findViewById(R.id.im_circle_call_load_3);
		// Receivers are registered before the invite goes out, so a status broadcast answering the
		// invite has a listener waiting for it.
		runLoadCall();
		registerBroadcastReceiver();
		
		// send invite
        Packet packet = new Packet(ServiceType.CALL_INVITE);
        packet.setField("to", mUserId);
        packet.setField("callId", callId);
        packet.setField("codec", "");
        PacketSenderThread.getInstance().send(packet);
	}
	/**
	 * Hides the three rings, then reveals each one and starts the same call_loading animation at
	 * 0, 800 and 1600 ms, so the pulses run out of phase.
	 */
	private void runLoadCall() {
		vCircleCallLoading1.setVisibility(View.GONE);
		vCircleCallLoading2.setVisibility(View.GONE);
		vCircleCallLoading3.setVisibility(View.GONE);
		vCircleCallLoading1.postDelayed(new Runnable() {
			@Override
			public void run() {
				vCircleCallLoading1.setVisibility(View.VISIBLE);
				Animation zoomIn1 = AnimationUtils.loadAnimation(CallFromActivity.this, R.anim.call_loading);
				vCircleCallLoading1.startAnimation(zoomIn1);
			}
		},0);
		
		vCircleCallLoading2.postDelayed(new Runnable() {
			@Override
			public void run() {
				vCircleCallLoading2.setVisibility(View.VISIBLE);
				Animation zoomIn2 = AnimationUtils.loadAnimation(CallFromActivity.this, R.anim.call_loading);
				vCircleCallLoading2.startAnimation(zoomIn2);
			}
		},800);
		vCircleCallLoading3.postDelayed(new Runnable() {
			@Override
			public void run() {
				vCircleCallLoading3.setVisibility(View.VISIBLE);
				Animation zoomIn3 = AnimationUtils.loadAnimation(CallFromActivity.this, R.anim.call_loading);
				vCircleCallLoading3.startAnimation(zoomIn3);
			}
		},1600);
	}
	@Override
	public void onDestroy()
	{ 
	    super.onDestroy();
	    // Stops proximity events from reaching a destroyed activity.
	    mSensorManager.unregisterListener(this);
	    if (timeoutTimer != null) {
	    	timeoutTimer.cancel();
	    }
	    if (timer != null) {
	    	timer.cancel();
	    }
	    // changeStatusReceiver is non-null only if onCreate reached registerBroadcastReceiver; a
	    // second unregister after a close path finds nothing to remove in LocalBroadcastManager.
	    if (changeStatusReceiver != null) {
	    	unRegisterReceiver();
	    }
	    // Both players are released and nulled so later callbacks see null and skip them.
	    if (busyPlayer != null) {
	    	busyPlayer.release();
	    	busyPlayer = null;
	    }
	    if (noRingtonePlayer != null) {
	    	noRingtonePlayer.release();
	    	noRingtonePlayer = null;
	    }
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Lets a recreated activity recover the callee when the intent carries no extras.
		outState.putInt("userId", mUserId);
	}
	
	/**
	 * Left empty so Back cannot leave the screen; it closes only through the end button, a status
	 * broadcast or the timeout.
	 */
	@Override
	public void onBackPressed() {
		// Trap back key
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumes HOME and MENU key events that reach this screen; other keys keep their default
		// handling.
		if(keyCode == KeyEvent.KEYCODE_HOME || keyCode == KeyEvent.KEYCODE_MENU){
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	private void registerBroadcastReceiver() {
		IntentFilter filter = new IntentFilter(Notify.CHANGE_CALL_STATUS.getValue());
		changeStatusReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context arg0, Intent intent) {
				// A broadcast without extras is ignored.
				Bundle extras = intent.getExtras();
				if (extras != null) {
					// A missing userId reads as 0 and a missing status as 0, which matches no case
					// below.
					int id = extras.getInt("userId");
					int status = extras.getInt("status");
					// Any status of 200 or above, or below 0, for this user stops the timeout
					// and the local ringing.
					if ((id == mUserId) && ((status >= 200) || (status <0))) {
						 if (timeoutTimer != null) {
							 timeoutTimer.cancel();
						 }
						 
						 // stop ringing
						 if (noRingtonePlayer != null && noRingtonePlayer.isPlaying()) {
							 noRingtonePlayer.stop();
						 }
					}
					// Codes not listed here change nothing on screen.
					if (id == mUserId) {
						switch (status) {
						// The optional call_signature text is shown and scrolled while the call is
						// being placed.
						case 100:
							tvStatus.setText(R.string.calling);
							String signature = extras.getString("call_signature");
							if (tvSignature != null) {
								tvSignature.setText(signature);
								tvSignature.startScroll();
							}
							break;
						case 180:
							// ringing
							tvStatus.setText(R.string.ringing);
							break;
						// Answered: a 500 ms vibration, the signature is hidden and a one-second
						// ticker starts showing elapsed time from CallInfo's start time.
						case 200:
							vibrator.vibrate(500);
							tvSignature.setVisibility(View.GONE);
							timer = new Timer();
							timerTask = new TimerTask() {
								@Override
								public void run() {
									// Timer callbacks run off the main thread, so the text update
									// is posted to handler.
									handler.post(new Runnable() {
										@Override
										public void run() {
											// Set Time call
											if (CallUtils.callInfo != null) {
												tvStatus.setText(Utils
														.getCallTime(System
																.currentTimeMillis(),
																CallUtils.callInfo
																		.getCallStartTime()));
											}
										}
									});
								}
							};
							timer.schedule(timerTask, 0, 1000);
							break;
						// updateCall clears CallUtils.isInCall, so checking it first keeps the
						// outcome from being written twice when another path has already recorded
						// it.
						case 480:
							if (CallUtils.isInCall) {
								updateCall(mMessage, 0, 7);
							}
							btnEndcall.setEnabled(false);
							tvStatus.setText(R.string.call_time_out);
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									reset();
									Common.isCalling = false;
									unRegisterReceiver();
									finish();
								}
							}, 1500);
							break;
						// -3 shows the block text and -2 the friends-only text, both with the
						// contact's name. The busy tone and record wait 1500 ms and the screen
						// closes 2000 ms after that, 3500 ms in all; this branch records without
						// checking isInCall.
						case -3:
						case -2:
							String text = "";
							if (status == -3) {
								text = getString(R.string.call_block,fullname);
							} else if (status == -2) {
								text = getString(R.string.call_friend_only,fullname);
							}
							btnEndcall.setEnabled(false);
							tvStatus.setText(text);
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (busyPlayer != null && !busyPlayer.isPlaying()) {
										busyPlayer.start();
									}
									
									updateCall(mMessage, 0, 7);
									reset();
									handler.postDelayed(new Runnable() {
										@Override
										public void run() {
											Common.isCalling = false;
											unRegisterReceiver();
											finish();
										}
									}, 2000);
								}
							}, 1500);
							break;
						// Busy: tone and record at once, screen closes after 2000 ms.
						case 600:
							if (CallUtils.isInCall) {
								updateCall(mMessage, 0, 7);
							}
							if (busyPlayer != null && !busyPlayer.isPlaying()) {
								busyPlayer.start();
							}
							btnEndcall.setEnabled(false);
							tvStatus.setText(R.string.call_busy);
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									reset();
									Common.isCalling = false;
									unRegisterReceiver();
									finish();
								}
							}, 2000);
							break;
						// Rejected: same steps as busy but the screen closes after 1500 ms.
						case 603:
							if (CallUtils.isInCall) {
								updateCall(mMessage, 0, 7);
							}
							if (busyPlayer != null && !busyPlayer.isPlaying()) {
								busyPlayer.start();
							}
							tvStatus.setText(R.string.reject);
							btnEndcall.setEnabled(false);
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									reset();
									Common.isCalling = false;
									unRegisterReceiver();
									finish();
								}
							}, 1500);
							break;
						// Hung up by the other side. The duration is milliseconds since CallInfo's
						// start time, or 0 when no start time was set; e.g. a start 65000 ms ago
						// stores 65000, which Utils.getCallTime turns into the row's text.
						case 700:
							if (CallUtils.isInCall) {
								long duration = 0L;
								if(CallUtils.callInfo != null && CallUtils.callInfo.getCallStartTime() > 0){
									duration = System.currentTimeMillis() - CallUtils.callInfo.getCallStartTime();
								}
								updateCall(mMessage, (int) duration, 7);
							}
							if (timer != null) {
								timer.cancel();
							}
							btnEndcall.setEnabled(false);
							tvStatus.setText(R.string.call_ended);
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									reset();
									Common.isCalling = false;
									unRegisterReceiver();
									finish();
								}
							}, 1500);
							break;
						}
					}
				}
			}
		};
		// Local broadcasts reach only receivers in this process.
		LocalBroadcastManager.getInstance(this).registerReceiver(
				changeStatusReceiver, filter);
		
		// noRingtoneReceiver
		IntentFilter filter1 = new IntentFilter(Notify.RINGTONE.getValue());
		// For this callee with rbt 0, including a missing rbt, the screen plays its own looping
		// call_ringing tone; the player is built once and reused.
		noRingtoneReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context arg0, Intent intent) {
				int userId = intent.getIntExtra("userId", 0);
				int rbt = intent.getIntExtra("rbt", 0);
				if (userId == mUserId && rbt == 0) {
					if (noRingtonePlayer == null) {
						noRingtonePlayer = MediaPlayer.create(CallFromActivity.this, R.raw.call_ringing);
						noRingtonePlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
						noRingtonePlayer.setLooping(true);
					}
					if (!noRingtonePlayer.isPlaying()) {
						noRingtonePlayer.start();
					}
				}

			}
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(
				noRingtoneReceiver, filter1);
	}

	/**
	 * Unregisters both receivers so no status or ringtone broadcast reaches a finishing screen.
	 */
	private void unRegisterReceiver() {
		 LocalBroadcastManager.getInstance(this).unregisterReceiver(changeStatusReceiver);
	     LocalBroadcastManager.getInstance(this).unregisterReceiver(noRingtoneReceiver);
	}


	
	/**
	 * Inserts the call message with text 00:00, type 17 and state 7, stamped with a 14-digit
	 * year-to-second string. The database row id then becomes both its id and msgId and is
	 * returned as the call id. Finally the callee's conversation is updated, or created when none
	 * exists, to point at this message.
	 */
	private int saveCall() {
		SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		Date now = new Date();
		String strTime = timeStampFormat.format(now);

		mMessage = new IMMessage(Common.userId, mUserId, "00:00", strTime, 17, 1);
		mMessage.setMsgId(++Common.messageId);
		mMessage.setIsRead(1);
		mMessage.setState(7);
		mMessage.setShortDate(DateTimeUtils.getTime(now));
		mMessage.setMsgId(++Common.messageId); // get the latest call message_id
		// The id returned by insertMessage replaces the counter-based msgId, so the conversation
		// and the packets refer to the stored row.
		int messageId = Common.messageDb.insertMessage(mMessage);
		mMessage.setId(messageId);
		mMessage.setMsgId(messageId);

		
		// update Conversation
		boolean isExist = false;
		// A null result means no conversation yet; isExist then selects save instead of update.
		mConversation = Common.messageDb.getConversationByUserId(mUserId);
		if (mConversation != null) {
			isExist = true;
		} else {
			mConversation = new Conversation();
		}
		mConversation.setUserId(mUserId);
		mConversation.setText(getString(R.string.call_message));
		mConversation.setDatetime(strTime);
		mConversation.setMsgId(mMessage.getMsgId());
		mConversation.setMsgType(1);
		mConversation.setType(17);
		mConversation.setChatType(1);
		// The short date is filled only when a global context is available; otherwise it keeps its
		// prior value.
		if (Common.context != null) {
			mConversation.setShortDate(Utils.getConversationTime(strTime,Common.context));
		}

		mConversation.setName(fullname);
		mConversation.setAvatar(avatar);

		
		if (isExist) {
			Common.messageDb.updateConversation(mConversation);
		} else {
			mConversation.setId(Common.messageDb.saveConversation(mConversation));
		}
		return messageId;
	}
	
	/**
	 * Clears CallUtils.isInCall first, so paths that check it before recording skip a second
	 * write. It stores the formatted duration and the state in the call message, copies the state
	 * to the conversation, then notifies through NotifyService. Requires saveCall to have run,
	 * since it reads mMessage and mConversation.
	 */
	private synchronized void updateCall(IMMessage imMessage, int duration, int state) {
		CallUtils.isInCall = false;
		imMessage.setText(Utils.getCallTime(duration));
		imMessage.setState(state);
		Common.messageDb.updateCall(imMessage);

		// update mConversation
		mConversation.setState(state);
		Common.messageDb.updateConversation(mConversation);

		
		NotifyService.notifyMakeCall(imMessage);
	}
    private class MyOneClickListener extends OnOneClickListener{

		@Override
		public void onOneClick(View v) {
			switch (v.getId()) {
			// The button is disabled and the close is scheduled 1500 ms ahead before the hangup
			// work runs.
			case R.id.btn_end:
				// stop incall
				tvStatus.setText(R.string.call_ended);
				btnEndcall.setEnabled(false);
				handler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						reset();
						Common.isCalling = false;
						unRegisterReceiver();
						finish();
					}
				}, 1500);
				// update status
				int answered = 0;
				// The status is read before being overwritten with 700, so answered and the
				// voice-call stop depend on the state before the hangup.
				int prevStatus = 0;
				if (CallUtils.callInfo != null) {
					prevStatus = CallUtils.callInfo.getCurrentStatus();
					if (CallUtils.callInfo.getCurrentStatus() == 200) {
						answered = 1;
					}
					CallUtils.callInfo.setCurrentStatus(700);
				}

				
				// Milliseconds since the answer, or 0 when the call never started.
				long duration = 0l;
				if (CallUtils.isInCall) {
					if(CallUtils.callInfo != null && CallUtils.callInfo.getCallStartTime() > 0){
						duration = System.currentTimeMillis() - CallUtils.callInfo.getCallStartTime();
					}
					updateCall(mMessage, (int)duration, 7);
				}
				if (timeoutTimer != null) {
					timeoutTimer.cancel();
				}
				if (noRingtonePlayer != null && noRingtonePlayer.isPlaying()) {
					noRingtonePlayer.stop();
				}
				// A voice call is stopped only if some positive status had been reached before the
				// hangup.
				if(prevStatus>0){
					// stop voice call
					CallUtils.stopVoiceCall();
				}
				if (timer != null) {
					timer.cancel();
				}

				Packet packet = new Packet(ServiceType.CALL_STATUS_CHANGE);
				packet.setField("to", mUserId);
				packet.setField("callId", callId);
				packet.setField("status", 700);
				packet.setField("answered", answered);
				// Sent in seconds as a float: 65000 ms becomes 65.0.
				packet.setField("duration", duration / 1000f);
				PacketSenderThread.getInstance().send(packet);
				break;
			case R.id.btn_mute:
				// Each tap flips the flag, applies it to the microphone and swaps the icon to
				// match.
				isMute = !isMute;
				if (isMute) {
					audioManager.setMicrophoneMute(true);
					btnMute.setImageResource(R.drawable.ic_mute_s);
				} else {
					audioManager.setMicrophoneMute(false);
					btnMute.setImageResource(R.drawable.ic_mute_n);
				}
				break;
			case R.id.btn_speaker:
				// Each tap flips the flag, routes audio to or from the speakerphone and swaps the
				// icon to match.
				isSpeaker = !isSpeaker;
				if (isSpeaker) {
					audioManager.setSpeakerphoneOn(true);
					btnSpeaker.setImageResource(R.drawable.ic_speaker_s);
				} else {
					audioManager.setSpeakerphoneOn(false);
					btnSpeaker.setImageResource(R.drawable.ic_speaker_n);
				}
				break;
			}
		}
    }
	
	/**
	 * Turns the speaker and the microphone mute off and resets the speaker icon before the screen
	 * closes.
	 */
	private void reset() {
		// Audio settings are global to the device, so they are turned back off before the screen
		// closes.
		audioManager.setSpeakerphoneOn(false);
		audioManager.setMicrophoneMute(false);
		btnSpeaker.setImageResource(R.drawable.ic_speaker_n);
	}
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
 
	@Override
	public void onSensorChanged(SensorEvent event) {
		// A reading of exactly 0 counts as near: the window goes fullscreen and the black overlay
		// covers the screen. Any other value counts as far and restores both.
		if (event.values[0] == 0){
			getWindow().addFlags(LayoutParams.FLAG_FULLSCREEN);
			getWindow().clearFlags(LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			vBlack.setVisibility(View.VISIBLE);
		}else{
			getWindow().addFlags(LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			getWindow().clearFlags(LayoutParams.FLAG_FULLSCREEN);
			vBlack.setVisibility(View.GONE);
		}
	
	}
	 @SuppressLint("Wakelock")
	public static void turnOnScreen(Context mContext) {
		  try {
		    KeyguardManager km =(KeyguardManager) mContext.getSystemService(Context.KEYGUARD_SERVICE);
		    KeyguardManager.KeyguardLock kl = km.newKeyguardLock("MyKeyguardLock");
		    kl.disableKeyguard();

		    PowerManager pm = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
		    PowerManager.WakeLock mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE,  "MyWakeLock");
		    if (!mWakeLock.isHeld()) 
		    {
		        mWakeLock.acquire();
		        mWakeLock.release();
		    } 
		    
		  } 
		     catch (Exception ex)
		     {
		     ex.printStackTrace();
		     }
		 }
	/**
	 * The CallBack methods have empty bodies, so callbacks into this activity do nothing.
	 */
	@Override
	public void start() {
		
	}
	@Override
	public void doWork(Object... obj) {
	
	}
	@Override
	public void end(Object[] obj) {

	}
}
