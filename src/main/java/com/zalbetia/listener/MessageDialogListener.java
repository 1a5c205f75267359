/*
 * Callbacks for six message actions (copy, delete, forward, cancel, delivery, edit), each
 * receiving the message's int type code.
 */
package com.zalbetia.listener;

/**
 * 
 * handle event chat message
 * 
 *
 */
public interface MessageDialogListener {
	public void onClickCopyMessage(int mType);

	public void onClickDeleteMessage(int mType);

	public void onClickForwardMessage(int mType);

	public void onClickCancelMessage(int mType);

	public void onClickMessageDelivery(int mType);

	public void onClickEditMessage(int mType);
}
