/*
 * Replaces the WebView's text-selection action mode with one shared AnnotationMenu and passes the
 * annotation the user picks to registered observers as an AppEvent of type
 * "ANNOTATION_MENU_CLICKED". Whichever of getCallback or startActionMode runs first creates the
 * menu, and both reuse it afterwards. A configuration change marks the menu dirty, and
 * clearAnnotationMenu or destroy dismisses it. The Observable is created only in addObserver, so
 * addObserver has to be called before a menu choice is dispatched.
 */
package com.tordenex.reader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.webkit.WebView;

import app.core.event.AppEvent;

import com.tordenex.reader.k.AnnotationMenu;

import java.util.Observable;
import java.util.Observer;

public class ExtendedWebView extends WebView {

	private ObservableWrapper eventSource;
	private AnnotationMenu annotationCallback;

	public ExtendedWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ExtendedWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Wraps the chosen annotation in an AppEvent and notifies observers synchronously.
	 * notifyObservers delivers nothing unless the changed flag is set, which is why setChanged
	 * comes first.
	 */
	private void dispatchEvent(String eventType, Object event) {
		AppEvent evt = new AppEvent(eventType, event);
		eventSource.setChanged();
		eventSource.notifyObservers(evt);
		eventSource.clearChanged();
	}

	public void addObserver(Observer observer) {
		if (eventSource == null) {
			eventSource = new ObservableWrapper();
		}
		eventSource.addObserver(observer);
	}

	public void clearAnnotationMenu() {
		if (annotationCallback != null) {
			annotationCallback.dismiss();
		}
	}

	@Override
	public void destroy() {
		if (annotationCallback != null) {
			annotationCallback.dismiss();
			// Clearing the reference means a later getCallback or startActionMode builds a new
			// menu instead of reusing the dismissed one.
			annotationCallback = null;
		}
		super.destroy();
	}

	// Exposes setChanged/clearChanged so the view can notify its observers
	class ObservableWrapper extends Observable {

		@Override
		public void clearChanged() {
			super.clearChanged();
		}

		@Override
		public void setChanged() {
			super.setChanged();
		}
	}

	public ActionMode.Callback getCallback() {
		if (annotationCallback == null) {
			annotationCallback = new AnnotationMenu(getContext()) {

				@Override
				public void onAnnotationChosen(String annotation) {
					dispatchEvent("ANNOTATION_MENU_CLICKED", annotation);
				}
			};
		}
		return annotationCallback;
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		if (annotationCallback != null) {
			// Only flags the existing menu; it is not recreated here, so the same instance keeps
			// serving later selections.
			annotationCallback.dirty = true;
		}
		super.onConfigurationChanged(newConfig);
	}

	@Override
	@SuppressLint("NewApi")
	public android.view.ActionMode startActionMode(
			android.view.ActionMode.Callback callback) {
		if (annotationCallback == null) {
			annotationCallback = new AnnotationMenu(getContext()) {

				@Override
				public void onAnnotationChosen(String annotation) {
					dispatchEvent("ANNOTATION_MENU_CLICKED", annotation);

				}
			};
		}
		// The callback passed in is ignored, so every action mode started on this view uses the
		// shared annotation menu.
		return super.startActionMode(annotationCallback);

	};

}
