/*
 * Lists ChapterItem entries with their title and an icon picked from the item type and widget
 * type; EnrichmentExpandableAdapter builds one of these per topic row. A view holder kept in each
 * row's tag saves view lookups on recycled rows. A dimmed flag set at construction fades every
 * row.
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
import com.tordenex.main.bookshelf.ChapterItem;

import java.util.ArrayList;

public class QuizListAdapter extends BaseAdapter {

	private final Context context;
	private final int layoutResId;
	/**
	 * This may be null, in which case getCount reports zero.
	 */
	ArrayList<ChapterItem> items;
	private Boolean dimmed = false;
	
	static class QuizViewHolder {
		public ImageView icon;
		public TextView text;
	}
	public QuizListAdapter(Context context, int layoutResourceId, ArrayList<ChapterItem> objects, Boolean dimmed) {
		this.layoutResId = layoutResourceId;
		this.context = context;
		this.items = objects;
		this.dimmed = dimmed;
	}
	
	@Override
	public int getCount() {
		if(items == null){
			return 0;
		}
		return items.size();
	}

	@Override
	public Object getItem(int i) {
		return items.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		QuizViewHolder viewHolder = null;
		if (view == null) {
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			view = inflater.inflate(layoutResId, parent, false);
			viewHolder = new QuizViewHolder();
			viewHolder.icon = (ImageView) view.findViewById(R.id.img_book_content);
			viewHolder.text = (TextView) view.findViewById(R.id.txt_listcontent);
			view.setTag(viewHolder);

		} else {
			viewHolder = (QuizViewHolder)view.getTag();
		}
	
	
		ChapterItem item = items.get(position);
		viewHolder.text.setText(item.getTitle());
		
		String quizType = item.getType();
		String widgetType = item.getWidgetType();

		// The type must not be null. HDL reports get the report icon. Quizzes get the
		// knowledge-check icon for "widget-assessment" and the generic quiz icon for any other
		// widget, including "widget-assessment-lite". Other types leave the icon untouched.
		if (quizType.equals("HDLReports")) {
			viewHolder.icon.setImageResource(R.drawable.ic_report_icon);
		} else if (quizType.equals("quiz")) {

			if (widgetType.equals("widget-assessment")) {
				viewHolder.icon.setImageResource(R.drawable.ic_knowledge_check_icon);

			} else {
				viewHolder.icon.setImageResource(R.drawable.ic_quiz_icon_toc); 
			}

		}

		// Alpha is only ever lowered here. That holds up because the flag is the same for every
		// row of one adapter.
		if (dimmed){
			view.setAlpha(0.5f);
		}
		return view;
	}
}
