package com.zalbetia.fragment;

import android.view.View;

import com.actionbarsherlock.app.SherlockFragment;

/**
 * Base of the app's fragments: a click listener for their views and one progress dialog at a
 * time, like CusActionbarActivity offers to activities.
 */
public class MFragment extends SherlockFragment implements View.OnClickListener {

	private ProgressDialogFragment progressDialogFragment;

	@Override
	public void onClick(View v) {
	}

	/**
	 * Often called from broadcast receivers, when the fragment may be detached or its state
	 * saved, so failures are only logged.
	 */
	public void showProgressDialog(String content) {
		try {
			dismissProgressDialog();
			progressDialogFragment = ProgressDialogFragment.newInstance(null, content);
			progressDialogFragment.show(getFragmentManager(), "BChat");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void dismissProgressDialog() {
		try {
			if (progressDialogFragment != null) {
				progressDialogFragment.dismiss();
				progressDialogFragment = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
