/*
 * Builds a message context menu whose entries depend on the message type code, its state and
 * whether the chat is a group, then reports a tap to the listener. The constructor first settles
 * five flags, then adds one item per true flag in a fixed order: copy, delete, forward, cancel,
 * delivered. Taps are dispatched by comparing the item title with the same string resources, and
 * each handled tap is followed by onDismiss.
 */
package com.zalbetia.gun.popupmenu;

import android.content.Context;

import com.evriza.R;

public class MessagePopupWindow extends QuickAction {
	private ItemMessagePopupWindowListener itemMessagePopupWindowListener;
	/**
	 * Each flag starts true and is narrowed in the constructor; isDelete is never cleared, so
	 * delete is always offered.
	 */
	boolean isCopy = true;
	boolean isDelete = true;
	boolean isForward = true;
	boolean isCancel = true;
	boolean isDelivery = true;

	public interface ItemMessagePopupWindowListener {
		public void onItemMessagePopupWindowCopyClick();

		public void onItemMessagePopupWindowDeleteClick();

		public void onItemMessagePopupWindowForwardClick();

		public void onItemMessagePopupWindowCancelClick();
		
		public void onItemMessagePopupWindowDeliveryClick();

		public void onDismiss();
	}

	public MessagePopupWindow(Context context, final ItemMessagePopupWindowListener listener, int typeMessage, int gunType,
			String content, int state, boolean isChatGroup) {
		super(context, 0);
		this.itemMessagePopupWindowListener = listener;
		// For these six type codes copy is kept only for type 1, and cancel stays unless the state
		// is -1, -2 or -3; state -2 also drops copy and -3 also drops delivery.
		if (typeMessage == 1 || typeMessage == 3
				|| typeMessage == 5 || typeMessage == 7
				|| typeMessage == 9 || typeMessage == 14) {
			if (typeMessage == 1) {
				isCopy = true;
			} else {
				isCopy = false;
			}
			isCancel = true;
			// neu la state da nhan thi ko dc canel
			if (state == -1) {
				isCancel = false;
			} else if (state == -2) {// neu la mess failed
										// thi ko dc copy
				isCopy = false;
				isCancel = false;
			} else if (state == -3) {// neu la
										// file
										// upload
										// success
										// thi ko
										// cancel,
										// delivery
										// dc
				isCancel = false;
				isDelivery = false;
			}
		} else {
			// Other types never offer cancel, and copy survives only for type 2 with a state other
			// than -2.
			isCancel = false;
			// neu la mess failed thi ko dc copy
			if (typeMessage != 2) {
				isCopy = false;
			} else {
				if (state == -2) {
					isCopy = false;
				} else if (state == -3) {
					isCancel = false;
					isDelivery = false;
				}
			}
		}
		// neu la chat mxh thi xet dk delivery
		if (isChatGroup
				&& (typeMessage == 1 || typeMessage == 3
						|| typeMessage == 5 || typeMessage == 7
						|| typeMessage == 9 || typeMessage == 14)
				&& state != -3) {
			isDelivery = true;
		} else {
			isDelivery = false;
		}
		// check forward
		if ((typeMessage == 7 || typeMessage == 14 || typeMessage == 12
				|| typeMessage == 15 || typeMessage == 11 || typeMessage == 4 || typeMessage == 3)
				&& !(state == -1 && state == -3)) {
			isForward = true;
		} else {
			isForward = false;
		}
		// Ids count up in add order, so they shift with the flags; type 1, state 0, not a group
		// gives copy 0, delete 1, cancel 2.
		int item = 0;
		if (isCopy) {
			ActionItem itemCopy = new ActionItem(item++, context.getString(R.string.copy));
			addActionItem(itemCopy);
		}
		if (isDelete) {
			ActionItem itemDelete = new ActionItem(item++, context.getString(R.string.delete));
			addActionItem(itemDelete);
		}
		if (isForward) {
			ActionItem itemForward = new ActionItem(item++, context.getString(R.string.forward));
			addActionItem(itemForward);
		}
		if (isCancel) {
			ActionItem itemCancel = new ActionItem(item++, context.getString(R.string.cancel));
			addActionItem(itemCancel);
		}
		if (isDelivery) {
			ActionItem itemDelivery = new ActionItem(item++, context.getString(R.string.delivered));
			addActionItem(itemDelivery);
		}
		setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {
				ActionItem actionItem = getActionItem(pos);
				// Matching on the title rather than the id is needed because ids vary per menu; a
				// title equal to none of the five strings calls nothing, not even onDismiss.
				String title = actionItem.getTitle();
				if (title.equals(context.getString(R.string.copy))) {
					itemMessagePopupWindowListener.onItemMessagePopupWindowCopyClick();
					itemMessagePopupWindowListener.onDismiss();
				} else if (title.equals(context.getString(R.string.delete))) {
					itemMessagePopupWindowListener.onItemMessagePopupWindowDeleteClick();
					itemMessagePopupWindowListener.onDismiss();
				} else if (title.equals(context.getString(R.string.forward))) {
					itemMessagePopupWindowListener.onItemMessagePopupWindowForwardClick();
					itemMessagePopupWindowListener.onDismiss();
				} else if (title.equals(context.getString(R.string.cancel))) {
					itemMessagePopupWindowListener.onItemMessagePopupWindowCancelClick();
					itemMessagePopupWindowListener.onDismiss();
				} else if (title.equals(context.getString(R.string.delivered))) {
					itemMessagePopupWindowListener.onItemMessagePopupWindowDeliveryClick();
					itemMessagePopupWindowListener.onDismiss();
				}
			}
		});
	}

}
