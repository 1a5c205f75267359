package com.zalbetia.database.model;

/**
 * A row of the file explorer. type: -1 back, 1 folder, 2 document, 3 audio, 4 image thumbnail,
 * 5 image, 6 zip. sum is the summary line shown when size is above 0.
 */
public class CusFile {

	private String name;
	private String path;
	private long size;
	private String sum;
	private boolean checked;
	private int type;

	public CusFile() {

	}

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

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public String getSum() {
		return sum;
	}

	public void setSum(String sum) {
		this.sum = sum;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

}
