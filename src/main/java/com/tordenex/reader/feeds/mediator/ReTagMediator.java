/*
 * Retag screen mediator type; declares nothing beyond MediatorView.
 */
package com.tordenex.reader.feeds.mediator;

public interface ReTagMediator extends MediatorView {

}
