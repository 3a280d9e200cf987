/*
 * Shows a book's enrichment items in an expandable list grouped by chapter and topic, together
 * with a downloaded-versus-total size line and a filter menu. onCreateView binds the views,
 * registers the fragment as an observer of the current book and calls refreshData. refreshData
 * runs computeTotals and updateCountText for the size line, then reloadData. reloadData runs
 * loadEnrichments to filter allEnrichments into filteredEnrichments and groupEnrichments to turn
 * that flat list into groupData, then runs setupAdapter and updateEmptyState on the UI thread.
 * Book events rebuild the lists either on the UI thread or on a background thread behind a loading
 * dialog, and the group expand and collapse listeners keep a count of open groups that sets the
 * state of the expand-all and collapse-all buttons.
 */
package com.tordenex.overview.contents;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.bookshelf.adapter.EnrichmentAdapter;
import app.download2.AppConstants;

import app.ui.dialog.LoadingDialog;
import app.core.event.AppEvent;

import com.ascendlearning.navigate2ereader.R;
import com.taldatra.customviews.ContextMenuPopup;
import com.taldatra.util.AppUtils;
import com.tordenex.bookshelf.model.Book;
import com.tordenex.main.bookshelf.BookshelfController;
import com.tordenex.main.bookshelf.ContentItem;
import com.tordenex.main.mediator.OpenPageFacade;
import com.tordenex.overview.ActivityOverview;
import com.tordenex.overview.BookmarkCallback;
import com.tordenex.overview.EnrichmentsFilterActivity;
import com.tordenex.overview.FilterState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives book-model events through update(); it is registered as an observer in onCreateView and
 * removed in onDestroy, so events arrive only while the fragment exists.
 */
public class EnrichmentFragment extends Fragment implements Observer {

    /**
     * Observable declares setChanged and clearChanged as protected; these overrides make them
     * public, so code holding the instance can flag or clear a change itself. A new instance is
     * made on every onCreateView.
     */
    class ChangeNotifier extends Observable {
        @Override
        public void clearChanged() {
            super.clearChanged();
        }

        @Override
        public void setChanged() {
            super.setChanged();
        }
    }

    private   ActivityOverview activity;
    private   ExpandableListView enrichmentList;
    private   TextView     bookTitleText;
    private   TextView     downloadInfoText;
    private   TextView     expandButton;
    private   TextView     collapseButton;
    private   ImageView    filterIcon;
    private   RelativeLayout noEnrichmentLayout;
    private   TextView     noEnrichmentTextView;
    private   TextView     noEnrichmentTitleView;
    private   RelativeLayout enrichmentHeadingLayout;
    private   PopupWindow    filterPopup;
    private   Book        bookModel;
    private   ChangeNotifier  changeNotifier;
    private   AppUtils    numberFormatter;
    /**
     * Number of groups currently expanded, kept by the group expand and collapse listeners within
     * 0 and the adapter's group count; setupAdapter resets it to 0.
     */
    private   int       expandedGroupCount = 0;
    private   BookmarkCallback overviewListener;
    private   String      pageCountText;
    /**
     * Formatted sum of all downloadable file sizes; it stays empty until computeTotals runs.
     */
    private   String      totalCountText = "";
    private   String      downloadedLabel;
    /**
     * Sum of file sizes of downloaded items. computeTotals sets it, adjustDownloadCount shifts it,
     * and updateCountText clamps it at zero before display.
     */
    private   int       downloadedTotal = 0;
    private   String      bookKey;

    /**
     * Items that pass the current filter, in the chapter-then-topic order loadEnrichments
     * produces. Loading only appends, so the list must be cleared or replaced before every reload.
     */
    private   ArrayList<ContentItem> filteredEnrichments;
    private   ArrayList<ContentItem> allEnrichments;
    private   EnrichmentAdapter      adapter;
    private   ArrayList<com.tordenex.main.bookshelf.Book>    topics;
    /**
     * forSample value of the chapter most recently matched by lookupTopicNames; addChapterGroup
     * reads it right after addChapterFromTopic refreshes it.
     */
    private   Boolean        lastSampleFlag = true;
    /**
     * Taken from hasPortalAccess. When true, each chapter group takes its sample flag from the
     * table of contents; otherwise every group is marked as sample.
     */
    private   Boolean        isSampleBook;
    /**
     * One map per chapter with keys chapName, chapterId, topics and isSample. "topics" is a list
     * of maps with topicId, topicName and list_enrichment. This list is what the adapter displays.
     */
    private   ArrayList<HashMap<String, Object>>    groupData;

    /**
     * Set only at the end of onCreateView, after the adapter exists, so setUserVisibleHint can
     * tell whether expandAll is usable.
     */
    private   boolean   viewReady;

    private void bindViews(View view) {
        // The book the library proxy reports as current; enrichments, table of contents and filter
        // state are all read from this object.
        bookModel = ((BookshelfController) (OpenPageFacade.getInstance().retrieveProxy("LIBRARY_PROXY")))
                .getCurrentBook();
        bookKey = bookModel.getBookId();
        numberFormatter = AppUtils.getInstance();
        enrichmentList = view.findViewById(R.id.list_enrichment);
        expandButton = view.findViewById(R.id.txt_expand);
        collapseButton = view.findViewById(R.id.txt_collapse);
        filterIcon = view.findViewById(R.id.img_context_enrichment);
        downloadInfoText = view.findViewById(R.id.txt_download_info);
        bookTitleText = view.findViewById(R.id.txtBookTitle);
        noEnrichmentTitleView = view.findViewById(R.id.noEnrichmentTitle);
        noEnrichmentTextView = view.findViewById(R.id.noEnrichmentTxt);
        noEnrichmentLayout = view.findViewById(R.id.noEnrichmentLayout);
        enrichmentHeadingLayout = view.findViewById(R.id.rl_enrichment_heading);
        // Needs every view above to be bound, and needs activity to be set already, since onCreateView
        // assigns it before calling bindViews.
        setupListeners();
        filterIcon.setEnabled(true);
    }

    /**
     * Passes an item when there is no filter (null or empty list), when a level-0 item's filter id
     * is listed, or when "file" is listed and the item's level is not 0. Example: filters
     * ["video"] pass a level-0 item with subtype thirdpartyvideo, but reject a level-1 item.
     */
    private boolean matchesFilter(final ArrayList<String> topicFilters, final ContentItem item) {
        final String type = item.getType();
        final String subType = item.getSubType();
        // Third-party videos are matched under "video", so one filter entry covers both kinds.
        final String filterId = subType.equals("thirdpartyvideo") ? "video" : type;
        final boolean shouldAdd =
                (topicFilters != null && (topicFilters.contains(filterId) && item.getLevel() == 0 || topicFilters.contains("file") && item.getLevel() != 0) || topicFilters == null || topicFilters.size() <= 0);

        return shouldAdd;
    }

    /**
     * Appends the chapter-level items of chapterId (those with an empty topic id) in
     * allEnrichments order.
     */
    private void addChapterItems(final String chapterId, final ArrayList<String> topicFilters) {
        for (int n = 0; n < allEnrichments.size(); n++) {
            final ContentItem item = allEnrichments.get(n);
            final boolean matchesFilter = matchesFilter(topicFilters, item);
            if (item.getChapterId().equals(chapterId) && item.getTopicId().equals("") &&
                matchesFilter) {
                filteredEnrichments.add(item);
            }
        }
    }

    /**
     * Appends the items of one chapter and topic. An empty topicId selects the chapter-level
     * items, the same ones addChapterItems selects.
     */
    private void addTopicItems(final String chapterId, final String topicId,
                               final ArrayList<String> topicFilters) {
        for (int n = 0; n < allEnrichments.size(); n++) {
            final ContentItem item = allEnrichments.get(n);
            final boolean matchesFilter = matchesFilter(topicFilters, item);
            if (item.getChapterId().equals(chapterId) &&
                (topicId.length() <= 0 && item.getTopicId().equals("") ||
                 topicId.length() > 0 && item.getTopicId().equals(topicId)) && matchesFilter) {
                filteredEnrichments.add(item);
            }
        }
    }

    /**
     * If chapterId is already in groupData, only that group's topics are replaced and tocItem is
     * discarded. A chapter met in two separate runs therefore keeps only the topics of the later
     * run rather than getting a second group.
     */
    private void addChapterGroup(String chapName, String chapterId,
                                 ArrayList<HashMap<String, Object>> topicGroups,
                                 HashMap<String, Object> tocItem) {
        boolean chapterInGroup = false;
        for (int n = 0; n < groupData.size(); n++) {
            if (groupData.get(n).get("chapterId").equals(chapterId)) {
                groupData.get(n).put("topics", topicGroups);
                chapterInGroup = true;
                break;
            }
        }

        if (!chapterInGroup) {
            tocItem.put("chapName", chapName);
            tocItem.put("chapterId", chapterId);
            tocItem.put("topics", topicGroups);
            // lastSampleFlag was just set by the lookupTopicNames call inside addChapterFromTopic.
            // If the chapter is missing from the table of contents, it still holds the previous
            // chapter's value.
            if (isSampleBook) {
                tocItem.put("isSample", lastSampleFlag);
            }
            else {
                tocItem.put("isSample", true);
            }
            groupData.add(tocItem);
        }
    }

    private void openFilterActivity() {
        final Intent intent = new Intent(getContext(), EnrichmentsFilterActivity.class);
        startActivity(intent);
    }

    /**
     * Positions follow the order of AppConstants.downloadActions used by buildFilterOptions.
     * Position 0 opens the filter screen, positions 1 to 3 forward fixed codes to the overview
     * listener, and any other position does nothing.
     */
    private void onFilterOptionSelected(final int position) {
        switch (position) {
            case 0:
                openFilterActivity();
                break;
            case 1:
                overviewListener.onItemSelected(7, null);
                break;
            case 2:
                overviewListener.onItemSelected(9, null);
                break;
            case 3:
                overviewListener.onItemSelected(8, null);
                break;
        }
    }

    /**
     * Loading and grouping run on the calling thread. When called on the UI thread, runOnUiThread
     * runs the block at once, so the adapter already exists when this returns.
     */
    private void reloadData() {
        loadEnrichments();
        groupEnrichments();
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setupAdapter();
                updateEmptyState();
            }
        });
    }

    /**
     * Totals come first so the size line is correct before the list is rebuilt.
     */
    private void refreshData() {
        computeTotals();
        updateCountText();
        reloadData();
    }

    /**
     * Grouping runs off the UI thread. reloadData posts setupAdapter before this thread posts
     * expandAll, and the UI queue runs them in that order, so expandAll always finds the new
     * adapter.
     */
    private void reloadInBackground() {
        final Thread thread = new Thread() {
            @Override
            public void run() {
                reloadData();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        expandAll();
                        LoadingDialog.getInstance().dismiss();
                    }
                });
            }
        };
        thread.start();
    }

    /**
     * Folds the ordered flat list into groupData by closing a topic whenever the topic id changes
     * and closing a chapter whenever the chapter id changes. Example: items (c1,""), (c1,t1),
     * (c2,"") give group c1 with topics "" and t1, and group c2 with topic "". Items of one
     * chapter and topic must be adjacent, which loadEnrichments' ordering provides.
     */
    private void groupEnrichments() {
        String chapterId = null;
        String topicId = null;
        ArrayList<ContentItem> topicItems = null;
        HashMap<String, Object> chapterItem = null;
        HashMap<String, Object> topicItem = null;
        ArrayList<HashMap<String, Object>> chapterTopics = null;

        for (int n = 0; n < filteredEnrichments.size(); n++) {
            // Initialize first chapter and topic
            if (chapterId == null && topicId == null) {
                chapterId = filteredEnrichments.get(n).getChapterId();
                topicId = filteredEnrichments.get(n).getTopicId();
                topicItems = new ArrayList<>();
                topicItem = new HashMap<>();
                chapterTopics = new ArrayList<>();
                chapterItem = new HashMap<>();
            }

            if (filteredEnrichments.get(n).getChapterId().equals(chapterId) &&
                filteredEnrichments.get(n).getTopicId().equals(topicId)) {
                // Add item to current topic
                topicItems.add(filteredEnrichments.get(n));
            }
            else if (filteredEnrichments.get(n).getChapterId().equals(chapterId) &&
                     !filteredEnrichments.get(n).getTopicId().equals(topicId)) {
                // Add previous topic if new topic is encountered,
                // but not a new chapter.
                addTopicEntry(topicItem, chapterId, topicId, topicItems, chapterTopics);

                // Create new topic
                topicItem = new HashMap<>();
                topicItems = new ArrayList<>();
                topicId = filteredEnrichments.get(n).getTopicId();
                topicItems.add(filteredEnrichments.get(n));
            }
            else {
                // Add last topic and chapter if new chapter is encountered.
                // Add last topic
                addTopicEntry(topicItem, chapterId, topicId, topicItems, chapterTopics);
                // Add last chapter
                addChapterFromTopic(chapterId, topicId, chapterTopics, chapterItem);

                // Create new chapter if new chapter is encountered
                chapterItem = new HashMap<>();

                // Create new topic
                topicItem = new HashMap<>();
                chapterTopics = new ArrayList<>();
                topicItems = new ArrayList<>();
                chapterId = filteredEnrichments.get(n).getChapterId();
                topicId = filteredEnrichments.get(n).getTopicId();
                topicItems.add(filteredEnrichments.get(n));
            }

            // Flushes the open topic and chapter after the last item. An empty list never enters
            // the loop, so groupData stays empty; a single item is initialised, added and flushed
            // in the same pass.
            if (n == filteredEnrichments.size() - 1) {
                addTopicEntry(topicItem, chapterId, topicId, topicItems, chapterTopics);
                addChapterFromTopic(chapterId, topicId, chapterTopics, chapterItem);
            }

        }
    }

    /**
     * Returns {chapterName, topicName}, with null for a name that is not found. As a side effect
     * it sets lastSampleFlag to the matched chapter's forSample value.
     */
    private String[] lookupTopicNames(String chapterId, String topicId) {
        String topicName = null;
        String chapName = null;
        for (int n = 0; n < topics.size(); n++) {
            if (topics.get(n).getId().equals(chapterId)) {
                chapName = topics.get(n).getTitle();
                lastSampleFlag = topics.get(n).getForSample();
                final ArrayList<com.tordenex.main.bookshelf.Book.Topic> topicList =
                        topics.get(n).getTopics();
                for (int f = 0; f < topicList.size(); f++) {
                    if (topicId.equals(topicList.get(f).getId())) {
                        topicName = topicList.get(f).getTitle();
                        break;
                    }
                }
                break;
            }
        }
        return new String[] {
                chapName, topicName
        };
    }

    /**
     * Closes one topic: the map gets the topic id, its title ("" when no title is found, as for
     * chapter-level items) and its item list, and is added to the chapter's topic list.
     */
    private void addTopicEntry(HashMap<String, Object> tocItem, String chapterId, String topicId,
                               ArrayList<ContentItem> enrichments,
                               ArrayList<HashMap<String, Object>> topicGroups) {
        final String[] topicNames = lookupTopicNames(chapterId, topicId);
        String topicName = topicNames[1];

        if (topicName == null) {
            topicName = "";
        }
        tocItem.put("topicId", topicId);
        tocItem.put("topicName", topicName);
        tocItem.put("list_enrichment", enrichments);
        topicGroups.add(tocItem);
    }

    /**
     * Runs the lookup again so that lastSampleFlag and the chapter name belong to this chapter
     * before addChapterGroup reads them.
     */
    private void addChapterFromTopic(final String chapterId, final String topicId,
                                     ArrayList<HashMap<String, Object>> chapterTopics,
                                     HashMap<String, Object> chapterItem) {
        final String[] topicNames = lookupTopicNames(chapterId, topicId);
        final String chapName = topicNames[0];
        String topicName = topicNames[1];
        addChapterGroup(chapName, chapterId, chapterTopics, chapterItem);
    }

    /**
     * Builds the size line as HTML, with the downloaded and total sizes in bold, and sets it on
     * the UI thread.
     */
    private void updateCountText() {
        if (downloadedTotal < 0) {
            downloadedTotal = 0; // Sanity check.
        }
        // Formatting runs on the calling thread, which is why pageCountText is a field read later
        // by the posted block.
        pageCountText = numberFormatter.formatSize(downloadedTotal, getActivity());

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String text = downloadedLabel + "<b> " + pageCountText + " </b>" +
                              getString(R.string.small_of) + " <b> " + totalCountText + "</b>";
                downloadInfoText.setText(Html.fromHtml(text));
            }
        });
    }

    /**
     * Only downloadable items count toward either sum. Example: sizes 100 with status 3 and 50
     * with another status give a total of 150 and a downloaded sum of 100.
     */
    private void computeTotals() {
        int totals = 0;
        int downloadedCount = 0;
        for (int n = 0, size = allEnrichments.size(); n < size; n++) {
            final ContentItem item = allEnrichments.get(n);

            if (item.getDownloadable()) {
                totals += item.getFileSize();
                // Status 3 is the only status counted as downloaded.
                if (item.getDownloadStatus() == 3) {
                    downloadedCount += item.getFileSize();
                }
            }
        }
        totalCountText = numberFormatter.formatSize(totals, getActivity());
        downloadedTotal = downloadedCount;
    }

    /**
     * Handles three cases: items pass the filter; the filter hides every item although some exist;
     * or the book has no items at all. In the last case the heading and the filter hint are
     * hidden. The filter icon is enabled only in the first case.
     */
    private void updateEmptyState() {
        if (filteredEnrichments.size() > 0) {
            noEnrichmentLayout.setVisibility(View.GONE);
            enrichmentHeadingLayout.setVisibility(View.VISIBLE);
            noEnrichmentTextView.setVisibility(View.VISIBLE);
            noEnrichmentTitleView.setText(getResources().getString(R.string.OVERVIEW_ENRICHMENT_FILTER_TITLE));
            setupFilterLink();
            filterIcon.setEnabled(true);

        }
        else {
            // Items exist but the filter hides them all, so the expand and collapse buttons are
            // disabled while the filter hint stays visible.
            if (allEnrichments.size() > 0) {
                disableExpandCollapse();
            }
            else {
                enrichmentHeadingLayout.setVisibility(View.GONE);
                noEnrichmentTitleView.setText(getResources().getString(R.string.OVERVIEW_NO_ENRICHMENT));
                noEnrichmentTextView.setVisibility(View.GONE);
                filterIcon.setEnabled(false);
            }
            filterIcon.setEnabled(false);
            noEnrichmentLayout.setVisibility(View.VISIBLE);
            setupFilterLink();
        }
    }

    /**
     * Dispatches by view id; views the switch does not list are ignored.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final int id = v.getId();
            switch (id) {
                case R.id.txt_expand:
                    expandAll();
                    break;
                case R.id.txt_collapse:
                    collapseAll();
                    break;
                case R.id.img_context_enrichment:
                    filterPopup.showAsDropDown(v);
                    break;
            }
        }
    };

    /**
     * Turns part of the filter hint string into a link that opens the filter screen, coloured with
     * base_color and without an underline.
     */
    private void setupFilterLink() {
        final String text = getString(R.string.OVERVIEW_ENRICHMENT_FILTER_TEXT);

        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(text);

        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                openFilterActivity();
            }

            @Override
            public void updateDrawState(TextPaint tp) {
                tp.setColor(getResources().getColor(R.color.base_color));
                tp.setUnderlineText(false);
            }
        };
        // The link covers fixed character offsets 42 to 57. The string must be at least 57
        // characters long or setSpan throws, and changing its wording changes which characters act
        // as the link.
        builder.setSpan(clickableSpan, 42, 57, 0);

        // Without LinkMovementMethod, taps are not passed to the ClickableSpan.
        noEnrichmentTextView.setMovementMethod(LinkMovementMethod.getInstance());
        noEnrichmentTextView.setText(builder, TextView.BufferType.SPANNABLE);
    }

    /**
     * Requires every view to be bound and activity to be set. The title view may be absent from
     * the layout, so it is set only when found.
     */
    private void setupListeners() {
        if (bookTitleText != null) {
            bookTitleText.setText(activity.getBookTitle());
        }

        expandButton.setOnClickListener(clickListener);
        collapseButton.setOnClickListener(clickListener);
        filterIcon.setOnClickListener(clickListener);
        enrichmentList.setOnGroupExpandListener(groupExpandListener);
        enrichmentList.setOnGroupCollapseListener(groupCollapseListener);
        setupFilterPopup();
    }

    /**
     * Walks the table of contents chapter by chapter, adding each chapter's own items and then
     * each topic's items, which gives groupEnrichments its adjacency order. Items whose chapter is
     * not in the table of contents are never added.
     */
    private void loadEnrichments() {
        final Book book = bookModel;
        ArrayList<String> filteredChapters = null;
        ArrayList<String> filteredTopics = null;
        try {
            // Any failure while reading the filter state leaves both lists null, which means no
            // filtering.
            final FilterState fs = book.getOverview();
            filteredChapters = fs.getPendingChapters();
            filteredTopics = fs.getPendingTopics();
        }
        catch (Exception e) {
        }
        ArrayList<com.tordenex.main.bookshelf.Book> tocs = book.getTocEntries();

        for (int n = 0; n < tocs.size(); n++) {
            String chapterId = tocs.get(n).getId();

            if (filteredChapters != null && filteredChapters.size() > 0 &&
                filteredChapters.contains(chapterId) ||
                filteredChapters == null || filteredChapters.size() <= 0) {
                addChapterItems(chapterId, filteredTopics);
            }

            ArrayList<com.tordenex.main.bookshelf.Book.Topic> chapterTopics = tocs.get(n).getTopics();

            if (chapterTopics.size() > 0) {
                for (int i = 0; i < chapterTopics.size(); i++) {
                    // Topic ids are checked against the same chapter-filter list, so a listed
                    // topic is included even when its chapter is not listed.
                    if (filteredChapters == null || filteredChapters.size() <= 0 ||
                        filteredChapters.contains(chapterTopics.get(i).getId())) {
                        addTopicItems(chapterId, chapterTopics.get(i).getId(), filteredTopics);
                    }
                }
            }
        }
    }

    /**
     * Example with 3 groups: the first expand raises the count to 1 and leaves both buttons
     * enabled; the third raises it to 3 and calls enableCollapseOnly. A count already at the group
     * count also calls enableCollapseOnly.
     */
    ExpandableListView.OnGroupExpandListener groupExpandListener =
            new ExpandableListView.OnGroupExpandListener() {
                @Override
                public void onGroupExpand(int groupPosition) {
                    final int groupCount = adapter.getGroupCount();
                    if (expandedGroupCount < groupCount) {
                        expandedGroupCount++;
                        if (expandedGroupCount == groupCount) {
                            enableCollapseOnly();
                        }
                        else {
                            enableExpandOnly();
                        }
                    }
                    else {
                        enableCollapseOnly();
                    }
                }
            };

    /**
     * Enables both buttons with the plain background; used while some, but not all, groups are
     * open.
     */
    private void enableExpandOnly() {
        expandButton
                .setEnabled(true);
        collapseButton.setEnabled(true);
        expandButton.setBackgroundColor(
                activity.getResources().getColor(R.color.expandAllBackground));
        collapseButton.setBackgroundColor(
                activity.getResources().getColor(R.color.expandAllBackground));
    }

    /**
     * Used when every group is open: expand is disabled and greyed, and collapse is enabled.
     */
    private void enableCollapseOnly() {
        expandButton.setEnabled(false);
        collapseButton.setEnabled(true);
        expandButton.setBackgroundColor(
                activity.getResources().getColor(R.color.expandAllLightBackground));
        collapseButton.setBackgroundResource(R.drawable.expand_all_selector);
    }

    /**
     * Used when no group is open: collapse is disabled and greyed, and expand is enabled.
     */
    private void enableExpandOnlyAll() {
        expandButton
                .setEnabled(true);
        collapseButton.setEnabled(false);
        expandButton.setBackgroundResource(R.drawable.expand_all_selector);
        collapseButton
                .setBackgroundColor(activity.getResources().getColor(R.color.expandAllLightBackground));
    }

    /**
     * Mirrors the expand listener: the count drops toward 0, and at 0 only expand stays enabled.
     */
    ExpandableListView.OnGroupCollapseListener groupCollapseListener =
            new ExpandableListView.OnGroupCollapseListener() {
                @Override
                public void onGroupCollapse(int groupPosition) {
                    if (expandedGroupCount > 0) {
                        expandedGroupCount--;
                        if (expandedGroupCount == 0) {
                            enableExpandOnlyAll();
                        }
                        else {
                            enableExpandOnly();
                        }
                    }
                    else {
                        enableExpandOnlyAll();
                    }
                }
            };

    /**
     * Disables and greys both buttons; updateEmptyState calls it when the filter hides every item.
     */
    private void disableExpandCollapse() {
        expandButton.setEnabled(false);
        collapseButton.setEnabled(false);
        expandButton.setBackgroundColor(
                activity.getResources().getColor(R.color.expandAllLightBackground));
        collapseButton.setBackgroundColor(
                activity.getResources().getColor(R.color.expandAllLightBackground));
    }

    /**
     * The popup's entries come from buildFilterOptions. A tap closes the popup first and then acts
     * on the tapped position.
     */
    private void setupFilterPopup() {
        final ListView list = new ListView(activity);
        filterPopup = ContextMenuPopup
                .createPopupWindow(buildFilterOptions(), activity, list);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                filterPopup.dismiss();
                onFilterOptionSelected(position);
            }
        });
    }

    /**
     * Tolerates a missing adapter. Each collapse fires the collapse listener, which lowers the
     * open-group count.
     */
    private void collapseAll() {
        if (adapter != null) {
            final int groupCount = adapter.getGroupCount();
            for (int n = 0; n < groupCount; n++) {
                enrichmentList.collapseGroup(n);
            }
        }
    }

    /**
     * Needs the adapter to exist, since it is not null-checked. Groups with no children are
     * skipped.
     */
    private void expandAll() {
        final int groupCount = adapter.getGroupCount();
        for (int n = 0; n < groupCount; n++) {
            final int childCount = adapter.getChildrenCount(n);
            if (childCount > 0) {
                enrichmentList.expandGroup(n);
            }
        }
    }

    /*
     * Builds the entries of the filter popup menu.
     */
    private ArrayList<HashMap<String, Object>> buildFilterOptions() {
        // Each entry's id is an action string, and its label is the string resource found under
        // that same name.
        ArrayList<HashMap<String, Object>> list = new ArrayList<>();

        final String[] statuses = AppConstants.downloadActions;
        for (int f = 0; f < statuses.length; f++) {

            HashMap<String, Object> map = new HashMap<>();
            map.put("id", statuses[f]);
            map.put("label", getString(AppUtils.getInstance().getStringResourceId(activity, statuses[f])));

            list.add(map);
        }
        return list;
    }

    /**
     * Builds a new adapter over groupData. Opening an item forwards a JSON bundle with the book
     * key, href, idref and a launch origin of 3 to the overview listener.
     */
    public void setupAdapter() {
        adapter = new EnrichmentAdapter(activity, groupData) {

            @Override
            public void openEnrichment(String href, String idref) {

                JSONObject bundle = new JSONObject();

                try {
                    bundle.put("key", EnrichmentFragment.this.bookKey);
                    bundle.put("href", href);
                    bundle.put("idref", idref);
                    bundle.put("readerLaunchOrigin", 3);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                overviewListener.onBookmarkOpened(bundle);
            }
        };


        // A new adapter starts with every group collapsed, so the open-group count restarts at 0.
        expandedGroupCount = 0;
        enrichmentList.setAdapter(adapter);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // Visibility can change before onCreateView has built the adapter, and expandAll needs it.
            if (viewReady) {
                expandAll();
            }
        }
    }

    /**
     * The adapter is built in onCreateView, which runs before onResume, so expandAll can use it
     * here.
     */
    @Override
    public void onResume() {
        super.onResume();
        expandAll();
    }

    /**
     * Action 3 adds the value and action 0 subtracts it; any other action leaves the sum as it is,
     * but the text is still redrawn. Example: 40 minus 60 gives -20, which updateCountText shows
     * as 0.
     */
    public void adjustDownloadCount(final int value, final int action) {

        if (action == 3) {
            downloadedTotal += value;
        }
        else if (action == 0) {
            downloadedTotal -= value;
        }
        updateCountText();
    }

    public void setOverviewListener(BookmarkCallback l) {
        overviewListener = l;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        changeNotifier = new ChangeNotifier();
        View view = inflater.inflate(R.layout.fragment_enrichment, container, false);
        // The activity must be set before bindViews, because setupListeners reads it.
        activity = (ActivityOverview) getActivity();
        LoadingDialog.init(activity);
        bindViews(view);
        bookModel.addObserver(this);

        // Both lists and the model data must exist before refreshData, which reads and fills them.
        groupData = new ArrayList<HashMap<String, Object>>();
        filteredEnrichments = new ArrayList<ContentItem>();
        allEnrichments = bookModel.getEnrichmentItems();
        topics = bookModel.getTocEntries();

        downloadedLabel = getActivity().getResources().getString(R.string.ENRICHMENT_DOWNLOADED);
        isSampleBook = bookModel.hasPortalAccess();
        refreshData();
        // The listener is set after refreshData; it is read only on popup choices and item opens,
        // which happen later.
        setOverviewListener((BookmarkCallback) getActivity());
        viewReady = true;
        return view;
    }

    /**
     * Stops the book model from notifying this fragment after it is destroyed.
     */
    @Override
    public void onDestroy() {
        if (bookModel != null) {
            bookModel.deleteObserver(this);
        }
        super.onDestroy();
    }

    @Override
    public void update(Observable arg0, Object arg1) {
        // The payload is cast to AppEvent, so any other payload type fails the cast. Events with
        // other names are ignored.
        final String key = ((AppEvent) arg1).name;
        if (key.equals("enrichmentDataPopulated")) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Rebuilds on the UI thread and clears the lists in place, because the current
                    // adapter holds groupData.
                    allEnrichments = bookModel.getEnrichmentItems();
                    groupData.clear();
                    filteredEnrichments.clear();
                    refreshData();
                    expandAll();
                }
            });
        }
        else if (key.equals("enrichmentFilterApplied")) {
            // Loading and grouping only append, so both lists are replaced with new empty lists
            // before the rebuild, leaving the list held by the current adapter untouched.
            groupData = new ArrayList<HashMap<String, Object>>();
            filteredEnrichments = new ArrayList<ContentItem>();

            // The dialog is dismissed by reloadInBackground once the list is expanded.
            LoadingDialog.getInstance().show(
                    getActivity().getResources().getString(R.string.SEARCH_RESULTS_LOADING), "",
                    false);
            reloadInBackground();
        }
    }

}
