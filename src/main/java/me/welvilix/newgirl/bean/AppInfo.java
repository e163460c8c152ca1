/*
 * A plain holder for one listed app, filled through its setters.
 */
package me.welvilix.newgirl.bean;

/**
 * A recommended app, as getapps.php lists it.
 */
public class AppInfo {

	/**
	 * id and order have setters only, so nothing in this class reads them back; order is kept as
	 * text, not as a number.
	 */
	private int id;
	private String name;
	private String desc;
	private String apkUrl;
	private String imgUrl;
	private String order;

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getApkUrl() {
		return apkUrl;
	}

	public void setApkUrl(String apkUrl) {
		this.apkUrl = apkUrl;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}

	public void setOrder(String order) {
		this.order = order;
	}
}
