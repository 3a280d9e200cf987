/*
 * Holds the feed's annotations, tag lists and display flags, and broadcasts changes to its
 * Observers as named AppEvents. Only setAnnotations and removeAnnotation notify; the tag and flag
 * setters change state silently.
 */
package com.tordenex.reader.feeds.model;

import java.io.Serializable;
import java.util.ArrayList;

import app.core.event.AppEvent;
import com.tordenex.overview.FilterState;
import com.tordenex.reader.annotation.feeds.AnnotationModel;

public class FeedsModel extends FilterState implements Serializable {
	private ArrayList<AnnotationModel> annotations;
	private ArrayList<String> selectedTags;
	private ArrayList<String> allTags = new ArrayList<String>();
	
	private boolean showAll = false;
	private boolean editable = false;
	private boolean showOffsets = false;
	
	public void removeAnnotation(final AnnotationModel model) {
		// The event fires only when the item was present, so removing it twice notifies once.
		if(annotations.contains(model)) {
			annotations.remove(model);
			notifyChange("deleteAnnotation", model);
		}
	}
	
	public void notifyChange(String name, Object data) {
		AppEvent event = new AppEvent(name, data);
		// notifyObservers does nothing unless the changed flag is set, so it is set first and
		// cleared afterwards.
		setChanged();
		notifyObservers(event);
		clearChanged();
	}

	/**
	 * Returns the live list; the time feed sorts it and removes items from it in place.
	 */
	public ArrayList<AnnotationModel> getAnnotations() {
		return annotations;
	}

	public ArrayList<String> getSelectedTags() {
		return selectedTags;
	}

	public ArrayList<String> getAllTags() {
		return allTags;
	}

	public boolean isEditable() {
		return editable;
	}

	public boolean isShowAll() {
		return showAll;
	}

	public boolean isShowOffsets() {
		return showOffsets;
	}

	public void setAnnotations(ArrayList<AnnotationModel> annotations) {
		// Stores the list as given, and observers reload it on "updatedData".
		this.annotations = annotations;
		notifyChange("updatedData", null);
	}

	public void setSelectedTags(ArrayList<String> selectedTags) {
		this.selectedTags = selectedTags;
	}

	public void setAllTags(ArrayList<String> allTags) {
		this.allTags = allTags;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	public void setShowAll(boolean showAll) {
		this.showAll = showAll;
	}

	public void setShowOffsets(boolean showOffsets) {
		this.showOffsets = showOffsets;
	}
}
