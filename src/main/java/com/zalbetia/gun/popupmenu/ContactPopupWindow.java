/*
 * Shows a popup with delete and view-contact entries and routes a tap to the matching listener
 * callback. The constructor adds both items in that order, then installs a click handler that
 * fetches the tapped item by position and switches on its action id. Any id other than the two
 * constants is ignored.
 */
package com.zalbetia.gun.popupmenu;

import android.content.Context;

import com.evriza.R;

public class ContactPopupWindow extends QuickAction {
	public static final int ACTION_DELETE = 0;
	public static final int ACTION_VIEW_INFO = 1;

	private ItemContactPopupWindowListener itemContactPopupWindowListener;

	public interface ItemContactPopupWindowListener {
		public void onItemContactPopupWindowDeleteClick();

		public void onItemContactPopupWindowViewInfoClick();

	}

	public ContactPopupWindow(Context context, final ItemContactPopupWindowListener listener) {
		super(context, 0);
		this.itemContactPopupWindowListener = listener;
		ActionItem itemDelete = new ActionItem(ACTION_DELETE, context.getString(R.string.delete));
		ActionItem itemViewInfo = new ActionItem(ACTION_VIEW_INFO, context.getString(R.string.view_contact));
		
		addActionItem(itemDelete);
		addActionItem(itemViewInfo);
		setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {
				ActionItem actionItem = getActionItem(pos);
				// Switching on the stored id keeps each item tied to its callback even if the add
				// order changes, as long as ACTION_DELETE and ACTION_VIEW_INFO stay different.
				switch (actionItem.getActionId()) {
				case ACTION_DELETE:
					itemContactPopupWindowListener.onItemContactPopupWindowDeleteClick();
					break;
				case ACTION_VIEW_INFO:
					itemContactPopupWindowListener.onItemContactPopupWindowViewInfoClick();
					break;
				default:
					break;
				}
			}
		});
	}
}
