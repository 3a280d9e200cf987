/*
 * Keeps a single shared SQLCipher connection, replaced when a different database name is opened.
 * open records the name and key, loads the native libraries and builds the instance. The
 * constructor first opens the file for reading with the key. If that fails, it opens the file
 * through openEncrypted with a migration hook, closes that handle and reopens through the helper.
 * Each search method queries one table with a LIKE pattern, turns the rows into JSON objects and
 * publishes them as a named AppEvent, with a null payload when nothing matches or the query fails.
 */
package com.tordenex.reader.search;

import android.content.Context;
import android.database.Cursor;

import app.core.event.AppEvent;

import com.tordenex.main.ContextAsyncTask;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;
import net.sqlcipher.database.SQLiteException;
import net.sqlcipher.database.SQLiteOpenHelper;

import org.json.JSONObject;

/**
 * Encrypted search database over the book text, enrichments and quizzes.
 * Each search runs in the background and its results are passed to the
 * registered observers as an event.
 */
public class SearchDatabase extends SQLiteOpenHelper {

    /**
     * Replaced by open when the name changes and cleared by closeDatabase. getInstance returns
     * null before the first successful open.
     */
    private static SearchDatabase instance;
    /**
     * Static so open can set them before the constructor's super call reads the name.
     */
    private static String databaseKey = "";
    private static String databaseName = "";
    private final String bookTable = "book";
    private final String enrichmentsTable = "enrichments";
    private final String quizTable = "quizs";
    private final String tableType = "table";
    private final String nameColumn = "name";
    private final String typeColumn = "type";
    /**
     * Set by open and given to every search task as its context.
     */
    private static Context context;
    private SQLiteDatabase database;
    private final SearchNotifier notifier;
    /**
     * Starts true and becomes false only when both open attempts in the constructor fail.
     */
    private Boolean opened = true;


    public SearchDatabase(Context context) {
        super(context, databaseName, null, 1);
        try {
            database = getReadableDatabase(databaseKey);
        } catch (Exception e) {
            e.printStackTrace();
            try {

                // Fallback: open the file directly so the migration hook runs, then close that
                // handle before reopening through the helper.
                database = openEncrypted(databaseName, databaseKey);
                closeConnection();

                // The writable open comes first; the handle kept is the one from the readable open
                // that follows.
                database = getWritableDatabase(databaseKey);

                database = getReadableDatabase(databaseKey);

            } catch (Exception x) {
                opened = false;
                x.printStackTrace();
            }
        }
        // Created even when opening failed, so observers can still be registered.
        this.notifier = new SearchNotifier();
    }

    private void closeConnection() {
        if (database != null && database.isOpen()) {
            database.close();
        }
    }

    public static void open(final Context context, String nameDB, String key) {
        // Opening the same name again does nothing, even with another key or context. For example,
        // open("a", k) twice keeps one instance, while a later open("b", k) closes "a" and builds
        // "b".
        if (instance == null || !nameDB.equals(databaseName)) {
            // The old instance is cleared before the new one is built, so a failure below leaves
            // getInstance returning null.
            closeDatabase();
            SearchDatabase.context = context;
            databaseName = nameDB;
            databaseKey = key;
            try {
                // The native libraries must be loaded before any SQLCipher database is opened.
                SQLiteDatabase.loadLibs(context);
                instance = new SearchDatabase(SearchDatabase.context);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void closeDatabase() {
        if (instance != null) {
            instance.closeConnection();
        }

        instance = null;
    }

    private SQLiteDatabase openEncrypted(String name, String key) {
        return SQLiteDatabase.openOrCreateDatabase(name, key, null, new SQLiteDatabaseHook() {
            @Override
            public void preKey(SQLiteDatabase database) {
            }

            @Override
            public void postKey(SQLiteDatabase database) {
                // Runs after the key is applied and asks SQLCipher to upgrade a file written in an
                // older format.
                database.rawExecSQL("PRAGMA cipher_migrate;");
            }
        });
    }

    public static SearchDatabase getInstance() {
        return instance;
    }

    /**
     * The helper creates and upgrades nothing; the searches rely on tables already present in the
     * file.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    public void addObserver(Observer observer) {
        notifier.addObserver(observer);
    }

    public synchronized void removeObserver(Observer observer) {
        notifier.deleteObserver(observer);
    }

    public void searchBook(final String term) {
        ContextAsyncTask<Void, Void, Void> searchTask = new ContextAsyncTask<Void, Void, Void>() {

            Cursor cursor = null;

            @Override
            protected void onPreExecute() {
            }

            @Override
            protected Void doInBackground(Void... params) {

                // The table name is a constant; only the term is passed as a bound argument.
                String query = "select * from " + bookTable + " where text_chapter like ?";

                try {
                    // The term becomes %term%, so it matches anywhere in the chapter text; % or _
                    // inside the term also act as wildcards. A failed query leaves the cursor
                    // null.
                    cursor = database.rawQuery(query, new String[]{"%" + term + "%"});
                } catch (SQLiteException e) {
                    e.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {

                try {

                    // No rows and a failed query both lead to the same event with a null payload.
                    if (cursor != null && cursor.getCount() != 0) {

                        ArrayList<JSONObject> list = new ArrayList<JSONObject>();
                        cursor.moveToFirst();
                        do {
                            final JSONObject savedBook = new JSONObject();

                            // Columns are read by position from select *, so the table's first two
                            // columns must be the spine id and the text.
                            savedBook.put("spineId", cursor.getString(0));
                            savedBook.put("text", cursor.getString(1));

                            list.add(savedBook);

                        } while (cursor.moveToNext());

                        AppEvent e = (new AppEvent("bookSearchDataFetched", list));

                        // Observers receive JSON copies, so the cursor can be closed afterwards.
                        notifyResults(e);

                    } else {
                        AppEvent e = (new AppEvent("bookSearchDataFetched", null));

                        notifyResults(e);
                    }

                } catch (Exception e) {
                    // An error while reading rows or building JSON is printed, and no event is
                    // sent.
                    e.printStackTrace();
                } finally {
                    // The cursor is closed whether or not notifying succeeded.
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                super.onPostExecute(result);
            }

        }.setContext(context);

        // Each call starts a separate task, and results are told apart by event name.
        searchTask.execute();

    }

    public void searchEnrichments(final String term) {
        ContextAsyncTask<Void, Void, Void> searchTask = new ContextAsyncTask<Void, Void, Void>() {

            Cursor cursor = null;

            @Override
            protected void onPreExecute() {
            }

            @Override
            protected Void doInBackground(Void... params) {

                // Same flow as searchBook, matched against the description column of the
                // enrichments table.
                String query = "select * from " + enrichmentsTable + " where description like ?";

                try {
                    cursor = database.rawQuery(query, new String[]{"%" + term + "%"});
                } catch (SQLiteException e) {
                    e.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {

                try {

                    if (cursor != null && cursor.getCount() != 0) {

                        ArrayList<JSONObject> list = new ArrayList<JSONObject>();
                        cursor.moveToFirst();
                        do {

                            final JSONObject savedEnrichments = new JSONObject();

                            // Positions 0 to 2 must hold id, title and description, in that order.
                            savedEnrichments.put("id", cursor.getString(0));
                            savedEnrichments.put("title", cursor.getString(1));
                            savedEnrichments.put("description", cursor.getString(2));
                            list.add(savedEnrichments);

                        } while (cursor.moveToNext());

                        AppEvent e = (new AppEvent("enrichmentsSearchDataFetched", list));

                        notifyResults(e);

                    } else {
                        AppEvent e = (new AppEvent("enrichmentsSearchDataFetched", null));

                        notifyResults(e);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                super.onPostExecute(result);
            }

        }.setContext(context);

        searchTask.execute();

    }

    public void searchQuizzes(final String term) {
        ContextAsyncTask<Void, Void, Void> searchTask = new ContextAsyncTask<Void, Void, Void>() {

            Cursor cursor = null;

            @Override
            protected void onPreExecute() {
            }

            @Override
            protected Void doInBackground(Void... params) {

                // Matching and row mapping follow searchEnrichments, on the quiz table.
                String query = "select * from " + quizTable + " where description like ?";

                try {
                    cursor = database.rawQuery(query, new String[]{"%" + term + "%"});
                } catch (SQLiteException e) {
                    e.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {

                try {

                    if (cursor != null && cursor.getCount() != 0) {

                        ArrayList<JSONObject> list = new ArrayList<JSONObject>();
                        cursor.moveToFirst();
                        do {

                            final JSONObject savedQuizzes = new JSONObject();

                            savedQuizzes.put("id", cursor.getString(0));
                            savedQuizzes.put("title", cursor.getString(1));
                            savedQuizzes.put("description", cursor.getString(2));
                            list.add(savedQuizzes);

                        } while (cursor.moveToNext());

                        AppEvent e = (new AppEvent("quizSearchDataFetched", list));

                        notifyResults(e);

                    } else {
                        AppEvent e = (new AppEvent("quizSearchDataFetched", null));

                        notifyResults(e);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                super.onPostExecute(result);
            }

        }.setContext(context);

        searchTask.execute();

    }

    /**
     * Reports whether the constructor managed to open the file.
     */
    public Boolean isOpened() {
        return opened;
    }

    /**
     * Makes Observable's protected setChanged and clearChanged callable here. notifyObservers does
     * nothing unless a change has been marked.
     */
    class SearchNotifier extends Observable {

        public void setChanged() {
            super.setChanged();
        }

        public void clearChanged() {
            super.clearChanged();
        }
    }

    public synchronized void notifyResults(AppEvent e) {
        try {
            notifier.setChanged();
            // If an observer throws, the remaining observers are not notified and the exception is
            // printed.
            notifier.notifyObservers(e);
            notifier.clearChanged();
        } catch (Exception x) {
            x.printStackTrace();
        }
    }


}
