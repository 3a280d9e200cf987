package com.tordenex.reader;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.ActionMode;
import android.view.Menu;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import app.download2.StoragePaths;

import com.ascendlearning.navigate2ereader.R;
import com.tordenex.bookshelf.BookshelfActivity;
import com.tordenex.bookshelf.model.Book;
import com.tordenex.bookshelf.model.Group;
import com.tordenex.main.AppRun;
import com.tordenex.main.OpenPageDatabaseHelper;
import com.tordenex.main.mediator.OpenPageFacade;
import com.tordenex.reader.annotation.NoteActivity;
import com.tordenex.reader.annotation.feeds.AnnotationModel;
import com.tordenex.reader.annotation.feeds.FeedAnnotationController;
import com.tordenex.reader.bridge.ReaderWebBridge;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;

/**
 * Opens the reader on a book of the shelf (ReaderRun) and plays the reader page's part: the page is a web
 * page that talks to the app only through the "webViewInterface" bridge (ReaderWebBridge) and
 * is told things through notifyJSObservers calls evaluated in the WebView. Here those calls are
 * read back from the WebView, and the bridge is called as the page calls it (src/main/assets/web/reader.html):
 * the same action codes and the same data, worked out from the book's files as the page works them out.
 */
public final class ReaderPage {

    /** The open book, the spine item the page shows, the user's selection on it and the annotations the page marked. */
    private static Book book;
    private static String shown;
    private static JSONObject selection;
    private static final Map<String, JSONObject> marked = new HashMap<>();

    private ReaderPage() {
    }

    /** Logs in, has the book downloaded and opens the reader on it from the shelf. */
    public static ReaderActivity open(String server, String user, String password, String bookId) throws Exception {
        BookshelfActivity shelf = AppRun.logIn(server, user, password);
        return open(shelf, bookId);
    }

    public static ReaderActivity open(BookshelfActivity shelf, String bookId) throws Exception {
        book = ReaderRun.download(shelf, "organization", bookId);
        ReaderActivity reader = ReaderRun.open(shelf, bookId);
        marked.clear();
        // The page asks for the start position (getData 7) and shows its spine item, else the first.
        ReaderWebBridge.getInstance().getData(new JSONObject().put("dataType", 7).put("id", "3").toString());
        String start = shadowOf((android.webkit.WebView) reader.findViewById(R.id.webView)).getLastEvaluatedJavascript();
        start = org.apache.commons.lang.StringEscapeUtils.unescapeJavaScript(start.substring(start.indexOf(", '") + 3, start.length() - 3));
        shown = start.startsWith("{") && spineHref(new JSONObject(start).optString("spineId")) != null
                ? new JSONObject(start).getString("spineId") : spine().get(0);
        AppRun.waitFor(() -> false, 1500);
        return reader;
    }

    /** The reader's options menu as the platform builds and prepares it before showing it. */
    public static Menu optionsMenu(ReaderActivity reader) {
        Menu menu = new RoboMenu(reader);
        reader.onCreateOptionsMenu(menu);
        reader.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** Selects the first paragraph of the page shown and taps an annotation button of the selection menu (e.g. R.id.note_annotation). */
    public static void chooseFromSelectionMenu(ReaderActivity reader, int buttonId) throws Exception {
        org.w3c.dom.Document page = xml(spineHref(shown));
        String text = page.getElementsByTagName("body").item(0).getTextContent();
        String chosen = page.getElementsByTagName("p").item(0).getTextContent();
        int start = text.indexOf(chosen);
        selection = new JSONObject().put("startRange", start).put("endRange", start + chosen.length()).put("selectedText", chosen);
        ExtendedWebView web = reader.findViewById(R.id.webView);
        ActionMode mode = web.startActionMode(null);
        View button = mode.getCustomView().findViewById(buttonId);
        button.performClick();
        AppRun.waitFor(() -> false, 100);
    }

    /** The page's answer to "checkSelectionOverlapped": whether the selection overlaps an annotation of the page (performAction 107). */
    public static boolean pageChecksSelection() throws Exception {
        boolean overlapped = false;
        for (AnnotationModel a : annotations().getAnnotations()) {
            overlapped |= !Boolean.TRUE.equals(a.isDeleted()) && shown.equals(a.getSpineId())
                    && a.getStartRange() < selection.getInt("endRange") && selection.getInt("startRange") < a.getEndRange();
        }
        ReaderWebBridge.getInstance().performAction(new JSONObject().put("actionType", 107)
                .put("stringParams", new JSONObject().put("isSelectionOverlapped", overlapped).toString()).toString());
        AppRun.waitFor(() -> false, 100);
        return overlapped;
    }

    /** The user taps an annotation on the page; the page reports it (performAction 100). */
    public static void tapAnnotation(String id) throws Exception {
        ReaderWebBridge.getInstance().performAction(new JSONObject().put("actionType", 100).put("stringParams",
                new JSONObject().put("launchedFromPage", true).put("annotations", new org.json.JSONArray().put(id))
                        .put("offset", new JSONObject().put("x", 10).put("y", 10)).toString()).toString());
        AppRun.waitFor(() -> false, 100);
    }

    /**
     * The data of the last script the app evaluated in the reader page if that was
     * notifyJSObservers(name, data), else null.
     */
    public static String lastNotified(ReaderActivity reader, String name) {
        String js = shadowOf((android.webkit.WebView) reader.findViewById(R.id.webView)).getLastEvaluatedJavascript();
        String prefix = "javascript:notifyJSObservers('" + name + "', '";
        if (js == null || !js.startsWith(prefix)) {
            return null;
        }
        return org.apache.commons.lang.StringEscapeUtils.unescapeJavaScript(js.substring(prefix.length(), js.length() - 3));
    }

    /**
     * The data of the last notifyJSObservers(name, data) the app evaluated in the reader page, among
     * all its scripts (the test runs with RecordingWebView), else null.
     */
    public static String notified(ReaderActivity reader, String name) {
        List<String> scripts = ((RecordingWebView) Shadow.extract(reader.findViewById(R.id.webView))).evaluated;
        String prefix = "javascript:notifyJSObservers('" + name + "', '";
        for (int i = scripts.size() - 1; i >= 0; i--) {
            if (scripts.get(i).startsWith(prefix)) {
                return org.apache.commons.lang.StringEscapeUtils.unescapeJavaScript(
                        scripts.get(i).substring(prefix.length(), scripts.get(i).length() - 3));
            }
        }
        return null;
    }

    /**
     * The page's handling of "processAnnotation" for a new annotation: it marks the selection and
     * reports the annotation with a new id, its place (spine item shown, chapter and topic from the
     * TOC, the selection's offsets and text) and time (updateData 104 / 3).
     */
    public static JSONObject pageCreatesAnnotation(ReaderActivity reader) throws Exception {
        return processAnnotation(reader, "create");
    }

    /**
     * The page's handling of "processAnnotation" for an update or a re-tag: it takes the changes into
     * its full copy of the annotation (the one it marked, else the one the app handed it), a re-tag
     * also the place of the selection, and reports it (updateData 122 / 3).
     */
    public static JSONObject pageUpdatesAnnotation(ReaderActivity reader) throws Exception {
        return processAnnotation(reader, new JSONObject(lastNotified(reader, "processAnnotation")).getString("action"));
    }

    private static JSONObject processAnnotation(ReaderActivity reader, String action) throws Exception {
        JSONObject request = new JSONObject(lastNotified(reader, "processAnnotation"));
        if (!request.getString("action").equals(action)) {
            throw new AssertionError("processAnnotation " + request);
        }
        JSONObject data = request.optJSONObject("data") != null ? request.getJSONObject("data") : new JSONObject();
        AnnotationModel handed = annotations().findAnnotation(data.optString("id"));
        JSONObject annotation = marked.containsKey(data.optString("id")) ? marked.get(data.optString("id"))
                : handed != null ? handed.toJson() : data;
        if (action.equals("create")) {
            annotation = new JSONObject().put("id", "a-" + Long.toString(System.currentTimeMillis(), 36) + Long.toString((long) (Math.random() * 2176782336L), 36))
                    .put("type", request.getString("type")).put("inSession", false).put("isDirty", true);
        }
        for (Iterator<String> keys = data.keys(); keys.hasNext();) {
            String key = keys.next();
            if (!key.equals("id")) {
                annotation.put(key, data.get(key));
            }
        }
        if (!action.equals("update")) {
            placeInToc(annotation.put("spineId", shown));
            annotation.put("startRange", selection.getInt("startRange")).put("endRange", selection.getInt("endRange"))
                    .put("selectedText", selection.getString("selectedText"));
        }
        SimpleDateFormat utc = new SimpleDateFormat("EEE MMM dd yyyy HH:mm:ss", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        annotation.put("lastModifiedTime", utc.format(new Date()) + " Coordinated Universal Time");
        marked.put(annotation.getString("id"), annotation);
        ReaderWebBridge.getInstance().updateData(new JSONObject().put("actionType", action.equals("create") ? 104 : 122).put("dataType", 3)
                .put("stringParams", annotation.toString()).toString());
        AppRun.waitFor(() -> false, 100);
        return annotation;
    }

    /** The page no longer finds the annotation's text on its spine item and reports it without a place (updateData 122 / 3, range -1). */
    public static void pageFindsNoPlaceFor(String id) throws Exception {
        JSONObject annotation = marked.containsKey(id) ? marked.get(id) : annotations().findAnnotation(id).toJson();
        annotation.put("startRange", -1).put("endRange", -1);
        ReaderWebBridge.getInstance().updateData(new JSONObject().put("actionType", 122).put("dataType", 3)
                .put("stringParams", annotation.toString()).toString());
        AppRun.waitFor(() -> false, 100);
    }

    /** The page's answer to "deleteBookmark": updateData 105 / 4 with the bookmark's id. */
    public static void pageDeletesBookmark(ReaderActivity reader) throws Exception {
        ReaderWebBridge.getInstance().updateData(new JSONObject().put("actionType", 105).put("dataType", 4)
                .put("stringParams", new JSONObject().put("bookmarkId", lastNotified(reader, "deleteBookmark")).toString()).toString());
        AppRun.waitFor(() -> false, 100);
    }

    /** The page's handling of "moveToSearchNative": it shows the result's spine item and reports the position there (updateData 122 / 17). */
    public static void pageMovesToSearchResult(ReaderActivity reader) throws Exception {
        pageShows(reader, new JSONObject(lastNotified(reader, "moveToSearchNative")).getString("spineId"), 0);
    }

    /**
     * The page's handling of "moveToBookmarkNative" with a bookmark's id: it finds the bookmark among
     * those the app handed it and it reported (the app's stored ones), shows its spine item at its
     * position and reports the position there (updateData 122 / 17) and the page shown (updateProperties 6).
     */
    public static void pageOpensBookmark(ReaderActivity reader) throws Exception {
        String id = lastNotified(reader, "moveToBookmarkNative");
        JSONArray bookmarks = OpenPageDatabaseHelper.getInstance().getBookmarks(details().getString("id")).getJSONArray("bookmarksData");
        for (int i = 0; i < bookmarks.length(); i++) {
            if (bookmarks.getJSONObject(i).getString("id").equals(id)) {
                pageShows(reader, bookmarks.getJSONObject(i).getString("spineId"), bookmarks.getJSONObject(i).optInt("positionPercent"));
                return;
            }
        }
        throw new AssertionError("no bookmark " + id);
    }

    /** The page shows the spine item at a position: it reports the position (updateData 122 / 17) and the page shown (updateProperties 6). */
    private static void pageShows(ReaderActivity reader, String spineId, int percent) throws Exception {
        shown = spineId;
        ReaderWebBridge.getInstance().updateData(new JSONObject().put("actionType", 122).put("dataType", 17).put("stringParams",
                new JSONObject().put("spineId", shown).put("positionPercent", percent).put("timestamp", System.currentTimeMillis()).toString()).toString());
        pageShown(new ArrayList<>(spineHrefs(reader).keySet()).indexOf(spineId));
    }

    /**
     * The user taps a link of the text on the page shown, found by its text: over annotations the page
     * lists them with the glossary term or link beside them (performAction 100); else it opens a link out
     * of the book in the app (performAction 115), follows one into the book (goTo), or shows the glossary
     * at the term itself (nothing sent).
     */
    public static void tapLink(ReaderActivity reader, String text) throws Exception {
        org.w3c.dom.Document page = xml(spineHref(shown));
        org.w3c.dom.NodeList links = page.getElementsByTagName("a");
        org.w3c.dom.Element link = null;
        for (int i = 0; i < links.getLength(); i++) {
            link = text.equals(links.item(i).getTextContent()) ? (org.w3c.dom.Element) links.item(i) : link;
        }
        // The annotations marked on the link's first character, by offsets in the text of the body.
        int start = 0;
        org.w3c.dom.traversal.TreeWalker walker = ((org.w3c.dom.traversal.DocumentTraversal) page).createTreeWalker(
                page.getElementsByTagName("body").item(0), org.w3c.dom.traversal.NodeFilter.SHOW_TEXT, null, true);
        for (org.w3c.dom.Node node = walker.nextNode(); node.getParentNode() != link; node = walker.nextNode()) {
            start += node.getNodeValue().length();
        }
        JSONArray ids = new JSONArray();
        for (AnnotationModel a : annotations().getAnnotations()) {
            if (!Boolean.TRUE.equals(a.isDeleted()) && shown.equals(a.getSpineId()) && a.getStartRange() <= start && start < a.getEndRange()) {
                ids.put(a.getId());
            }
        }
        String href = java.net.URI.create(spineHref(shown)).resolve(link.getAttribute("href")).toString();
        String path = href.split("#")[0];
        String reached = null;
        for (String id : spine()) {
            reached = path.equals(spineHref(id)) ? id : reached;
        }
        org.w3c.dom.NodeList items = packageElements("item");
        boolean term = false;
        for (int i = 0; i < items.getLength(); i++) {
            org.w3c.dom.Element item = (org.w3c.dom.Element) items.item(i);
            term |= item.getAttribute("properties").contains("glossary") && path.equals(item.getAttribute("href"));
        }
        if (ids.length() > 0) {
            ids.put((term ? new JSONObject().put("type", "glossary").put("glossaryId", href.substring(href.indexOf('#') + 1))
                    .put("glossaryLabel", text).put("x", 10).put("y", 10)
                    : new JSONObject().put("type", "link").put("linkLabel", text).put("link", href)).toString());
            performAction(100, new JSONObject().put("annotations", ids).put("offset", new JSONObject().put("x", 10).put("y", 10))
                    .put("launchedFromPage", true));
        } else if (href.matches("(?i)(https?|mailto):.*")) {
            performAction(115, new JSONObject().put("url", href));
        } else if (reached != null) {
            goTo(reader, reached);
        }
    }

    /**
     * The page goes to a spine item of the book by a link: it puts the place left (replacing the top) and
     * the place reached into the app's back history (performAction 131) and shows the spine item there.
     */
    private static void goTo(ReaderActivity reader, String spineId) throws Exception {
        history(new JSONObject().put("spineId", shown).put("anchor", "pos_0").put("isReplacing", true));
        history(new JSONObject().put("spineId", spineId).put("anchor", "pos_0").put("isReplacing", false));
        pageShows(reader, spineId, 0);
    }

    /**
     * The page's handling of "processAnnotation" for "preview", a hyperlink annotation followed: one into
     * the book goes to its spine item (a plain id or JSON holding spineId) as a link goes, one into another
     * book goes back to the app (performAction 116).
     */
    public static void pageFollowsHyperlink(ReaderActivity reader) throws Exception {
        JSONObject request = new JSONObject(lastNotified(reader, "processAnnotation"));
        if (!request.getString("action").equals("preview")) {
            throw new AssertionError("processAnnotation " + request);
        }
        JSONObject link = request.getJSONObject("data");
        String spineId = link.optString("linkedSpineId");
        if (!link.optString("linkedBookId").equals(details().getString("id"))) {
            performAction(116, link);
        } else {
            goTo(reader, spineId.startsWith("{") ? new JSONObject(spineId).getString("spineId") : spineId);
        }
    }

    /**
     * The user taps plain text: the page asks the app to hide its bars, or to show them when the app last
     * told it they are hidden ("nativeBarsStatus"; performAction 106).
     */
    public static void tapText(ReaderActivity reader) throws Exception {
        String bars = notified(reader, "nativeBarsStatus");
        performAction(106, new JSONObject().put("visibility", bars != null && !new JSONObject(bars).optBoolean("isShowing", true)));
    }

    private static void history(JSONObject place) throws Exception {
        ReaderWebBridge.getInstance().performAction(new JSONObject().put("actionType", 131).put("stringParams", place.toString()).toString());
    }

    /** The annotations the app hands the page when it asks for them at its start (getData 8), which the page marks. */
    public static JSONArray pageReadsAnnotations(ReaderActivity reader) throws Exception {
        return new JSONObject(getData(reader, 8, "1")).optJSONArray("annotations");
    }

    /** The app's answer to the page's getData(dataType) under the page's callback id, as handleGetDataCallBack gets it. */
    private static String getData(ReaderActivity reader, int dataType, String id) throws Exception {
        android.webkit.WebView web = reader.findViewById(R.id.webView);
        String prefix = "javascript:handleGetDataCallBack('" + id + "', '";
        ReaderWebBridge.getInstance().getData(new JSONObject().put("dataType", dataType).put("id", id).toString());
        AppRun.waitFor(() -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).startsWith(prefix), 10000);
        String js = shadowOf(web).getLastEvaluatedJavascript();
        return org.apache.commons.lang.StringEscapeUtils.unescapeJavaScript(js.substring(prefix.length(), js.length() - 3));
    }

    private static FeedAnnotationController annotations() {
        return (FeedAnnotationController) OpenPageFacade.getInstance().O3("ANNOTATION_PROXY");
    }

    /** The chapter and topic of the TOC (TOCData.json) that hold the spine item, as the page's placeInToc finds them. */
    private static void placeInToc(JSONObject mark) throws Exception {
        JSONArray toc = new JSONArray(bookFile("TOCData.json"));
        mark.put("chapterId", "").put("topicId", "");
        for (int i = 0; i < toc.length(); i++) {
            JSONArray topics = toc.getJSONObject(i).optJSONArray("topics");
            for (int t = 0; topics != null && t < topics.length(); t++) {
                if (String.valueOf(topics.getJSONObject(t).optJSONArray("spines")).contains("\"" + mark.getString("spineId") + "\"")) {
                    mark.put("chapterId", toc.getJSONObject(i).getString("id")).put("topicId", topics.getJSONObject(t).getString("id"));
                }
            }
            if (mark.getString("chapterId").isEmpty() && String.valueOf(toc.getJSONObject(i).optJSONArray("spines")).contains("\"" + mark.getString("spineId") + "\"")) {
                mark.put("chapterId", toc.getJSONObject(i).getString("id"));
            }
        }
    }

    /** The spine item ids of the book's package, in order. */
    private static List<String> spine() throws Exception {
        List<String> ids = new ArrayList<>();
        org.w3c.dom.NodeList refs = packageElements("itemref");
        for (int i = 0; i < refs.getLength(); i++) {
            ids.add(((org.w3c.dom.Element) refs.item(i)).getAttribute("idref"));
        }
        return ids;
    }

    /** The href of a spine item in the package's manifest, or null. */
    private static String spineHref(String id) throws Exception {
        org.w3c.dom.NodeList items = packageElements("item");
        for (int i = 0; i < items.getLength(); i++) {
            if (((org.w3c.dom.Element) items.item(i)).getAttribute("id").equals(id)) {
                return ((org.w3c.dom.Element) items.item(i)).getAttribute("href");
            }
        }
        return null;
    }

    /** The elements of the book's package document with this tag name (item, itemref). */
    private static org.w3c.dom.NodeList packageElements(String tag) throws Exception {
        return xml(book.getPackageDocPath().substring(book.getPackageDocPath().lastIndexOf('/') + 1)).getElementsByTagName(tag);
    }

    private static org.w3c.dom.Document xml(String name) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(bookFile(name).getBytes(StandardCharsets.UTF_8)));
    }

    /** A file of the downloaded book, by its path beside the package document. */
    private static String bookFile(String name) throws Exception {
        String opf = book.getPackageDocPath().replaceFirst("^/", "");
        try (ZipFile zip = new ZipFile(StoragePaths.getInstance().getBookPath(book.getIsbn()))) {
            return new String(zip.getInputStream(zip.getEntry(opf.substring(0, opf.lastIndexOf('/') + 1) + name)).readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Selection menu, note editor, save; the page marks the note and reports it back. */
    public static String createNote(ReaderActivity reader, String text) throws Exception {
        ReaderPage.chooseFromSelectionMenu(reader, R.id.note_annotation);
        ReaderPage.pageChecksSelection();
        Intent editor = shadowOf(reader).getNextStartedActivityForResult().intent;
        ActivityController<NoteActivity> note = Robolectric.buildActivity(NoteActivity.class, editor).setup();
        ((EditText) note.get().findViewById(R.id.note_text)).setText(text);
        note.get().saveButton.performClick();
        String id = ReaderPage.pageCreatesAnnotation(reader).getString("id");
        // The preview is closed.
        note.get().cancelButton.performClick();
        shadowOf(reader).receiveResult(editor, shadowOf(note.get()).getResultCode(), shadowOf(note.get()).getResultIntent());
        note.pause().stop().destroy();
        return id;
    }

    /** In the open groups dialog, ticks the group and saves. */
    public static void shareWithGroup(String groupId) {
        PopupWindow dialog = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = dialog.getContentView().findViewById(R.id.listView_groups);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((Group) adapter.getItem(i)).getId().equals(groupId)) {
                adapter.getView(i, null, list).findViewById(R.id.checkbox).performClick();
            }
        }
        dialog.getContentView().findViewById(R.id.saveGroups).performClick();
    }

    /** The page's performAction(actionType, params) and updateData(actionType, dataType, params). */
    private static void performAction(int actionType, JSONObject params) throws Exception {
        ReaderWebBridge.getInstance().performAction(new JSONObject().put("actionType", actionType)
                .put("stringParams", params.toString()).toString());
        AppRun.waitFor(() -> false, 100);
    }

    private static void updateData(int actionType, int dataType, Object params) throws Exception {
        ReaderWebBridge.getInstance().updateData(new JSONObject().put("actionType", actionType).put("dataType", dataType)
                .put("stringParams", params.toString()).toString());
        AppRun.waitFor(() -> false, 100);
    }

    private static JSONObject details() throws Exception {
        return new JSONObject(ReaderWebBridge.getInstance().getBookDetails());
    }

    /** A file of the book as the page fetches it: from src_url and the OPF's folder, through the reader's WebView. */
    public static String bookFile(ReaderActivity reader, String name) throws Exception {
        WebView web = reader.findViewById(R.id.webView);
        String opf = details().getString("package_doc_path").replaceAll("^/", "");
        String url = details().getString("src_url") + "/" + opf.substring(0, opf.lastIndexOf('/') + 1) + name;
        WebResourceResponse response = shadowOf(web).getWebViewClient().shouldInterceptRequest(web, url);
        try (InputStream in = response.getData()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * The page opens the book: it tells its layout (updateProperties 9), sends its page list, one
     * page a spine item (updateData 111), and reports it is open (performAction 108).
     */
    public static void pageOpensBook(ReaderActivity reader) throws Exception {
        JSONArray pages = new JSONArray();
        for (String link : spineHrefs(reader).values()) {
            pages.put(new JSONObject().put("pageNum", String.valueOf(pages.length() + 1)).put("link", link));
        }
        ReaderWebBridge.getInstance().updateProperties(new JSONObject().put("dataType", 9)
                .put("stringParams", new JSONObject().put("isFixedLayout", false).toString()).toString());
        updateData(111, 0, pages);
        performAction(108, new JSONObject());
    }

    /** The spine as the page reads it from the package document, fetched through the reader's WebView: each item's id and href, in order. */
    private static Map<String, String> spineHrefs(ReaderActivity reader) throws Exception {
        String opfPath = details().getString("package_doc_path");
        String opf = bookFile(reader, opfPath.substring(opfPath.lastIndexOf('/') + 1));
        Map<String, String> hrefs = new HashMap<>();
        Matcher item = Pattern.compile("<item\\b[^>]*\\bid=\"([^\"]+)\"[^>]*\\bhref=\"([^\"]+)\"").matcher(opf);
        while (item.find()) {
            hrefs.put(item.group(1), item.group(2));
        }
        Map<String, String> spine = new LinkedHashMap<>();
        Matcher ref = Pattern.compile("<itemref\\b[^>]*\\bidref=\"([^\"]+)\"").matcher(opf);
        while (ref.find()) {
            spine.put(ref.group(1), hrefs.get(ref.group(1)));
        }
        return spine;
    }

    /** The page shows the page of that (0-based) index and reports it for the page counter (updateProperties 6). */
    public static void pageShown(int index) throws Exception {
        ReaderWebBridge.getInstance().updateProperties(new JSONObject().put("dataType", 6)
                .put("stringParams", new JSONObject().put("currentPage", index).toString()).toString());
        AppRun.waitFor(() -> false, 100);
    }

    /**
     * The reader picks an answer on the quiz of a spine item; the page sends the statement, right
     * or wrong by the book's quizs.json (updateData 104 / 21).
     */
    public static JSONObject answerQuiz(ReaderActivity reader, String spineId, int answer) throws Exception {
        JSONArray quizzes = new JSONArray(bookFile(reader, "quizs.json"));
        for (int i = 0; i < quizzes.length(); i++) {
            JSONObject quiz = quizzes.getJSONObject(i);
            if (quiz.getString("spineId").equals(spineId)) {
                JSONObject statement = new JSONObject().put("bookId", details().getString("id")).put("quizId", quiz.getString("id"))
                        .put("chapterId", quiz.getString("chapterId")).put("answer", answer)
                        .put("success", Integer.valueOf(answer).equals(quiz.opt("correctAnswer"))).put("timestamp", System.currentTimeMillis());
                updateData(104, 21, statement);
                return statement;
            }
        }
        throw new AssertionError("no quiz on " + spineId);
    }

    /** The page's answer to "generatePersonalAssessment": the chapters of the book's assessment mapping (performAction 145). */
    public static void answerGeneratePersonalAssessment(ReaderActivity reader) throws Exception {
        if (lastNotified(reader, "generatePersonalAssessment") == null) {
            throw new AssertionError("the page was not asked for a personal assessment");
        }
        JSONArray mapping = details().optJSONArray("chaptersAssessmentMapping");
        JSONArray chapters = new JSONArray();
        for (int i = 0; mapping != null && i < mapping.length(); i++) {
            chapters.put(mapping.getJSONObject(i).getString("chapterId"));
        }
        performAction(145, new JSONObject().put("chapters", chapters));
    }

    /** The page's speech of the page comes to its end (performAction 140). */
    public static void speechEnds() throws Exception {
        performAction(140, new JSONObject());
    }

    /**
     * The user taps a downloadable enrichment listed under the page: the page opens a downloaded one
     * from the book's folder (getData 13; performAction 123) and asks for the download of any other (performAction 118).
     */
    public static void tapEnrichment(ReaderActivity reader, String id) throws Exception {
        JSONArray enrichments = new JSONArray(bookFile(reader, "enrichments.json"));
        for (int i = 0; i < enrichments.length(); i++) {
            JSONObject enrichment = enrichments.getJSONObject(i);
            if (enrichment.getString("id").equals(id) && enrichment.optInt("downloadStatus") == 3) {
                performAction(123, new JSONObject().put("launchUrl", getData(reader, 13, "4") + enrichment.getString("downloadUrl")));
                return;
            } else if (enrichment.getString("id").equals(id)) {
                performAction(118, new JSONObject().put("bookId", details().getString("id")).put("asset", enrichment));
                return;
            }
        }
        throw new AssertionError("no enrichment " + id);
    }

    /** Runs a query on the app's database file and returns the first column of each row. */
    public static List<String> query(String sql, String... args) {
        File file = new File(StoragePaths.getInstance().getBasePath(), "OpenPageDatabase.db");
        List<String> out = new ArrayList<>();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery(sql, args)) {
            while (c.moveToNext()) {
                out.add(c.getString(0));
            }
        } finally {
            db.close();
        }
        return out;
    }
}
