package com.zalbetia.common;

public interface OnRefreshPicture {
	/**
	 * To notify when data sets changed, then reload the list
	 */
	void onRefresh();
}
