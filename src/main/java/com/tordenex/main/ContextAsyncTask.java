/*
 * An AsyncTask base that carries a Context, set through a setter that returns the task for
 * chaining.
 */
package com.tordenex.main;

import android.content.Context;
import android.os.AsyncTask;

public abstract class ContextAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

	public Context context;

	public ContextAsyncTask<Params, Progress, Result> setContext(Context context) {
		this.context = context;
		return this;
	}

}
