package com.tordenex.bookshelf;

import static com.tordenex.main.ShelfActions.ids;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;

import com.ascendlearning.navigate2ereader.R;
import com.tordenex.main.AppRun;
import com.tordenex.main.StandInServer;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** "Redeem access code" on the shelf: a valid code adds its book, a wrong one is refused with a message. */
@RunWith(RobolectricTestRunner.class)
public class RedeemJobTest {

    @Rule
    public final StandInServer server = new StandInServer();

    @Test
    public void aValidCodeAddsItsBookToTheShelf() {
        BookshelfActivity shelf = AppRun.logIn(server.url(), "carol@example.com", "carol-pass");
        assertEquals(List.of("b100"), ids(shelf.getBooksForTab("organization")));

        redeem(shelf, "CHEM-ORG-0001");

        assertTrue(AppRun.waitFor(() -> ids(shelf.getBooksForTab("organization")).contains("b400"), 20000));
    }

    @Test
    public void aWrongCodeIsRefusedWithTheMessageForIt() {
        BookshelfActivity shelf = AppRun.logIn(server.url(), "carol@example.com", "carol-pass");
        ShadowToast.reset();

        redeem(shelf, "NO-SUCH-CODE");

        String invalid = shelf.getString(R.string.SERVICE_ERROR_INAVLID_ACCESS_CODE);
        assertTrue(AppRun.waitFor(() -> invalid.equals(ShadowToast.getTextOfLatestToast()), 20000));
        assertEquals(List.of("b100"), ids(shelf.getBooksForTab("organization")));
    }

    /** Picks "Redeem access code" in the shelf's menu, types the code and presses done. */
    private static void redeem(BookshelfActivity shelf, String code) {
        shelf.onOptionsItemSelected(new RoboMenuItem(R.id.register_code));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(dialog.findViewById(R.id.btn_done).isEnabled());
        ((EditText) dialog.findViewById(R.id.edt_code)).setText(code);
        dialog.findViewById(R.id.btn_done).performClick();
        assertFalse(dialog.isShowing());
    }
}
