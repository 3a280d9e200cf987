package com.tordenex.reader;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.ActionMode;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import app.download2.StoragePaths;

import com.ascendlearning.navigate2ereader.R;
import com.tordenex.bookshelf.BookshelfActivity;
import com.tordenex.bookshelf.model.Group;
import com.tordenex.main.AppRun;
import com.tordenex.reader.annotation.NoteActivity;
import com.tordenex.reader.bridge.ReaderWebBridge;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Opens the reader on a book of the shelf (ReaderRun) and plays the reader page's part: the page is a web
 * page that talks to the app only through the "webViewInterface" bridge (ReaderWebBridge) and
 * is told things through notifyJSObservers calls evaluated in the WebView. Here those calls are
 * read back from the WebView, and the bridge is called as the page calls it.
 */
public final class ReaderPage {

    private ReaderPage() {
    }

    /** Logs in, has the book downloaded and opens the reader on it from the shelf. */
    public static ReaderActivity open(String server, String user, String password, String bookId) throws Exception {
        BookshelfActivity shelf = AppRun.logIn(server, user, password);
        return open(shelf, bookId);
    }

    public static ReaderActivity open(BookshelfActivity shelf, String bookId) throws Exception {
        ReaderRun.download(shelf, "organization", bookId);
        ReaderActivity reader = ReaderRun.open(shelf, bookId);
        AppRun.waitFor(() -> false, 1500);
        return reader;
    }

    /** Selects text and taps an annotation button of the selection menu (e.g. R.id.note_annotation). */
    public static void chooseFromSelectionMenu(ReaderActivity reader, int buttonId) {
        ExtendedWebView web = reader.findViewById(R.id.webView);
        ActionMode mode = web.startActionMode(null);
        View button = mode.getCustomView().findViewById(buttonId);
        button.performClick();
        AppRun.waitFor(() -> false, 100);
    }

    /** The page's answer to "checkSelectionOverlapped": the selection overlaps no annotation. */
    public static void answerSelectionFree() throws Exception {
        ReaderWebBridge.getInstance().performAction(
                new JSONObject().put("actionType", 107).put("stringParams", "{\"isSelectionOverlapped\":false}").toString());
        AppRun.waitFor(() -> false, 100);
    }

    /** The user taps an annotation on the page; the page reports it (performAction 100). */
    public static void tapAnnotation(String id) throws Exception {
        ReaderWebBridge.getInstance().performAction(new JSONObject().put("actionType", 100).put("stringParams",
                new JSONObject().put("launchedFromPage", true).put("annotations", new org.json.JSONArray().put(id))
                        .put("offset", new JSONObject().put("x", 10).put("y", 10)).toString()).toString());
        AppRun.waitFor(() -> false, 100);
    }

    /**
     * The data of the last script the app evaluated in the reader page if that was
     * notifyJSObservers(name, data), else null.
     */
    public static String lastNotified(ReaderActivity reader, String name) {
        String js = shadowOf((android.webkit.WebView) reader.findViewById(R.id.webView)).getLastEvaluatedJavascript();
        String prefix = "javascript:notifyJSObservers('" + name + "', '";
        if (js == null || !js.startsWith(prefix)) {
            return null;
        }
        return org.apache.commons.lang.StringEscapeUtils.unescapeJavaScript(js.substring(prefix.length(), js.length() - 3));
    }

    /**
     * The page's handling of "processAnnotation" for a new annotation: it marks the selection and
     * reports the annotation back with its id, place and time (updateData 104 / 3).
     */
    public static JSONObject pageCreatesAnnotation(ReaderActivity reader) throws Exception {
        JSONObject request = new JSONObject(lastNotified(reader, "processAnnotation"));
        JSONObject annotation = request.getJSONObject("data");
        annotation.put("id", UUID.randomUUID().toString());
        annotation.put("type", request.getString("type"));
        annotation.put("chapterId", "c1").put("topicId", "t1").put("spineId", "p1");
        annotation.put("startRange", 10).put("endRange", 42).put("rangeSpanId", "s1").put("rangyId", 1);
        annotation.put("lastModifiedTime", "Tue Mar 05 2024 10:00:00 Coordinated Universal Time");
        annotation.put("inSession", false).put("isDirty", true);
        ReaderWebBridge.getInstance().updateData(new JSONObject().put("actionType", 104).put("dataType", 3)
                .put("stringParams", annotation.toString()).toString());
        AppRun.waitFor(() -> false, 100);
        return annotation;
    }

    /** The page's handling of "processAnnotation" for an update: it reports the changed annotation (updateData 122 / 3). */
    public static JSONObject pageUpdatesAnnotation(ReaderActivity reader) throws Exception {
        JSONObject request = new JSONObject(lastNotified(reader, "processAnnotation"));
        JSONObject annotation = request.getJSONObject("data");
        ReaderWebBridge.getInstance().updateData(new JSONObject().put("actionType", 122).put("dataType", 3)
                .put("stringParams", annotation.toString()).toString());
        AppRun.waitFor(() -> false, 100);
        return annotation;
    }

    /** Selection menu, note editor, save; the page marks the note and reports it back. */
    public static String createNote(ReaderActivity reader, String text) throws Exception {
        ReaderPage.chooseFromSelectionMenu(reader, R.id.note_annotation);
        ReaderPage.answerSelectionFree();
        Intent editor = shadowOf(reader).getNextStartedActivityForResult().intent;
        ActivityController<NoteActivity> note = Robolectric.buildActivity(NoteActivity.class, editor).setup();
        ((EditText) note.get().findViewById(R.id.note_text)).setText(text);
        note.get().saveButton.performClick();
        String id = ReaderPage.pageCreatesAnnotation(reader).getString("id");
        // The preview is closed.
        note.get().cancelButton.performClick();
        shadowOf(reader).receiveResult(editor, shadowOf(note.get()).getResultCode(), shadowOf(note.get()).getResultIntent());
        note.pause().stop().destroy();
        return id;
    }

    /** In the open groups dialog, ticks the group and saves. */
    public static void shareWithGroup(String groupId) {
        PopupWindow dialog = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = dialog.getContentView().findViewById(R.id.listView_groups);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((Group) adapter.getItem(i)).getId().equals(groupId)) {
                adapter.getView(i, null, list).findViewById(R.id.checkbox).performClick();
            }
        }
        dialog.getContentView().findViewById(R.id.saveGroups).performClick();
    }

    /** Runs a query on the app's database file and returns the first column of each row. */
    public static List<String> query(String sql, String... args) {
        File file = new File(StoragePaths.getInstance().getBasePath(), "OpenPageDatabase.db");
        List<String> out = new ArrayList<>();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery(sql, args)) {
            while (c.moveToNext()) {
                out.add(c.getString(0));
            }
        } finally {
            db.close();
        }
        return out;
    }
}
