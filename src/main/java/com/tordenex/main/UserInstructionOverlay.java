/*
 * Shows a full-screen, swipeable set of help pages over either the bookshelf or the reader.
 * onCreate reads the intent extras and builds the font-tag strings, then setupOverlayMode picks
 * one of three setups: tablet bookshelf, smartphone bookshelf or reader. Each setup sets the
 * content view, fills pageLayouts in display order (reversed for right-to-left), attaches
 * OverlayPagerAdapter and adds page dots and a "got it" button. As the pager asks for pages, the
 * adapter inflates each layout and routes it to a binder that fills labels with Html-formatted
 * strings wrapped in those color tags. Tapping "got it" records through AppUtils that the overlay
 * was shown and finishes the activity.
 */
package com.tordenex.main;

import android.annotation.TargetApi;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.download2.AppConstants;
import com.taldatra.util.AppUtils;
import com.tordenex.main.bookshelf.UserProxy;
import com.tordenex.main.mediator.OpenPageFacade;

import java.util.ArrayList;

public class UserInstructionOverlay extends BaseActivity {

	/**
	 * Labels of the reader pages. They are reassigned each time the matching page is instantiated,
	 * so after swiping they point at the most recently bound copy of that page.
	 */
	private TextView tapDoneText, actionDoneText, noteText, highlightText, webLinkText, hyperlinkText, voiceNoteText,
			fileArrowText, settingText, moreIconText, moreIconBelowText, annotationText, annotationLabelText;
	/**
	 * Package-private labels of the first reader page and the PA-result page, filled by
	 * firstOverLayInitialise and initPaResultPage.
	 */
	TextView libFirstText, libSecondText, previousFirstText, previousSecondText, previousThirdText, contentsText,
			searchFirstText, searchSecondText, bookmarkText, swipeText, swipeSecondText, pageSliderText, jumpToText,
			paResultFirstText, paResultSecondText, paResultThirdText;
	private LinearLayout fileAnnotationWrapper, voiceNoteWrapper, hyperlinkWrapper;
	private ImageView fileArrow, voiceNoteArrow, hyperlinkArrow, searchArrow, rightHandImage;
	/**
	 * Loaded once in onCreate before any page is bound; every binder applies it to its labels, so
	 * it must not be moved after setupOverlayMode.
	 */
	Typeface overlayTypeface;
	private TextView quickLinksText, overviewText, searchBooksText, redeemPointsText, toggleText, pullDownText;
	/**
	 * Boxed flags taken from the intent extras in onCreate and read only by initPaResultPage when
	 * the reader's second page is bound.
	 */
	private Boolean showGlossary, showGpa, showPaResult;
	/**
	 * Only the smartphone bookshelf screen uses this and landscapeOverlay; one of the two is
	 * hidden to match the orientation at creation time.
	 */
	private View portraitOverlay;
	private View landscapeOverlay;
	private ImageView overviewArrow;
	/**
	 * Comes from the AppConstants.viewGrid intent extra, not from the device; it only chooses
	 * between margin and rotation sets when arrows are positioned.
	 */
	private boolean isTabletLayout = false;
	private boolean isBookshelfOverlay = false;
	/**
	 * Set from AppUtils.isTablet for bookshelf overlays. It selects the two-page tablet setup and
	 * the two-page mapping in instantiateItem; it stays false for the reader.
	 */
	private boolean useBookshelfLayout;
	/**
	 * True in a right-to-left locale. The page list is stored reversed and the pager opens on its
	 * last item, so the visual first page still comes first for the reader's direction.
	 */
	private boolean reversePages;
	/**
	 * Number of books passed by the caller, defaulting to 0; any value of 0 or below hides the
	 * search and overview hints.
	 */
	private int booksCount;
	private ViewPager viewPager;
	private LinearLayout dotsLayout;
	/**
	 * One bullet TextView per page, indexed by pager position; dotCount mirrors adapter.getCount()
	 * at the time the dots are built.
	 */
	private TextView[] dotViews;
	private int dotCount;
	private OverlayPagerAdapter adapter;
	/**
	 * Layout resource ids in pager order. setupPager passes this same list to the adapter, and
	 * instantiateItem also reads it through the outer instance.
	 */
	private ArrayList<Integer> pageLayouts;

	/**
	 * Opening font tag in the overlay text color. It stays empty until onCreate fills it, so
	 * binders must only run after that.
	 */
	String openFontTag = "";
	/**
	 * Closes either opening tag; the text builders pair it with openFontTag or whiteFontTag.
	 */
	String closeFontTag = "</font>";
	String whiteFontTag = "";

	/**
	 * Registered in setupPager after the first page has been chosen, so it does not fire for that
	 * initial selection; setupPageDots colors the first dot itself.
	 */
	ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int position) {
			// Highlight only the dot of the selected page
			for (int i = 0; i < dotCount; i++) {
				// Every dot is reset to white first, so only one dot carries the focus color after
				// each swipe. This relies on dotViews having been built before the user can swipe.
				dotViews[i].setTextColor(getResources().getColor(android.R.color.white));
			}
			dotViews[position].setTextColor(getResources().getColor(
					com.ascendlearning.navigate2ereader.R.color.overlay_dot_focus));
		}
	};

	/**
	 * Runs the whole setup synchronously. On recreation, such as a rotation, it rebuilds
	 * everything from the intent extras, since nothing is stored in the saved state.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must precede setContentView, which happens inside setupOverlayMode; requesting a window
		// feature after content is added throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Typeface asset shared by all overlay labels.
		overlayTypeface = Typeface.createFromAsset(getAssets(), "fonts/jrh.ttf");
		// getColor returns an int, so the color attribute is written as that integer in decimal;
		// Html.fromHtml reads it when the strings are parsed.
		openFontTag = "<font color='" + getResources().getColor(com.ascendlearning.navigate2ereader.R.color.overlay_textcolor) + "'>";
		whiteFontTag = "<font color='" + getResources().getColor(com.ascendlearning.navigate2ereader.R.color.white) + "'>";
		// Extras and layout setup happen only when getIntent() returns non-null; otherwise no
		// content view is set.
		if (getIntent() != null) {

			// The defaults decide a bare launch: no books, not grid, reader overlay, glossary
			// shown, GPA and PA result hidden.
			booksCount = getIntent().getIntExtra("books_count", 0);
			isTabletLayout = getIntent().getBooleanExtra(AppConstants.viewGrid, false);
			isBookshelfOverlay = getIntent().getBooleanExtra("bookshelf_overlay_key", false);
			this.showGlossary = getIntent().getBooleanExtra("showGlossary", true);
			this.showGpa = getIntent().getBooleanExtra("showGPA", false);
			this.showPaResult = getIntent().getBooleanExtra("showPAResult", false);
			// Called last because the binders triggered by the pager read the flags, tags and
			// typeface set above.
			setupOverlayMode(isBookshelfOverlay);

		}
	}

	/**
	 * Stores nothing beyond the superclass state; the overlay is rebuilt from the intent in
	 * onCreate.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

	}

	/**
	 * Inner class, so its binders reach the activity's fields and flags directly. Each page's view
	 * is used as its own key object.
	 */
	public class OverlayPagerAdapter extends PagerAdapter {

		/**
		 * Used only for getCount; instantiateItem reads the outer list, which setupPager makes the
		 * same object.
		 */
		private final ArrayList<Integer> pageLayouts;
		private LayoutInflater inflater;

		public OverlayPagerAdapter(ArrayList<Integer> pageLayouts) {
			this.pageLayouts = pageLayouts;
		}

		@Override
		public int getCount() {
			return pageLayouts.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Matches instantiateItem, which returns the inflated view itself as the key.
			return view == ((View) object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The inflater is fetched again on every call and inflates with the application
			// context rather than the activity.
			inflater = (LayoutInflater) getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
			// Inflated without attaching to the container so it can be added explicitly below, as
			// PagerAdapter expects.
			View itemView = inflater.inflate(UserInstructionOverlay.this.pageLayouts.get(position), container, false);
			// Maps a pager position to a binder so that the binder always fits the stored layout.
			// For example, reader, right-to-left: the list is [overlay3, overlay2, overlay1], so
			// position 0 goes to bindThirdPage, 1 to bindSecondPage and 2 to bindFirstPage.
			switch (position) {
			case 0:
				// The tablet bookshelf has two pages, so reversing simply swaps the first and
				// second binders.
				if (useBookshelfLayout) {
					if (!reversePages)
						bindFirstPage(itemView);
					else
						bindSecondPage(itemView);
				} else {
					// Three-page lists reverse by swapping the first and third binders; the middle
					// page stays in place.
					if (!reversePages) {
						bindFirstPage(itemView);
					} else {
						bindThirdPage(itemView);
					}

				}
				break;
			case 1:
				// Position 1 on a three-page list is the middle page in either direction, hence
				// the unconditional bindSecondPage in the else branch.
				if (useBookshelfLayout) {
					if (!reversePages)
						bindSecondPage(itemView);
					else
						bindFirstPage(itemView);
				} else {
					bindSecondPage(itemView);
				}
				break;
			// Only reached with three layouts; the two-page tablet bookshelf never asks for
			// position 2.
			case 2:
				if (!reversePages)
					bindThirdPage(itemView);
				else
					bindFirstPage(itemView);
				break;
			}

			((ViewPager) container).addView(itemView);
			// Returned as the key that isViewFromObject and destroyItem receive.
			return itemView;
		}

		/**
		 * On the bookshelf this binds the pull-down page with its "got it" handler; on the reader
		 * it binds the annotation page.
		 */
		private void bindThirdPage(View itemView) {
			if (isBookshelfOverlay) {
				initPullDownOverlay(itemView);

			} else {
				initAnnotationPage(itemView);

			}
		}

		/**
		 * The bookshelf's first page depends on the device type from useBookshelfLayout; the
		 * reader's first page is the navigation help page.
		 */
		private void bindFirstPage(View itemView) {
			if (isBookshelfOverlay) {
				if (useBookshelfLayout) {
					initBookshelfTabletPage(itemView);
				} else {
					initBookshelfSmartphonePage(itemView);
				}
			} else {
				firstOverLayInitialise(itemView);

			}
		}

		/**
		 * For the tablet bookshelf this is the pull-down text; for the smartphone bookshelf it is
		 * the quick links and overview page; for the reader it is the PA-result page.
		 */
		private void bindSecondPage(View itemView) {
			if (isBookshelfOverlay) {
				if (useBookshelfLayout) {
					initPullDownPage(itemView);
				} else {
					initQuickLinksPage(itemView);
				}
			} else {
				initPaResultPage(itemView);
			}
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Remove the page view from the pager
			View view = (View) object;
			((ViewPager) container).removeView(view);
		}
	}

	/**
	 * Chooses one of three full setups. Direction is read first because every pager builder and
	 * setupPager depend on reversePages.
	 */
	private void setupOverlayMode(boolean isBookshelfOverlay) {
		reversePages = AppUtils.getInstance().isRtl(this);

		if (isBookshelfOverlay) {
			// Device type, separate from isTabletLayout. A tablet gets the two-page bookshelf;
			// anything else gets the three-page smartphone bookshelf.
			useBookshelfLayout = AppUtils.isTablet(this);
			if (useBookshelfLayout) {
				setupTabletBookshelfLayout();
			} else {
				setupSmartphoneBookshelfLayout();
			}
		} else {
			// Reader overlays use the three tablet_reader layouts on every device.
			setupReaderLayout();
		}
	}

	/**
	 * Requires viewPager and pageLayouts from one of the pager builders. It must run before the
	 * dot setup, which reads adapter.getCount().
	 */
	private void setupPager() {
		adapter = new OverlayPagerAdapter(pageLayouts);
		viewPager.setAdapter(adapter);
		// Opens on the visual first page: for example, three right-to-left pages give item 2,
		// which holds the overlay1 layout.
		viewPager.setCurrentItem(reversePages ? adapter.getCount() - 1 : 0);
		viewPager.setOnPageChangeListener(pageChangeListener);
	}

	/**
	 * The tablet bookshelf screen has its own pager id and only two pages.
	 */
	private void setupTabletBookshelfPager() {
		viewPager = (ViewPager) findViewById(com.ascendlearning.navigate2ereader.R.id.viewPager_bookshelf);
		pageLayouts = new ArrayList<Integer>();
		if (reversePages) {
			pageLayouts.add(com.ascendlearning.navigate2ereader.R.layout.tablet_bookshelf_overlay2);
			pageLayouts.add(com.ascendlearning.navigate2ereader.R.layout.tablet_bookshelf_overlay1);
		} else {
			pageLayouts.add(com.ascendlearning.navigate2ereader.R.layout.tablet_bookshelf_overlay1);
			pageLayouts.add(com.ascendlearning.navigate2ereader.R.layout.tablet_bookshelf_overlay2);
		}
	}

	/**
	 * Three smartphone bookshelf pages, stored back to front for right-to-left so position and
	 * layout stay paired.
	 */
	private void setupSmartphoneBookshelfPager() {
		viewPager = (ViewPager) findViewById(com.ascendlearning.navigate2ereader.R.id.viewPager);
		pageLayouts = new ArrayList<Integer>();
		if (!reversePages) {
			pageLayouts.add(com.ascendlearning.navigate2ereader.R.layout.smartphone_bookshelf_overlay1);
			pageLayouts.add(com.ascendlearning.navigate2ereader.R.layout.smartphone_bookshelf_overlay2);
			pageLayouts.add(com.ascendlearning.navigate2ereader.R.layout.smartphone_bookshelf_overlay3);
		} else {
			pageLayouts.add(com.ascendlearning.navigate2ereader.R.layout.smartphone_bookshelf_overlay3);
			pageLayouts.add(com.ascendlearning.navigate2ereader.R.layout.smartphone_bookshelf_overlay2);
			pageLayouts.add(com.ascendlearning.navigate2ereader.R.layout.smartphone_bookshelf_overlay1);
		}
	}

	/**
	 * Three reader pages, reversed the same way as the smartphone bookshelf list.
	 */
	private void setupTabletReaderPager() {
		viewPager = (ViewPager) findViewById(com.ascendlearning.navigate2ereader.R.id.viewPager);
		pageLayouts = new ArrayList<Integer>();
		if (!reversePages) {
			pageLayouts.add(com.ascendlearning.navigate2ereader.R.layout.tablet_reader_overlay1);
			pageLayouts.add(com.ascendlearning.navigate2ereader.R.layout.tablet_reader_overlay2);
			pageLayouts.add(com.ascendlearning.navigate2ereader.R.layout.tablet_reader_overlay3);
		} else {
			pageLayouts.add(com.ascendlearning.navigate2ereader.R.layout.tablet_reader_overlay3);
			pageLayouts.add(com.ascendlearning.navigate2ereader.R.layout.tablet_reader_overlay2);
			pageLayouts.add(com.ascendlearning.navigate2ereader.R.layout.tablet_reader_overlay1);
		}
	}

	/**
	 * Orientation is checked only once here; a configuration change recreates the activity, which
	 * runs this again. Orientations other than landscape or portrait leave both views as inflated.
	 */
	private void setupSmartphoneBookshelfLayout() {
		setContentView(com.ascendlearning.navigate2ereader.R.layout.smartphone_bookshelf_overlay_screen);
		portraitOverlay = findViewById(com.ascendlearning.navigate2ereader.R.id.overlay_portrait);
		landscapeOverlay = findViewById(com.ascendlearning.navigate2ereader.R.id.overlay_landscape);
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			portraitOverlay.setVisibility(View.GONE);
			landscapeOverlay.setVisibility(View.VISIBLE);
		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			portraitOverlay.setVisibility(View.VISIBLE);
			landscapeOverlay.setVisibility(View.GONE);
		}
		// Builds the pager, then the adapter, then the larger page dots, in that order because
		// each step needs the one before.
		setupSmartphoneBookshelfPager();
		setupPager();
		setupPageDots();
	}

	/**
	 * The tablet bookshelf uses setupGotItButton, which also builds the smaller page dots after
	 * the adapter exists.
	 */
	private void setupTabletBookshelfLayout() {
		setContentView(com.ascendlearning.navigate2ereader.R.layout.bookshelf_user_instruction_overlay);
		setupTabletBookshelfPager();
		setupPager();
		setupGotItButton();
	}

	/**
	 * The reader uses setupGotItButtonForQuit, which records the reader flag instead of the
	 * bookshelf flag.
	 */
	private void setupReaderLayout() {
		setContentView(com.ascendlearning.navigate2ereader.R.layout.user_instruction_overlay);
		setupTabletReaderPager();
		setupPager();
		setupGotItButtonForQuit();
	}

	/**
	 * The "got it" button is looked up on the activity, not on the page, because it sits in the
	 * screen layout outside the pager. Its listener is set again whenever this page is rebuilt.
	 */
	private void initBookshelfSmartphonePage(View itemView) {
		Button btnGotIt = (Button) findViewById(com.ascendlearning.navigate2ereader.R.id.btn_gotit);
		ImageView redeemPointsArrow = (ImageView) itemView.findViewById(com.ascendlearning.navigate2ereader.R.id.arrow_redeem_points);
		searchBooksText = (TextView) itemView.findViewById(com.ascendlearning.navigate2ereader.R.id.text_search_books);
		searchArrow = (ImageView) itemView.findViewById(com.ascendlearning.navigate2ereader.R.id.arrow_search_books);
		redeemPointsText = (TextView) itemView.findViewById(com.ascendlearning.navigate2ereader.R.id.text_redeem_points);
		toggleText = (TextView) itemView.findViewById(com.ascendlearning.navigate2ereader.R.id.text_arrow_toggle);
		searchBooksText.setTypeface(overlayTypeface);
		redeemPointsText.setTypeface(overlayTypeface);
		toggleText.setTypeface(overlayTypeface);
		// A boolean resource decides whether the redeem access code hint and its arrow appear;
		// GONE removes their space.
		if (getResources().getBoolean(com.ascendlearning.navigate2ereader.R.bool.showRedeemAccessCode)) {
			redeemPointsArrow.setVisibility(View.VISIBLE);
			redeemPointsText.setVisibility(View.VISIBLE);
		} else {
			redeemPointsArrow.setVisibility(View.GONE);
			redeemPointsText.setVisibility(View.GONE);
		}

		// The first word, COMMON_SEARCH, is colored; the rest stays in the default color and
		// breaks onto a second line.
		searchBooksText.setText(Html.fromHtml(openFontTag + getResources().getString(com.ascendlearning.navigate2ereader.R.string.COMMON_SEARCH) + closeFontTag + " "
				+ getResources().getString(com.ascendlearning.navigate2ereader.R.string.BOOKSHELF_HELP_BOOKS) + "<br>"
				+ getResources().getString(com.ascendlearning.navigate2ereader.R.string.BOOKSHELF_HELP_IN_BOOKSHELF)));
		redeemPointsText.setText(Html.fromHtml(openFontTag + getResources().getString(com.ascendlearning.navigate2ereader.R.string.BOOKSHELF_HELP_REDEEM) + closeFontTag + " "
				+ getResources().getString(com.ascendlearning.navigate2ereader.R.string.BOOKSHELF_HELP_YOUR) + "<br>" + getResources().getString(com.ascendlearning.navigate2ereader.R.string.BOOKSHELF_HELP_ACCESSCODE)));
		// The break is placed inside the colored span after the list-view label, and the tag
		// closes at the start of the next line, so "and" prints uncolored before the colored
		// thumbnail label.
		toggleText.setText(Html.fromHtml(getResources().getString(com.ascendlearning.navigate2ereader.R.string.BOOKSHELF_HELP_TOGGLE) + " " + openFontTag + getResources().getString(com.ascendlearning.navigate2ereader.R.string.BOOKSHELF_HELP_LIST_VIEW) + "<br>"
				+ closeFontTag + getResources().getString(com.ascendlearning.navigate2ereader.R.string.BOOKSHELF_HELP_AND) + " " + openFontTag + getResources().getString(com.ascendlearning.navigate2ereader.R.string.BOOKSHELF_HELP_THUMBNAIL_VIEW) + closeFontTag));
		btnGotIt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				AppUtils.setOverlayShown(UserInstructionOverlay.this, true);
				finish();
			}
		});
		// Runs after the text is set, so with zero books the search hint and arrow are removed
		// whatever their content.
		hideSearchIfNoBooks();
	}

	/**
	 * Tablet bookshelf first page. It carries every hint on one page: quick links, overview,
	 * search, redeem and toggle.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void initBookshelfTabletPage(View itemView) {
		Button btnGotIt = (Button) findViewById(com.ascendlearning.navigate2ereader.R.id.btn_gotit);
		ImageView redeemPointsArrow = (ImageView) itemView.findViewById(com.ascendlearning.navigate2ereader.R.id.arrow_redeem_points);
		overviewArrow = (ImageView) itemView.findViewById(com.ascendlearning.navigate2ereader.R.id.arrow_view_obverview);
		quickLinksText = (TextView) itemView.findViewById(com.ascendlearning.navigate2ereader.R.id.text_view_your_quick_links);
		overviewText = (TextView) itemView.findViewById(com.ascendlearning.navigate2ereader.R.id.text_view_obverview);
		searchBooksText = (TextView) itemView.findViewById(com.ascendlearning.navigate2ereader.R.id.text_search_books);
		searchArrow = (ImageView) itemView.findViewById(com.ascendlearning.navigate2ereader.R.id.arrow_search_books);
		redeemPointsText = (TextView) itemView.findViewById(com.ascendlearning.navigate2ereader.R.id.text_redeem_points);
		toggleText = (TextView) itemView.findViewById(com.ascendlearning.navigate2ereader.R.id.text_arrow_toggle);
		pullDownText = (TextView) itemView.findViewById(com.ascendlearning.navigate2ereader.R.id.pullDown_text);

		quickLinksText.setTypeface(overlayTypeface);
		overviewText.setTypeface(overlayTypeface);
		searchBooksText.setTypeface(overlayTypeface);
		redeemPointsText.setTypeface(overlayTypeface);
		toggleText.setTypeface(overlayTypeface);
		if (getResources().getBoolean(com.ascendlearning.navigate2ereader.R.bool.showRedeemAccessCode)) {
			redeemPointsArrow.setVisibility(View.VISIBLE);
			redeemPointsText.setVisibility(View.VISIBLE);
		} else {
			redeemPointsArrow.setVisibility(View.GONE);
			redeemPointsText.setVisibility(View.GONE);
		}

		// Built from resource flags by buildQuickLinksText; the smartphone quick-links page shares
		// the same builder.
		quickLinksText.setText(buildQuickLinksText());
		overviewText.setText(Html.fromHtml(getResources().getString(com.ascendlearning.navigate2ereader.R.string.COMMON_VIEW) + " " + openFontTag
				+ getResources().getString(com.ascendlearning.navigate2ereader.R.string.BOOKSHELF_HELP_BOOK_OVERVIEW) + closeFontTag + "<br>" + openFontTag
				+ getResources().getString(com.ascendlearning.navigate2ereader.R.string.BOOKSHELF_HELP_DOWNLOAD) + closeFontTag + " " + getResources().getString(com.ascendlearning.navigate2ereader.R.string.BOOKSHELF_HELP_BOOK)
				+ "<br>" + getResources().getString(com.ascendlearning.navigate2ereader.R.string.BOOKSHELF_HELP_OR) + " " + openFontTag
				+ getResources().getString(com.ascendlearning.navigate2ereader.R.string.BOOKSHELF_HELP_UPDATE) + closeFontTag + " " + getResources().getString(com.ascendlearning.navigate2ereader.R.string.BOOKSHELF_HELP_NEW_REVISION)));

		searchBooksText.setText(Html.fromHtml(openFontTag + getResources().getString(com.ascendlearning.navigate2ereader.R.string.COMMON_SEARCH) + closeFontTag + " "
				+ getResources().getString(com.ascendlearning.navigate2ereader.R.string.BOOKSHELF_HELP_BOOKS) + "<br>" + getResources().getString(com.ascendlearning.navigate2ereader.R.string.BOOKSHELF_HELP_IN_BOOKSHELF)));
		redeemPointsText.setText(Html.fromHtml(openFontTag + getResources().getString(com.ascendlearning.navigate2ereader.R.string.BOOKSHELF_HELP_REDEEM) + closeFontTag + " "
				+ getResources().getString(com.ascendlearning.navigate2ereader.R.string.BOOKSHELF_HELP_YOUR) + "<br>" + getResources().getString(com.ascendlearning.navigate2ereader.R.string.BOOKSHELF_HELP_ACCESSCODE)));
		toggleText.setText(Html.fromHtml(getResources().getString(com.ascendlearning.navigate2ereader.R.string.BOOKSHELF_HELP_TOGGLE) + " " + openFontTag + getResources().getString(com.ascendlearning.navigate2ereader.R.string.BOOKSHELF_HELP_LIST_VIEW) + "<br>"
				+ closeFontTag + getResources().getString(com.ascendlearning.navigate2ereader.R.string.BOOKSHELF_HELP_AND) + " " + openFontTag + getResources().getString(com.ascendlearning.navigate2ereader.R.string.BOOKSHELF_HELP_THUMBNAIL_VIEW) + closeFontTag));
		btnGotIt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				AppUtils.setOverlayShown(UserInstructionOverlay.this, true);
				finish();
			}
		});

		// With the grid flag set, the overview arrow and text are repositioned from dimension
		// resources and the text is anchored below the arrow. Each margin is set both as left and
		// as start so that right-to-left layouts keep it.
		if(isTabletLayout){
			RelativeLayout.LayoutParams viewObverParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			viewObverParams.setMargins((int) getResources().getDimension(com.ascendlearning.navigate2ereader.R.dimen.arrow_view_obverview_leftmargin),
					(int) getResources().getDimension(com.ascendlearning.navigate2ereader.R.dimen.arrow_view_obverview_topmargin), 0, 0);
			viewObverParams.setMarginStart((int) getResources().getDimension(com.ascendlearning.navigate2ereader.R.dimen.arrow_view_obverview_leftmargin));
			overviewArrow.setLayoutParams(viewObverParams);

			RelativeLayout.LayoutParams txtOverObverParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			txtOverObverParams.setMargins((int) getResources().getDimension(com.ascendlearning.navigate2ereader.R.dimen.txt_overviewDownload_leftmargin), 0, 0, 0);
			txtOverObverParams.setMarginStart((int) getResources().getDimension(com.ascendlearning.navigate2ereader.R.dimen.txt_overviewDownload_leftmargin));
			// Relies on the arrow having an id from the layout; BELOW ties the text to it within
			// the same RelativeLayout.
			txtOverObverParams.addRule(RelativeLayout.BELOW, overviewArrow.getId());

			overviewText.setLayoutParams(txtOverObverParams);

		}
		// Both hides run last so that a zero book count overrides the visibility and layout set
		// above.
		hideSearchIfNoBooks();
		hideOverviewIfNoBooks();

	}

	/**
	 * Joins the enabled menu labels into a list such as "A, B<br>and C". Each enabled flag appends
	 * ", label", so a leading comma must be stripped and the last item is split off to follow
	 * "and".
	 */
	private Spanned buildQuickLinksText() {
		String quickLinks = "";
		if (getResources().getBoolean(com.ascendlearning.navigate2ereader.R.bool.useNativeAboutInBookshelf))
			quickLinks += ", " + getResources().getString(com.ascendlearning.navigate2ereader.R.string.BOOKSHELF_HELP_ABOUT);
		if (getResources().getBoolean(com.ascendlearning.navigate2ereader.R.bool.useNativeHelpOverlay))
			quickLinks += ", " + getResources().getString(com.ascendlearning.navigate2ereader.R.string.READER_HELP);
		if (getResources().getBoolean(com.ascendlearning.navigate2ereader.R.bool.useNativeHelp))
			quickLinks += ", " + getResources().getString(com.ascendlearning.navigate2ereader.R.string.READER_HELP);
		if (getResources().getBoolean(com.ascendlearning.navigate2ereader.R.bool.raise_ticket))
			quickLinks += ", " + getResources().getString(com.ascendlearning.navigate2ereader.R.string.COMMON_RAISE_TICKET);
		if (getResources().getBoolean(com.ascendlearning.navigate2ereader.R.bool.useLanguageOptionInBookshelf))
			quickLinks += ", " + getResources().getString(com.ascendlearning.navigate2ereader.R.string.COMMON_LANGUAGE);
		if (getResources().getBoolean(com.ascendlearning.navigate2ereader.R.bool.useNativeSupportInBookshelf))
			quickLinks += ", " + getResources().getString(com.ascendlearning.navigate2ereader.R.string.BOOKSHELF_HELP_SUPPORT);
		if (getResources().getBoolean(com.ascendlearning.navigate2ereader.R.bool.useNativeXAPIReportInBookshelf))
			quickLinks += ", " + getResources().getString(com.ascendlearning.navigate2ereader.R.string.BOOKSHELF_HELP_REPORT);
		if (getResources().getBoolean(com.ascendlearning.navigate2ereader.R.bool.useNativeLogoutOption))
			quickLinks += ", " + getResources().getString(com.ascendlearning.navigate2ereader.R.string.COMMON_LOGOUT);

		// Removes only the leading comma, so the text starts with a space. For example, ", About,
		// Support, Logout" becomes " About, Support, Logout".
		if (quickLinks.startsWith(","))
			quickLinks = quickLinks.replaceFirst(",", "");

		// With no comma, lastIndexOf gives -1, so lastItem is the whole string and the preceding
		// part is empty; with no enabled flags both are empty and only the "and" line remains.
		int lastCommaIndex = quickLinks.lastIndexOf(",");
		// Trace: " About, Help, Support, Logout" gives lastItem " Logout" and allButLastItems "
		// About, Help, Support".
		String lastItem = quickLinks.substring(lastCommaIndex + 1);
		String allButLastItems = lastCommaIndex < 0 ? "" : quickLinks.substring(0, lastCommaIndex);

		// With three or more items, the first two go on their own line
		String[] splitItems = allButLastItems.split(",");
		if (splitItems.length >= 3) {
			// With the trace above, the split gives three items, so firstLine is " About, Help,".
			String firstLine = splitItems[0] + "," + splitItems[1] + ",";
			// replace drops every occurrence of firstLine and trim removes the leading space,
			// leaving "Support" for the second line.
			String secondLine = allButLastItems.replace(firstLine, "").trim();
			allButLastItems = firstLine + "<br>" + secondLine;
		}

		// The front items are in the overlay color, "and" is in white and the last item is in the
		// overlay color again, each on its own line.
		return Html.fromHtml(openFontTag + allButLastItems + closeFontTag + "<br>" + whiteFontTag + getResources().getString(com.ascendlearning.navigate2ereader.R.string.BOOKSHELF_HELP_AND) + closeFontTag + openFontTag + lastItem + closeFontTag + "<br>");
	}

	/**
	 * Tablet bookshelf second page. It has only a text; the "got it" button is wired once in
	 * setupGotItButton.
	 */
	private void initPullDownPage(View itemView) {
		pullDownText = (TextView) itemView.findViewById(com.ascendlearning.navigate2ereader.R.id.pullDown_text);
		pullDownText.setTypeface(overlayTypeface);

		pullDownText.setText(Html.fromHtml(getResources().getString(com.ascendlearning.navigate2ereader.R.string.BOOKSHELF_HELP_PULL_DOWN_TXT)));
	}

	/**
	 * Smartphone bookshelf third page. Same text as the tablet pull-down page, but it also wires
	 * the "got it" button, since the smartphone setup does not.
	 */
	private void initPullDownOverlay(View itemView) {
		Button btnGotIt = (Button) findViewById(com.ascendlearning.navigate2ereader.R.id.btn_gotit);

		pullDownText = (TextView) itemView.findViewById(com.ascendlearning.navigate2ereader.R.id.pullDown_text);
		pullDownText.setTypeface(overlayTypeface);
		pullDownText.setText(Html.fromHtml(getResources().getString(com.ascendlearning.navigate2ereader.R.string.BOOKSHELF_HELP_PULL_DOWN_TXT)));
		btnGotIt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				AppUtils.setOverlayShown(UserInstructionOverlay.this, true);
				finish();
			}
		});
	}

	/**
	 * Smartphone bookshelf second page. Fills the quick links and overview text, then places the
	 * overview arrow and text according to whether tabs are shown and whether the grid flag is
	 * set.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void initQuickLinksPage(View itemView) {
		overviewArrow = (ImageView) itemView.findViewById(com.ascendlearning.navigate2ereader.R.id.arrow_view_obverview);
		quickLinksText = (TextView) itemView.findViewById(com.ascendlearning.navigate2ereader.R.id.text_view_your_quick_links);
		overviewText = (TextView) itemView.findViewById(com.ascendlearning.navigate2ereader.R.id.text_view_obverview);
		quickLinksText.setTypeface(overlayTypeface);
		overviewText.setTypeface(overlayTypeface);

		quickLinksText.setText(buildQuickLinksText());
		overviewText.setText(Html.fromHtml(getResources().getString(com.ascendlearning.navigate2ereader.R.string.COMMON_VIEW) + " " + openFontTag
				+ getResources().getString(com.ascendlearning.navigate2ereader.R.string.BOOKSHELF_HELP_BOOK_OVERVIEW) + closeFontTag + "<br>" + openFontTag
				+ getResources().getString(com.ascendlearning.navigate2ereader.R.string.BOOKSHELF_HELP_DOWNLOAD) + closeFontTag + " " + getResources().getString(com.ascendlearning.navigate2ereader.R.string.BOOKSHELF_HELP_BOOK)
				+ "<br>" + getResources().getString(com.ascendlearning.navigate2ereader.R.string.BOOKSHELF_HELP_OR) + " " + openFontTag
				+ getResources().getString(com.ascendlearning.navigate2ereader.R.string.BOOKSHELF_HELP_UPDATE) + closeFontTag + " " + getResources().getString(com.ascendlearning.navigate2ereader.R.string.BOOKSHELF_HELP_NEW_REVISION)));

		// Tabs count only when the resource allows them and isEligibleForOverlay agrees. The
		// second check is skipped when the resource is already false.
		Boolean showTabs = getResources().getBoolean(com.ascendlearning.navigate2ereader.R.bool.showBookshelfTabs);
		if (showTabs) {
			showTabs = isEligibleForOverlay();
		}
		if (showTabs) {
			if (isTabletLayout) {
				RelativeLayout.LayoutParams overLayParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				overLayParams.setMargins(0, (int) getResources().getDimension(com.ascendlearning.navigate2ereader.R.dimen.smartphone_arrow_view_obverview_topmargin),
						(int) getResources().getDimension(com.ascendlearning.navigate2ereader.R.dimen.smartphone_arrow_obverview_rightmargin), 0);
				overLayParams.setMarginEnd((int) getResources().getDimension(com.ascendlearning.navigate2ereader.R.dimen.smartphone_arrow_obverview_rightmargin));
				// RIGHT and END are both added so that the rule holds with and without
				// right-to-left layout support.
				overLayParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				overLayParams.addRule(RelativeLayout.ALIGN_PARENT_END);
				// Rotation in degrees applied to the arrow image; the tablet-with-tabs case uses
				// 310 and all other cases use 320.
				overviewArrow.setRotation(310);
				overviewArrow.setLayoutParams(overLayParams);

				RelativeLayout.LayoutParams txtParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				txtParams.setMargins(0, (int) getResources().getDimension(com.ascendlearning.navigate2ereader.R.dimen.smartphone_textview_obverview_topmargin), 0, 0);
				// LEFT_OF and START_OF both place the text beside the arrow on the side facing the
				// content.
				txtParams.addRule(RelativeLayout.LEFT_OF, overviewArrow.getId());
				txtParams.addRule(RelativeLayout.START_OF, overviewArrow.getId());
				overviewText.setLayoutParams(txtParams);

			} else {
				RelativeLayout.LayoutParams overLayParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				overLayParams.setMargins(0, (int) getResources().getDimension(com.ascendlearning.navigate2ereader.R.dimen.hc_smartphone_arrow_obverview_topmargin),
						(int) getResources().getDimension(com.ascendlearning.navigate2ereader.R.dimen.smartphone_arrow_obverview_rightmargin), 0);
				overLayParams.setMarginEnd((int) getResources().getDimension(com.ascendlearning.navigate2ereader.R.dimen.smartphone_arrow_obverview_rightmargin));
				overLayParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				overLayParams.addRule(RelativeLayout.ALIGN_PARENT_END);
				overviewArrow.setRotation(320);
				overviewArrow.setLayoutParams(overLayParams);

				RelativeLayout.LayoutParams txtParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				txtParams.setMargins(0, (int) getResources().getDimension(com.ascendlearning.navigate2ereader.R.dimen.hc_smartphone_text_view_obverview_topmargin), 0, 0);
				txtParams.addRule(RelativeLayout.LEFT_OF, overviewArrow.getId());
				txtParams.addRule(RelativeLayout.START_OF, overviewArrow.getId());

				overviewText.setLayoutParams(txtParams);

			}

		} else {

			// Without tabs on a grid layout, the arrow moves to the parent's left or start edge,
			// and the text is placed by its margins instead of by an arrow anchor.
			if (isTabletLayout) {
				RelativeLayout.LayoutParams overLayParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				overLayParams.setMargins((int) getResources().getDimension(com.ascendlearning.navigate2ereader.R.dimen.smartphone_arrow_obverview_leftmargin),
						(int) getResources()
								.getDimension(com.ascendlearning.navigate2ereader.R.dimen.hc_smartphone_arrow_view_obverview_topmargin), 0, 0);
				overLayParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				overLayParams.addRule(RelativeLayout.ALIGN_PARENT_START);
				overviewArrow.setLayoutParams(overLayParams);
				RelativeLayout.LayoutParams txtParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				txtParams.setMargins((int) getResources().getDimension(com.ascendlearning.navigate2ereader.R.dimen.smartphone_txt_view_your_quick_links_leftmargin),
						(int) getResources().getDimension(com.ascendlearning.navigate2ereader.R.dimen.hc_smartphone_textview_obverview_topmargin), 0, 0);
				// Passing 0 as the subject leaves this boolean rule unset, so the text's position
				// comes from its margins alone.
				txtParams.addRule(RelativeLayout.ALIGN_PARENT_START, 0);
				overviewArrow.setRotation(320);
				overviewText.setLayoutParams(txtParams);
			} else {

				// Without tabs on a non-grid layout, the arrow and text use the same right-aligned
				// placement as the non-grid tabs case.
				RelativeLayout.LayoutParams overLayParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				overLayParams.setMargins(0, (int) getResources().getDimension(com.ascendlearning.navigate2ereader.R.dimen.hc_smartphone_arrow_obverview_topmargin),
						(int) getResources().getDimension(com.ascendlearning.navigate2ereader.R.dimen.smartphone_arrow_obverview_rightmargin), 0);
				overLayParams.setMarginEnd((int) getResources().getDimension(com.ascendlearning.navigate2ereader.R.dimen.smartphone_arrow_obverview_rightmargin));
				overLayParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				overLayParams.addRule(RelativeLayout.ALIGN_PARENT_END);

				overviewArrow.setLayoutParams(overLayParams);
				overviewArrow.setRotation(320);
				RelativeLayout.LayoutParams txtParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				txtParams.setMargins(0, (int) getResources().getDimension(com.ascendlearning.navigate2ereader.R.dimen.hc_smartphone_text_view_obverview_topmargin), 0, 0);
				txtParams.addRule(RelativeLayout.LEFT_OF, overviewArrow.getId());
				txtParams.addRule(RelativeLayout.START_OF, overviewArrow.getId());

				overviewText.setLayoutParams(txtParams);

			}

		}

		// Applied after positioning, so zero books hides the overview arrow and text whichever
		// placement was chosen.
		hideOverviewIfNoBooks();
	}

	/**
	 * Null checks are needed because only the overview binders assign these fields; if no such
	 * page has been bound yet, nothing is hidden.
	 */
	private void hideOverviewIfNoBooks() {
		if (booksCount <= 0) {
			if (overviewArrow != null)
				overviewArrow.setVisibility(View.GONE);
			if (overviewText != null)
				overviewText.setVisibility(View.GONE);
		}
	}

	/**
	 * Same guard for the search hint, whose fields are assigned only by the bookshelf first-page
	 * binders.
	 */
	private void hideSearchIfNoBooks() {
		if (booksCount <= 0) {
			if (searchArrow != null)
				searchArrow.setVisibility(View.GONE);
			if (searchBooksText != null)
				searchBooksText.setVisibility(View.GONE);
		}
	}

	/**
	 * Builds the bullets used by the smartphone bookshelf, sized with
	 * smartphone_bookshelf_dots_size. It reads adapter.getCount(), so setupPager must run first.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void setupPageDots() {
		dotsLayout = (LinearLayout) findViewById(com.ascendlearning.navigate2ereader.R.id.viewPagerCountDots);
		dotCount = adapter.getCount();
		dotViews = new TextView[dotCount];
		for (int i = 0; i < dotCount; i++) {
			dotViews[i] = new TextView(UserInstructionOverlay.this);
			// The HTML entity renders as a single bullet character.
			dotViews[i].setText(Html.fromHtml("&#8226;"));
			dotViews[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(com.ascendlearning.navigate2ereader.R.dimen.smartphone_bookshelf_dots_size));
			dotViews[i].setTextColor(getResources().getColor(android.R.color.white));
			dotViews[i].setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			dotViews[i].setGravity(Gravity.CENTER_VERTICAL);
			// Dots are forced left-to-right so that index i always sits at visual slot i. With
			// right-to-left pages stored reversed, the rightmost dot then matches the visual first
			// page.
			dotViews[i].setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
			dotsLayout.addView(dotViews[i]);
			dotsLayout.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
		}
		// Colors the dot of the page chosen in setupPager, because the change listener was
		// registered after that selection and never saw it.
		dotViews[reversePages ? dotCount - 1 : 0].setTextColor(getResources().getColor(com.ascendlearning.navigate2ereader.R.color.overlay_dot_focus));
	}

	/**
	 * Same as setupPageDots but sized with dots_size; used by the tablet bookshelf and reader
	 * setups through their "got it" helpers.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void setupCompactPageDots() {
		dotsLayout = (LinearLayout) findViewById(com.ascendlearning.navigate2ereader.R.id.viewPagerCountDots);
		dotCount = adapter.getCount();
		dotViews = new TextView[dotCount];
		for (int i = 0; i < dotCount; i++) {
			dotViews[i] = new TextView(UserInstructionOverlay.this);
			dotViews[i].setText(Html.fromHtml("&#8226;"));
			dotViews[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(com.ascendlearning.navigate2ereader.R.dimen.dots_size));
			dotViews[i].setTextColor(getResources().getColor(android.R.color.white));
			dotViews[i].setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			dotViews[i].setGravity(Gravity.CENTER_VERTICAL);
			dotViews[i].setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
			dotsLayout.addView(dotViews[i]);
			dotsLayout.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
		}
		dotViews[reversePages ? dotCount - 1 : 0].setTextColor(getResources().getColor(com.ascendlearning.navigate2ereader.R.color.overlay_dot_focus));
	}

	/**
	 * The button marks the bookshelf overlay as shown before finishing. The dots are built here,
	 * so this must follow setupPager.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void setupGotItButton() {
		Button btnGotIt = (Button) findViewById(com.ascendlearning.navigate2ereader.R.id.btn_gotit);
		btnGotIt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				AppUtils.setOverlayShown(UserInstructionOverlay.this, true);
				finish();
			}
		});

		setupCompactPageDots();
	}

	/**
	 * Same as setupGotItButton, but it records the reader overlay flag instead.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void setupGotItButtonForQuit() {
		Button btnGotIt = (Button) findViewById(com.ascendlearning.navigate2ereader.R.id.btn_gotit);
		btnGotIt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				AppUtils.setReaderOverlayShown(UserInstructionOverlay.this, true);
				finish();
			}
		});

		setupCompactPageDots();
	}

	/**
	 * Reader annotation page. Binds its labels and applies the typeface, then shows or hides the
	 * optional annotation rows.
	 */
	protected void initAnnotationPage(View itemView) {
		tapDoneText = (TextView) itemView.findViewById(com.ascendlearning.navigate2ereader.R.id.ic_overlay_tapdonetxt);
		actionDoneText = (TextView) itemView.findViewById(com.ascendlearning.navigate2ereader.R.id.overlay_actiondone);
		noteText = (TextView) itemView.findViewById(com.ascendlearning.navigate2ereader.R.id.overlay_note);
		highlightText = (TextView) itemView.findViewById(com.ascendlearning.navigate2ereader.R.id.overlay_highlight_txt);
		webLinkText = (TextView) itemView.findViewById(com.ascendlearning.navigate2ereader.R.id.overlay_webliktxt);
		hyperlinkText = (TextView) itemView.findViewById(com.ascendlearning.navigate2ereader.R.id.overlay_hyperlinktxt);
		voiceNoteText = (TextView) itemView.findViewById(com.ascendlearning.navigate2ereader.R.id.overlay_voicenotetxt);
		fileArrowText = (TextView) itemView.findViewById(com.ascendlearning.navigate2ereader.R.id.ic_files_arrowtxt);
		annotationText = (TextView) itemView.findViewById(com.ascendlearning.navigate2ereader.R.id.annotataion_text);
		fileArrow = (ImageView) itemView.findViewById(com.ascendlearning.navigate2ereader.R.id.ic_files_arrow);
		voiceNoteArrow = (ImageView) itemView.findViewById(com.ascendlearning.navigate2ereader.R.id.ic_voice_arrow);
		hyperlinkArrow = (ImageView) itemView.findViewById(com.ascendlearning.navigate2ereader.R.id.ic_hyperlink_arrow);

		fileAnnotationWrapper = (LinearLayout) itemView.findViewById(com.ascendlearning.navigate2ereader.R.id.file_annotationWraper);
		voiceNoteWrapper = (LinearLayout) itemView.findViewById(com.ascendlearning.navigate2ereader.R.id.voice_note_annotationWraper);
		hyperlinkWrapper = (LinearLayout) itemView.findViewById(com.ascendlearning.navigate2ereader.R.id.hyperlink_annotationWraper);

		fileArrowText.setTypeface(overlayTypeface);
		voiceNoteText.setTypeface(overlayTypeface);
		hyperlinkText.setTypeface(overlayTypeface);
		webLinkText.setTypeface(overlayTypeface);
		highlightText.setTypeface(overlayTypeface);
		noteText.setTypeface(overlayTypeface);
		annotationText.setTypeface(overlayTypeface);
		tapDoneText.setTypeface(overlayTypeface);

		// File and voice-note rows follow boolean resources, while the hyperlink row is always
		// shown.
		setFileAnnotationVisible(getResources().getBoolean(com.ascendlearning.navigate2ereader.R.bool.fileAnnotation));
		setVoiceNoteVisible(getResources().getBoolean(com.ascendlearning.navigate2ereader.R.bool.voiceNoteAnnotation));
		setHyperlinkVisible(true);

	}

	/**
	 * Arrow, wrapper and label are toggled together; GONE rather than INVISIBLE closes the gap the
	 * row leaves.
	 */
	private void setFileAnnotationVisible(boolean isVisible) {
		if (isVisible) {
			fileArrow.setVisibility(View.VISIBLE);
			fileAnnotationWrapper.setVisibility(View.VISIBLE);
			fileArrowText.setVisibility(View.VISIBLE);
		} else {
			fileArrow.setVisibility(View.GONE);
			fileAnnotationWrapper.setVisibility(View.GONE);
			fileArrowText.setVisibility(View.GONE);
		}

	}

	/**
	 * Same three-view toggle for the voice-note row.
	 */
	private void setVoiceNoteVisible(boolean isVisible) {
		if (isVisible) {
			voiceNoteArrow.setVisibility(View.VISIBLE);
			voiceNoteWrapper.setVisibility(View.VISIBLE);
			voiceNoteText.setVisibility(View.VISIBLE);
		} else {
			voiceNoteArrow.setVisibility(View.GONE);
			voiceNoteWrapper.setVisibility(View.GONE);
			voiceNoteText.setVisibility(View.GONE);
		}

	}

	/**
	 * Same three-view toggle for the hyperlink row; here it is only ever called with true.
	 */
	private void setHyperlinkVisible(boolean isVisible) {
		if (isVisible) {
			hyperlinkArrow.setVisibility(View.VISIBLE);
			hyperlinkWrapper.setVisibility(View.VISIBLE);
			hyperlinkText.setVisibility(View.VISIBLE);
		} else {
			hyperlinkArrow.setVisibility(View.GONE);
			hyperlinkWrapper.setVisibility(View.GONE);
			hyperlinkText.setVisibility(View.GONE);
		}
	}

	/**
	 * Reader first page. Binds the navigation labels, sets the contents text, chooses the hand
	 * image and the jump-to row, and wires "got it" to the reader flag.
	 */
	public void firstOverLayInitialise(View itemView) {
		Button btnGotIt = (Button) findViewById(com.ascendlearning.navigate2ereader.R.id.btn_gotit);
		libFirstText = (TextView) itemView.findViewById(com.ascendlearning.navigate2ereader.R.id.text_lib_first);
		libSecondText = (TextView) itemView.findViewById(com.ascendlearning.navigate2ereader.R.id.text_lib_second);
		previousFirstText = (TextView) itemView.findViewById(com.ascendlearning.navigate2ereader.R.id.text_previous_first);
		previousSecondText = (TextView) itemView.findViewById(com.ascendlearning.navigate2ereader.R.id.text_previous_second);
		previousThirdText = (TextView) itemView.findViewById(com.ascendlearning.navigate2ereader.R.id.text_previous_third);
		contentsText = (TextView) itemView.findViewById(com.ascendlearning.navigate2ereader.R.id.text_contents_first);
		searchFirstText = (TextView) itemView.findViewById(com.ascendlearning.navigate2ereader.R.id.text_search_first);
		searchSecondText = (TextView) itemView.findViewById(com.ascendlearning.navigate2ereader.R.id.text_search_second);
		bookmarkText = (TextView) itemView.findViewById(com.ascendlearning.navigate2ereader.R.id.txt_bookmark);
		swipeText = (TextView) itemView.findViewById(com.ascendlearning.navigate2ereader.R.id.swipe_text);
		swipeSecondText = (TextView) itemView.findViewById(com.ascendlearning.navigate2ereader.R.id.swipe_text1);
		pageSliderText = (TextView) itemView.findViewById(com.ascendlearning.navigate2ereader.R.id.page_slider_text);
		jumpToText = (TextView) itemView.findViewById(com.ascendlearning.navigate2ereader.R.id.jump_to_text);
		rightHandImage = (ImageView) itemView.findViewById(com.ascendlearning.navigate2ereader.R.id.right_hand);

		libFirstText.setTypeface(overlayTypeface);
		libSecondText.setTypeface(overlayTypeface);
		previousFirstText.setTypeface(overlayTypeface);
		previousSecondText.setTypeface(overlayTypeface);
		previousThirdText.setTypeface(overlayTypeface);
		contentsText.setTypeface(overlayTypeface);
		searchFirstText.setTypeface(overlayTypeface);
		searchSecondText.setTypeface(overlayTypeface);
		bookmarkText.setTypeface(overlayTypeface);
		swipeText.setTypeface(overlayTypeface);
		swipeSecondText.setTypeface(overlayTypeface);
		pageSliderText.setTypeface(overlayTypeface);
		jumpToText.setTypeface(overlayTypeface);

		// "Index of" prints plainly; the contents label starts a new line inside the colored span.
		contentsText.setText(Html.fromHtml(getResources().getString(com.ascendlearning.navigate2ereader.R.string.READER_HELP_INDEX_OF) + " " + openFontTag + "<br>"
				+ getResources().getString(com.ascendlearning.navigate2ereader.R.string.READER_HELP_CONTENTS) + closeFontTag));

		LinearLayout jumpToLayout = (LinearLayout) itemView.findViewById(com.ascendlearning.navigate2ereader.R.id.jump_to_layout);
		// The hand image and the jump-to row follow AppGlobals flags. Jump-to is shown when either
		// isFixedLayout or isUpgradeRequired is set.
		if (AppGlobals.isFixedLayout) {
			// The fixed-layout hand image is used whenever AppGlobals.isFixedLayout is set,
			// independent of isUpgradeRequired.
			rightHandImage.setImageResource(com.ascendlearning.navigate2ereader.R.drawable.ic_reader_hand_swipe_fixedlayout);
		} else {
			rightHandImage.setImageResource(com.ascendlearning.navigate2ereader.R.drawable.ic_reader_hand_swipe);
		}

		if (AppGlobals.isFixedLayout || AppGlobals.isUpgradeRequired) {
			jumpToLayout.setVisibility(View.VISIBLE);

		} else {
			jumpToLayout.setVisibility(View.GONE);
		}
		// Records the reader overlay flag, the same as setupGotItButtonForQuit; whichever listener
		// was set last on the button is the one that runs.
		btnGotIt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				AppUtils.setReaderOverlayShown(UserInstructionOverlay.this, true);
				finish();
			}
		});

		// Colored bookmark label followed by two plain lines.
		bookmarkText.setText(Html.fromHtml(openFontTag
				+ getResources().getString(com.ascendlearning.navigate2ereader.R.string.COMMON_BOOKMARK) + closeFontTag + "<br>"
				+ getResources().getString(com.ascendlearning.navigate2ereader.R.string.READER_HELP_BOOKMARK2) + "<br>"
				+ getResources().getString(com.ascendlearning.navigate2ereader.R.string.READER_HELP_BOOKMARK3)));
	}

	// False when the logged-in user's profile role is 2
	public boolean isEligibleForOverlay() {

		// Any exception during the lookup, including a missing profile or role, is printed and the
		// method falls through to true.
		try {
			// The user proxy is fetched by its key from the facade singleton; a null proxy also
			// leads to true.
			UserProxy uP = (UserProxy) OpenPageFacade.getInstance().retrieveProxy("USER_PROXY");
			if (uP != null && uP.getProfile().getRole().equals("2")) {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return true;

	}

	/**
	 * Reader second page. Shows the GPA, glossary and PA-result hints according to the intent
	 * flags and resources, then applies the typeface.
	 */
	protected void initPaResultPage(View itemView) {
		LinearLayout paResultLayout = (LinearLayout) itemView.findViewById(com.ascendlearning.navigate2ereader.R.id.paResult_Layout);
		ImageView arrowPaResult = (ImageView) itemView.findViewById(com.ascendlearning.navigate2ereader.R.id.arrow_pa_result);
		paResultFirstText = (TextView) itemView.findViewById(com.ascendlearning.navigate2ereader.R.id.text_pa_result_first);
		paResultSecondText = (TextView) itemView.findViewById(com.ascendlearning.navigate2ereader.R.id.text_pa_result_second);
		paResultThirdText = (TextView) itemView.findViewById(com.ascendlearning.navigate2ereader.R.id.text_pa_result_third);
		ImageView gpaIcon = (ImageView) itemView.findViewById(com.ascendlearning.navigate2ereader.R.id.ic_gpa);
		settingText = (TextView) itemView.findViewById(com.ascendlearning.navigate2ereader.R.id.overlay_setting_txt);
		annotationLabelText = (TextView) itemView.findViewById(com.ascendlearning.navigate2ereader.R.id.overlay_annotation_txt);
		moreIconText = (TextView) itemView.findViewById(com.ascendlearning.navigate2ereader.R.id.overlay_moreicon_txt);
		moreIconBelowText = (TextView) itemView.findViewById(com.ascendlearning.navigate2ereader.R.id.overlay_moreicon_belowtxt);

		// When showGpa is false, INVISIBLE keeps the space of the hidden views, so the rest of the
		// page does not shift.
		if (showGpa) {
			settingText.setVisibility(View.VISIBLE);
			annotationLabelText.setVisibility(View.VISIBLE);
			gpaIcon.setVisibility(View.VISIBLE);
			settingText.setText(getResources().getString(com.ascendlearning.navigate2ereader.R.string.READER_HELP_GENERATE_RESUME));
			annotationLabelText.setText(Html.fromHtml(getResources().getString(com.ascendlearning.navigate2ereader.R.string.READER_HELP_SMALL_ANNOTATION)
					+ getResources().getString(com.ascendlearning.navigate2ereader.R.string.READER_HELP_PERSONAL) + "<br>" + getResources().getString(com.ascendlearning.navigate2ereader.R.string.READER_HELP_ASSESSMENT)));
		} else {
			settingText.setVisibility(View.INVISIBLE);
			annotationLabelText.setVisibility(View.INVISIBLE);
			gpaIcon.setVisibility(View.INVISIBLE);
		}
		// The glossary entry needs both the resource flag and the intent extra. With it the list
		// runs 1 to 5, plus 6 when GPA is shown; without it the list runs 1 to 4, plus 5.
		if (getResources().getBoolean(com.ascendlearning.navigate2ereader.R.bool.showGlossary) && showGlossary) {
			// Item numbers are written out by hand and highlighted terms use an inline hex color
			// instead of openFontTag, so adding or removing an item means renumbering the entries
			// after it.
			String glossaryText = 1 + ". " + getResources().getString(com.ascendlearning.navigate2ereader.R.string.READER_HELP_VIEW_YOUR) + " "
					+ getResources().getString(com.ascendlearning.navigate2ereader.R.string.READER_HELP_SMALL_ANNOTATION) + " <font color='#E8A046'>" + getResources().getString(com.ascendlearning.navigate2ereader.R.string.READER_HELP_FEEDS)
					+ "</font><br>" + 2 + ". <font color='#E8A046'>" + getResources().getString(com.ascendlearning.navigate2ereader.R.string.READER_HELP_APPLICATION) + "</font>"
					+ getResources().getString(com.ascendlearning.navigate2ereader.R.string.READER_HELP_APPLICATION_SETTINGS) + "<br>" + 3 + ". <font color='#E8A046'>"
					+ getResources().getString(com.ascendlearning.navigate2ereader.R.string.COMMON_GLOSSARY) + "</font> "
					+ getResources().getString(com.ascendlearning.navigate2ereader.R.string.READER_HELP_OF_IMPORTANT_WORDS) + "<br>" + 4 + ". <font color='#E8A046'>"
					+ getResources().getString(com.ascendlearning.navigate2ereader.R.string.READER_HELP_SYNC) + "</font> "
					+ getResources().getString(com.ascendlearning.navigate2ereader.R.string.READER_HELP_BOOKMARK_ANNOTATION_CLOUD) + "<br>" + 5 + ". "
					+ getResources().getString(com.ascendlearning.navigate2ereader.R.string.READER_HELP_TEXT_TO_SPEECH) + "<br>";
			// The personal assessment plan entry is appended as the last numbered item only when
			// showGpa is set.
			StringBuffer moreSection = new StringBuffer();
			moreSection.append(glossaryText);
			if (showGpa) {
				moreSection.append(6 + ". "
						+ getResources().getString(com.ascendlearning.navigate2ereader.R.string.READER_MENU_PERSONAL_ASSESSMENT_PLAN));
			}
			moreIconBelowText.setText(Html.fromHtml(moreSection.toString()));
		} else {
			// Same list without the glossary entry, so the sync entry becomes 3 and text-to-speech
			// becomes 4.
			String text = 1 + ". " + getResources().getString(com.ascendlearning.navigate2ereader.R.string.READER_HELP_VIEW_YOUR) + " "
					+ getResources().getString(com.ascendlearning.navigate2ereader.R.string.READER_HELP_SMALL_ANNOTATION) + " <font color='#E8A046'>" + getResources().getString(com.ascendlearning.navigate2ereader.R.string.READER_HELP_FEEDS)
					+ "</font><br>" + 2 + ". <font color='#E8A046'>" + getResources().getString(com.ascendlearning.navigate2ereader.R.string.READER_HELP_APPLICATION) + "</font>"
					+ getResources().getString(com.ascendlearning.navigate2ereader.R.string.READER_HELP_APPLICATION_SETTINGS) + "<br>" + 3 + ". <font color='#E8A046'>"
					+ getResources().getString(com.ascendlearning.navigate2ereader.R.string.READER_HELP_SYNC) + "</font> "
					+ getResources().getString(com.ascendlearning.navigate2ereader.R.string.READER_HELP_BOOKMARK_ANNOTATION_CLOUD) + "<br>" + 4 + ". "
					+ getResources().getString(com.ascendlearning.navigate2ereader.R.string.READER_HELP_TEXT_TO_SPEECH) + "<br>";
			StringBuffer moreSection = new StringBuffer();
			moreSection.append(text);
			if (showGpa) {
				moreSection.append(5 + ". "
						+ getResources().getString(com.ascendlearning.navigate2ereader.R.string.READER_MENU_PERSONAL_ASSESSMENT_PLAN));
			}
			moreIconBelowText.setText(Html.fromHtml(moreSection.toString()));
		}
		// The PA-result block and its arrow follow the intent extra; INVISIBLE keeps the layout
		// stable when they are hidden.
		if (showPaResult) {
			paResultLayout.setVisibility(View.VISIBLE);
			arrowPaResult.setVisibility(View.VISIBLE);
		} else {
			paResultLayout.setVisibility(View.INVISIBLE);
			arrowPaResult.setVisibility(View.INVISIBLE);

		}

		// The typeface is applied last, after the texts and visibility are set, and covers every
		// label bound on this page.
		paResultThirdText.setTypeface(overlayTypeface);
		paResultFirstText.setTypeface(overlayTypeface);
		paResultSecondText.setTypeface(overlayTypeface);
		settingText.setTypeface(overlayTypeface);
		annotationLabelText.setTypeface(overlayTypeface);
		moreIconText.setTypeface(overlayTypeface);
		moreIconBelowText.setTypeface(overlayTypeface);

	}

	// Back is ignored; the overlay closes through its "got it" button
	@Override
	public void onBackPressed() {

	}
}
