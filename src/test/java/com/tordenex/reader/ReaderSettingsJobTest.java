/*
 * Drives the reader's settings popup end to end: after login, download and open, the test moves
 * the font-size seek bar and saves. It then checks two effects. The script the WebView evaluated
 * last must carry the new size, and the book's stored settings, polled through storedFontSize,
 * must come to hold the same value.
 */
package com.tordenex.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.SeekBar;

import com.ascendlearning.navigate2ereader.R;
import com.tordenex.bookshelf.BookshelfActivity;
import com.tordenex.main.AppRun;
import com.tordenex.main.PostingResultReceiver;
import com.tordenex.main.ShelfActions;
import com.tordenex.main.StandInServer;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

/** A font size chosen in the reader settings goes to the page and is kept with the book. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PostingResultReceiver.class)
public class ReaderSettingsJobTest {

    @Rule
    public final StandInServer server = new StandInServer();

    @Test
    public void savedSettingsReachThePageAndTheBook() throws Exception {
        BookshelfActivity shelf = AppRun.logIn(server.url(), "alice@example.com", "alice-pass");
        ShelfActions.download(shelf, "organization", "b100");
        ReaderActivity reader = ReaderRun.open(shelf, "b100");
        WebView web = reader.findViewById(R.id.webView);

        shadowOf(reader).clickMenuItem(R.id.item_setting);
        View settings = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        SeekBar fontSize = settings.findViewById(R.id.fontSizeSeekBar);
        // The seek bar's progress is an offset from this resource minimum, so a progress of 6 is
        // expected to arrive as minFontSize + 6 both in the script and in storage.
        int minFontSize = reader.getResources().getInteger(R.integer.minFontSize);
        fontSize.setProgress(6);
        // setProgress does not end a drag, so this call plays the release of the thumb for the
        // listener, as a user's gesture would.
        shadowOf(fontSize).getOnSeekBarChangeListener().onStopTrackingTouch(fontSize);
        settings.findViewById(R.id.btn_save).performClick();

        String js = shadowOf(web).getLastEvaluatedJavascript();
        assertTrue(js, js.startsWith("javascript:notifyJSObservers('applySettings'"));
        // The settings travel as escaped JSON inside a JavaScript string, so the key shows in the
        // script as fontSize\": followed by the number, e.g. fontSize\":16 when the minimum is 10.
        assertTrue(js, js.contains("fontSize\\\":" + (minFontSize + 6)));

        assertTrue(AppRun.waitFor(() -> storedFontSize() == minFontSize + 6, 10000));
    }

    /** The font size in the book's stored settings (Library.extraParams), or -1. */
    private static int storedFontSize() {
        try {
            JSONObject extra = new JSONObject(ReaderRun.libraryField("b100", "extraParams"));
            // settings is a JSON string nested inside extraParams, hence the second parse.
            return new JSONObject(extra.getString("settings")).getInt("fontSize");
        } catch (Exception e) {
            // Any failure here reads as -1, such as no row yet, a missing key or unparsable text.
            // That value never equals an expected size, so the wait above keeps polling.
            return -1;
        }
    }
}
