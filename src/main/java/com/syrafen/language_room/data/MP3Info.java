/*
 * Value holder for one track: numeric id, price, name, a store id and URLs for purchase, preview
 * and album art, all set by the constructor.
 */
package com.syrafen.language_room.data;

public class MP3Info {

	protected int id;
	/**
	 * Held as a float, so decimal amounts such as 0.99 are stored only approximately.
	 */
	protected float price;
	protected String name;
	protected String amazonId;
	protected String purchaseURL;
	protected String previewURL;
	protected String albumArtURL;
	
	public MP3Info(int anId, float thePrice, String aName, String theAmazonId, String aPurchaseURL, String aPreviewURL, String anAlbumArtURL) {
		this.id = anId;
		this.price = thePrice;
		this.name = aName;
		this.amazonId = theAmazonId;
		this.purchaseURL = aPurchaseURL;
		this.previewURL = aPreviewURL;
		this.albumArtURL = anAlbumArtURL;
	}
	
	public int getId() {
		return this.id;
	}
	
	public String getName() {
		return this.name;
	}
	
	public String getAmazonId() {
		return this.amazonId;
	}
	
	public String getPurchaseURL() {
		return this.purchaseURL;
	}
	
	public String getPreviewURL() {
		return this.previewURL;
	}
	
	public String getAlbumArtURL() {
		return this.albumArtURL;
	}
	
	public float getPrice() {
		return this.price;
	}
	
}
