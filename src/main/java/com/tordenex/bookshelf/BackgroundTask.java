package com.tordenex.bookshelf;

import android.os.AsyncTask;

/**
 * Base of the bookshelf's and groups' background jobs: an AsyncTask whose work runs in
 * doInBackground and whose result is handed to onPostExecute on the main thread.
 */
public abstract class BackgroundTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
