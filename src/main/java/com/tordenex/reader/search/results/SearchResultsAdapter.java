/*
 * Shows search results in an ExpandableListView, built from a list of group maps in which each
 * group holds its children as an ArrayList under "searchItems". Group rows show the chapter name
 * ("chapName") and an optional topic line ("topicName"), with an arrow drawable that follows the
 * expanded state. Child rows show the item title with case-insensitive literal matches of the
 * query given a background color. They also show an icon chosen from the item's "type" and a
 * detail line for a url or linked book title. The highlight switch and sourceType are fixed at
 * construction and change only highlighting and the icon for "file" items.
 */
package com.tordenex.reader.search.results;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ascendlearning.navigate2ereader.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SearchResultsAdapter extends BaseExpandableListAdapter {

	/**
	 * Passed to escapeRegex for every child row; a null query makes replaceAll throw, which
	 * highlightText catches, so titles then show without highlight.
	 */
	private String searchQuery = "";
	private final Context context;
	/**
	 * Kept by reference, so the caller's later edits show here; getChild and getChildrenCount cast
	 * "searchItems" without checks, so every group must carry that list.
	 */
	private final ArrayList<HashMap<String, Object>> groups;

	/**
	 * Auto-unboxed inside highlightText's try block, so a null value throws there and is caught,
	 * leaving titles plain.
	 */
	private Boolean highlightEnabled = false;
	/**
	 * Dereferenced with equals only when a child has type "file", so it must be non-null whenever
	 * such items exist.
	 */
	private final String sourceType;
	public SearchResultsAdapter(Context context, ArrayList<HashMap<String, Object>> groups,String searchText, Boolean highlightEnabled,String sourceType) {
		this.searchQuery = searchText;
		this.context = context;
		this.groups = groups;
		this.highlightEnabled = highlightEnabled;
		this.sourceType = sourceType;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		ArrayList<HashMap<String, Object>> searchItems = (ArrayList<HashMap<String, Object>>) groups.get(groupPosition).get("searchItems");
		return searchItems.get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return groupPosition * childPosition;
	}

	private String escapeRegex(String term) {
		/* Escapes regex metacharacters and the zero-width characters \u200C and \u200B
		so that the term is matched literally. */
		String matchEscaped = term.replaceAll("([\\\\\\.\\[\\]\\{\\}\\(\\)\\*\\+\\?\\^\\$\\|\u200C\u200B])","\\\\$1");
		// For example, the query c++ becomes c\+\+, so the pattern matches those three characters
		// and not one or more c's.
		return matchEscaped;

	}


	/**
	 * Highlight given search query.
	 * 
	 * @param term String
	 * @param query String
	 * @return CharSequence result highlighted result text
	 */
	private CharSequence highlightText(String term, String query) {
		// The builder wraps the title and gets spans in place; it is returned whether or not
		// highlighting is on or an error occurs.
		SpannableStringBuilder mSpannableText = new SpannableStringBuilder(term);

		try {
			// Escaping comes first so a query like a.b matches only the text a.b, not axb.
			query = escapeRegex(query);
			// With CASE_INSENSITIVE, the query heart highlights Heart in "Heart failure".
			Pattern pattern = Pattern.compile(query, Pattern.CASE_INSENSITIVE);
			Matcher matcher = pattern.matcher(term);

			if (highlightEnabled) {
				// Each find resumes after the previous match, so the colored ranges never overlap.
				while (matcher.find()) {
					int startIndex = matcher.start();
					int endIndex = matcher.end();
					int bgColor =  context.getResources().getColor(R.color.searchBackgroundColor);

					mSpannableText.setSpan(new BackgroundColorSpan(bgColor), startIndex, endIndex, 0);
				}
			}
		} catch (Exception exception) {
			// On failure the text keeps any spans set before the error and is still returned.
			exception.printStackTrace();
		}
		return mSpannableText;
	}

	/**
	 * Maps an item type to its icon; a null type hides the icon, any unlisted type gets the
	 * generic file icon, and "quiz" and "html" also depend on widgetType and downloadResourceType.
	 */
	private void setIconForType(String type, ImageView imageView, boolean downloadResourceType, String widgetType ){

		if (type !=null){
			// Set visible first because a recycled row may have had its icon hidden for a null
			// type.
			imageView.setVisibility(View.VISIBLE);
			if(type.equals("note")){
				imageView.setImageResource(R.drawable.ic_search_note);
				return;
			}else if(type.equals("weblink")){
				imageView.setImageResource(R.drawable.ic_search_weblink);
				return;
			}else if(type.equals("hyperlink")){
				imageView.setImageResource(R.drawable.ic_search_hyperlink);
				return;
			}else if(type.equals("voice")){
				imageView.setImageResource(R.drawable.ic_search_voice);
				return;
			}else if(type.equals("file")){
				// The same "file" type gets a different icon when the adapter was built for the
				// enrichments source.
				if(sourceType.equals("enrichments")){

					imageView.setImageResource(R.drawable.ic_file_icon);//search icon for file and enrichment page should not be same
				}
				else
					imageView.setImageResource(R.drawable.ic_search_file);
			}
			else if(type.equals("image")) {
				imageView.setImageResource(R.drawable.ic_image_icon);
			}else if(type.equals("audio")) {
				imageView.setImageResource(R.drawable.ic_audio_icon);
			}else if(type.equals("video")) {
				imageView.setImageResource(R.drawable.ic_video_icon);
			}
			else if(type.equals("tip")) {
				imageView.setImageResource(R.drawable.ic_tips_icon);
			}else if(type.equals("HDLAssess")) {
				imageView.setImageResource(R.drawable.ic_quiz_icon_toc);
			}
			else if(type.equals("quiz")){
				// widgetType is dereferenced here, so quiz items need a non-null widgetType;
				// "widget-assessment" selects the knowledge-check icon.
				if(widgetType.equals("widget-assessment")){
					imageView.setImageResource(R.drawable.ic_knowledge_check_icon);
					return;
				}else {

					imageView.setImageResource(R.drawable.ic_quiz_icon_toc);
					return;
				}

			}else if(type.equals("gallery")) {
				imageView.setImageResource(R.drawable.ic_ppt_icon);
			}else if(type.equals("html") && downloadResourceType) {
				imageView.setImageResource(R.drawable.ic_html_package);
			}else if(type.equals("html") && !downloadResourceType) {
				imageView.setImageResource(R.drawable.ic_html_weblink);
			}else if(type.equals("file")) {
				imageView.setImageResource(R.drawable.ic_file_icon);
			}else if(type.equals("doc")) {
				imageView.setImageResource(R.drawable.ic_file_doc);
			}else if(type.equals("pdf")) {
				imageView.setImageResource(R.drawable.ic_file_pdf);
			}else if(type.equals("spreadsheet")) {
				imageView.setImageResource(R.drawable.ic_file_spreadsheet);
			}else if(type.equals("compressed")) {
				imageView.setImageResource(R.drawable.ic_file_zip);
			}else if(type.equals("text")) {
				imageView.setImageResource(R.drawable.ic_file_txt);
			}else if(type.equals("HDLReports")) {
				imageView.setImageResource(R.drawable.ic_report_icon);
			}
			else if(type.equals("thirdpartyvideo")) {
				imageView.setImageResource(R.drawable.ic_limelight_icon);
			}
			else{
				imageView.setImageResource(R.drawable.ic_file_other);

			}
		}else{
			imageView.setVisibility(View.GONE);
		}
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		// Every view property below is set in both branches because a recycled row still carries
		// the previous item's margins, text, padding and icon.
		HashMap<String, Object> childMap = (HashMap<String, Object>) getChild(groupPosition, childPosition);
		View view = convertView;

		//Get views from xml
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.adapter_search_child_view, null);
		}
		TextView result = (TextView) view.findViewById(R.id.txt_content);
		TextView resultDetail = (TextView) view.findViewById(R.id.txtAnnotationDetail);
		ImageView imageView = (ImageView) view.findViewById(R.id.imgSearchView);

		//Get values from map
		String title = (String)childMap.get("title");
		String url = (String)childMap.get("url");
		String type = (String)childMap.get("type");
		String widgetType = (String)childMap.get("widgetType");
		// A missing "downloadable" entry counts as false; a present one must be a Boolean or the
		// cast throws.
		boolean isDownloadable = childMap.get("downloadable")!=null?(Boolean)childMap.get("downloadable"):false;
		String linkedBookTitle = (String)childMap.get("linkedBookTitle");



		//set values to view

		result.setText(highlightText(title, searchQuery));

		// The cast requires the title TextView to sit inside a RelativeLayout in the child layout.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) result.getLayoutParams();

		// Link items show the detail line with no title margins; all others hide it and add bottom
		// margin under the title instead.
		if(type!=null && (type.equals("hyperlink") || type.equals("weblink"))){
			resultDetail.setVisibility(View.VISIBLE);
			params.setMargins(0, 0, 0, 0);
		}else{
			resultDetail.setVisibility(View.GONE);
			int padding = (int) context.getResources().getDimension(R.dimen.contentTextPadding);
			params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, padding);
		}

		result.setLayoutParams(params);

		// Cleared first so a recycled row never keeps the previous item's url or book title.
		resultDetail.setText("");
		if(url!=null && !url.equals("")){
			resultDetail.setText(url);
		}

		// When both are present the linked book title replaces the url.
		if(linkedBookTitle !=null && !linkedBookTitle.equals("")){
			resultDetail.setText(linkedBookTitle);
		}

		//paddings for level
		if(childMap.get("level") !=null && (Integer)childMap.get("level") >0){
			int padding = imageView.getPaddingLeft();
			imageView.setPadding(context.getResources().getDimensionPixelSize(R.dimen.paddingEnrichmentLevel),0,0,0);
		}else{
			imageView.setPadding(0, 0, 0, 0);
		}

		//setting the type icon; third-party videos use their sub type

		String subType = (String)childMap.get("subType");
		// The subtype replaces the type only for icon choice, so third-party videos get their own
		// icon.
		if(subType!=null && subType.equals("thirdpartyvideo"))
			type = subType;
		setIconForType(type, imageView,isDownloadable,widgetType);	

		return view;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		ArrayList<HashMap<String, Object>> searchItems = (ArrayList<HashMap<String, Object>>) groups.get(groupPosition).get("searchItems");
		return searchItems.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

		HashMap<String, Object> group = (HashMap<String, Object>) getGroup(groupPosition);
		// title must be non-null because equals is called on it below.
		String title = (String)group.get("topicName");
		String chapterName = (String) group.get("chapName");

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.adapter_search_header, null);
		}

		TextView topicName = (TextView)convertView.findViewById(R.id.txt_topic_name);
		TextView chapterNameTxt = (TextView)convertView.findViewById(R.id.txt_chapter_name);
		ImageView imageView = (ImageView)convertView.findViewById(R.id.img_arrow);

		chapterNameTxt.setText(chapterName);
		topicName.setText(title);

		int padding = (int) context.getResources().getDimension(R.dimen.contentTextPadding);
		//hide the topic name if there is no topic
		if(title.equals("")){
			topicName.setVisibility(View.GONE);
			chapterNameTxt.setPadding(padding, padding, padding, padding);
		}else{
			topicName.setVisibility(View.VISIBLE);
			chapterNameTxt.setPadding(padding, padding, padding, 0);
		}

		convertView.setBackgroundResource(R.drawable.list_enrichment_selector);
		topicName.setTextColor(context.getResources().getColor(R.color.dark_grey));
		convertView.setBackgroundColor(context.getResources().getColor(R.color.searchViewColor));	

		if(isExpanded){
			imageView.setBackgroundResource (R.drawable.ic_list_expanded);
		}else{
			imageView.setBackgroundResource (R.drawable.ic_list_collapse_blue);
		}

		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int i, int i1) {
		// Every child is selectable, which lets the list deliver taps to the fragment's child
		// click listener.
		return true;
	}
}
