package com.taldatra.customviews;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ascendlearning.navigate2ereader.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Context menu popup built for bookshelf. Very particular context menu. This is
 * not completely a generic one. One needs understanding of the design before
 * using this one.
 */
public class ContextMenuPopup {

	/**
	 * Shared by every popup, so the most recent popup's values overwrite earlier ones.
	 */
	private static int listHeight;
	private static int itemHeight;
	private static Resources resources;

	// Reads a dimension resource in pixels.
	private static int getDimensionPixels(int id) {
		return resources.getDimensionPixelSize(id);
	}

	/**
	 * Every map must hold a non-null "label"; an empty list gives an empty array.
	 */
	private static String[] getArrayString(ArrayList<HashMap<String, Object>> data) {
		int count = data.size();
		String[] arrStr = new String[count];
		
		for (int i = 0; i < count; i++) {
			arrStr[i] = data.get(i).get("label").toString();
		}
		
		return arrStr;
	}

	// Height of a single item, used to compute the height of the list.
	private static int getItemHeight() {
		return itemHeight;
	}

	public static int getListHeight() {
		return listHeight;
	}

	/**
	 * Sets the static resources used by applyPadding, so it must run before any row is drawn. The
	 * passed list view becomes the popup content with a fixed width and wrapped height.
	 */
	public static PopupWindow createPopupWindow(final ArrayList<HashMap<String, Object>> data,
			final Context context, ListView listView) {

		resources = context.getResources();

		// Create the popup view.
		LayoutInflater layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View popupView = layoutInflater.inflate(R.layout.custom_popup_window, null);
		PopupWindow popup = new PopupWindow(popupView);
		popup.setBackgroundDrawable(resources.getDrawable(R.drawable.context_menu_shadow));
		popup.setOutsideTouchable(true);
		popup.setAnimationStyle(android.R.style.Animation_Dialog);

		// Prepare the list and the adapter.
		listView.setAdapter(createAdapter(data, context));

		// Set the height and the width of the popup.
		popup.setFocusable(true);
		popup.setWidth(resources.getDimensionPixelSize(R.dimen.bookshelf_context_menu_width));
		popup.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);

		listView.setCacheColorHint(resources.getColor(R.color.transparent));
		listView.setHovered(false);
		listView.setDivider(new ColorDrawable(resources.getColor(R.color.contextMenuDivider)));
		listView.setDividerHeight((int) resources.getDimension(R.dimen.contextDivider));

		// Add the list view to the content.
		popup.setContentView(listView);

		return popup;
	}

	private static ArrayAdapter<String> createAdapter(final ArrayList<HashMap<String, Object>> data,
			final Context context) {

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
				android.R.layout.simple_list_item_1, getArrayString(data)) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				HashMap<String, Object> hashMap = data.get(position);
				String label = hashMap.get("label").toString();
				// A new TextView is built on every call, and convertView is not reused. The tag
				// carries the row's "id" value for click handling.
				TextView textView = newRow(context);
				textView.setText(label);
				textView.setTag(hashMap.get("id"));
				textView.setTextColor(context.getResources().getColor(R.color.popupTextColor));
				textView.setBackgroundResource(R.drawable.list_item_selector);
				return textView;
			}
		};

		// No row of this adapter has been drawn yet, so one is built here for its item height.
		newRow(context);
		listHeight = getItemHeight() * adapter.getCount();

		adapter.notifyDataSetChanged();

		return adapter;
	}

	/** A row's text view with its text size and padding; sets the item height from them. */
	private static TextView newRow(Context context) {
		TextView textView = new TextView(context);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		applyPadding(textView);
		// Row height in pixels is padding plus text size plus 10. For example, 12 + 12
		// padding and 16sp at density 2 (32px) gives 66.
		setItemHeight((int) (textView.getPaddingTop()
				+ textView.getPaddingBottom() + textView.getTextSize() + 10));
		return textView;
	}

	private static void setItemHeight(int itemHeight) {
		ContextMenuPopup.itemHeight = itemHeight;
	}

	/**
	 * Relies on resources having been set by createPopupWindow.
	 */
	private static void applyPadding(TextView textView) {
		int paddingLeft = getDimensionPixels(R.dimen.contextMenuPaddingLeft);
		int paddingRight = getDimensionPixels(R.dimen.contextMenuPaddingRight);
		int paddingTop = getDimensionPixels(R.dimen.contextMenuPaddingTop);
		int paddingBottom = getDimensionPixels(R.dimen.contextMenuPaddingBottom);
		textView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
	}
}
