/*
 * Records a short voice clip from the microphone into an app audio folder, plays it back with a
 * countdown, and then either discards it or saves it as a message and starts uploading it. Clicks
 * on four views go through onClick into clickControl, clickPlay, clickDone and clickCancel, which
 * move controlState between idle (0), recording (1), recorded (2) and playing (3). A
 * java.util.Timer ticks once a second and posts to a Handler made with the fragment, so the time
 * label is changed on that Handler's thread; every state change cancels the previous timer.
 * Playback runs on the app-wide Common.mPlayer, which the static helpers also drive. The host
 * learns of each step through VoiceRecordListener.
 */
package com.zalbetia.fragment;

import android.app.Activity;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Build;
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

public class VoiceRecordFragment extends Fragment implements View.OnClickListener{

    /**
     * Non-null only between a successful startRecording and stopRecording or releaseResource;
     * doRecord checks it for null to detect a failed start.
     */
    private MediaRecorder mediaRecorder;
   
   private VoiceRecordListener voiceRecordListener ;
    private ImageView btnControl;
    private ImageView btnPlay;
    private ImageButton btnDone;
    private ImageButton btnCancel;
    private TextView tvTime;
    private String filePath;
    private File file;
    private String fileName;
    private int userId;

    /**
     * 0 idle, 1 recording, 2 recorded and stopped, 3 playing; clickPlay also has a branch for 4
     * that resumes playback.
     */
    int controlState = 0;
    private Timer timer;
    private TimerTask timerTask;
    private TimerTask playTask;
    /**
     * Created when the fragment is constructed, so the runnables that timer ticks post here run on
     * the constructing thread rather than on the Timer thread.
     */
    private Handler handler = new Handler();
    /**
     * Milliseconds since recording started, refreshed only on each one-second tick, so after a
     * stop it can lag the real length by up to a second.
     */
    private int duration;
    /**
     * Static, so it is shared by every instance of this fragment; initData clears it.
     */
    private static IMMessage mMessage;
    /**
     * Milliseconds of playback elapsed, measured from when playback started.
     */
    private int playDuration;
    /**
     * Row id returned by saveAttachment, kept so cancelVoice can delete that row.
     */
    private int attachmentId;
    private static Attachment attachment;

    public VoiceRecordFragment(int userId ,VoiceRecordListener listener){
        this.userId = userId;
        voiceRecordListener= listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public void onResume() {
        super.onResume();
        // Stops other audio when the fragment returns to the foreground, before this fragment's
        // own playback can start.
        AudioUtils.stopAllAudio();
        AudioUtils.stopAudioIncome();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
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
        initData();
        return view;
    }

    /**
     * True only while the microphone recorder is running.
     */
    public boolean isRecording(){
    	return (controlState==1);
    }
    
    /**
     * Lets the host stop activity from outside: a running recording is stopped as if the control
     * button were pressed, and playing audio is stopped and released, so the next play starts from
     * the beginning.
     */
    public void pause(){
        if(controlState ==1 ){
            clickControl();//stop record;
        }else if(controlState==3){
            controlState = 2;
            btnPlay.setImageResource(R.drawable.play_icon);
            tvTime.setText(Utils.getCallTime(duration));
            if(timer!=null){
                timer.cancel();
                timer.purge();
            }
            pausePlaying();
            try{
            	if(Common.mPlayer!=null){
                    Common.mPlayer.stop();
                    Common.mPlayer.release();
                    Common.mPlayer = null;
            	}
            }catch(Exception ex) {
                ex.printStackTrace();
            }
        }
    }
    
    /**
     * Resets the views and state to idle without releasing anything; callers release the recorder
     * and player first, because this drops the recorder reference.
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
     * Starts a new recording into a fresh file named by the current time; if the recorder fails to
     * start, it goes back to idle and deletes the empty file.
     */
    private void doRecord(){
        controlState = 1;
        btnPlay.setImageResource(R.drawable.ic_recording);
        btnControl.setImageResource(R.drawable.stop_record);
        fileName = System.currentTimeMillis() + ".aac";
        file = new File(Utils.getAppSubDirectory(getActivity(), "audio"), fileName);
        filePath = file.getPath();
        startRecording(filePath);
        if (mediaRecorder == null) {
            controlState = 0;
            btnControl.setImageResource(R.drawable.record);
            file.delete();
            filePath = null;
            return;
        }
        // Elapsed time is taken from the wall clock on each tick instead of counting ticks, so
        // late ticks do not slow the display.
        final long startTime = System.currentTimeMillis();
        timer = new Timer();
        timerTask = new TimerTask() {

            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        duration = (int) (System.currentTimeMillis() - startTime);
                        tvTime.setText(Utils.getCallTime(duration));
                        // Stops automatically once the label shows 00:30, which caps a clip at
                        // about thirty seconds; the state check stops a tick that is still queued
                        // from firing twice.
                        if (tvTime.getText().equals("00:30") && controlState == 1) {
                            Toast.makeText(getActivity(), getString(R.string.overtime_record), Toast.LENGTH_LONG).show();
                            clickControl();
                        }
                    }

                });
            }
        };
        // Delay 0 makes the first tick run at once, so the label is refreshed right at the start.
        timer.schedule(timerTask, 0, 1000);
    }

    /**
     * Creates and configures the recorder only if none exists, then points it at filepath; on a
     * prepare or start failure it releases the recorder and sets it to null, and the listener is
     * told only when start succeeds.
     */
    private void startRecording(String filepath) {
        if (mediaRecorder == null) {
            mediaRecorder = new MediaRecorder();
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            // The AAC encoder is only available from API 10 on; older devices fall back to
            // THREE_GPP with AMR narrowband.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
              mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
              mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            }
            else {
              mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
              mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            }
        }

        mediaRecorder.setOutputFile(filepath);

        try {
          mediaRecorder.prepare();
          mediaRecorder.start();
        }
        catch (RuntimeException e) {
          e.printStackTrace();
          mediaRecorder.release();
          mediaRecorder = null;
          return;
        }
        catch (IOException e) {
          e.printStackTrace();
          mediaRecorder.release();
          mediaRecorder = null;
          return;
        }
        voiceRecordListener.startRecording();
      }

    /**
     * MediaRecorder.stop throws if it is called before any audio was captured, so that is caught
     * and the recorder is still released.
     */
    private void stopRecording(){
    	if(mediaRecorder!=null){
    		try{
                mediaRecorder.stop();
    		}catch(Exception ex){
    			ex.printStackTrace();
    		}
            mediaRecorder.release();
            mediaRecorder = null;
    	}
    }

    /**
     * Frees the recorder, the shared player and the timer; the timer reference is also cleared,
     * unlike the other places where the timer is cancelled.
     */
    private void releaseResource(){
        if(mediaRecorder!=null){
        	try{
                mediaRecorder.stop();
                mediaRecorder.release();
                mediaRecorder = null;
        	}catch(Exception ex){
        		ex.printStackTrace();
        	}
        }
        if(Common.mPlayer!=null){
            if(Common.mPlayer.isPlaying()){
                Common.mPlayer.stop();
            }
            Common.mPlayer.release();
            Common.mPlayer = null;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Discards the current clip: any saved message and attachment rows are deleted, the file is
     * removed and resources are freed, and the listener is told recording stopped.
     */
    private void cancelVoice(){
        btnControl.setImageResource(R.drawable.record);
        btnPlay.setImageResource(R.drawable.ic_recording);
        tvTime.setText("00:00");
        btnCancel.setVisibility(View.GONE);
        btnDone.setVisibility(View.GONE);
        if (mMessage != null) {
        	Common.messageDb.deleteAttachment(attachmentId);
        	Common.messageDb.deleteMessage(mMessage.getId());
        	// The cancel packet carries the recipient and the message's msgId.
        	Packet packet = new Packet(ServiceType.SEND_FILE_CANCEL);
			packet.setField("to",  userId);
			packet.setField("id", mMessage.getMsgId());
        }
        try{
            if (filePath != null) {
                File file = new File(filePath);
                file.delete();
            }
            	releaseResource();
        }catch(Exception ex){
        	ex.printStackTrace();
        }
        // notify listener that recording stopped
        voiceRecordListener.stopRecording();
    }

    /**
     * The control button toggles idle to recording and recording to recorded; in any other state
     * it asks for confirmation, then discards the clip and records a new one at once.
     */
    private void clickControl(){
        if (controlState == 0) {
            //record
            doRecord();
        } else if (controlState == 1) {
            // The state is set before the recorder stops, so a timer tick still queued sees state
            // 2 and cannot trigger a second auto-stop.
            controlState = 2;
            if (timer != null) {
                timer.cancel();
                timer.purge();
            }
            //stop recording
            stopRecording();
            btnDone.setVisibility(View.VISIBLE);
            btnCancel.setVisibility(View.VISIBLE);
            btnControl.setImageResource(R.drawable.record);
            btnPlay.setImageResource(R.drawable.play_icon);
        } else {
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

    /**
     * From the recorded state, clips shorter than one second are not played; playback first
     * releases any player already using the shared Common.mPlayer, so only this clip plays.
     */
    private void clickPlay(){
        if (controlState == 2 && duration >= 1000) {
            if (timer != null) {
                timer.cancel();
                timer.purge();
            }
            btnPlay.setImageResource(R.drawable.play_icon);
            tvTime.setText(Utils.getCallTime(duration));
            try{
            	if(Common.mPlayer!=null){
                    Common.mPlayer.stop();
                    Common.mPlayer.release();
                    Common.mPlayer = null;
            	}
            }catch(Exception ex) {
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
                        @Override
                        public void run() {
                            // The countdown is rounded up to whole seconds and capped at the clip
                            // length; e.g. duration 5400 and playDuration 1200 give 4200, then
                            // 5000; at start, 5400 rounds to 6000 and is capped to 5400.
                            playDuration = (int) (System.currentTimeMillis() - startTime);
                            int remainDuration = duration - playDuration;
                            if (remainDuration < 0) {
                                remainDuration = 0;
                            }
                            int remainSecond = remainDuration / 1000;
                            if (remainDuration % 1000 == 0) {
                                remainDuration = remainSecond * 1000;
                            } else {
                                remainDuration = (remainSecond + 1) * 1000;
                            }
                            if (remainDuration >= duration) {
                                remainDuration = duration;
                            }
                            tvTime.setText(Utils.getCallTime(remainDuration));
                        }
                    });
                }
            };
            timer.schedule(playTask, 0, 1000);
            // Common.mPlayer was set to null above, so startPlaying creates a new player and the
            // completion listener below is attached to that player.
            startPlaying(filePath);
            Common.mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {
                    // When playback ends, the view goes back to the recorded state, showing the
                    // full length, and the player is released so the next play creates a new one.
                    controlState = 2;
                    timer.cancel();
                    btnPlay.setImageResource(R.drawable.play_icon);
                    tvTime.setText(Utils.getCallTime(duration));
                    Common.mPlayer.release();
                    Common.mPlayer = null;
                }
            });
        } else if (controlState == 3) {
            // pause playing
            controlState = 2;
            btnPlay.setImageResource(R.drawable.play_icon);
            tvTime.setText(Utils.getCallTime(duration));
            if (timer != null) {
                timer.cancel();
            }
            pausePlaying();
            try{
            	if(Common.mPlayer!=null){
                    Common.mPlayer.stop();
                    Common.mPlayer.release();
                    Common.mPlayer = null;
            	}
            }catch(Exception ex) {
                ex.printStackTrace();
            }
        } else if (controlState == 4) {
            controlState = 3;
            btnPlay.setImageResource(R.drawable.stop_icon);
            final long startTime = System.currentTimeMillis();
            timer = new Timer();
            playTask = new TimerTask() {

                @Override
                public void run() {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Remaining time subtracts both the playback measured before the pause
                            // and the time since resuming; it is rounded up to whole seconds the
                            // same way.
                            int remainDuration = duration - playDuration - (int) (System.currentTimeMillis() - startTime);
                            if (remainDuration < 0) {
                                remainDuration = 0;
                            }
                            int remainSecond = remainDuration / 1000;
                            if (remainDuration % 1000 == 0) {
                                remainDuration = remainSecond * 1000;
                            } else {
                                remainDuration = (remainSecond + 1) * 1000;
                            }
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
     * After a confirmed cancel, the clip is discarded, the view goes back to idle and the host is
     * told, in that order.
     */
    public void clickCancel(){
        MDialog dialog = new MDialog(getActivity(), getString(R.string.warning));
        dialog.setContent(getString(R.string.cancel_voice));
        dialog.setNegative(getString(R.string.no), null);
        dialog.setPositive(getString(R.string.yes), new MDialog.BtnDialogListener() {
            @Override
            public void onClick() {
                cancelVoice();
                initData();
                voiceRecordListener.onButtonCancelClick();
            }
        });
        dialog.show();
    }

    /**
     * Clips under two seconds are refused. stopRecording runs first, so the file is finalized
     * before sendAudio reads its length, and the listener gets mMessage before initData clears it.
     */
    public void clickDone() {
        if (duration >= 2000) {
            stopRecording();
            sendAudio();
            releaseResource();

            if (mMessage != null) {
                voiceRecordListener.onButtonDoneClick(mMessage);
            }
            initData();
        } else {
            Toast toast = Toast.makeText(getActivity(), getString(R.string.audio_too_short), Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    /**
     * Saves the attachment row, then the message row, then links the attachment back to the
     * message id, and starts the upload keyed by msgId.
     */
    private void sendAudio() {
        File file = new File(filePath);
        int length = (int) file.length();
        attachment = new Attachment();
        // File size is stored in thousands of bytes, with integer division, so files under 1000
        // bytes are stored as 0.
        attachment.setFileSize(length / 1000);
        attachment.setType(0);
        attachment.setPath(filePath);
        String filename = "";
    	if(filePath ==null){
    		filename = "";
    	}else{
    		// The attachment name is the last segment of the path after a slash, which is the
    		// time-based file name made in doRecord.
    		String[] strArray = filePath.split("/");
    		if(strArray==null){
    			filename = "";
    		}else{
    			if(strArray.length<=0){
    				filename = "";
    			}else{
    				filename = strArray[strArray.length-1];
    			}
    		}
    		
    	}
    	attachment.setName(filename);
        attachmentId = Common.messageDb.saveAttachment(attachment);
        Date date = new Date();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                "yyyyMMddHHmmss");
        String strTime = simpleDateFormat.format(date);
        // The message text is the formatted clip length, and the timestamp has the form
        // yyyyMMddHHmmss.
        mMessage = new IMMessage(Common.userId, userId, Utils.getCallTime(duration), strTime, 7, 1);
        // Common.messageId is incremented before use, so each new message gets the next id from
        // that shared counter.
        mMessage.setMsgId(++Common.messageId);
        mMessage.setState(1);
        mMessage.setIsRead(1);
        mMessage.setAttachment(attachmentId);
        mMessage.setPath(filePath);
        mMessage.setShortDate(DateTimeUtils.getTime(date));
        // Integer division happens first, so 5400 ms is stored as 5.0 seconds.
        mMessage.setDuration(Float.parseFloat(duration / 1000 + ""));
        int id = Common.messageDb.insertMessage(mMessage);
        mMessage.setId(id);
        attachment.setMessageId(id);
        Common.messageDb.updateMessageId(attachment);
        // executeOnExecutor exists only from API 11, and using the thread pool lets this upload
        // run beside other AsyncTasks; older devices use plain execute.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            UploadFileToServer uploadTask = new UploadFileToServer(mMessage.getMsgId(), filePath, userId, attachment);
            uploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			AsyncTaskProgressManager.getInstance().putAsyncTaskByMsgid(mMessage.getMsgId(), uploadTask);
		} else {
            UploadFileToServer uploadTask = new UploadFileToServer(mMessage.getMsgId(), filePath, userId, attachment);
            uploadTask.execute();
            AsyncTaskProgressManager.getInstance().putAsyncTaskByMsgid(mMessage.getMsgId(), uploadTask);
		}
        try {
			// An upload could already have finished and recorded its URL for this msgId, so this
			// check decides whether to send now or later.
			if (FileMessageManager.getInstance().containFileUrl(mMessage.getMsgId())) {
				// upload file complete
				String url = FileMessageManager.getInstance().getFileUrlByMsgid(mMessage.getMsgId());
				Common.mSendPacketBusiness.sendFileToUser(mMessage, attachment.getName(), attachment.getFileSize(), url, 2);
			} else {
				// put message in map, send it to server when upload file complete
				FileMessageManager.getInstance().putFileMessage(mMessage.getMsgId(), mMessage);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

    /**
     * Creates and starts a player only if none exists; if one exists the call does nothing. Setup
     * errors are logged and leave the unstarted player in Common.mPlayer.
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
     * Pauses only a player that is playing.
     */
    public static void pausePlaying(){
    	if(Common.mPlayer!=null){
    		if(Common.mPlayer.isPlaying()){
    			Common.mPlayer.pause();
    		}
    	}
    }
    
    /**
     * Resumes the shared player from where it was paused.
     */
    public static void continuePlaying(){
    	if(Common.mPlayer!=null){
    		Common.mPlayer.start();
    	}
    }
    
    public static void stopPlaying(){
    	if(Common.mPlayer!=null){
    		Common.mPlayer.stop();
    	}
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel:
                clickCancel();
                break;
            case R.id.btn_done:
                clickDone();
                break;
            case R.id.im_play:
                clickPlay();
                break;
            case R.id.im_control:
                clickControl();
                break;
   

            default:
                break;
        }
    }
    
    /**
     * Callbacks to the host: startRecording after the recorder starts, stopRecording after a clip
     * is discarded, onButtonDoneClick with the saved message, and onButtonCancelClick after the
     * view is reset.
     */
    public interface VoiceRecordListener {
        public void onButtonDoneClick(IMMessage mMessage);
        public void onButtonCancelClick();
        public void startRecording();
        public void stopRecording();
    }

}
