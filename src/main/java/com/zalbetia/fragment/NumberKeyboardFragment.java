/*
 * Number pad of ten digit keys and one delete key that forwards each press to a KeyboardListener.
 * onCreateView wires every button to this fragment, and onClick maps the clicked view id either to
 * its digit character or to onKeyDelClick. The fragment keeps no typed text itself, so the
 * listener owns all input state.
 */
package com.zalbetia.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evriza.R;
import com.zalbetia.listener.KeyboardListener;

public class NumberKeyboardFragment extends MFragment implements View.OnClickListener {

	/**
	 * Set only by the one-argument constructor; after the system re-creates the fragment through
	 * the empty constructor it stays null.
	 */
	private KeyboardListener mKeyboardListener;

	/**
	 * Used by the system when it restores the fragment; the host then puts in a new keyboard with
	 * its listener.
	 */
	public NumberKeyboardFragment() {
	}

	/**
	 * The listener is normally supplied here. It must be non-null, since onClick calls it without
	 * a check.
	 */
	public NumberKeyboardFragment(KeyboardListener listener) {
		mKeyboardListener = listener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.view_number_keyboard, container, false);

		// All eleven buttons share this fragment as their listener; a button added to the layout
		// does nothing until it is wired here and given a case in onClick.
		layout.findViewById(R.id.btn_number_0).setOnClickListener(this);
		layout.findViewById(R.id.btn_number_1).setOnClickListener(this);
		layout.findViewById(R.id.btn_number_2).setOnClickListener(this);
		layout.findViewById(R.id.btn_number_3).setOnClickListener(this);
		layout.findViewById(R.id.btn_number_4).setOnClickListener(this);
		layout.findViewById(R.id.btn_number_5).setOnClickListener(this);
		layout.findViewById(R.id.btn_number_6).setOnClickListener(this);
		layout.findViewById(R.id.btn_number_7).setOnClickListener(this);
		layout.findViewById(R.id.btn_number_8).setOnClickListener(this);
		layout.findViewById(R.id.btn_number_9).setOnClickListener(this);
		layout.findViewById(R.id.btn_number_del).setOnClickListener(this);

		return layout;
	}

	@Override
	public void onClick(View vClick) {
		// Digits are passed as chars, so btn_number_7 sends '7'. Ids that are not listed fall
		// through without any call.
		switch (vClick.getId()) {
		case R.id.btn_number_1:
			mKeyboardListener.onKeyClick('1');
			break;
		case R.id.btn_number_2:
			mKeyboardListener.onKeyClick('2');
			break;
		case R.id.btn_number_3:
			mKeyboardListener.onKeyClick('3');
			break;
		case R.id.btn_number_4:
			mKeyboardListener.onKeyClick('4');
			break;
		case R.id.btn_number_5:
			mKeyboardListener.onKeyClick('5');
			break;
		case R.id.btn_number_6:
			mKeyboardListener.onKeyClick('6');
			break;
		case R.id.btn_number_7:
			mKeyboardListener.onKeyClick('7');
			break;
		case R.id.btn_number_8:
			mKeyboardListener.onKeyClick('8');
			break;
		case R.id.btn_number_9:
			mKeyboardListener.onKeyClick('9');
			break;
		case R.id.btn_number_0:
			mKeyboardListener.onKeyClick('0');
			break;
		case R.id.btn_number_del:
			mKeyboardListener.onKeyDelClick();
			break;
		}
	}

}
