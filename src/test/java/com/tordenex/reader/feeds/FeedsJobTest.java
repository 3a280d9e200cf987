/*
 * Checks that the feeds screen lists a book's annotations and that its type filter narrows the
 * list. The test makes a highlight in the reader, opens the feeds screen from the reader's menu
 * and checks the rows and the group-share count. It then opens the filter screen, ticks the note
 * type and applies it. Each screen is built by the test from the intent the previous one started,
 * and list contents are compared through ids(). Both assertions on the list wait up to ten
 * seconds, because the rows appear after loading.
 */
package com.tordenex.reader.feeds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ascendlearning.navigate2ereader.R;
import com.tordenex.main.AppRun;
import com.tordenex.main.PlatformTabHost;
import com.tordenex.main.StandInServer;
import com.tordenex.reader.ReaderActivity;
import com.tordenex.reader.ReaderPage;
import com.tordenex.reader.annotation.feeds.AnnotationModel;
import com.tordenex.reader.feeds.Filter.AnnotationFilterFragment;
import com.tordenex.reader.feeds.Filter.FeedsFilterActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The feeds screen lists the book's annotations, those shared by the group included, newest first,
 * and its filters narrow the list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PlatformTabHost.class, PlatformTabHost.PlatformTabSpec.class})
public class FeedsJobTest {

    // The server rule supplies the URL that ReaderPage.open logs in against for book b100.
    @Rule
    public final StandInServer server = new StandInServer();

    @Test
    public void feedsListTheBookAnnotationsAndFilterThem() throws Exception {
        ReaderActivity reader = ReaderPage.open(server.url(), "alice@example.com", "alice-pass", "b100");
        ReaderPage.chooseFromSelectionMenu(reader, R.id.highlight_annotation);
        // Picks the first colour button in the latest popup window, which finishes the highlight
        // command started from the selection menu.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btnColor1).performClick();
        ReaderPage.pageChecksSelection();
        // The page's create report is parsed as JSON, and its id is what the feeds list must show
        // first.
        String own = ReaderPage.pageCreatesAnnotation(reader).getString("id");

        shadowOf(reader).clickMenuItem(R.id.item_feed);
        // Robolectric only records activities started for a result, so the test takes the intent
        // and builds FeedsActivity from it itself.
        Intent feedsIntent = shadowOf(reader).getNextStartedActivityForResult().intent;
        FeedsActivity feeds = Robolectric.buildActivity(FeedsActivity.class, feedsIntent).setup().get();
        ListView list = feeds.findViewById(R.id.listview_feeds);
        // Her own highlight (made now) above her teacher's note shared with their group (January 2024).
        assertTrue(AppRun.waitFor(() -> ids(list.getAdapter()).equals(List.of(own, "a-seed-1")), 10000));
        // The note's row counts the group it is shared with besides its owner's own.
        TextView shares = list.getAdapter().getView(1, null, list).findViewById(R.id.txt_groups_count);
        // The expected text is the count, one space, then the COMMON_GROUP string, so "1 " plus
        // that resource for a single shared group.
        assertEquals("1 " + feeds.getString(R.string.COMMON_GROUP), shares.getText().toString());

        // No filter is applied yet, so no filter badge shows.
        for (int badge : new int[] {R.id.chapter_topic_selector, R.id.annotation_selector, R.id.group_selector}) {
            // Each of the three badges must be GONE, not merely INVISIBLE.
            assertEquals(View.GONE, feeds.findViewById(badge).getVisibility());
        }

        // Filters: only notes.
        feeds.findViewById(R.id.txt_filters).performClick();
        // The filter screen is started without a result, so it is read with getNextStartedActivity
        // rather than the for-result variant.
        Intent filtersIntent = shadowOf(feeds).getNextStartedActivity();
        FeedsFilterActivity filters = Robolectric.buildActivity(FeedsFilterActivity.class, filtersIntent).setup().get();
        // The condition never holds, so this only waits out its 200 ms before the fragments are
        // searched.
        AppRun.waitFor(() -> false, 200);
        ListView types = null;
        for (Fragment page : filters.getSupportFragmentManager().getFragments()) {
            if (page instanceof AnnotationFilterFragment) {
                types = page.getView().findViewById(R.id.listAnnotation);
            }
        }
        for (int i = 0; i < types.getAdapter().getCount(); i++) {
            // Adapter items are compared as strings, so only the row whose item equals "note" gets
            // its checkbox clicked.
            if (types.getAdapter().getItem(i).equals("note")) {
                types.getAdapter().getView(i, null, types).findViewById(R.id.chkboxFeedsContent).performClick();
            }
        }
        filters.findViewById(R.id.btnApplyFilter).performClick();
        // After the filter, only the note remains and the new highlight drops out.
        assertTrue(AppRun.waitFor(() -> ids(list.getAdapter()).equals(List.of("a-seed-1")), 10000));
    }

    // Turns adapter rows into ids: an AnnotationModel gives getId(), any other item gives
    // String.valueOf, and a null adapter gives an empty list, so waitFor can poll before the list
    // is set.
    private static List<String> ids(ListAdapter adapter) {
        List<String> out = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            out.add(item instanceof AnnotationModel ? ((AnnotationModel) item).getId() : String.valueOf(item));
        }
        return out;
    }
}
