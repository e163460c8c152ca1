/*
 * Plain holder naming one item by type and sub id, with an offset that starts at zero.
 */
package me.welvilix.newgirl.bean;

public class CopyItem {
	public String type;
	public String subId;
	public int offset=0;

	public CopyItem(){}
	public CopyItem(String type, String subId, int offset) {
		this.type = type;
		this.subId = subId;
		this.offset = offset;
	}
}
