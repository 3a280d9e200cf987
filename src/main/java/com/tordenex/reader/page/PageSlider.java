package com.tordenex.reader.page;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ascendlearning.navigate2ereader.R;
import com.taldatra.customviews.FixedLayoutSeekbar;
import com.tordenex.main.AppGlobals;

import f.a.a.a.b.c_2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @description : PageSlider shows the page seekbar together with a tooltip
 * 		  for the current page
 */
@SuppressLint("NewApi")
public class PageSlider extends Observable  {

	private final Activity activity;
	private final FixedLayoutSeekbar seekBar;
	private final ImageButton backButton;
	private final TextView bookTitle;
	private final LinearLayout tooltip;
	private final TextView tooltipText;
	private final FrameLayout sliderContainer;
	private final int viewHeight;
	private final int tooltipOffset;
	private Boolean dragging = false;
	Integer progress = 0;
	private PageNumberListener pageListener;
	private ArrayList<HashMap<String, String>> pageTexts;
	private Boolean touchEnded = false;

	/**
	 * @description Creates a Pageslider class
	 * 
	 * @param activity
	 *            - Current activity
	 * @param view
	 *            - current screen view
	 * @param visible
	 *            - not used, the slider is always shown
	 */
	public PageSlider(Activity activity, View view, Boolean visible) {
		this.activity = activity;
		seekBar = (FixedLayoutSeekbar) view.findViewById(R.id.seekBarPages);
		sliderContainer = (FrameLayout) view
				.findViewById(R.id.paginationSlider);
		sliderContainer.setVisibility(View.VISIBLE);
		tooltip = (LinearLayout) view.findViewById(R.id.sliderTooltip);
		tooltipText = (TextView) tooltip.findViewById(R.id.sliderInfo);
		backButton = (ImageButton) view.findViewById(R.id.hyperlink_back);
		bookTitle = (TextView) view.findViewById(R.id.txtBookTitle);

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				seekBar.setVisibility(View.VISIBLE);
				tooltip.setVisibility(View.INVISIBLE);
			}
		});
		// Read once at construction, so these sizes are 0 if layout has not run yet.
		viewHeight = view.getHeight();
		int padding = (int) activity.getResources().getDimension(
				R.dimen.reader_overview_padding);
		// Fixed at construction and added to the thumb centre in showTooltip. For example, a 48 px
		// button plus 16 px padding gives 64.
		tooltipOffset = backButton.getWidth() + padding;
	}

	/**
	 * @description Returns the corresponding page text
	 */
	private String getPageText(Integer page) {
		String key = Integer.toString(page);
		HashMap<String, String> pageTextObject = new HashMap<String, String>();
		// The map at index page is keyed by the same number as text, so index 3 is read with key
		// "3". Pages past the list give an empty string.
		if (page < pageTexts.size()) {
			pageTextObject = pageTexts.get(page);
			return pageTextObject.get(key);
		}
		return "";
	}

	/**
	 * @description Help to hide the tooltip
	 * 
	 */
	private void hideTooltip() {
		tooltip.setVisibility(View.INVISIBLE);
	}

	/**
	 * @description Help to set the page listener.
	 * 
	 * @param pageListeneModel
	 */
	public void setPageListener(c_2 pageListeneModel) {

		pageListener = (PageNumberListener) pageListeneModel;
	}

	/**
	 * @description Help to set the seekbar listener
	 * 
	 * @param seekbar
	 */
	protected void setSeekListener(SeekBar seekbar) {
		seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekbar, int progress,
					boolean changed) {
				// changed is true only for user moves, so setProgress from updateProgress never
				// notifies the listener.
				dragging = changed;
				if (dragging) {
					PageSlider.this.progress = progress;
					notifyPageChanged(PageSlider.this.progress);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekbar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekbar) {
				hideTooltip();
				// The next showTooltip call then keeps the tooltip hidden and clears this flag.
				touchEnded = true;
			}
		});
	}

	/**
	 * @description Help to notify the page changes
	 * 
	 * @param pageNumber
	 */
	protected void notifyPageChanged(Integer pageNumber) {

		if ((pageTexts != null) && (pageTexts.size() > 0)) {
			showTooltip(getPageText(pageNumber));
		}
		// Progress is zero-based and pages are one-based, so progress 0 is sent as
		// {"pageNumber":"1","noCallBAck":true}.
		Integer newPageNumber = pageNumber + 1;
		String actualPageNo = Integer.toString(newPageNumber);
		JSONObject obj = null;
		try {
			obj = new JSONObject();
			obj.put("pageNumber", actualPageNo);
			obj.put("noCallBAck", true);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		pageListener.submitPageNumber(obj.toString(), true);
	}

	/**
	 * @description to set the page data for tool tip
	 * 
	 * @param pageCount
	 * @param args
	 */
	public void setPageData(Integer pageCount,
			ArrayList<HashMap<String, String>> args) {
		pageTexts = args;
		// Progress runs from 0 to pageCount-1, so 120 pages give max 119. The listener is attached
		// only here, so no drags are reported before page data is set.
		seekBar.setMax(pageCount - 1);
		setSeekListener(seekBar);
	}

	/**
	 * @description Help to show the tooltip
	 * @param text
	 */
	protected void showTooltip(String text) {
		// Hidden first, so the tooltip stays invisible whenever the drag check fails.
		tooltip.setVisibility(View.INVISIBLE);
		if (dragging == true && !touchEnded) {
			tooltipText.setText(text);
			Rect bounds = seekBar.getSeekBarThumb().getBounds();
			Integer textCenter = tooltipText.getWidth() / 2;
			int pointerOffsetX = 5;
			int horizontalOffset = bounds.centerX() - pointerOffsetX;
			// For example, a thumb centre of 200 with tooltipOffset 64 and text width 60 gives 200
			// - 5 + 64 - 30 = 229.
			int tooltipPosition = horizontalOffset + tooltipOffset
					- textCenter;
			tooltip.setX(tooltipPosition);
			tooltip.setVisibility(View.VISIBLE);
		} else
			touchEnded = false;
	}

	/**
	 * @description Help to update the progress of the seek bar
	 * 
	 * @param pageNumber
	 */
	public void updateProgress(Integer pageNumber) {
		// pageNumber is used directly as progress, so it is expected in 0..pageCount-1.
		dragging = false;
		if (AppGlobals.isFixedLayout) {
			seekBar.setProgress(pageNumber);
		} else {
			seekBar.setProgress(pageNumber);
		}

	}
}
