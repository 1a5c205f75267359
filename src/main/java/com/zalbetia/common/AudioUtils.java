/*
 * Plays voice-message audio through the one MediaPlayer in Common.mPlayer and keeps a row's time
 * label, progress bar and play/stop icon in step with it. playAudio prepares a file synchronously
 * and starts at once. playAudioTo prepares asynchronously and starts from onPrepared, so it needs
 * initHandler to have run first. Both save the current message and its views in static fields and
 * schedule a once-a-second TimerTask that posts countdown and progress updates through a Handler.
 * The stop and release methods use those static fields to reset whichever row was started last.
 */
package com.zalbetia.common;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evriza.R;
import com.zalbetia.database.model.IMMessage;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class AudioUtils {
	/**
	 * These references to the playing row are overwritten by each play call and read later by the
	 * stop methods and by the timer and listener callbacks.
	 */
	public static ProgressBar pbAudioT;
	public static IMMessage imMessageT;
	public static IMMessage messageT;
	public static ImageView imPlayT;
	public static TextView tvTimeT;
	public static TextView textviewT;
	/**
	 * Computed from whole elapsed seconds divided by the clip duration; the progress bar shows
	 * this value times 100.
	 */
	public static float percentAudio;
	public static Timer timerT;
	static Timer checkPlayingTimer;
	/**
	 * Becomes true only once playAudioTo's player is prepared, and is reset on completion or
	 * error.
	 */
	public static boolean isLoadedAudio = false;
	static Handler handler;
	private static Timer timer;
	/**
	 * Must be called on the thread that should receive UI updates, and before playAudioTo; later
	 * calls keep the first Handler.
	 */
	public static void initHandler(){
		if(handler == null){
			handler = new Handler();
		}
	}
	/**
	 * Stops any clip in progress, then plays the message's file from the start. The timer passed
	 * in must not have been cancelled, because scheduling on a cancelled Timer throws
	 * IllegalStateException. It is saved in timerT so the next play or stop can cancel it.
	 */
	public static void playAudio(final IMMessage message, TextView tvTime, ImageView imPlay, ProgressBar pbAudio, Timer timer){
		messageT = message;
		textviewT = tvTime;
		imPlayT = imPlay;
		pbAudioT = pbAudio;
		if(Common.mPlayer != null){
			Common.mPlayer.stop();
			Common.mPlayer.release();
			Common.mPlayer = null;
		}
		if(timerT != null){
			timerT.cancel();
		}
		messageT.setPlayed(false);
		textviewT.setText(message.getText());
		pbAudioT.setProgress(0);
		percentAudio = 0;
		imPlayT.setImageResource(R.drawable.ic_stop);

		final long startTime = System.currentTimeMillis();
		// This Handler is bound to the calling thread, so that thread needs a Looper; the timer
		// thread posts through it to update the views.
		final Handler handler = new Handler();
		TimerTask timerTask = new TimerTask() {
		    @Override
		    public void run() {
		        handler.post(new Runnable(){
		            public void run() {
		            	// Example with a 10 s clip at 2500 ms elapsed: remaining is 7500 and
		            	// percentAudio is 2/10 = 0.2, because elapsed time is cut to whole seconds
		            	// before dividing. Remaining is then cut to 7000.
		            	int playDuration = (int) (System.currentTimeMillis() - startTime);
		            	int remainingDuration = (int) ((messageT.getDuration() * 1000) - playDuration);
		            	if(remainingDuration < 0)remainingDuration = 0;
		            	percentAudio = (float)(playDuration / 1000) / (float)messageT.getDuration();
		            	if(remainingDuration % 1000 == 0){
		            		remainingDuration = (remainingDuration / 1000) * 1000;
		            	}else{
		            		remainingDuration = (remainingDuration / 1000) * 1000;
		            	}
		            	textviewT.setText(Utils.getCallTime(remainingDuration));
		            	pbAudioT.setProgress((int) (percentAudio * 100));
		            }
		        });
		    }
		};
		Common.mPlayer = new MediaPlayer();
		// When the clip ends naturally, the player is released and the row goes back to its idle
		// text and an empty bar.
		Common.mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
            	imPlayT.setImageResource(R.drawable.ic_play_black);
            	Common.mPlayer.stop();
    			Common.mPlayer.release();
    			Common.mPlayer = null;
    			if (timerT != null) {
    				timerT.cancel();
    			}
    			messageT.setPlayed(false);
        		textviewT.setText(message.getText());
        		percentAudio = 0;
    			pbAudioT.setProgress((int) (percentAudio * 100));
            }
        });
		// prepare blocks the caller until the file is ready. On IOException the new player is
		// released, the icon is reverted and no timer is started.
		try{
			Common.mPlayer.setDataSource(message.getPath());
			Common.mPlayer.prepare();
		} catch (IOException e) {
			e.printStackTrace();
			Common.mPlayer.release();
			Common.mPlayer = null;
			imPlayT.setImageResource(R.drawable.ic_play_black);
			return;
		}
		Common.mPlayer.start();
		// The first tick runs immediately, then every 1000 ms.
		timer.schedule(timerTask, 0, 1000);
		messageT.setPlayed(true);
		timerT = timer;
	}
	
	private static void releaseResource(){
		if(timer != null){
			timer.cancel();
		}
		if(checkPlayingTimer != null){
			checkPlayingTimer.cancel();
		}
		if(Common.mPlayer != null){
			Common.mPlayer.release();
			Common.mPlayer = null;
		}	
	}
	
	/**
	 * The shared player is detached from Common.mPlayer before releaseResource runs.
	 * releaseResource therefore skips it, and the release happens on a separate thread instead of
	 * the caller's.
	 */
	public static void releaseAll(){
		final MediaPlayer player = Common.mPlayer;
		Common.mPlayer = null;
		releaseResource();
		Thread thread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				if(player != null){
					player.release();
				}
			}
		});
		thread.start();
	}
	
	/**
	 * Acts only if playAudioTo has set imMessageT. It resets that row's views, then releases
	 * players and timers.
	 */
	public static void stopAudioIncome(){
		if(imMessageT != null){
			stopAudio(imMessageT, tvTimeT, imPlayT, pbAudioT, timerT);
			releaseAll();
		}
	}
	
	/**
	 * Does nothing unless initHandler has created handler. It shows the loading icon, calls
	 * prepareAsync and returns; playback, the stop icon and the countdown start in onPrepared. The
	 * message is marked played before loading finishes.
	 */
	public static void playAudioTo(final IMMessage message, final TextView tvTime, final ImageView imPlay,final ProgressBar pbAudio, final Timer timer){	
		if(handler != null){
			tvTimeT = tvTime;
			imPlayT = imPlay;
			pbAudioT = pbAudio;
			imMessageT = message;
			
			if(timerT != null){
				timerT.cancel();
			}
			if(checkPlayingTimer != null){
				checkPlayingTimer.cancel();
			}
			if(Common.mPlayer != null){
				Common.mPlayer.release();
				Common.mPlayer = null;
			}
			imMessageT.setPlayed(true);
			percentAudio = 0;
			isLoadedAudio = false;
			
			// The view updates go through handler, so they run on that handler's thread whichever
			// thread calls this method.
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					pbAudioT.setProgress(0);
					tvTimeT.setText(message.getText());
					imPlayT.setImageResource(R.drawable.ic_loading);
				}
			});
		
			Common.mPlayer = new MediaPlayer();
			Common.mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			Common.mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				
				public void onPrepared(MediaPlayer mp) {
					isLoadedAudio = true;
					Common.mPlayer.start();
					imMessageT.setPlayed(true);
					imPlayT.setImageResource(R.drawable.ic_stop_black);
					
					final long startTime = System.currentTimeMillis();
					TimerTask timerTask = new TimerTask() {
					    @Override
					    public void run() {
					        handler.post(new Runnable(){
					            public void run() {
					            	int playDuration = (int) (System.currentTimeMillis() - startTime);
					            	int remainingDuration = (int) ((imMessageT.getDuration() * 1000) - playDuration);
					            	percentAudio = (float)(playDuration / 1000) / (float)imMessageT.getDuration();
					            	if(remainingDuration < 0)remainingDuration = 0;
					            	if(remainingDuration % 1000 == 0){
					            		remainingDuration = (remainingDuration / 1000) * 1000;
					            	}else{
					            		// Remaining time is rounded up to a whole second: 7300 ms
					            		// shows as 8000. The label reads 0 only once elapsed time
					            		// reaches the duration.
					            		remainingDuration = ((remainingDuration / 1000) + 1) * 1000;
					            	}
					            	tvTimeT.setText(Utils.getCallTime(remainingDuration));
					            	pbAudioT.setProgress((int) (percentAudio * 100));
					            }
					        });
					    }
					};
					timer.schedule(timerTask, 0, 1000);
					if(checkPlayingTimer != null){
						checkPlayingTimer.cancel();
					}
				}
			});
			
			Common.mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
	            @Override
	            public void onCompletion(MediaPlayer mp) {
	            	imPlayT.setImageResource(R.drawable.ic_play_black2);
	            	if(timer != null){
						timer.cancel();
					}
	            	if(checkPlayingTimer != null){
						checkPlayingTimer.cancel();
					}
	            	Common.mPlayer.release();
					Common.mPlayer = null;
	            	imMessageT.setPlayed(false);
	            	isLoadedAudio = false;
					percentAudio = 0;
					pbAudioT.setProgress(0);
	    			tvTimeT.setText(imMessageT.getText());
	            }
	        });
			Common.mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					// Returning false lets MediaPlayer go on to call the completion listener,
					// which releases the player.
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							imPlayT.setImageResource(R.drawable.ic_play_black2);
							if(timer != null){
								timer.cancel();
							}
							if(checkPlayingTimer != null){
								checkPlayingTimer.cancel();
							}
							imMessageT.setPlayed(false);
							isLoadedAudio = false;
							pbAudioT.setProgress(0);
					    	tvTimeT.setText(message.getText());	
						}
					});
					return false;
				}
			});
			try{
				Common.mPlayer.setDataSource(message.getPath());
				Common.mPlayer.prepareAsync();
			} catch (Exception e) {
				e.printStackTrace();
				handler.post(new Runnable() {
					@Override
					public void run() {
						imPlayT.setImageResource(R.drawable.ic_play_black2);
						if(timer != null){
							timer.cancel();
						}
						if(checkPlayingTimer != null){
							checkPlayingTimer.cancel();
						}
						imMessageT.setPlayed(false);
						isLoadedAudio = false;
						pbAudioT.setProgress(0);
				    	tvTimeT.setText(message.getText());	
					}
				});
			}
			// The timer is stored even if starting failed, so a later stop still cancels it.
			AudioUtils.timerT = timer;
		}
	}
	
	/**
	 * Resets the row passed in, not the one held in the static fields. The play icon variant
	 * depends on whether the message was addressed to Common.userId.
	 */
	public static void stopAudio(final IMMessage message, final TextView tvTime, final ImageView imPlay, final ProgressBar pbAudio, final Timer timer){
		try{
			if(Common.mPlayer != null){
				Common.mPlayer.stop();
				Common.mPlayer.release();								
				Common.mPlayer = null;
			}
		}catch(Exception ex){
			Common.mPlayer.release();
			Common.mPlayer = null;
		}
		if(timer != null){
			timer.cancel();
		}		
		message.setPlayed(false);	
		if(message.getToUserId() != Common.userId){
			imPlay.setImageResource(R.drawable.ic_play_black);
		}else{
			imPlay.setImageResource(R.drawable.ic_play_black2);
		}
		tvTime.setText(message.getText());
		pbAudio.setProgress(0);
	}
	
	/**
	 * Resets the row last started by playAudio through messageT, and does nothing if messageT was
	 * never set. View updates are skipped when imPlayT is null.
	 */
	public static void stopAllAudio(){
		if(AudioUtils.messageT != null){
			try{
				if(Common.mPlayer != null){
					Common.mPlayer.stop();
					Common.mPlayer.release();								
					Common.mPlayer = null;
				}
			}catch(Exception ex){
				ex.printStackTrace();
			}
			if(AudioUtils.timerT != null){
				AudioUtils.timerT.cancel();
			}
			AudioUtils.messageT.setPlayed(false);	
			if(AudioUtils.imPlayT != null){
				AudioUtils.imPlayT.setImageResource(R.drawable.ic_play_black);
				AudioUtils.textviewT.setText(AudioUtils.messageT.getText());
				AudioUtils.pbAudioT.setProgress(0);
			}
		}
	}
}
