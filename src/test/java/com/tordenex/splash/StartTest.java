/*
 * Checks where the launcher leads. A fresh install goes to LoginActivity, and a stored user with
 * loggedIn true leads to BookshelfActivity. Each test starts from AppRun.newProcess.
 */
package com.tordenex.splash;

import static org.junit.Assert.assertEquals;

import com.tordenex.bookshelf.BookshelfActivity;
import com.tordenex.login.LoginActivity;
import com.tordenex.main.AppRun;
import com.tordenex.main.OpenPageDatabaseHelper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The launcher leads to the login screen, or to the bookshelf when a logged-in user is stored. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void freshProcess() {
        AppRun.newProcess();
    }

    @Test
    public void freshInstallOpensLogin() {
        assertEquals(LoginActivity.class.getName(), AppRun.start().getComponent().getClassName());
    }

    @Test
    public void storedLoggedInUserOpensBookshelf() throws Exception {
        OpenPageDatabaseHelper.createInstance2(RuntimeEnvironment.getApplication());
        // org.json accepts the unquoted keys and single-quoted values used here.
        OpenPageDatabaseHelper.getInstance().insertUserInfo(new JSONObject(
                "{userId:'u1001', name:'Alice Reader', userName:'alice@example.com', role:'1',"
                        + " orgId:'org-1', accessToken:'t', loggedIn:true}"));
        // A second newProcess after the insert lets start() run as on a launch with the logged-in
        // user already stored.
        AppRun.newProcess();

        assertEquals(BookshelfActivity.class.getName(), AppRun.start().getComponent().getClassName());
    }
}
