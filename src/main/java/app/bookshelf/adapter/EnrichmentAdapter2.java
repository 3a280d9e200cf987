/*
 * Lists enrichment content items as EnrichmentRow views, each showing a type icon, title, optional
 * download size, and either a status icon or a progress control. Each row registers as an Observer
 * of the item it shows and redraws its status icon or progress when that item reports download
 * events. Binding runs through the shared currentItem field: getView sets it before the row's
 * bindView, findViews, fillContent and updateDownloadState read it, so those must only run right
 * after it is set. When actions are enabled, clicks are mapped back to an item through the clicked
 * view's tag and become onItemEvent calls with numeric codes.
 */
package app.bookshelf.adapter;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ascendlearning.navigate2ereader.R;
import com.taldatra.customviews.ProgressButton;
import com.taldatra.util.AppUtils;
import com.tordenex.main.bookshelf.ContentItem;

import app.core.event.AppEvent;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class EnrichmentAdapter2 extends BaseAdapter {

    private final Context context;

    /**
     * Only compared with the empty string in fillContent, where it selects the icon's left
     * padding.
     */
    private final String bookDir;
    /**
     * Layout resource that each EnrichmentRow inflates into itself.
     */
    private final int layoutId;
    ArrayList<ContentItem> items;
    /**
     * Item most recently passed to getView; the row binding methods read this shared field, not
     * their own boundItem.
     */
    com.tordenex.main.bookshelf.ContentItem currentItem = null;
    /**
     * When false, rows get no click listeners, so the download icon and progress area ignore taps.
     */
    private Boolean actionsEnabled = false;

    public EnrichmentAdapter2(Context context, int layoutId,
                              ArrayList<com.tordenex.main.bookshelf.ContentItem> items, String bookDir,
                              Boolean actionsEnabled) {
        super();
        this.layoutId = layoutId;
        this.context = context;
        this.items = items;
        this.bookDir = bookDir;

        this.actionsEnabled = actionsEnabled;
    }

    @Override
    public int getCount() {
        if (items == null) {
            return 0;
        } else {
            return items.size();
        }
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        EnrichmentRow view = null;
        // convertView is assumed to be an EnrichmentRow created earlier by this adapter.
        view = (EnrichmentRow) convertView;
        com.tordenex.main.bookshelf.ContentItem thisItem = null;
        thisItem = items.get(position);
        // Must be set before bindView and updateDownloadState run, because both read currentItem.
        currentItem = thisItem;
        String curTagItem = thisItem.getId();
        // A new row is bound once. A recycled row is rebound only when its tag, the id of the item
        // it last showed, differs from this item's id, so a row reused for the same item keeps its
        // observer registration.
        if (view == null) {
            view = new EnrichmentRow(this.context, parent);
            view.bindView();
        } else if (!curTagItem.equals(view.getTag())) {
            // reused view, but for different data, so we must rebind
            view.unbindObserver();
            // The old item's observer is dropped first so its later events cannot redraw a row
            // that now shows another item.
            view.bindView();
        }
        // Runs on every call: bindView leaves both controls hidden, and a row reused for the same
        // item skips bindView entirely, so this is what shows the current download state.
        view.updateDownloadState();
        // Listeners are set again on every call; they find their item from the clicked view's tag,
        // not from position.
        bindClickListeners(view, position);

        return view;
    }

    private void bindClickListeners(final EnrichmentRow enrichmentRow, int position) {
        com.tordenex.main.bookshelf.ContentItem thisItem;
        thisItem = items.get(position);
        currentItem = thisItem;
        // Download icon clicks act on the item's download status through handleItemClick, while
        // progress area clicks always go to onItemAction.
        if (actionsEnabled) {
            enrichmentRow.downloadIcon.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    com.tordenex.main.bookshelf.ContentItem ciItem = findItemForView(v);
                    handleItemClick(ciItem);
                }
            });
            enrichmentRow.progressLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    com.tordenex.main.bookshelf.ContentItem ciItem = findItemForView(v);
                    onItemAction(ciItem);
                }
            });
        }
    }

    /**
     * Row view that inflates the adapter's layout into itself and observes one ContentItem at a
     * time; boundItem records which item it is registered with so unbindObserver can remove it.
     */
    class EnrichmentRow extends RelativeLayout implements Observer {
        ImageView icon, downloadIcon;
        TextView title, sizeText;
        ProgressButton progressBar;
        RelativeLayout progressLayout;
        TextView cancelText;
        com.tordenex.main.bookshelf.ContentItem boundItem;
        int baseIconPaddingLeft;

        public EnrichmentRow(Context context, ViewGroup parent) {
            super(context);
            ((Activity) context).getLayoutInflater().inflate(EnrichmentAdapter2.this.layoutId, this);
            // Original left padding from the layout, reused by fillContent to reset the icon
            // before any indent is applied.
            baseIconPaddingLeft = findViewById(R.id.img_book_enrichment).getPaddingLeft();
            unbindObserver();
        }

        /*
                 * Adjusts icon position based on depth (indentation)
                 */
        private void applyIndent(int indentLevel) {
            // Indentation is a single fixed step regardless of depth. Any level above zero adds
            // paddingEnrichmentLevel to the current left padding, so 8 px plus a 16 px step gives
            // 24 px for level 1 and level 3 alike. It also zeroes the other paddings. fillContent
            // resets the left padding first, so repeated binds do not stack the step.
            if (indentLevel > 0) {
                int offsetX = icon.getPaddingLeft()
                        + getResources().getDimensionPixelSize(R.dimen.paddingEnrichmentLevel);
                icon.setPadding(offsetX, 0, 0, 0);
            }
        }

        /**
         * Maps a download status code to the controls. Codes 0 and 3 show the download icon with a
         * download or trash image and reset progress. Code 1 shows it with a timer image, and code
         * 2 hides it and shows the progress area. Any other code changes nothing.
         */
        private void updateStatusIcon(Integer eventData) {
            switch (eventData) {
                case 0:
                    // Progress is reset before the visibility change is queued, because
                    // setProgressValue ignores the bar once it is hidden.
                    setProgressValue(0);
                    setButtonVisibility(View.VISIBLE, View.GONE, R.drawable.ic_enrich_download);
                    break;
                case 1:
                    setButtonVisibility(View.VISIBLE, View.GONE, R.drawable.ic_timmer_icon);
                    break;
                case 2:
                    setButtonVisibility(View.GONE, View.VISIBLE, R.drawable.ic_enrich_download);
                    break;
                case 3:
                    setProgressValue(0);
                    setButtonVisibility(View.VISIBLE, View.GONE, R.drawable.ic_trash);
                    break;
            }

        }

        /**
         * Receives values from progress events; they only reach the bar while it is visible, that
         * is after status 2.
         */
        private void updateProgress(int value) {
            setProgressValue(value);

        }

        /**
         * Registers with currentItem, records it as boundItem, looks up views, fills content,
         * hides both controls and tags the row with the item id that getView compares on reuse.
         */
        private void bindView() {
            currentItem.addObserver(this);
            boundItem = currentItem;
            findViews();
            fillContent();
            setButtonVisibility(View.GONE, View.GONE, 0);
            setTag(currentItem.getId());

        }

        private void findViews() {
            icon = (ImageView) findViewById(R.id.img_book_enrichment);
            title = (TextView) findViewById(R.id.txt_enrichment_listcontent);
            downloadIcon = (ImageView) findViewById(R.id.img_enrichment_download);
            // The id tags on the download icon and progress area are what findItemForView matches
            // when either is clicked.
            downloadIcon.setTag(currentItem.getId());

            progressBar = (ProgressButton) findViewById(R.id.progressBarEnrichment);
            progressLayout = (RelativeLayout) findViewById(R.id.progressBarLayout);
            progressLayout.setTag(currentItem.getId());
            cancelText = (TextView) findViewById(R.id.txtProgressCancel);
            sizeText = (TextView) findViewById(R.id.txt_download_size);

        }

        /**
         * Non-downloadable items get both controls hidden; the disabled trash image is set on the
         * hidden icon.
         */
        private void updateDownloadState() {
            if (currentItem.getDownloadable()) {
                updateStatusIcon(currentItem.getDownloadStatus());
            } else {
                setButtonVisibility(View.GONE, View.GONE, R.drawable.ic_trash_disable);// ic_trash_disable
            }

        }

        /*
                 * Sets relevant enrichment type icon on item row
                 *
                 * @param type
                 */
        private void setTypeIcon(String type, boolean isDownloadable) {

            // The icon is chosen by type: html depends on downloadability (package or weblink),
            // quizanimation shares the html package image, and any unlisted type falls back to
            // ic_file_other.
            if (type.equals("image")) {
                icon.setImageResource(R.drawable.ic_image_icon);
            } else if (type.equals("audio")) {
                icon.setImageResource(R.drawable.ic_audio_icon);
            } else if (type.equals("video")) {
                icon.setImageResource(R.drawable.ic_video_icon);
            } else if (type.equals("tip")) {
                icon.setImageResource(R.drawable.ic_tips_icon);
            } else if (type.equals("quiz")) {
                icon.setImageResource(R.drawable.ic_quiz_icon_toc);
            } else if (type.equals("gallery")) {
                icon.setImageResource(R.drawable.ic_ppt_icon);
            } else if (type.equals("html") && isDownloadable) {
                icon.setImageResource(R.drawable.ic_html_package);
            } else if (type.equals("html") && !isDownloadable) {
                icon.setImageResource(R.drawable.ic_html_weblink);
            } else if (type.equals("file")) {
                icon.setImageResource(R.drawable.ic_file_icon);
            } else if (type.equals("doc")) {
                icon.setImageResource(R.drawable.ic_file_doc);
            } else if (type.equals("pdf")) {
                icon.setImageResource(R.drawable.ic_file_pdf);
            } else if (type.equals("spreadsheet")) {
                icon.setImageResource(R.drawable.ic_file_spreadsheet);
            } else if (type.equals("compressed")) {
                icon.setImageResource(R.drawable.ic_file_zip);
            } else if (type.equals("text")) {
                icon.setImageResource(R.drawable.ic_file_txt);
            } else if (type.equals("thirdpartyvideo")) {
                icon.setImageResource(R.drawable.ic_limelight_icon);
            } else if (type.equals("quizanimation")) {
                icon.setImageResource(R.drawable.ic_html_package);
            } else {
                icon.setImageResource(R.drawable.ic_file_other);
            }
        }

        /**
         * runOnUiThread runs this at once on the UI thread or posts it there otherwise, so it
         * works from the Observer callback whatever thread delivers it; the context must be an
         * Activity for the cast. The image is set every time, but visibility changes only when it
         * differs from the current value, and the progress bar always follows the progress area.
         */
        private void setButtonVisibility(final Integer downloadIconVisibility,
                                         final Integer progressLayoutVisibility, final int iconRes) {
            ((Activity) context).runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    downloadIcon.setImageResource(iconRes);
                    Integer curProgressLayoutVisibility = progressLayout.getVisibility();
                    Integer curDownloadIconVisibility = downloadIcon.getVisibility();

                    if (curProgressLayoutVisibility != progressLayoutVisibility) {
                        progressLayout.setVisibility(progressLayoutVisibility);
                        progressBar.setVisibility(progressLayoutVisibility);
                    }
                    if (curDownloadIconVisibility != downloadIconVisibility) {
                        downloadIcon.setVisibility(downloadIconVisibility);
                    }
                }
            });

        }

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
        private void fillContent() {
            String type = currentItem.getType();
            String subType = currentItem.getSubType();
            // These two subtypes replace the type only for icon selection.
            if (subType.equals("thirdpartyvideo") || subType.equals("quizanimation")) {
                type = subType;
            }
            String desc = currentItem.getTitle();
            int level = currentItem.getLevel();
            int fileSize = currentItem.getFileSize();
            title.setText(desc);
            boolean isDownloadable = currentItem.getDownloadable();
            setTypeIcon(type, isDownloadable);

            // An empty bookDir puts the icon flush left; otherwise the layout's original left
            // padding is restored, which also undoes an indent left from an earlier bind.
            if (bookDir.equals("")) {
                icon.setPadding(0, icon.getPaddingTop(), icon.getPaddingRight(), icon.getPaddingBottom());
            } else {
                icon.setPadding(baseIconPaddingLeft, icon.getPaddingTop(), icon.getPaddingRight(), icon.getPaddingBottom());
            }
            // Size is shown only for downloadable items with a positive size, formatted by
            // AppUtils; otherwise the size text is hidden.
            if (fileSize > 0 && isDownloadable) {
                String downloadSize = AppUtils.getInstance().formatFileSize(fileSize, context);
                sizeText.setText("" + downloadSize);
                sizeText.setVisibility(View.VISIBLE);
            } else {
                sizeText.setVisibility(View.GONE);
            }
            applyIndent(level);

        }

        /**
         * Also runs on the UI thread; a value arriving while the bar is hidden is dropped, not
         * kept for later.
         */
        private void setProgressValue(final Integer value) {
            ((Activity) context).runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (progressBar.getVisibility() == View.VISIBLE) {
                        progressBar.setProgress(value);
                    }
                }
            });

        }

        /**
         * Removes this row from the item it last registered with; getView calls it before
         * rebinding to a different item.
         */
        public void unbindObserver() {
            if (boundItem != null) {
                boundItem.deleteObserver(this);
            }

        }

        /**
         * Event data is cast to AppEvent. A status change carries an Integer status code and a
         * progress change carries an Integer progress value; any other event type is ignored.
         */
        @Override
        public void update(Observable observable, Object data) {
            AppEvent event = (AppEvent) data;
            String eventType = event.type;
            if (eventType.equals("assetDownloadStatusChanged")) {
                Integer eventData = (Integer) event.data;
                updateStatusIcon(eventData);
            } else if (eventType.equals("assetDownloadProgressChanged")) {
                Integer eventData = (Integer) event.data;
                updateProgress(eventData);
            }
        }

    }

    // Hook for subclasses, called with an event code and the affected item
    public void onItemEvent(int i, com.tordenex.main.bookshelf.ContentItem ciItem) {
    }

    public void onItemAction(com.tordenex.main.bookshelf.ContentItem ciItem) {
        // Progress area clicks and status 1 download icon clicks both end here as event code 6.
        onItemEvent(6, ciItem);
    }

    //Gets com.tordenex.main.bookshelf.ContentItem object  based on which view item was clicked
    private com.tordenex.main.bookshelf.ContentItem findItemForView(View view) {
        // Linear search for the first item whose id equals the view's tag; returns null when none
        // matches.
        com.tordenex.main.bookshelf.ContentItem foundItem = null;
        for (int i = 0; i < items.size(); i++) {
            com.tordenex.main.bookshelf.ContentItem curItem = items.get(i);
            if (view.getTag().equals(curItem.getId())) {
                foundItem = curItem;
                break;
            }
        }
        return foundItem;
    }

    //Decides what action should be executed based on the download status of the asset
    private void handleItemClick(com.tordenex.main.bookshelf.ContentItem ciItem) {
        // Only downloadable items react. Status 0 raises event 4, status 3 raises event 5, and
        // status 1 goes to onItemAction (event 6). Status 2 or any other value does nothing.
        int downloadStatus = ciItem.getDownloadStatus();
        if (ciItem.getDownloadable()) {
            if (downloadStatus == 0) {
                onItemEvent(4, ciItem);
            } else if (downloadStatus == 3) {
                onItemEvent(5, ciItem);
            } else if (downloadStatus == 1) {
                onItemAction(ciItem);
            }
        }
    }

}
