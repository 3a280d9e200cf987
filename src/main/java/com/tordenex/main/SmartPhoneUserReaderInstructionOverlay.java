/*
 * Shows a full-screen tutorial of four swipeable reader help pages, with a row of page dots and a
 * got-it button that stores a shown flag and closes the activity. onCreate reads feature flags
 * from the launching intent and checks for a right-to-left layout. It then builds the page list,
 * which is mirrored for right-to-left, and sets up the pager and the dots before picking the
 * portrait or landscape container. The pager adapter inflates each page on demand and runs its
 * initializer, which fills styled HTML text in the asset font and hides entries for disabled
 * features. The current page is saved across recreation under one key that both the pager and the
 * dots read back, and Back is ignored.
 */
package com.tordenex.main;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ascendlearning.navigate2ereader.R;
import com.taldatra.util.AppUtils;

import java.util.ArrayList;

public class SmartPhoneUserReaderInstructionOverlay extends BaseActivity {

	/**
	 * Keeps the dots in step with the pager: on each page change every dot is reset to white and
	 * only the dot at the selected position gets the focus color. It is attached after the initial
	 * setCurrentItem, so it first fires on a user swipe, when setupDots has already filled
	 * dotViews.
	 */
	ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageSelected(int position) {
			for (int i = 0; i < dotCount; i++) {
				dotViews[i].setTextColor(getResources().getColor(R.color.white));
			}
			dotViews[position].setTextColor(getResources().getColor(R.color.overlay_dot_focus));
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

	};
	/**
	 * Layout ids of the four help pages in pager order; for right-to-left, position 0 holds the
	 * last page.
	 */
	private ArrayList<Integer> layoutIds;
	private ViewPager viewPager;
	private OverlayPagerAdapter pagerAdapter;

	View portraitView, landscapeView;
	TextView swipeText, swipeText1, gotoLibText, indexText, searchText;
	TextView previousPageText1, previousPageText2, generateAssessmentText, gpaResultText, pageSliderText, jumpToText;
	TextView moreIconText, belowText1, belowText2, belowText3, belowText4, belowText5, belowText6, belowText7;
	Typeface font;
	private ImageView rightHand;
	private TextView[] dotViews;
	private int dotCount;
	private LinearLayout dotsLayout;
	/**
	 * Intent flags: showGlossary defaults to true and the other two to false when the extra is
	 * absent.
	 */
	private Boolean showGlossary, showGpa, showPaResult;

	/**
	 * Wrapped around key words so Html.fromHtml shows them in the overlay text color; the opening
	 * tag embeds the value returned by getColor.
	 */
	String openFontTag, closeFontTag;
	/**
	 * True for right-to-left layouts; it decides page order, start page, which initializer each
	 * position gets and which dot starts focused.
	 */
	private boolean reversed;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before setContentView, since window features cannot be requested once content
		// is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_smart_phone_user_instruction_overlay);

		portraitView = findViewById(R.id.overlay_portrait);
		landscapeView = findViewById(R.id.overlay_landscape);

		// Asset font applied to every help label on the pages.
		font = Typeface.createFromAsset(this.getAssets(), "fonts/jrh.ttf");

		openFontTag = "<font color='" + getResources().getColor(R.color.overlay_textcolor) + "'>";
		closeFontTag = "</font>";

		if (getIntent() != null) {
			showGlossary = getIntent().getBooleanExtra("showGlossary", true);
			showGpa = getIntent().getBooleanExtra("showGPA", false);

			showPaResult = getIntent().getBooleanExtra("showPAResult", false);

		}

		// in reversed order the pages and dots run from the last overlay to the first
		reversed = AppUtils.getInstance().isRtl(this);

		// Order matters: initLayoutIds needs portraitView to find the pager, setupPager needs
		// layoutIds, and setupDots reads the page count from the adapter that setupPager creates.
		initLayoutIds();
		setupPager(savedInstanceState);
		setupDots(savedInstanceState);

		// Only the container for the current orientation is shown; any other orientation value
		// leaves both as the layout defines them.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			portraitView.setVisibility(View.GONE);
			landscapeView.setVisibility(View.VISIBLE);
		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			portraitView.setVisibility(View.VISIBLE);
			landscapeView.setVisibility(View.GONE);
		}
	}

	/**
	 * Saves the current page so a recreated activity reopens on it; onCreate hands the bundle to
	 * setupPager and setupDots, which read the same key.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (viewPager != null) {
			outState.putInt("PageNumber", viewPager.getCurrentItem());
		}
	}

	private void initLayoutIds() {
		// The pager is looked up inside the portrait container, so portraitView must already be
		// set.
		viewPager = (ViewPager) portraitView.findViewById(R.id.viewPager);
		layoutIds = new ArrayList<Integer>();
		// In reversed mode the list is mirrored, e.g. position 0 holds overlay4 and position 3
		// holds overlay1; instantiateItem mirrors its initializer choice to match.
		if (!reversed) {
			layoutIds.add(R.layout.smartphone_reader_overlay1);
			layoutIds.add(R.layout.smartphone_reader_overlay2);
			layoutIds.add(R.layout.smartphone_reader_overlay3);
			layoutIds.add(R.layout.smartphone_reader_overlay4);
		} else {
			layoutIds.add(R.layout.smartphone_reader_overlay4);
			layoutIds.add(R.layout.smartphone_reader_overlay3);
			layoutIds.add(R.layout.smartphone_reader_overlay2);
			layoutIds.add(R.layout.smartphone_reader_overlay1);
		}
	}

	private void setupPager(Bundle bundle) {
		pagerAdapter = new OverlayPagerAdapter(layoutIds);
		viewPager.setAdapter(pagerAdapter);
		if (bundle == null) {
			// A fresh start opens overlay1: position 0, or in reversed mode the last position (a
			// count of 4 gives 3).
			viewPager.setCurrentItem(reversed ? pagerAdapter.getCount()-1 : 0);
		} else {
			// A missing key yields 0, the first position.
			viewPager.setCurrentItem(bundle.getInt("PageNumber"));
		}
		// Set after setCurrentItem, so the initial page does not pass through the listener;
		// setupDots colors the first focused dot itself.
		viewPager.setOnPageChangeListener(pageChangeListener);
	}

	/**
	 * Back does nothing, so the overlay can only be left through the got-it button.
	 */
	@Override
	public void onBackPressed() {}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void setupDots(Bundle savedInstanceState) {
		// This handler records the instruction overlay as shown. The first- and second-page
		// initializers later replace it with one that records the reader overlay flag, so
		// whichever ran last decides what a tap stores.
		Button b= (Button) findViewById(R.id.btn_gotit);
		
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppUtils.setInstructionOverlayShown(SmartPhoneUserReaderInstructionOverlay.this, true);
				finish();
			}
		});
		
		dotsLayout = (LinearLayout) findViewById(R.id.viewPagerCountDots);
		// One dot per page, so dot index equals pager position.
		dotCount = pagerAdapter.getCount();
		dotViews = new TextView[dotCount];

		for (int i = 0; i < dotCount; i++) {
			dotViews[i] = new TextView(this);
			// Each dot is a bullet character drawn as text, sized from a dimension in pixels.
			dotViews[i].setText(Html.fromHtml("&#8226;"));
			dotViews[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.smartphone_bookshelf_dots_size));
			dotViews[i].setTextColor(getResources().getColor(R.color.white));

			LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			dotViews[i].setLayoutParams(lp);
			dotViews[i].setGravity(Gravity.CENTER_VERTICAL);

			// The dots and their row are forced left-to-right so dot i keeps the same
			// left-to-right order as pager position i, which is already mirrored for
			// right-to-left.
			dotViews[i].setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
			
			dotsLayout.addView(dotViews[i]);
			dotsLayout.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
		}

		// The restored index came from getCurrentItem of the same pager, so it lies within 0 to
		// dotCount-1.
		if (savedInstanceState != null) {
			dotViews[savedInstanceState.getInt("PageNumber")]
					.setTextColor(getResources().getColor(R.color.overlay_dot_focus));
		} else {
			// Matches the start page chosen in setupPager: dot 0 normally, the last dot in
			// reversed mode.
			dotViews[reversed ? dotCount-1 : 0].setTextColor(getResources().getColor(R.color.overlay_dot_focus));
		}
	}

	/**
	 * Inflates help pages on demand and runs the initializer that fills each one; the inflated
	 * view itself serves as the page key.
	 */
	public class OverlayPagerAdapter extends PagerAdapter {

		private final ArrayList<Integer> layouts;
		private LayoutInflater inflater;

		public OverlayPagerAdapter(ArrayList<Integer> layoutIds) {
			layouts = layoutIds;
		}

		@Override
		public int getCount() {
			return layouts.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Works because instantiateItem returns the inflated view as its key.
			return view == (View) object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Called when a page leaves the pager's kept range; if it is shown again, it is
			// inflated and initialized anew.
			View layout = (View) object;
			((ViewPager) container).removeView(layout);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Reads the outer layoutIds field, the same list that was passed to the constructor as
			// layouts.
			inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// attachToRoot is false, so the container's layout params apply while the view joins
			// the pager only through the addView below.
			View view = inflater.inflate(layoutIds.get(position), container, false);
			// The initializer follows the layout held at the position. Normally positions 0 to 3
			// get the first, second, third and annotation initializers; in reversed mode the
			// mapping is mirrored, e.g. position 0 gets initAnnotationOverlay.
			if (!reversed) {
				if (position == 0) {
					initFirstOverlay(view);
				} else if (position == 1) {
					initialiseSecondOverLay(view);
				} else if (position == 2) {
					initialiseThirdOverlay(view);
				} else {
					initAnnotationOverlay(view);
				}
			}
			else {
				if (position == 0) {
					initAnnotationOverlay(view);
				} else if (position == 1) {
					initialiseThirdOverlay(view);
				} else if (position == 2) {
					initialiseSecondOverLay(view);
				} else {
					initFirstOverlay(view);
				}
				
			}
			((ViewPager) container).addView(view);
			return view;
		}

	}

	/**
	 * Fills the first page with styled texts and a hand image. The fields set here always point at
	 * the views of the most recently inflated copy of this page.
	 */
	private void initFirstOverlay(View v) {
		
		// The button belongs to the activity layout, not the page, so it is found from the
		// activity.
		Button b= (Button) findViewById(R.id.btn_gotit);
		
		swipeText = (TextView) v.findViewById(R.id.swipe_text);
		swipeText1 = (TextView) v.findViewById(R.id.swipe_text1);
		rightHand = (ImageView) v.findViewById(R.id.right_hand);
		gotoLibText = (TextView) v.findViewById(R.id.goto_lib_text);
		indexText = (TextView) v.findViewById(R.id.index_text);
		searchText = (TextView) v.findViewById(R.id.search_text);

		swipeText.setTypeface(font);
		swipeText1.setTypeface(font);
		gotoLibText.setTypeface(font);
		indexText.setTypeface(font);
		searchText.setTypeface(font);
		// The br tag breaks the line and the font tags color only the second string, giving the
		// goto text, then the library text in the overlay color on the next line.
		gotoLibText.setText(Html.fromHtml(getResources().getString(R.string.READER_HELP_GOTO) + "<br>" + openFontTag
				+ getResources().getString(R.string.READER_HELP_LIBRARY) + closeFontTag));
		indexText.setText(Html.fromHtml(getResources().getString(R.string.READER_HELP_INDEX_OF) + "<br>"
				+ openFontTag + getResources().getString(R.string.READER_HELP_CONTENTS) + closeFontTag + "<br>"
				+ getResources().getString(R.string.READER_HELP_AND_BOOKMARKS)));
		searchText
				.setText(Html.fromHtml(openFontTag + getResources().getString(R.string.COMMON_SEARCH) + closeFontTag
						+ " " + getResources().getString(R.string.SMARTPHONE_READER_HELP_WITHIN) + "<br>"
						+ getResources().getString(R.string.SMARTPHONE_READER_HELP_THE_BOOK)));

		// Fixed-layout books get their own swipe illustration.
		if (AppGlobals.isFixedLayout) {
			rightHand.setImageResource(R.drawable.ic_reader_hand_swipe_fixedlayout);
		} else {
			rightHand.setImageResource(R.drawable.ic_reader_hand_swipe);
		}
		
		// Replaces the handler set in setupDots; a tap now stores the reader overlay flag and
		// closes the activity.
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppUtils.setReaderOverlayShown(SmartPhoneUserReaderInstructionOverlay.this, true);
				finish();
			}
		});
	}

	/**
	 * Fills the annotation page: it applies the font, then shows or hides the file and voice-note
	 * entries according to boolean resources, while hyperlinks always show. The three setters use
	 * the fields assigned here, so they must run after these lookups.
	 */
	protected void initAnnotationOverlay(View v) {
		tapDoneText = (TextView) v.findViewById(R.id.ic_overlay_tapdonetxt);
		actionDoneText = (TextView) v.findViewById(R.id.overlay_actiondone);
		noteText = (TextView) v.findViewById(R.id.overlay_note);
		highlightText = (TextView) v.findViewById(R.id.overlay_highlight_txt);
		webLinkText = (TextView) v.findViewById(R.id.overlay_webliktxt);
		hyperlinkText = (TextView) v.findViewById(R.id.overlay_hyperlinktxt);
		voiceNoteText = (TextView) v.findViewById(R.id.overlay_voicenotetxt);
		filesArrowText = (TextView) v.findViewById(R.id.ic_files_arrowtxt);
		filesArrow = (ImageView) v.findViewById(R.id.ic_files_arrow);
		voiceArrow = (ImageView) v.findViewById(R.id.ic_voice_arrow);
		hyperlinkArrow = (ImageView) v.findViewById(R.id.ic_hyperlink_arrow);
		fileAnnotationWrapper = (LinearLayout) v.findViewById(R.id.file_annotationWraper);
		voiceNoteWrapper = (LinearLayout) v.findViewById(R.id.voice_note_annotationWraper);
		hyperlinkWrapper = (LinearLayout) v.findViewById(R.id.hyperlink_annotationWraper);
		filesArrowText.setTypeface(font);
		voiceNoteText.setTypeface(font);
		hyperlinkText.setTypeface(font);
		webLinkText.setTypeface(font);
		highlightText.setTypeface(font);
		noteText.setTypeface(font);
		tapDoneText.setTypeface(font);

		setFileAnnotationVisible(getResources().getBoolean(R.bool.fileAnnotation));
		setVoiceNoteVisible(getResources().getBoolean(R.bool.voiceNoteAnnotation));
		setHyperlinkVisible(true);
	}

	/**
	 * Fills the second page with previous-page text plus optional assessment, results and jump-to
	 * sections. Each section whose flag is off is set to GONE so the rest close up.
	 */
	public void initialiseSecondOverLay(View secondOverlayView) {
		
		Button b = (Button) findViewById(R.id.btn_gotit);
		
		final RelativeLayout jumpToreContentlayout = (RelativeLayout) secondOverlayView
				.findViewById(R.id.smartphone_jump_to_layout);
		previousPageText1 = (TextView) secondOverlayView.findViewById(R.id.previous_page_text1);
		previousPageText2 = (TextView) secondOverlayView.findViewById(R.id.previous_page_text2);

		final LinearLayout generateLayout = (LinearLayout) secondOverlayView.findViewById(R.id.generate_layout);
		generateLayout.setVisibility(View.VISIBLE);
		generateAssessmentText = (TextView) secondOverlayView.findViewById(R.id.generate_assessment_text);
		final LinearLayout gpaResultLayout = (LinearLayout) secondOverlayView.findViewById(R.id.gpa_result_layout);
		generateLayout.setVisibility(View.VISIBLE);
		gpaResultText = (TextView) secondOverlayView.findViewById(R.id.gpa_result_text);
		pageSliderText = (TextView) secondOverlayView.findViewById(R.id.page_slider_text);
		jumpToText = (TextView) secondOverlayView.findViewById(R.id.jump_to_text);

		previousPageText1.setTypeface(font);
		previousPageText2.setTypeface(font);
		gpaResultText.setTypeface(font);
		generateAssessmentText.setTypeface(font);
		pageSliderText.setTypeface(font);
		jumpToText.setTypeface(font);

		previousPageText2.setText(Html.fromHtml(openFontTag + getResources().getString(R.string.READER_HELP_PREVIOUS)
				+ closeFontTag + " " + getResources().getString(R.string.SMARTPHONE_READER_HELP_PAGE_SMALL)));

		// With the assessment flag off, the whole generate section is removed instead of being
		// left empty.
		if (showGpa) {
			generateAssessmentText
					.setText(Html.fromHtml(openFontTag
							+ getResources().getString(R.string.READER_HELP_GENERATE_RESUME)
							+ closeFontTag
							+ "<br>"
							+ getResources().getString(R.string.READER_HELP_PERSONAL)
							+ "<br>"
							+ getResources().getString(R.string.READER_HELP_ASSESSMENT)
							));
		} else {
			generateLayout.setVisibility(View.GONE);
		}
		
		// Same pattern for results: the text is filled only when the results flag is set;
		// otherwise its layout is gone.
		if(showPaResult){
			gpaResultText.setText(Html.fromHtml(	
					openFontTag +getResources().getString(R.string.READER_HELP_PERSONAL_CAPS)
					+ "<br>"
					+ getResources().getString(R.string.READER_HELP_ASSESSMENT_CAPS) 
							+ closeFontTag
			+ "<br>" + getResources().getString(R.string.READER_HELP_RESULT) 

					));
		}
		else {
			gpaResultLayout.setVisibility(View.GONE);
		}
		
		
		// The jump-to help shows for fixed-layout books or when an upgrade is required.
		if (AppGlobals.isFixedLayout || AppGlobals.isUpgradeRequired) {
			jumpToreContentlayout.setVisibility(View.VISIBLE);
		} else {
			jumpToreContentlayout.setVisibility(View.GONE);
		}
		
		// Same handler as the first page's; it again replaces whatever handler the button had.
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppUtils.setReaderOverlayShown(SmartPhoneUserReaderInstructionOverlay.this, true);
				finish();
			}
		});
	}

	/**
	 * Fills the third page's numbered menu list; the numbering shifts depending on whether the
	 * glossary entry is shown.
	 */
	public void initialiseThirdOverlay(View thirdOverlayView) {
		moreIconText = (TextView) thirdOverlayView.findViewById(R.id.smartphone_overlay_moreicon_txt);
		belowText1 = (TextView) thirdOverlayView.findViewById(R.id.smartphone_overlay_moreicon_belowtxt_1);
		belowText2 = (TextView) thirdOverlayView.findViewById(R.id.smartphone_overlay_moreicon_belowtxt_2);
		belowText3 = (TextView) thirdOverlayView.findViewById(R.id.smartphone_overlay_moreicon_belowtxt_3);
		belowText4 = (TextView) thirdOverlayView.findViewById(R.id.smartphone_overlay_moreicon_belowtxt_4);
		belowText5 = (TextView) thirdOverlayView.findViewById(R.id.smartphone_overlay_moreicon_belowtxt_5);
		belowText6 = (TextView) thirdOverlayView.findViewById(R.id.smartphone_overlay_moreicon_belowtxt_6);

		belowText7 = (TextView) thirdOverlayView.findViewById(R.id.smartphone_overlay_moreicon_belowtxt_7);
		

		moreIconText.setTypeface(font);
		belowText1.setTypeface(font);
		belowText2.setTypeface(font);
		belowText3.setTypeface(font);
		belowText4.setTypeface(font);
		belowText5.setTypeface(font);
		belowText6.setTypeface(font);
		belowText7.setTypeface(font);

		// The glossary entry shows only when both the resource flag and the intent extra are true.
		// It then takes item 4, which pushes sync to 5, text-to-speech to 6 and the assessment
		// plan to 7; otherwise sync is 4, text-to-speech 5 and the plan 6.
		if (getResources().getBoolean(R.bool.showGlossary) && showGlossary) {

			belowText1.setText(Html.fromHtml("1. " + openFontTag + getResources().getString(R.string.COMMON_BOOKMARK)
					+ closeFontTag + " " + getResources().getString(R.string.READER_HELP_THIS_PAGE)));
			belowText2.setText(Html.fromHtml("2. " + getResources().getString(R.string.READER_HELP_VIEW_YOUR) + " "
					+ getResources().getString(R.string.READER_HELP_SMALL_ANNOTATION) + " " + openFontTag
					+ getResources().getString(R.string.READER_HELP_FEEDS)));
			belowText3.setText(Html.fromHtml("3. " + getResources().getString(R.string.READER_HELP_APPLICATION) + " "
					+ openFontTag + getResources().getString(R.string.COMMON_SETTINGS) + closeFontTag));

			belowText5.setText(Html.fromHtml("5. " + openFontTag + getResources().getString(R.string.READER_HELP_SYNC)
					+ closeFontTag + " " + getResources().getString(R.string.READER_HELP_BOOKMARK_ANNOTATION_CLOUD)));
			belowText4.setText(Html.fromHtml("4. " + openFontTag + getResources().getString(R.string.COMMON_GLOSSARY)
					+ closeFontTag + " " + getResources().getString(R.string.READER_HELP_OF_IMPORTANT_WORDS)));
			belowText6.setText(Html.fromHtml("6. " + getResources().getString(R.string.READER_HELP_TEXT_TO_SPEECH)));

			// Without showGpa, item 7 is not set here and keeps the text its layout gives it.
			if (showGpa) {
				belowText7.setText(Html.fromHtml("7. "
						+ getResources().getString(R.string.READER_MENU_PERSONAL_ASSESSMENT_PLAN)));
			}

		} else {
			belowText1.setText(Html.fromHtml("1. " + openFontTag + getResources().getString(R.string.COMMON_BOOKMARK)
					+ closeFontTag + " " + getResources().getString(R.string.READER_HELP_THIS_PAGE)));
			belowText2.setText(Html.fromHtml("2. " + getResources().getString(R.string.READER_HELP_VIEW_YOUR) + " "
					+ getResources().getString(R.string.READER_HELP_SMALL_ANNOTATION) + " " + openFontTag
					+ getResources().getString(R.string.READER_HELP_FEEDS)));
			belowText3.setText(Html.fromHtml("3. " + getResources().getString(R.string.READER_HELP_APPLICATION) + " "
					+ openFontTag + getResources().getString(R.string.COMMON_SETTINGS) + closeFontTag));

			belowText4.setText(Html.fromHtml("4. " + openFontTag + getResources().getString(R.string.READER_HELP_SYNC)
					+ closeFontTag + " " + getResources().getString(R.string.READER_HELP_BOOKMARK_ANNOTATION_CLOUD)));
			belowText5.setText(Html.fromHtml("5. " + getResources().getString(R.string.READER_HELP_TEXT_TO_SPEECH)));

			// On this branch the plan is item 6 and belowText7 is never set.
			if (showGpa) {
				belowText6.setText(Html.fromHtml("6. "
						+ getResources().getString(R.string.READER_MENU_PERSONAL_ASSESSMENT_PLAN)));
			}

		}
	}

	// views of the annotation overlay page
	private ImageView filesArrow, voiceArrow;
	/**
	 * Assigned in initAnnotationOverlay and null until that page has been inflated, so the
	 * visibility setters below can only run after it.
	 */
	private LinearLayout fileAnnotationWrapper, voiceNoteWrapper, hyperlinkWrapper;
	private ImageView hyperlinkArrow;
	private TextView tapDoneText, actionDoneText, noteText, highlightText, webLinkText, hyperlinkText, filesArrowText,
			voiceNoteText;

	/**
	 * Shows or hides the file entry's arrow, wrapper and label together; GONE drops them from the
	 * layout so neighbours move up instead of leaving a gap.
	 */
	private void setFileAnnotationVisible(boolean visible) {
		if (visible) {
			filesArrow.setVisibility(View.VISIBLE);
			fileAnnotationWrapper.setVisibility(View.VISIBLE);
			filesArrowText.setVisibility(View.VISIBLE);
		} else {
			filesArrow.setVisibility(View.GONE);
			fileAnnotationWrapper.setVisibility(View.GONE);
			filesArrowText.setVisibility(View.GONE);
		}
	}

	/**
	 * Same for the hyperlink entry; the only call passes true.
	 */
	private void setHyperlinkVisible(boolean visible) {
		if (visible) {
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
	 * Same for the voice-note entry, driven by the voiceNoteAnnotation boolean resource.
	 */
	private void setVoiceNoteVisible(boolean visible) {
		if (visible) {
			voiceArrow.setVisibility(View.VISIBLE);
			voiceNoteWrapper.setVisibility(View.VISIBLE);
			voiceNoteText.setVisibility(View.VISIBLE);
		} else {
			voiceArrow.setVisibility(View.GONE);
			voiceNoteWrapper.setVisibility(View.GONE);
			voiceNoteText.setVisibility(View.GONE);
		}
	}
}
