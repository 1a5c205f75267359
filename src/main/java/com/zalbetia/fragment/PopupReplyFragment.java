package com.zalbetia.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * One page of the popup reply pager: the messages exchanged with one user.
 */
public class PopupReplyFragment extends MessagePopupFragment {

	public static Fragment newInstance(int userId) {
		PopupReplyFragment fragment = new PopupReplyFragment();
		Bundle bundle = new Bundle();
		// MessagePopupFragment reads the user from this argument.
		bundle.putInt("userId", userId);
		fragment.setArguments(bundle);
		return fragment;
	}
}
