package com.zalbetia.listener;

import android.view.View;

/**
 * Holder for the custom keyboard's panel, open, close and send callbacks.
 */
public class ICusKeyboard {
	/*
	 * Listener init keyboard panels
	 */
	public static interface InitKeyboardListener {
		/**
		 * Each init callback returns the View to use as that panel.
		 */
		public View onInitLayoutEmotionsListener();

		public View onInitLayoutVoiceListener();

		public View onInitLayoutOptionListener();
	}

	/*
	 * Listener close panel
	 */
	public static interface CloseCusKeyboarListener {
		public void onCloseCusKeyboard();
	}

	/*
	 * Listener open panel
	 */
	public static interface OpenCusKeyboarListener {
		public void onOpenCusKeyboard();
	}

	/*
	 * Click send message
	 */
	public static interface SendSmsClickListener {
		public void onSendSmsClick();
	}

	/*
	 * Click send message
	 */
	public static interface SendReengClickListener {
		public void onSendReengClick();
	}

	/*
	 * Change of message list size
	 */
	public static interface ChangeListMessageSizeListener {
		public void onChangeListMessageSize(int num);
	}

}
