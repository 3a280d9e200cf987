/*
 * Result callback type that SearchCommand hands the search mediator to.
 */
package com.tordenex.reader.search;

import com.tordenex.main.ResultCallback;

public interface SearchBody extends ResultCallback {

}
