/*
 * Holds one menu row's icon and title; MenuAdapter reads both fields directly.
 */
package com.quabeto.faketime.menu;

import android.graphics.drawable.Drawable;

public class MenuItem2 {
	public Drawable icon;
	public String title;

	public MenuItem2() {

	}

	public MenuItem2(Drawable icon, String title) {
		super();
		this.icon = icon;
		this.title = title;
	}

}
