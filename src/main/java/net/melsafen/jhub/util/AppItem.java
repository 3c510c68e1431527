/*
 * Plain holder of an app's display data: both constructors set subtitle and url to empty strings,
 * and icon stays null.
 */
package net.melsafen.jhub.util;

import android.graphics.drawable.Drawable;

public class AppItem {
	
	public AppItem() {
		name = "";
		id = 0;
		subtitle = "";
		url = "";
	}
	
	public AppItem(String name, int id) {
		this.name = name;
		this.id = id;
		subtitle = "";
		url = "";
	}
	
	public String name;
	public int id;
	public Drawable icon;
	public String subtitle;
	public String url;
}
