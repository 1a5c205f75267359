package com.zalbetia.common;

public interface OnRefreshList {
	/**
	 * To notify when data sets changed, then reload the list
	 */
	void onRefresh();
}
