/*
 * Keeps the reader's local SQLCipher store of user, membership, bookshelf, annotation, bookmark,
 * enrichment, download, assessment and analytics data, behind one process-wide helper that
 * createInstance2 builds and getInstance returns. Synchronous methods query or write the shared
 * database handle and return at once. The load methods query in a ContextAsyncTask's background
 * step, build JSON objects in onPostExecute and hand them out as AppEvents through postEvent to
 * Observers added with addObserver. Many rows keep a JSON object in an extraParams column that is
 * read, merged and written back whole. onCreate builds the version 15 schema, onUpgrade steps
 * older files forward one version at a time, and annotation loading chains processAnnotationQueue
 * and loadAnnotationTexts over the shared pendingAnnotations array.
 */
package com.tordenex.main;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import app.build.config.BuildFlags;
import app.core.event.AppEvent;
import app.download2.AnalyticsTracker;
import app.download2.AppConstants;
import app.download2.StorageKeys;
import app.download2.StoragePaths;

import com.ascendlearning.navigate2ereader.R;
import com.taldatra.util.AppUtils;
import com.tordenex.bookshelf.model.Book;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;
import net.sqlcipher.database.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends SQLCipher's SQLiteOpenHelper, so onCreate or onUpgrade is called from inside the first
 * getWritableDatabase call in the constructor, before the database field has been assigned. Code
 * reached from those callbacks must therefore work on the db parameter it is given. saveGroups is
 * this class's BookGroupWriter implementation.
 */
public class OpenPageDatabaseHelper extends SQLiteOpenHelper implements BookGroupWriter {
	/**
	 * Context handed to every ContextAsyncTask through setContext; it is cast to Activity only to
	 * reach the application object for analytics tracking.
	 */
	private Context context;
	/**
	 * Filled only by the casts in the constructor's failure path and in trackDatabaseScreen, and
	 * read right after each cast.
	 */
	private Activity activity;
	/**
	 * Observable behind addObserver, removeObserver and postEvent; it is created as the
	 * constructor's final step.
	 */
	private ChangeNotifier notifier;
	/**
	 * Shared open handle used by the public query and write methods. It stays null when both
	 * opening attempts in the constructor fail; loadUserInfo and loadDownloads check for that
	 * before querying.
	 */
	private SQLiteDatabase database;
	/**
	 * Process-wide instance, set once by createInstance2 and returned by getInstance.
	 */
	private static OpenPageDatabaseHelper instance;
	/**
	 * Fallback value that loadUserInfo, loadBookshelf and loadBookDetail put in for optional
	 * fields that are absent or null.
	 */
	String defaultValue = "";
	/**
	 * Key passed to every open call; it comes from the keystore only when
	 * BuildFlags.encryptionEnabled is set.
	 */
	private String dbPassword;
	/**
	 * Annotations of the book last loaded by loadAnnotationsForBook. processAnnotationQueue walks
	 * it by index while loadAnnotationTexts fills in text fields, and then it is posted whole.
	 */
	private JSONArray pendingAnnotations;
	/**
	 * Map from isbn to comma-joined bookIds, built by groupBooksByIsbn during the version 12
	 * upgrade step; otherwise it stays null.
	 */
	HashMap<String, String> isbnMap = null;

	/**
	 * Opens the file at name with schema version 15, which makes the helper run onCreate for a new
	 * file or onUpgrade for an older one. AppUtils.initialize runs before the key is read. The
	 * readable open that follows the writable one replaces the field with the handle it returns.
	 */
	public OpenPageDatabaseHelper(Context context, String name) {
		super(context, name, null, 15);
		this.context = context;
		AppUtils.initialize();

		// Open the Database
		if (BuildFlags.encryptionEnabled) {
			this.dbPassword = AppUtils.getKeyStore().getDatabaseKey(context);
		} else {
			this.dbPassword = "";
		}
		// First attempt uses the helper's own open, which also performs any create or upgrade.
		try {
			this.database = this.getWritableDatabase(this.dbPassword);
			this.database = this.getReadableDatabase(this.dbPassword);
		} catch (Exception e) {
			e.printStackTrace();
			// Second attempt after a failure: the file is opened directly with the cipher_migrate
			// hook, then reopened through the helper so its version check and upgrade still run.
			try {
				this.database = this.openEncryptedDatabase(name, this.dbPassword);
				this.database = this.getWritableDatabase(this.dbPassword);
				this.database = this.getReadableDatabase(this.dbPassword);
			} catch (Exception e1) {
				// When both attempts fail, the failure is only reported to analytics and database
				// stays null. The cast here needs an Activity context, and a failed cast is only
				// printed.
				try {
					activity = (Activity) context;
					AnalyticsTracker.trackScreen(
							(OpenPageApplication) this.activity.getApplication(), "Database",
							"Database Decryption Failed");
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
		}
		this.notifier = new ChangeNotifier();
	}

	/**
	 * Creates the full version 15 schema at once, so a new install never runs onUpgrade. Several
	 * loaders read these tables by column position, for example Library position 14 is extraParams
	 * and 15 is downloadStatus in loadBookshelf. New columns must therefore go at the end of a
	 * table, in the same order that the upgrade steps add them.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Create the tables
		db.execSQL("create table UserInfo( userId VARCHAR primary key , userName NVARCHAR, organization VARCHAR , loggedIn BOOLEAN , extraParams VARCHAR , accessToken VARCHAR );");
		// One row per bookshelf book, keyed by bookId. extraParams holds a JSON object of flags
		// and server fields that saveBook, updateBookSyncField and updateLibraryDefaults rewrite
		// as a whole.
		db.execSQL("create table Library( bookId VARCHAR primary key , bookTitle NVARCHAR, cover VARCHAR , isbn VARCHAR , author NVARCHAR , expiry VARCHAR, publisher NVARCHAR , description NVARCHAR , url VARCHAR , packageDocumentPath VARCHAR, downloadURL VARCHAR , encryptionKey VARCHAR , lastReadLocation VARCHAR , groups VARCHAR , extraParams VARCHAR ,downloadStatus INTEGER,opcr_url VARCHAR,searchDBDownloadStatus INTEGER,copyright NVARCHAR );");
		// startRange -1 marks an annotation whose position was cleared by resetAnnotationRanges;
		// dirty, deleted and inSession hold 0 or 1.
		db.execSQL("create table Annotations( id VARCHAR primary key , type VARCHAR, groups VARCHAR, startRange INTEGER , endRange INTEGER , chapterId VARCHAR, topicId VARCHAR , spineId VARCHAR , bookId VARCHAR , dirty BOOLEAN, extraParams VARCHAR, deleted BOOLEAN, inSession BOOLEAN, lastModifiedTime VARCHAR );");
		// Text pieces of an annotation, keyed by annotationId and by type 'text', 'label' or 'url'
		// as saveAnnotationText writes them.
		db.execSQL("create table AnnotationsText( id INTEGER primary key autoincrement, type VARCHAR, annotationId VARCHAR , text NVARCHAR );");
		// No primary key. Rows are grouped by isbn, and getEnrichments joins them to AssetDownload
		// on isbn and id = assetId.
		db.execSQL("create table Enrichments( id VARCHAR, type VARCHAR, widgetId VARCHAR , title VARCHAR , url VARCHAR , thumb VARCHAR , chapterId VARCHAR, topicId VARCHAR , spineId VARCHAR , bookId VARCHAR , widgetType VARCHAR , data_url VARCHAR , fileSize INTEGER , downloadable BOOLEAN ,level INTEGER ,launchFile VARCHAR , downloadUrl VARCHAR , extraParams VARCHAR , isbn VARCHAR , startRange INTEGER );");
		// One row per book, with the bookmark list as JSON array text; saveBookmarks keeps the row
		// single by updating before it inserts.
		db.execSQL("create table Bookmarks( bookId VARCHAR, parameters NVARCHAR , dirty BOOLEAN );");
		// Download ids start at 0 from insertDownload, and getDownloadIdForIsbn skips rows whose
		// downloadId is still 0.
		db.execSQL("create table Download( bookId VARCHAR primary key , downloadId INTEGER, bookDetailDownloadId INTEGER , saveSyncDownloadId INTEGER , searchDownloadId INTEGER , isbn VARCHAR );");
		db.execSQL("create table AssetDownload(bookId VARCHAR , downloadId INTEGER, assetId VARCHAR , type VARCHAR , title VARCHAR , status INTEGER , size INTEGER , downloadURL VARCHAR ,widgetId VARCHAR , isbn VARCHAR );");
		db.execSQL("create table IF NOT EXISTS AnnotationUpload(bookId VARCHAR , annotationId VARCHAR , status INTEGER , isDirty BOOLEAN , url VARCHAR , fileId VARCHAR , extraParams VARCHAR);");
		db.execSQL("create table IF NOT EXISTS AnnotationDownload(bookId VARCHAR , annotationId VARCHAR , downloadId INTEGER , status INTEGER , downloadURL VARCHAR ,fileId VARCHAR , extraParams VARCHAR);");
		// keyId autoincrements and is the id that getAnalyticsEvents reports and
		// deleteAnalyticsEvent deletes by.
		db.execSQL("create table AnalyticsData(keyId INTEGER PRIMARY KEY autoincrement ,data VARCHAR , type VARCHAR);");
		db.execSQL("CREATE TABLE IF NOT EXISTS Membership(type VARCHAR primary key, userId VARCHAR , name VARCHAR , expiry VARCHAR , status VARCHAR , drmMobileEnabled BOOLEAN, maxBooksAllowed INTEGER);");
		db.execSQL("create table OP1Library( bookId VARCHAR primary key , bookTitle NVARCHAR, cover VARCHAR , isbn VARCHAR , author NVARCHAR , extraParams VARCHAR ,type NVARCHAR );");
		db.execSQL("create table Assessment( bookId VARCHAR primary key , attemptId VARCHAR, attemptIdResults VARCHAR, isAssessmentEnabled INTEGER, pspData VARCHAR , userState VARCHAR , chapterList VARCHAR );");
		// ON CONFLICT REPLACE on testId makes a later insert for the same testId replace the
		// earlier row instead of failing.
		db.execSQL("create table EolAssessment( bookId VARCHAR, testId VARCHAR PRIMARY KEY ON CONFLICT REPLACE, sections VARCHAR, userData INTEGER, extraParams VARCHAR );");

		trackDatabaseScreen("Database Creation");
	}

	/**
	 * The cast throws when context is not an Activity, as it is when the download service opens
	 * the database. The catch keeps table creation and upgrades from failing over tracking.
	 */
	private void trackDatabaseScreen(String screen) {
		try {
			activity = (Activity) context;
			AnalyticsTracker.trackScreen(
					(OpenPageApplication) this.activity.getApplication(), "Database", screen);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Applies each step from oldVersion + 1 up to newVersion in order, and versions without a case
	 * do nothing. For oldVersion 10 and newVersion 15 it runs the steps for 11, 12, 13, 14 and 15.
	 * A step that throws is reported and ends the loop, so later steps are skipped on this open.
	 * Steps 13, 14 and 15, and the JSON part of 11, catch their own errors and never end the loop.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		for (int i = oldVersion + 1; i <= newVersion; i++) {
			try {
				switch (i) {
				case 6:
					addCopyrightColumn(db);
					break;
				case 11:
					upgradeMembership(db);
					break;
				case 12:
					addIsbnColumns(db);
					break;
				case 13:
					addStartRangeColumn(db);
					break;
				case 14:
					createAssessmentTables(db);
					break;
				case 15:
					clearEnrichmentTables(db);
					break;
				default:
					break;
				}
				// Reported once for every version passed, including versions with no step.
				trackDatabaseScreen("Database Upgrade");
			} catch (Exception e) {
				trackDatabaseScreen("Database Upgrade Failed");
				break;
			}
		}
	}

	/**
	 * Returns the downloadId of one Download row for the isbn whose id has been set, or 0 when
	 * there is none. Several books can share an isbn, and with no ORDER BY any matching row may be
	 * the one returned.
	 */
	public int getDownloadIdForIsbn(String isbn) {
		String query = "SELECT downloadId FROM Download WHERE isbn = ? AND downloadId <> 0 ";
		Log.d("", "query :: " + query);
		int downloadId = 0;
		Cursor cursor = database.rawQuery(query, new String[] { isbn });
		try {
			if (cursor != null && cursor.moveToFirst()){
				downloadId = cursor.getInt(cursor.getColumnIndex("downloadId"));
				Log.d("", "query downloadId :: " + downloadId);
			}
		} finally {
			cursor.close();
		}

		return downloadId;
	}

	/**
	 * Counts every Download row for the isbn, including rows whose downloadId is still 0.
	 */
	public int countDownloadsForIsbn(String isbn) {
		String query = "SELECT COUNT(*) FROM Download WHERE isbn = ?";
		Log.d("", "query :: " + query);
		int downloadCount = 0;
		Cursor cursor = database.rawQuery(query, new String[] { isbn });
		try {
			if (cursor != null){
				cursor.moveToFirst();
				downloadCount = cursor.getInt(0);
				Log.d("", "query downloadId :: " + downloadCount);
			}
		} finally {
			cursor.close();
		}

		return downloadCount;
	}

	/**
	 * Counts Library books with this isbn whose downloadStatus is 1, 2 or 3. Books with 0, or with
	 * 4 and above, are not counted.
	 */
	public int countActiveDownloads(String isbn) {
		String query = "SELECT COUNT(*) FROM Library WHERE isbn = ?"
				+ " AND downloadStatus >= 1 AND downloadStatus < 4";
		Log.d("", "query :: " + query);
		int downloadId = 0;
		Cursor cursor = database.rawQuery(query, new String[] { isbn });
		try {
			if (cursor != null){
				cursor.moveToFirst();
				downloadId = cursor.getInt(0);
				Log.d("", "query count :: " + downloadId );
			}
		} finally {
			cursor.close();
		}

		return downloadId;
	}

	/**
	 * True when at least one book with this isbn has downloadStatus exactly 1.
	 */
	public boolean isIsbnFullyDownloaded(String isbn) {
		String query = "SELECT COUNT(*) FROM Library WHERE isbn = ? AND downloadStatus = 1";
		Log.d("", "query :: " + query);
		int downloadCount = 0;
		Cursor cursor = database.rawQuery(query, new String[] { isbn });
		try {
			if (cursor != null){
				cursor.moveToFirst();
				downloadCount = cursor.getInt(0);
				Log.d("", "query count :: " + downloadCount );
			}
		} finally {
			cursor.close();
		}

		return (downloadCount != 0);
	}

	/**
	 * True when a book with the same isbn but a different bookId has downloadStatus of 1 or more.
	 */
	public Boolean isIsbnDownloadedExcept(String isbn, String bookId) {
		String query = "SELECT COUNT(*) FROM Library WHERE isbn = ? AND bookId <> ?"
				+ " AND downloadStatus >= " + 1;
		Log.d("", "query :: " + query);
		int downloadCount = 0;
		Cursor cursor = database.rawQuery(query, new String[] { isbn, bookId });
		try {
			if (cursor != null){
				cursor.moveToFirst();
				downloadCount = cursor.getInt(0);
				Log.d("", "query count :: " + downloadCount );
			}
		} finally {
			cursor.close();
		}

		return (downloadCount != 0);
	}

	/**
	 * True when any book with this isbn has searchDBDownloadStatus 1, as written by
	 * updateSearchDbStatus.
	 */
	public Boolean isSearchDbDownloaded(String isbn) {
		String query = "SELECT count(*) FROM Library WHERE isbn = ? AND searchDBDownloadStatus = 1 ";
		Log.d("", "query :: " + query);
		int downloadCount = 0;
		Cursor cursor = database.rawQuery(query, new String[] { isbn });
		try {
			if (cursor != null){
				cursor.moveToFirst();
				downloadCount = cursor.getInt(0);
				Log.d("", "query count :: " + downloadCount );
			}
		} finally {
			cursor.close();
		}

		return (downloadCount > 0);
	}

	/**
	 * Returns null rather than false when the id has no row: moveToFirst fails, getInt then
	 * throws, and the catch turns that into null. Callers must check for null before unboxing.
	 */
	public Boolean isAnnotationDirty(String id) {
		Cursor cursor = this.database.rawQuery("select dirty from Annotations where id = ?", new String[] { id });
		try {
			cursor.moveToFirst();
			return (cursor.getInt(0) != 0) ? true : false;
		} catch (Exception e) {
			return null;
		} finally {
			cursor.close();
		}
	}

	/**
	 * True when the book has live annotations whose startRange is -1, the value
	 * resetAnnotationRanges writes when a position is lost.
	 */
	public boolean hasUnplacedAnnotations(String bookId) {
		Cursor cursor = this.database.rawQuery("select id from Annotations where bookId = ?"
				+ " and startRange =  -1 and deleted= 0", new String[] { bookId });
		boolean hasAnnotations = cursor.getCount() > 0;
		cursor.close();
		return hasAnnotations;
	}

	/**
	 * Upserts attemptId and userState for a book. The insert of a row holding only bookId adds the
	 * row when it is absent, and adds nothing when the primary key already exists. The update then
	 * writes the fields in either case. If reading the JSON fails, values may hold only bookId and
	 * the update changes nothing else; absent keys are written as empty strings.
	 */
	public void saveAssessmentState(JSONObject assessmentInfo, String bookId) {
		ContentValues values = new ContentValues();
		values.put("bookId", bookId);
		try {
			values.put("attemptId", this.getStringField("attemptId", assessmentInfo));
			values.put("userState", this.getStringField("userState", assessmentInfo));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			ContentValues initialValues = new ContentValues();
			initialValues.put("bookId", bookId);
			this.database.insert("Assessment", null, initialValues);
		} catch (Exception e) {
			e.printStackTrace();
		}

		this.database.update("Assessment", values, "bookId=?", new String[] { bookId });

	}

	/**
	 * Plain update: a book without an Assessment row is left without one and nothing is stored.
	 */
	public void updateAttemptId(String bookId, String attemptId) {
		String where = "bookId = ?";
		ContentValues values = new ContentValues();
		values.put("bookId", bookId);
		values.put("attemptId", attemptId);
		this.database.update("Assessment", values, where, new String[] { bookId });
	}

	public void updateAssessmentPspData(String bookId, String pspData) {
		String where = "bookId = ?";
		ContentValues values = new ContentValues();
		values.put("bookId", bookId);
		values.put("pspData", pspData);
		this.database.update("Assessment", values, where, new String[] { bookId });

	}

	/**
	 * Returns null when the book has no Assessment row or the query fails.
	 */
	public String getAttemptId(String bookId) {
		Cursor cursor = null;
		String retVal = null;
		try {
			cursor = this.database.rawQuery("select attemptId from Assessment where bookId = ?", new String[] { bookId });
			if (cursor != null && cursor.getCount() != 0) {
				cursor.moveToFirst();
				retVal = cursor.getString(0);

			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return retVal;
	}

	/**
	 * Same lookup as getAttemptId for the last finished attempt, which saveAttemptResults and
	 * saveBook write; null when absent.
	 */
	public String getAttemptIdResults(String bookId) {
		Cursor cursor = null;
		String retVal = null;
		try {
			cursor = this.database.rawQuery("select attemptIdResults from Assessment where bookId = ?",
					new String[] { bookId });
			if (cursor != null && cursor.getCount() != 0) {
				cursor.moveToFirst();
				retVal = cursor.getString(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return retVal;
	}

	/**
	 * Looks up by testId, the EolAssessment key, not by bookId; null when the test has no row.
	 */
	public String getEolSections(String testId) {
		Cursor cursor = null;
		String retVal = null;
		try {
			cursor = this.database.rawQuery("select sections from EolAssessment where testId = ?", new String[] { testId });
			if (cursor != null && cursor.getCount() != 0) {
				cursor.moveToFirst();
				retVal = cursor.getString(0);

			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return retVal;
	}

	/**
	 * Returns null both when there is no row and when the row's userState is null.
	 */
	public String getUserState(String bookId) {
		Cursor cursor = null;
		String retVal = null;
		try {
			cursor = this.database.rawQuery("select userState from Assessment where bookId = ?", new String[] { bookId });
			if (cursor != null && cursor.getCount() != 0) {
				cursor.moveToFirst();
				retVal = cursor.getString(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return retVal;
	}

	/**
	 * Copies the current in-progress attemptId into attemptIdResults together with the new
	 * userState, so hasAttemptResults turns true once a non-empty attemptId has been saved. A null
	 * from getAttemptId is stored as null.
	 */
	public void saveAttemptResults(String bookId, String userState) {
		String attemptIdResults = "";
		attemptIdResults = this.getAttemptId(bookId);
		ContentValues values = new ContentValues();
		values.put("userState", userState);
		values.put("attemptIdResults", attemptIdResults);
		this.database.update("Assessment", values, "bookId=?", new String[] { bookId });
	}

	/**
	 * Stores the chapter mapping and sets isAssessmentEnabled to 1 only when
	 * chaptersAssessmentMapping is a non-empty array. An empty or absent array writes 0 and leaves
	 * any earlier chapterList in place, because that column is then not in values. It uses the
	 * same insert-then-update upsert as saveAssessmentState.
	 */
	public void saveAssessmentMapping(JSONObject mapping, String bookId) {
		ContentValues values = new ContentValues();
		boolean isAssessmentEnabled = false;
		if (mapping.has("chaptersAssessmentMapping")) {
			JSONArray chapterList;
			try {
				chapterList = mapping.getJSONArray("chaptersAssessmentMapping");
				if (chapterList.length() > 0) {
					isAssessmentEnabled = true;
					values.put("chapterList", chapterList.toString());
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		values.put("bookId", bookId);
		values.put("isAssessmentEnabled", isAssessmentEnabled ? 1 : 0);

		try {
			ContentValues initialValues = new ContentValues();
			initialValues.put("bookId", bookId);
			this.database.insert("Assessment", null, initialValues);
		} catch (Exception e) {
			e.printStackTrace();
		}
		this.database.update("Assessment", values, "bookId=?", new String[] { bookId });
	}

	/**
	 * Relies on ON CONFLICT REPLACE on testId, so calling this again for a test replaces its
	 * sections rather than adding a second row.
	 */
	public void insertEolAssessment(String bookId, String sections, String testId) {
		String where = "bookId = '" + bookId + "'";

		ContentValues values = new ContentValues();
		values.put("bookId", bookId);
		values.put("testId", testId);
		values.put("sections", sections);

		this.database.insert("EolAssessment", null, values);
	}

	/**
	 * Parses the stored chapterList back into the array saveAssessmentMapping wrote. Returns null
	 * when there is no row, no list, or text that does not parse.
	 */
	public JSONArray getChapterList(String bookId) {
		Cursor cursor = null;
		JSONArray chapterList = null;
		try {
			cursor = this.database.rawQuery("select chapterList from Assessment where bookId = ?", new String[] { bookId });
			if (cursor != null && cursor.getCount() != 0) {
				cursor.moveToFirst();
				String chapterString = cursor.getString(0);
				chapterList = new JSONArray(chapterString);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return chapterList;
	}

	/**
	 * False when there is no row (getString throws after moveToFirst fails and the error is
	 * caught), when attemptIdResults is null, or when it is empty.
	 */
	public boolean hasAttemptResults(String bookId) {
		String attemptIdResultsArray = "";
		boolean result_flag = false;
		Cursor cursor = this.database.rawQuery(
				"SELECT attemptIdResults FROM Assessment where bookId = ?", new String[] { bookId });
		if (cursor != null) {
			cursor.moveToFirst();
			try {
				attemptIdResultsArray = cursor.getString(0);
				if ((attemptIdResultsArray != null) && !attemptIdResultsArray.equals("")) {
					result_flag = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			cursor.close();
		}
		return result_flag;
	}

	/**
	 * Overwrites userState with the OP_PAL marker; a book without an Assessment row gets none.
	 */
	public void setOpPalState(String bookId) {
		ContentValues values = new ContentValues();
		values.put("userState", "OP_PAL");
		this.database.update("Assessment", values, "bookId=?", new String[] { bookId });
	}

	/**
	 * Empties OP1Library. A failure, such as a missing table, is printed and ignored.
	 */
	public void clearOp1Library() {
		try {
			this.database.delete("OP1Library", null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Inserts a book into OP1Library and keeps its subscriptions array in extraParams. A book
	 * without subscriptions throws on the first line and nothing is inserted. Because bookId is
	 * the primary key, inserting an id a second time adds no row.
	 */
	public void insertOp1Library(JSONObject book) {
		JSONObject extras = new JSONObject();
		ContentValues values = new ContentValues();
		try {
			extras.put("subscriptions", book.getJSONArray("subscriptions"));
			values.put("bookId", this.getStringField("id", book));
			values.put("bookTitle", this.getStringField("title", book));
			values.put("cover", this.getStringField("cover", book));
			values.put("isbn", this.getStringField("isbn", book));
			values.put("author", this.getStringField("author", book));
			values.put("extraParams", extras.toString());
			values.put("type", this.getStringField("type", book));
			this.database.insert("OP1Library", null, values);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Resets isBookDetailPopulated to 0 in the extras of every Library row that holds a non-zero
	 * value, working through the upgrade's db handle. The query runs in doInBackground and the
	 * rewrites in onPostExecute, so both take place after the calling upgrade step has returned. A
	 * row whose extraParams is not valid JSON ends the pass for all later rows.
	 */
	private void clearBookDetailPopulatedFlags(SQLiteDatabase db) {
		final SQLiteDatabase database = db;
		new ContextAsyncTask<Void, Void, Void>() {
			Cursor cursor = null;

			@Override
			protected Void doInBackground(Void... params) {
				String query = "select bookId , downloadStatus , extraParams from Library";

				this.cursor = database.rawQuery(query, null);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				if (this.cursor != null && this.cursor.getCount() != 0) {
					try {
						this.cursor.moveToFirst();

						do {
							String id = this.cursor.getString(0);
							this.cursor.getInt(1);
							JSONObject extras = null;
							String extrasStr = this.cursor.getString(2);
							extras = new JSONObject(extrasStr);

							if (extras.has("isBookDetailPopulated")) {
								int bookDetailPopulated = extras.getInt("isBookDetailPopulated");
								if (bookDetailPopulated != 0) {
									extras.put("isBookDetailPopulated", 0);
									ContentValues values = new ContentValues();
									values.put("extraParams", extras.toString());
									database.update("Library", values, "bookId=?", new String[] { id });
								}
							}

						} while (this.cursor.moveToNext());
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						this.cursor.close();
					}
				}
				super.onPostExecute(result);
				this.cursor.close();
			}
		}.setContext(this.context).execute(new Void[0]);
	}

	/**
	 * Version 13 step. An error, such as the column already existing, is printed so that the
	 * upgrade continues.
	 */
	private void addStartRangeColumn(SQLiteDatabase db) {
		try {
			db.execSQL("ALTER TABLE Enrichments ADD startRange INTEGER ;");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Version 14 step. The flag reset is started first and runs asynchronously. The CREATE
	 * statements have no IF NOT EXISTS, so if the tables already exist the error is printed and
	 * the upgrade goes on.
	 */
	private void createAssessmentTables(SQLiteDatabase db) {
		// clear bookdetail flag
		try {
			this.clearBookDetailPopulatedFlags(db);
			db.execSQL("create table Assessment( bookId VARCHAR primary key , attemptId VARCHAR, attemptIdResults VARCHAR, isAssessmentEnabled INTEGER, pspData VARCHAR , userState VARCHAR , chapterList VARCHAR );");
			db.execSQL("create table EolAssessment( bookId VARCHAR, testId VARCHAR PRIMARY KEY ON CONFLICT REPLACE, sections VARCHAR, userData INTEGER, extraParams VARCHAR );");

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private SQLiteDatabase openEncryptedDatabase(String databaseName, String password) {
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(databaseName, password, null,
				new SQLiteDatabaseHook() {
					@Override
					public void preKey(SQLiteDatabase database) {
					}

					@Override
					public void postKey(SQLiteDatabase database) {
						database.rawExecSQL("PRAGMA cipher_migrate;");
					}
				});
		return db;
	}

	/**
	 * Version 12 step: adds isbn to the three tables that the download code queries by isbn, then
	 * fills it in from Library through groupBooksByIsbn. The ALTERs are not caught, so a failure
	 * here ends the upgrade loop.
	 */
	private void addIsbnColumns(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE Enrichments ADD isbn VARCHAR ;");
		db.execSQL("ALTER TABLE AssetDownload ADD isbn VARCHAR ;");
		db.execSQL("ALTER TABLE Download ADD isbn VARCHAR ;");
		this.groupBooksByIsbn(db);
	}

	/**
	 * Version 11 step: creates Membership if it is absent, then starts the asynchronous fill of
	 * default extras keys for every Library row.
	 */
	private void upgradeMembership(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS Membership(type VARCHAR primary key, userId VARCHAR , name VARCHAR , expiry VARCHAR , status VARCHAR , drmMobileEnabled BOOLEAN, maxBooksAllowed INTEGER);");
		try {
			this.normalizeLibraryParams(db);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void addCopyrightColumn(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE Library ADD copyright VARCHAR ;");
	}

	/**
	 * Posts one BOOKMARKS_FETCHED for each Bookmarks row of the book, each carrying bookmarksData
	 * (the parsed parameters array) and isDirty. The finally block then posts one more
	 * BOOKMARKS_FETCHED with an empty object. Listeners therefore get at least one event, and the
	 * last event is always the empty one.
	 */
	public void loadBookmarks(String bookId) {
		final String bookIdFinal = bookId;
		new ContextAsyncTask<Void, Void, Void>() {
			Cursor cursor = null;

			@Override
			protected void onPreExecute() {
				this.cursor = null;
			}

			@Override
			protected Void doInBackground(Void... params) {
				String query = "select * from Bookmarks where bookId = ?";

				this.cursor = database.rawQuery(query, new String[] { bookIdFinal });
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				try {
					if (this.cursor != null && this.cursor.getCount() != 0) {
						this.cursor.moveToFirst();

						do {
							JSONObject bookmarks = new JSONObject();
							// Position 1 is parameters and position 2 is dirty, following the
							// Bookmarks create order.
							String data = this.cursor.getString(1);
							bookmarks.put("bookmarksData", new JSONArray(data));

							bookmarks.put("isDirty", (this.cursor.getInt(2) > 0) ? true : false);
							AppEvent bookmarkFetchedEvent = new AppEvent(
									"BOOKMARKS_FETCHED", bookmarks);
							postEvent(bookmarkFetchedEvent);
						} while (this.cursor.moveToNext());
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (this.cursor != null) {
						this.cursor.close();
					}
					AppEvent bookmarkFetchedEvent = new AppEvent("BOOKMARKS_FETCHED",
							new JSONObject());
					postEvent(bookmarkFetchedEvent);
					super.onPostExecute(result);
				}
			}
		}.setContext(this.context).execute(new Void[0]);
	}

	/**
	 * Synchronous counterpart of loadBookmarks that reads only the first matching row. Returns an
	 * empty object when there is no row or the stored parameters do not parse.
	 */
	public JSONObject getBookmarks(String bookId) {
		JSONObject bookmarks = new JSONObject();
		Cursor cursor = this.database.rawQuery("select * from Bookmarks where bookId = ?", new String[] { bookId });
		if (cursor != null) {
			try {
				if (cursor.getCount() != 0) {
					cursor.moveToFirst();
					String data = cursor.getString(1);
					bookmarks.put("bookmarksData", new JSONArray(data));
					bookmarks.put("isDirty", Boolean.valueOf(cursor.getInt(2) > 0));
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				cursor.close();
			}
		}
		return bookmarks;
	}

	/**
	 * Posts MEMBERSHIP_INFO_FETCHED with a JSON array string of the user's memberships. Nothing is
	 * posted when the user has none or when a row fails to convert.
	 */
	public void loadMemberships(String userId) {
		final String uid = userId;
		new ContextAsyncTask<Void, Void, Void>() {
			Cursor cursor = null;

			@Override
			protected void onPreExecute() {
				this.cursor = null;
			}

			@Override
			protected Void doInBackground(Void... params) {
				String query = "select * from Membership where userId = ?";

				this.cursor = database.rawQuery(query, new String[] { uid });
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				if (this.cursor != null && this.cursor.getCount() != 0) {
					try {
						JSONArray memberships = new JSONArray();
						this.cursor.moveToFirst();

						do {
							JSONObject membership = new JSONObject();

							// Positions follow the Membership create order: type, userId, name,
							// expiry, status, drmMobileEnabled, maxBooksAllowed.
							membership.put("type", this.cursor.getString(0));
							membership.put("userId", this.cursor.getString(1));
							membership.put("name", this.cursor.getString(2));
							membership.put("expiry", this.cursor.getString(3));
							membership.put("status", this.cursor.getString(4));
							membership.put(AppConstants.drmMobileKey,
									(this.cursor.getInt(5) > 0) ? true : false);
							membership.put(AppConstants.maxBorrowsKey, this.cursor.getInt(6));

							memberships.put(membership);
						} while (this.cursor.moveToNext());
						AppEvent membershipInfoEvent = new AppEvent(
								"MEMBERSHIP_INFO_FETCHED", memberships.toString());
						postEvent(membershipInfoEvent);
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (this.cursor != null) {
							this.cursor.close();
						}
					}
				}
				super.onPostExecute(result);
				if (this.cursor != null) {
					cursor.close();
				}
			}
		}.setContext(this.context).execute(new Void[0]);
	}

	/**
	 * action must be exactly 'insert' or 'update'; any other value builds the row and writes
	 * nothing. type is the primary key, so the table holds at most one row per type, and update
	 * matches on it. maxBooksAllowed is -1 and drmMobileEnabled is false when their keys are
	 * absent.
	 */
	public void saveMembership(JSONObject membership, String action) {
		try {
			ContentValues values = new ContentValues();
			String type = getStringField("type", membership);
			values.put("type", type);
			values.put("name", getStringField("name", membership));
			values.put("userId", getStringField("userId", membership));
			values.put("expiry", getStringField("expiry", membership));
			values.put("status", getStringField("status", membership));
			values.put("drmMobileEnabled", Boolean.valueOf(getBooleanField("drmMobileEnabled", membership)));
			values.put("maxBooksAllowed", Integer.valueOf(getIntField(AppConstants.maxBorrowsKey, membership)));
			if (action.equals("insert")) {
				this.database.insert("Membership", null, values);
			} else if (action.equals("update")) {
				this.database.update("Membership", values, "type=?", new String[] { type });
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the first UserInfo row and posts LOGIN_DATA_FETCHED with a flattened user object, or
	 * LOGIN_NO_DATA when there is no row or nothing was queried. If the stored extras lack role or
	 * do not parse, the catch prints the error and no event is posted.
	 */
	public void loadUserInfo() {
		new ContextAsyncTask<Void, Void, Void>() {
			Cursor cursor = null;

			@Override
			protected void onPreExecute() {
				this.cursor = null;
			}

			@Override
			protected Void doInBackground(Void... params) {
				// With no open handle, this asks createInstance2 to build the singleton from the
				// task's context. If this helper's handle is still null afterwards, cursor stays
				// null and onPostExecute posts LOGIN_NO_DATA.
				if (OpenPageDatabaseHelper.this.database == null) {
					if (this.context == null) {
						return null;
					}
					OpenPageDatabaseHelper.createInstance2(this.context);
					if (OpenPageDatabaseHelper.this.database == null) {
						return null;
					}
				}
				String query = "select * from UserInfo";

				this.cursor = OpenPageDatabaseHelper.this.database.rawQuery(query, null);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				if (this.cursor != null && this.cursor.getCount() != 0) {
					try {
						this.cursor.moveToFirst();

						String userId = this.cursor.getString(0);
						String userName = this.cursor.getString(1);
						String orgCode = this.cursor.getString(2);
						// A null organization column becomes an empty string, because the same
						// value also fills orgId.
						if (orgCode == null) {
							orgCode = "";
						}
						Boolean loggedIn = (this.cursor.getInt(3) > 0) ? true : false;

						String extras = this.cursor.getString(4);
						JSONObject userExtras = new JSONObject(extras);
						JSONObject userInfo = new JSONObject();

						// role is required and getString throws when it is absent; email,
						// userReference and imageUrl fall back to defaultValue.
						String role = userExtras.getString("role");
						String email = (userExtras.has("email")) ? userExtras.getString("email")
								: defaultValue;
						String usarId = (userExtras.has("userReference")) ? userExtras
								.getString("userReference") : defaultValue;
						String imageUrl = (userExtras.has("imageUrl")) ? userExtras
								.getString("imageUrl") : defaultValue;

						// altServiceURL and rapplesModelType are copied only when stored, so
						// consumers see them as absent rather than empty.
						if (userExtras.has("altServiceURL")) {
							userInfo.put("altServiceURL", userExtras.getString("altServiceURL"));
						}

						if (userExtras.has("rapplesModelType")) {
							userInfo.put("rapplesModelType", userExtras.getInt("rapplesModelType"));
						}

						String accessToken = this.cursor.getString(5);

						userInfo.put("name", userName);
						userInfo.put("userId", userId);
						userInfo.put("loggedIn", loggedIn);
						userInfo.put("organization", orgCode);
						userInfo.put("role", role);
						userInfo.put("email", email);
						userInfo.put("imageUrl", imageUrl);
						userInfo.put("accessToken", accessToken);
						userInfo.put("userReference", usarId);
						userInfo.put("orgId", orgCode);
						// optString gives an empty string when the key is absent, so this field is
						// always present in the event.
						userInfo.put("userReference_ua_id",
								userExtras.optString("userReference_ua_id"));

						AppEvent loginDataFetchedEvent = new AppEvent(
								"LOGIN_DATA_FETCHED", userInfo);
						postEvent(loginDataFetchedEvent);
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (this.cursor != null) {
							this.cursor.close();
						}
					}
				} else {
					AppEvent loginNoDataEvent = new AppEvent("LOGIN_NO_DATA", null);
					postEvent(loginNoDataEvent);
				}
				super.onPostExecute(result);
				if (this.cursor != null) {
					cursor.close();
				}
			}
		}.setContext(this.context).execute(new Void[0]);
	}

	/**
	 * Adds a Download row with all download ids at 0 and the given isbn; updateDownloadField later
	 * sets the real ids. A second call for the same bookId adds no row, because bookId is the
	 * primary key.
	 */
	public void insertDownload(String bookId, String isbn) {
		try {
			ContentValues values = new ContentValues();

			values.put("bookId", bookId);
			values.put("downloadId", Integer.valueOf(0));
			values.put("bookDetailDownloadId", Integer.valueOf(0));
			values.put("isbn", isbn);
			values.put("saveSyncDownloadId", Integer.valueOf(0));
			values.put("searchDownloadId", Integer.valueOf(0));

			this.database.insert("Download", null, values);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets Library.downloadStatus, the value tested by countActiveDownloads (1 to 3),
	 * isIsbnFullyDownloaded (exactly 1) and isIsbnDownloadedExcept (1 or more).
	 */
	public void updateDownloadStatus(Integer status, String bookId) {
		String where = "bookId = ?";
		ContentValues values = new ContentValues();
		values.put("downloadStatus", status);
		this.database.update("Library", values, where, new String[] { bookId });
	}

	/**
	 * Sets searchDBDownloadStatus, which isSearchDbDownloaded compares with 1.
	 */
	public void updateSearchDbStatus(Integer status, String bookId) {
		String where = "bookId = ?";
		ContentValues values = new ContentValues();
		values.put("searchDBDownloadStatus", status);
		this.database.update("Library", values, where, new String[] { bookId });
	}

	/**
	 * Posts DOWNLOAD_ROW_DELETED with the number of deleted rows, even when that is 0 or the
	 * delete threw, so listeners always see the call finish.
	 */
	public int deleteDownloadByBook(String bookId) {
		int retVal = 0;
		try {
			String where = "bookId = ?";
			retVal = this.database.delete("Download", where, new String[] { bookId });
		} catch (Exception e) {
			e.printStackTrace();
		}
		AppEvent downloadDeletedEvent = new AppEvent("DOWNLOAD_ROW_DELETED", Integer.valueOf(retVal));

		postEvent(downloadDeletedEvent);
		return retVal;
	}

	/**
	 * Clears every book, annotation, download, analytics and assessment table; loggedIn true also
	 * clears UserInfo and Membership. No upgrade step creates OP1Library, so on a database
	 * upgraded from an earlier schema its delete can fail. The catch then creates the table, so
	 * later OP1Library calls find it.
	 */
	public void deleteTablesContent(boolean loggedIn) {
		Log.d("",
				"inside of deleteTablesContents...................................");
		if (loggedIn) {
			this.database.delete("UserInfo", null, null);
			this.database.delete("Membership", null, null);
		}
		this.database.delete("Library", null, null);
		this.database.delete("Annotations", null, null);
		this.database.delete("AnnotationsText", null, null);
		this.database.delete("Bookmarks", null, null);
		this.database.delete("Download", null, null);
		this.database.delete("Enrichments", null, null);
		this.database.delete("AssetDownload", null, null);
		this.database.delete("AnnotationUpload", null, null);
		this.database.delete("AnnotationDownload", null, null);
		this.database.delete("AnalyticsData", null, null);
		this.database.delete("Assessment", null, null);
		this.database.delete("EolAssessment", null, null);
		try {
			this.database.delete("OP1Library", null, null);
		} catch (Exception e) {
			e.printStackTrace();
			this.database
					.execSQL("create table OP1Library( bookId VARCHAR primary key , bookTitle NVARCHAR, cover VARCHAR , isbn VARCHAR , author NVARCHAR , extraParams VARCHAR ,type NVARCHAR );");
		}
	}

	/**
	 * Removes the book's bookmarks and annotation data but keeps its Library and Download rows.
	 * AnnotationsText is deleted first because its subquery finds the texts through the
	 * Annotations rows that the next delete removes.
	 */
	public void deleteBookData(String bookId) {
		try {
			String where = "bookId = ?";
			String[] whereArgs = new String[] { bookId };
			this.database.delete("Bookmarks", where, whereArgs);
			this.database.delete("AnnotationsText",
					"annotationId IN (SELECT id FROM Annotations WHERE bookId = ?)", whereArgs);
			this.database.delete("Annotations", where, whereArgs);
			this.database.delete("AnnotationUpload", where, whereArgs);
			this.database.delete("AnnotationDownload", where, whereArgs);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Removes the isbn's asset downloads, enrichments and Download rows, which can belong to
	 * several books sharing that isbn. The enrichment count is only logged.
	 */
	public void deleteIsbnData(String isbn) {
		String where = "isbn = ?";
		String[] whereArgs = new String[] { isbn };
		this.database.delete("AssetDownload", where, whereArgs);
		int success = this.database.delete("Enrichments", where, whereArgs);
		Log.d("reader", isbn + "success" + success);

		this.database.delete("Download", where, whereArgs);
	}

	/**
	 * Returns the audioId kept in the annotation's extras. It returns an empty string when the id
	 * has no row, when the extras lack audioId, or when they fail to parse. A return inside the
	 * try still runs finally, so the cursor is closed.
	 */
	public String getAudioIdForAnnotation(String annotationId) {
		Cursor cursor = this.database.rawQuery("select extraParams from Annotations where id = ?",
				new String[] { annotationId });
		if (cursor != null) {
			try {
				if (cursor.getCount() != 0) {
					cursor.moveToFirst();
					do {
						String extrasString = cursor.getString(0);
						JSONObject extrasJson = new JSONObject(extrasString);
						if (extrasJson.has("audioId")) {
							extrasString = extrasJson.getString("audioId");
							return extrasString;
						}
					} while (cursor.moveToNext());
					return "";
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				cursor.close();
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		return "";
	}

	/**
	 * With combineAudioWidgets set, an audio widget URL containing .mp3, or a video widget URL
	 * containing .mp4, has every mp3 or mp4 replaced by zip. For example 'media/clip.mp3' with
	 * type widget-audio becomes 'media/clip.zip'. The type check ignores case, and without the
	 * flag the URL comes back unchanged.
	 */
	private String adjustWidgetUrl(boolean combineAudioWidgets, String widgetUrl, String widgetType) {
		if (combineAudioWidgets) {
			if (widgetUrl.contains(".mp3") && widgetType.equalsIgnoreCase("widget-audio")) {
				widgetUrl = widgetUrl.replace("mp3", "zip");
			} else if (widgetUrl.contains(".mp4") && widgetType.equalsIgnoreCase("widget-video")) {
				widgetUrl = widgetUrl.replace("mp4", "zip");
			}
		}

		return widgetUrl;
	}

	/**
	 * Sets status for one file of an annotation; annotationId and fileId must both match.
	 */
	public void updateAnnotationUploadStatus(String annotationId, int status, String fileId) {
		String where = "annotationId = ? AND fileId= ?";
		ContentValues values = new ContentValues();
		values.put("status", Integer.valueOf(status));
		this.database.update("AnnotationUpload", values, where, new String[] { annotationId, fileId });
	}

	/**
	 * Sets every upload row of the annotation, across all its files, to status 1 and not dirty,
	 * which removes them from loadDirtyAnnotationUploads.
	 */
	public void markAnnotationUploadDone(String annotationId) {
		String where = "annotationId = ?";
		ContentValues values = new ContentValues();
		values.put("status", Integer.valueOf(1));
		values.put("isDirty", Boolean.valueOf(false));
		this.database.update("AnnotationUpload", values, where, new String[] { annotationId });
	}

	/**
	 * Updates loggedIn on every UserInfo row, since there is no where clause, then posts
	 * LOGIN_STATE_FETCHED with the new value.
	 */
	public void setUserLoggedIn(Boolean loggedIn) {
		Log.d("Logout", "setUserLoggedInStatus");
		ContentValues values = new ContentValues();
		values.put("loggedIn", loggedIn);
		this.database.update("UserInfo", values, null, null);
		AppEvent loginStateFetchedEvent = new AppEvent("LOGIN_STATE_FETCHED", loggedIn);
		postEvent(loginStateFetchedEvent);
		Log.d("Logout", "setUserLoggedInStatus ends");
	}

	/**
	 * Posts annotationsSearchResultsFetched with a list of {id} objects for live annotations whose
	 * label or text row contains searchText. The list is empty when nothing matches, and url text
	 * rows are never searched.
	 */
	public void searchAnnotations(String searchText) {
		final String text = searchText;
		new ContextAsyncTask<Void, Void, Void>() {
			Cursor cursor = null;

			@Override
			protected void onPreExecute() {
				this.cursor = null;
			}

			@Override
			protected Void doInBackground(Void... params) {
				String query = "select id from Annotations where id In (select annotationId from AnnotationsText where text like ? AND (type = 'label' OR type = 'text' )) AND deleted = 0";

				// The text is wrapped in % for a contains match, so a % or _ inside it also acts
				// as a LIKE wildcard. SQLite's LIKE ignores case only for ASCII letters.
				this.cursor = OpenPageDatabaseHelper.this.database.rawQuery(query,
						new String[] { "%" + text + "%" });
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				if (this.cursor != null && this.cursor.getCount() != 0) {
					try {
						ArrayList<JSONObject> annotations = new ArrayList<JSONObject>();

						this.cursor.moveToFirst();

						do {
							JSONObject annotation = new JSONObject();

							annotation.put("id", this.cursor.getString(0));
							annotations.add(annotation);
						} while (this.cursor.moveToNext());

						AppEvent annotationsFetchedEvent = new AppEvent(
								"annotationsSearchResultsFetched", annotations);
						OpenPageDatabaseHelper.this.postEvent(annotationsFetchedEvent);
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (this.cursor != null) {
							this.cursor.close();
						}
					}
				} else {
					AppEvent annotationsFetchedEvent = new AppEvent(
							"annotationsSearchResultsFetched", new ArrayList<JSONObject>());
					OpenPageDatabaseHelper.this.postEvent(annotationsFetchedEvent);
				}
				super.onPostExecute(result);
				if (this.cursor != null) {
					this.cursor.close();
				}
			}
		}.setContext(this.context).execute(new Void[0]);
	}

	/**
	 * param is used as the column name, so it must name a Library column; the value is stored as
	 * text.
	 */
	public void updateLibraryField(String bookId, String param, String value) {
		String where = "bookId = ?";
		ContentValues values = new ContentValues();
		values.put(param, value);
		this.database.update("Library", values, where, new String[] { bookId });
	}

	/**
	 * Sets one Download column, such as downloadId or searchDownloadId, for the book; param must
	 * name a Download column.
	 */
	public void updateDownloadField(String bookId, String param, long value) {
		String where = "bookId = ?";
		ContentValues values = new ContentValues();
		values.put(param, Long.valueOf(value));
		this.database.update("Download", values, where, new String[] { bookId });
	}

	/**
	 * Stores groups as given, in the same column that saveBookDetail fills with JSON array text.
	 */
	@Override
	public void saveGroups(String bookId, String groups) {
		String where = "bookId = ?";
		ContentValues values = new ContentValues();
		values.put("groups", groups);
		this.database.update("Library", values, where, new String[] { bookId });
	}

	/**
	 * Reads the extras of the first UserInfo row in the background. onPostExecute then merges
	 * altServiceURL into them and writes the result to every UserInfo row through
	 * updateUserInfoField.
	 */
	public void updateAltServiceUrl(String altServiceUrl) {
		new ContextAsyncTask<Void, Void, Void>() {
			Cursor cursor = null;

			@Override
			protected void onPreExecute() {
			}

			@Override
			protected Void doInBackground(Void... params) {
				String query = "select extraParams from UserInfo";

				this.cursor = OpenPageDatabaseHelper.this.database.rawQuery(query, null);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				if (this.cursor != null && this.cursor.getCount() != 0) {
					try {
						this.cursor.moveToFirst();

						String extras = this.cursor.getString(0);
						OpenPageDatabaseHelper.this.updateUserInfoField(extras, "altServiceURL",
								altServiceUrl);
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						this.cursor.close();
					}
				}
				super.onPostExecute(result);
				this.cursor.close();
			}
		}.setContext(this.context).execute(new Void[0]);
	}

	/**
	 * Rebuilds the extras object from the input, rewrites the row whose userId matches, and then
	 * posts LOGIN_DATA_FETCHED with the input object itself. The extras 'name' key takes the
	 * input's userName, while the userName column takes its name key. When no row has this userId
	 * nothing is written, but the event is still posted.
	 */
	public void updateUserInfo(JSONObject userInfo) {
		JSONObject extrasJson = new JSONObject();
		try {
			extrasJson.put("deviceId", this.getStringField("deviceId", userInfo));
			extrasJson.put("name", this.getStringField("userName", userInfo));
			extrasJson.put("organizationCode",
					this.getStringField("organizationCode", userInfo));
			extrasJson.put("role", this.getStringField("role", userInfo));
			extrasJson.put("email", this.getStringField("email", userInfo));
			extrasJson.put("imageUrl", this.getStringField("imageUrl", userInfo));
			extrasJson.put("userReference_ua_id",
					this.getStringField("userReference_ua_id", userInfo));
			extrasJson.put("altServiceURL", this.getStringField("altServiceURL", userInfo));

			// rapplesModelType and userReference are kept only when present, unlike the other
			// extras keys, which default to empty strings.
			if (userInfo.has("rapplesModelType")) {
				extrasJson.put("rapplesModelType", userInfo.getInt("rapplesModelType"));
			}

			if (userInfo.has("userReference")) {
				extrasJson.put("userReference", this.getStringField("userReference", userInfo));
			}
			String extras = extrasJson.toString();

			String userId = this.getStringField("userId", userInfo);

			ContentValues values = new ContentValues();
			values.put("userName", this.getStringField("name", userInfo));
			values.put("userId", userId);
			values.put("organization", this.getStringField("orgId", userInfo));
			values.put("loggedIn", getBooleanField("loggedIn", userInfo));
			values.put("extraParams", extras);
			values.put("accessToken", this.getStringField("accessToken", userInfo));
			String where = "userId = ?";
			this.database.update("UserInfo", values, where, new String[] { userId });
			AppEvent loginDataFetchedEvent = new AppEvent("LOGIN_DATA_FETCHED",
					userInfo);
			postEvent(loginDataFetchedEvent);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * An object carrying an error key is a failed login: LOGIN_FAILED is posted with its text and
	 * nothing is stored. Otherwise the row is inserted and LOGIN_DATA_FETCHED is posted. userId is
	 * the primary key, so inserting an existing user adds no row; updateUserInfo rewrites an
	 * existing one.
	 */
	public void insertUserInfo(JSONObject userInfo) {
		try {
			if (userInfo.has("error")) {
				String error = userInfo.optString("error");
				postEvent(new AppEvent("LOGIN_FAILED", error));
			} else {
				JSONObject extrasJson = new JSONObject();
				extrasJson.put("deviceId", this.getStringField("deviceId", userInfo));
				extrasJson.put("name", this.getStringField("userName", userInfo));
				extrasJson.put("organizationCode",
						this.getStringField("organizationCode", userInfo));
				extrasJson.put("role", this.getStringField("role", userInfo));
				extrasJson.put("email", this.getStringField("email", userInfo));
				extrasJson.put("imageUrl", this.getStringField("imageUrl", userInfo));
				extrasJson.put("userReference_ua_id",
						this.getStringField("userReference_ua_id", userInfo));
				extrasJson.put("altServiceURL", this.getStringField("altServiceURL", userInfo));

				if (userInfo.has("userReference")) {
					extrasJson.put("userReference", this.getStringField("userReference", userInfo));
				}

				if (userInfo.has("rapplesModelType")) {
					extrasJson.put("rapplesModelType", userInfo.getInt("rapplesModelType"));
				}
				String extras = extrasJson.toString();

				ContentValues values = new ContentValues();
				values.put("userName", this.getStringField("name", userInfo));
				values.put("userId", this.getStringField("userId", userInfo));
				values.put("organization", this.getStringField("orgId", userInfo));
				values.put("loggedIn", Boolean.valueOf(getBooleanField("loggedIn", userInfo)));
				values.put("extraParams", extras);
				values.put("accessToken", this.getStringField("accessToken", userInfo));
				this.database.insert("UserInfo", null, values);
				postEvent(new AppEvent("LOGIN_DATA_FETCHED", userInfo));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Posts DOWNLOADABLE_RECORDINGS_FETCHED with every AnnotationDownload row whose status is 1 or
	 * 2, read by position in create order. Nothing is posted when there are no such rows.
	 */
	public void loadDownloadableRecordings() {
		new ContextAsyncTask<Void, Void, Void>() {
			Cursor cursor = null;

			@Override
			protected void onPreExecute() {
				this.cursor = null;
			}

			@Override
			protected Void doInBackground(Void... params) {
				String query = "select * from AnnotationDownload where status = '2' or status = '1'";

				this.cursor = OpenPageDatabaseHelper.this.database.rawQuery(query, null);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				if (this.cursor != null && this.cursor.getCount() != 0) {
					try {
						this.cursor.moveToFirst();
						ArrayList<JSONObject> records = new ArrayList<JSONObject>();
						do {
							JSONObject record = new JSONObject();

							record.put("bookId", this.cursor.getString(0));
							record.put("id", this.cursor.getString(1));
							record.put("downloadId", this.cursor.getInt(2));
							record.put("status", this.cursor.getInt(3));
							record.put("download_url", this.cursor.getString(4));
							record.put("fileId", this.cursor.getString(5));
							records.add(record);
						} while (this.cursor.moveToNext());
						AppEvent downloadableFetchedEvent = new AppEvent(
								"DOWNLOADABLE_RECORDINGS_FETCHED", records);
						OpenPageDatabaseHelper.this.postEvent(downloadableFetchedEvent);
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (this.cursor != null) {
							this.cursor.close();
						}
					}
				}
				super.onPostExecute(result);
				if (this.cursor != null) {
					this.cursor.close();
				}
			}
		}.setContext(this.context).execute(new Void[0]);
	}

	/**
	 * Posts DOWNLOADABLE_ASSETS_FETCHED for AssetDownload rows with status 1, which
	 * insertAssetDownload starts them in, or 2. isbn sits at position 9 in both new and upgraded
	 * files, because the version 12 step appends it last, matching onCreate.
	 */
	public void loadDownloadableAssets() {
		new ContextAsyncTask<Void, Void, Void>() {
			Cursor cursor = null;

			@Override
			protected void onPreExecute() {
				this.cursor = null;
			}

			@Override
			protected Void doInBackground(Void... params) {
				String query = "select * from AssetDownload where status = '2' or status = '1'";

				this.cursor = OpenPageDatabaseHelper.this.database.rawQuery(query, null);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				if (this.cursor != null && this.cursor.getCount() != 0) {
					try {
						this.cursor.moveToFirst();

						ArrayList<JSONObject> assets = new ArrayList<JSONObject>();
						do {
							JSONObject asset = new JSONObject();

							asset.put("bookId", this.cursor.getString(0));
							asset.put("downloadId", this.cursor.getInt(1));
							asset.put("id", this.cursor.getString(2));
							asset.put("type", this.cursor.getString(3));
							asset.put("title", this.cursor.getString(4));
							asset.put("downloadStatus", this.cursor.getString(5));
							asset.put("fileSize", this.cursor.getInt(6));
							asset.put("downloadUrl", this.cursor.getString(7));
							asset.put("widgetId", this.cursor.getString(8));
							asset.put("isbn", this.cursor.getString(9));
							assets.add(asset);
						} while (this.cursor.moveToNext());
						AppEvent assetsFetchedEvent = new AppEvent(
								"DOWNLOADABLE_ASSETS_FETCHED", assets);
						OpenPageDatabaseHelper.this.postEvent(assetsFetchedEvent);
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (this.cursor != null) {
							this.cursor.close();
						}
					}
				}
				super.onPostExecute(result);
				if (this.cursor != null) {
					this.cursor.close();
				}
			}
		}.setContext(this.context).execute(new Void[0]);
	}

	/**
	 * Turns every Library row into a book object on the UI thread, calling putUserState for each
	 * row, which runs one more Assessment query per book. With offlineOnly false it posts
	 * BOOKSHELF_DATA_FETCHED. With it true it hands the list to loadOp1Library, which appends the
	 * OP1Library books and posts the same event. An empty Library posts BOOKSHELF_NO_DATA with the
	 * tpSubscriptionSupport resource flag in either mode.
	 */
	public void loadBookshelf(final Boolean offlineOnly) {
		new ContextAsyncTask<Void, Void, Void>() {
			Cursor cursor = null;

			@Override
			protected void onPreExecute() {
				this.cursor = null;
			}

			@Override
			protected Void doInBackground(Void... params) {
				String query = "select * from Library";

				this.cursor = OpenPageDatabaseHelper.this.database.rawQuery(query, null);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				if (this.cursor != null && this.cursor.getCount() != 0) {
					try {
						ArrayList<JSONObject> books = new ArrayList<JSONObject>();
						this.cursor.moveToFirst();

						do {
							JSONObject book = new JSONObject();

							book.put("id", this.cursor.getString(0));
							book.put("title", this.cursor.getString(1));
							book.put("cover", this.cursor.getString(2));
							book.put("isbn", this.cursor.getString(3));

							book.put("author", this.cursor.getString(4));
							book.put("expiry", this.cursor.getString(5));
							OpenPageDatabaseHelper.this.putUserState(this.cursor.getString(0), book);
							// Position 14 is extraParams. copyBookFields lifts its known keys onto
							// the book before the plain columns are added.
							JSONObject extras = new JSONObject(this.cursor.getString(14));
							OpenPageDatabaseHelper.this.copyBookFields(book, extras);
							book.put("publisher", this.cursor.getString(6));
							book.put("description", this.cursor.getString(7));
							book.put("src_url", this.cursor.getString(8));
							book.put("package_doc_path", this.cursor.getString(9));
							book.put("download_url", this.cursor.getString(10));
							book.put("encryptionKey", this.cursor.getString(11));
							// Position 12, lastReadLocation, is exposed under
							// AppConstants.sharedKey, the same key saveBook reads it from.
							book.put(AppConstants.sharedKey, this.cursor.getString(12));
							book.put("groups", this.cursor.getString(13));
							book.put("downloadStatus", this.cursor.getInt(15));
							book.put("opcr_url", this.cursor.getString(16));
							book.put("searchDBDownloadStatus", this.cursor.getString(17));
							String copyright = defaultValue;
							if (!this.cursor.isNull(this.cursor.getColumnIndex("copyright"))) {
								copyright = this.cursor.getString(this.cursor
										.getColumnIndex("copyright"));
							}

							book.put("copyright", copyright);
							books.add(book);
						} while (this.cursor.moveToNext());
						if (!offlineOnly) {
							AppEvent bookshelfFetchedEvent = new AppEvent(
									"BOOKSHELF_DATA_FETCHED", books);
							OpenPageDatabaseHelper.this.postEvent(bookshelfFetchedEvent);
						} else {
							OpenPageDatabaseHelper.this.loadOp1Library(books);
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (this.cursor != null) {
							this.cursor.close();
						}
					}
				} else {
					try {
						Boolean tpSubscriptionSupport = this.context.getResources().getBoolean(
								R.bool.tpSubscriptionSupport);
						AppEvent noDataEvent = new AppEvent("BOOKSHELF_NO_DATA",
								tpSubscriptionSupport);
						OpenPageDatabaseHelper.this.postEvent(noDataEvent);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				super.onPostExecute(result);
				if (this.cursor != null) {
					this.cursor.close();
				}
			}
		}.setContext(this.context).execute(new Void[0]);
	}

	/**
	 * Runs on the thread pool executor instead of execute's default serial executor, so it does
	 * not wait behind tasks started with execute. When isOnline is 0 and AppGlobals.isOffline is
	 * false, it posts BOOKDETAIL_NO_DATA without reading the row. Otherwise it posts
	 * BOOKDETAIL_DATA_FETCHED built from the row. For a bookId with no row the first getString
	 * throws, and no event is posted.
	 */
	public void loadBookDetail(final String bookId, final int isOnline) {
		new ContextAsyncTask<Void, Void, Void>() {
			Cursor cursor = null;

			@Override
			protected void onPreExecute() {
				this.cursor = null;
			}

			@Override
			protected Void doInBackground(Void... params) {
				String query = "select * from Library where bookId = ?";

				this.cursor = OpenPageDatabaseHelper.this.database.rawQuery(query, new String[] { bookId });
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				if (this.cursor != null) {
					try {
						this.cursor.moveToFirst();
						if ((isOnline == 0) && !AppGlobals.isOffline) {
							AppEvent bookDetailNoDataEvent = new AppEvent(
									"BOOKDETAIL_NO_DATA", null);
							OpenPageDatabaseHelper.this.postEvent(bookDetailNoDataEvent);
						} else {
							ArrayList<JSONObject> bookDetailObj = new ArrayList<JSONObject>();
							this.cursor.moveToFirst();
							JSONObject book = new JSONObject();

							book.put("id", this.cursor.getString(0));
							book.put("title", this.cursor.getString(1));
							book.put("cover", this.cursor.getString(2));
							book.put("isbn", this.cursor.getString(3));
							book.put("author", this.cursor.getString(4));
							book.put("expiry", this.cursor.getString(5));
							book.put("publisher", this.cursor.getString(6));
							book.put("description", this.cursor.getString(7));
							book.put("src_url", this.cursor.getString(8));
							book.put("package_doc_path", this.cursor.getString(9));
							book.put("download_url", this.cursor.getString(10));
							// encryptionKey at position 11 is not copied into the detail object,
							// unlike in loadBookshelf.
							book.put(AppConstants.sharedKey, this.cursor.getString(12));
							book.put("groups", this.cursor.getString(13));
							JSONObject extras = new JSONObject(this.cursor.getString(14));
							OpenPageDatabaseHelper.this.copyBookFields(book, extras);
							book.put("downloadStatus", this.cursor.getInt(15));
							book.put("opcr_url", this.cursor.getString(16));
							book.put("searchDBDownloadStatus", this.cursor.getString(17));
							String copyright = defaultValue;
							if (!this.cursor.isNull(this.cursor.getColumnIndex("copyright"))) {
								copyright = this.cursor.getString(this.cursor
										.getColumnIndex("copyright"));
							}
							book.put("copyright", copyright);
							bookDetailObj.add(book);

							AppEvent bookDetailFetchedEvent = new AppEvent(
									"BOOKDETAIL_DATA_FETCHED", book);
							OpenPageDatabaseHelper.this.postEvent(bookDetailFetchedEvent);
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (this.cursor != null) {
							this.cursor.close();
						}
					}
				}
				super.onPostExecute(result);
				if (this.cursor != null) {
					this.cursor.close();
				}
			}
		}.setContext(this.context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
	}

	/**
	 * Writes the detail fields into the existing Library row, resetting lastReadLocation to empty,
	 * then starts updateBookFromDetail to merge the detail flags into extras. groups is stored as
	 * the array's JSON text, or empty when absent. finally posts BOOKDETAIL_DATA_FETCHED with the
	 * input object whether or not the writes worked.
	 */
	public void saveBookDetail(JSONObject book, String bookId) {
		try {
			if (book.has(AppConstants.sharedKey)) {
				book.getJSONObject(AppConstants.sharedKey).toString();
			}
			String groups = book.has("groups") ? book.getJSONArray("groups").toString() : "";
			ContentValues values = new ContentValues();
			values.put("url", getStringField("src_url", book));
			values.put("packageDocumentPath", getStringField("package_doc_path", book));
			values.put("downloadURL", getStringField("download_url", book));
			values.put("lastReadLocation", "");
			values.put("groups", groups);
			values.put("opcr_url", getStringField("opcr_url", book));
			this.database.update("Library", values, "bookId=?", new String[] { bookId });
			this.updateBookFromDetail(bookId, book);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			postEvent(new AppEvent("BOOKDETAIL_DATA_FETCHED", book));
		}
	}

	/**
	 * Posts DOWNLOAD_STATUS_FETCHED with the annotationId, status and fileId of each download row
	 * for the book; nothing is posted when there are none.
	 */
	public void loadAnnotationDownloads(String bookId) {
		final String _id = bookId;
		new ContextAsyncTask<Void, Void, Void>() {
			Cursor cursor = null;

			@Override
			protected void onPreExecute() {
				this.cursor = null;
			}

			@Override
			protected Void doInBackground(Void... params) {
				String query = "select annotationId, status, fileId from AnnotationDownload where bookId = ?";

				this.cursor = OpenPageDatabaseHelper.this.database.rawQuery(query, new String[] { _id });
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				if (this.cursor != null && this.cursor.getCount() != 0) {
					try {
						this.cursor.moveToFirst();
						ArrayList<JSONObject> annotations = new ArrayList<JSONObject>();
						do {
							JSONObject annotation = new JSONObject();
							annotation.put("annotationId",
									this.cursor.getString(this.cursor.getColumnIndex("annotationId")));
							annotation.put("status",
									this.cursor.getInt(this.cursor.getColumnIndex("status")));
							annotation.put("fileId",
									this.cursor.getString(this.cursor.getColumnIndex("fileId")));
							annotations.add(annotation);
						} while (this.cursor.moveToNext());
						AppEvent downloadStatusFetchedEvent = new AppEvent(
								"DOWNLOAD_STATUS_FETCHED", annotations);
						OpenPageDatabaseHelper.this.postEvent(downloadStatusFetchedEvent);
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (this.cursor != null) {
							this.cursor.close();
						}
					}
				}
				super.onPostExecute(result);
				if (this.cursor != null) {
					this.cursor.close();
				}
			}
		}.setContext(this.context).execute(new Void[0]);
	}

	/**
	 * One link of the chain that processAnnotationQueue drives. It loads one annotation's text
	 * rows, applies them onto that object inside pendingAnnotations, then calls
	 * processAnnotationQueue with index + 1 whether or not rows were found. If applying throws,
	 * the chain stops and ANNOTATION_DATA_FETCHED is never posted for this load.
	 */
	public void loadAnnotationTexts(JSONObject annotationJson, Integer index) {
		final JSONObject annotation = annotationJson;
		final Integer nextIndex = index.intValue() + 1;
		new ContextAsyncTask<Void, Void, Void>() {
			Cursor cursor = null;

			@Override
			protected void onPreExecute() {
				this.cursor = null;
			}

			@Override
			protected Void doInBackground(Void... params) {
				String id = "";
				try {
					// A missing id leaves the empty string, which matches no text rows, so the
					// chain still moves on.
					id = annotation.getString("id");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				String query = "select * from AnnotationsText where annotationId = ?";

				this.cursor = OpenPageDatabaseHelper.this.database.rawQuery(query, new String[] { id });
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				try {
					if (this.cursor != null && this.cursor.getCount() != 0) {
						this.cursor.moveToFirst();
						do {
							// Position 1 is the text type and position 3 the text, following the
							// AnnotationsText create order.
							String type = this.cursor.getString(1);
							String text = this.cursor.getString(3);
							OpenPageDatabaseHelper.this.applyAnnotationTextField(annotation, type, text);
						} while (this.cursor.moveToNext());

						OpenPageDatabaseHelper.this.processAnnotationQueue(nextIndex);
					} else {
						OpenPageDatabaseHelper.this.processAnnotationQueue(nextIndex);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (this.cursor != null) {
						this.cursor.close();
					}
				}
				super.onPostExecute(result);
			}
		}.setContext(this.context).execute(new Void[0]);
	}

	/**
	 * Posts BOOK_UPLOAD_ANNOTATIONS_FETCHED with the book's upload rows still marked dirty, as
	 * resetAnnotationUpload and markAnnotationUploadPending leave them; rows cleared by
	 * markAnnotationUploadDone drop out. isDirty is passed on as the stored text, not as a
	 * boolean.
	 */
	public void loadDirtyAnnotationUploads(String bookId) {
		final String _id = bookId;
		new ContextAsyncTask<Void, Void, Void>() {
			Cursor cursor = null;

			@Override
			protected void onPreExecute() {
				this.cursor = null;
			}

			@Override
			protected Void doInBackground(Void... params) {
				String query = "select * from AnnotationUpload where bookId = ? and isDirty = 1";

				this.cursor = OpenPageDatabaseHelper.this.database.rawQuery(query, new String[] { _id });
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				if (this.cursor != null && this.cursor.getCount() != 0) {
					try {
						this.cursor.moveToFirst();
						JSONArray annotations = new JSONArray();
						do {
							JSONObject annotation = new JSONObject();
							annotation.put("bookId",
									this.cursor.getString(this.cursor.getColumnIndex("bookId")));
							annotation.put("annotationId",
									this.cursor.getString(this.cursor.getColumnIndex("annotationId")));
							annotation.put("status",
									this.cursor.getInt(this.cursor.getColumnIndex("status")));
							annotation.put("isDirty",
									this.cursor.getString(this.cursor.getColumnIndex("isDirty")));
							annotation.put("url",
									this.cursor.getString(this.cursor.getColumnIndex("url")));
							annotation.put("fileId",
									this.cursor.getString(this.cursor.getColumnIndex("fileId")));
							annotations.put(annotation);
						} while (this.cursor.moveToNext());
						AppEvent uploadableFetchedEvent = new AppEvent(
								"BOOK_UPLOAD_ANNOTATIONS_FETCHED", annotations);
						OpenPageDatabaseHelper.this.postEvent(uploadableFetchedEvent);
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (this.cursor != null) {
							this.cursor.close();
						}
					}
				}
				super.onPostExecute(result);
				if (this.cursor != null) {
					this.cursor.close();
				}
			}
		}.setContext(this.context).execute(new Void[0]);
	}

	/**
	 * Builds the book's non-deleted annotations, stores them in pendingAnnotations, and starts
	 * processAnnotationQueue at 0 to attach their text rows. The finished array arrives later as
	 * ANNOTATION_DATA_FETCHED. With no rows, ANNOTATION_NO_DATA is posted at once. A row whose
	 * groups or extras do not parse, or whose extras lack owner, ends the whole load without any
	 * event.
	 */
	public void loadAnnotationsForBook(String bookId) {
		final String _id = bookId;
		new ContextAsyncTask<Void, Void, Void>() {
			Cursor cursor = null;

			@Override
			protected void onPreExecute() {
				this.cursor = null;
			}

			@Override
			protected Void doInBackground(Void... params) {
				Integer deleted = Integer.valueOf(0);
				String query = "SELECT Annotations.id, Annotations.type, Annotations.groups, Annotations.startRange, Annotations.endRange, Annotations.chapterId, Annotations.topicId, Annotations.spineId, Annotations.bookId, Annotations.dirty, Annotations.extraParams, Annotations.deleted, Annotations.inSession, Annotations.lastModifiedTime FROM Annotations WHERE Annotations.bookId  = ?"
						+ " AND deleted= ? ";

				this.cursor = OpenPageDatabaseHelper.this.database.rawQuery(query,
						new String[] { _id, String.valueOf(deleted) });

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				if (this.cursor != null && this.cursor.getCount() != 0) {
					try {
						JSONArray annotations = new JSONArray();
						this.cursor.moveToFirst();

						do {
							JSONObject annotation = new JSONObject();

							annotation.put("id", this.cursor.getString(0));
							String type = this.cursor.getString(1);
							annotation.put("type", type);
							// groups is stored as JSON array text by insertAnnotation and
							// updateAnnotation, and is parsed back here.
							annotation.put("groups", new JSONArray(this.cursor.getString(2)));
							annotation.put("startRange", this.cursor.getInt(3));
							annotation.put("endRange", this.cursor.getInt(4));
							annotation.put("chapterId", this.cursor.getString(5));
							annotation.put("topicId", this.cursor.getString(6));
							annotation.put("spineId", this.cursor.getString(7));
							annotation.put("bookId", this.cursor.getString(8));
							annotation.put("isDirty", Boolean.valueOf(this.cursor.getInt(9) > 0));
							JSONObject extras = new JSONObject(this.cursor.getString(10));

							if (extras.has("userId")) {
								annotation.put("userId", extras.getString("userId"));
							}

							if (extras.has("rangyId")) {
								annotation.put("rangyId", extras.getInt("rangyId"));
							}

							annotation.put("owner", extras.getString("owner"));
							// For these four types, the fields insertAnnotation put into extras
							// are copied back onto the annotation. type is set on extras first
							// because copyTypeSpecificFields branches on the object it reads from.
							if ((type.equals("hyperlink")) || (type.equals("voice"))
									|| (type.equals("file")) || (type.equals("highlight"))) {
								extras.put("type", type);
								OpenPageDatabaseHelper.this.copyTypeSpecificFields(annotation, extras);
							}
							annotation.put("deleted", Boolean.valueOf(this.cursor.getInt(11) > 0));
							annotation.put("inSession",
									Boolean.valueOf(this.cursor.getInt(12) > 0));
							annotation.put("lastModifiedTime", this.cursor.getString(13));
							annotations.put(annotation);
						} while (this.cursor.moveToNext());

						OpenPageDatabaseHelper.this.pendingAnnotations = annotations;
						OpenPageDatabaseHelper.this.processAnnotationQueue(Integer.valueOf(0));

					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (this.cursor != null) {
							this.cursor.close();
						}
					}
				} else {
					AppEvent annotationsNoDataEvent = new AppEvent("ANNOTATION_NO_DATA", null);
					OpenPageDatabaseHelper.this.postEvent(annotationsNoDataEvent);
					if (this.cursor != null) {
						this.cursor.close();
					}
				}
				super.onPostExecute(result);
			}
		}.setContext(this.context).execute(new Void[0]);
	}

	/**
	 * Walks pendingAnnotations from index. Highlights have no text rows, so they are skipped by
	 * direct recursion; other types go through loadAnnotationTexts, which calls back here with the
	 * next index. For types [highlight, note, highlight] it skips 0, loads texts for 1
	 * asynchronously, skips 2 on the callback, and at index 3 posts ANNOTATION_DATA_FETCHED with
	 * the whole array. pendingAnnotations must already be set.
	 */
	public void processAnnotationQueue(Integer index) throws JSONException {
		if (index.intValue() <= this.pendingAnnotations.length() - 1) {
			JSONObject annotation = this.pendingAnnotations.getJSONObject(index.intValue());
			if (!annotation.getString("type").equals("highlight")) {
				loadAnnotationTexts(annotation, index);
			} else {
				processAnnotationQueue(index + 1);
			}
		} else {
			AppEvent event = new AppEvent("ANNOTATION_DATA_FETCHED",
					this.pendingAnnotations);
			postEvent(event);
		}
	}

	/**
	 * Posts deletedAnnotationsFetched with the ids of soft-deleted annotations across all books,
	 * which deleteAnnotation flags instead of removing. The list may be empty, and the event is
	 * still posted.
	 */
	public void loadDeletedAnnotations() {
		new ContextAsyncTask<Void, Void, Void>() {
			Cursor cursor = null;

			@Override
			protected void onPreExecute() {
				this.cursor = null;
			}

			@Override
			protected Void doInBackground(Void... params) {
				String query = "select id from Annotations where deleted = '1'";

				this.cursor = OpenPageDatabaseHelper.this.database.rawQuery(query, null);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				try {
					ArrayList<String> deletedAnnotations = new ArrayList<String>();
					if (this.cursor != null && this.cursor.getCount() != 0) {

						this.cursor.moveToFirst();

						do {
							String annotationId = this.cursor.getString(0);
							deletedAnnotations.add(annotationId);
						} while (this.cursor.moveToNext());
					}
					AppEvent event = new AppEvent("deletedAnnotationsFetched",
							deletedAnnotations);
					OpenPageDatabaseHelper.this.postEvent(event);

				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (this.cursor != null) {
						this.cursor.close();
					}
				}
				super.onPostExecute(result);
			}
		}.setContext(this.context).execute(new Void[0]);
	}

	/**
	 * Within this class, only groupBooksByIsbn sets the map.
	 */
	public void setIsbnMap(HashMap<String, String> isbnMap) {
		this.isbnMap = isbnMap;
	}

	public HashMap<String, String> getIsbnMap() {
		return this.isbnMap;
	}

	/**
	 * Builds an isbn-to-bookIds map from Library and copies each isbn into the rows of those books
	 * in Enrichments, Download and AssetDownload. The self join grouped by lib1.bookId yields one
	 * row per book, so books A and B with isbn X and book C with isbn Y give {X: 'A,B', Y: 'C'}.
	 * An empty Library does nothing and leaves isbnMap unset.
	 */
	private void groupBooksByIsbn(SQLiteDatabase db) {
		String query = "SELECT lib1.bookId as bookId, lib1.isbn as isbn FROM Library as lib1 LEFT JOIN Library as lib2 ON lib1.isbn = lib2.isbn GROUP BY lib1.bookId;";
		Cursor cursor = db.rawQuery(query, null);
		HashMap<String, String> isbnMap = new HashMap<String, String>();

		if (cursor != null && cursor.getCount() == 0) {
			cursor.close();
		} else if (cursor != null) {
			cursor.moveToFirst();
			do {
				String isbn = cursor.getString(cursor.getColumnIndex("isbn"));
				String bookId = cursor.getString(cursor.getColumnIndex("bookId"));
				if (isbnMap.containsKey(isbn)) {
					isbnMap.put(isbn, (String) isbnMap.get(isbn) + "," + bookId);
				} else {
					isbnMap.put(isbn, bookId);
				}
			} while (cursor.moveToNext());

			cursor.close();
			updateIsbnForBooks(isbnMap, db);
			this.setIsbnMap(isbnMap);
		}
	}

	/**
	 * For each isbn, splits the id list and binds the isbn first and the ids after it. For 'A,B'
	 * under X the placeholders become '?,?' and the args [X, A, B], so each statement reads UPDATE
	 * ... SET isbn = ? WHERE bookId IN ( ?,? ). The first arg fills the SET and the rest fill the
	 * list; ids are trimmed before binding.
	 */
	private void updateIsbnForBooks(HashMap<String, String> dataMap, SQLiteDatabase db) {
		if ((dataMap != null) && (dataMap.size() > 0)) {
			for (Map.Entry<String, String> entry : dataMap.entrySet()) {
				String bookIds = (String) entry.getValue();
				String[] ids = bookIds.split(",");
				StringBuilder placeholders = new StringBuilder();
				Object[] args = new Object[ids.length + 1];
				args[0] = entry.getKey().toString();
				for (int i = 0; i < ids.length; i++) {
					placeholders.append(i == 0 ? "?" : ",?");
					args[i + 1] = ids[i].trim();
				}
				db.execSQL("UPDATE Enrichments SET isbn = ?"
						+ " WHERE bookId IN ( " + placeholders + " )", args);
				db.execSQL("UPDATE Download SET isbn = ?"
						+ " WHERE bookId IN ( " + placeholders + " )", args);
				db.execSQL("UPDATE AssetDownload SET isbn = ?"
						+ " WHERE bookId IN ( " + placeholders + " )", args);
			}
		}
	}

	/**
	 * Returns the bookIds of every Library book with this isbn, possibly none. A read error
	 * returns whatever was collected up to that point.
	 */
	public ArrayList<String> getBookIdsForIsbn(String isbn) {
		ArrayList<String> retVal = new ArrayList<String>();

		String query = "Select bookId from Library where isbn = ?";
		Cursor cursor = database.rawQuery(query, new String[] { isbn });
		if (cursor != null) {
			try {
				if (cursor.getCount() != 0) {
					cursor.moveToFirst();
					do {
						String id = cursor.getString(0);
						retVal.add(id);
					} while (cursor.moveToNext());

				}
			} catch (Throwable e) {
				cursor.close();
				return retVal;
			}
		}
		cursor.close();
		return retVal;
	}

	/**
	 * Inserts every enrichment of one isbn inside a single transaction, so the many inserts make
	 * one commit. A malformed item is printed and skipped while the rest are still committed.
	 * Absent int fields become -1, downloadable is stored as text, subType goes into extraParams,
	 * and downloadUrl passes through adjustWidgetUrl.
	 */
	public void saveEnrichments(JSONArray enrichments, String isbn, String bookId,
			boolean combineAudioWidgets) {
		this.beginTransaction();
		int numEnrichments = enrichments.length();
		for (int i = 0; i < numEnrichments; i++) {
			try {
				JSONObject enrichment = enrichments.getJSONObject(i);

				ContentValues values = new ContentValues();
				values.put("id", this.getStringField("id", enrichment));
				values.put("type", this.getStringField("type", enrichment));
				values.put("widgetId", this.getStringField("widgetId", enrichment));
				values.put("title", this.getStringField("title", enrichment));
				values.put("url", this.getStringField("url", enrichment));
				values.put("thumb", this.getStringField("thumb", enrichment));
				values.put("chapterId", this.getStringField("chapterId", enrichment));
				values.put("topicId", this.getStringField("topicId", enrichment));
				values.put("spineId", this.getStringField("spineId", enrichment));
				values.put("isbn", isbn);
				values.put("widgetType", this.getStringField("widgetType", enrichment));
				values.put("data_url", this.getStringField("data_url", enrichment));
				values.put("fileSize", Integer.valueOf(this.getIntField("fileSize", enrichment)));
				values.put("downloadable", this.getStringField("downloadable", enrichment));
				values.put("level", Integer.valueOf(this.getIntField("level", enrichment)));
				values.put("launchFile", this.getStringField("launchFile", enrichment));
				String downloadUrl = this
						.getStringField("downloadUrl", enrichment);
				boolean apply = combineAudioWidgets;
				String widgetUrl = downloadUrl;
				String widgetType = this.getStringField("widgetType", enrichment);
				downloadUrl = this.adjustWidgetUrl(apply, widgetUrl, widgetType);
				values.put("downloadUrl", downloadUrl);
				values.put("extraParams", this.getStringField("subType", enrichment));
				values.put("startRange", Integer.valueOf(this.getIntField("startRange", enrichment)));
				values.put("bookId", bookId);
				this.database.insert("Enrichments", null, values);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		markTransactionSuccessful();
		endTransaction();
	}

	/**
	 * Returns the enrichments of an isbn together with their asset download state, or null when
	 * none are stored. The left join keeps enrichments that have no AssetDownload row.
	 */
	public JSONArray getEnrichments(String isbn) {

		String query = "SELECT Enrichments.id, Enrichments.type, Enrichments.widgetId, Enrichments.title, Enrichments.url, Enrichments.thumb, Enrichments.chapterId, Enrichments.topicId, Enrichments.spineId, Enrichments.isbn, Enrichments.widgetType, Enrichments.data_url, Enrichments.fileSize, Enrichments.downloadable, Enrichments.level, Enrichments.launchFile, Enrichments.downloadUrl, Enrichments.extraParams, Enrichments.startRange, AssetDownload.status, AssetDownload.downloadId, Enrichments.bookId FROM Enrichments AS Enrichments LEFT OUTER JOIN AssetDownload ON Enrichments.isbn = AssetDownload.isbn AND Enrichments.id = AssetDownload.assetId WHERE Enrichments.isbn  = ?";
		JSONArray enrichments = null;
		Cursor cursor = this.database.rawQuery(query, new String[] { isbn });
		if (cursor != null) {
			try {
				if (cursor.getCount() != 0) {
					enrichments = new JSONArray();
					cursor.moveToFirst();
					do {
						JSONObject enrichment = new JSONObject();
						enrichment.put("id", cursor.getString(0));
						enrichment.put("type", cursor.getString(1));
						enrichment.put("widgetId", cursor.getString(2));
						enrichment.put("title", cursor.getString(3));
						enrichment.put("url", cursor.getString(4));
						enrichment.put("thumb", cursor.getString(5));
						enrichment.put("chapterId", cursor.getString(6));
						enrichment.put("topicId", cursor.getString(7));
						enrichment.put("spineId", cursor.getString(8));
						enrichment.put("isbn", cursor.getString(9));
						enrichment.put("widgetType", cursor.getString(10));
						enrichment.put("data_url", cursor.getString(11));
						enrichment.put("fileSize", cursor.getInt(12));
						String downloadable = cursor.getString(13);
						// An empty downloadable leaves the key out. Otherwise only the text
						// 'true', in any letter case, gives true.
						if (!downloadable.equals("")) {
							enrichment.put("downloadable", Boolean.parseBoolean(downloadable));
						}
						enrichment.put("level", cursor.getInt(14));
						enrichment.put("launchFile", cursor.getString(15));
						enrichment.put("downloadUrl", cursor.getString(16));
						// extraParams holds the subType that saveEnrichments stored, so it is
						// exposed under both keys.
						enrichment.put("extraParams", cursor.getString(17));
						enrichment.put("subType", cursor.getString(17));
						enrichment.put("startRange", cursor.getInt(18));
						// A stored -1 status or download id is reported as 0.
						int downloadStatus = cursor.getInt(19) == -1 ? 0 : cursor.getInt(19);
						enrichment.put("downloadStatus", downloadStatus);
						long downloadId = cursor.getLong(20) == -1 ? 0 : cursor.getLong(20);
						enrichment.put("downloadId", downloadId);
						enrichment.put("bookId", cursor.getString(21));
						enrichments.put(enrichment);
					} while (cursor.moveToNext());
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				cursor.close();
			}
		}

		if (cursor != null) {
			cursor.close();
		}
		return enrichments;
	}

	/**
	 * Version 15 step: empties both enrichment tables. Errors are printed and do not stop the
	 * upgrade.
	 */
	private void clearEnrichmentTables(SQLiteDatabase db) {
		try {
			db.delete("Enrichments", null, null);
			db.delete("AssetDownload", null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the book's extras in the background. onPostExecute then replaces changedSpines and
	 * deletedSpines in them through updateBookSpines.
	 */
	public void updateBookSpineChanges(String bookId, JSONArray changed, JSONArray deleted) {
		new ContextAsyncTask<Void, Void, Void>() {
			Cursor cursor = null;

			@Override
			protected Void doInBackground(Void... params) {
				String query = "select extraParams from Library where bookId = ?";

				this.cursor = OpenPageDatabaseHelper.this.database.rawQuery(query, new String[] { bookId });
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				if (this.cursor != null && this.cursor.getCount() != 0) {
					try {
						this.cursor.moveToFirst();

						String extras = this.cursor.getString(0);
						OpenPageDatabaseHelper.this.updateBookSpines(extras, bookId, changed, deleted);
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						this.cursor.close();
					}
				}
				super.onPostExecute(result);
				this.cursor.close();
			}
		}.setContext(this.context).execute(new Void[0]);
	}

	/**
	 * Passes its arguments unchanged to updateBookExtraParam.
	 */
	public void updateBookParams(String bookId, String param, JSONObject value) {
		this.updateBookExtraParam(bookId, param, value);
	}

	/**
	 * Reads the book's extras in the background and merges one named field from value into them on
	 * the UI thread through updateBookSyncField. param chooses both the key and how value is read.
	 */
	public void updateBookExtraParam(String bookId, String param, JSONObject value) {
		new ContextAsyncTask<Void, Void, Void>() {
			Cursor cursor = null;

			@Override
			protected void onPreExecute() {
			}

			@Override
			protected Void doInBackground(Void... params) {
				String query = "select extraParams from Library where bookId = ?";

				this.cursor = OpenPageDatabaseHelper.this.database.rawQuery(query, new String[] { bookId });
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				if (this.cursor != null && this.cursor.getCount() != 0) {
					try {
						this.cursor.moveToFirst();

						String extras = this.cursor.getString(0);
						OpenPageDatabaseHelper.this.updateBookSyncField(extras, bookId, param, value);
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						this.cursor.close();
					}
				}
				super.onPostExecute(result);
				this.cursor.close();
			}
		}.setContext(this.context).execute(new Void[0]);
	}

	/**
	 * Returns extras.oldVersion, the version that saveBookshelf copied in when the book was
	 * listed. Returns empty when it is absent or the extras do not parse.
	 */
	public String getOldVersion(String bookId) {
		Cursor cursor = this.database.rawQuery("SELECT extraParams FROM Library where bookId = ?", new String[] { bookId });
		String oldVersion = "";
		if (cursor != null) {
			cursor.moveToFirst();
			String extras = cursor.getString(0);
			try {
				JSONObject extrasJson = new JSONObject(extras);
				if (extrasJson.has("oldVersion")) {
					oldVersion = extrasJson.getString("oldVersion");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			cursor.close();
		}
		return oldVersion;
	}

	/**
	 * Returns null when the book has no Assessment row or no pspData.
	 */
	public String getPspData(String bookId) {
		Cursor cursor = null;
		String retVal = null;
		try {
			cursor = this.database.rawQuery("select pspData from Assessment where bookId = ?", new String[] { bookId });
			if (cursor != null && cursor.getCount() != 0) {
				cursor.moveToFirst();
				retVal = cursor.getString(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return retVal;
	}

	/**
	 * Like getUserState but starting from an empty string. No row leaves it empty, while a row
	 * with a null userState returns null.
	 */
	public String getUserStateOrEmpty(String bookId) {
		Cursor cursor = this.database.rawQuery("SELECT userState FROM Assessment where bookId = ?", new String[] { bookId });
		String userState = "";
		if (cursor != null) {
			cursor.moveToFirst();
			try {
				userState = cursor.getString(0);
			} catch (Exception e) {
				e.printStackTrace();
			}

			cursor.close();
		}
		return userState;
	}

	/**
	 * Adds result.userState = {state, attemptId} from the book's Assessment row, read by position
	 * (1 is attemptId, 5 is userState). Nothing is added when there is no row or the state is
	 * empty. The early return still closes the cursor through finally.
	 */
	public void putUserState(String bookId, JSONObject result) {
		Cursor cursor = null;
		try {
			cursor = this.database.rawQuery("select * from Assessment where bookId = ?", new String[] { bookId });
			if (cursor != null && cursor.getCount() != 0) {
				cursor.moveToFirst();
				String userState = cursor.getString(5);
				String attemptId = cursor.getString(1);
				JSONObject userStateObj = new JSONObject();
				if ((userState != null) && !userState.equalsIgnoreCase(""))
					userStateObj.put("state", userState);
				else
					return;
				userStateObj.put("attemptId", attemptId);
				result.put("userState", userStateObj);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Posts DOWNLOAD_DATA_FETCHED with every Download row joined to its Library title and cover.
	 * The event goes out with an empty list when there are no rows or no open handle. Positions 0
	 * to 5 are the Download columns because SELECT * lists the left table first; title and cover
	 * are found by name since the Library columns follow.
	 */
	public void loadDownloads(boolean reload) {
		new ContextAsyncTask<Void, Void, Void>() {
			Cursor cursor = null;
			final ArrayList<JSONObject> results = new ArrayList<JSONObject>();

			@Override
			protected void onPreExecute() {
				this.cursor = null;
			}

			@Override
			protected Void doInBackground(Void... params) {
				if (OpenPageDatabaseHelper.this.database != null) {
					String query = "SELECT * FROM Download LEFT OUTER JOIN Library ON Download.bookId = Library.bookId";
					this.cursor = OpenPageDatabaseHelper.this.database.rawQuery(query, null);
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				try {
					if (this.cursor != null && this.cursor.getCount() != 0) {
						this.cursor.moveToFirst();
						do {
							JSONObject download = new JSONObject();
							download.put(StorageKeys.bookIdKey, this.cursor.getString(0));
							download.put(StorageKeys.downloadIdKey, this.cursor.getLong(1));
							download.put(StorageKeys.bookDetailDownloadIdKey, this.cursor.getLong(2));
							download.put(StorageKeys.saveSyncDownloadIdKey, this.cursor.getLong(3));
							download.put(StorageKeys.searchDownloadIdKey, this.cursor.getLong(4));
							download.put(StorageKeys.isbnKey, this.cursor.getString(5));
							download.put(StorageKeys.bookTitleKey,
									this.cursor.getString(this.cursor.getColumnIndexOrThrow("bookTitle")));
							download.put(StorageKeys.bookCoverKey,
									this.cursor.getString(this.cursor.getColumnIndexOrThrow("cover")));
							this.results.add(download);
						} while (this.cursor.moveToNext());
					}
					AppEvent downloadFetchedEvent = new AppEvent("DOWNLOAD_DATA_FETCHED",
							this.results);
					OpenPageDatabaseHelper.this.postEvent(downloadFetchedEvent);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (this.cursor != null) {
						this.cursor.close();
					}
				}
				super.onPostExecute(result);
				if (this.cursor != null) {
					this.cursor.close();
				}
			}
		}.setContext(this.context).execute(new Void[0]);
	}

	/**
	 * keyId is the integer id that getAnalyticsEvents returns; the result count is only logged.
	 */
	public void deleteAnalyticsEvent(int keyId) {
		String where = "keyId = " + keyId;
		int result = this.database.delete("AnalyticsData", where, null);
		Log.d("reader", "result" + result);
	}

	/**
	 * Deletes the listed annotations and, when any went, their text rows. The loop adds one ',?'
	 * per id after a leading '?', and the trim drops the last two characters. For three ids
	 * '?,?,?,?' becomes '?,?,?', one placeholder per arg.
	 */
	public void deleteAnnotations(JSONArray ids) {
		int itemCount = ids.length();
		String[] args = new String[itemCount];
		String ques = "?";
		for (int i = 0; i < itemCount; i++) {
			try {
				args[i] = ids.getString(i);
				ques += ",?";
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (ques.contains(",")) {
			ques = ques.substring(0, ques.length() - 2);
		}
		Log.d("QuestionMark", "QuestionMark--" + ques);
		String where = "id IN (" + ques + ")";
		long result = this.database.delete("Annotations", where, args);
		Log.d("DeletedAnnotations", "DeletedAnnotations--" + result);
		if (result > 0) {
			where = "annotationId IN (" + ques + ")";
			this.database.delete("AnnotationsText", where, args);
		}
	}

	/**
	 * With keepSync true the row is deleted outright; otherwise only an annotation with inSession
	 * 1 is deleted. When nothing was deleted, the row is kept and flagged deleted, which hides it
	 * from loadAnnotationsForBook and lists it in loadDeletedAnnotations. Text rows are removed
	 * only on an actual delete.
	 */
	public void deleteAnnotation(String id, Boolean keepSync) {
		String where = "";
		String[] whereArgs;
		if (keepSync) {
			where = "id= ?";
			whereArgs = new String[] { id };
		} else {
			where = "inSession = ? AND id= ?";
			whereArgs = new String[] { String.valueOf(Integer.valueOf(1)), id };
		}
		long result = database.delete("Annotations", where, whereArgs);
		if (result > 0) {
			this.deleteAnnotationText(id);
		} else {
			ContentValues values = new ContentValues();
			values.put("deleted", true);
			this.database.update("Annotations", values, "id=?", new String[] { id });
		}
	}

	/**
	 * Marks every upload row of the annotation dirty with status 0, so loadDirtyAnnotationUploads
	 * returns them again.
	 */
	public void resetAnnotationUpload(String id) {
		String where = "annotationId = ?";
		ContentValues values = new ContentValues();
		values.put("isDirty", true);
		values.put("status", Integer.valueOf(0));
		this.database.update("AnnotationUpload", values, where, new String[] { id });
	}

	/**
	 * Creates the singleton once, and later calls do nothing. SQLCipher's native libraries are
	 * loaded before any open. The file goes under StoragePaths' base path, which is initialised
	 * first when unset. If any of this throws, the helper is built with the bare file name
	 * instead.
	 */
	public static void createInstance2(Context ctx) {
		if (instance == null) {
			try {
				SQLiteDatabase.loadLibs(ctx);
				StoragePaths storagePaths = StoragePaths.getInstance();
				if (storagePaths.getBasePath() == null) {
					storagePaths.init(ctx);
				}
				String databaseFileName = storagePaths.getBasePath() + File.separator
						+ "OpenPageDatabase.db";
				instance = new OpenPageDatabaseHelper(ctx, databaseFileName);
			} catch (Exception e) {
				Log.d("exception", "in DataManger.java->createInstance()......" + e.toString());
				instance = new OpenPageDatabaseHelper(ctx, "OpenPageDatabase.db");
			}
		}
	}

	/**
	 * Null until createInstance2 has run.
	 */
	public static OpenPageDatabaseHelper getInstance() {
		return instance;
	}

	/**
	 * Returns the ids of every annotation whose inSession flag is 0, as a JSON array of strings;
	 * it is empty when there are none.
	 */
	public JSONArray getSessionAnnotationIds() {
		String query = "select id from Annotations where inSession = 0";
		Cursor cursor = this.database.rawQuery(query, null);
		ArrayList<String> idlist = new ArrayList<String>();
		if (cursor != null) {
			try {
				if (cursor.getCount() != 0) {
					cursor.moveToFirst();
					do {
						String id = cursor.getString(0);
						idlist.add(id);
					} while (cursor.moveToNext());
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				cursor.close();
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		return new JSONArray(idlist);
	}

	/**
	 * Updates text rows by type, then the row's own columns. Text rows are only updated, never
	 * created. For hyperlink, voice, file and highlight, the extras merge runs asynchronously and
	 * afterwards writes dirty from the object's isDirty (false when absent) over the dirty set
	 * here. groups and lastModifiedTime are required; a missing one throws after the text updates
	 * but before the row update.
	 */
	public void updateAnnotation(JSONObject annotation, Boolean dirty, Boolean inSession)
			throws JSONException {
		ContentValues values = new ContentValues();
		String type = "";
		String id = annotation.getString("id");
		type = annotation.getString("type");
		if (type.equals("note")) {
			this.updateAnnotationText(annotation.getString("noteText"), "text", id);
		} else if (type.equals("weblink")) {
			this.updateAnnotationText(annotation.getString("label"), "label", id);
			this.updateAnnotationText(annotation.getString("url"), "url", id);
		} else if (type.equals("hyperlink")) {
			this.updateAnnotationText(annotation.getString("label"), "label", id);
			this.refreshAnnotationExtras(annotation);
		} else if (type.equals("voice")) {
			this.updateAnnotationText(annotation.getString("label"), "label", id);
			this.refreshAnnotationExtras(annotation);
		} else if (type.equals("file")) {
			this.updateAnnotationText(annotation.getString("label"), "label", id);
			this.refreshAnnotationExtras(annotation);
		} else if (type.equals("highlight")) {
			this.refreshAnnotationExtras(annotation);
		}
		// A null inSession or dirty leaves that column as it was.
		if (inSession != null)
			values.put("inSession", inSession);
		if (dirty != null)
			values.put("dirty", dirty);

		// Position fields are written only when present, each in its string form.
		if (annotation.has("startRange")) {
			values.put("startRange", annotation.optString("startRange"));
		}
		if (annotation.has("endRange")) {
			values.put("endRange", annotation.optString("endRange"));
		}
		if (annotation.has("spineId")) {
			values.put("spineId", annotation.optString("spineId"));
		}
		if (annotation.has("chapterId")) {
			values.put("chapterId", annotation.optString("chapterId"));
		}
		if (annotation.has("topicId")) {
			values.put("topicId", annotation.optString("topicId"));
		}
		values.put("groups", annotation.getString("groups"));
		values.put("lastModifiedTime", annotation.getString("lastModifiedTime"));
		this.database.update("Annotations", values, "id=?", new String[] { id });
	}

	// Reads the stored extras of the annotation and merges the type specific fields into them.
	private void refreshAnnotationExtras(final JSONObject annotation) throws JSONException {
		final String id = annotation.getString("id");
		new ContextAsyncTask<Void, Void, Void>() {
			Cursor cursor = null;

			@Override
			protected void onPreExecute() {
				this.cursor = null;
			}

			@Override
			protected Void doInBackground(Void... params) {
				String query = "select extraParams from Annotations where id = ?";

				this.cursor = OpenPageDatabaseHelper.this.database.rawQuery(query, new String[] { id });
				return null;
			}

			// Runs on the UI thread after the background query. Each matching row, normally the
			// single one with this primary key, is merged and written by updateAnnotationExtras.
			@Override
			protected void onPostExecute(Void result) {
				try {
					if (this.cursor != null && this.cursor.getCount() != 0) {
						this.cursor.moveToFirst();
						do {
							String extras = this.cursor.getString(0);
							OpenPageDatabaseHelper.this.updateAnnotationExtras(extras, annotation);
						} while (this.cursor.moveToNext());
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (this.cursor != null) {
						this.cursor.close();
					}
					super.onPostExecute(result);
				}
			}
		}.setContext(this.context).execute(new Void[0]);
	}

	/**
	 * Stores a new annotation. Common extras are userId, rangyId and owner. Type fields follow:
	 * audio details for voice, the file list for file, and whatever copyTypeSpecificFields copies
	 * for hyperlink and highlight. Then the row is inserted, then its text rows through
	 * saveAnnotationText. Absent ints become -1 and absent strings empty, and a hyperlink missing
	 * a linked field throws before the insert, so nothing is stored.
	 */
	public void insertAnnotation(JSONObject annotation) {
		try {
			String type = getStringField("type", annotation);
			JSONObject extras = new JSONObject();
			extras.put("userId", getStringField("userId", annotation));
			extras.put("rangyId", getIntField("rangyId", annotation));
			extras.put("owner", getStringField("owner", annotation));
			if (!type.equals("hyperlink") && !type.equals("highlight")) {
				if (type.equals("voice")) {
					extras.put("length", getIntField("length", annotation));
					extras.put("size", getIntField("size", annotation));
					extras.put("audioId", getStringField("audioId", annotation));
					extras.put("downloadUrl", getStringField("downloadUrl", annotation));
				} else if (type.equals("file")) {
					JSONArray files = new JSONArray();
					files = (annotation.has("files")) ? annotation.getJSONArray("files") : files;
					extras.put("files", files);
				}
			} else {
				copyTypeSpecificFields(extras, annotation);
			}
			String extrasString = extras.toString();
			ContentValues values = new ContentValues();
			values.put("id", getStringField("id", annotation));
			values.put("type", getStringField("type", annotation));
			// groups is stored as the JSON text of the array, which loadAnnotationsForBook parses
			// back.
			values.put("groups", getStringField("groups", annotation));
			values.put("startRange", Integer.valueOf(getIntField("startRange", annotation)));
			values.put("endRange", Integer.valueOf(getIntField("endRange", annotation)));
			values.put("chapterId", getStringField("chapterId", annotation));
			values.put("topicId", getStringField("topicId", annotation));
			values.put("spineId", getStringField("spineId", annotation));
			values.put("bookId", getStringField("bookId", annotation));
			values.put("dirty", Boolean.valueOf(getBooleanField("isDirty", annotation)));
			values.put("extraParams", extrasString);
			values.put("deleted", Boolean.FALSE);
			values.put("lastModifiedTime", getStringField("lastModifiedTime", annotation));
			values.put("inSession", Boolean.valueOf(getBooleanField("inSession", annotation)));
			this.database.insert("Annotations", null, values);
			saveAnnotationText(annotation);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Records one file of an annotation for upload. bookId, id, status and isDirty are required,
	 * and the file's URL comes from the annotation's downloadUrl.
	 */
	public void insertAnnotationUpload(JSONObject annotation) {
		try {
			ContentValues values = new ContentValues();
			values.put("bookId", annotation.getString("bookId"));
			values.put("annotationId", annotation.getString("id"));
			values.put("status", annotation.getString("status"));
			values.put("isDirty", Boolean.valueOf(annotation.getBoolean("isDirty")));
			values.put("url", this.getStringField("downloadUrl", annotation));
			values.put("fileId", this.getStringField("fileId", annotation));
			values.put("extraParams", "");
			this.database.insert("AnnotationUpload", null, values);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Records one file for download with downloadId 0. An absent fileId or downloadUrl is stored
	 * as an empty string, which is then what the fileId lookups in the update methods match.
	 */
	public void insertAnnotationDownload(JSONObject annotation) {
		try {
			ContentValues values = new ContentValues();
			values.put("bookId", annotation.getString("bookId"));
			values.put("annotationId", annotation.getString("id"));
			values.put("status", Integer.valueOf(annotation.getInt("downloadStatus")));
			values.put("downloadId", Integer.valueOf(0));
			values.put("fileId", annotation.has("fileId") ? annotation.getString("fileId") : "");
			values.put("downloadURL", annotation.has("downloadUrl") ? annotation
					.getString("downloadUrl") : "");
			values.put("extraParams", "");
			this.database.insert("AnnotationDownload", null, values);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns an empty string for an absent key or JSON null; any other value comes back as its
	 * string form.
	 */
	private String getStringField(String key, JSONObject data) throws JSONException {
		return (data.has(key)) && (!data.isNull(key)) ? data.getString(key) : "";
	}

	/**
	 * Returns -1 for an absent key; a present value that is not a number throws.
	 */
	private int getIntField(String key, JSONObject data) throws JSONException {
		return data.has(key) ? data.getInt(key) : -1;
	}

	/**
	 * Returns false for an absent key; a present value that is neither a boolean nor the text true
	 * or false throws.
	 */
	private boolean getBooleanField(String key, JSONObject data) throws JSONException {
		return (data.has(key) && data.getBoolean(key)) ? true : false;
	}

	/**
	 * type is 'analytics' or 'quiz' for the two readers below to find the row.
	 */
	public void insertAnalyticsData(String type, String data) {
		try {
			ContentValues values = new ContentValues();
			values.put("data", data);
			values.put("type", type);
			this.database.insert("AnalyticsData", null, values);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns every stored row of type 'analytics' as {id, data, type}; the id is what
	 * deleteAnalyticsEvent takes.
	 */
	public ArrayList<JSONObject> getAnalyticsEvents() {
		ArrayList<JSONObject> events = new ArrayList<JSONObject>();
		Cursor cursor = this.database.rawQuery("select * from AnalyticsData where type = 'analytics'", null);
		if (cursor != null) {
			try {
				if (cursor.getCount() != 0) {
					cursor.moveToFirst();
					do {
						JSONObject eventData = new JSONObject();
						eventData.put("id", cursor.getInt(0));
						eventData.put("data", cursor.getString(1));
						eventData.put("type", cursor.getString(2));
						events.add(eventData);
					} while (cursor.moveToNext());
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				cursor.close();
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		return events;

	}

	/**
	 * Same as getAnalyticsEvents, for rows of type 'quiz'.
	 */
	public ArrayList<JSONObject> getQuizAnalyticsEvents() {
		ArrayList<JSONObject> events = new ArrayList<JSONObject>();
		Cursor cursor = this.database.rawQuery("select * from AnalyticsData where type = 'quiz'", null);
		if (cursor != null) {
			try {
				if (cursor.getCount() != 0) {
					cursor.moveToFirst();
					do {
						JSONObject eventData = new JSONObject();
						eventData.put("id", cursor.getInt(0));
						eventData.put("data", cursor.getString(1));
						eventData.put("type", cursor.getString(2));
						events.add(eventData);
					} while (cursor.moveToNext());
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				cursor.close();
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		return events;

	}

	/**
	 * Stores a server bookshelf in one transaction and posts BOOKSHELF_DATA_FETCHED with all
	 * listed books. When isTpSubscriptionSupported is true, books of type 'eReader 1.0' go to
	 * OP1Library with the shared subscriptions. All other books go to Library through saveBook's
	 * insert path after version is copied to oldVersion. A failing book, such as one without
	 * version, is skipped and the rest are still committed.
	 */
	public void saveBookshelf(JSONArray responseData, Boolean isTpSubscriptionSupported,
			JSONArray subscriptions) {
		ArrayList<JSONObject> library = new ArrayList<JSONObject>();
		this.beginTransaction();
		if (responseData != null) {
			int numBooks = responseData.length();
			for (int i = 0; i < numBooks; i++) {
				try {
					JSONObject book = responseData.getJSONObject(i);
					if ((!isTpSubscriptionSupported) || (!book.optString("type").equals("eReader 1.0"))) {
						if (book != null) {
							book.put("oldVersion", book.getString("version"));
						}
						this.saveBook(book, "insert", null);
						library.add(book);

					} else {
						book.put("subscriptions", subscriptions);
						insertOp1Library(book);
						library.add(book);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}
		this.markTransactionSuccessful();
		this.endTransaction();
		AppEvent bookshelfFetchedEvent = new AppEvent("BOOKSHELF_DATA_FETCHED", library);
		postEvent(bookshelfFetchedEvent);
	}

	/**
	 * Builds the Library row and extras for one book and writes them in the mode given by type,
	 * 'insert' or 'update'; any other value writes nothing. When tempBook is given, it supplies
	 * glossaryDefined, requireCustomSelection, groupSuppression and tpSubscriptionId for keys the
	 * book lacks. subscriptions is required, and without it nothing is written. The Assessment row
	 * is written in the same mode and holds only bookId when the book has no userState.
	 */
	public void saveBook(JSONObject book, String type, Book tempBook) {
		String tpSubscriptionId = null;
		JSONObject extras = new JSONObject();
		if (tempBook != null) {
			tpSubscriptionId = tempBook.getSubscriptionTpId();
			try {
				if (!book.has("glossaryDefined")) {
					extras.put("glossaryDefined", tempBook.isGlossaryDefined());
				} else {
					extras.put("glossaryDefined", book.get("glossaryDefined"));
				}

				if (!book.has("requireCustomSelection")
						&& tempBook.getRequireCustomSelection() != null) {
					extras.put("requireCustomSelection", tempBook.getRequireCustomSelection());
				} else if (book.has("requireCustomSelection")) {
					extras.put("requireCustomSelection", book.get("requireCustomSelection"));
				}

				if (!book.has("groupSuppression")) {
					extras.put("groupSuppression", tempBook.isGroupSuppression());
				} else {
					extras.put("groupSuppression", book.get("groupSuppression"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		try {
			extras.put("ttsEnabled", getBooleanField("ttsEnabled", book));
			extras.put("totalGroups", getStringField("totalGroups", book));
			extras.put("bookStatus", getStringField("bookStatus", book));
			extras.put("version", getStringField("version", book));
			if (book.has("oldVersion")) {
				extras.put("oldVersion", getStringField("oldVersion", book));
			}
			JSONArray subscriptions = book.getJSONArray("subscriptions");
			extras.put("subscriptions", subscriptions);
			extras.put("revokeMessage", getStringField("revokeMessage", book));
			extras.put("updateRequiredOnType", getIntField("updateRequiredOnType", book));
			extras.put(AppConstants.pagesKey, getIntField(AppConstants.pagesKey, book));
			extras.put("pendingInvites", getIntField("pendingInvites", book));
			extras.put("isSearchDBEncrypted", getBooleanField("isSearchDBEncrypted", book));

			// A requireCustomSelection present in the book overrides the value set from tempBook
			// above.
			if (book.has("requireCustomSelection")) {
				extras.put("requireCustomSelection",
						getBooleanField("requireCustomSelection", book));
			}

			if (book.has("isEnrichmentSecured")) {
				extras.put("isEnrichmentSecured", getBooleanField("isEnrichmentSecured", book));
			}

			// The first subscription carrying tpSubscriptionId wins; tempBook's id is used only
			// when no subscription has one.
			String tpSubscriptionIdLatest = findTpSubscriptionId(subscriptions);
			if (tpSubscriptionIdLatest != null) {
				extras.put("tpSubscriptionId", tpSubscriptionIdLatest);
			} else if (tpSubscriptionId != null) {
				extras.put("tpSubscriptionId", tpSubscriptionId);
			}

			if (book.has("isPublished")) {
				extras.put("isPublished", getBooleanField("isPublished", book));
			}
			if (book.has(AppConstants.courseCodeKey)) {
				extras.put(AppConstants.courseCodeKey,
						getStringField(AppConstants.courseCodeKey, book));
			}
			ContentValues values = new ContentValues();
			String bookId = getStringField("id", book);
			values.put("bookId", bookId);
			values.put("bookTitle", getStringField("title", book));
			values.put("cover", getStringField("cover", book));
			values.put("isbn", getStringField("isbn", book));
			values.put("author", getStringField("author", book));
			values.put("expiry", getStringField("expiry", book));
			values.put("publisher", getStringField("publisher", book));
			values.put("description", getStringField("description", book));
			values.put("url", getStringField("src_url", book));
			values.put("packageDocumentPath", getStringField("package_doc_path", book));
			values.put("downloadURL", getStringField("download_url", book));
			values.put("encryptionKey", getStringField("encryptionKey", book));
			values.put("lastReadLocation", getStringField(AppConstants.sharedKey, book));
			// The extras string is captured here for the update path. The insert path adds its
			// flags afterwards and so must put extraParams again.
			values.put("extraParams", extras.toString());
			values.put("opcr_url", getStringField("opcr_url", book));
			ContentValues values1 = new ContentValues();
			values1.put("bookId", bookId);
			if (book.has("userState")) {
				JSONObject userState = book.getJSONObject("userState");
				String attemptId = userState.optString("inProgressAttemptId");
				String attemptIdResults = userState.optString("lastFinishedAttemptId");
				String userlatestState = userState.optString("state");
				values1.put("attemptIdResults", attemptIdResults);
				values1.put("attemptId", attemptId);
				values1.put("userState", userlatestState);
			}
			if (type.equals("update")) {
				this.database.update("Assessment", values1, "bookId=?", new String[] { bookId });
			} else if (type.equals("insert")) {
				this.database.insert("Assessment", null, values1);
			}
			values.put("copyright", getStringField("copyright", book));
			if (type.equals("update")) {
				// The update replaces extraParams with the object built here, so keys set only
				// elsewhere, such as lastSyncTime, settings or bookReadStatus, are not carried
				// over. downloadStatus and groups are not in values and stay as they were.
				database.update("Library", values, "bookId=?", new String[] { bookId });
			} else if (type.equals("insert")) {
				// New books start with the read, detail and save-sync flags at 0 and both download
				// statuses at 0.
				extras.put("bookReadStatus", 0);
				extras.put("isBookDetailPopulated", 0);
				extras.put("isSaveSyncPopulated", 0);
				values.put("downloadStatus", Integer.valueOf(0));
				values.put("searchDBDownloadStatus", Integer.valueOf(0));
				values.put("groups", getStringField("groups", book));
				values.put("extraParams", extras.toString());
				this.database.insert("Library", null, values);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies each known extras key that is present onto the book, converting it to the expected
	 * type. A key whose value has the wrong type throws, and the keys after it are not copied.
	 * settings uses opt, so any stored type passes through.
	 */
	private void copyBookFields(JSONObject book, JSONObject extras) {
		try {
			if (extras.has("tpSubscriptionId")) {
				book.put("tpSubscriptionId", extras.getString("tpSubscriptionId"));
			}

			if (extras.has("totalGroups")) {
				book.put("totalGroups", extras.getString("totalGroups"));
			}

			if (extras.has("isPublished")) {
				book.put("isPublished", extras.getBoolean("isPublished"));
			}

			if (extras.has("subscriptions")) {
				book.put("subscriptions", extras.getJSONArray("subscriptions"));
			}

			if (extras.has("bookStatus")) {
				book.put("bookStatus", extras.getString("bookStatus"));
			}

			if (extras.has("version")) {
				book.put("version", extras.getString("version"));
			}

			if (extras.has("oldVersion")) {
				book.put("oldVersion", extras.getString("oldVersion"));
			}

			if (extras.has("updateRequiredOnType")) {
				book.put("updateRequiredOnType", extras.getInt("updateRequiredOnType"));
			}
			if (extras.has("revokeMessage")) {
				book.put("revokeMessage", extras.getString("revokeMessage"));
			}

			if (extras.has("lastSyncTime")) {
				book.put("lastSyncTime", extras.getString("lastSyncTime"));
			}

			if (extras.has("bookReadStatus")) {
				book.put("bookReadStatus", extras.getInt("bookReadStatus"));
			}

			if (extras.has("isBookDetailPopulated")) {
				book.put("isBookDetailPopulated", extras.getInt("isBookDetailPopulated"));
			}

			if (extras.has("isSaveSyncPopulated")) {
				book.put("isSaveSyncPopulated", extras.getInt("isSaveSyncPopulated"));
			}

			if (extras.has(AppConstants.pagesKey)) {
				book.put(AppConstants.pagesKey, extras.getInt(AppConstants.pagesKey));
			}

			if (extras.has("glossaryDefined")) {
				book.put("glossaryDefined", extras.getBoolean("glossaryDefined"));
			}

			if (extras.has("pendingInvites")) {
				book.put("pendingInvites", extras.getInt("pendingInvites"));
			}

			if (extras.has("isSearchDBEncrypted")) {
				book.put("isSearchDBEncrypted", extras.getBoolean("isSearchDBEncrypted"));
			}

			if (extras.has("requireCustomSelection")) {
				book.put("requireCustomSelection", extras.getBoolean("requireCustomSelection"));
			}

			if (extras.has("isEnrichmentSecured")) {
				book.put("isEnrichmentSecured", extras.getBoolean("isEnrichmentSecured"));
			}

			if (extras.has(AppConstants.courseCodeKey)) {
				book.put(AppConstants.courseCodeKey, extras.getString(AppConstants.courseCodeKey));
			}

			if (extras.has("groupSuppression")) {
				book.put("groupSuppression", extras.getBoolean("groupSuppression"));
			}

			if (extras.has("ttsEnabled")) {
				book.put("ttsEnabled", extras.getBoolean("ttsEnabled"));
			}

			if (extras.has("settings")) {
				book.put("settings", extras.opt("settings"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies the fields for obj's type onto annotation. It is used in both directions: from an
	 * annotation into extras on insert and merge, and from extras onto an annotation on load. For
	 * hyperlink the four linked fields are required, and get throws without them. For highlight,
	 * selectedText is copied only when the target has none yet; other types copy nothing.
	 */
	private void copyTypeSpecificFields(JSONObject annotation, JSONObject obj)
			throws JSONException {
		String type = obj.getString("type");
		if (type.equals("hyperlink")) {
			annotation.put("linkedBookId", obj.get("linkedBookId"));
			annotation.put("linkedBookTitle", obj.get("linkedBookTitle"));
			annotation.put("linkedChapterTitle", obj.get("linkedChapterTitle"));
			annotation.put("chapterId", getStringField("chapterId", obj));
			annotation.put("linkedSpineId", obj.get("linkedSpineId"));
			if (obj.has("linkedTopicId")) {
				annotation.put("linkedTopicId", obj.get("linkedTopicId"));
			}
		} else if (type.equals("voice")) {
			annotation.put("length", getIntField("length", obj));
			annotation.put("size", getIntField("size", obj));
			annotation.put("audioId", getStringField("audioId", obj));
			annotation.put("downloadUrl", getStringField("downloadUrl", obj));
		} else if (type.equals("highlight")) {
			if (obj.has("cssClass"))
				annotation.put("cssClass", getStringField("cssClass", obj));
			if (obj.has("selectedText") && !annotation.has("selectedText"))
				annotation.put("selectedText", getStringField("selectedText", obj));
		} else if (type.equals("file")) {
			JSONArray files = new JSONArray();
			files = (obj.has("files")) ? obj.getJSONArray("files") : files;
			annotation.put("files", files);
		}
	}

	/**
	 * Maps one text row onto the annotation. For a note, any row becomes noteText; weblinks take
	 * label and url; hyperlink, voice and file take only label. Highlights and unknown types are
	 * left unchanged.
	 */
	private void applyAnnotationTextField(JSONObject annotation, String field, String text)
			throws JSONException {
		String type = annotation.getString("type");
		if (type.equals("note")) {
			annotation.put("noteText", text);
		} else if (type.equals("weblink")) {
			if (field.equals("label")) {
				annotation.put("label", text);
			} else if (field.equals("url")) {
				annotation.put("url", text);
			}
		} else if ((type.equals("hyperlink") || type.equals("voice") || type.equals("file"))
				&& field.equals("label")) {
			annotation.put("label", text);
		}
	}

	/**
	 * Adds one text row; updateAnnotationText later changes it, matching on annotationId and type.
	 */
	private void insertAnnotationText(String text, String type, String annotationId) {
		ContentValues values = new ContentValues();
		values.put("type", type);
		values.put("annotationId", annotationId);
		values.put("text", text);
		this.database.insert("AnnotationsText", null, values);
	}

	/**
	 * Upserts the book's bookmark list. The update matches any existing row, and a row is inserted
	 * with bookId only when the update changed none. So the first save for a book inserts and
	 * later saves update; a null list stores null parameters.
	 */
	public void saveBookmarks(JSONArray parameters, String bookId, Boolean dirty) {
		String param = null;
		if (parameters != null) {
			param = parameters.toString();
		}

		ContentValues values = new ContentValues();
		values.put("parameters", param);
		values.put("dirty", dirty);
		if (this.database.update("Bookmarks", values, "bookId=?", new String[] { bookId }) < 1) {
			values.put("bookId", bookId);
			this.database.insert("Bookmarks", null, values);
		}
	}

	/**
	 * Starts an asset download record at status 1 with downloadId 0. Every key read here is
	 * required, and a missing one means nothing is stored.
	 */
	public void insertAssetDownload(JSONObject asset) {
		try {
			ContentValues values = new ContentValues();
			values.put("isbn", asset.getString("isbn"));
			values.put("downloadId", Integer.valueOf(0));
			values.put("assetId", asset.getString("id"));
			values.put("type", asset.getString("type"));
			values.put("title", asset.getString("title"));
			values.put("status", Integer.valueOf(1));
			values.put("size", Integer.valueOf(asset.getInt("fileSize")));
			values.put("downloadURL", asset.getString("downloadUrl"));
			values.put("widgetId", asset.getString("widgetId"));
			values.put("bookId", asset.getString("bookId"));
			this.database.insert("AssetDownload", null, values);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A downloadId of 0 leaves the stored id unchanged, so status-only updates do not erase it.
	 */
	public void updateAssetDownload(String isbn, String assetId, int status, long downloadId) {
		String where = "isbn = ? AND assetId= ?";
		ContentValues values = new ContentValues();
		values.put("status", Integer.valueOf(status));
		if (downloadId != 0L) {
			values.put("downloadId", Long.valueOf(downloadId));
		}
		this.database.update("AssetDownload", values, where, new String[] { isbn, assetId });
	}

	/**
	 * Returns the number of rows removed, which is also 0 when the delete threw.
	 */
	public int deleteAssetDownload(String assetId, String isbn) {
		int retVal = 0;
		try {
			String where = "isbn = ? AND assetId= ?";
			retVal = this.database.delete("AssetDownload", where, new String[] { isbn, assetId });
		} catch (Exception e) {
			e.printStackTrace();
		}
		return retVal;
	}

	public void deleteAssetDownloadsByIsbn(String isbn) {
		try {
			String where = "isbn = ?";
			this.database.delete("AssetDownload", where, new String[] { isbn });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void deleteEnrichmentsByIsbn(String isbn) {
		try {
			String where = "isbn = ?";
			this.database.delete("Enrichments", where, new String[] { isbn });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets status 0 and dirty for one file of an annotation, so it shows up again in
	 * loadDirtyAnnotationUploads.
	 */
	public void markAnnotationUploadPending(String annotationId, String fileId) {
		String where = "annotationId = ? AND fileId= ?";
		ContentValues values = new ContentValues();
		values.put("status", Integer.valueOf(0));
		values.put("isDirty", Boolean.valueOf(true));
		this.database.update("AnnotationUpload", values, where, new String[] { annotationId, fileId });
	}

	/**
	 * Removes every upload row of the annotation and returns the count, 0 when the delete failed.
	 */
	public int deleteAnnotationUpload(String annotationId) {
		int retVal = 0;
		try {
			String where = "annotationId = ?";
			retVal = this.database.delete("AnnotationUpload", where, new String[] { annotationId });
		} catch (Exception e) {
			e.printStackTrace();
		}
		return retVal;
	}

	/**
	 * Removes every download row of the annotation and returns the count, 0 when the delete
	 * failed.
	 */
	public int deleteAnnotationDownload(String annotationId) {
		int retVal = 0;
		try {
			String where = "annotationId = ?";
			retVal = this.database.delete("AnnotationDownload", where, new String[] { annotationId });
		} catch (Exception e) {
			e.printStackTrace();
		}
		return retVal;
	}

	/**
	 * Fields read before a JSON error keep their values and the rest keep their defaults, so a
	 * partly read object still runs the update. An absent fileId matches rows inserted without
	 * one, since those store an empty fileId.
	 */
	public void updateAnnotationDownloadStatusFromObject(JSONObject download) {
		String id = "";
		int status = 0;
		String url = "";
		String fileId = "";
		try {
			id = download.getString("id");
			status = download.getInt("downloadStatus");
			url = download.getString("downloadUrl");
			fileId = download.has("fileId") ? download.getString("fileId") : "";
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String where = "annotationId = ? AND fileId= ?";
		ContentValues values = new ContentValues();
		values.put("status", Integer.valueOf(status));
		values.put("downloadURL", url);
		this.database.update("AnnotationDownload", values, where, new String[] { id, fileId });
	}

	/**
	 * downloadId is written only when present. downloadStatus is required, and without it nothing
	 * is written.
	 */
	public void updateAnnotationDownload(String annotationId, JSONObject download, String fileId) {
		String where = "annotationId = ? AND fileId= ?";
		ContentValues values = new ContentValues();
		try {
			if (download.has("downloadId")) {
				int downloadId = download.getInt("downloadId");
				values.put("downloadId", Integer.valueOf(downloadId));
			}
			int status = download.getInt("downloadStatus");
			values.put("status", Integer.valueOf(status));
			this.database.update("AnnotationDownload", values, where, new String[] { annotationId, fileId });
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uses group_concat to gather the ids of the book's highlights in the given spines into one
	 * comma-joined string, then splits it and deletes those rows. saveAnnotationText writes no
	 * AnnotationsText rows for highlights, so no text delete follows. Returns true when at least
	 * one row was deleted.
	 */
	public boolean deleteHighlightsInSpines(JSONArray spines, String bookId) {
		int numSpines = spines.length();
		String[] args = new String[numSpines + 1];
		args[0] = bookId;
		String ques = "?";
		String annotationIds = "?";
		for (int i = 0; i < numSpines; i++) {
			ques += ",?";
			try {
				args[i + 1] = spines.getString(i);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		String query = "select group_concat(id, ',') from annotations where bookId = ? and spineId IN ("
				+ ques + ") and type= '" + "highlight" + "'";
		Log.d("199C", "query -- " + query);
		Cursor cursor = this.database.rawQuery(query, args);
		annotationIds = "";
		if (cursor != null) {
			if (cursor.getCount() != 0) {
				cursor.moveToFirst();
				annotationIds = cursor.getString(0);
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		String[] annotationList = null;
		if ((annotationIds != null) && (!annotationIds.equals("")))
			annotationList = annotationIds.split(",");
		ques = "?";
		if ((annotationList != null) && (annotationList.length > 0)) {
			for (int i = 0; i < annotationList.length; i++) {
				ques += ",?";
			}
		}

		String where = "id IN (" + ques + ")";
		long result = this.database.delete("Annotations", where, annotationList);

		return result > 0L;
	}

	/**
	 * Same id lookup as deleteHighlightsInSpines, but for annotations of every type in the spines.
	 * Their text rows are deleted too when any annotation was removed.
	 */
	public void deleteAnnotationsInSpines(JSONArray spines, String bookId) {
		int numSpines = spines.length();
		String[] args = new String[numSpines + 1];
		args[0] = bookId;
		String ques = "?";
		String annotationIds = "?";
		for (int i = 0; i < numSpines; i++) {
			ques += ",?";
			try {
				args[i + 1] = spines.getString(i);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		String query = "select group_concat(id, ',') from annotations where bookId = ? and spineId IN ("
				+ ques + ")";
		Cursor cursor = this.database.rawQuery(query, args);

		annotationIds = "";
		if (cursor != null) {
			if (cursor.getCount() != 0) {
				cursor.moveToFirst();
				annotationIds = cursor.getString(0);
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		String[] annotationList = null;
		if ((annotationIds != null) && (!annotationIds.equals("")))
			annotationList = annotationIds.split(",");
		ques = "?";
		if ((annotationList != null) && (annotationList.length > 0)) {
			for (int i = 0; i < annotationList.length; i++) {
				ques += ",?";
			}
		}
		String where = "id IN (" + ques + ")";
		long result = this.database.delete("Annotations", where, annotationList);
		if (result > 0) {
			where = "annotationId IN (" + ques + ")";
			this.database.delete("AnnotationsText", where, annotationList);
		}
	}

	/**
	 * Removes a book's local data. When isOp1 is true, the Library and Download rows are kept and
	 * only the bookmark and annotation tables are cleared. An error is printed and stops the
	 * deletes after it.
	 */
	public void deleteBook(String bookId, Boolean isOp1) {
		try {
			String where = "bookId = ?";
			String[] whereArgs = new String[] { bookId };
			if (!isOp1) {
				this.database.delete("Library", where, whereArgs);
				this.database.delete("Download", where, whereArgs);
			}
			this.database.delete("Bookmarks", where, whereArgs);
			this.database.delete("Annotations", where, whereArgs);
			this.database.delete("AnnotationUpload", where, whereArgs);
			this.database.delete("AnnotationDownload", where, whereArgs);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void deleteAnnotationText(String id) {
		String where = "annotationId= ?";
		this.database.delete("AnnotationsText", where, new String[] { id });
	}

	/**
	 * Merges obj's type-specific fields into the stored extras and writes them back, with dirty
	 * taken from obj.isDirty (false when absent). If the stored extras do not parse, annotationId
	 * stays empty and the update matches no row.
	 */
	protected void updateAnnotationExtras(String extras, JSONObject obj) {
		ContentValues values = new ContentValues();
		String annotationId = "";
		Boolean dirty = Boolean.valueOf(false);
		try {
			JSONObject extrasJson = new JSONObject(extras);
			copyTypeSpecificFields(extrasJson, obj);
			values.put("extraParams", extrasJson.toString());
			annotationId = obj.getString("id");
			if (obj.has("isDirty")) {
				dirty = Boolean.valueOf(obj.getBoolean("isDirty"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		values.put("dirty", dirty);
		String where = "id=?";
		this.database.update("Annotations", values, where, new String[] { annotationId });
	}

	/**
	 * The required fields are read in order, and when one is missing the fields read before it are
	 * still written. For example, a missing topicId writes only startRange, endRange and
	 * chapterId.
	 */
	public void updateAnnotationPosition(String annotationId, JSONObject annotation) {
		ContentValues values = new ContentValues();
		try {
			values.put("startRange", Integer.valueOf(annotation.getInt("startRange")));
			values.put("endRange", Integer.valueOf(annotation.getInt("endRange")));
			values.put("chapterId", annotation.getString("chapterId"));
			values.put("topicId", annotation.getString("topicId"));
			values.put("spineId", annotation.getString("spineId"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		this.database.update("Annotations", values, "id=?", new String[] { annotationId });
	}

	/**
	 * Replaces changedSpines and deletedSpines in the book's extras and writes the object back.
	 */
	private void updateBookSpines(String extras, String bookId, JSONArray changed,
			JSONArray deleted) {
		JSONObject extrasJson = null;
		try {
			extrasJson = new JSONObject(extras);
			extrasJson.put("changedSpines", changed);
			extrasJson.put("deletedSpines", deleted);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		ContentValues values = new ContentValues();
		values.put("extraParams", extrasJson.toString());
		this.database.update("Library", values, "bookId=?", new String[] { bookId });
	}

	/**
	 * Text rows by type: a note gets one 'text' row, a weblink gets a 'label' and a 'url' row, and
	 * hyperlink, voice and file get a 'label' row. Highlights get none. searchAnnotations looks
	 * only at label and text rows.
	 */
	public void saveAnnotationText(JSONObject annotation) {
		try {
			String type = annotation.getString("type");
			String id = annotation.getString("id");
			if (type.equals("note"))
				this.insertAnnotationText(annotation.getString("noteText"), "text", id);
			else if (type.equals("weblink")) {
				this.insertAnnotationText(annotation.getString("label"), "label", id);
				this.insertAnnotationText(annotation.getString("url"), "url", id);
			} else if ((type.equals("hyperlink")) || (type.equals("voice"))
					|| (type.equals("file")))
				this.insertAnnotationText(annotation.getString("label"), "label", id);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Update only: it changes the row for this annotation and text type and never creates one.
	 */
	private void updateAnnotationText(String text, String type, String id) {
		ContentValues values = new ContentValues();
		values.put("text", text);
		String where = "annotationId=? AND type=?";
		this.database.update("AnnotationsText", values, where, new String[] { id, type });
	}

	/**
	 * Takes the book's in-session annotations in the given spines out of place. startRange and
	 * endRange become -1, the value hasUnplacedAnnotations looks for. When book is given, they are
	 * also moved to its chapterId, topicId and spineId; only the update count is logged.
	 */
	public void resetAnnotationRanges(JSONArray spines, String bookId, JSONObject book) {
		int numSpines = spines.length();
		String[] args = new String[numSpines + 1];
		args[0] = bookId;
		String ques = "?";
		String annotationIds = "?";
		for (int i = 0; i < numSpines; i++) {
			ques += ",?";
			try {
				args[i + 1] = spines.getString(i);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		String query = "select group_concat(id, ',') from annotations where bookId = ? and spineId IN ("
				+ ques + ") and inSession = 1";
		Log.d("199C", "query -- " + query);
		Cursor cursor = this.database.rawQuery(query, args);
		annotationIds = "";
		if (cursor != null) {
			if (cursor.getCount() != 0) {
				cursor.moveToFirst();
				annotationIds = cursor.getString(0);
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		String[] annotationList = null;
		if ((annotationIds != null) && (!annotationIds.equals("")))
			annotationList = annotationIds.split(",");
		ques = "?";
		if ((annotationList != null) && (annotationList.length > 0)) {
			for (int i = 0; i < annotationList.length; i++) {
				ques += ",?";
			}
		}
		String where = "id IN (" + ques + ")";
		ContentValues values = new ContentValues();
		values.put("startRange", Integer.valueOf(-1));
		values.put("endRange", Integer.valueOf(-1));

		try {
			if (book != null) {
				values.put("chapterId", book.getString("chapterId"));
				values.put("topicId", book.getString("topicId"));
				values.put("spineId", book.getString("spineId"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		query = this.database.update("Annotations", values, where, annotationList) + "";
		Log.d("LOG_DB", query);
	}

	/**
	 * Each begin must be closed with endTransaction on the same thread. Changes are committed only
	 * when markTransactionSuccessful ran in between; otherwise they are rolled back.
	 */
	public void beginTransaction() {
		this.database.beginTransaction();
	}

	public void markTransactionSuccessful() {
		this.database.setTransactionSuccessful();
	}

	public void endTransaction() {
		this.database.endTransaction();
	}

	/**
	 * Appends every OP1Library book to the given list, changing it in place.
	 * BOOKSHELF_DATA_FETCHED is posted from finally, so the Library books passed in are delivered
	 * even when the OP1Library read fails.
	 */
	public void loadOp1Library(ArrayList<JSONObject> jsonDataList) {
		final ArrayList<JSONObject> jsonData = jsonDataList;
		new ContextAsyncTask<Void, Void, Void>() {
			Cursor cursor = null;

			@Override
			protected void onPreExecute() {
				this.cursor = null;
			}

			@Override
			protected Void doInBackground(Void... params) {
				String query = "select * from OP1Library";

				this.cursor = OpenPageDatabaseHelper.this.database.rawQuery(query, null);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				try {
					if (this.cursor != null && this.cursor.getCount() != 0) {
						this.cursor.moveToFirst();

						do {
							JSONObject book = new JSONObject();

							book.put("id", this.cursor.getString(0));
							book.put("title", this.cursor.getString(1));
							book.put("cover", this.cursor.getString(2));
							book.put("isbn", this.cursor.getString(3));
							book.put("author", this.cursor.getString(4));
							book.put("type", this.cursor.getString(6));
							JSONObject extras = new JSONObject(this.cursor.getString(5));
							if (extras.has("subscriptions")) {
								book.put("subscriptions", extras.getJSONArray("subscriptions"));
							}
							jsonData.add(book);
						} while (this.cursor.moveToNext());
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					AppEvent bookshelfFetchedEvent = new AppEvent("BOOKSHELF_DATA_FETCHED", jsonData);
					OpenPageDatabaseHelper.this.postEvent(bookshelfFetchedEvent);
					if (this.cursor != null) {
						this.cursor.close();
					}
				}
				super.onPostExecute(result);
			}
		}.setContext(this.context).execute(new Void[0]);
	}

	/**
	 * Returns the first tpSubscriptionId found among the subscriptions, or null. Entries that are
	 * not objects are printed and skipped.
	 */
	private String findTpSubscriptionId(JSONArray subscriptions) {
		for (int i = 0; i < subscriptions.length(); i++) {
			JSONObject subscription = null;
			try {
				subscription = subscriptions.getJSONObject(i);
				if (subscription.has("tpSubscriptionId"))
					return subscription.getString("tpSubscriptionId");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Each param maps to one extras key, read from value with the matching type. For 'settings'
	 * the value's settings string is parsed, so extras then holds an object; the text {"a":1}
	 * becomes the object {a:1}. bookDetailAndSaveSync sets both populated flags at once, and an
	 * unlisted param writes the extras back unchanged.
	 */
	private void updateBookSyncField(String extras, String bookId, String param, JSONObject value) {
		JSONObject extrasJson = null;
		try {
			extrasJson = new JSONObject(extras);
			if (param.equals("lastSyncTime")) {
				extrasJson.put(param, value.getString("lastSyncTime"));
			} else if (param.equals("settings")) {
				String settingsString = value.getString("settings");
				extrasJson.put(param, new JSONObject(settingsString));
			} else if (param.equals("updateRequiredOnType")) {
				extrasJson.put("updateRequiredOnType", value.getInt("updateRequiredOnType"));
			} else if (param.equals("bookDetailAndSaveSync")) {
				int isBookDetailPopulated = value.getInt("isBookDetailPopulated");
				int isSaveSyncPopulated = value.getInt("isSaveSyncPopulated");
				extrasJson.put("isBookDetailPopulated", isBookDetailPopulated);
				extrasJson.put("isSaveSyncPopulated", isSaveSyncPopulated);
			} else if (param.equals("subscriptions")) {
				extrasJson.put(param, value.getJSONArray("subscriptions"));
			} else if (param.equals("bookReadStatus")) {
				extrasJson.put("bookReadStatus", value.getInt("bookReadStatus"));
			} else if (param.equals("isBookDetailPopulated")) {
				extrasJson.put("isBookDetailPopulated", value.getInt("isBookDetailPopulated"));
			} else if (param.equals("pendingInvites")) {
				extrasJson.put("pendingInvites", value.getInt("pendingInvites"));
			} else if (param.equals("oldVersion")) {
				extrasJson.put("oldVersion", value.getString("oldVersion"));
			} else if (param.equals("isSearchDBEncrypted")) {
				extrasJson.put("isSearchDBEncrypted", value.getBoolean("isSearchDBEncrypted"));
			} else if (param.equals("requireCustomSelection")) {
				extrasJson.put("requireCustomSelection", value.getBoolean("requireCustomSelection"));
			} else if (param.equals("isEnrichmentSecured")) {
				extrasJson.put("isEnrichmentSecured", value.getBoolean("isEnrichmentSecured"));
			} else if (param.equals(AppConstants.courseCodeKey)) {
				String courseCode = value.getString(AppConstants.courseCodeKey);
				extrasJson.put(AppConstants.courseCodeKey, courseCode);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		ContentValues values = new ContentValues();
		values.put("extraParams", extrasJson.toString());
		this.database.update("Library", values, "bookId=?", new String[] { bookId });
	}

	/**
	 * Sets one extras key and writes the result to every UserInfo row.
	 */
	private void updateUserInfoField(String extras, String param, String value) {
		ContentValues values = new ContentValues();
		JSONObject extrasJson = null;
		try {
			extrasJson = new JSONObject(extras);
			extrasJson.put(param, value);
		} catch (Exception e) {
			e.printStackTrace();
		}
		values.put("extraParams", extrasJson.toString());
		this.database.update("UserInfo", values, null, null);
	}

	/**
	 * Adds each listed key with its default when it is absent and never overwrites a key that is
	 * present. The extras are then written back to the book's row through the shared handle.
	 */
	private void updateLibraryDefaults(JSONObject extrasJson, String id) {
		try {
			if (!extrasJson.has("totalGroups")) {
				extrasJson.put("totalGroups", "");
			}

			if (!extrasJson.has("bookStatus")) {
				extrasJson.put("bookStatus", "");
			}

			if (!extrasJson.has("version")) {
				extrasJson.put("version", "");
			}

			if (!extrasJson.has("subscriptions")) {
				extrasJson.put("subscriptions", null);
			}

			if (!extrasJson.has("revokeMessage")) {
				extrasJson.put("revokeMessage", "");
			}

			if (!extrasJson.has("updateRequiredOnType")) {
				extrasJson.put("updateRequiredOnType", -1);
			}

			if (!extrasJson.has("lastSyncTime")) {
				extrasJson.put("lastSyncTime", "");
			}

			if (!extrasJson.has("settings")) {
				extrasJson.put("settings", "");
			}

			if (!extrasJson.has("glossaryDefined")) {
				extrasJson.put("glossaryDefined", true);
			}

			if (!extrasJson.has("pendingInvites")) {
				extrasJson.put("pendingInvites", -1);
			}

			if (!extrasJson.has("isSearchDBEncrypted")) {
				extrasJson.put("isSearchDBEncrypted", false);
			}

			if (!extrasJson.has("groupSuppression")) {
				extrasJson.put("groupSuppression", false);
			}

			if (!extrasJson.has("ttsEnabled")) {
				extrasJson.put("ttsEnabled", false);
			}

			ContentValues values = new ContentValues();
			values.put("extraParams", extrasJson.toString());
			database.update("Library", values, "bookId=?", new String[] { id });
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Version 11 step body. It reads every Library row's extras through the upgrade handle in the
	 * background and fills missing defaults on the UI thread, so it finishes after onUpgrade has
	 * returned. A row whose extras do not parse ends the pass for the rows after it.
	 */
	private void normalizeLibraryParams(SQLiteDatabase db) throws JSONException {
		final SQLiteDatabase database = db;
		new ContextAsyncTask<Void, Void, Void>() {
			Cursor cursor = null;

			@Override
			protected void onPreExecute() {
				this.cursor = null;
			}

			@Override
			protected Void doInBackground(Void... params) {
				String query = "SELECT extraParams , bookId FROM Library";
				this.cursor = database.rawQuery(query, null);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				try {
					if (this.cursor != null && this.cursor.getCount() != 0) {
						Log.d("", "cursor " + this.cursor.getCount());
						this.cursor.moveToFirst();

						do {
							String extras = this.cursor.getString(0);
							String id = this.cursor.getString(1);
							JSONObject extrasJson = new JSONObject(extras);

							OpenPageDatabaseHelper.this.updateLibraryDefaults(extrasJson, id);
						} while (this.cursor.moveToNext());
					} else {
						Log.d("", "cursor " + this.cursor.getCount());
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (this.cursor != null) {
						this.cursor.close();
					}
				}
				super.onPostExecute(result);
			}
		}.setContext(this.context).execute(new Void[0]);
	}

	/**
	 * Merges detail flags from book into the stored extras. glossaryDefined defaults to true and
	 * groupSuppression and ttsEnabled to false when book lacks them, while requireCustomSelection
	 * is set only when present. Stored subscriptions replace book's own before the scan, so
	 * tpSubscriptionId comes from the stored list when there is one, and the passed book object is
	 * changed too. updateLibraryDefaults then fills other absent keys and writes the row.
	 */
	public void updateBookFromDetail(final String bookId, final JSONObject book) {
		new ContextAsyncTask<Void, Void, Cursor>() {
			@Override
			protected Cursor doInBackground(Void... params) {
				String query = "select extraParams from Library where bookId = ?";

				return OpenPageDatabaseHelper.this.database.rawQuery(query, new String[] { bookId });
			}

			@Override
			protected void onPostExecute(Cursor result) {
				if (result != null && result.getCount() != 0) {
					try {
						result.moveToFirst();

						String extras = result.getString(0);
						JSONObject extrasJson = new JSONObject(extras);
						if (book.has("glossaryDefined")) {
							extrasJson.put("glossaryDefined", book.optBoolean("glossaryDefined"));
						} else {
							extrasJson.put("glossaryDefined", true);
						}

						if (book.has("requireCustomSelection")) {
							extrasJson.put("requireCustomSelection",
									book.optBoolean("requireCustomSelection"));
						}

						if (book.has("groupSuppression")) {
							extrasJson.put("groupSuppression",
									book.optBoolean("groupSuppression"));
						} else {
							extrasJson.put("groupSuppression", false);
						}

						if (book.has("ttsEnabled")) {
							extrasJson.put("ttsEnabled", book.optBoolean("ttsEnabled"));
						} else {
							extrasJson.put("ttsEnabled", false);
						}

						if (extrasJson.has("subscriptions")) {
							book.put("subscriptions", extrasJson.getJSONArray("subscriptions"));
						}
						if (book.has("subscriptions")) {
							JSONArray subscriptions = book.getJSONArray("subscriptions");
							for (int i = 0; i < subscriptions.length(); i++) {
								JSONObject jsonObject = subscriptions.getJSONObject(i);
								if (jsonObject.has("tpSubscriptionId")) {
									extrasJson.put("tpSubscriptionId",
											jsonObject.getString("tpSubscriptionId"));
									break;
								}
							}
						}

						OpenPageDatabaseHelper.this.updateLibraryDefaults(extrasJson, bookId);
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						result.close();
					}
				}
				super.onPostExecute(result);
				result.close();
			}
		}.setContext(this.context).execute(new Void[0]);
	}

	/**
	 * Observers run on whichever thread posts the event; for the load methods that is the UI
	 * thread running onPostExecute.
	 */
	public void addObserver(Observer handler) {
		this.notifier.addObserver(handler);
	}

	synchronized public void removeObserver(Observer handler) {
		this.notifier.deleteObserver(handler);
	}

	/**
	 * Synchronized so that concurrent posts do not interleave the set, notify and clear sequence.
	 * Observable notifies only while changed is set, so setChanged must come first.
	 */
	synchronized public void postEvent(AppEvent event) {
		try {
			this.notifier.setChanged();
			this.notifier.notifyObservers(event);
			this.notifier.clearChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Observable's setChanged and clearChanged are protected. These overrides widen them to public
	 * so that postEvent can call them on the notifier instance.
	 */
	class ChangeNotifier extends Observable {

		@Override
		public void setChanged() {
			super.setChanged();
		}

		@Override
		public void clearChanged() {
			super.clearChanged();
		}

	}
}
