/*
 * Runs the language round trip by hand. A drawer choice makes the shelf start LanguageSetting for
 * a result, and the test builds that activity from the captured intent. It then picks a list
 * entry, presses apply, and hands the dialog's result back to the shelf through its shadow before
 * resuming it. The request field carries the captured intent from openLanguageDialog to returnTo,
 * so each round must call them in that order. Three rounds switch to Vietnamese, Arabic and
 * English and check the stored code, the action bar title and the layout direction.
 */
package com.tordenex.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ascendlearning.navigate2ereader.R;
import com.taldatra.util.AppUtils;
import com.tordenex.main.AppRun;
import com.tordenex.main.ShelfActions;
import com.tordenex.main.StandInServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The drawer's language entry opens the language dialog; the shelf's texts change at once; Arabic turns it right to left. */
@RunWith(RobolectricTestRunner.class)
public class LanguageJobTest {

    @Rule
    public final StandInServer server = new StandInServer();

    @Test
    public void choosingALanguageChangesTheShelfsTextsAndArabicTurnsItRightToLeft() {
        // The controller is needed to pause and resume the shelf around each dialog.
        ActivityController<BookshelfActivity> shelf = AppRun.logInController(server.url(), "alice@example.com", "alice-pass");

        // Vietnamese keeps the direction, and the texts change without a restart.
        LanguageSetting dialog = openLanguageDialog(shelf, R.string.BOOKSHELF_LANGUAGE_ENGLISH);
        pick(dialog, dialog.getString(R.string.BOOKSHELF_LANGUAGE_VIETNAMESE));
        returnTo(shelf, dialog);
        // English to Vietnamese keeps the left-to-right direction; the stored code changes to
        // "vi".
        assertEquals("vi", AppUtils.getInstance().getLanguageCode(shelf.get()));
        assertEquals("Thư viện của tôi", shelf.get().getActionBar().getTitle().toString());

        dialog = openLanguageDialog(shelf, R.string.BOOKSHELF_LANGUAGE_VIETNAMESE);
        // A dialog built after the switch already shows its own button texts in Vietnamese.
        assertEquals("Hủy", ((TextView) dialog.findViewById(R.id.btn_cancel)).getText().toString());
        pick(dialog, dialog.getString(R.string.BOOKSHELF_LANGUAGE_ARABIC));
        returnTo(shelf, dialog);

        assertEquals("ar", AppUtils.getInstance().getLanguageCode(shelf.get()));
        // The resource configuration's locale follows too, not just the stored code.
        assertEquals("ar", shelf.get().getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals(View.LAYOUT_DIRECTION_RTL, shelf.get().getWindow().getDecorView().getLayoutDirection());
        assertEquals("مكتبتي", shelf.get().getActionBar().getTitle().toString());

        // Back to English: the dialog shows Arabic as the current choice, and the shelf turns left to right.
        dialog = openLanguageDialog(shelf, R.string.BOOKSHELF_LANGUAGE_ARABIC);
        pick(dialog, dialog.getString(R.string.BOOKSHELF_LANGUAGE_ENGLISH));
        returnTo(shelf, dialog);
        assertEquals("en", AppUtils.getInstance().getLanguageCode(shelf.get()));
        assertEquals(View.LAYOUT_DIRECTION_LTR, shelf.get().getWindow().getDecorView().getLayoutDirection());
        assertEquals("My library", shelf.get().getActionBar().getTitle().toString());
    }

    /**
     * Set by openLanguageDialog and read by returnTo; null before the first open.
     */
    private ShadowActivity.IntentForResult request;

    private LanguageSetting openLanguageDialog(ActivityController<BookshelfActivity> shelf, int current) {
        ShelfActions.chooseFromDrawer(shelf.get(), "language");
        request = shadowOf(shelf.get()).getNextStartedActivityForResult();
        AppRun.clearStarted();
        assertEquals(LanguageSetting.class.getName(), request.intent.getComponent().getClassName());
        // The extra carries the label of the current language, the string passed as current.
        assertEquals(shelf.get().getString(current), request.intent.getStringExtra("language"));
        // Paused as if covered by the dialog, to match the resume in returnTo.
        shelf.pause();
        return Robolectric.buildActivity(LanguageSetting.class, request.intent).setup().get();
    }

    /**
     * Clicks every adapter item equal to the label, with position and id both i, then presses
     * apply; if nothing matches, apply is pressed with no choice.
     */
    private static void pick(LanguageSetting dialog, String label) {
        ListView list = dialog.findViewById(R.id.listView_language);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (label.equals(list.getAdapter().getItem(i))) {
                list.performItemClick(null, i, i);
            }
        }
        dialog.findViewById(R.id.btn_apply).performClick();
    }

    private void returnTo(ActivityController<BookshelfActivity> shelf, LanguageSetting dialog) {
        // Passes the dialog's result code and intent back under the intent captured in request.
        shadowOf(shelf.get()).receiveResult(request.intent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
        shelf.resume();
        // The condition never holds, so this only lets 300 ms pass for the shelf to apply the
        // change.
        AppRun.waitFor(() -> false, 300);
    }
}
