/*
 * Records a voice clip from the microphone, lets the user play it back, and when Done is tapped
 * saves it as a group message and starts uploading it. An integer controlState holds the state: 0
 * idle, 1 recording, 2 recorded, 3 playing, and 4 resumes a paused playback. The four buttons
 * route through onClick into handlers that move between these states. A java.util.Timer ticks once
 * a second and posts to a Handler to refresh the elapsed or remaining time. Playback goes through
 * the shared Common.mPlayer, and the listener is told when recording starts, stops, is sent or is
 * cancelled.
 */
package com.zalbetia.fragment;

import android.app.Activity;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evriza.R;
import com.zalbetia.business.AsyncTaskProgressManager;
import com.zalbetia.business.FileMessageManager;
import com.zalbetia.business.UploadFileToServer;
import com.zalbetia.common.AudioUtils;
import com.zalbetia.common.Common;
import com.zalbetia.common.DateTimeUtils;
import com.zalbetia.common.Utils;
import com.zalbetia.database.model.Attachment;
import com.zalbetia.database.model.Group;
import com.zalbetia.database.model.IMMessage;
import com.zalbetia.network.packet.Packet;
import com.zalbetia.network.packet.ServiceType;
import com.zalbetia.view.dialog.MDialog;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class VoiceRecordGroupFragment extends Fragment implements View.OnClickListener {
	
	private VoiceRecordFragment.VoiceRecordListener voiceRecordListener;
	private TextView tvTime;
	private ImageView btnControl, btnPlay;
	private ImageButton btnCancel, btnDone;
	private Timer timer;
	private MediaRecorder mediaRecorder;
	private String filePath, fileName;
	/**
	 * Static, so the last attachment and message are shared by every instance of this fragment;
	 * initData clears mMessage, and cancelVoice uses it to decide whether stored rows must be
	 * deleted.
	 */
	private static Attachment attachment;
	private static IMMessage mMessage;
	private int attachmentId;
	int controlState = 0;
	private TimerTask timerTask;
	/**
	 * duration holds the milliseconds recorded; playDuration holds the milliseconds played in the
	 * current playback, which the resume branch subtracts.
	 */
	private int duration, userId, playDuration;
	/**
	 * Created with the fragment, so it posts to the constructing thread's looper; timer ticks run
	 * on the Timer's own thread and must go through it to touch views.
	 */
	private Handler handler = new Handler();
	private TimerTask playTask;
	private File file;
	
	/**
	 * The id passed in is used as a group id: clickDone looks up the group with it and sendAudio
	 * addresses the message and upload to it.
	 */
	public VoiceRecordGroupFragment (int toUserId,	VoiceRecordFragment.VoiceRecordListener voiceRecordListener){
		userId = toUserId;
		this.voiceRecordListener = voiceRecordListener;
	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Stops any audio started elsewhere through AudioUtils whenever the fragment returns to
		// the foreground.
		AudioUtils.stopAllAudio();
		AudioUtils.stopAudioIncome();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_send_voice, null);
		btnControl = (ImageView) view.findViewById(R.id.im_control);
		btnPlay = (ImageView) view.findViewById(R.id.im_play);
		btnDone = (ImageButton) view.findViewById(R.id.btn_done);
		btnCancel = (ImageButton) view.findViewById(R.id.btn_cancel);
		tvTime = (TextView) view.findViewById(R.id.tv_time);
		
		btnControl.setOnClickListener(this);
		btnPlay.setOnClickListener(this);
		btnDone.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
		
		//initial
		initData();
		return view;
	}
	
	public boolean isRecording(){
		return controlState == 1;
	}
	
	/**
	 * Public hook for the host: while recording it stops the recording exactly as the control
	 * button would, ending in state 2; while playing it stops the timer and releases the shared
	 * player, returning to state 2 with the full duration shown. Other states are left unchanged.
	 */
	public void pause(){
		if(controlState == 1){
			clickControl();
		}else if(controlState == 3){
			controlState = 2;
			btnPlay.setImageResource(R.drawable.play_icon);
			tvTime.setText(Utils.getCallTime(duration));
			if(timer != null){
				timer.cancel();
				timer.purge();
			}
			pausePlaying();
			try {
				if (Common.mPlayer != null) {
					Common.mPlayer.stop();
					Common.mPlayer.release();
					Common.mPlayer = null;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Resets the view and fields to the idle state 0. filePath is cleared but the file itself is
	 * not deleted here, so callers that discard a clip delete it first, as cancelVoice does.
	 */
	private void initData(){
		btnDone.setVisibility(View.GONE);
		btnCancel.setVisibility(View.GONE);
		btnControl.setImageResource(R.drawable.record);
		btnPlay.setImageResource(R.drawable.ic_recording);
		tvTime.setText("00:00");
		controlState = 0;
		duration = 0;
		mediaRecorder = null;
		mMessage = null;
		filePath = null;
	}
	
	/**
	 * Starts a new recording into a file named by the current time in milliseconds with extension
	 * .aac inside the app's audio subdirectory, e.g. 1700000000000.aac.
	 */
	private void doRecord() {
		controlState = 1;
		btnPlay.setImageResource(R.drawable.ic_recording);
		btnControl.setImageResource(R.drawable.stop_record);
		fileName = System.currentTimeMillis() + ".aac";
		file = new File(Utils.getAppSubDirectory(
				getActivity(), "audio"), fileName);
		filePath = file.getPath(); 
		startRecording(filePath);
		// startRecording leaves mediaRecorder null on failure; the file is removed and the UI
		// reset so no timer is started.
		if (mediaRecorder == null) {
			file.delete();
			initData();
			return;
		}
		// Elapsed time is measured from the wall clock rather than by counting ticks, so a delayed
		// tick still shows the correct time.
		final long startTime = System.currentTimeMillis();
		timer = new Timer();
		timerTask = new TimerTask() {
			@Override
			public void run() {
				handler.post(new Runnable() {
					public void run() {
						duration = (int) (System.currentTimeMillis() - startTime);
						tvTime.setText(Utils.getCallTime(duration));
						// Caps a clip at thirty seconds: when the displayed time reaches 00:30 the
						// recording is stopped through clickControl. The check compares displayed
						// text, so it depends on the format Utils.getCallTime produces.
						if(tvTime.getText().equals("00:30")  && controlState == 1){
							Toast.makeText(getActivity(), getString(R.string.overtime_record), Toast.LENGTH_LONG).show();
							clickControl();
						}
					}
				});
			}
		};
		timer.schedule(timerTask, 0, 1000);
	}

	/**
	 * Configures a new recorder only when none exists; the output file is set on every call.
	 */
	private void startRecording(String filepath) {
		if (mediaRecorder == null) {
			mediaRecorder = new MediaRecorder();
			mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			// AAC in MPEG-4 on API 10 and above, AMR narrowband in 3GPP below.
			if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD_MR1){
				mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
				mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			}else{
				mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
				mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			}
		}
		mediaRecorder.setOutputFile(filepath);
		// Any failure in prepare or start releases the recorder and nulls the field, which
		// doRecord checks; the listener's startRecording is only called on success.
		try {
			mediaRecorder.prepare();
			mediaRecorder.start();
		} catch (RuntimeException e) {
			e.printStackTrace();
			mediaRecorder.release();
			mediaRecorder = null;
			return;
		} catch (IOException e) {
			e.printStackTrace();
			mediaRecorder.release();
			mediaRecorder = null;
			return;
		}
		voiceRecordListener.startRecording();
	}

	private void stopRecording() {
		if (mediaRecorder != null) {
			try {
				// MediaRecorder.stop throws a RuntimeException when no valid data was captured,
				// e.g. right after start; it is caught so release still runs.
				mediaRecorder.stop();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			mediaRecorder.release();
			mediaRecorder = null;
		}
	}
	
	/**
	 * Releases the recorder, the shared player and the timer. Each part is checked for null first,
	 * so it can be called when any of them is already gone.
	 */
	private void releaseResource(){
		///release recorder
		if (mediaRecorder != null) {
			try {
				mediaRecorder.stop();
				mediaRecorder.release();
				mediaRecorder = null;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		//release player
		if (Common.mPlayer != null) {
			if (Common.mPlayer.isPlaying()) {
				Common.mPlayer.stop();
			}
			Common.mPlayer.release();
			Common.mPlayer = null;
		}
		//cancel timer
		if(timer != null) {
			timer.cancel();
			timer = null;
		}
	}
	
	/**
	 * Discards the current clip: resets the buttons and time, deletes the stored message and
	 * attachment rows if sendAudio created them, deletes the file and releases resources, then
	 * tells the listener recording stopped. It does not reset controlState; callers follow with
	 * doRecord or initData.
	 */
	private void cancelVoice(){
		//reset again
		btnControl.setImageResource(R.drawable.record);
		btnPlay.setImageResource(R.drawable.ic_recording);
		tvTime.setText("00:00");
		btnCancel.setVisibility(View.GONE);
		btnDone.setVisibility(View.GONE);
		if(mMessage != null) {
			//delete message & attachment
			Common.messageDb.deleteAttachment(attachmentId);
			Common.messageDb.deleteMessage(mMessage.getId());
			//build cancel packet
			Packet packet = new Packet(ServiceType.SEND_FILE_CANCEL);
			packet.setField("to", userId);
			packet.setField("id", mMessage.getMsgId());
		
		}
		try {
			if(filePath != null){
				File file = new File(filePath);
				file.delete();
			}
			releaseResource();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		voiceRecordListener.stopRecording();
	}
	
	/**
	 * State 0 starts recording; 1 stops it and shows Done and Cancel; any other state asks for
	 * confirmation, then discards the clip and records again.
	 */
	private void clickControl(){
		if(controlState == 0){
			//start record
			doRecord();
		}else if (controlState == 1){
			// Set before stopping so that a timer tick already posted to the handler sees state 2
			// and does not call clickControl a second time at the thirty-second limit.
			controlState = 2;
			if(timer != null){
				timer.cancel();
				timer.purge();
			}
			stopRecording();
			btnDone.setVisibility(View.VISIBLE);
			btnCancel.setVisibility(View.VISIBLE);
			btnControl.setImageResource(R.drawable.record);
			btnPlay.setImageResource(R.drawable.play_icon);
		
		}else {
			//confirm cancel record & restart duration
			MDialog dialog = new MDialog(getActivity(), getString(R.string.warning));
			dialog.setContent(getString(R.string.cancel_voice));
			dialog.setPositive(getString(R.string.yes), new MDialog.BtnDialogListener() {
				@Override
				public void onClick() {
					cancelVoice();
					doRecord();
				}
			});
			dialog.setNegative(getString(R.string.no), null);
			dialog.setCancelable(false);
			dialog.show();
		}
	}
	
	private void clickPlay(){
		// Playback needs a finished clip of at least one second; shorter clips ignore the tap.
		if ((controlState == 2) && (duration >= 1000)) {
			if(timer != null){
				timer.cancel();
				timer.purge();
			}
			btnPlay.setImageResource(R.drawable.play_icon);
			tvTime.setText(Utils.getCallTime(duration));
			// Any existing shared player is released because startPlaying only creates one when
			// Common.mPlayer is null.
			try {
				if (Common.mPlayer != null) {
					Common.mPlayer.stop();
					Common.mPlayer.release();
					Common.mPlayer = null;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			
			controlState = 3;
			btnPlay.setImageResource(R.drawable.stop_icon);
			final long startTime = System.currentTimeMillis();
			timer = new Timer();
			playTask = new TimerTask() {
				@Override
				public void run() {
					handler.post(new Runnable() {
						public void run() {
							// Shows the remaining time rounded up and never above the full length.
							// Example: duration 4500, played 1200 gives 3300, rounded to 4000; at
							// the first tick played 0 gives 4500, rounded to 5000, then capped
							// back to 4500.
							playDuration = (int) (System.currentTimeMillis() - startTime);
							int remainDuration = duration - playDuration;
							if(remainDuration < 0)
								remainDuration = 0;
							// round up to whole seconds
							int n = remainDuration/1000;
							if(remainDuration % 1000 == 0)
								remainDuration = n * 1000;
							else
								remainDuration = (n +1) * 1000;
							
							if(remainDuration >= duration)
								remainDuration = duration;
							tvTime.setText(Utils.getCallTime(remainDuration));
						}
					});
				}
			};
			timer.schedule(playTask, 0, 1000);
			
			startPlaying(filePath);
			
			//on complete play
			Common.mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				
				@Override
				public void onCompletion(MediaPlayer mp) {
					controlState = 2;
					timer.cancel();
					btnPlay.setImageResource(R.drawable.play_icon);
					tvTime.setText(Utils.getCallTime(duration));
					Common.mPlayer.release();
					Common.mPlayer = null;
				}
			});
		
		}else if(controlState == 3){
			controlState = 2;
			btnPlay.setImageResource(R.drawable.play_icon);
			tvTime.setText(Utils.getCallTime(duration));
			if(timer != null)
				timer.cancel();
			pausePlaying();
			try {
				if (Common.mPlayer != null) {
					Common.mPlayer.stop();
					Common.mPlayer.release();
					Common.mPlayer = null;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}else if(controlState == 4){
			//continue play
			controlState = 3;
			btnPlay.setImageResource(R.drawable.stop_icon);
			final long startTime = System.currentTimeMillis();
			timer = new Timer();
			playTask = new TimerTask() {
				@Override
				public void run() {
					handler.post(new Runnable() {
						public void run() {
							int playedDuration = (int) (System.currentTimeMillis() - startTime);
							int remainDuration = duration - playDuration - playedDuration;
							if(remainDuration < 0)
								remainDuration = 0;
							// round up to whole seconds
							int n = remainDuration/1000;
							if(remainDuration % 1000 == 0)
								remainDuration = n * 1000;
							else
								remainDuration = (n +1) * 1000;
							
							tvTime.setText(Utils.getCallTime(remainDuration));
						}
					});
				}
			};
			timer.schedule(playTask, 0, 1000);
			continuePlaying();
		}
	}
	
	/**
	 * Asks for confirmation; on yes it discards the clip, resets to idle and notifies the
	 * listener.
	 */
	public void clickCancel(){
		MDialog dialog = new MDialog(getActivity(), getString(R.string.warning));
		dialog.setContent(getString(R.string.cancel_voice));
		dialog.setNegative(getString(R.string.no), null);
		dialog.setPositive(getString(R.string.yes), 
			new MDialog.BtnDialogListener() {	
				@Override
				public void onClick() {
					cancelVoice();
					initData();
					voiceRecordListener.onButtonCancelClick();
				}
			}
		);
		dialog.show();
	}
	
	/**
	 * Clips shorter than two seconds are rejected with a toast. For a longer clip the recorder is
	 * stopped, and the send goes ahead only if the group record says the current user is a member;
	 * otherwise a message is shown and the listener told recording stopped, leaving the clip in
	 * place.
	 */
	public void clickDone(){
		if(duration >= 2000){
			stopRecording();
			Group group = Common.userDb.getGroupByGroupId(userId);
			if (!group.isContainMe()) {
				Utils.reportMessage(getActivity(),
						getString(R.string.not_member_of_group));
				voiceRecordListener.stopRecording();
			} else {
				sendAudio();
				releaseResource();
				// mMessage is set by sendAudio; the listener receives it before initData clears
				// the static field.
				if(mMessage != null)
					voiceRecordListener.onButtonDoneClick(mMessage);
				initData();
			}
		} else {
			Toast toast = Toast.makeText(getActivity(), getString(R.string.audio_too_short), Toast.LENGTH_SHORT);
			toast.show();
		}
	}
	
	/**
	 * Stores the attachment, then the message pointing to it, then links the attachment back to
	 * the new message row id; the order matters because each row needs the other's id.
	 */
	private void sendAudio() {
		File file = new File(filePath);
		int length = (int) file.length();
		attachment = new Attachment();
		// Size in thousands of bytes, truncated: 25,600 bytes becomes 25.
		attachment.setFileSize(length / 1000);
		attachment.setType(0);
		attachment.setPath(filePath);
		String filename = "";
		if (filePath != null) {
			// The name is the last path segment, e.g. the timestamp .aac name from doRecord.
			String strArray[] = filePath.split("/");
			if (strArray != null && strArray.length > 0) {
				filename = strArray[strArray.length - 1];
			}
		}
		attachment.setName(filename);
		attachmentId = Common.messageDb.saveAttachment(attachment);
		
		Date date = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		String strTime = sdf.format(date);
		mMessage = new IMMessage(Common.userId, userId, Utils.getCallTime(duration),
				strTime, 7,
				3);
		// Takes the next id from the shared counter Common.messageId; the upload task and
		// FileMessageManager are keyed by it.
		mMessage.setMsgId(++Common.messageId);
		mMessage.setState(1);
		mMessage.setIsRead(1);
		mMessage.setAttachment(attachmentId);
		mMessage.setPath(filePath);
		mMessage.setGroupFromId(Common.userId);
		mMessage.setShortDate(DateTimeUtils.getTime(date));
		// Integer division runs first, so 4700 ms is stored as 4.0 seconds.
		mMessage.setDuration((float) (duration/1000));
		int id = Common.messageDb.insertMessage(mMessage);
		mMessage.setId(id);
		
		attachment.setMessageId(id);
		Common.messageDb.updateMessageId(attachment);

		UploadFileToServer uploadFileToServer;
		// From API 11 executeOnExecutor on the thread pool lets uploads run in parallel; older
		// platforms use plain execute. Either way the task is registered by message id for
		// progress tracking.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			uploadFileToServer = new UploadFileToServer(mMessage.getMsgId(),
					filePath, userId, attachment);
			uploadFileToServer.executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR);
			AsyncTaskProgressManager.getInstance().putAsyncTaskByMsgid(mMessage.getMsgId(), uploadFileToServer);
		} else {
			uploadFileToServer = new UploadFileToServer(mMessage.getMsgId(),
					filePath, userId, attachment);
			uploadFileToServer.execute();
			AsyncTaskProgressManager.getInstance().putAsyncTaskByMsgid(mMessage.getMsgId(), uploadFileToServer);
		}
		
		try {
			// If a URL for this message id is already recorded, the group send goes out now with
			// it; otherwise the message is stored under its id in FileMessageManager.
			if(FileMessageManager.getInstance().containFileUrl(mMessage.getMsgId())){
				String url = FileMessageManager.getInstance().getFileUrlByMsgid(mMessage.getMsgId());
				Common.mSendPacketBusiness.sendFileToGroup(mMessage, attachment.getName(), attachment.getFileSize(), url, 2);	
			}else{
				FileMessageManager.getInstance().putFileMessage(mMessage.getMsgId(), mMessage);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Does nothing if a shared player already exists; errors during setup are only printed.
	 */
	public static void startPlaying(String filepath) {
		if (Common.mPlayer == null) {
			Common.mPlayer = new MediaPlayer();
			try {
				Common.mPlayer.setDataSource(filepath);
				Common.mPlayer.prepare();
				Common.mPlayer.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Pauses only a player that is currently playing; continuePlaying below resumes it with start.
	 */
	public static void pausePlaying(){
		if(Common.mPlayer != null){
			if (Common.mPlayer.isPlaying())
				Common.mPlayer.pause();
		}
	}
	
	public static void continuePlaying(){
		if(Common.mPlayer != null){
				Common.mPlayer.start();
		}
	}
	
	/**
	 * Stops the shared player without releasing it or clearing Common.mPlayer.
	 */
	public static void stopPlaying() {
		if (Common.mPlayer != null)
			Common.mPlayer.stop();
	}
	
	@Override
	public void onClick(View v) {
		// Routes each of the four buttons to its handler by view id.
		switch (v.getId()) {
			case R.id.im_control:
				clickControl();
				break;
			case R.id.im_play:
				clickPlay();
				break;
			case R.id.btn_done:
				clickDone();
				break;
			case R.id.btn_cancel:
				clickCancel();
				break;
			
		}
		
	}
	
}
