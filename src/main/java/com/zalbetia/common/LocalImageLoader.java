package com.zalbetia.common;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * A second image loader, separate from ImageLoader.getInstance(), for local pictures such as
 * stickers and themes. It needs its own init(config).
 */
public class LocalImageLoader extends ImageLoader {

	private volatile static LocalImageLoader instance;

	protected LocalImageLoader() {
	}

	public static LocalImageLoader getInstance_2() {
		if (instance == null) {
			synchronized (LocalImageLoader.class) {
				if (instance == null) {
					instance = new LocalImageLoader();
				}
			}
		}
		return instance;
	}
}
