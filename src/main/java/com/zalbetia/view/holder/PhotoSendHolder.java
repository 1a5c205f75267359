/*
 * Binds an outgoing photo row and keeps its upload ring in step with the upload. setMessage shows
 * the image and send state, then starts showUploadProgress, which polls ProgressManager from a
 * Timer thread and posts each reading to the main looper through handler. The timer field is
 * shared state: each bind cancels the previous poller, and a reading whose poller is no longer
 * current is ignored. toUri and openPhoto are package helpers that PhotoToHolder reuses.
 */
package com.zalbetia.view.holder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evriza.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalbetia.activity.more.ViewPhotoActivity;
import com.zalbetia.business.AsyncTaskProgressManager;
import com.zalbetia.business.ProgressManager;
import com.zalbetia.business.UploadFileToServer;
import com.zalbetia.common.Common;
import com.zalbetia.database.model.IMMessage;
import com.zalbetia.service.NotifyService;
import com.zalbetia.view.circleprogress.DonutProgress;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Row for an outgoing photo: the local picture with its upload progress ring, the time and the
 * send state. A tap opens the photo; a tap on the ring cancels the upload.
 */
public class PhotoSendHolder extends BaseHolder {
	private Context context;
	private ImageView imPhoto;
	private TextView tvTime;
	private ImageView imvStatusSend;
	private View btnResend;
	private View vUpload;
	private DonutProgress uploadProgress;
	/**
	 * The poller of the message currently bound, or null after a bind that found no tracked
	 * progress. The timer thread never reads it; only the runnables posted to handler do.
	 */
	private Timer timer;
	/**
	 * Created on the constructing thread, so every posted reading runs on that thread's looper,
	 * where the views may be changed.
	 */
	private Handler handler = new Handler();

	@SuppressLint("InflateParams")
	public PhotoSendHolder(Context ctx, LayoutInflater inflater) {
		this.context = ctx;
		view = inflater.inflate(R.layout.row_photo_send, null);
		imPhoto = (ImageView) view.findViewById(R.id.im_photo);
		tvTime = (TextView) view.findViewById(R.id.tv_time);
		imvStatusSend = (ImageView) view.findViewById(R.id.im_status_sent);
		btnResend = view.findViewById(R.id.btn_resend);
		vUpload = view.findViewById(R.id.v_pr_upload);
		uploadProgress = (DonutProgress) view.findViewById(R.id.pr_upload);
		// Fixes the photo to a square of the shared small bubble width, so the row has its final
		// size before the image loads.
		ViewGroup.LayoutParams params = imPhoto.getLayoutParams();
		params.width = Common.smallWidthBubbleChatPicture;
		params.height = Common.smallWidthBubbleChatPicture;
		view.setTag(this);
	}

	@Override
	public void setMessage(final IMMessage message) {
		tvTime.setText(message.getShortDate());
		// The same URI is used for loading and is captured for the tap handler below.
		final String uri = toUri(message.getPath());
		ImageLoader.getInstance().displayImage(uri, imPhoto);
		setStatusSend(imvStatusSend, btnResend, message.getState());
		showUploadProgress(message.getMsgId());

		getContent().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openPhoto(context, uri);
			}
		});
		uploadProgress.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A missing task or one of another type throws; the tap then does nothing.
				try {
					UploadFileToServer uploadFileToServer = (UploadFileToServer) AsyncTaskProgressManager.getInstance()
							.getProgressByMsgid(message.getMsgId());
					uploadFileToServer.stop();
					NotifyService.notifyDeleteMessage(message.getMsgId());
				} catch (Exception e) {
				}
			}
		});
	}

	/**
	 * Polls ProgressManager every 100 ms while it tracks this message; the timer of the message
	 * shown before in this reused row is cancelled first.
	 */
	private void showUploadProgress(final int msgId) {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		// Without a tracked progress for this message, the ring is hidden and no timer is started.
		if (!ProgressManager.getInstance().containProgress(msgId)) {
			setUploadVisible(false);
			return;
		}
		// Kept in a final local so each posted reading can tell whether it still belongs to the
		// current bind.
		final Timer pollTimer = new Timer();
		timer = pollTimer;
		pollTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						// A reading posted before a rebind can arrive after it; comparing with the
						// current timer drops it, so the old message's value never lands in the
						// reused row.
						if (timer != pollTimer) {
							return;
						}
						ProgressManager progressManager = ProgressManager.getInstance();
						// Losing the entry or reaching 100 ends polling: the ring is hidden and
						// the timer cancelled, so e.g. a reading of 100 hides the ring rather than
						// showing 100%.
						if (progressManager.containProgress(msgId) && progressManager.getProgressByMsgid(msgId) < 100) {
							setUploadVisible(true);
							uploadProgress.setProgress(progressManager.getProgressByMsgid(msgId));
						} else {
							setUploadVisible(false);
							pollTimer.cancel();
						}
					}
				});
			}
		}, 0, 100);
	}

	private void setUploadVisible(boolean isVisible) {
		vUpload.setVisibility(isVisible ? View.VISIBLE : View.GONE);
		uploadProgress.setVisibility(isVisible ? View.VISIBLE : View.GONE);
	}

	/**
	 * A local file path becomes a "file://" URI; URIs (http, file, assets) are kept.
	 */
	static String toUri(String path) {
		if (path != null && path.startsWith("/")) {
			return "file://" + path;
		}
		return path;
	}

	static void openPhoto(Context context, String uri) {
		// When the message path is null, toUri returns null and the tap does nothing.
		if (uri == null || uri.length() == 0) {
			return;
		}
		Intent intent = new Intent(context, ViewPhotoActivity.class);
		// The viewer receives the URI under the "photo_path" extra key.
		intent.putExtra("photo_path", uri);
		context.startActivity(intent);
	}

	@Override
	public View getView() {
		return view;
	}
}
