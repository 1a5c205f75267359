/*
 * Holds one user's personalization choices: a theme and separate message, call, ringtone and
 * notify sound values. Every string starts null and userId starts 0 until set, so callers must
 * treat null as unset.
 */
package com.zalbetia.database.model;

public class Personal {
	
	/**
	 * user id
	 */
	private int userId = 0;
	
	/**
	 * theme
	 */
	private String theme = null;
	
	/**
	 * message sound
	 */
	private String messageSound = null;
	
	/**
	 * call sound
	 */
	private String callSound = null;
	
	/**
	 * ringtone
	 */
	private String ringtoneSound = null;
	
	/**
	 * notify
	 */
	private String notifySound = null;
	
	
	public int getUserId() {
		return userId;
	}
	
	public void setUserId(int userId) {
		this.userId = userId;
	}
	
	/**
	 * Returns null until setTheme is called, as do the sound getters for their own values.
	 */
	public String getTheme() {
		return theme;
	}
	
	public void setTheme(String theme) {
		this.theme = theme;
	}
	
	public String getMessageSound() {
		return messageSound;
	}
	
	public void setMessageSound(String messageSound) {
		this.messageSound = messageSound;
	}
	
	public String getCallSound() {
		return callSound;
	}
	
	public void setCallSound(String callSound) {
		this.callSound = callSound;
	}
	
	public String getRingtoneSound() {
		return ringtoneSound;
	}
	
	public void setRingtoneSound(String ringtoneSound) {
		this.ringtoneSound = ringtoneSound;
	}
	
	public String getNotifySound() {
		return notifySound;
	}
	
	public void setNotifySound(String notifySound) {
		this.notifySound = notifySound;
	}
}
