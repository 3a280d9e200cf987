/*
 * A popup menu built on BasePopup. The constructor inflates annotation_menu_popup, addItem
 * inflates one row per PopupItem into the tracks container, and one of the show methods places the
 * window on screen. A row click reports the popup, row position and item id to the
 * ItemClickListener, then closes the popup unless that item is marked selected. onDismiss passes
 * the close on to the DismissListener only when no row click caused it. showAnchored and
 * showAtRect reset that flag and compute the position from the anchor's screen location and the
 * measured menu size.
 */
package com.tordenex.components;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ascendlearning.navigate2ereader.R;

import java.util.ArrayList;
import java.util.List;

public class AnnotationMenuPopup extends BasePopup implements
		PopupWindow.OnDismissListener {

	// list of choices
	private final List<PopupItem> items = new ArrayList<PopupItem>();

	private View contentView2;

	private ViewGroup tracks;

	private final int mode;

	private int maxItems;

	private int itemCount;

	// item clicked
	private ItemClickListener itemClickListener;

	// dismiss listener
	private DismissListener dismissListener;

	// flag if any item selected
	private boolean itemSelected;
 
	/**
	 * Index in tracks where the next row is inserted. It advances together with itemCount, so rows
	 * appear in the order they were added.
	 */
	private int nextIndex;
	private final LayoutInflater inflater;
	/**
	 * A value of 0 means not measured yet. The first showAnchored or showAtRect call stores the
	 * measured width, and later calls reuse it.
	 */
	private int menuWidth = 0;
	private ScrollView scroller;
	private ImageView arrowDown;
	private ImageView arrowUp;

	/**
	 * Interface for item click
	 */
	public interface ItemClickListener {
		void onItemClick(AnnotationMenuPopup popup, int pos, int actionId);

	}

	public interface DismissListener {
		void onDismiss();
	}

	/**
	 * Constructor
	 * 
	 * @param anchor
	 *            the context.
	 */
	public AnnotationMenuPopup(Context anchor) {
		this(anchor, 1);
	}

	@Override
	public void setContentViewId(int id) {
		super.setContentViewId(id);
	}

	/**
	 * Constructor
	 * 
	 * @param anchor
	 *            the context.
	 * @param orientation
	 */

	public AnnotationMenuPopup(Context anchor, int orientation) {
		super(anchor);
		mode = orientation;

		inflater = (LayoutInflater) anchor
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// initContent uses inflater, so the inflater has to be obtained before this call.
		initContent(R.layout.annotation_menu_popup);
		maxItems = 5;
		itemCount = 0;
	}

	public void addItem(PopupItem item) {

		items.add(item);
		String title = item.getName();
		// The row index at the time of adding. It matches the item's index in items because items
		// and rows grow together here.
		final int position = itemCount;
		Drawable icon = item.getIcon();
		final int id = item.getId();
		// inflate popup item
		View container = (View) inflater.inflate(R.layout.custom_popup_item,
				null);
		ImageView img = (ImageView) container.findViewById(R.id.annotation_icon);
		TextView text = (TextView) container.findViewById(R.id.annotation_name);

		if (icon != null) {
			img.setImageDrawable(icon);
		} else {
			img.setVisibility(View.GONE);
		}

		if (title != null) {
			text.setText(title);
		} else {
			text.setVisibility(View.GONE);
		}

		final int f_pos = position;

		container.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (itemClickListener != null) {
					itemClickListener.onItemClick(AnnotationMenuPopup.this,
							f_pos, id);
				}
				// A selected item keeps the popup open after reporting the click. Otherwise
				// itemSelected is set before dismiss, so onDismiss does not notify the dismiss
				// listener for a row click.
				if (!getItem(position).isSelected()) {
					itemSelected = true;
					dismiss();
				}
			}
		});

		// Returns false so the touch still reaches the click listener. Up, cancel and outside
		// events clear the row background back to transparent.
		container.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {

				} else if (event.getAction() == MotionEvent.ACTION_UP
						|| event.getAction() == MotionEvent.ACTION_CANCEL
						|| event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					v.setBackgroundResource(android.R.color.transparent);
				}
				return false;
			}
		});
				
		container.setFocusable(true);
		container.setClickable(true);

		tracks.addView(container, nextIndex);
		itemCount++;
		nextIndex++;
	}
	
	public View findViewInContent(int id) {
		View view2 = popupWindow.getContentView().findViewById(id);
		return view2;
	}

	public PopupItem getItem(int position) {
		return items.get(position);
	}

	public void setItemClickListener(ItemClickListener itemClickListener) {
		this.itemClickListener = itemClickListener;
	}

	/**
	 * Set listener on window dismissed.
	 * 
	 * @param listener
	 */
	public void setDismissListener(DismissListener listener) {
		// Registers this object with the base popup, so dismissals pass through onDismiss below
		// before reaching listener.
		this.setOnDismissListener(this);
		this.dismissListener = listener;
	}

	@Override
	public void onDismiss() {
		if (!itemSelected) {
			if (dismissListener != null) {
				dismissListener.onDismiss();
			}
		}
	}

	/**
	 * Finds tracks, both arrows and the scroller in the inflated layout. addItem and the show
	 * methods rely on these references, so this must run before them, as the constructor does.
	 */
	public void initContent(int contentView) {
		contentView2 = (ViewGroup) inflater.inflate(contentView, null);
		tracks = (ViewGroup)contentView2.findViewById(R.id.tracks);
		arrowDown = (ImageView)contentView2.findViewById(R.id.arrow_down);
		arrowUp = (ImageView)contentView2.findViewById(R.id.arrow_up);
		scroller = (ScrollView)contentView2.findViewById(R.id.scroller);
		contentView2.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));
		setContentView(contentView2);
	}

	/**
	 * Show quickaction popup. Popup is automatically positioned, on top or
	 * bottom of anchor view.
	 * 
	 */
	public void showAnchored(View anchor) {
		show();
		// Cleared on every show so that a dismissal without a row click is reported to the dismiss
		// listener.
		itemSelected = false;

		int xPos, yPos;

		int annotationLocation[] = new int[2];

		anchor.getLocationOnScreen(annotationLocation);

		Rect anchorRect = new Rect(annotationLocation[0], annotationLocation[1], annotationLocation[0]
				+ anchor.getWidth(), annotationLocation[1] + anchor.getHeight());

		// Measures the content so its height and width are known before positioning.
		contentView2.measure(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);

		int aochorHt = contentView2.getMeasuredHeight();
		if(menuWidth==0)
			menuWidth = contentView2.getMeasuredWidth();
		int annotationWidth = menuWidth;

		int screenWidth = windowManager.getDefaultDisplay().getWidth();
		int screenHeight = windowManager.getDefaultDisplay().getHeight();

		// If the menu would run past the right edge, its right edge is aligned with the anchor's
		// right edge and x is clamped at 0. Example: screen 1080, anchor left 900 and width 100,
		// menu 300; 900+300>1080, so x = 900-(300-100) = 700, and the menu ends at 1000 like the
		// anchor.
		if ((anchorRect.left + annotationWidth) > screenWidth) {
			xPos = anchorRect.left - (annotationWidth - anchor.getWidth());
			xPos = (xPos < 0) ? 0 : xPos;

		} else {

			// An anchor wider than the menu gets the menu centred on it; otherwise their left
			// edges line up.
			if (anchor.getWidth() > annotationWidth) {

				xPos = (anchorRect.centerX() - (annotationWidth / 2));

			} else {
				xPos = anchorRect.left;
			}

		}

		int dyTop = anchorRect.top;
		int dyBottom = screenHeight - anchorRect.bottom;

		// The menu goes on the side of the anchor with more room, and a tie puts it below.
		// Example: anchor top 800 and bottom 900 on a 1920 screen gives 800 above and 1020 below,
		// so it goes below.
		boolean onTop = (dyTop > dyBottom) ? true : false;

		if (onTop) {
			// When the menu is taller than the space above, it is pinned 15 pixels from the top.
			// The scroller is shrunk to that space minus the anchor height so the rows scroll
			// instead of covering the anchor.
			if (aochorHt > dyTop) {
				yPos = 15;
				scroller.getLayoutParams().height = dyTop - anchor.getHeight();
			} else {
				yPos = anchorRect.top - aochorHt;
			}
		} else {
			yPos = anchorRect.bottom;
			// Below the anchor, the scroller height is capped at the space left under it.
			if (aochorHt > dyBottom) {
				scroller.getLayoutParams().height = dyBottom;
			}
		}

		// On a non-tablet screen wider than 2000 pixels, the computed x is not used. The menu is
		// placed from the top-right corner with the highlight_popup_right_margin dimension.
		if( !anchor.getContext().getResources().getBoolean(R.bool.isTablet) && screenWidth > 2000)
		{
			int right = anchor.getContext().getResources().getDimensionPixelSize(
					R.dimen.highlight_popup_right_margin);
			popupWindow.showAtLocation(anchor, Gravity.TOP | Gravity.END, right,
					(int) yPos);
		}
		else
			popupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, xPos, yPos);
	}

	/**
	 * Unlike showAnchored and showAtRect, this does not measure or reset itemSelected, so the flag
	 * keeps its value from the previous show. The same holds for showCentered and showAtBottom.
	 */
	public void showAt(View anchor, int xPos, int yPos) {
		show();
		popupWindow.showAtLocation(anchor, Gravity.TOP | Gravity.END , xPos, yPos);
	}

	/**
	 * Show hyperlink menu, Popup is automatically positioned, on top or bottom
	 * of anchor view.
	 * 
	 */
	public void showAtRect(View anchor, Rect rc) {
		show();
		itemSelected = false;

		int xPos, yPos;

		int hyperlinkWidth ;
		int hyperlinkHeight;

		int annotationLocation[] = new int[2];

		anchor.getLocationOnScreen(annotationLocation);

		// rc is relative to the anchor view. Offsetting it by the anchor's screen position lets
		// the same placement rules as showAnchored apply to the rectangle instead of the whole
		// view.
		Rect anchorRect = new Rect(annotationLocation[0] + rc.left, annotationLocation[1]
				+ rc.top, annotationLocation[0] + rc.left + rc.width(),
				annotationLocation[1] + rc.top + rc.height()); // Rect (left, top, right, bottom);

		hyperlinkWidth = rc.width();
		hyperlinkHeight = rc.height();

		contentView2.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));
		
		contentView2.measure(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		
		int aochorHt = contentView2.getMeasuredHeight();
		
		if(menuWidth == 0)
			menuWidth = contentView2.getMeasuredWidth();
		int annotationWidth = menuWidth;

		int screenWidth = windowManager.getDefaultDisplay().getWidth();
		int screenHeight = windowManager.getDefaultDisplay().getHeight();

		if ((anchorRect.left + annotationWidth) > screenWidth) {
			xPos = anchorRect.left - (annotationWidth - hyperlinkWidth);
			xPos = (xPos < 0) ? 0 : xPos;
		} else {

			if (hyperlinkWidth > annotationWidth) {
				xPos = (anchorRect.centerX() - (annotationWidth / 2));
			} else {
				xPos = anchorRect.left;
			}

		}

		int dyTop = anchorRect.top;
		int dyBottom = screenHeight - anchorRect.bottom;

		boolean onTop = (dyTop > dyBottom) ? true : false;

		if (onTop) {
			if (aochorHt > dyTop) {
				yPos = 15;
				// The space above is reduced by the rectangle's height, not the anchor view's
				// height.
				scroller.getLayoutParams().height = dyTop - hyperlinkHeight;

			} else {
				yPos = anchorRect.top - aochorHt;
			}
		} else {
			yPos = anchorRect.bottom;
			if (aochorHt > dyBottom) {
				scroller.getLayoutParams().height = dyBottom;
			}
		}
		// Both arrows are hidden for a rectangle placement.
		arrowUp.setVisibility(View.INVISIBLE);
		arrowDown.setVisibility(View.INVISIBLE);
		popupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, xPos, yPos);
	}

	public void showCentered(View anchor, int left, int top) {
		show();
		popupWindow.showAtLocation(anchor,
				Gravity.CENTER, left, top);
	}

	public void showAtBottom(View anchor, int left, int top) {
		show();
		popupWindow.showAtLocation(anchor, Gravity.TOP | Gravity.FILL, left,
				top);
	}

}
