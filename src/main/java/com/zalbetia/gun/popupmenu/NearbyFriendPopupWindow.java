package com.zalbetia.gun.popupmenu;

import android.content.Context;

import com.evriza.R;

/**
 * Presents a filter-and-location popup with five entries (all, female, male, update location,
 * clear location) and forwards each tap to the matching listener callback. The constructor creates
 * the items with fixed ids, adds them in display order and installs a handler that reads the
 * tapped item by position and switches on its id. Unknown ids fall through to the empty default.
 */
public class NearbyFriendPopupWindow extends QuickAction {
	/**
	 * Ids are 0, 2, 3, 4 and 5, with 1 unused; the switch relies only on each being distinct.
	 */
	public static final int ACTION_ALL = 0;
	public static final int ACTION_FEMALE = 2;
	public static final int ACTION_MALE = 3;
	public static final int ACTION_UPDATE_LOCATION = 4;
	public static final int ACTION_CLEAR_LOCATION = 5;
	private ItemPostPopupWindowListener itemPostPopupWindowListener;

	public interface ItemPostPopupWindowListener {
		public void onItemPostPopupWindowAllClick();

		public void onItemPostPopupWindowFemaleClick();

		public void onItemPostPopupWindowMaleClick();

		public void onItemPostPopupWindowUpdateLocationClick();

		public void onItemPostPopupWindowClearLocationClick();

	}

	public NearbyFriendPopupWindow(Context context, final ItemPostPopupWindowListener listener) {
		super(context);
		this.itemPostPopupWindowListener = listener;
		ActionItem itemAll = new ActionItem(ACTION_ALL, context.getString(R.string.all));
		ActionItem itemFemale = new ActionItem(ACTION_FEMALE, context.getString(R.string.female));
		ActionItem itemMale = new ActionItem(ACTION_MALE, context.getString(R.string.male));
		ActionItem itemLocation = new ActionItem(ACTION_UPDATE_LOCATION, context.getString(R.string.update_your_location));
		ActionItem itemClearLocation = new ActionItem(ACTION_CLEAR_LOCATION, context.getString(R.string.clear_location));
		// Dispatch keys on the stored id, so reordering these calls does not change which callback
		// a given item fires.
		addActionItem(itemAll);
		addActionItem(itemFemale);
		addActionItem(itemMale);
		addActionItem(itemLocation);
		addActionItem(itemClearLocation);
		setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {
				ActionItem actionItem = getActionItem(pos);
				switch (actionItem.getActionId()) {
				case ACTION_ALL:
					itemPostPopupWindowListener.onItemPostPopupWindowAllClick();
					break;
				case ACTION_FEMALE:
					itemPostPopupWindowListener.onItemPostPopupWindowFemaleClick();
					break;
				case ACTION_MALE:
					itemPostPopupWindowListener.onItemPostPopupWindowMaleClick();
					break;
				case ACTION_UPDATE_LOCATION:
					itemPostPopupWindowListener.onItemPostPopupWindowUpdateLocationClick();
					break;
				case ACTION_CLEAR_LOCATION:
					itemPostPopupWindowListener.onItemPostPopupWindowClearLocationClick();
					break;
				default:
					break;
				}
			}
		});
	}
}
