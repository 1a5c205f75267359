/*
 * Binds a sent voice-message row to a message. The row shows the send state and, while
 * ProgressManager holds an entry for the message id, polls the upload percent every 100 ms on a
 * Timer and posts the UI update through a Handler. When the message is playing, the holder hands
 * its views to the static fields of AudioUtils so playback updates land on this row. Tapping the
 * bubble starts or stops playback. Tapping the donut stops the upload task kept in
 * AsyncTaskProgressManager and asks NotifyService to delete the message.
 */
package com.zalbetia.view.holder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evriza.R;
import com.zalbetia.business.AsyncTaskProgressManager;
import com.zalbetia.business.ProgressManager;
import com.zalbetia.business.UploadFileToServer;
import com.zalbetia.common.AudioUtils;
import com.zalbetia.common.Common;
import com.zalbetia.common.Utils;
import com.zalbetia.database.model.IMMessage;
import com.zalbetia.service.NotifyService;
import com.zalbetia.view.circleprogress.DonutProgress;

import java.util.Timer;
import java.util.TimerTask;

public class AudioSendHolder extends BaseHolder{
	private Context context;
	private View vContent;
	private TextView tvTime;
	private TextView tvTimeAudio;
	private ImageView imvPlay;
	private ProgressBar prAudio;
	private ImageView imvStatusSend;
	private View btnResend;
	private View vUpload;
	private DonutProgress uploadProgress;
	/**
	 * Playback timer: created on each play and passed to AudioUtils, and the same instance is
	 * later passed to stopAudio.
	 */
	private Timer timer;
	
	@SuppressLint("InflateParams")
	public AudioSendHolder(Context ctx, LayoutInflater inflater){
		this.context = ctx;
		view = inflater.inflate(R.layout.row_audio_sent, null);
		vContent = view.findViewById(R.id.v_content);
		tvTime = (TextView)view.findViewById(R.id.tv_time);
		tvTimeAudio = (TextView) view.findViewById(R.id.tv_time_audio);
		imvPlay = (ImageView)view.findViewById(R.id.im_play);
		prAudio = (ProgressBar) view.findViewById(R.id.progressbar);
		imvStatusSend = (ImageView)view.findViewById(R.id.im_status_sent);
		btnResend = view.findViewById(R.id.btn_resend);
		vUpload = view.findViewById(R.id.v_pr_upload);
		uploadProgress = (DonutProgress) view.findViewById(R.id.pr_upload);
		uploadProgress.setVisibility(View.GONE);
		vUpload.setVisibility(View.GONE);
		view.setTag(this);
	}
	
	/**
	 * One poller per holder; the Handler is bound to the thread that constructs the holder, so UI
	 * changes run there rather than on the Timer thread.
	 */
	Timer uploadTimer;
	Handler handler = new Handler();
	@Override
	public void setMessage(final IMMessage message){
		tvTime.setText(message.getShortDate());
		setStatusSend(message.getState());
		// Holders are reused for other messages, so the poller of the previously bound message is
		// stopped and the progress views are hidden before rebinding.
		if (uploadTimer != null) {
			uploadTimer.cancel();
			uploadTimer.purge();
		}
		uploadProgress.setVisibility(View.GONE);
		vUpload.setVisibility(View.GONE);
		if(ProgressManager.getInstance().containProgress(message.getMsgId())){
			TimerTask timerTask = new TimerTask() {
				@Override
				public void run() {
					handler.post(new Runnable() {
				        @Override
				        public void run() {
				        	if(ProgressManager.getInstance().containProgress(message.getMsgId())){
				        		uploadProgress.setVisibility(View.VISIBLE);
				        		vUpload.setVisibility(View.VISIBLE);
				        		int progress = ProgressManager.getInstance().getProgressByMsgid(message.getMsgId());
				        		Log.i("TAG", "Running progress: messageId=" + message.getMsgId() + " progress=" + progress + "%");
				        		uploadProgress.setProgress(progress);
				        		// When progress reaches 100, the entry is removed and polling
				        		// stops, so the next bind of this message shows no progress views.
				        		if(progress == 100){
				        			ProgressManager.getInstance().removeProgressByMsgid(message.getMsgId());
				        			uploadProgress.setVisibility(View.GONE);
				        			vUpload.setVisibility(View.GONE);
				        			if(uploadTimer != null){
										uploadTimer.cancel();
										uploadTimer.purge();
									}
				        		}
				        	}else{
				        		uploadProgress.setVisibility(View.GONE);
				        		vUpload.setVisibility(View.GONE);
				        		uploadTimer.cancel();
				        		uploadTimer.purge();
				        	}
				        }
				    });
				}
			};
			if (uploadTimer !=null) {
				uploadTimer.cancel();
				uploadTimer.purge();
			}
			uploadTimer = new Timer();
			uploadTimer.schedule(timerTask, 0, 100);
		}
		
		if (message.isPlayed()) {
			// Repoints the shared AudioUtils targets at this row, because a reused row may be
			// showing the message that is playing.
			AudioUtils.imPlayT = imvPlay;
			AudioUtils.textviewT = tvTimeAudio;  // textview time
			AudioUtils.pbAudioT = prAudio;      // progressbar audio
			AudioUtils.imPlayT.setImageResource(R.drawable.ic_stop_black);
			AudioUtils.pbAudioT.setProgress((int) (AudioUtils.percentAudio*100));
			// Remaining time from the played fraction: percentAudio 0.25 and duration 8 give
			// (1-0.25)*8*1000 = 6000 for getCallTime.
			int temp = (int) ((1-AudioUtils.percentAudio)*message.getDuration()*1000.0);
			AudioUtils.textviewT.setText(Utils.getCallTime(temp));
        } else {
        	tvTimeAudio.setText(message.getText());
			prAudio.setProgress(0);
		}
		
		vContent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (!message.isPlayed()) {   // not playing
					// Only one clip may play at a time; a non-null Common.mPlayer means another
					// clip is playing, and the user gets an error message instead.
					if(Common.mPlayer == null){ // no other audio playing
						timer = new Timer();
						AudioUtils.playAudio(message, tvTimeAudio, imvPlay, prAudio, timer);
					}else{
						Utils.reportMessage(context, context.getString(R.string.play_multi_voice_error));
					}
				} else {
					AudioUtils.stopAudio(message, tvTimeAudio, imvPlay, prAudio, timer);
				}
			}
		});
		
		uploadProgress.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				try {
					// Any failure in the lookup, stop or delete notification is printed and
					// ignored, so the tap has no visible effect.
					UploadFileToServer uploadFileToServer = (UploadFileToServer)AsyncTaskProgressManager.getInstance().getProgressByMsgid(message.getMsgId());
					uploadFileToServer.stop();
					NotifyService.notifyDeleteMessage(message.getMsgId());
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
		});
	}
	
	/**
	 * Resets the resend button and icon on each bind; a state not listed keeps the icon visible
	 * with whatever image it last showed.
	 */
	private void setStatusSend(int state){
		btnResend.setVisibility(View.GONE);
		imvStatusSend.setVisibility(View.VISIBLE);
		switch (state) {
		case 1:
			imvStatusSend.setImageResource(R.drawable.message_sending);
			break;
		case 2:
			imvStatusSend.setImageResource(R.drawable.message_sent);
			break;
		case 3:
			imvStatusSend.setImageResource(R.drawable.message_delivered);
			break;

		case -3:
			 imvStatusSend.setImageResource(R.drawable.message_error);
			 btnResend.setVisibility(View.VISIBLE);
			 break;
		case -1:
			imvStatusSend.setImageResource(R.drawable.message_block);
			break;
			
		case -2:
			imvStatusSend.setVisibility(View.GONE);
			break;
		}
	}
	
	@Override
	public View getView(){
		return view;
	}
}
