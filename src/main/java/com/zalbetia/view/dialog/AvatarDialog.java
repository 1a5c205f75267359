/*
 * Offers three photo actions (library, camera, remove) and forwards the tap to an
 * onAvatarDialogListener, then closes itself. The listener is called before dismiss, so it runs
 * while the dialog is still showing.
 */
package com.zalbetia.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.evriza.R;

public class AvatarDialog extends Dialog implements View.OnClickListener{
	
	private onAvatarDialogListener mListener;


	public AvatarDialog(Context context, onAvatarDialogListener listener) {
		super(context, R.style.Theme_Dialog);
		setContentView(R.layout.dialog_avatar);
		// Applies the platform dialog animation to showing and hiding by changing the window
		// attributes in place.
		getWindow().getAttributes().windowAnimations = android.R.style.Animation_Dialog; 
		// Tapping outside closes the dialog without calling any listener method.
		setCanceledOnTouchOutside(true);
		mListener = listener;
		View vChoosePhoto = findViewById(R.id.v_library);
		vChoosePhoto.setOnClickListener(this);
		View vTakePhoto = findViewById(R.id.v_camera);
		vTakePhoto.setOnClickListener(this);
		View vRemovePhoto = findViewById(R.id.v_remove);
		vRemovePhoto.setOnClickListener(this);
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.v_library:
			mListener.onChoosePhotoClick();
			dismiss();
			break;
		case R.id.v_camera:
			mListener.onTakePhotoClick();
			dismiss();
			break;
		case R.id.v_remove:
			mListener.onRemovePhotoClick();
			dismiss();
			break;
		}
		
	}
	

	/**
	 * Callbacks for the three rows; each is called once per tap, just before the dialog dismisses.
	 */
	public interface onAvatarDialogListener {
		public void onChoosePhotoClick();
		public void onTakePhotoClick();
		public void onRemovePhotoClick();
	}

}
