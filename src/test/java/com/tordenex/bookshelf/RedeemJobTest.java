package com.tordenex.bookshelf;

import static com.tordenex.main.ShelfActions.ids;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import com.ascendlearning.navigate2ereader.R;
import com.taldatra.util.AppUtils;
import com.tordenex.groups.MyGroupsActivity;
import com.tordenex.main.AppRun;
import com.tordenex.main.PlatformTabHost;
import com.tordenex.main.StandInServer;
import com.tordenex.overview.ActivityOverview;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * "Redeem access code" on the shelf: a valid code adds its book, a wrong one is refused with a
 * message; a redeem link opens the redeem screen of its book.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PlatformTabHost.class, PlatformTabHost.PlatformTabSpec.class})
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

    /**
     * A redeem link names a book not on the shelf: its overview opens as the redeem screen, whose
     * button takes the code; the redeemed book's groups open.
     */
    @Test
    public void aRedeemLinkOpensTheRedeemScreenOfItsBook() {
        // Carol has seen the bookshelf's help overlay before.
        AppUtils.setOverlayShown(RuntimeEnvironment.getApplication(), true);
        ActivityController<BookshelfActivity> shelf = AppRun.logInController(server.url(), "carol@example.com", "carol-pass");
        AppRun.openLink("ereader://open?#redeemScreen/bookId/b400");
        shelf.pause().resume();

        Intent next = AppRun.nextStarted(shelf.get(), 20000);
        assertEquals(ActivityOverview.class.getName(), next.getComponent().getClassName());
        assertEquals("b400", next.getStringExtra("key"));
        Robolectric.buildActivity(ActivityOverview.class, next).setup().get().onReadClicked();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edt_code)).setText("CHEM-ORG-0001");
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_done).performClick();

        next = AppRun.nextStarted(shelf.get(), 20000);
        assertEquals(MyGroupsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(shelf.get().getString(R.string.MYGROUP_REDEEM_SUCCESSFULL_MESSAGE), ShadowToast.getTextOfLatestToast());
        // The link names no group, so the book's groups open as usual, with none to join.
        assertFalse(next.hasExtra("groupId"));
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
