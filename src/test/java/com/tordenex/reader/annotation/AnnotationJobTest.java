/*
 * The note flow runs from the reader's selection menu into the note editor, built from the intent
 * the reader starts. Saving there makes the page report the new annotation, whose id then drives
 * the database queries. The checks cover the stored row's type, book and dirty flag, its position
 * in the book, and the note text held in a separate table.
 */
package com.tordenex.reader.annotation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.ascendlearning.navigate2ereader.R;
import com.tordenex.main.AppRun;
import com.tordenex.main.StandInServer;
import com.tordenex.reader.ReaderActivity;
import com.tordenex.reader.ReaderPage;

import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A note made on selected text is stored with its text in the app's database. */
@RunWith(RobolectricTestRunner.class)
public class AnnotationJobTest {

    @Rule
    public final StandInServer server = new StandInServer();

    @Test
    public void noteOnSelectedTextIsStored() throws Exception {
        ReaderActivity reader = ReaderPage.open(server.url(), "alice@example.com", "alice-pass", "b100");

        ReaderPage.chooseFromSelectionMenu(reader, R.id.note_annotation);
        // Before the editor opens, the reader sends checkSelectionOverlapped with an empty
        // argument, and the helper's false result is asserted.
        assertEquals("", ReaderPage.lastNotified(reader, "checkSelectionOverlapped"));
        assertFalse(ReaderPage.pageChecksSelection());

        Intent editor = shadowOf(reader).getNextStartedActivityForResult().intent;
        assertEquals(NoteActivity.class.getName(), editor.getComponent().getClassName());
        NoteActivity note = Robolectric.buildActivity(NoteActivity.class, editor).setup().get();
        ((EditText) note.findViewById(R.id.note_text)).setText("Leaves make sugar.");
        note.saveButton.performClick();

        JSONObject created = ReaderPage.pageCreatesAnnotation(reader);
        String id = created.getString("id");
        // The editor turns into the preview of the stored note.
        assertEquals("Leaves make sugar.", ((TextView) note.findViewById(R.id.txtLabel)).getText().toString());

        // The query matches only a row whose type is note, whose book is b100 and whose dirty flag
        // is 1. A one-element list therefore proves all three at once.
        assertEquals(List.of("note"), ReaderPage.query("SELECT type FROM Annotations WHERE id = ? AND bookId = 'b100' AND dirty = 1", id));
        // Placed where the page marked it: the selected first paragraph of p1, in chapter c1, topic t1.
        assertEquals(List.of("p1 c1 t1 28 66"), ReaderPage.query(
                "SELECT spineId || ' ' || chapterId || ' ' || topicId || ' ' || startRange || ' ' || endRange FROM Annotations WHERE id = ?", id));
        // The note text lives in AnnotationsText, linked to the note by annotationId.
        assertEquals(List.of("Leaves make sugar."), ReaderPage.query("SELECT text FROM AnnotationsText WHERE annotationId = ?", id));
    }
}
