package com.tordenex.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.ascendlearning.navigate2ereader.R;
import com.tordenex.bookshelf.BookshelfActivity;
import com.tordenex.main.AppRun;
import com.tordenex.main.ShelfActions;
import com.tordenex.main.StandInServer;
import com.tordenex.reader.annotation.NoteActivity;

import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * A teacher's note shared with a group and saved with "save & sync" reaches the server, and a
 * member of the group finds it in the book; a deleted one is gone for her.
 */
@RunWith(RobolectricTestRunner.class)
public class SaveSyncJobTest {

    @Rule
    public final StandInServer server = new StandInServer();

    @Test
    public void sharedNoteReachesAGroupMember() throws Exception {
        BookshelfActivity shelf = AppRun.logIn(server.url(), "bob@example.com", "bob-pass");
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
        ReaderActivity alicesReader = ReaderPage.open(AppRun.logInAgain(server.url(), "alice@example.com", "alice-pass"), "b100");
        assertTrue(AppRun.waitFor(() -> ReaderPage.query("SELECT text FROM AnnotationsText WHERE annotationId = ?", id)
                .equals(List.of("Compare with the leaf in figure 2.")), 20000));
        // The app hands the note to the page, which marks it.
        assertTrue(ReaderPage.pageReadsAnnotations(alicesReader).toString().contains(id));
    }

    @Test
    public void deletedNoteIsGoneForAGroupMember() throws Exception {
        BookshelfActivity shelf = AppRun.logIn(server.url(), "bob@example.com", "bob-pass");
        ReaderActivity reader = ReaderPage.open(shelf, "b100");
        assertTrue(AppRun.waitFor(() -> ReaderPage.query("SELECT id FROM Annotations WHERE id = 'a-seed-1'").size() == 1, 20000));

        // Bob opens his shared note and deletes it.
        ReaderPage.tapAnnotation("a-seed-1");
        Intent preview = shadowOf(reader).getNextStartedActivityForResult().intent;
        NoteActivity note = Robolectric.buildActivity(NoteActivity.class, preview).setup().get();
        note.findViewById(R.id.btnDeleteAnnotation).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.waitFor(() -> false, 100);
        shadowOf(reader).receiveResult(preview, shadowOf(note).getResultCode(), shadowOf(note).getResultIntent());
        shadowOf(reader).clickMenuItem(R.id.item_save_sync);
        assertTrue(AppRun.waitFor(() -> ReaderPage.query("SELECT id FROM Annotations WHERE id = 'a-seed-1'").isEmpty(), 20000));

        reader.finish();
        logOut(shelf);
        AppRun.newProcess();
        ReaderPage.open(AppRun.logInAgain(server.url(), "alice@example.com", "alice-pass"), "b100");
        AppRun.waitFor(() -> false, 3000);
        assertEquals(List.of(), ReaderPage.query("SELECT id FROM Annotations WHERE id = 'a-seed-1'"));
    }

    private static void logOut(BookshelfActivity shelf) {
        ShelfActions.chooseFromDrawer(shelf, "Logout");
        AppRun.nextStarted(shelf, 20000);
    }
}
