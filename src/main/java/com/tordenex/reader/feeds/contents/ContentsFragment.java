/*
 * Shows the reader's annotations in an expandable list, grouped by chapter and topic, inside the
 * feeds activity. A load gets annotations from the feeds model on a background thread and matches
 * them to each book's chapters, topics and spine positions. Back on the main thread it groups them
 * into maps keyed by chapter id plus topic id, sorts each group and hands the groups to the
 * adapter. Adapter callbacks turn list actions into JSON payloads with numeric action codes for
 * the hosting feeds view. The fragment observes the feeds model and single annotations: it patches
 * groups in place on deletes and reloads on data changes. A load requested while another is
 * running is remembered and run once after it ends.
 */
package com.tordenex.reader.feeds.contents;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ascendlearning.navigate2ereader.R;
import com.tordenex.bookshelf.model.Group;
import com.tordenex.main.AppGlobals;
import com.tordenex.main.bookshelf.Book;
import com.tordenex.reader.annotation.feeds.AnnotationModel;
import com.tordenex.reader.feeds.FeedsActivity;
import com.tordenex.reader.feeds.contents2.ContentsAdapter;
import com.tordenex.reader.feeds.model.FeedsModel;
import com.tordenex.reader.feeds.presenter.FeedsView;
import com.tordenex.reader.feeds.presenter.Refreshable;

import app.core.event.AppEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Refreshable lets the host trigger a reload through refresh, and Observer receives AppEvent
 * notifications from the feeds model and from annotations this fragment registers on.
 */
public class ContentsFragment extends Fragment implements Refreshable, Observer {

    private ExpandableListView listView;
    private TextView emptyView,expandAllView, collapseAllView;
    private  FeedsView feedsView;
    /**
     * Source of all annotations and of the selected tags; this fragment registers as its observer
     * in onCreateView.
     */
    FeedsModel feedsModel;
    private String currentBookId = "";
    /**
     * Chapters of the current content, each with topics and spine lists, used to place
     * annotations.
     */
    private ArrayList<Book> books;
    /**
     * Subset of allAnnotations matched to a chapter or topic of books, in book order and then
     * topic order, which also sets the order of the groups.
     */
    ArrayList<AnnotationModel> annotations;
    /**
     * The feeds model's full annotation list as read by the latest load.
     */
    ArrayList<AnnotationModel> allAnnotations;

    ContentsAdapter adapter;
    /**
     * One map per distinct chapter-plus-topic key, holding the key, a read-only flag, the display
     * names and under "feedsItem" the sorted ArrayList of that group's annotations.
     */
    private ArrayList<HashMap<String, Object>> feedItems;
    ArrayList<String> pendingKeys;
    /**
     * Keys that already have a group during a rebuild; it is cleared at the start of each rebuild.
     */
    ArrayList<String> addedKeys;
    private FeedsActivity feedsActivity;
    /**
     * Number of groups currently expanded as counted by the expand and collapse listeners; it
     * decides which of the Expand All and Collapse All views is enabled.
     */
    private int expandedGroups = 0;
    /**
     * Bookshelf groups whose ids make an annotation editable; the adapter also receives them as
     * its book list.
     */
    private ArrayList<Group> groups;
    /**
     * Held in a field so onDestroy can dismiss a dialog that is still showing.
     */
    private ProgressDialog loadingProgress;
    /**
     * Together with reloadPending, this keeps loads from overlapping; both are read and written on
     * the main thread in loadFeeds and onPostExecute.
     */
    private boolean loadRunning = false;
    private boolean reloadPending = false;


    /**
     * Observable subclass created in onCreateView.
     */
    private ChangeNotifier changeNotifier;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast fails unless the host is a FeedsActivity. bindViews depends on this field, and
        // Android calls onAttach before onCreateView.
        feedsActivity = (FeedsActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        changeNotifier = new ChangeNotifier();
        View view = inflater.inflate(R.layout.fragment_feeds_contents, container, false);
        bindViews(view);

        try {

            // The host must also implement FeedsView; a failed cast, like any other setup
            // exception, is caught below and leaves the later fields unset.
            setFeedsView((FeedsView)getActivity());
            feedsModel = feedsView.getFeedsModel();
            books = feedsView.getItems();
            // Registering here routes the model's AppEvents to update, which may delete from
            // groups or trigger a full reload.
            feedsModel.addObserver(this);
            // The lists are created before refresh, so that rebuildFeedItems has a place to put
            // its results.
            feedItems = new ArrayList<>();
            pendingKeys = new ArrayList<>();
            addedKeys = new ArrayList<>();
            groups = feedsView.getBookList();
            // currentBookId must be set before the first load, because matchesBookOrGroups reads
            // it to decide read-only state.
            currentBookId = feedsView.getCurrentBook().getId();
            refresh();

        } catch (Exception e) {

            // A setup failure is only printed; the inflated view is still returned, without loaded
            // data.
            e.printStackTrace();
        }

        return (view);
    }

    /**
     * Keeps expandedGroups in step with expansions. For example, with 3 groups, expanding the
     * third one raises the count to 3 and disables Expand All, while the second only enables both
     * views.
     */
    ExpandableListView.OnGroupExpandListener groupExpandListener = new ExpandableListView.OnGroupExpandListener() {
        @Override
        public void onGroupExpand(int groupPosition) {
            int totalGroups = adapter.getGroupCount();
            // If the count already equals the group count, for example after groups were removed,
            // it is not raised further and Expand All stays disabled.
            if (expandedGroups < totalGroups) {
                 expandedGroups++;
                if (expandedGroups == totalGroups) disableExpandOnly();
                else {
                    enableBothExpandCollapse();
                }
            } else {
                //in case already all expanded
                disableExpandOnly();
            }
        }
    };

    /**
     * Mirrors the expand listener: collapsing the last expanded group brings the count to 0 and
     * disables Collapse All, and the count never drops below 0.
     */
    ExpandableListView.OnGroupCollapseListener groupCollapseListener = new ExpandableListView.OnGroupCollapseListener() {
        @Override
        public void onGroupCollapse(int groupPosition) {
            if (expandedGroups > 0) {
                expandedGroups--;
                if (expandedGroups == 0) disableCollapseOnly();
                else {
                    enableBothExpandCollapse();
                }

            } else {
                //in case already all collapsed
                disableCollapseOnly();
            }
        }
    };


    /**
     * Expand expands every group, including empty ones, which differs from expandAllGroups; each
     * expansion passes through groupExpandListener.
     */
    View.OnClickListener expandCollapseListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.txt_expand:
                    if(adapter != null) {
                        int count = adapter.getGroupCount();
                        for (int position = 0; position < count; position++)
                            listView.expandGroup(position);
                    }
                    break;
                case R.id.txt_collapse:
                    collapseAll();
                    break;
            }
        }
    };

    public void setFeedsView(FeedsView v){
        feedsView = v;
    }
    private void bindViews(View view) {

        // These two views are looked up in the activity's layout, not in the fragment's inflated
        // view.
        expandAllView = (TextView) feedsActivity.findViewById(R.id.txt_expand_all);
        collapseAllView = (TextView) feedsActivity.findViewById(R.id.txt_collapse_all);
        listView = (ExpandableListView) view.findViewById(R.id.content_feeds);
        emptyView = (TextView) view.findViewById(R.id.txtNoFeedsFound);

        // Because the listeners sit on the list itself, expansions from clicks, the expand-all
        // loop and collapseAll all update expandedGroups.
        listView.setOnGroupExpandListener(groupExpandListener);
        listView.setOnGroupCollapseListener(groupCollapseListener);

    }
    /**
     * Builds the adapter over the shared feedItems and groups lists, so later loads can refresh it
     * through setGroups and notifyDataSetChanged instead of creating a new one.
     */
    private void createAdapter(){
        // This local value shadows the field and is read from the current book at the moment the
        // adapter is created.
        String currentBookId = feedsView.getCurrentBook().getId();

        adapter = new ContentsAdapter(getActivity(), feedItems, groups, currentBookId) {
            @Override
            public void onProgressClick(String url) {

                feedsView.cancelVoiceDownload(url);
            }

            @Override
            public void deleteAnnotation(String annoId) {

                try {

                    // The delete payload is just {"id": annoId}; a JSONException is printed and
                    // then no action is sent.
                    JSONObject obj = new JSONObject();
                    obj.put("id", annoId);
                    String data = obj.toString();
                    // 107: delete annotation action
                    feedsView.handleItemAction(data, 107);

                } catch (JSONException e) {

                    e.printStackTrace();
                }
            }

            @Override
            public void editAnnotation(AnnotationModel annotationModel) {

                // Observing the annotation lets an edit's "updateAnnotationFeeds" event reach this
                // fragment and the time fragment; update removes this fragment again when that
                // event arrives.
                annotationModel.addObserver(ContentsFragment.this);
                annotationModel.addObserver(feedsView.getTimeFragment());

                String json = buildAnnotationPayload(annotationModel, true, null);
                // 106: edit annotation action
                feedsView.handleItemAction(json, 106);
            }

            @Override
            public void jumpTo(AnnotationModel annotationModel) {

                // 105: jump to annotation action
                feedsView.handleItemAction(annotationModel.getId(), 105);
            }

            @Override
            public void share(AnnotationModel annotationModel, View anchorView) {

                // The popup is shown before the observers are added, and the same observers are
                // added as for an edit.
                feedsView.showAnnotationPopup(annotationModel, anchorView);
                annotationModel.addObserver(ContentsFragment.this);
                annotationModel.addObserver(feedsView.getTimeFragment());
            }

            @Override
            public void onTextClick(AnnotationModel annotationModel) {

                feedsView.launchLinkAnnotation(annotationModel);
            }

            @Override
            public void onHighlightClick(AnnotationModel annotationModel, View anchorView) {

                // A highlight click uses the edit action code, but passes the anchor, so the
                // payload offset holds the highlight's screen position rather than its text range.
                annotationModel.addObserver(ContentsFragment.this);
                annotationModel.addObserver(feedsView.getTimeFragment());

                String json = buildAnnotationPayload(annotationModel, true, anchorView);
                // The anchor is handed to the feeds view before the action runs.
                feedsView.setHighlightAnchor(anchorView);
                feedsView.handleItemAction(json, 106);
            }

            @Override
            public void downloadVoice(String voiceId) {

                feedsView.startVoiceDownload(voiceId);
            }

        };
    }

    /**
     * Builds
     * {"offset":{"x":..,"y":..},"openInEdit":..,"launchedFromPage":false,"annotations":[id]}. Both
     * callers pass openInEdit true.
     */
    private String buildAnnotationPayload(AnnotationModel annotationModel, boolean openInEdit, View anchorView) {

        JSONObject offset = new JSONObject();
        JSONArray annotations = new JSONArray();
        JSONObject obj = new JSONObject();

        try {

            // Without an anchor, the offset is the text range: a range from 10 to 30 gives
            // {"x":10,"y":30}.
            offset.put("x", annotationModel.getStartRange());
            offset.put("y", annotationModel.getEndRange());

            // An anchor overwrites both values with its screen location: an anchor at 120,400
            // gives {"x":120,"y":400}.
            if (anchorView != null) {

                int[] loc = new int[2];
                anchorView.getLocationOnScreen(loc);
                offset.put("x", loc[0]);
                offset.put("y", loc[1]);
            }


        } catch (JSONException e) {

            e.printStackTrace();
        }

        annotations.put(annotationModel.getId());

        try {

            obj.put("offset", offset);
            obj.put("openInEdit", openInEdit);
            obj.put("launchedFromPage", false);

            obj.put("annotations", annotations);

        } catch (JSONException e) {

            e.printStackTrace();
        }

        // A failed put is printed, and the object is returned with whatever fields were set before
        // the failure.
        return (obj.toString());
    }


    /**
     * Regroups the annotations list into feedItems. Groups appear in the order their first
     * annotation appears, and each group is re-sorted every time an annotation is added.
     */
    private void rebuildFeedItems() {

        if(feedItems != null) {

            feedItems.clear();
        }
        if(addedKeys != null) {

            addedKeys.clear();
        }
        // annotations must be non-null here; loadFeeds always leaves it as a list before this
        // runs.
        int totalItems = annotations.size();

        for (int i = 0; i < totalItems; i++) { //total records

            String key = "";
            try {

                // If building the key throws, for example on a null chapter id, the exception is
                // printed and the annotation goes into the group keyed "".
                key = annotations.get(i).getChapterId().concat(annotations.get(i).getTopicId());
            } catch (Exception e) {

                e.printStackTrace();
            }
            // The first annotation for a key supplies the group's topicName from its display text
            // and chapName from its notes, and sets the read-only flag for the whole group.
            if (!addedKeys.contains(key)) {
                addedKeys.add(key);
                HashMap<String, Object> map = new HashMap<>();
                map.put("chapterPlusTopicId", key);
                map.put("isAnnotationReadOnly", isAnnotationReadOnly(annotations.get(i)));
                map.put("topicName",annotations.get(i).getDisplayText());
                map.put("chapName", annotations.get(i).getNotes());
                map.put("feedsItem", new ArrayList<AnnotationModel>());
                feedItems.add(map);
            }
            // Every annotation is appended here, including the one that just created its group.
            addToFeedItem(key, annotations.get(i));
        }
    }
    /**
     * Read-only only when the owner differs from AppGlobals.currentBookshelfId and the
     * annotation's groups hold neither the current book id nor any bookshelf group id. An
     * annotation the current owner made is never read-only.
     */
    public boolean isAnnotationReadOnly(AnnotationModel annotation) {
        return (!annotation.getOwner().equals(AppGlobals.currentBookshelfId)) && !(matchesBookOrGroups(annotation.getGroups()));
    }

    /**
     * Checks the current book id first, then each bookshelf group id in turn, and returns at the
     * first match.
     */
    private Boolean matchesBookOrGroups(JSONArray groups) {
        Boolean isBookId = containsString(groups, currentBookId);
        if (isBookId) return isBookId;
        for (int i = 0; i < this.groups.size(); i++) {
            isBookId = containsString(groups, this.groups.get(i).getId());
            if (isBookId) return true;
        }
        return isBookId;
    }

    /**
     * Linear scan comparing each array entry as a string with val, stopping at the first equal
     * entry; an empty array gives false.
     */
    private Boolean containsString(JSONArray jsonArray, String val) {
        Boolean containsValue = false;
        String str = "";
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                str = jsonArray.getString(i);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (str.equals(val)) {
                containsValue = true;
                break;
            }
        }
        return containsValue;
    }

    /**
     * Shows either the empty message or the list, and hides the expand and collapse controls when
     * there are no groups; the deleteAnnotation path uses it.
     */
    private void updateEmptyState() {
        if (feedItems.size() == 0) {

            emptyView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            feedsActivity.setExpandCollapseVisibility(View.GONE);
        } else {

            feedsActivity.setExpandCollapseVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Keys are unique in feedItems, so at most one group matches. Sorting after each add keeps the
     * group ordered at every step.
     */
    private void addToFeedItem(String key, AnnotationModel annotation) {

        for (int i = 0; i < feedItems.size(); i++) {


            HashMap<String, Object> map = feedItems.get(i);

            if (key.equals((String) map.get("chapterPlusTopicId"))) {

                ArrayList<AnnotationModel> items = (ArrayList<AnnotationModel>) map.get("feedsItem");
                items.add(annotation);
                sortAnnotations(items);
                break;
            }
        }
    }

    /**
     * Orders by color index, which applyColorIndexes sets to the spine position, when both are
     * known (not -1), and puts a known index before an unknown one. When both are unknown or
     * equal, it orders by start range. For example,
     * index 2 comes before index 5, and with equal indexes start 10 comes before start 30. Any
     * exception during sorting is logged and the list is left as it is.
     */
    private void sortAnnotations(ArrayList<AnnotationModel> items) {

        try {

            Collections.sort(items, new Comparator<AnnotationModel>() {
                @Override
                public int compare(AnnotationModel o1, AnnotationModel o2) {

                    int startIndex1 = o1.getStartRange();
                    int startIndex2 = o2.getStartRange();

                    int colorIndex1 = o1.getColorIndex();
                    int colorIndex2 = o2.getColorIndex();

                    //Compare the spine indexes first; the one that appeared first stays on top

                    if(colorIndex1 != -1 && colorIndex2 != -1) {

                        if (colorIndex1 > colorIndex2) return 1;
                        else if (colorIndex1 < colorIndex2) return -1;
                    }
                    else if (colorIndex1 != colorIndex2) {

                        return (colorIndex1 == -1) ? 1 : -1;
                    }

                    //Compare start indexes if the spine indexes are the same or unknown

                    return startIndex1 - startIndex2;
                }
            });

        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Every refresh goes through the load guard, so during a load it only marks a reload as
     * pending.
     */
    @Override
    public void refresh() {
        loadFeeds();
    }
    @Override
    public void onDestroy() {
        // The adapter is told first, then a loading dialog that is still showing is dismissed, so
        // it is not left on a window that is going away.
        if(adapter != null)
            adapter.onDestroy();
        if (loadingProgress != null && loadingProgress.isShowing())
            loadingProgress.dismiss();
        super.onDestroy();
    }

    /**
     * Observable's setChanged and clearChanged are protected; overriding them as public lets other
     * code mark changes on this notifier.
     */
    class ChangeNotifier extends Observable {
        @Override
        public void setChanged() {
            super.setChanged();
        }
        @Override
        public void clearChanged() {
            super.clearChanged();
        }
    }
    /**
     * For each book, the book id serves as the chapter id: chapter-level annotations are gathered
     * first, then those of each topic in order.
     */
    private void collectAnnotations() {

        int totalBooks = books.size();
        for (int i = 0; i < totalBooks; i++) {

            String chapterId = books.get(i).getId();
            addChapterAnnotations(chapterId, books.get(i).getSpines());
            ArrayList<Book.Topic> topics = books.get(i).getTopics();
            int total = topics.size();
            if (total > 0) {
                //if there are topics
                for (int k = 0; k < total; k++) {
                    addTopicAnnotations(chapterId, topics.get(k).getId(), topics.get(k).getSpines());
                }
            }
        }
    }

    /**
     * Takes only annotations whose chapter id matches and whose topic id is exactly "", so a null
     * topic id is left out.
     */
    private void addChapterAnnotations(String chapterId, String[] spines) {
        for (int j = 0; j < allAnnotations.size(); j++) {
            AnnotationModel model = allAnnotations.get(j);
            String annChapId = model.getChapterId();
            String annTopicId = model.getTopicId();
            if (annChapId != null && annChapId.equals(chapterId)) {
                if (annTopicId != null && annTopicId.equals("")) {
                    applyColorIndexes(model, spines);
                    annotations.add(model);
                }
            }
        }
    }

    /**
     * Matches on getTopicIdValue. An empty topicId selects the chapter's annotations whose topic
     * value is "", and any other id selects those with that exact topic value.
     */
    private void addTopicAnnotations(String chapterId, String topicId, String[] spines) {
        for (int j = 0; j < allAnnotations.size(); j++) {
            AnnotationModel model = allAnnotations.get(j);
            if (topicId.equals("")) {
                if (chapterId.equals(model.getChapterId()) && model.getTopicIdValue().equals("")) {
                    annotations.add(model);
                    applyColorIndexes(model, spines);
                }
            } else if (!topicId.equals("")) {
                if (chapterId.equals(model.getChapterId()) && model.getTopicIdValue().equals(topicId)) {
                    annotations.add(model);
                    applyColorIndexes(model, spines);
                }
            }
        }
    }

    /**
     * Sets the annotation's color index to the position of its spine in spines. For example, with
     * spines ["a", {"spineId":"b"}], an annotation on spine "b" gets index 1.
     */
    private void applyColorIndexes(AnnotationModel m, String[] spines) {

        String annSpineId = m.getSpineId();
        String currJSON = "";

        // The loop does not stop at a match, so the last matching position wins, and with no match
        // the index is left as it was.
        for(int i = 0; i < spines.length; i++) {

            currJSON = spines[i];

            try {

                //A spine entry is either a JSON object holding a spineId or the plain spine id

                JSONObject spineObj = new JSONObject(currJSON);
                currJSON = spineObj.getString("spineId");
            }

            catch(JSONException e) {

                //not a JSON object, the entry is used as it is
                currJSON = spines[i];
            }


            if(annSpineId.equals(currJSON)) {

                m.setColorIndex(i);
            }
        }
    }

    /**
     * Collects annotations off the main thread, then rebuilds the groups and updates the views.
     * The progress dialog cannot be cancelled and is dismissed after the rebuild or when the
     * fragment is destroyed.
     */
    private void loadFeeds() {

        // Three refresh calls during one load set the flag three times but cause one extra load
        // afterwards.
        if (loadRunning) {
            reloadPending = true;
            return;
        }
        loadRunning = true;
        // onPreExecute and onPostExecute run on the main thread and doInBackground on a worker
        // thread, so the annotation fields are written off the main thread.
        new AsyncTask<Void, Void, Void>() {

            ProgressDialog progress = null;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                try {

                    // If the dialog cannot be created or shown, the error is printed and the load
                    // goes on without it.
                    progress = new ProgressDialog(feedsActivity);
                    progress.setCancelable(false);
                    progress.setMessage("Loading...");
                    progress.show();
                    loadingProgress = progress;

                } catch (Exception e) {

                    e.printStackTrace();
                }
            }

            @Override
            protected Void doInBackground(Void... params) {

                //get all annotations from the feeds model
                allAnnotations = feedsModel.getAnnotations();
                // When the model returns null, the previous annotations are kept, or an empty list
                // is created on the first load, so rebuildFeedItems never sees null.
                if(allAnnotations != null) {

                    // A fresh list on each load keeps annotations from piling up across repeated
                    // loads.
                    annotations = new ArrayList<AnnotationModel>();
                    collectAnnotations();
                } else if (annotations == null) {

                    annotations = new ArrayList<AnnotationModel>();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                // On the main thread runOnUiThread runs the block at once, so the rebuild finishes
                // before loadRunning is cleared below.
                feedsActivity.runOnUiThread(new Runnable() {
                    public void run() {

                        rebuildFeedItems();

                        if (progress != null && progress.isShowing()) {
                            progress.dismiss();
                        }

                        if (feedItems.size() == 0) {

                            emptyView.setVisibility(View.VISIBLE);
                            listView.setVisibility(View.GONE);
                            feedsActivity.setExpandCollapseVisibility(View.GONE);
                        } else {

                            feedsActivity.setExpandCollapseVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                            listView.setVisibility(View.VISIBLE);

                            // The first load with data creates and attaches the adapter; later
                            // loads push the rebuilt lists into it.
                            if (adapter == null) {
                                createAdapter();
                                listView.setAdapter(adapter);
                            }
                            else {
                                adapter.setGroups(feedItems);
                                adapter.setBooks(groups);
                                adapter.notifyDataSetChanged();
                            }
                            // Each expansion fires groupExpandListener, which updates the enabled
                            // state of the controls.
                            expandAllGroups();
                        }

                    }
                });
                // After a load ends, a pending request starts exactly one new load.
                loadRunning = false;
                if (reloadPending) {
                    reloadPending = false;
                    loadFeeds();
                }
            }
        }.execute();
    }
    /**
     * Enabled views use the overlay_dot_focus color and disabled ones settingDialogText; these
     * three methods cover every state the listeners need.
     */
    private void enableBothExpandCollapse() {
        expandAllView.setEnabled(true);
        collapseAllView.setEnabled(true);
        expandAllView.setTextColor(getResources().getColor(R.color.overlay_dot_focus));
        collapseAllView.setTextColor(getResources().getColor(R.color.overlay_dot_focus));
    }
    private void disableExpandOnly() {
        expandAllView.setEnabled(false);
        collapseAllView.setEnabled(true);
        expandAllView.setTextColor(getResources().getColor(R.color.settingDialogText));
        collapseAllView.setTextColor(getResources().getColor(R.color.overlay_dot_focus));
    }
    private void disableCollapseOnly() {
        expandAllView.setEnabled(true);
        collapseAllView.setEnabled(false);
        expandAllView.setTextColor(getResources().getColor(R.color.overlay_dot_focus));
        collapseAllView.setTextColor(getResources().getColor(R.color.settingDialogText));
    }
    /**
     * Expands only groups that have children, so an empty group stays collapsed and is not counted
     * in expandedGroups.
     */
    public void expandAllGroups() {
        if (adapter != null) {
            int count = adapter.getGroupCount();
            for (int position = 0; position < count; position++)
                if(adapter.getChildrenCount(position) > 0) {
                    listView.expandGroup(position);
                }
        }
    }
    /**
     * Collapses every position; each collapse of an expanded group fires groupCollapseListener.
     */
    public void collapseAll() {
        if (adapter != null) {
            int count = adapter.getGroupCount();
            for (int position = 0; position < count; position++) {
                listView.collapseGroup(position);
            }
        }
    }
    /**
     * data must be an AppEvent, or the cast throws. The three event names are checked one after
     * another, and the list work is posted to the main thread.
     */
    @Override
    public void update(final Observable observable, final Object data) {

        final AppEvent event = (AppEvent) data;

        final String dat = event.name;

        if (dat.equals("deleteAnnotation")) {


            feedsActivity.runOnUiThread(new Runnable() {
                public void run() {

                    AnnotationModel annotation = (AnnotationModel) event.data;

                    // The key is built the same way as in rebuildFeedItems, so it finds the group
                    // the annotation was placed in.
                    String key = annotation.getChapterId().concat(annotation.getTopicId());
                    int totalItems = feedItems.size();
                    Boolean manageGroups = false; //the group left empty is removed
                    HashMap<String, Object> remGroup = null;

                    for (int i = 0; i < totalItems; i++) { //total groups

                        HashMap<String, Object> group = feedItems.get(i);
                        if (((String) group.get("chapterPlusTopicId")).equals(key)) {

                            ArrayList<AnnotationModel> annotations = (ArrayList<AnnotationModel>) group.get("feedsItem");
                            // Removal uses AnnotationModel's equals, as ArrayList.remove does, and
                            // removes the first equal entry.
                            annotations.remove(annotation);
                            if (annotations.size() < 1) {

                                manageGroups = true;
                                remGroup = group;
                            }
                        }
                    }

                    // Keys are unique, so at most one group can be emptied; it is removed after
                    // the loop so the loop's size bound stays valid.
                    if (manageGroups) {

                        feedItems.remove(remGroup);
                    }
                    updateEmptyState();

                    if(feedItems != null && adapter != null)
                        adapter.setGroups(feedItems);
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                }
            });
        }

        if(dat.equals("updateAnnotationFeeds")) {

            final AnnotationModel annotation = (AnnotationModel)event.data;
            // Undoes the addObserver made by the edit, share and highlight callbacks, so this
            // fragment receives no more events from that annotation.
            annotation.deleteObserver(this);

            feedsActivity.runOnUiThread(new Runnable() {
                public void run() {

                    updateFeedItems(annotation);
                    // Both this event and "updatedData" assume the view and the adapter were set
                    // up.
                    adapter.setGroups(feedItems);
                    adapter.notifyDataSetChanged();
                }
            });
        }

        if(dat.equals("updatedData")) {

            // A data change triggers a full reload through the same guard as refresh.
            loadFeeds();
        }

    }

    /**
     * Finds the annotation's group by its chapter-plus-topic key and passes a copy of that group's
     * list to filterByTags when the copy is not empty.
     */
    private void updateFeedItems(AnnotationModel annotation) {

        String key = annotation.getChapterId().concat(annotation.getTopicId());
        int totalItems = feedItems.size();

        for(int i = 0; i < totalItems; i++) { //total groups

            HashMap<String, Object> group = feedItems.get(i);
            if(((String)group.get("chapterPlusTopicId")).equals(key)) {

                ArrayList<AnnotationModel> mainModel = (ArrayList<AnnotationModel>)group.get("feedsItem");
                ArrayList<AnnotationModel> items = new ArrayList<>(mainModel);
                if(!items.isEmpty()) filterByTags(items);
            }
        }
    }
    /**
     * Uses only the model's selected tags; with none selected nothing is removed. With tags
     * selected, an annotation in fewer than 2 groups is removed and the scan ends, and otherwise
     * every selected tag must appear in its groups, or the annotation is removed.
     */
    private void filterByTags(ArrayList<AnnotationModel> annotations){

        for(int i = 0; i < annotations.size(); i++) {

            AnnotationModel current = annotations.get(i);
            ArrayList<String> tags = feedsModel.getSelectedTags();
            int tagCount = tags.size();
            if(tagCount > 0) {
                //if there are tags

                // Has to be in group with other values
                if (current.getGroups().length() < 2) {
                    annotations.remove(current);
                    break;
                }

                int groups = current.getGroups().length();
                for (int j = 0; j < tagCount; j++) {

                    Boolean showItem = false;
                    for (int k = 0; k < groups; k++) {

                        try {

                            if (tags.get(j).equals(current.getGroups().get(k))) {
                                showItem = true;
                                break;
                            }

                        } catch (JSONException e) {

                            e.printStackTrace();
                        }
                    }

                    if(!showItem) {
                        annotations.remove(current);
                        break;
                    }
                }
            }
        }
    }
    /**
     * True when at least one group exists after the latest rebuild or delete.
     */
    public boolean hasFeedItems() {
        if (feedItems.size() > 0) return true;
        else return false;
    }
}
