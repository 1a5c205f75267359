/*
 * Builds a two-entry popup menu with add-all and delete-all, and passes a tap on either entry to
 * the listener given at construction. The click handler fetches the tapped item by position and
 * dispatches on that item's stored action id.
 */
package com.zalbetia.gun.popupmenu;

import android.content.Context;

import com.evriza.R;

public class AddClearAllPopupWindow extends QuickAction {
	public static final int ADD_ALL = 0;
	public static final int CLEAR_ALL = 1;
	private ItemPostPopupWindowListener itemPostPopupWindowListener;

	public interface ItemPostPopupWindowListener {
		public void onItemPostPopupWindowAddAllClick();

		public void onItemPostPopupWindowClearAllClick();

	}

	public AddClearAllPopupWindow(Context context, final ItemPostPopupWindowListener listener) {
		super(context);
		this.itemPostPopupWindowListener = listener;
		ActionItem itemAddAll = new ActionItem(ADD_ALL, context.getString(R.string.add_all));
		ActionItem itemClearAll = new ActionItem(CLEAR_ALL, context.getString(R.string.delete_all));

		addActionItem(itemAddAll);
		addActionItem(itemClearAll);
		setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {
				ActionItem actionItem = getActionItem(pos);
				// Dispatch reads the id stored in the item, not the position, so ADD_ALL and
				// CLEAR_ALL must stay distinct; any other id falls to the empty default.
				switch (actionItem.getActionId()) {
				case ADD_ALL:
					itemPostPopupWindowListener.onItemPostPopupWindowAddAllClick();
					break;
				case CLEAR_ALL:
					itemPostPopupWindowListener.onItemPostPopupWindowClearAllClick();
					break;
				default:
					break;
				}
			}
		});
	}
}
