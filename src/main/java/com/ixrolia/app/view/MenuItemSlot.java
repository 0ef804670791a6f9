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
	public MenuItemSlot(CustomIconMenuView owner, MenuItem itm, int row, int col) {
		this.owner = owner;
		this.item = itm;
		this.row = row;
		this.column = col;
	}
	
}
