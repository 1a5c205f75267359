/*
 * Binds a received voice-message row to a message. For chat type 3 it shows the sender's name.
 * Playback state comes from the static fields of AudioUtils: a playing message shows a loading
 * icon until AudioUtils.isLoadedAudio is set, then a stop icon, along with the played fraction and
 * remaining time. Tapping the bubble sets up the AudioUtils handler and starts playAudioTo on a
 * new thread, or stops playback if the message is playing.
 */
package com.zalbetia.view.holder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evriza.R;
import com.zalbetia.business.UserManager;
import com.zalbetia.common.AudioUtils;
import com.zalbetia.common.Common;
import com.zalbetia.common.Utils;
import com.zalbetia.database.model.IMMessage;
import com.zalbetia.database.model.User;

import java.util.Timer;

public class AudioToHolder extends BaseHolder{
	private Context context;
	private TextView tvName;
	private View vContent;
	private TextView tvTime;
	private TextView tvTimeAudio;
	private ImageView imvPlay;
	private ProgressBar prAudio;
	/**
	 * Assigned on the playback thread when playback starts, and later passed to stopAudio from the
	 * UI thread.
	 */
	private Timer timer;
	
	
	@SuppressLint("InflateParams")
	public AudioToHolder(Context ctx, LayoutInflater inflater){
		this.context = ctx;
		view = inflater.inflate(R.layout.row_audio_to, null);
		vContent = view.findViewById(R.id.v_content);
		tvTime = (TextView)view.findViewById(R.id.tv_time);
		tvName = (TextView)view.findViewById(R.id.tv_name);
		tvTimeAudio = (TextView) view.findViewById(R.id.tv_time_audio);
		imvPlay = (ImageView)view.findViewById(R.id.im_play);
		prAudio = (ProgressBar) view.findViewById(R.id.progressbar);
		view.setTag(this);
	}
	
	@Override
	public void setMessage(final IMMessage imMessage){
		tvTime.setText(imMessage.getShortDate());
		// For chat type 3 the sender is looked up in memory, then in the database. If neither has
		// the user, the name is cleared.
		if(imMessage.getChatType() == 3){
			int userId = imMessage.getGroupFromId();
			User user = UserManager.getInstance().getUserByUserId(userId);
			if(user == null){
				user = Common.userDb.getUserByUserId(userId);
			}
			if(user != null){
				tvName.setText(user.getFullname());
			} else {
				tvName.setText("");
			}
		}
		if (imMessage.isPlayed()) {
			// Repoints the shared AudioUtils targets at this row, so playback updates follow the
			// message when rows are reused.
			AudioUtils.imPlayT = imvPlay;
			AudioUtils.textviewT = tvTimeAudio;  // textview time
			AudioUtils.pbAudioT = prAudio;      // progressbar audio
			if (!AudioUtils.isLoadedAudio) {
				imvPlay.setImageResource(R.drawable.ic_loading);
			} else {
				imvPlay.setImageResource(R.drawable.ic_stop_black);
			}
			prAudio.setProgress((int) (AudioUtils.percentAudio*100));
			// Same formula as the sent row: percentAudio 0.5 and duration 4 give 0.5*4*1000 =
			// 2000.
			int temp = (int) ((1-AudioUtils.percentAudio)*imMessage.getDuration()*1000.0);
			AudioUtils.textviewT.setText(Utils.getCallTime(temp));
        } else {
        	tvTimeAudio.setText(imMessage.getText());
			prAudio.setProgress(0);
		}
		
		vContent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (!imMessage.isPlayed()) {   // not playing
					if(Common.mPlayer == null){ // no other audio playing
						// The handler is prepared on the tapping thread before the worker thread
						// starts, which gives playAudioTo a way back to this thread.
						AudioUtils.initHandler();
						Thread thread = new Thread(new Runnable() {
							@Override
							public void run() {
								timer = new Timer();
								AudioUtils.playAudioTo(imMessage, tvTimeAudio, imvPlay, prAudio, timer);
							}
						});
						thread.start();
					}else{
						Utils.reportMessage(context, context.getString(R.string.play_multi_voice_error));
					}
				} else {
					AudioUtils.stopAudio(imMessage, tvTimeAudio, imvPlay, prAudio, timer);
				}
			}
		});
	}
	
	@Override
	public View getView(){
		return view;
	}
}
