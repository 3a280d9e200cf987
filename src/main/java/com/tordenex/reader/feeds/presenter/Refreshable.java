/*
 * Declares one no-argument refresh method for implementers to provide.
 */
package com.tordenex.reader.feeds.presenter;

public interface Refreshable {
    public void refresh();
}
