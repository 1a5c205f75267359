// Stand-in for HoloEverywhere's org.holoeverywhere.app.Activity: an ActionBarSherlock fragment
// activity that also hands context menus to the app as ActionBarSherlock menus.
package org.holoeverywhere.app;

import android.view.ContextMenu.ContextMenuInfo;
import android.view.View;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.internal.view.menu.MenuItemWrapper;
import com.actionbarsherlock.internal.view.menu.MenuWrapper;
import com.actionbarsherlock.view.ContextMenu;
import com.actionbarsherlock.view.MenuItem;

public class Activity extends SherlockFragmentActivity {

	@Override
	public void onCreateContextMenu(android.view.ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		onCreateContextMenu(new ContextMenuWrapper(menu), v, menuInfo);
	}

	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		return onContextItemSelected(new MenuItemWrapper(item));
	}

	public boolean onContextItemSelected(MenuItem item) {
		return false;
	}

	private static class ContextMenuWrapper extends MenuWrapper implements ContextMenu {
		public ContextMenuWrapper(android.view.ContextMenu menu) {
			super(menu);
		}
	}
}
