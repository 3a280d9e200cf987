package com.tordenex.reader.feeds;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;

import com.ascendlearning.navigate2ereader.R;
import com.tordenex.main.AppRun;
import com.tordenex.reader.ReaderActivity;
import com.tordenex.reader.ReaderPage;
import com.tordenex.reader.annotation.feeds.AnnotationModel;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;

/** The feeds screen lists the book's annotations, those shared by the group included, newest first. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {FeedsJobTest.PlatformTabHost.class, FeedsJobTest.PlatformTabSpec.class})
public class FeedsJobTest {

    /** Robolectric's TabHost makes no tab views for text tabs; this lets the platform's TabHost run. */
    @Implements(TabHost.class)
    public static class PlatformTabHost extends org.robolectric.shadows.ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class PlatformTabSpec {
    }

    private String server;

    @Before
    public void start() {
        server = AppRun.startServer();
        AppRun.newProcess();
    }

    @After
    public void stopServer() {
        AppRun.stopServer();
    }

    @Test
    public void feedsListTheBookAnnotations() throws Exception {
        ReaderActivity reader = ReaderPage.open(server, "alice@example.com", "alice-pass", "b100");
        String own = ReaderPage.createNote(reader, "Chlorophyll is green.");

        shadowOf(reader).clickMenuItem(R.id.item_feed);
        Intent feedsIntent = shadowOf(reader).getNextStartedActivityForResult().intent;
        FeedsActivity feeds = Robolectric.buildActivity(FeedsActivity.class, feedsIntent).setup().get();
        AppRun.waitFor(() -> false, 1000);

        ListView list = feeds.findViewById(R.id.listview_feeds);
        // Her own note (March) above her teacher's, shared with their group (January).
        assertEquals(List.of(own, "a-seed-1"), ids(list.getAdapter()));
    }

    private static List<String> ids(ListAdapter adapter) {
        List<String> out = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            out.add(item instanceof AnnotationModel ? ((AnnotationModel) item).getId() : String.valueOf(item));
        }
        return out;
    }
}
