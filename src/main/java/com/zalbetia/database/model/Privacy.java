package com.zalbetia.database.model;

/**
 * One privacy setting: the value sent to the server under key, and its label.
 */
public class Privacy {

	private int value;
	private String name;
	private String key;

	public Privacy(int value, String name, String key) {
		this.value = value;
		this.name = name;
		this.key = key;
	}

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getKey() {
		return key;
	}
}
