/*
 * Text-only list label built with item id -1 and icon 0.
 */
package com.bralatro.megafon.ui.fragments;

public class GeneralListLabel extends GeneralListItem {

	public GeneralListLabel(String label) {
		super(-1, 0, label);
	}
	
}
