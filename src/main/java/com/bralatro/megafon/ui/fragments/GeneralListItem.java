/*
 * Plain holder for one entry in a menu list: a label, an optional sublabel, an icon resource id,
 * an indicator number, an item id and a free-form tag. The three constructors differ only in how
 * many of these they fill. An omitted sublabel becomes null, and an omitted indicator becomes 0.
 * The fields are public and can be changed after construction.
 */
package com.bralatro.megafon.ui.fragments;

/**
 * Holds values to indicate a particular menu item in a list of menu items.
 */
public class GeneralListItem {
	
	public String label;
	public String sublabel;
	public int iconResourceId;
	public int indicatorValue;
	public long itemId;
	public String tag;
	
	/**
	 * The int item id is widened into the long field.
	 */
	public GeneralListItem(int itemId, int resourceId, String text) {
		this.itemId = itemId;
		this.iconResourceId = resourceId;
		this.label = text;
		this.sublabel = null;
		this.indicatorValue = 0;
	}
	
	public GeneralListItem(int itemId, int resourceId, String text, String sublabel) {
		this.itemId = itemId;
		this.iconResourceId = resourceId;
		this.label = text;
		this.sublabel = sublabel;
		this.indicatorValue = 0;
	}

	public GeneralListItem(int itemId, int resourceId, String text, String sublabel, int indicatorValue) {
		this.itemId = itemId;
		this.iconResourceId = resourceId;
		this.label = text;
		this.sublabel = sublabel;
		this.indicatorValue = indicatorValue;
	}
	
	public void setTag(String tag) {
		this.tag = tag;
	}
	
	public String getTag() {
		return this.tag;
	}
}
