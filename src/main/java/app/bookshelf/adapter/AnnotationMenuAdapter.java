package app.bookshelf.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ascendlearning.navigate2ereader.R;
import com.tordenex.main.AppGlobals;

import app.download2.AppConstants;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Rows of the annotation context menu, one per annotation under the tap (as AnnotationsMediator
 * builds them: id, label, type, annotationIcon, isEditable, hideEdit, cssClass, link, isLink...).
 * Tapping a row passes onItemClick a view tagged "action_value": the link for links, the glossary
 * popup for glossary terms, remove for a highlight, else edit (or jump-to when not editable). An
 * editable highlight also gets its four colours, which go to onMenuItemSelected, and, when the
 * reader may share highlights and the book's groups are open, a share button.
 */
public class AnnotationMenuAdapter extends ArrayAdapter<JSONObject> {

	private static final String[] HIGHLIGHT_CLASSES = { "op_highlightYellow", "op_highlightGreen",
			"op_highlightPink", "op_highlightBlue" };
	private static final int[] HIGHLIGHT_COLORS = { R.color.highlight_yellow, R.color.highlight_green,
			R.color.highlight_pink, R.color.highlight_blue };

	private final Activity activity;
	private final int layoutId;
	private final boolean canShare;
	private boolean showIcons = true;

	/**
	 * groupCount is the number of the book's groups and isBookClosed its group suppression; both
	 * decide whether a highlight can be shared.
	 */
	public AnnotationMenuAdapter(Activity activity, int layoutId, ArrayList<JSONObject> items, int groupCount,
			boolean isBookClosed) {
		super(activity, layoutId, items);
		this.activity = activity;
		this.layoutId = layoutId;
		this.canShare = groupCount > 0 && !isBookClosed && "2".equals(AppGlobals.userRoleCode)
				&& activity.getResources().getBoolean(R.bool.canShareHighlight);
	}

	public void setShowIcons(boolean showIcons) {
		this.showIcons = showIcons;
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows differ in their action views, so none is reused.
		ViewGroup row = (ViewGroup) activity.getLayoutInflater().inflate(layoutId, parent, false);
		final JSONObject item = getItem(position);
		final String id = item.optString("id");
		String type = item.optString("type");
		boolean editable = item.optBoolean("isEditable");

		ImageView icon = (ImageView) row.findViewById(R.id.annotation_icon);
		int iconId = item.optInt("annotationIcon");
		if (showIcons && iconId != 0) {
			icon.setImageResource(iconId);
		} else {
			icon.setVisibility(View.GONE);
		}
		((TextView) row.findViewById(R.id.annotation_name)).setText(item.optString("label"));

		String action;
		if (item.optBoolean(AppConstants.isLinkKey)) {
			action = "viewPageLink_" + item.optString("link");
		} else if (type.equals("glossary")) {
			action = "launchGlossaryPopup_" + id;
		} else if (type.equals("highlight")) {
			action = "delete_" + id;
		} else if (editable && !item.optBoolean("hideEdit")) {
			action = "edit_" + id;
		} else {
			action = AppConstants.jumpToAnnotationKey + "_" + id;
		}
		row.setTag(action);
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onItemClick(view);
			}
		});

		if (type.equals("highlight") && editable) {
			int size = activity.getResources().getDimensionPixelSize(R.dimen.editmode_highlight_coloricon_size);
			for (int i = 0; i < HIGHLIGHT_CLASSES.length; i++) {
				final String cssClass = HIGHLIGHT_CLASSES[i];
				View swatch = new View(activity);
				swatch.setBackgroundColor(activity.getResources().getColor(HIGHLIGHT_COLORS[i]));
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
				params.leftMargin = size / 4;
				swatch.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						onMenuItemSelected(cssClass, id, item.optString("selectedText"));
					}
				});
				row.addView(swatch, params);
			}
			if (canShare) {
				ImageView share = new ImageView(activity);
				share.setImageResource(android.R.drawable.ic_menu_share);
				share.setTag("share_" + id);
				share.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						onItemClick(view);
					}
				});
				row.addView(share, new LinearLayout.LayoutParams(size, size));
			}
		}
		return row;
	}

	/**
	 * A highlight colour was chosen: filter is the highlight class, text the highlighted text.
	 */
	public void onMenuItemSelected(String filter, String id, String text) {
	}

	/**
	 * anchor is tagged "action_value".
	 */
	public void onItemClick(View anchor) {
	}
}
