/*
 * Backs a bookshelf list or grid. getView creates or recycles one BookItemView row per Book, binds
 * the row to that book and registers it as an observer of the book. When the book later fires a
 * "downloadStatusChanged" or "READ_STATUS_CHANGED" event, the row re-runs its status transitions,
 * which set the progress views, badges, download button and cover dimming. A row whose book id is
 * "0" is drawn as a borrow placeholder instead. shelfType picks which subscriptions count for
 * expiry and badges. View updates go through runOnUiThread on the context cast to Activity, and
 * covers load through a shared Volley ImageLoader.
 */
package app.bookshelf.adapter;

import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.ascendlearning.navigate2ereader.R;
import com.taldatra.util.AppUtils;
import com.taldatra.util.DebugLog;
import com.taldatra.util.ImageCacheLoader;
import com.tordenex.bookshelf.model.Book;
import com.tordenex.bookshelf.model.Subscription;
import com.tordenex.main.OpenPageApplication;
import app.download2.AnalyticsTracker;
import app.download2.AppConstants;
import app.download2.StoragePaths;
import app.core.event.AppEvent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

public class BookshelfAdapter extends BaseAdapter {

    private final Context context;
    /**
     * Helper taken from the application-wide ImageCacheLoader singleton; it also supplies the
     * image listener that loadCover passes to imageLoader.
     */
    private final ImageCacheLoader imageLoaderHelper;
    private final ImageLoader imageLoader;
    /**
     * May be null, in which case getCount reports 0; getItem and getView index it directly with no
     * bounds check.
     */
    private ArrayList<Book> books;
    private final int layoutId;
    private final AppUtils appUtils;
    /**
     * Compared with each Subscription's type to find expiry and expired state, and with fixed
     * shelf names such as "library", "portal" and "organization" to switch display rules.
     */
    private String shelfType = "";
    private final int selectedPosition = -1;


    public BookshelfAdapter(Context context, int id, ArrayList<Book> rows, String type) {
        this.layoutId = id;
        this.context = context;
        this.books = rows;
        appUtils = AppUtils.getInstance();
        this.shelfType = type;
        imageLoaderHelper = ImageCacheLoader.getInstance(context.getApplicationContext());
        imageLoader = imageLoaderHelper.getImageLoader();
    }

    /**
     * One listener shared by every row's more, cancel, download and borrow views; the clicked
     * view's tag is what tells them apart.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onItemButtonClick(v);
        }
    };

    @Override
    public int getCount() {
        return books == null ? 0 : books.size();
    }

    @Override
    public Object getItem(int position) {
        return books.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is only the position, so ids shift whenever setBooks swaps the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Book bookInstance = books.get(position);
        View rowView = null;
        String bookId = bookInstance.getBookId();
        BookItemView holder;
        // No recycled view, so a new ForwardingItemView is built and the row layout is inflated
        // into it.
        if (convertView == null) {
            holder = new ForwardingItemView(this, context);
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // With a non-null root, inflate attaches the layout to holder and returns holder
            // itself, so v and holder are the same view and the tag lands on the row.
            View v = inflater.inflate(layoutId, holder);
            // Must run after inflate, because bindViews looks up the inflated children by id.
            holder.bindViews();
            v.setTag(-1, holder);
            rowView = v;
        } else {
            // Recycled row: detach it from its previous book first, so that book's later events no
            // longer redraw a row now showing another book, then reset the progress views and the
            // cover placeholder.
            holder = (BookItemView) convertView.getTag(-1);
            holder.unbind();
            holder.progressLayout.setVisibility(View.GONE);
            holder.coverView.setImageResource(R.drawable.loader_img);
            holder.progressBar.setVisibility(View.GONE);
            rowView = convertView;

        }
        // setBook runs before applyStatus, so the views are bound and the row is observing the new
        // book before the status transition draws on them.
        holder.setBook(bookInstance);
        // Placeholder rows with id "0" have no download status to show.
        if (!bookId.equals("0")) {
            holder.applyStatus(bookInstance.getDownloadStatus());
        }
        holder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View itemView) {
                onItemClick(itemView);
            }
        });
        return rowView;
    }

    /**
     * Only swaps the reference; the caller must still call notifyDataSetChanged for the list to
     * redraw.
     */
    public void setBooks(ArrayList<Book> books) {
        this.books = books;
    }

    public void onItemClick(View view) {
        throw null;
    }

    public void onItemButtonClick(View view) {
        throw null;
    }

    public void onDownloadStateChanged(Integer state) {
        throw null;
    }

    /**
     * A row view that is also a java.util.Observer of its Book. The view fields are filled once by
     * bindViews and reused across every book the row is recycled for.
     */
    class BookItemView extends RelativeLayout implements Observer {

        private Book book;
        private NetworkImageView coverView;
        private TextView titleView;
        private TextView authorView;
        private TextView expiryView;
        private TextView pendingInvitesListView;
        private TextView pendingInvitesGridView;
        private ImageView moreButton;
        private ProgressBar listProgress;
        private View backgroundView;
        private ImageView tagView;
        private ImageView sampleTag, subscriptionTag;
        private TextView borrowView;
        private RelativeLayout progressLayout;
        private ProgressBar progressBar;
        private ImageButton cancelButton;
        private RelativeLayout pendingInvitesLayout;
        private TextView nameView;
        private ImageView downloadButton;
        private TextView bookIdView;
        private FrameLayout itemImageLayout = null;
        private RelativeLayout moreLayout = null;
        private RelativeLayout listItemLayout = null;
        private RelativeLayout gridLayout = null;
        private Drawable.ConstantState itemImageBackground, moreBackground, listItemBackground, gridBackground;

        /**
         * Picks one badge by priority: book status 3 gives "revokedBook", then an expired
         * subscription on this shelf gives "expired", then updateRequiredOnType 1 or 2 gives
         * "outdated", else "". For example, a book with status 3 is "revokedBook" even if its
         * subscription is expired.
         */
        private String getBadgeState() {
            if (book.getBookStatus() == 3) {
                return "revokedBook";
            }
            ArrayList<Subscription> subscriptions = book.getSubscriptions();
            // With no subscription list, the method returns "" here and never reaches the outdated
            // check.
            if (subscriptions == null) {
                return "";
            }

            for (int i = 0; i < subscriptions.size(); ++i) {
                Subscription subscription = subscriptions.get(i);
                String subscriptionType = subscription.getType();
                String subscriptionStatus = subscription.getStatus();
                // Only subscriptions whose type equals shelfType count; the first expired one ends
                // the search.
                if (subscriptionType.equals(shelfType)) {
                    if (subscriptionStatus.equals("expired")) {
                        return "expired";
                    }
                }
            }

            int updateRequiredOnType = book.getUpdateRequiredOnType();
            if (updateRequiredOnType == 1 ||
                    updateRequiredOnType == 2) {
                return "outdated";
            }
            return "";
        }


        /**
         * Expiry of the first subscription matching shelfType, or "" if none matches or the
         * subscription list is null.
         */
        private String getExpiryDateText() {
            String expiryDateText = "";
            ArrayList<Subscription> subscriptions = book.getSubscriptions();
            if (subscriptions == null) {
                return expiryDateText;
            }
            for (int i = 0; i < subscriptions.size(); ++i) {
                Subscription subscription = subscriptions.get(i);
                String subscriptionType = subscription.getType();
                if (subscriptionType.equals(shelfType)) {
                    expiryDateText = subscription.getExpiry();
                    break;
                }
            }
            return expiryDateText;
        }

        private String getCoverUrl() {
            return book.getCover();
        }

        public BookItemView(Context context) {
            super(context);
        }

        /**
         * Builds the label from the expired or expires string resource plus the date as day,
         * abbreviated month and four-digit year. The choice is made by comparing against the
         * current time at the moment of the call.
         */
        private String formatExpiry(Date expiryDate) {
            String text;
            boolean isExpired = (new Date()).after(expiryDate);
            if (isExpired) {
                text = getResources().getString(R.string.BOOKSHELF_EXPIRED_ON);
            } else {
                text = getResources().getString(R.string.BOOKSHELF_EXPIRES_ON);
            }


            Locale locale;
            // In right-to-left mode the date is formatted with the English locale instead of the
            // device default.
            if (appUtils.isRtl(context) == true) {
                locale = Locale.ENGLISH;
            } else {
                locale = Locale.getDefault();
            }
            SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yyyy", locale);
            String formattedDate = formatter.format(expiryDate);
            return text + " " + formattedDate;
        }

        /*
                    PRIVATE STATE-MACHINE TRANSITION FUNCTIONS
         */
        private void showDownloadStarted() {
            // animateProgress first shows the progress layout in state 3; the following call
            // switches it to state 2, so the loader spinner replaces the list bar and cancel
            // button.
            animateProgress(book.getPageCount());
            setProgressVisibility(View.VISIBLE, 2);
            updateOverlay();
            updateBadge();
            downloadButton.setVisibility(View.GONE);
        }

        /**
         * The download button appears only when isPublished is true (null counts as not published)
         * and the type is not "eReader 1.0".
         */
        private void showSubscribed() {
            Boolean published = book.isPublished();
            if (published != null && published && !(book.getType().equals("eReader 1.0")))
                downloadButton.setVisibility(View.VISIBLE);
            else
                downloadButton.setVisibility(View.GONE);

            // The state 0 call after animateProgress hides the progress layout that
            // animateProgress just made visible.
            animateProgress(book.getPageCount());
            setProgressVisibility(View.GONE, 0);
            updateOverlay();
            updateBadge();
        }

        /**
         * Unlike the other transitions, this one never calls setProgressVisibility again, so the
         * progress layout stays in state 3 as left by animateProgress.
         */
        private void showOutdated() {
            downloadButton.setVisibility(View.GONE);
            animateProgress(book.getPageCount());
            updateOverlay();
        }

        private void showDownloadSuccess() {
            downloadButton.setVisibility(View.GONE);
            // Requires context to be an Activity whose Application is an OpenPageApplication;
            // otherwise the casts throw.
            AnalyticsTracker.trackEvent(((OpenPageApplication) ((Activity) context).getApplication()),
                    "Bookshelf", "Book Download Success", book.getBookId());
            animateProgress(book.getPageCount());
            setProgressVisibility(View.GONE, 1);
            updateOverlay();
            updateBadge();
        }


        // state machine operations
        private void applyStatus(Integer status) {
            // Maps status codes to transitions: 1 is success, 2 is started, -1, 0 and 4 are
            // subscribed, 3 is outdated; any other code changes nothing. A null status throws on
            // unboxing.
            if (status == 1) {
                showDownloadSuccess();
            } else if (status == 2) {
                showDownloadStarted();
            } else if (status == -1 || status == 0 ||
                    status == 4) {
                showSubscribed();
            } else if (status == 3) {
                showOutdated();
            }
        }


        //Bind xml resources
        private void bindViews() {
            // Views are looked up inside this row, so an id absent from the inflated layout yields
            // null. The views dereferenced unguarded here and in the transitions must exist in
            // every layout the adapter is given.
            coverView = (NetworkImageView) findViewById(R.id.item_image);
            coverView.setImageResource(R.drawable.loader_img);
            coverView.setBackgroundColor(context.getResources().getColor(R.color.transparent));
            coverView.setAlpha(1.0f);
            nameView = (TextView) findViewById(R.id.txtbookname);
            authorView = (TextView) findViewById(R.id.txtbookauthor);
            expiryView = (TextView) findViewById(R.id.txtExpiryDate);
            titleView = (TextView) findViewById(R.id.txt_upcoming_book_title);
            pendingInvitesLayout = (RelativeLayout) findViewById(R.id.pendingInvitesLayout);
            pendingInvitesListView = (TextView) findViewById(R.id.txtPendingInvitesInListView);
            pendingInvitesGridView = (TextView) findViewById(R.id.txtPendingInvitesInGridView);
            moreButton = (ImageView) findViewById(R.id.img_popupwindow);
            moreButton.bringToFront();
            bookIdView = (TextView) findViewById(R.id.txt_grid_bookid);
            listProgress = (ProgressBar) findViewById(R.id.progressBarListView);
            listProgress.bringToFront();
            progressBar = (ProgressBar) findViewById(R.id.progressBarLoader);
            progressLayout = (RelativeLayout) findViewById(R.id.progressBarLayout);
            progressLayout.bringToFront();
            downloadButton = (ImageView) findViewById(R.id.imgStartDownload);
            downloadButton.bringToFront();
            backgroundView = findViewById(R.id.viewBackground);
            cancelButton = (ImageButton) findViewById(R.id.imgBtnCancel);
            tagView = (ImageView) findViewById(R.id.img_tag);
            tagView.bringToFront();
            sampleTag = (ImageView) findViewById(R.id.sample_book_tag);
            subscriptionTag = (ImageView) findViewById(R.id.subscription_tag);
            subscriptionTag.bringToFront();
            borrowView = (TextView) findViewById(R.id.txtBorrowBooks);
            itemImageLayout = (FrameLayout) findViewById(R.id.item_image_layout);
            moreLayout = (RelativeLayout) findViewById(R.id.layout_more_popup);
            listItemLayout = (RelativeLayout) findViewById(R.id.rl_list_adapter);
            gridLayout = (RelativeLayout) findViewById(R.id.grid_layout);
            // Backgrounds are captured right after lookup, before showBorrowState can overwrite
            // them, so bindBook can later put them back on a recycled row.
            itemImageBackground = backgroundState(itemImageLayout);
            moreBackground = backgroundState(moreLayout);
            listItemBackground = backgroundState(listItemLayout);
            gridBackground = backgroundState(gridLayout);


            Resources res = context.getResources();
            sampleTag.setVisibility(View.GONE);
            // Raised again after the other bringToFront calls so the progress layout ends up above
            // them.
            progressLayout.bringToFront();
            applyRtlLayout();
        }

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
            //API LEVEL >= 17
        private void applyRtlLayout() {

            // Only on API levels up to 19 and in right-to-left mode, the list and grid roots get
            // RTL direction and are mirrored with a 180-degree Y rotation.
            int apiLevel = Build.VERSION.SDK_INT;
            if (apiLevel <= 19) {
                if (appUtils.isRtl(context)) {

                    if (listItemLayout != null) {
                        listItemLayout.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
                        listItemLayout.setRotationY(180);
                    }
                    if (gridLayout != null) {
                        gridLayout.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
                        gridLayout.setRotationY(180);
                    }
                    DebugLog.debug("layoutSupportRTLinLowerVersion in adapter", apiLevel + "");
                }
            }
        }

        /**
         * Returns null when the view or its background is missing; restoreBackground then clears
         * the background.
         */
        private Drawable.ConstantState backgroundState(View view) {
            Drawable background = view == null ? null : view.getBackground();
            return background == null ? null : background.getConstantState();
        }

        private void restoreBackground(View view, Drawable.ConstantState state) {
            if (view != null) {
                // newDrawable gives a fresh drawable from the captured state on each restore,
                // rather than reusing one drawable instance.
                view.setBackgroundDrawable(state == null ? null : state.newDrawable());
            }
        }


        /*
            PRIVATE MODIFICATION FUNCTIONS. DO NOT ENTER STATES
         */

        //Update the UI of View to reflect its state
        private void updateOverlay() {


            // Only a downloaded book (status 1) with no revoked, expired or outdated badge shows
            // the cover at full opacity; every other case shows the background view and dims the
            // cover to alpha 0.2.
            if (book.getDownloadStatus() == 1) {

                String badgeState = getBadgeState();
                if (badgeState.equals("revokedBook") ||
                        badgeState.equals("expired") || badgeState.equals("outdated")) {
                    backgroundView.setVisibility(View.VISIBLE);
                    coverView.setAlpha(0.2f);
                } else {
                    backgroundView.setVisibility(View.GONE);
                    coverView.setAlpha(1.0f);
                }
            } else {
                backgroundView.setVisibility(View.VISIBLE);
                coverView.setAlpha(0.2f);
            }
        }

        /**
         * Shows the tag view (except for "eReader 1.0" books) and clears its image, then sets the
         * status badge through updateStatusBadge.
         */
        private void updateBadge() {
            Integer status = book.getDownloadStatus();
            final Resources res = context.getResources();
            Boolean published = book.isPublished();

            if ((status != 0 && status != 4) || !published) {
                status.intValue();
            }

            ((Activity) context).runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (!book.getType().equals("eReader 1.0"))
                        tagView.setVisibility(View.VISIBLE);

                    tagView.setImageDrawable(null);
                }
            });
            updateStatusBadge();

        }

        /**
         * Revoked and expired hide the download button, outdated shows it, and no badge leaves the
         * button as it is. The chosen drawable, or null to clear, is set on subscriptionTag.
         */
        private void updateStatusBadge() {
            String badgeState = getBadgeState();
            final Resources res = context.getResources();
            Drawable drawable = null;

            if (badgeState.equals("revokedBook")) {
                drawable = res.getDrawable(R.drawable.revoked_badge);
                downloadButton.setVisibility(View.GONE);
            } else if (badgeState.equals("expired")) {
                drawable = res.getDrawable(R.drawable.expired_badge);
                downloadButton.setVisibility(View.GONE);
            } else if (badgeState.equals("outdated")) {
                drawable = res.getDrawable(R.drawable.outdated_badge);
                downloadButton.setVisibility(View.VISIBLE);
            }

            final Drawable finalDrawable = drawable;
            ((Activity) context).runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    subscriptionTag.setImageDrawable(finalDrawable);
                    // A null drawable does not undo dimming; the overlay from updateOverlay stays
                    // as it is.
                    if (finalDrawable != null) {
                        backgroundView.setVisibility(View.VISIBLE);
                        coverView.setAlpha(0.2f);
                    }

                }
            });

            // On the "portal" shelf, a book with portal access gets the sample badge; otherwise
            // the badge is hidden.
            if (shelfType.equals("portal") && book.hasPortalAccess()) {
                sampleTag.setVisibility(View.VISIBLE);

                drawable = res.getDrawable(R.drawable.badge_sample);


                final Drawable sampleTagDrawable = drawable;
                ((Activity) context).runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        sampleTag.setImageDrawable(sampleTagDrawable);
                    }
                });


            } else {
                sampleTag.setVisibility(View.GONE);
            }
        }

        /**
         * Draws the borrow placeholder: it hides the cover, text, progress and tags, and shows
         * borrowView with a grey text colour and the dotted-border background.
         */
        private void showBorrowState() {
            final boolean isPublished = book.isPublished();
            ((Activity) context).runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (coverView != null) {

                        coverView.setVisibility(View.GONE);
                    }
                    if (isPublished) {
                        titleView.setVisibility(View.GONE);
                        titleView.setText("");
                    } else {
                        titleView.setVisibility(View.VISIBLE);
                    }

                    if (pendingInvitesLayout != null) {
                        pendingInvitesLayout.setVisibility(View.GONE);
                    }
                    if (authorView != null) {
                        authorView.setVisibility(View.GONE);
                    }
                    if (expiryView != null) {
                        expiryView.setVisibility(View.INVISIBLE);
                    }
                    if (moreButton != null) {
                        moreButton.setVisibility(View.INVISIBLE);
                    }
                    if (listProgress != null) {
                        listProgress.setVisibility(View.GONE);
                    }
                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }
                    if (subscriptionTag != null) {
                        subscriptionTag.setVisibility(View.GONE);
                    }
                    if (progressLayout != null) {
                        progressLayout.setVisibility(View.GONE);
                    }
                    if (cancelButton != null) {
                        cancelButton.setVisibility(View.GONE);
                    }
                    if (tagView != null) {
                        tagView.setVisibility(View.GONE);
                    }
                    if (nameView != null) {
                        nameView.setVisibility(View.GONE);
                    }

                    // setBook calls this only for id "0", so the borrow view's tag is that id when
                    // the shared clickListener fires.
                    borrowView.setVisibility(View.VISIBLE);
                    borrowView.setOnClickListener(clickListener);
                    borrowView.setTag(book.getBookId());
                    borrowView.setTextColor(Color.rgb(126, 126, 127));


                    if (itemImageLayout != null && moreLayout != null) {
                        itemImageLayout.setBackgroundColor(Color.rgb(234, 234, 234));
                        moreLayout.setBackgroundColor(Color.rgb(234, 234, 234));

                        gridLayout.setBackgroundColor(Color.rgb(234, 234, 234));
                    }

                    if (listItemLayout != null) {
                        listItemLayout.setBackgroundColor(Color.rgb(234, 234, 234));
                        listItemLayout.setBackgroundResource(R.drawable.dotted_border);
                    }
                    if (gridLayout != null) {
                        gridLayout.setBackgroundResource(R.drawable.dotted_border);
                    }
                }
            });
        }

        /**
         * The visibility and state are applied together on the UI thread. On the UI thread
         * runOnUiThread runs at once, so when calls follow each other the last one decides what is
         * shown.
         */
        private void setProgressVisibility(final Integer visibility, final Integer state) {

            Integer currentVisibility = progressLayout.getVisibility();

            ((Activity) context).runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    progressLayout.setVisibility(visibility);
                    setProgressState(state);
                }
            });
        }


        /**
         * Sets the visibility of the progress component views. State
         * determines which component should be made visible
         *
         * @param state shows which progress state to show
         */
        private void setProgressState(int state) {
            // State 3 shows the list progress bar and cancel button, and state 2 shows only the
            // loader spinner. States -1, 0, 1 and 4 hide all three; any other value leaves them
            // unchanged.
            if (state == 3) {
                listProgress.setVisibility(View.VISIBLE);
                cancelButton.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            } else if (state == 2) {
                listProgress.setVisibility(View.GONE);
                cancelButton.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
            } else if (state == -1 ||
                    state == 0 ||
                    state == 1 ||
                    state == 4) {
                listProgress.setVisibility(View.GONE);
                cancelButton.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
            }
        }

        /**
         * Binds model and view
         *
         * @param book
         */
        private void bindBook(Book book) {
            // Book values are read up front and the views are set in one UI-thread runnable. That
            // runnable also reverses what showBorrowState changed on a recycled row, including the
            // saved backgrounds.
            final Boolean isPublished = book.isPublished();
            final String bookId = book.getBookId();
            final String name = book.getTitle();
            final String author = book.getAuthor();
            final int pendingInvites = book.getPendingInvites();

            int bookYear = 0;
            // bookYear stays 0 when this shelf has no matching subscription. Otherwise it is
            // Date.getYear of the start date, which counts years from 1900.
            Subscription subscription = book.findSubscription(shelfType);
            if (subscription != null) {
                String startDate = subscription.getStartDate();
                bookYear = AppUtils.getInstance().parseDate(startDate).getYear();
            }


            final int finalBookYear = bookYear;
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    moreButton.setVisibility(View.VISIBLE);
                    coverView.setVisibility(View.VISIBLE);
                    if (nameView != null) {
                        nameView.setVisibility(View.VISIBLE);
                    }
                    if (authorView != null) {
                        authorView.setVisibility(View.VISIBLE);
                    }
                    if (subscriptionTag != null) {
                        subscriptionTag.setVisibility(View.VISIBLE);
                    }
                    if (borrowView != null) {
                        borrowView.setVisibility(View.GONE);
                    }
                    restoreBackground(itemImageLayout, itemImageBackground);
                    restoreBackground(moreLayout, moreBackground);
                    restoreBackground(listItemLayout, listItemBackground);
                    restoreBackground(gridLayout, gridBackground);
                    if (titleView != null) {
                        if (isPublished) {
                            titleView.setVisibility(View.GONE);
                            titleView.setText("");
                        } else {
                            titleView.setVisibility(View.VISIBLE);
                            titleView.setText(name);
                        }
                    }

                    if (nameView != null) {

                        nameView.setText(name);
                    }
                    if (pendingInvitesLayout != null) {

                        pendingInvitesLayout.setVisibility(View.GONE);

                    }

                    if (authorView != null) {
                        authorView.setText(author);
                    }
                    // Library shelves leave the expiry view untouched. Elsewhere, an empty expiry
                    // hides it, and a parsed expiry either hides it under the two rules below or
                    // shows the formatted text.
                    if (expiryView != null && !shelfType.equals("library")) {
                        String expiryDateText = getExpiryDateText();
                        if (!expiryDateText.equals("")) {
                            Date expiryDate = AppUtils.getInstance().parseDate(expiryDateText);
                            String formattedExpiry = formatExpiry(expiryDate);
                            int year = expiryDate.getYear();
                            // Both years come from Date.getYear, so only their difference matters.
                            // For example, a getYear of 175 against a start of 120 is 55 years,
                            // which is over 50, so organization and "eReader 1.0" shelves hide the
                            // expiry.
                            if ((year - finalBookYear > 50) &&
                                    (shelfType.equals("organization") ||
                                            shelfType.equals("eReader 1.0"))) {
                                expiryView.setVisibility(View.GONE);
                            } else if (formattedExpiry.contains("2599")) {
                                expiryView.setVisibility(View.GONE);
                            } else {
                                expiryView.setVisibility(View.VISIBLE);
                                expiryView.setText(formattedExpiry);
                            }
                        } else {
                            expiryView.setVisibility(View.GONE);
                        }
                    }
                    // hide the more button and tag for "eReader 1.0" books
                    if (book.getType().equals("eReader 1.0")) {
                        moreButton.setVisibility(View.INVISIBLE);
                        tagView.setVisibility(View.GONE);
                    }
                    if (bookIdView != null) {
                        bookIdView.setText(name);
                    }
                }
            });
            // Listeners and the cover tag are set on the calling thread, outside the runnable.
            moreButton.setOnClickListener(clickListener);
            cancelButton.setOnClickListener(clickListener);
            downloadButton.setOnClickListener(clickListener);
            coverView.setTag(bookId);
        }

        /**
         * Shows the progress layout in state 3, then animates the list bar's progress property to
         * the book's page count over 100 ms with deceleration.
         */
        private void animateProgress(final Integer progress) {
            setProgressVisibility(View.VISIBLE, 3);
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ObjectAnimator progressAnimator = ObjectAnimator.ofInt(listProgress, "progress", progress);
                    progressAnimator.setDuration(100);
                    progressAnimator.setInterpolator(new DecelerateInterpolator());
                    progressAnimator.start();
                }
            });

        }

        /**
         * Loads the cover. For a remote cover URL, a cover file already
         * stored in the book's directory is used instead when it exists.
         */
        public void loadCover() {
            // Clears the current image and sets the loader drawable as the default while the
            // request runs.
            coverView.setImageResource(0);
            coverView.setDefaultImageResId(R.drawable.loader_img);
            String url = getCoverUrl();

            // Only http or https covers are checked for a local copy. A null cover throws here.
            if (url.indexOf("http://") != -1 || url.indexOf("https://") != -1) {
                StoragePaths sp = StoragePaths.getInstance();
                String bookPath = sp.getBookDirectory(book.getBookId());
                String bookCover = book.getBookId() + AppConstants.pngExtension;
                String filepath = bookPath + "/" + bookCover;
                // The local copy is the book directory plus "/" plus the book id and the png
                // extension. decodeFile returns null when the file is missing or unreadable, and
                // the remote URL is then kept.
                Bitmap bitmap = BitmapFactory.decodeFile(filepath);
                if (bitmap != null) {
                    book.setCover(filepath);
                    // On a local hit, the book's cover is switched to the file path, observers are
                    // notified, and the bitmap is put in the shared cache under its sized key so
                    // the loader can serve it from memory.
                    book.notifyChange("coverImageDownloaded", null);
                    ImageCacheLoader.bitmapCache.put(
                            ImageCacheLoader.buildSizedKey(filepath),
                            bitmap
                    );
                    url = filepath;
                }
            }
            coverView.setTag(book.getBookId());
            // The explicit get carries the listener that shows no_cover on failure, and
            // setImageUrl also attaches the URL to the NetworkImageView.
            imageLoader.get(url, imageLoaderHelper.createImageListener(coverView, R.drawable.loader_img, R.drawable.no_cover, book.getBookId()));
            coverView.setImageUrl(url, imageLoader);
        }

        /**
         * Safe before the first setBook, since book starts as null.
         */
        public void unbind() {
            if (book != null) {
                book.deleteObserver(this);
            }
        }


        /**
         * Tags the row and the more, cancel and download buttons with the book id, using the
         * "moreBtn_", "cancelBtn_" and "downloadBtn_" prefixes so the shared click listener can
         * tell them apart.
         */
        public void setBook(Book book) {
            this.book = book;
            String bookId = book.getBookId();

            setTag(bookId);
            if (moreButton != null) {
                moreButton.setTag("moreBtn_" + bookId);
            }
            cancelButton.setTag("cancelBtn_" + bookId);
            downloadButton.setTag("downloadBtn_" + bookId);

            if (!bookId.equals("0")) {
                // Removing this observer before adding it keeps it registered once on the book,
                // even when the same book is bound again.
                if (this.book != null) {
                    this.book.deleteObserver(this);
                }
                this.book.addObserver(this);
                bindBook(this.book);
                // Resets progress to hidden in state 0 before the cover and badges are drawn;
                // getView then applies the real download status.
                setProgressVisibility(View.GONE, 0);
                loadCover();
                updateBadge();
            } else {
                showBorrowState();
            }
        }


        /*
            TRANSITION EVENTS CALLBACKS
         */
        @Override
        public void update(Observable observable, Object data) {
            // data must be an AppEvent, or the cast throws. A "downloadStatusChanged" event
            // carries an Integer status, which runs a transition and then onStatusChanged; a
            // "READ_STATUS_CHANGED" event only refreshes the badges; other names are ignored.
            AppEvent event = (AppEvent) data;
            String name = event.name;

            if (name.equals("downloadStatusChanged")) {
                final Integer stateId = (Integer) event.value;
                applyStatus(stateId);
                onStatusChanged(stateId);
            } else if (name.equals("READ_STATUS_CHANGED")) {
                this.updateBadge();
            }
        }

        /**
         * Override to notify changes to its extending class
         */
        public void onStatusChanged(Integer stateId) {
            // Do nothing
        }

    }
}
