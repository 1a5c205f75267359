/*
 * Builds a selection dialog of notification sounds: the app's own message sound first, then every
 * notification tone from RingtoneManager. The stored URI for the chosen type (notify or message)
 * is read from Common.mPersonal before the list is built, so matching rows come out checked.
 * Tapping a row checks only that row, plays it and remembers it. OK passes the remembered URI as a
 * string to the listener callback that matches the type, and Cancel just closes.
 */
package com.zalbetia.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.evriza.R;
import com.zalbetia.adapter.RingtoneAdapter;
import com.zalbetia.common.AudioPlayer;
import com.zalbetia.common.Common;
import com.zalbetia.database.model.Ringtone;

import java.util.ArrayList;
import java.util.List;

public class RingtoneDialog extends Dialog {
	
/**
 * Values for the type argument: they choose which stored URI is preselected and which listener
 * callback OK calls.
 */
public static int NOTIFY_SOUND = 1;
public static int MESSAGE_SOUND = 2;
	
	private Context mContext;
	private ringtoneDialogInterface mListener;
	private List<Ringtone> listRingtone;
	private ListView mListView;
	private RingtoneAdapter mAdapter;
	private Ringtone mRingtone;
	/**
	 * If the type is neither constant, strUri stays null and OK never calls the listener.
	 */
	private int mType = NOTIFY_SOUND;
	private String strUri = null;
	private int mPosSelected = 0;

	public RingtoneDialog(Context context, int posSelected, int type, ringtoneDialogInterface listener) {
		super(context, R.style.Theme_Dialog);
		setContentView(R.layout.dialog_ringtone);
		getWindow().getAttributes().windowAnimations = android.R.style.Animation_Dialog;
		mContext = context;
		mListener = listener;
		mType = type;
		listRingtone = new ArrayList<Ringtone>();
		
		// strUri must be set before loadRingtones runs, because that method compares each row's
		// URI against it.
		if(Common.mPersonal != null){
			if(mType == NOTIFY_SOUND && Common.mPersonal.getNotifySound() != null){
				strUri = Common.mPersonal.getNotifySound();
			}else if(mType == MESSAGE_SOUND && Common.mPersonal.getMessageSound() != null){
				strUri = Common.mPersonal.getMessageSound();
			}
		}
		
		loadRingtones();
		
		// mPosSelected is already set by loadRingtones here, so the list scrolls to the saved
		// sound.
		mListView = (ListView) findViewById(R.id.list_ringtone);
		mAdapter = new RingtoneAdapter(mContext, listRingtone);
		mListView.setAdapter(mAdapter);
		mListView.setSelection(mPosSelected);
		mAdapter.notifyDataSetChanged();
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// Clears every other row's check so only one row is checked; the tapped sound is
				// played through a new AudioPlayer on each tap.
				for (Ringtone ringtone : listRingtone) {
					if (listRingtone.indexOf(ringtone) == position) {
						ringtone.setChecked(true);
						mRingtone = ringtone;
						AudioPlayer mAudioPlayer = new AudioPlayer();
						mAudioPlayer.start(mContext, ringtone.getUri());
					} else {
						ringtone.setChecked(false);
					}
				}
				mRingtone = listRingtone.get(position);
				mAdapter.notifyDataSetChanged();
			}
		});
		
		findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// mRingtone is set only by a row tap, so pressing OK without tapping a row reports
				// nothing and just closes.
				if (mRingtone != null && mRingtone.getUri()!=null) {
					if(mType == NOTIFY_SOUND){
						mListener.setNotifyRingtone(mRingtone.getUri().toString());
					}else if(mType == MESSAGE_SOUND){
						mListener.setMessageRingtone(mRingtone.getUri().toString());
					}
				}
				dismiss();
			}
		});
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void dismiss() {
		super.dismiss();
	}

	/**
	 * Fills listRingtone in display order and sets mPosSelected to the matching list index.
	 */
	public void loadRingtones() {
		boolean isChecked = false;
		// The app's bundled raw sound is always entry 0, so tone rows are shifted down by one.
		Uri soundUri = Uri.parse("android.resource://"+ Common.context.getPackageName() +"/raw/msg_received");
		if (soundUri.toString().equals(strUri)) {
			listRingtone.add(new Ringtone("BChat", soundUri, true));
		}else{
			listRingtone.add(new Ringtone("BChat", soundUri, false));
		}
		RingtoneManager manager = new RingtoneManager(mContext);
		manager.setType( RingtoneManager.TYPE_NOTIFICATION );
	    Cursor cursor = manager.getCursor();
		while (cursor.moveToNext()) {
			String notificationTitle = cursor.getString(1);
			int pos = cursor.getPosition();
			Uri uri = manager.getRingtoneUri(pos);
				if (uri.toString().equals(strUri)) {
					// Adds one for the entry at index 0: a tone at cursor position 2 sits at list
					// index 3.
					mPosSelected = cursor.getPosition() + 1;
					listRingtone.add(new Ringtone(notificationTitle, uri, true));
					isChecked = true;
				}else{
					listRingtone.add(new Ringtone(notificationTitle, uri, false));
				}
		}
		cursor.close();
		/*no system ringtone matched: check the first entry*/
		if(!isChecked){
			try{
				listRingtone.get(0).setChecked(true);
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public interface ringtoneDialogInterface {
		void setNotifyRingtone(String uri);
		void setMessageRingtone(String uri);
	}

}
