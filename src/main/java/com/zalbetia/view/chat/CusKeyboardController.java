/*
 * Coordinates a chat bar and a drawer panel holding sticker, attach and voice views with the
 * system soft keyboard. Two global-layout listeners measure the soft keyboard and chat bar
 * heights, derive the panel's top offset, and report the message-list height through the size
 * listener. Soft-keyboard shown and hidden callbacks open the panel or animate it closed.
 * flagHiddenKeyboardByCharbar keeps the panel open when an emoji or attach menu is what hid the
 * soft keyboard. Button clicks choose the visible sub-panel and forward to the ButtonChatListener,
 * and the offset is saved in preferences for the next session.
 */
package com.zalbetia.view.chat;

import android.content.SharedPreferences;
import android.graphics.Rect;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;

import com.evriza.R;
import com.zalbetia.activity.CusSlidingFragmentActivity;
import com.zalbetia.common.Common;
import com.zalbetia.common.Utils;
import com.zalbetia.listener.ButtonChatListener;
import com.zalbetia.listener.ICusKeyboard;

public class CusKeyboardController implements CusRelativeLayout.IKeyboardChanged, View.OnClickListener,
		CusKeyboardWidget.OnDrawerOpenListener, CusKeyboardWidget.OnDrawerScrollListener,
		CusKeyboardWidget.OnDrawerCloseListener, View.OnTouchListener {
	private String TAG = CusKeyboardController.class.getSimpleName();

	private CusSlidingFragmentActivity activity;
	private ButtonChatListener buttonChatListener;
	private ICusKeyboard.ChangeListMessageSizeListener changeListMessageSizeListener;
	private View rootView;
	/**
	 * Last root view height seen, used as the full height when the panel is closed.
	 */
	private int mScreenHeight;

	private CusKeyboardWidget keyboardWidget;
	/**
	 * Zero until first measured, so the first positive keypad height always repositions the panel.
	 */
	private int mKeyboardHeight;
	/**
	 * Y of the panel's top, and the place where the message list ends while the panel is open.
	 */
	private int mTopOffset;
	private int mChatbarHeight;
	private int mActionbarHeight;

	// CusKeyboard
	private View vChatbar, vSticker, vAttach, vVoice;
	private EditText etChat;
	private View menuAttachEmoji, menuAttachMore, btnSend;
	private View atVoice, atPhoto, atCamera, atFile, atLocation, atDraw, btnDownloadSticker;

	private static final int SLIDE_OFF_CONTENT_AND_CLOSE_CUSTOM_KEYBOARD = 2;
	/**
	 * Blocks repeated hide requests; set when a hide starts or the panel closes, cleared when it
	 * opens.
	 */
	boolean isHidening = false;
	boolean flagHiddenKeyboardByCharbar = false;
	/**
	 * Tracks whether the system soft keyboard is down, starting as down.
	 */
	private boolean isHiddenKeyboard = true;

	public CusKeyboardController(CusSlidingFragmentActivity activity, final CusRelativeLayout rootView,
			final CusKeyboardWidget keyboardWidget, ButtonChatListener buttonChatListener,
			ICusKeyboard.ChangeListMessageSizeListener changeListMessageSizeListener) {
		this.activity = activity;
		this.buttonChatListener = buttonChatListener;
		this.changeListMessageSizeListener = changeListMessageSizeListener;
		this.rootView = rootView;
		this.keyboardWidget = keyboardWidget;

		// set offset of custom keyboard by last time open
		mTopOffset = Common.preferences.getInt("chat_top_offset", Common.topOffsetKeyboardDefault);
		this.keyboardWidget.setTopOffset(mTopOffset);
		this.keyboardWidget.lock();
		rootView.addKeyboardStateChangedListener(this);
		registerChatbarHeightChange(rootView);
		registerKeyboardHeightChange(rootView);

		// find view
		vChatbar = keyboardWidget.findViewById(R.id.v_chatbar);
		vSticker = keyboardWidget.findViewById(R.id.v_sticker);
		vAttach = keyboardWidget.findViewById(R.id.v_attach);
		vVoice = keyboardWidget.findViewById(R.id.v_voice);

		etChat = (EditText) keyboardWidget.findViewById(R.id.et_chat);
		menuAttachEmoji = keyboardWidget.findViewById(R.id.menu_chat_attach_emoji);
		menuAttachMore = keyboardWidget.findViewById(R.id.menu_chat_attach_more);
		btnSend = keyboardWidget.findViewById(R.id.btn_send);
		atVoice = keyboardWidget.findViewById(R.id.btn_attach_voice);
		atPhoto = keyboardWidget.findViewById(R.id.btn_attach_photo);
		atCamera = keyboardWidget.findViewById(R.id.btn_attach_camera);
		atFile = keyboardWidget.findViewById(R.id.btn_attach_file);
		atLocation = keyboardWidget.findViewById(R.id.btn_attach_location);
		atDraw = keyboardWidget.findViewById(R.id.btn_attach_draw);
		btnDownloadSticker = keyboardWidget.findViewById(R.id.btn_download);

		// set listener
		menuAttachEmoji.setOnClickListener(this);
		menuAttachMore.setOnClickListener(this);
		btnSend.setOnClickListener(this);

		atVoice.setOnClickListener(this);
		atPhoto.setOnClickListener(this);
		atCamera.setOnClickListener(this);
		atFile.setOnClickListener(this);
		atLocation.setOnClickListener(this);
		atDraw.setOnClickListener(this);
		btnDownloadSticker.setOnClickListener(this);

		etChat.setOnClickListener(this);
		etChat.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Runs only on focus gain.
				if (hasFocus) {
					// Focus gain opens the panel and requests the soft keyboard together.
					keyboardWidget.open();
					Utils.showSoftKeyboard(CusKeyboardController.this.activity, etChat);
				}
			}
		});

		keyboardWidget.setOnDrawerOpenListener(this);
		keyboardWidget.setOnDrawerCloseListener(this);
		keyboardWidget.setOnDrawerScrollListener(this);

		// If the bar has not been laid out yet this is 0; the chat bar layout listener corrects it
		// and shifts mTopOffset on the first real layout.
		mChatbarHeight = vChatbar.getHeight();
		mActionbarHeight = (int) activity.getResources().getDimension(R.dimen.actionbar_height);
	}

	@Override
	public void onKeyboardShown() {
		isHiddenKeyboard = false;
		keyboardWidget.open();
		// Clearing the flag means a later soft-keyboard hide will close the panel again unless a
		// menu sets it first.
		flagHiddenKeyboardByCharbar = false;
	}

	@Override
	public void onKeyboardHidden() {
		isHiddenKeyboard = true;
		// When the emoji or attach menu hid the soft keyboard, the panel stays open to show that
		// menu; otherwise it slides closed.
		if (!flagHiddenKeyboardByCharbar) {
			closeCusKeyboardFolowRootView();
		}
	}

	private void registerKeyboardHeightChange(final View rootView) {
		rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				Rect r = new Rect();
				rootView.getWindowVisibleDisplayFrame(r);
				int screenHeight = rootView.getRootView().getHeight();

				// r.bottom is the position above soft keypad or device button.
				// if keypad is shown, the r.bottom is smaller than that before.
				int keypadHeight = screenHeight - r.bottom;

				// Reacts only to a new positive height; for example a screen height of 1920 with
				// r.bottom 1100 gives 820, and the same 820 on later layouts does nothing.
				if (keypadHeight > 0 && keypadHeight != mKeyboardHeight) {
					mKeyboardHeight = keypadHeight;
					// Places the panel top just above the chat bar, for example root 1000 and bar
					// 120 give 880.
					mTopOffset = rootView.getHeight() - mChatbarHeight;
					// Posted so the offset is applied after the current layout pass.
					rootView.post(new Runnable() {
						@Override
						public void run() {
							try {
								Thread.sleep(50);
							} catch (Exception e) {
							}
							setOffsetKeyboard();
							keyboardWidget.open();
							if (keyboardWidget != null) {
								changeListMessageSizeListener.onChangeListMessageSize(mTopOffset + mActionbarHeight);
							}
						}
					});

					SharedPreferences.Editor editor = Common.preferences.edit();
					// Stores the offset plus the chat bar height, which the constructor reads back
					// as the starting offset.
					editor.putInt("chat_top_offset", mTopOffset + mChatbarHeight);
					editor.commit();
				}

				// While the panel is closed, the list gets the root height less the chat bar, plus
				// the action bar height.
				if (rootView.getHeight() > 0 && mScreenHeight != rootView.getHeight()) {
					if (keyboardWidget != null && !keyboardWidget.isOpened()
							&& changeListMessageSizeListener != null) {
						changeListMessageSizeListener.onChangeListMessageSize(rootView.getHeight() - mChatbarHeight
								+ mActionbarHeight);
					}
					mScreenHeight = rootView.getHeight();
				}
			}
		});
	}

	private void registerChatbarHeightChange(final View rootView) {
		final View chatBarView = rootView.findViewById(R.id.v_chatbar);
		chatBarView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				if (mChatbarHeight != chatBarView.getHeight()) {
					// Example: the bar grows from 120 to 180, so different is 60 and the panel top
					// moves from 880 to 820, keeping the panel under the bar.
					int different = chatBarView.getHeight() - mChatbarHeight;
					mChatbarHeight = chatBarView.getHeight();
					mTopOffset = mTopOffset - different;
					setOffsetKeyboard();
					// Open panel: the list ends at the panel top; closed: the list fills the last
					// root height less the bar.
					if (isOpened()) {
						changeListMessageSizeListener.onChangeListMessageSize(mTopOffset + mActionbarHeight);
					} else {
						changeListMessageSizeListener.onChangeListMessageSize(mScreenHeight - mChatbarHeight
								+ mActionbarHeight);
					}
				}
			}
		});
	}

	// mapping custom keyboard y to root view's height
	private void setOffsetKeyboard() {
		keyboardWidget.setTopOffset(mTopOffset);
	}

	public boolean isOpened() {
		return keyboardWidget.isOpened();
	}

	public synchronized void hideCusKeyboardController() {
		// Does nothing while the panel is closed or while a hide is already under way.
		if (isOpened() && !isHidening) {
			isHidening = true;
			hideKeyboardController();
		}
	}

	public void hideKeyboardController() {
		// With the soft keyboard down, the panel is collapsed directly; otherwise only the soft
		// keyboard is hidden here, and the panel close follows through onKeyboardHidden.
		if (isHiddenKeyboard) {
			startContentSlidingOffAnd(SLIDE_OFF_CONTENT_AND_CLOSE_CUSTOM_KEYBOARD);
		} else {
			Utils.hideSoftKeyboardWithEditText(activity, etChat);
		}
	}

	private synchronized void startContentSlidingOffAnd(int isFlag) {
		// Only this flag value is handled, and the sub-panels are hidden before the close
		// animation starts.
		if (isFlag == SLIDE_OFF_CONTENT_AND_CLOSE_CUSTOM_KEYBOARD) {
			if (keyboardWidget != null && keyboardWidget.isOpened()) {
				removeAllViewInContainLayout();
				closeCusKeyboardFolowRootView();
			}
		}
	}

	private void closeCusKeyboardFolowRootView() {
		rootView.post(new Runnable() {
			@Override
			public void run() {
				// Checked again inside the runnable because the panel may have closed before it
				// runs.
				if (keyboardWidget != null && keyboardWidget.isOpened()) {
					try {
						Thread.sleep(50);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					keyboardWidget.animateClose();
				}
			}
		});
	}

	private void removeAllViewInContainLayout() {
		vSticker.setVisibility(View.GONE);
		vAttach.setVisibility(View.GONE);
		vVoice.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		// Voice, emoji and attach-menu clicks open the panel, hide the soft keyboard and show
		// exactly one sub-panel; the other buttons only forward to the listener.
		switch (v.getId()) {
		case R.id.btn_attach_photo:
			buttonChatListener.onAttachPhotoClick();
			break;

		case R.id.btn_attach_camera:
			buttonChatListener.onAttachCameraClick();
			break;

		case R.id.btn_attach_file:
			buttonChatListener.onAttachFileClick();
			break;

		case R.id.btn_attach_location:
			buttonChatListener.onAttachLocationClick();
			break;

		case R.id.btn_attach_voice:
			keyboardWidget.open();
			Utils.hideSoftKeyboardWithEditText(activity, etChat);
			vSticker.setVisibility(View.GONE);
			vAttach.setVisibility(View.GONE);
			vVoice.setVisibility(View.VISIBLE);
			buttonChatListener.onAttachVoiceClick();

			break;

		case R.id.btn_attach_draw:
			buttonChatListener.onAttachDrawClick();
			break;

		case R.id.btn_send:
			buttonChatListener.onButtonSendClick();
			break;

		case R.id.btn_download:
			buttonChatListener.onButtonDownloadStickerClick();
			break;

		case R.id.menu_chat_attach_emoji:
			// Set before hiding the soft keyboard so the resulting onKeyboardHidden leaves the
			// panel open for the sticker view.
			flagHiddenKeyboardByCharbar = true;
			keyboardWidget.open();
			Utils.hideSoftKeyboardWithEditText(activity, etChat);
			vSticker.setVisibility(View.VISIBLE);
			vAttach.setVisibility(View.GONE);
			vVoice.setVisibility(View.GONE);
			buttonChatListener.onButtonEmojiClick();
			break;

		case R.id.menu_chat_attach_more:
			flagHiddenKeyboardByCharbar = true;
			keyboardWidget.open();
			Utils.hideSoftKeyboardWithEditText(activity, etChat);
			vAttach.setVisibility(View.VISIBLE);
			vSticker.setVisibility(View.GONE);
			vVoice.setVisibility(View.GONE);
			buttonChatListener.onButtonAttachClick();
			break;

		case R.id.et_chat:
			keyboardWidget.open();
			Utils.showSoftKeyboard(activity, etChat);
			break;

		default:
			break;
		}
	}

	@Override
	public void onCusKeyboardOpened(String openCode) {
		Log.i(TAG, "onCusKeyboardOpened");
		// The list shrinks to end at the panel top, and clearing isHidening lets the next hide
		// request proceed.
		if (changeListMessageSizeListener != null) {
			changeListMessageSizeListener.onChangeListMessageSize(mTopOffset + mActionbarHeight);
		}
		isHidening = false;

	}

	@Override
	public void onCusKeyboardScrollStarted() {
	}

	@Override
	public synchronized void onCusKeyboardScrollEnded() {
		Log.i(TAG, "onCusKeyboardScrollEnded");
		// Any drag ends the menu exemption, so the next soft-keyboard hide closes the panel.
		flagHiddenKeyboardByCharbar = false;
	}

	@Override
	public synchronized void onCusKeyboardClosed() {
		Log.i(TAG, "onCusKeyboardClosed");
		if (changeListMessageSizeListener != null) {
			// Uses the last root height, so the list grows back to end at the chat bar.
			changeListMessageSizeListener.onChangeListMessageSize(mScreenHeight - mChatbarHeight + mActionbarHeight);
		}
		isHidening = true;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (v.getId()) {
		case R.id.et_chat:
			keyboardWidget.open();
			Utils.showSoftKeyboard(activity, etChat);
			break;

		default:
			break;
		}
		// Returning false leaves the touch to the EditText's own handling, such as focus and
		// cursor placement.
		return false;
	}
}
