/*
 * Holds one marked menu item together with the grid row and column where CustomIconMenuView's
 * dispatchDraw paints its marker.
 */
package com.ixrolia.app.view;

import android.view.MenuItem;

/**
 * Represents an item position.
 *
 */
class MenuItemSlot{

	final CustomIconMenuView owner;
	MenuItem item;
	int row, column;
	public MenuItemSlot(CustomIconMenuView owner, MenuItem item, int row, int col) {
		this.owner = owner;
		this.item = item;
		this.row = row;
		this.column = col;
	}
	
}
