package com.tordenex.components;

import android.graphics.drawable.Drawable;

/**
 * Defines a popup menu item.
 * 
 */
public class PopupItem {
	private Drawable icon;
	private String name;
	/**
	 * -1 marks an item without an id; the no-arg constructor keeps it.
	 */
	private int id = -1;
	/**
	 * No setter exists here, so this stays false. A click on the item then dismisses
	 * AnnotationMenuPopup.
	 */
	private boolean selected;

	/**
	 * Constructor
	 */
	public PopupItem() {
		this(-1,null, null);
	}

	/**
	 * Constructor
	 * 
	 * @param icon {@link Drawable} action icon
	 */
	public PopupItem( int id,String name, Drawable icon) {
		// name and icon may be null; AnnotationMenuPopup hides the matching view.
		this.name = name;
		this.icon = icon;
		this.id = id; 
	}
	
	public int getId() {
		return id;
	}

	/**
	 * Get action icon
	 * @return  {@link Drawable} action icon
	 */
	public Drawable getIcon() {
		return this.icon;
	}

	/**
	 * Get action name
	 * @return  {@link String} action name
	 */
	public String getName() {
		return this.name;
	}
	
	public boolean isSelected() {
		return selected;
	}
	
	public void setId(int id) {
		this.id = id;
	}

	/**
	 * Set action icon
	 * @param icon {@link Drawable} action icon
	 */
	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	/**
	 * Set action name
	 * @param name {@link String} action name
	 */
	public void setName(String name) {
		this.name = name;
	}
}
