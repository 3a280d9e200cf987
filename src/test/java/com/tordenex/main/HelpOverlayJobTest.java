/*
 * Checks the help overlays and the flags that record them. After a first login the bookshelf
 * overlay opens by itself, and "got it" records it as shown. The drawer's Help entry opens it
 * again, passing the current tab's book count. The tablet and phone reader overlays are built
 * straight from intents and must set the reader flag only when dismissed with "got it". The flags
 * are read back through AppUtils.
 */
package com.tordenex.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.ascendlearning.navigate2ereader.R;
import com.taldatra.util.AppUtils;
import com.tordenex.bookshelf.BookshelfActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The help overlays: shown once over the bookshelf by itself and again from its Help entry; the reader's, on tablets and phones, remember being dismissed. */
@RunWith(RobolectricTestRunner.class)
public class HelpOverlayJobTest {

    @Rule
    public final StandInServer server = new StandInServer();

    @Test
    public void bookshelfOverlayShowsOnceByItselfAndAgainFromTheDrawer() {
        // logIn returns once the organization tab has books, before the overlay is looked for.
        BookshelfActivity shelf = AppRun.logIn(server.url(), "alice@example.com", "alice-pass");

        // First time on the shelf: the overlay opens by itself; "got it" closes it for good.
        Intent first = AppRun.nextStarted(shelf, 5000);
        assertEquals(UserInstructionOverlay.class.getName(), first.getComponent().getClassName());
        // The extra marks this as the bookshelf's overlay and not the reader's.
        assertTrue(first.getBooleanExtra("bookshelf_overlay_key", false));
        UserInstructionOverlay overlay = Robolectric.buildActivity(UserInstructionOverlay.class, first).setup().get();
        overlay.findViewById(R.id.btn_gotit).performClick();
        assertTrue(overlay.isFinishing());
        // The shown flag is what keeps the overlay from opening by itself again.
        assertTrue(AppUtils.isHelpOverlayShown(shelf));

        ShelfActions.chooseFromDrawer(shelf, "Help Overlay");
        Intent again = AppRun.nextStarted(shelf, 5000);
        assertEquals(UserInstructionOverlay.class.getName(), again.getComponent().getClassName());
        // The count passed equals the books in the tab selected now; -1 would mean the extra is
        // missing.
        assertEquals(shelf.getBooksForTab(shelf.getSelectedTab()).size(), again.getIntExtra("books_count", -1));
        // Built only to check that the overlay sets up with this intent.
        Robolectric.buildActivity(UserInstructionOverlay.class, again).setup();
    }

    /**
     * The sw600dp qualifier runs the test in a tablet-sized configuration.
     */
    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletReaderOverlayIsMarkedShownWhenDismissed() {
        // Started directly, with no reader, with bookshelf_overlay_key false so the reader version
        // is shown.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserInstructionOverlay.class)
                .putExtra("bookshelf_overlay_key", false).putExtra("showGPA", true).putExtra("showPAResult", true);
        UserInstructionOverlay overlay = Robolectric.buildActivity(UserInstructionOverlay.class, intent).setup().get();
        overlay.findViewById(R.id.btn_gotit).performClick();
        assertTrue(overlay.isFinishing());
        assertTrue(AppUtils.isReaderOverlayShown(overlay));
        // The reader flag is kept apart from the bookshelf one, which stays unset.
        assertFalse(AppUtils.isHelpOverlayShown(overlay));
    }

    @Test
    public void phoneReaderOverlayIsMarkedShownWhenDismissed() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SmartPhoneUserReaderInstructionOverlay.class)
                .putExtra("showGlossary", false).putExtra("showGPA", true).putExtra("showPAResult", false);
        SmartPhoneUserReaderInstructionOverlay overlay =
                Robolectric.buildActivity(SmartPhoneUserReaderInstructionOverlay.class, intent).setup().get();
        // Not yet set before dismissal, so setting it below comes from "got it".
        assertFalse(AppUtils.isReaderOverlayShown(overlay));
        overlay.onBackPressed();
        // Back does not close this overlay; only "got it" does.
        assertFalse(overlay.isFinishing());
        overlay.findViewById(R.id.btn_gotit).performClick();
        assertTrue(overlay.isFinishing());
        assertTrue(AppUtils.isReaderOverlayShown(overlay));
    }
}
