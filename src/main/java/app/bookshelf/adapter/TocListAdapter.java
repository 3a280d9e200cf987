/*
 * Feeds a spinner-style list of JSON topics, where position 0 may be a "please select" placeholder
 * with no "topicId". In normal mode the closed view shows only the title at selectedIndex.
 * getDropDownView draws every entry as a chapter or topic row chosen by getItemViewType, marks the
 * selected one, and uses the entry's numeric "bookId" or "topicId" as the text view id. Simple
 * mode makes getView draw those same rows, adds indentation by "level" and whitens the placeholder
 * background. Every call inflates a new row and ignores convertView.
 */
package app.bookshelf.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ascendlearning.navigate2ereader.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * This class is use for map Table of content screen list
 *
 */
public class TocListAdapter extends BaseAdapter {

	private final Context context;
	private ArrayList<JSONObject> topics = new ArrayList<>();
	private boolean simpleMode = false;
	/**
	 * Either setter can change this. getView reads the entry at this index, and an index past the
	 * end is caught there, which leaves the closed view's text blank.
	 */
	int selectedIndex = 0;
	
	public TocListAdapter(Context context, ArrayList<JSONObject> topics) {
		this.context = context;
		this.topics = topics;
	}

	/**
	 *  when placeholder is visible then background is white
	 * @param customView
	 */
	private void resetPlaceholderBackground(TextView customView) {
			// This matches the shown text against the placeholder string. The text view's parent
			// must be a RelativeLayout for the cast.
			if( customView.getText().equals(context.getResources().getString(R.string.ANNOTATION_HYPERLINK_PLEASE_SELECT))){
				RelativeLayout recLayout = (RelativeLayout)customView.getParent();
				recLayout.setBackgroundColor(context.getResources().getColor(R.color.white));
			}
	}
	
	/**
	 * This has the same effect as setSelectedIndex. Neither setter triggers a redraw, so the
	 * caller must refresh the list to move the marker.
	 */
	public void setSelectedPosition(int index) {
		selectedIndex = index;
	}
	
	public void setSelectedIndex(int index) {
		this.selectedIndex = index;
		
	}
	
	public void setSimpleMode(boolean simpleMode) {
		this.simpleMode = simpleMode;
	}
	
	/**
	 * The list held until now is emptied before a different one is swapped in. A list passed earlier
	 * to the constructor or to this method is cleared as well, because the adapter holds that same
	 * list.
	 */
	public void setTopics(ArrayList<JSONObject> topics) {
		if (this.topics != topics) {
			this.topics.clear();
		}
		this.topics = topics;
	}

	@Override
	public int getCount() {
		return topics.size();
	}

	
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		View rowView = null ;

		// The layout follows getItemViewType, which only returns 0 or 1, so rowView is always set.
		int type = getItemViewType(position);
		LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        TextView customView = null;

		switch (type) {
			case 0:
				rowView = inflater.inflate(R.layout.adapter_textview_chpter, parent, false);
				break;
			case 1:
				rowView = inflater.inflate(R.layout.adapter_textview_topic, parent, false);
				break;

		}
		LinearLayout llWrapper = (LinearLayout)rowView.findViewById(R.id.chapter_topic_label_container);
		customView = (TextView) rowView.findViewById(R.id.custom_view);
		ImageView customViewImage = (ImageView) rowView.findViewById(R.id.custom_view_image);
		customViewImage.setVisibility(View.INVISIBLE);
		

		try {
			customView.setAlpha(1f);

			// Only the first entry can be the placeholder, and only when it lacks "topicId"; it is
			// shown half transparent.
			if (position == 0 && ! topics.get(position).has("topicId")) {
				customView.setAlpha(0.5f);
				customView
						.setText(context.getResources().getString(R.string.ANNOTATION_HYPERLINK_PLEASE_SELECT));
			} else {

				customView.setText(topics.get(position).getString("title"));
				// A "bookId" takes precedence over "topicId". If the id is missing or non-numeric,
				// the catch below leaves the row with its title but no marker or id.
				String id = (topics.get(position).has("bookId")) ? topics.get(
						position).getString("bookId") : topics.get(position)
						.getString("topicId");
				if (position == selectedIndex) {
					customViewImage.setVisibility(View.VISIBLE);
				}
				
				customView.setId(Integer.valueOf(id));
				
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return rowView;
	}

	@Override
	public Object getItem(int position) {
		return topics.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	  public int getViewTypeCount() {
	    // Before Lollipop, two types are reported, matching the 0 and 1 returned by
	    // getItemViewType; from Lollipop on, the base class count is used.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
	      return super.getViewTypeCount();
	    } else {
	      return 2;
	    }
	  }
	  
	@Override
	  public int getItemViewType(int position) {
	    	// Chapter item need to show differently then topic items. So, a flag for each item is needed to differentiate these
	    	if(topics.get(position).has("isChapter")) {
	    		try {
	    			// An "isChapter" value that is not a boolean is caught and, like a missing
	    			// flag, gives the chapter layout.
	    			if(topics.get(position).getBoolean("isChapter")) {
	    				return 0; // its a chapter
	    			}
	    			else
	    				return 1; // its a topic item
	    				
	    		} catch (JSONException e) {
					e.printStackTrace();
				}
	    	}
	    	
	    	return 0; // no flag, shown as a chapter row
	  }

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		// In normal mode the row shows the title of the selectedIndex entry whatever position is
		// asked for, except for the placeholder at position 0.
		if(!simpleMode){
			final View rowView = ((Activity) context).getLayoutInflater().inflate(R.layout.adapter_textview, parent, false);
			TextView customView = (TextView) rowView.findViewById(R.id.custom_view);
	
			customView.setAlpha(1f);
	
			if (position == 0 && ! topics.get(position).has("topicId")) {
				customView.setAlpha(0.5f);
				customView
						.setText(context.getResources().getString(R.string.ANNOTATION_HYPERLINK_PLEASE_SELECT));
			} else {
	
				try {
					// Shows the title of the selected item
					if (topics.get(selectedIndex).has("title"))
						customView.setText(topics.get(selectedIndex).getString("title"));
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			return rowView;
		}
		else {

			int type = getItemViewType(position);
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			
			View rowView = null ;

			switch (type) {
				case 0: 
					rowView = inflater.inflate(R.layout.adapter_textview_chpter, parent, false);
					break;
				case 1:
					rowView = inflater.inflate(R.layout.adapter_textview_topic, parent, false);
					break;
	
			}
			
			LinearLayout llWrapper = (LinearLayout)rowView.findViewById(R.id.chapter_topic_label_container);
			TextView customView = (TextView) rowView.findViewById(R.id.custom_view);
			ImageView customViewImage = (ImageView) rowView.findViewById(R.id.custom_view_image);
			customViewImage.setVisibility(View.INVISIBLE);
			
	
			try {
				customView.setAlpha(1f);

				if (position == 0 && ! topics.get(position).has("topicId")) {
					customView.setAlpha(0.5f);
					customView
							.setText(context.getResources().getString(R.string.ANNOTATION_HYPERLINK_PLEASE_SELECT));
				} else {
	
					// Unlike in the drop-down rows, a missing title here leaves the text empty
					// instead of aborting the rest of the row.
					if (topics.get(position).has("title"))
						customView.setText(topics.get(position).getString("title"));
					String id = (topics.get(position).has("bookId")) ? topics.get(
							position).getString("bookId") : topics.get(position)
							.getString("topicId");
					if (position == selectedIndex) {
						customViewImage.setVisibility(View.VISIBLE);
					}
					
						
					if (topics.get(position).has("level")) {
						int level = 0;
						int numPixels = 10;
						// optInt gives 0 when "level" is not a number, so such rows get the base
						// indent. Negative levels keep the layout's own margin.
						level = topics.get(position).optInt("level");
						if (level >= 0) {
							Log.d("reader", "level::::>>"+level*10);
							numPixels = (int)context.getResources().getDimension(R.dimen.topicLabelMarginLeft);
							if (numPixels == 0) {
								numPixels = 10;
							}
							// The left margin is the base step times (level + 1). With a 12 px
							// dimension, level 0 gives 12 px and level 2 gives 36 px. A dimension
							// that truncates to 0 falls back to 10 px.
							int value = (int) (numPixels + (level * (int)numPixels));

							RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
									ViewGroup.LayoutParams.MATCH_PARENT,
									ViewGroup.LayoutParams.WRAP_CONTENT);
							    layoutParams.setMargins(value, 0, 0, 0);
							    // The new RelativeLayout params replace the view's own, which
							    // requires the text view to sit inside a RelativeLayout.
							    customView.setLayoutParams(layoutParams);

						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// This runs even after a caught exception, so the placeholder row always gets its
				// white background.
				resetPlaceholderBackground(customView);
			}
			
			return rowView;
		}
		
	}
	
	@Override
	public boolean isEnabled(int position) {
		// Position 0 can never be picked, whether or not it is the placeholder.
		if(position == 0)
		      return false;   
		      
		      return super.isEnabled(position);
	}
}
