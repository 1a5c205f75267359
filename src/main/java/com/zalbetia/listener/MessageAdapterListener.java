package com.zalbetia.listener;

/**
 * 
 * handle event chat message
 * 
 *
 */
public interface MessageAdapterListener {
	/**
	 * Receives the pressed message's id, type, content and list position.
	 */
	public void onMessageLongClick(int id, int typeMessage, String content, int position);
}
