/*
 * Holds one entry read from the shell XML: the game's name, its image file name, the URL opened on
 * click, and whether it is shown as a banner or an icon.
 */
package com.sylarix.shellview;

public class GameItem {
	/**
	 * BANNER comes from a Block of type Banners and ICON from a Block of type Games in
	 * Helpers.parseXML.
	 */
	enum ItemType {
		BANNER, ICON
	}

	private String gameName;
	private String imageFilename;
	private String onClickUrl;
	private ItemType type;

	GameItem() {	
	}

	GameItem(ItemType type) {	
		this.type = type;
	}
	
	GameItem(String gameName, String imageFilename, String onClickUrl, ItemType type) {
		this.gameName = gameName;
		this.imageFilename = imageFilename;
		this.onClickUrl = onClickUrl;
		this.type = type;
	}

	public void setGameName(String gameName) {
		this.gameName = gameName;
	}

	public void setImageFilename(String imageFilename) {
		this.imageFilename = imageFilename;
	}

	public void setOnClickUrl(String onClickUrl) {
		this.onClickUrl = onClickUrl;
	}

	public void setType(ItemType type) {
		this.type = type;
	}

	public String getGameName() {
		return gameName;
	}

	public String getImageFilename() {
		return imageFilename;
	}

	public String getOnClickUrl() {
		return onClickUrl;
	}

	public ItemType getType() {
		return type;
	}
}
