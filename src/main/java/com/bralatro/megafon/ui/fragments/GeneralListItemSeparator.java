/*
 * Text-only list entry built with item id -1 and icon 0.
 */
package com.bralatro.megafon.ui.fragments;

public class GeneralListItemSeparator extends GeneralListItem {

	public GeneralListItemSeparator(String text) {
		super(-1, 0, text);
	}
	
}
