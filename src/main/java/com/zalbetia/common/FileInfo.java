/*
 * Describes one file transfer. The constructor sets its name, declared length, type, sender and
 * id; the recipient, path, duration, time, received flag and the stream the data is written to are
 * set separately. As chunks arrive, increaseReceivedDataLength adds their sizes to a running count
 * and reports when that count reaches the declared length.
 */
package com.zalbetia.common;

import java.io.OutputStream;

public class FileInfo {
	private String fileName;
	private int fileLength;
	private String fileType;
	private int fromUserId;
	private int fileId;
	/**
	 * Starts at 0 and only changes through increaseReceivedDataLength.
	 */
	private long receivedDataLength = 0;
	private String filePath;
	private int toUserId;
	private double duration;
	private long time;
	private boolean isReceived;
	/**
	 * The constructor does not set this, so it stays null until setOutput is called.
	 */
	private OutputStream output;
	
	public FileInfo(String fileName, int fileLength, String fileType, int fromUserId, int fileId){
		this.fileName = fileName;
		this.fileLength = fileLength;
		this.fileType = fileType;
		this.fromUserId = fromUserId;
		this.fileId = fileId;
	}

	/**
	 * @return the fileLength
	 */
	public int getFileLength() {
		return fileLength;
	}
	
	
	public OutputStream getOutput() {
		return output;
	}

	public void setOutput(OutputStream output) {
		this.output = output;
	}

	/**
	 * @param fileLength the fileLength to set
	 */
	public void setFileLength(int fileLength) {
		this.fileLength = fileLength;
	}

	/**
	 * @return the fileName
	 */
	public String getFileName() {
		return fileName;
	}

	/**
	 * @param fileName the fileName to set
	 */
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * @return the fileType
	 */
	public String getFileType() {
		return fileType;
	}

	/**
	 * @param fileType the fileType to set
	 */
	public void setFileType(String fileType) {
		this.fileType = fileType;
	}

	/**
	 * @return the fromUserId
	 */
	public int getFromUserId() {
		return fromUserId;
	}

	/**
	 * @param fromUserId the fromUserId to set
	 */
	public void setFromUserId(int fromUserId) {
		this.fromUserId = fromUserId;
	}

	/**
	 * @return the fileId
	 */
	public int getFileId() {
		return fileId;
	}

	/**
	 * @param fileId the fileId to set
	 */
	public void setFileId(int fileId) {
		this.fileId = fileId;
	}

	/**
	 * @return the receivedDataLength
	 */
	public long getReceivedDataLength() {
		return receivedDataLength;
	}
	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
	
	
	public int getToUserId() {
		return toUserId;
	}

	public void setToUserId(int toUserId) {
		this.toUserId = toUserId;
	}

	public double getDuration() {
		return duration;
	}

	public void setDuration(double duration) {
		this.duration = duration;
	}
	
	

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public boolean isReceived() {
		return isReceived;
	}

	public void setReceived(boolean isReceived) {
		this.isReceived = isReceived;
	}
	

	/**
	 * Returns true once the running total reaches or passes fileLength. Example: with fileLength
	 * 1000, adding 600 returns false, adding 400 returns true, and any later call also returns
	 * true. If fileLength is 0 or less, even a first call with 0 returns true. A repeated chunk is
	 * counted again.
	 */
	public boolean increaseReceivedDataLength(long i){
		this.receivedDataLength += i;
		if(this.receivedDataLength >= this.fileLength){
			return true;
		}
		return false;
	}
}
