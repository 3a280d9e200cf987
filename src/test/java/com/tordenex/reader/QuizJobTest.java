package com.tordenex.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.ExpandableListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.common.net.HttpClient2;
import app.webview.bridge.JsBridge;

import com.ascendlearning.navigate2ereader.R;
import com.tordenex.bookshelf.BookshelfActivity;
import com.tordenex.main.AppRun;
import com.tordenex.main.OpenPageDatabaseHelper;
import com.tordenex.main.PostingResultReceiver;
import com.tordenex.main.ShelfActions;
import com.tordenex.main.StandInServer;
import com.tordenex.main.api.ApiUrls;
import com.tordenex.webview.WebviewActivity;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

/**
 * Quizzes in the reader: attempts reported by the page go to the quiz service, and the
 * remediation plan built from them opens from the reader's menu.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PostingResultReceiver.class)
public class QuizJobTest {

    private static final String QUIZ_SERVICE = ApiUrls.quizUrl;

    @Rule
    public final StandInServer server = new StandInServer();

    @Before
    public void start() {
        // The quiz service has its own host, a constant that no screen sets; the stand-in serves it
        // under <base>/quiz.
        ApiUrls.quizUrl = server.url() + "/quiz";
    }

    @After
    public void restoreQuizService() {
        ApiUrls.quizUrl = QUIZ_SERVICE;
    }

    /**
     * The reader answers the quiz page wrongly; the page reports the attempt, and the app stores it
     * and sends it on to the quiz service.
     */
    @Test
    public void aQuizAttemptFromThePageReachesTheQuizService() throws Exception {
        BookshelfActivity shelf = AppRun.logIn(server.url(), "alice@example.com", "alice-pass");
        ReaderActivity reader = openDownloadedBook(shelf);
        // Nitrogen: not the gas that leaves release.
        assertFalse(ReaderPage.answerQuiz(reader, "q1", 1).getBoolean("success"));

        // Sent and accepted: the stored attempt is gone, and the service plans a revision of its chapter.
        assertTrue(AppRun.waitFor(() -> OpenPageDatabaseHelper.getInstance().getQuizAnalyticsEvents().isEmpty()
                && new HttpClient2().get(ApiUrls.getFetchPspUrl("b100")).contains("\"categoryId\":\"c2\""), 10000));
    }

    /**
     * After a personal assessment with a failed quiz, the reader fetches the remediation plan and
     * its menu lists the sections to revisit; choosing one sends the reader there.
     */
    @Test
    @SuppressWarnings("unchecked")
    public void theRemediationPlanListsSectionsToRevisit() throws Exception {
        BookshelfActivity shelf = AppRun.logIn(server.url(), "alice@example.com", "alice-pass");
        // Elsewhere, Alice took a personal assessment of the book and failed its quiz.
        HttpClient2 http = new HttpClient2();
        http.post(ApiUrls.getPersonalAssessmentUrl("b100"), "{}", null);
        http.post(ApiUrls.getSubmitTestAttemptsUrl("b100"),
                "{\"jsonData\":\"[{\\\"bookId\\\":\\\"b100\\\",\\\"quizId\\\":\\\"quiz-b100-1\\\",\\\"success\\\":false}]\"}", null);
        SwipeRefreshLayout pull = ShelfActions.pullToRefresh(shelf);
        assertTrue(AppRun.waitFor(() -> !pull.isRefreshing(), 20000));

        ReaderActivity reader = openDownloadedBook(shelf);
        // Once the page has opened the book, the app hands it the plan.
        ReaderPage.pageOpensBook(reader);
        assertTrue(AppRun.waitFor(() -> String.valueOf(ReaderPage.lastNotified(reader, "renderPSPRemediations"))
                .contains("\"label\":\"Making sugar from light\""), 5000));
        reader.onOptionsItemSelected(new RoboMenuItem(R.id.item_psp));
        Intent pspIntent = shadowOf(reader).getNextStartedActivity();
        PSPActivity psp = Robolectric.buildActivity(PSPActivity.class, pspIntent).setup().get();
        ExpandableListView list = psp.findViewById(R.id.list_contents);
        // Row 0 is the chapter, row 1 its section.
        assertEquals(1, list.getExpandableListAdapter().getGroupCount());
        HashMap<String, Object> section = (HashMap<String, Object>) list.getChildAt(1).getTag();
        assertEquals("Making sugar from light", section.get("label"));

        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        assertTrue(psp.isFinishing());
        WebView web = reader.findViewById(R.id.webView);
        assertTrue(AppRun.waitFor(() -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript())
                .contains("launchSection"), 5000));
    }

    /**
     * The reader's menu generates a personal assessment of the book's quiz chapters: the page
     * answers with the chapters, and the attempt's page opens. From it the reader goes to a
     * lesson, and the results item opens the same attempt.
     */
    @Test
    public void aPersonalAssessmentOpensItsAttemptAndThenItsResults() throws Exception {
        BookshelfActivity shelf = AppRun.logIn(server.url(), "alice@example.com", "alice-pass");
        ReaderActivity reader = openDownloadedBook(shelf);
        ReaderPage.pageOpensBook(reader);
        Menu menu = ReaderPage.optionsMenu(reader);
        MenuItem generate = menu.findItem(R.id.item_generate_assessment);
        assertTrue(generate.isVisible());
        reader.onOptionsItemSelected(generate);
        ReaderPage.answerGeneratePersonalAssessment(reader);

        Intent launch = AppRun.nextStarted(reader, 10000);
        String url = launch.getStringExtra("url");
        assertTrue(url, url.matches(".*/book/b100/assessment/att-[^/]+/launch\\?config=m0"));
        String attempt = url.split("/assessment/")[1].split("/")[0];
        assertTrue(new HttpClient2().get(url).contains("Assessment " + attempt + " (in progress)"));

        // The assessment page sends the reader to a lesson of the book.
        WebviewActivity page = Robolectric.buildActivity(WebviewActivity.class, launch).setup().get();
        JsBridge pageBridge = (JsBridge) shadowOf((WebView) page.findViewById(R.id.webview_content)).getJavascriptInterface("webViewInterface");
        pageBridge.performAction(148, new JSONObject().put("stringParams",
                new JSONObject().put("attemptId", attempt).put("sectionId", "t3").toString()).toString());
        assertTrue(AppRun.waitFor(() -> String.valueOf(ReaderPage.lastNotified(reader, "quizJumpToLesson")).contains("\"sectionId\":\"t3\""), 5000));

        reader.onOptionsItemSelected(menu.findItem(R.id.item_personal_assessment_results));
        String results = AppRun.nextStarted(reader, 5000).getStringExtra("url");
        assertTrue(results, results.endsWith("/book/b100/assessment/" + attempt + "/launch?config=m1"));
    }

    private static ReaderActivity openDownloadedBook(BookshelfActivity shelf) {
        ShelfActions.download(shelf, "organization", "b100");
        ReaderActivity reader = ReaderRun.open(shelf, "b100");
        AppRun.waitFor(() -> false, 2000);
        return reader;
    }
}
