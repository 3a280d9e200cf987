package com.tordenex.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;

import com.ascendlearning.navigate2ereader.R;
import com.tordenex.main.AppRun;
import com.tordenex.main.PostingResultReceiver;
import com.tordenex.main.StandInServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Text-to-speech: the menu starts the page reading aloud, the player follows the page's speech and closes, giving back the reader's bars. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PostingResultReceiver.class, RecordingWebView.class})
public class TextToSpeechJobTest {

    @Rule
    public final StandInServer server = new StandInServer();

    @Test
    public void thePlayerStartsPausesWithTheSpeechAndCloses() throws Exception {
        ReaderActivity reader = ReaderPage.open(server.url(), "alice@example.com", "alice-pass", "b100");
        ReaderPage.pageOpensBook(reader);
        MenuItem tts = ReaderPage.optionsMenu(reader).findItem(R.id.item_tts);
        assertTrue(tts.isVisible());
        reader.onOptionsItemSelected(tts);
        assertTrue(AppRun.waitFor(() -> ReaderPage.notified(reader, "initializettslaunch") != null, 5000));
        View player = reader.findViewById(R.id.ttsPlayer);
        ImageButton playPause = reader.findViewById(R.id.imgBtnTTSPlayPause);
        assertEquals(View.VISIBLE, player.getVisibility());
        assertTrue(AppRun.waitFor(() -> !reader.getActionBar().isShowing(), 5000));
        assertEquals(R.drawable.ic_tts_pause, shadowOf(playPause.getDrawable()).getCreatedFromResId());

        // The page has read the page to its end: the player offers to play again, which asks the page.
        ReaderPage.speechEnds();
        assertEquals(R.drawable.ic_tts_play, shadowOf(playPause.getDrawable()).getCreatedFromResId());
        playPause.performClick();
        assertTrue(AppRun.waitFor(() -> ReaderPage.notified(reader, "ttsaudioplay") != null, 5000));

        reader.findViewById(R.id.imgBtnTTSCancel).performClick();
        assertTrue(AppRun.waitFor(() -> ReaderPage.notified(reader, "ttsaudioclose") != null, 5000));
        assertEquals(View.GONE, player.getVisibility());
        // The reader's bars, hidden while the player played, are back.
        assertTrue(AppRun.waitFor(() -> reader.getActionBar().isShowing(), 5000));
    }
}
