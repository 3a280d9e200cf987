/*
 * Adds a loading check and an id-plus-code annotation action to MediatorView.
 */
package com.tordenex.reader.feeds.mediator;

public interface FeedsMediator extends MediatorView {


	boolean isFeedsLoading();

	void onAnnotationAction(String id, int type);

}
