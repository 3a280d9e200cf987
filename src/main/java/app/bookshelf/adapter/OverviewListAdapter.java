/*
 * Shows one row per overview string: the text as given, plus an icon chosen by the content kind
 * the text names. Rows are recycled through an OverviewViewHolder kept in the view's tag. The
 * holder is tagged at the end of each bind, so a freshly inflated view carries it before it can
 * come back as convertView.
 */
package app.bookshelf.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ascendlearning.navigate2ereader.R;

import java.util.ArrayList;

public class OverviewListAdapter extends BaseAdapter {

	private final Context context;
	private final int layoutResId;
	/**
	 * This may be null, in which case getCount reports zero.
	 */
	ArrayList<String> items;
	
	static class OverviewViewHolder {
		public ImageView icon;
		public TextView text;
	}
	public OverviewListAdapter(Context context, int layoutResourceId, ArrayList<String> items) {
		this.layoutResId = layoutResourceId;
		this.context = context;
		this.items = items;
	}
	
	@Override
	public int getCount() {
		if(items == null){
			return 0;
		}
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int i) {
		return i;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		OverviewViewHolder viewHolder = null;
		if (view == null) {
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			view = inflater.inflate(layoutResId, parent, false);
			viewHolder = new OverviewViewHolder();
			viewHolder.icon = (ImageView) view.findViewById(R.id.img_enrich_type);
			viewHolder.text = (TextView) view.findViewById(R.id.txt_content);
		} else {
			viewHolder = (OverviewViewHolder)view.getTag();
		}
	
	
		String item = items.get(position);
		viewHolder.text.setText(item);
		// Everything before the first space is dropped before matching, so "12 abc" becomes "abc".
		// An item with no space makes indexOf return -1, and substring then throws.
		item = item.substring(item.indexOf(" ")).trim();
		// The checks run top to bottom, and the first string resource found in the text wins,
		// singular or plural. Text matching none leaves the icon as the layout or the recycled row
		// had it.
		if (item.contains(context.getString(R.string.OVERVIEW_IMAGE)) || item.contains(context.getString(R.string.OVERVIEW_IMAGES))){
			viewHolder.icon.setImageResource(R.drawable.ic_image_icon);
		} else if (item.contains(context.getString(R.string.OVERVIEW_AUDIO))  || item.contains(context.getString(R.string.OVERVIEW_AUDIOS))){
			viewHolder.icon.setImageResource(R.drawable.ic_audio_icon);
		} else if (item.contains(context.getString(R.string.OVERVIEW_VIDEO)) || item.contains(context.getString(R.string.OVERVIEW_VIDEOS))){
			viewHolder.icon.setImageResource(R.drawable.ic_video_icon);
		} else if (item.contains(context.getString(R.string.OVERVIEW_TIP)) || item.contains(context.getString(R.string.OVERVIEW_TIPS))){
			viewHolder.icon.setImageResource(R.drawable.ic_tips_icon);
		} else if (item.contains(context.getString(R.string.OVERVIEW_QUIZ)) || item.contains(context.getString(R.string.OVERVIEW_QUIZZES))){
			viewHolder.icon.setImageResource(R.drawable.ic_quiz_icon);
	    } else if (item.contains(context.getString(R.string.OVERVIEW_GALLERIES))||item.contains(context.getString(R.string.OVERVIEW_GALLERY))){
				viewHolder.icon.setImageResource(R.drawable.ic_ppt_icon);
		} else if (item.contains(context.getString(R.string.OVERVIEW_HTML_PACKAGES))){
			viewHolder.icon.setImageResource(R.drawable.ic_html_package);
		} else if (item.contains(context.getString(R.string.OVERVIEW_HTML_WEBLINKS))){
			viewHolder.icon.setImageResource(R.drawable.ic_html_weblink);
		} else if (item.contains(context.getString(R.string.OVERVIEW_FILE))  || item.contains(context.getString(R.string.OVERVIEW_FILES))){
			viewHolder.icon.setImageResource(R.drawable.ic_file_icon);
		}
		// This runs on every bind, which also covers freshly inflated rows whose holder was
		// created above.
		view.setTag(viewHolder);
		return view;
	}
}
