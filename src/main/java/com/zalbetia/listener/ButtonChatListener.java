/*
 * Callbacks for the chat input bar: the attach, voice, emoji, send and sticker-download buttons,
 * plus one per attachment kind (camera, location, photo, voice, file, draw).
 */
package com.zalbetia.listener;

public interface ButtonChatListener{
	public void onButtonAttachClick();

	public void onAttachCameraClick();
	
	public void onAttachLocationClick();

	public void onAttachPhotoClick();

	public void onAttachVoiceClick();

	public void onAttachFileClick();
	
	public void onAttachDrawClick();

	public void onButtonVoiceClick();

	public void onButtonEmojiClick();

	public void onButtonSendClick();

	public void onButtonDownloadStickerClick();
}
