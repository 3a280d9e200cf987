/*
 * Binds a list of Highlight bookmarks to rows that each have a label, a delete button and an edit
 * button. The adapter also registers itself as an observer on each bound Highlight so that it
 * redraws when notified. Delete and edit clicks call the deleteBookmark and editBookmark hooks,
 * which a subclass must override. After a delete the adapter refreshes itself. The context must be
 * an Activity, because getView and update both cast it.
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

import app.core.event.AppEvent;
import app.bookshelf.data.model.Highlight;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class BookmarkListAdapter extends BaseAdapter implements Observer {
	/**
	 * Held by reference; getCount treats null as an empty list.
	 */
	ArrayList<Highlight> items;
	private final Context context;
	private final int layoutId;

	public BookmarkListAdapter(Context context, int layoutId, ArrayList<Highlight> items) {
		this.layoutId = layoutId;
		this.context = context;
		this.items = items;
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The ids are captured as finals so the click listeners made below act on this row's
		// bookmark.
		final Highlight item = (Highlight) items.get(position);
		final String id = item.getId();
		final String chapterId = item.getChapterId();
		final String topicId = item.getTopicId();
		final String highlightName = item.getName();
		ViewHolder viewHolder;

		if (convertView == null) {
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			// Inflating against the parent with attachToRoot false gives the row the parent's
			// layout params without attaching it.
			convertView = inflater.inflate(layoutId, parent, false);

			viewHolder = new ViewHolder();
			viewHolder.bookImage = (ImageView) convertView.findViewById(R.id.img_book_content);
			viewHolder.label = (TextView) convertView.findViewById(R.id.txt_listcontent);
			viewHolder.deleteButton = (ImageView) convertView.findViewById(R.id.delete_btn);
			viewHolder.editButton = (ImageView) convertView.findViewById(R.id.edit_btn);
			viewHolder.deleteButton.setVisibility(View.VISIBLE);

			// The ViewHolder is stored as the row's tag, so recycled rows skip the findViewById
			// lookups.
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// Set on every bind, so a recycled row acts on the bookmark it now shows.
		viewHolder.deleteButton.setTag("delete_" + id);

		// notifyDataSetChanged runs after the hook, so the list redraws from items as the hook
		// left them.
		viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				deleteBookmark(id, chapterId, topicId);
				notifyDataSetChanged();
			}
		});
		
		viewHolder.editButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				editBookmark(id);
			}
		});

		// Unnamed bookmarks get the common label plus their 1-based position, e.g. the third row
		// ends in "3".
		if (highlightName.equals("")) {
			viewHolder.label.setText(context.getString(R.string.COMMON_BOOKMARK) + (position + 1));
		} else {
			viewHolder.label.setText(highlightName);
		}

		// Clearing earlier observers before adding this one leaves this adapter as the only
		// listener on the item, even after rows are rebound.
		item.deleteObservers();
		item.addObserver(this);
		viewHolder.bookImage.setVisibility(View.GONE);
		// The edit button is shown only when the isNamedBookmark boolean resource is true.
		boolean isNamedBookmark = context.getResources().getBoolean(R.bool.isNamedBookmark);
		if (isNamedBookmark) {
			viewHolder.editButton.setVisibility(View.VISIBLE);
		} else {
			viewHolder.editButton.setVisibility(View.GONE);
		}
		return convertView;
	}

	@Override
	public void update(Observable observable, Object data) {
		AppEvent message = (AppEvent) data;

		if (message.name.equals("editedBookmark")) {
			((Activity) context).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					notifyDataSetChanged();
				}
			});
		}
	}

	// Hook overridden by subclasses.
	public void deleteBookmark(String id, String chapterId, String topicId) {
		throw null;
	}
	
	// Hook overridden by subclasses.
	public void editBookmark(String id) {
		throw null;
	}
	
	/**
	 * Caches one row's child views.
	 */
	static class ViewHolder {
		TextView label;
		ImageView bookImage;
		ImageView deleteButton;
		ImageView editButton;
	}
}
