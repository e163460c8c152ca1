package me.welvilix.newgirl.bean;

import java.util.List;

/**
 * One group of a parts list: its id, its DrawItemType name and its items.
 */
public class ResStyle {

	private String id;
	private String name;
	/**
	 * getItems gives null until setItems is called.
	 */
	private List<ResItem> items;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<ResItem> getItems() {
		return items;
	}

	public void setItems(List<ResItem> items) {
		this.items = items;
	}
}
