/*
 * Tests what UserProxy.handleLoginResponse does when a login arrives while a user is already
 * stored. The setup starts a new process and initialises StoragePaths, the database helper and
 * FileDownloader. It stores user u1001 with one library book, b300, and creates an empty epub file
 * in that book's directory. It then registers a UserProxy with the facade and waits until the
 * proxy reports u1001. Each test passes in a login and then checks the proxy's getHadPreviousUser
 * flag, the book file, and the database, which it reads directly through single.
 */
package com.tordenex.main.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.download2.StoragePaths;

import com.taldatra.util.FileDownloader;
import com.tordenex.main.AppRun;
import com.tordenex.main.OpenPageDatabaseHelper;
import com.tordenex.main.mediator.OpenPageFacade;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A login by another user than the stored one wipes the stored data and files (the database file
 * itself stays); the same user logging in again keeps them.
 */
@RunWith(RobolectricTestRunner.class)
public class UserProxyTest {

    private UserProxy users;
    private File bookFile;

    @Before
    public void aliceIsStoredWithABook() throws Exception {
        AppRun.newProcess();
        Application app = RuntimeEnvironment.getApplication();
        // StoragePaths has to be initialised here because the book directory below and the
        // database path in single are both taken from it.
        StoragePaths.getInstance().init(app);
        OpenPageDatabaseHelper.createInstance2(app);
        FileDownloader.init(app);
        OpenPageDatabaseHelper db = OpenPageDatabaseHelper.getInstance();
        db.insertUserInfo(user("u1001", "Alice Reader"));
        // The bookshelf JSON uses the lenient syntax org.json accepts (unquoted keys, single
        // quotes). Its one book with one active subscription is what the same-user test counts as
        // exactly one Library row.
        db.saveBookshelf(new JSONArray("[{id:'b300', title:'A Short World History', version:'1.0.0',"
                + " subscriptions:[{id:'s1', type:'library', status:'active'}]}]"), false, new JSONArray());
        bookFile = new File(StoragePaths.getInstance().getBookDirectory("b300"), "b300.epub");
        bookFile.getParentFile().mkdirs();
        // createNewFile returns false when the file already exists, so this assertion also fails
        // if a file is left over from before.
        assertTrue(bookFile.createNewFile());

        users = new UserProxy("USER_PROXY");
        OpenPageFacade.getInstance().registerProxy(users);
        users.resetController();
        // The tests only start once the proxy has picked up the stored user u1001, so the login
        // each test sends is compared against it.
        AppRun.waitFor(() -> "u1001".equals(users.getProfile().getUserId()), 10000);
    }

    @Test
    public void anotherUserWipesTheStoredData() throws Exception {
        users.handleLoginResponse(user("u1002", "Bob Teacher"));

        assertTrue(users.getHadPreviousUser());
        assertFalse(bookFile.exists());
        // The database file must still exist at the base path even though its contents now belong
        // to the new user.
        assertTrue(new File(StoragePaths.getInstance().getBasePath(), "OpenPageDatabase.db").exists());
        assertEquals("u1002", single("select userId from UserInfo"));
        assertEquals("0", single("select count(*) from Library"));
    }

    @Test
    public void theSameUserKeepsTheStoredData() throws Exception {
        users.handleLoginResponse(user("u1001", "Alice Reader"));

        assertFalse(users.getHadPreviousUser());
        assertTrue(bookFile.exists());
        assertEquals("1", single("select count(*) from Library"));
    }

    /**
     * Builds the login JSON. Its token comes from the id, so "u1002" gives "t-u1002", and role and
     * orgId are the same for both users.
     */
    private static JSONObject user(String id, String name) throws Exception {
        return new JSONObject().put("userId", id).put("name", name).put("role", "1").put("orgId", "org-1")
                .put("accessToken", "t-" + id).put("loggedIn", true);
    }

    /**
     * Opens the database file read-only, apart from the app's helper, and returns the first column
     * of the first row as text, so count(*) comes back as "0" or "1". The cursor closes through
     * try-with-resources and the database in finally.
     */
    private static String single(String query) {
        String path = new File(StoragePaths.getInstance().getBasePath(), "OpenPageDatabase.db").getPath();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor cursor = db.rawQuery(query, null)) {
            cursor.moveToFirst();
            return cursor.getString(0);
        } finally {
            db.close();
        }
    }
}
