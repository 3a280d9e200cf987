/*
 * Turns a list of entry maps into list rows. Each row shows the entry name next to an icon.
 * Entries whose fileType is "dir" get the folder icon. Any other entry gets an icon picked from
 * the extension that the FileExplorer reports for its name. The explorer also supplies the
 * resources and the layout inflater used to build rows.
 */
package com.tordenex.reader.annotation;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ascendlearning.navigate2ereader.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists explorer entries. Each item map holds "filename" and "fileType", and getItem reads
 * "filename". Rows are recycled through ViewHolder.
 */
public class FileExplorerAdapter extends BaseAdapter  {
	
	/**
	 * The owning explorer, read on every getView call for its inflater, its resources and
	 * getFileExtension.
	 */
	private final FileExplorer explorer;
	private final ArrayList<HashMap<String, String>> items;

	public FileExplorerAdapter(FileExplorer explorer, ArrayList<HashMap<String, String>> items) {
		this.explorer = explorer;
		this.items = items;  
	} 
	
	/**
	 * The match is String.contains against a comma-separated list, so it asks whether the
	 * extension is a substring of the list, not whether it equals an entry. For example, ".docx"
	 * and ".doc" both match the word list. Lists are tried in order and the first hit wins: ".png"
	 * misses the word, pdf, slide and sheet lists and gets the image icon, and anything matching
	 * no list gets the generic icon.
	 */
	private Drawable iconForFile(String fileExtension) {
		Resources resources = this.explorer.getResources();
		String supportedWord = ".doc, .docx, .txt, .odt";
		if (supportedWord.contains(fileExtension)) {
			return resources.getDrawable(R.drawable.ic_file_doc);
		}
		if (".pdf".contains(fileExtension)) {
			return resources.getDrawable(R.drawable.ic_file_pdf);
		}
		String supportedPowerpoint = ".ppt, .pptx";
		if (supportedPowerpoint.contains(fileExtension)) {
			return resources.getDrawable(R.drawable.ic_file_ppt);
		}
		String supportedSpreadSheet = ".xls, .xlsx";
		if (supportedSpreadSheet.contains(fileExtension)) {
			return resources.getDrawable(R.drawable.ic_file_spreadsheet);
		}
		String supportedImages = ".jpg, .jpeg, .png, .gif, .bmp";
		if (supportedImages.contains(fileExtension)) {
			return resources.getDrawable(R.drawable.ic_file_image);
		}
		String supportedAudio = ".mp3, .3gp, .wav, .wma";
		if (supportedAudio.contains(fileExtension)) {
			return resources.getDrawable(R.drawable.ic_file_audio);
		}
		if (".mp4".contains(fileExtension)) {
			return resources.getDrawable(R.drawable.ic_file_video);
		}
		if (".html".contains(fileExtension)) {
			return resources.getDrawable(R.drawable.ic_file_html);
		}
		return resources.getDrawable(R.drawable.ic_file_other);
	
	}

	@Override
	public String getItem(int position) {
		return items.get(position).get("filename");
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the list view asks for no rows.
		if (items == null)
			return 0;
		return items.size();
	}

	@Override
	public long getItemId(int position) {
		// There are no stable ids, so the row position serves as the id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		String file_name = this.items.get(position).get("filename");
		String fileType = this.items.get(position).get("fileType");

		// The row layout is inflated only when there is no recycled view. Its views are found once
		// and cached in the tag, so later passes reuse them without another lookup.
		if (convertView == null) {
			convertView = explorer.getLayoutInflater().inflate(R.layout.adapter_file_explorer, null);
			viewHolder = new ViewHolder();
			viewHolder.fileIconView = (ImageView) convertView.findViewById(R.id.imgViewFile);
			viewHolder.fileNameView = (TextView) convertView.findViewById(R.id.txtFileName);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		viewHolder.fileNameView.setText(file_name);

		// Every item map must carry a fileType, because a missing one throws here.
		if (fileType.equals("dir")) {
			viewHolder.fileIconView.setImageResource(R.drawable.ic_folder_view);
		} else {
			// Only non-directory entries go through the extension lookup and icon matching.
			Drawable drawable = iconForFile(explorer.getFileExtension(file_name));
			viewHolder.fileIconView.setImageDrawable(drawable);
		}

		return convertView;
	}

	static class ViewHolder {
		protected TextView fileNameView;
		protected ImageView fileIconView;
	}

}
