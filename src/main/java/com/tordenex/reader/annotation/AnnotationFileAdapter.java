/*
 * Shows annotation files from a JSON array as list rows, each row a FileItemView that observes its
 * AnnotationFile and redraws when the file reports status or progress changes. getView reads the
 * JSON entry at a position, asks the activity for the AnnotationFile with that id, and either
 * builds a new row or reuses a recycled one. A reused row is compared with the id in its tag to
 * decide whether to drop its old observer and bind again. The adapter-wide editMode flag is read
 * by every row when it applies a status, and view changes made from observer callbacks are posted
 * through the activity's runOnUiThread. Clicks on a row's name, download, delete and cancel
 * controls all go through one shared listener to onRowClick.
 */
package com.tordenex.reader.annotation;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ascendlearning.navigate2ereader.R;
import com.taldatra.customviews.ProgressButton;
import com.tordenex.reader.annotation.feeds.AnnotationFile;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.core.event.AppEvent;

public class AnnotationFileAdapter extends BaseAdapter {
	/**
	 * Read by each row's applyStatus at draw time, so rows only reflect a change after they are
	 * drawn again.
	 */
	private boolean editMode = false;
	private final FileAnnotationActivity activity;
	/**
	 * Each entry is expected to be a JSON object with "id", "name" and "downloadStatus"; a null
	 * array gives zero rows.
	 */
	private JSONArray items;

	public AnnotationFileAdapter(FileAnnotationActivity activity,
			JSONArray items, boolean editMode) {
		this.activity = activity;
		this.items = items;
		this.editMode = editMode;
	}

	/**
	 * notifyDataSetChanged makes the list call getView again, and rows whose id is unchanged
	 * reapply their status with the new flag.
	 */
	public void setEditMode(boolean value) {
		this.editMode = value;
		notifyDataSetChanged();
	}

	public void setItems(JSONArray items) {
		this.items = items;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		if (this.items == null) {
			return 0;
		}
		return this.items.length();
	}

	@Override
	public Object getItem(int position) {
		Object obj = null;
		try {
			obj = this.items.get(position);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj;
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so ids do not follow an item when the array is replaced.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The cast expects every recycled view to be a FileItemView made by this adapter.
		FileItemView view = (FileItemView) convertView;
		JSONObject item;
		try {
			item = this.items.getJSONObject(position);

			//fileId and related AnnotationFile object
			String id = item.getString("id");
			// The lookup may give null; bind then takes the status from the JSON entry's
			// "downloadStatus" instead of from a file object.
			AnnotationFile afile = activity.getAnnotationFile(id);

			if (view == null) {
				view = new FileItemView(this.activity, parent);
				view.bind(afile, item);
			} else {

				//view already bound to anno object?
				Object tag = view.getTag();
				// The row's tag holds the bound file id. A recycled row is unbound from its old
				// file and rebound only when the id differs. The same id keeps its existing
				// binding and has its status applied again.
				if (!id.equals(tag)) {
					//remove observation
					view.unobserve();
					//rebind
					view.bind(afile, item);
				} else {
					//reapply status so the current edit mode is shown
					view.applyStatus(view.item != null ? view.item.getDownloadStatus()
							: item.getInt("downloadStatus"));
				}
			}
		} catch (JSONException e) {
			// On a JSON failure the method returns whatever row it holds so far, which is null
			// when no recycled view was passed in.
			e.printStackTrace();
		}
		return view;
	}

	/**
	 * One listener instance is shared by the controls of every row.
	 */
	View.OnClickListener itemClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			AnnotationFileAdapter.this.onRowClick(v);

		}
	};

	// not meant to be reached on this class itself
	public void onRowClick(View v) {
		throw null;
	}

	/**
	 * One list row; it observes at most one AnnotationFile at a time, and bind and unobserve must
	 * be paired when the row is reused for another file.
	 */
	class FileItemView extends RelativeLayout implements Observer {
		private TextView nameText;
		private ImageButton downloadButton;

		private ImageButton deleteButton;
		RelativeLayout progressLayout;
		ProgressButton progressButton;
		TextView cancelText;
		private AnnotationFile item = null;

		public FileItemView(Context context, ViewGroup parent) {
			super(context);

			LayoutInflater vi = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			vi.inflate(R.layout.adapter_annotation_file, this);
			unobserve();
		}

		/**
		 * Maps a status code to visibility, icon and text color. 0 shows the download-icon button
		 * with progress hidden and grey text, and swaps download and delete buttons by editMode; 1
		 * shows a timer icon and hides delete; 2 hides the download button and shows the progress
		 * layout; 3 hides both, colors the name green and shows delete only outside edit mode. Any
		 * other code changes nothing.
		 */
		private void applyStatus(Integer status) {
			Integer btnIcon = R.drawable.ic_enrich_download;

			int green = getResources().getColor(R.color.base_color);
			int grey = getResources().getColor(R.color.dark_grey);

			switch (status) {
			case 0:
				showProgress(0);
				btnIcon = R.drawable.ic_enrich_download;
				setButtonState(View.VISIBLE, View.GONE, btnIcon);
				nameText.setTextColor(grey);
				
				if (editMode) {
					deleteButton.setVisibility(View.GONE);
					downloadButton.setVisibility(View.VISIBLE);
				} else { //no edit
					deleteButton.setVisibility(View.VISIBLE);
					downloadButton.setVisibility(View.GONE);
				}
				break;
			case 1:
				btnIcon = R.drawable.ic_timmer_icon;
				setButtonState(View.VISIBLE, View.GONE, btnIcon);
				nameText.setTextColor(grey);
				deleteButton.setVisibility(View.GONE);
				break;
			case 2:
				btnIcon = R.drawable.app_icon;
				setButtonState(View.GONE, View.VISIBLE, btnIcon);
				nameText.setTextColor(grey);
				deleteButton.setVisibility(View.GONE);
				break;
			case 3:
				btnIcon = R.drawable.ic_trash;
				showProgress(0);
				setButtonState(View.GONE, View.GONE, btnIcon);
				nameText.setTextColor(green);
				if (editMode) {
					deleteButton.setVisibility(View.GONE);
				} else {
					deleteButton.setVisibility(View.VISIBLE);
				}
				break;
			}
		}

		private void onProgress(int percent) {
			showProgress(percent);
		}

		/**
		 * Looks up the child views of the inflated layout; bindName and applyStatus use these
		 * fields, so this must run first in bind.
		 */
		private void bindViews(String id) {
			this.nameText = (TextView) this
					.findViewById(R.id.txt_file_name_annotation);
			this.downloadButton = (ImageButton) this.findViewById(R.id.btn_download);
			this.deleteButton = (ImageButton) this
					.findViewById(R.id.btn_delete_file);

			progressButton = (ProgressButton) findViewById(R.id.progressBarEnrichment);
			progressButton.setOnClickListener(null);

			progressLayout = (RelativeLayout) findViewById(R.id.progressBarLayout);
			cancelText = (TextView) findViewById(R.id.txtProgressCancel);

			setTags(id);
		}

		private void setClickListeners(AnnotationFile afile) {
			this.nameText.setOnClickListener(itemClickListener);
			this.deleteButton.setOnClickListener(itemClickListener);
			this.downloadButton.setOnClickListener(itemClickListener);
			this.cancelText.setOnClickListener(itemClickListener);
		}

		/**
		 * The relative compound-drawable call needs API 17, hence the target annotation. Matching
		 * is by substring: the first group whose text contains the extension wins. For example
		 * ".xlsx" misses the document, pdf and presentation groups and hits the spreadsheet group.
		 * An extension not found in the full list leaves the current icon in place.
		 */
		@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
		private void setFileIcon(String extension) {
			String supportedExtensions = ".doc, .docx, .txt, .odt," +
					".mp3, .3gp, .wav, .wma," +
					".mp4," +
					".jpg, .jpeg, .png, .gif, .bmp," +
					".xls, .xlsx," +
					".ppt, .pptx," +
					".pdf,.html";
			if (supportedExtensions.contains(extension)) {
				Drawable icon = null;
				Resources res = this.getContext().getResources();
				if (".doc, .docx, .txt, .odt".contains(extension)) {
					icon = res.getDrawable(R.drawable.ic_file_doc);
				} else if (".pdf".contains(extension)) {
					icon = res.getDrawable(R.drawable.ic_file_pdf);
				} else if (".ppt, .pptx".contains(extension)) {
					icon = res.getDrawable(R.drawable.ic_file_ppt);
				} else if (".xls, .xlsx".contains(extension)) {
					icon = res.getDrawable(R.drawable.ic_file_spreadsheet);
				} else if (".jpg, .jpeg, .png, .gif, .bmp".contains(extension)) {
					icon = res.getDrawable(R.drawable.ic_file_image);
				} else if (".mp3, .3gp, .wav, .wma".contains(extension)) {
					icon = res.getDrawable(R.drawable.ic_file_audio);
				} else if (".mp4".contains(extension)) {
					icon = res.getDrawable(R.drawable.ic_file_video);
				} else if (".html".contains(extension)) {
					icon = res.getDrawable(R.drawable.ic_file_html);
				} else {
					icon = res.getDrawable(R.drawable.ic_file_other);
				}

				// The icon goes on the start side, which follows the layout direction.
				this.nameText.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, null, null, null);
			}
		}

		/**
		 * Posted to the UI thread because it can be reached from observer callbacks. The progress
		 * layout and progress button share one visibility, the background image is always set, and
		 * the download button's visibility is written only when it differs.
		 */
		private void setButtonState(Integer downloadBtnVis, Integer progressBtnVis,
				int buttonDrawable) {
			final Integer btnVis = downloadBtnVis;
			final Integer progressVis = progressBtnVis;
			final int btnImage = buttonDrawable;
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					downloadButton.setBackgroundResource(btnImage);
					int visibility = progressLayout.getVisibility();
					visibility = downloadButton.getVisibility();
					progressLayout.setVisibility(progressVis);
					progressButton.setVisibility(progressVis);
					if (visibility != btnVis) {
						downloadButton.setVisibility(btnVis);
					}
				}
			});
		}

		private void bindName(String name, AnnotationFile afile) {
			this.nameText.setText(name);

			String extension = activity.getFileExtension(name);
			setFileIcon(extension);

			setClickListeners(afile);
		}

		/**
		 * Each control gets an action prefix plus the file id, so for id "42" the download button
		 * is tagged "download_42".
		 */
		private void setTags(String id) {
			this.nameText.setTag("link_" + id);
			this.downloadButton.setTag("download_" + id);
			this.deleteButton.setTag("delete_" + id);
			this.cancelText.setTag("Downloading.._" + id);
		}

		/**
		 * Only values from 1 to 99 are applied, and only while the progress button is visible; a
		 * call with 0 or 100 leaves the bar as it is.
		 */
		private void showProgress(final Integer percent) {
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {

					if (progressButton.getVisibility() == View.VISIBLE) {
						if (percent > 0 && percent < 100) {
							Log.d("progress", "progress=" + percent.toString());
							progressButton.setProgress(percent);
						}
					}
				}
			});

		}

		/**
		 * Registers as observer first, then tags the row with the raw id that getView compares on
		 * reuse, binds views, name and icon, and finally applies the file's status or, without a
		 * file, the JSON status.
		 */
		public void bind(AnnotationFile afile, JSONObject item)
				throws JSONException {
			this.item = afile;
			if (this.item != null) {
				this.item.addObserver(this);
			}

			String assid = item.getString("id");

			String name = item.getString("name");

			setTag(assid);
			
			bindViews(assid);
			bindName(name, afile);

			if (this.item != null) {
				applyStatus(this.item.getDownloadStatus());
			} else {
				applyStatus(item.getInt("downloadStatus"));
			}
		}

		/**
		 * Must run before a recycled row is bound to another file, otherwise that file's events
		 * would keep redrawing this row.
		 */
		public void unobserve() {
			if (this.item != null) {
				this.item.deleteObserver(this);
			}
		}

		@Override
		public void update(Observable observable, Object data) {
			AppEvent bevent = (AppEvent) data;

			final String type = bevent.type;

			if (type.equals("downloadStatusChanged")) {
				final Integer status = (Integer) bevent.data;

				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						applyStatus(status);
					}
				});
			} else if (type.equals("assetDownloadProgressChanged")) {
				final Integer percent = (Integer) bevent.data;

				onProgress(percent);
			}
		}
	}
}
