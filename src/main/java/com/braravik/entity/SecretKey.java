/*
 * Holds a reading device's model and serial number together with the ssid, account, library and
 * book ids; every setter stores its argument as given and nothing is checked. The tests set only
 * the two device fields and let Book.openBook fill the four ids from the book's own info.
 */
package com.braravik.entity;

/**
 * 密钥对象：读书设备（型号、序列号）与图书信息
 */
public class SecretKey {
	private int type;
	private String model;
	private String deviceSn;
	private String ssid;
	private String accountId;
	private String libraryId;
	private String bookId;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public String getDeviceSn() {
		return deviceSn;
	}

	public void setDeviceSn(String deviceSn) {
		this.deviceSn = deviceSn;
	}

	public String getSsid() {
		return ssid;
	}

	public void setSsid(String ssid) {
		this.ssid = ssid;
	}

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public String getLibraryId() {
		return libraryId;
	}

	public void setLibraryId(String libraryId) {
		this.libraryId = libraryId;
	}

	public String getBookId() {
		return bookId;
	}

	public void setBookId(String bookId) {
		this.bookId = bookId;
	}
}
