package com.zalbetia.gun.draw;

import java.io.Serializable;

/**
 * A saved drawing handed back to the chat screen as the "image" extra: its name and file path.
 */
public class GunDrawImage implements Serializable {
	private static final long serialVersionUID = 1L;
	private String name;
	private String path;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}
}
