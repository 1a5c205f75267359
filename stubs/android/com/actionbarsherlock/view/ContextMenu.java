// Stand-in for HoloEverywhere's addition to ActionBarSherlock, com.actionbarsherlock.view.ContextMenu
// (absent from ActionBarSherlock 4.4.0): a context menu seen as an ActionBarSherlock menu.
package com.actionbarsherlock.view;

public interface ContextMenu extends Menu {
}
