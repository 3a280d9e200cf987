/*
 * Shows one book's overview screen. onCreateView takes the current book from the controller
 * returned by OpenPageFacade and a status string from the fragment arguments. It then binds the
 * views, fills in the metadata text, turns the book's enrichment and glossary items into counted
 * labels in a grid, and sets the read button and progress bar from the book's download status. The
 * host ActivityOverview is shared state: it receives button clicks, loads the cover, and runs the
 * posted button and progress changes on its UI thread. The public update methods need onCreateView
 * to have run, because they use the bound views and the activity.
 */
package com.tordenex.overview.contents;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.bookshelf.adapter.OverviewListAdapter;

import com.android.volley.toolbox.NetworkImageView;
import com.ascendlearning.navigate2ereader.R;
import com.taldatra.customviews.ExpandableTextView;
import com.taldatra.customviews.ProgressButton;
import com.taldatra.util.AppUtils;
import com.tordenex.bookshelf.model.Book;
import com.tordenex.main.bookshelf.BookshelfController;
import com.tordenex.main.bookshelf.ChapterItem;
import com.tordenex.main.bookshelf.ContentItem;
import com.tordenex.main.mediator.OpenPageFacade;
import com.tordenex.overview.ActivityOverview;

import java.util.ArrayList;

/**
 * OverviewFragment displays the overview details for a book defined with the Book and the
 * corresponding cover image.
 */
public class OverviewFragment extends Fragment {

    private TextView statusText;
    private ImageView statusImage;
    private ActivityOverview activity;
    private NetworkImageView coverImage;
    private Button readButton;
    private ExpandableTextView descriptionText;
    private TextView publisherText;
    private TextView copyrightText;
    private TextView copyrightTitleText;
    private TextView pagesText;
    private TextView pagesTitleText;
    private TextView isbnText;
    private TextView authorText;

    private ProgressButton progressButton;
    private RelativeLayout progressLayout;
    private RelativeLayout enrichmentLayout;
    private GridView enrichmentGrid;
    private TextView cancelText;

    private ArrayList<String> enrichmentLabels;
    private String bookStatus = "";

    private Book book;

    /**
     * Needs activity and book to be set first, because it reads both. The cover image is looked up
     * in the activity's view tree, not in the fragment's inflated view, so the activity must
     * already contain img_book_cover. At most one status banner is shown, chosen from bookStatus.
     * With "revokedBook", an empty revoke message keeps the layout's text and colours. "expired"
     * turns the banner orange. "outdated" shows only when the update-required type is not -1.
     */
    private void bindViews(View view) {
        coverImage = activity.findViewById(R.id.img_book_cover);
        readButton = view.findViewById(R.id.btn_read);
        descriptionText = view.findViewById(R.id.txt_desc);
        publisherText = view.findViewById(R.id.txt_publisher);
        copyrightText = view.findViewById(R.id.txt_copyright);
        pagesText = view.findViewById(R.id.txt_pages);
        pagesTitleText = view.findViewById(R.id.txt_pages_title);
        isbnText = view.findViewById(R.id.txt_isbn);
        authorText = view.findViewById(R.id.txt_author);
        enrichmentLayout = view.findViewById(R.id.rl_enrichment_detail_overview);
        enrichmentGrid = view.findViewById(R.id.gridViewEnrichment);
        progressButton = view.findViewById(R.id.progressBarOverview);
        progressLayout = view.findViewById(R.id.progressBarLayout);
        cancelText = view.findViewById(R.id.txtCancel);
        copyrightTitleText = view.findViewById(R.id.txt_copyright_title);
        statusText = view.findViewById(R.id.txt_book_status);
        statusImage = view.findViewById(R.id.img_overview);
        ImageView sampleBookTag = view.findViewById(R.id.sample_book_tag);

        activity.loadCoverImage(coverImage);

        if (readButton != null) {
            readButton.setOnClickListener(clickListener);
        }

        if (cancelText != null) {
            cancelText.setOnClickListener(clickListener);
        }
        int updateRequiredType = book.getUpdateRequiredOnType();

        if (bookStatus.equals("revokedBook"))
        {
            statusText.setVisibility(View.VISIBLE);
            statusImage.setVisibility(View.VISIBLE);
            String revokeMessage = book.getRevokeMessage();
            if (!(revokeMessage.equals("")))
            {
                statusText.setText(revokeMessage);
            }
        }
        else if(bookStatus.equals("expired"))
        {
            statusText.setVisibility(View.VISIBLE);
            statusImage.setVisibility(View.VISIBLE);
            statusText.setText(R.string.COMMON_EXPIRED_MSG);
            statusText.setBackgroundColor(getResources().getColor(R.color.orange));
            statusImage.setBackgroundColor(getResources().getColor(R.color.orange));
        }
        else if ((bookStatus.equals("outdated")) && (updateRequiredType != -1))
        {
            statusText.setVisibility(View.VISIBLE);
            statusImage.setVisibility (View.VISIBLE);
            statusText.setText(R.string.COMMON_OUTDATED_VERSION_MSG);
            statusText.setBackgroundColor(Color.rgb(187, 53, 106));
            statusImage.setBackgroundColor(Color.rgb(187, 53, 106));
        }

        // The Boolean is unboxed in the check below, so a null from hasPortalAccess would throw.
        Boolean hasPortal = book.hasPortalAccess();

        if (sampleBookTag != null && hasPortal) {
            sampleBookTag.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Adds to enrichmentLabels, which setupEnrichment must create first. Each label is a count, a
     * space and a localised word, and the list order is fixed by the checks below, not by item
     * order. For example, 3 "image" items and one downloadable "html" item give two labels: "3 "
     * plus the images text, then "1 " plus the HTML packages text.
     */
    private void buildEnrichmentLabels(ArrayList<ContentItem> enrichmentMediaList, ArrayList<ChapterItem> glossaryList) {
        int imageCount = 0;
        int audioCount = 0;
        int videoCount = 0;
        int galleryCount = 0;
        int tipCount = 0;
        int quizCount = 0;
        int fileCount = 0;
        int htmlPackageCount = 0;
        int htmlWeblinkCount = 0;

        boolean downloadable;
        ContentItem contentItem;
        if (enrichmentMediaList != null) {
            for (int i = 0; i < enrichmentMediaList.size(); i++) {
                contentItem = enrichmentMediaList.get(i);

                String argType = contentItem.getType();
                downloadable = contentItem.getDownloadable();

                // Types not listed here are skipped. "html" items are split by their downloadable
                // flag into packages and weblinks.
                if (argType.equals("image")) {
                    imageCount++;
                } else if (argType.equals("audio")) {
                    audioCount++;
                } else if (argType.equals("video")) {
                    videoCount++;
                } else if (argType.equals("gallery")) {
                    galleryCount++;
                } else if (argType.equals("tip")) {
                    tipCount++;
                } else if (argType.equals("file")) {
                    fileCount++;
                } else if (argType.equals("html") && downloadable) {
                    htmlPackageCount++;
                } else if (argType.equals("html") && !downloadable) {
                    htmlWeblinkCount++;
                }
            }
        }
        if (glossaryList != null) {
            // The quiz count is simply the number of glossary entries.
            quizCount = glossaryList.size();
        }

        if (imageCount > 0) {
            enrichmentLabels.add(imageCount + " " + activity.getString(R.string.OVERVIEW_IMAGES));
        }

        if (audioCount > 0) {
            enrichmentLabels.add(audioCount + " " + activity.getString(R.string.OVERVIEW_AUDIOS));
        }

        if (videoCount > 0) {
            enrichmentLabels.add(videoCount + " " + activity.getString(R.string.OVERVIEW_VIDEOS));
        }

        if (galleryCount > 0) {
            enrichmentLabels.add(galleryCount + " " + activity.getString(R.string.OVERVIEW_GALLERIES));
        }

        if (tipCount > 0) {
            enrichmentLabels.add(tipCount + " " + activity.getString(R.string.OVERVIEW_TIPS));
        }

        if (quizCount > 0) {
            enrichmentLabels.add(quizCount + " " + activity.getString(R.string.OVERVIEW_QUIZZES));
        }

        if (htmlPackageCount > 0) {
            enrichmentLabels.add(htmlPackageCount + " " + activity.getString(R.string.OVERVIEW_HTML_PACKAGES));
        }

        if (htmlWeblinkCount > 0) {
            enrichmentLabels.add(htmlWeblinkCount + " " + activity.getString(R.string.OVERVIEW_HTML_WEBLINKS));
        }

        if (fileCount > 0) {
            enrichmentLabels.add(fileCount + " " + activity.getString(R.string.OVERVIEW_FILES));
        }
    }

    private void populateDetails() {
        // Fall back to the default text when the book has no description
        String description = book.getDescription();
        if (description == null || description.trim().isEmpty()) {
            description = getString(R.string.OVERVIEW_DESCRIPTION_TEXT);
        }
        // Trimmed here as well, so a description with surrounding spaces shows without them.
        descriptionText.setText(description.trim());
        publisherText.setText(book.getPublisher());
        String astring = book.getCopyright();
        if (astring == null || astring.equals("")) {
            setCopyrightVisibility(View.GONE);
        } else {
            setCopyrightVisibility(View.VISIBLE);
            copyrightText.setText(book.getCopyright());
        }
        updatePagesVisibility();
        isbnText.setText(book.getIsbn());
        authorText.setText(book.getAuthor());
    }

    private String getResourceString(int resourceId) {
        return activity.getResources().getString(resourceId);
    }

    /**
     * Shared by the read button and the cancel text, which bindViews registers. It dispatches on
     * the view id and leaves the actual handling to the activity.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_read:
                    activity.onReadClicked();
                    break;

                case R.id.txtCancel:
                    activity.requestCancelDownload();
                    break;
            }
        }
    };

    /**
     * The text is compared on the calling thread, and the change is posted through the activity,
     * so background callers can use this method. If the button already shows the text, nothing is
     * posted.
     */
    private void setReadButtonText(final String textValue) {
        if (readButton != null && !readButton.getText().toString().equals(textValue)) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    readButton.setText(textValue);
                }
            });
        }
    }

    /**
     * Updates content of enrichment melting pot
     */
    private void setupEnrichment() {
        ArrayList<ContentItem> enrichmentMediaList = book.getEnrichmentItems();
        ArrayList<ChapterItem> enrichmentGlossaryList = book.getGlossaryEntries();
        // Enrichment is shown when either list has items; when both are null or empty, the whole
        // section is hidden.
        if ((enrichmentMediaList != null && enrichmentMediaList.size() > 0) || (enrichmentGlossaryList != null && enrichmentGlossaryList.size() > 0)) {
            enrichmentLabels = new ArrayList<>();
            buildEnrichmentLabels(enrichmentMediaList, enrichmentGlossaryList);
            OverviewListAdapter adapter = new OverviewListAdapter(activity, R.layout.adapter_overview_enrichment, enrichmentLabels);
            enrichmentGrid.setAdapter(adapter);
            // The value passed on is the label count when there are 6 or fewer labels. With more,
            // it is count / 2 plus one: 9 labels give 4 + 1 = 5 and 7 labels give 3 + 1 = 4.
            int count = adapter.getCount();
            int gridViewHeight = 0;
            if (count > 6) {
                gridViewHeight = count / 2;
                gridViewHeight = (int) Math.ceil(gridViewHeight);
                gridViewHeight++;    // to handle the last row.
            } else
                gridViewHeight = count;
            AppUtils.getInstance().setGridViewHeight(enrichmentGrid, gridViewHeight);
            adapter.notifyDataSetChanged();
        } else {
            enrichmentLayout.setVisibility(View.GONE);
        }
    }

    private void setProgressVisibility(final Integer visibility) {
        if (progressLayout != null) {
            // The visibility is read when the posted runnable runs, not when the call is made.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Skips the call when the layout already has the requested visibility.
                    if (progressLayout.getVisibility() != visibility) {
                        progressLayout.setVisibility(visibility);
                    }
                }
            });
        }
    }

    private void setCopyrightVisibility(int visibility) {
        copyrightTitleText.setVisibility(visibility);
        copyrightText.setVisibility(visibility);
    }

    /**
     * The number shown in the pages row comes from getVersionCode. A value of 0 or less hides both
     * the row's title and its value.
     */
    private void updatePagesVisibility() {
        int fakepages;
        fakepages = book.getVersionCode();
        if (fakepages > 0) {
            pagesText.setVisibility(View.VISIBLE);
            pagesTitleText.setVisibility(View.VISIBLE);
            pagesText.setText(String.valueOf(fakepages));
        } else {
            pagesText.setVisibility(View.GONE);
            pagesTitleText.setVisibility(View.GONE);
        }
    }

    /**
     * Forces the progress layout visible before the value is set. Both steps go through
     * runOnUiThread, so from a background thread they are queued in this order.
     */
    private void setProgressValue(final Integer value) {
        setProgressVisibility(View.VISIBLE);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressButton != null) {
                    progressButton.setProgress(value);
                }
            }
        });
    }

    /**
     * Maps the download-status code to the button label and the progress display. Codes -1, 0 and
     * 4 show the download text, 1 shows read now, 2 and 3 show downloading, and any other code
     * changes nothing. For -1, 0, 4 and 1, the hide call must come after setProgressValue: that
     * method makes the layout visible, so the later GONE leaves the bar updated but hidden.
     */
    public void updateButtonState(Integer mode, int progress) {
        switch (mode) {
            case -1:
            case 0:
            case 4:
                setProgressValue(progress);
                setProgressVisibility(View.GONE);
                setReadButtonText(getResourceString(R.string.OVERVIEW_BTN_DOWNLOAD));
                break;
            case 1:
                setProgressValue(progress);
                setProgressVisibility(View.GONE);
                setReadButtonText(getResourceString(R.string.OVERVIEW_BTN_READ_NOW));
                break;
            case 2:
                // Code 2 shows the bar without touching its value. Code 3 below updates the value,
                // which also makes the bar visible.
                setProgressVisibility(View.VISIBLE);
                setReadButtonText(getResourceString(R.string.OVERVIEW_BTN_DOWNLOADING));
                break;
            case 3:
                setReadButtonText(getResourceString(R.string.OVERVIEW_BTN_DOWNLOADING));
                setProgressValue(progress);
                break;
            default:
                break;
        }
    }

    /**
     * Only statusText is null-checked; statusImage is assumed to be bound along with it. This
     * method changes the views directly, so it must be called on the UI thread.
     */
    public void setStatusVisibility(int value)
    {
        if(statusText != null)
        {
            statusText.setVisibility(value);
            statusImage.setVisibility(value);
        }
    }

    /**
     * Makes the section visible, then rebuilds the labels into a new list. If both lists are still
     * empty, setupEnrichment hides the section again.
     */
    public void showEnrichment() {
        enrichmentLayout.setVisibility(View.VISIBLE);
        setupEnrichment();
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        // Three columns in landscape and two otherwise. The grid height computed in
        // setupEnrichment is not recalculated here.
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            enrichmentGrid.setNumColumns(3);
        } else {
            enrichmentGrid.setNumColumns(2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The book must be loaded before bindViews and populateDetails, which read it. The
        // arguments must contain a String under "bookStatus", because bindViews calls equals on
        // it.
        BookshelfController libraryController = (BookshelfController) OpenPageFacade.getInstance().retrieveProxy("LIBRARY_PROXY");
        book = libraryController.getCurrentBook();
        bookStatus = (String) this.getArguments().getSerializable("bookStatus") ;
        View rootView = inflater.inflate(R.layout.fragment_overview, container, false);

        // Must be set before bindViews, which uses the activity for the cover lookup and for the
        // click handling.
        activity = (ActivityOverview) getActivity();

        bindViews(rootView);
        populateDetails();
        setupEnrichment();

        int downloadStatus = book.getDownloadStatus();
        // The page count is what is passed as the progress value for the initial button state.
        int progress = book.getPageCount();
        updateButtonState(downloadStatus,progress);

        return rootView;
    }
}
