package com.tordenex.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ascendlearning.navigate2ereader.R;
import com.tordenex.main.AppRun;
import com.tordenex.main.PostingResultReceiver;
import com.tordenex.main.StandInServer;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The page's page list: the counter shows the page, and the page-number dialog and the slider go to a page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PostingResultReceiver.class)
public class PageNumberJobTest {

    @Rule
    public final StandInServer server = new StandInServer();

    @Test
    public void theDialogAndTheSliderGoToAPageWhichTheCounterShows() throws Exception {
        ReaderActivity reader = ReaderPage.open(server.url(), "alice@example.com", "alice-pass", "b100");
        ReaderPage.pageOpensBook(reader);
        // Index 0 is reported, so the counter must read "1": the counter shows the index plus one.
        ReaderPage.pageShown(0);
        TextView counter = reader.findViewById(R.id.txtPagesCount);
        assertTrue(AppRun.waitFor(() -> counter.getVisibility() == View.VISIBLE && counter.getText().toString().equals("1"), 5000));

        // The page-number button opens the dialog; page 3 is the third spine item.
        reader.findViewById(R.id.img_reader_context_menu).performClick();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edt_page_number)).setText("3");
        dialog.findViewById(R.id.btn_done).performClick();
        // lastNotified returns null until the last evaluated script is a jumpToPage notification,
        // so this waits for the dialog's jump to arrive.
        assertTrue(AppRun.waitFor(() -> ReaderPage.lastNotified(reader, "jumpToPage") != null, 5000));
        // Page "3" is the third entry of the page list, and its link is the href of the third
        // spine item.
        assertEquals("pages/p3.xhtml", new JSONObject(ReaderPage.lastNotified(reader, "jumpToPage")).getString("link"));
        // The app only asks for the jump, so the test reports index 2 as the page would; the
        // counter should then read 3.
        ReaderPage.pageShown(2);
        assertTrue(AppRun.waitFor(() -> counter.getText().toString().equals("3"), 5000));

        // The slider, dragged to its second stop.
        SeekBar slider = reader.findViewById(R.id.seekBarPages);
        // The listener is called directly with fromUser true; progress 1 is the second stop, which
        // is page 2.
        shadowOf(slider).getOnSeekBarChangeListener().onProgressChanged(slider, 1, true);
        // String.valueOf turns a null result into "null" so the check cannot throw, and matching
        // "p2.xhtml" tells this jump apart from the earlier one to p3.
        assertTrue(AppRun.waitFor(() -> String.valueOf(ReaderPage.lastNotified(reader, "jumpToPage")).contains("p2.xhtml"), 5000));
        assertEquals("pages/p2.xhtml", new JSONObject(ReaderPage.lastNotified(reader, "jumpToPage")).getString("link"));
    }
}
