/*
 * Sticker entry ordered by name, so a list of stickers can be sorted directly.
 */
package com.zalbetia.database.model;

/**
 * One sticker image of a set. Stickers sort by file name ("01.png", "02.png" ...).
 */
public class Sticker implements Comparable<Sticker> {

	private int catId;
	private String name;
	private String iconName;
	private String path;

	public Sticker() {

	}

	public int getCatId() {
		return catId;
	}

	public void setCatId(int catId) {
		this.catId = catId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIconName() {
		return iconName;
	}

	public void setIconName(String iconName) {
		this.iconName = iconName;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	/**
	 * Compares names as plain strings, with a null name treated as "" so it sorts first. "01.png"
	 * comes before "02.png" because '1' < '2', but an unpadded "10.png" would come before "9.png".
	 */
	@Override
	public int compareTo(Sticker another) {
		String name1 = name == null ? "" : name;
		String name2 = another.getName() == null ? "" : another.getName();
		return name1.compareTo(name2);
	}
}
