/*
 * Shows a popup with delete and edit entries for a conversation and forwards a tap to the listener
 * passed in. The constructor adds the two items, then registers a handler that looks up the tapped
 * item by position and calls the delete or edit callback according to its action id.
 */
package com.zalbetia.gun.popupmenu;

import android.content.Context;

import com.evriza.R;

public class ConversationPopupWindow extends QuickAction {
	public static final int ACTION_DELETE = 0;
	public static final int ACTION_EDIT = 1;

	private ItemConversationPopupWindowListener itemConversationPopupWindowListener;

	public interface ItemConversationPopupWindowListener {
		public void onItemConversationPopupWindowDeleteClick();

		public void onItemConversationPopupWindowEditClick();
	}

	public ConversationPopupWindow(Context context, final ItemConversationPopupWindowListener listener) {
		super(context, 0);
		// The click handler reads this field, so every tap after construction goes to the listener
		// given here.
		this.itemConversationPopupWindowListener = listener;
		ActionItem itemDelete = new ActionItem(ACTION_DELETE, context.getString(R.string.delete));
		ActionItem itemEdit = new ActionItem(ACTION_EDIT, context.getString(R.string.edit));
		addActionItem(itemDelete);
		addActionItem(itemEdit);
		setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {
				ActionItem actionItem = getActionItem(pos);
				switch (actionItem.getActionId()) {
				case ACTION_DELETE:
					itemConversationPopupWindowListener.onItemConversationPopupWindowDeleteClick();
					break;
				case ACTION_EDIT:
					itemConversationPopupWindowListener.onItemConversationPopupWindowEditClick();
					break;
				// Ids other than ACTION_DELETE and ACTION_EDIT do nothing.
				default:
					break;
				}
			}
		});
	}
}
