package com.tordenex.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.ascendlearning.navigate2ereader.R;
import com.tordenex.bookshelf.BookshelfActivity;
import com.tordenex.main.AppRun;
import com.tordenex.reader.annotation.NoteActivity;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A teacher's note shared with a group and saved with "save & sync" reaches the server, and a
 * member of the group finds it in the book on her own device.
 */
@RunWith(RobolectricTestRunner.class)
public class SaveSyncJobTest {

    private String server;

    @Before
    public void start() {
        server = AppRun.startServer();
        AppRun.newProcess();
    }

    @After
    public void stopServer() {
        AppRun.stopServer();
    }

    @Test
    public void sharedNoteReachesAGroupMember() throws Exception {
        BookshelfActivity shelf = AppRun.logIn(server, "bob@example.com", "bob-pass");
        ReaderActivity reader = ReaderPage.open(shelf, "b100");
        String id = ReaderPage.createNote(reader, "Compare with the leaf in figure 2.");

        // Bob taps his note on the page; it opens in its editor, where he shares it with his group.
        ReaderPage.tapAnnotation(id);
        Intent preview = shadowOf(reader).getNextStartedActivityForResult().intent;
        NoteActivity note = Robolectric.buildActivity(NoteActivity.class, preview).setup().get();
        note.findViewById(R.id.btnShare).performClick();
        ReaderPage.shareWithGroup("g501");
        JSONObject shared = ReaderPage.pageUpdatesAnnotation(reader);
        assertTrue(shared.getJSONArray("groups").toString().contains("g501"));

        shadowOf(reader).clickMenuItem(R.id.item_save_sync);
        assertTrue(AppRun.waitFor(() -> ReaderPage.query("SELECT id FROM Annotations WHERE id = ? AND dirty = 0", id).size() == 1, 20000));

        // Alice, a member of the group, logs in on the same tablet and opens the book.
        reader.finish();
        logOut(shelf);
        AppRun.newProcess();
        ReaderPage.open(AppRun.logInAgain(server, "alice@example.com", "alice-pass"), "b100");
        assertTrue(AppRun.waitFor(() -> ReaderPage.query("SELECT text FROM AnnotationsText WHERE annotationId = ?", id)
                .equals(List.of("Compare with the leaf in figure 2.")), 20000));
    }

    private static void logOut(BookshelfActivity shelf) {
        ListView drawer = shelf.findViewById(R.id.left_drawer);
        int logout = 0;
        while (!shelf.getMenuList().getItem(logout).equals("Logout")) {
            logout++;
        }
        drawer.performItemClick(null, logout, logout);
        AppRun.nextStarted(shelf, 20000);
    }
}
