/*
 * Backs an expandable list where each group is a chapter map and each child is a topic map, and
 * each child row embeds its own ListView of ChapterItem quizzes driven by QuizListAdapter. Group
 * maps are read by key: "chapName" gives the header text, "isSample" enables or greys out the
 * group, and "topicsQuiz" holds the child maps. Each child map supplies "topicName" and
 * "list_quiz". The interactive flag chosen at construction dims every quiz row through
 * QuizListAdapter and makes item clicks return early. Clicks on an enabled quiz list hand HDL
 * reports to openHdlReport and quizzes to launchQuiz.
 */
package app.bookshelf.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ascendlearning.navigate2ereader.R;
import com.taldatra.util.AppUtils;
import com.taldatra.util.NetworkUtil;
import com.tordenex.main.bookshelf.ChapterItem;

import java.util.ArrayList;
import java.util.HashMap;

public class EnrichmentExpandableAdapter extends BaseExpandableListAdapter {

	private final ArrayList<HashMap<String, Object>> groups;
	private final Context context;

	/**
	 * Fixed at construction. When false, quiz rows are drawn dimmed and clicks are ignored, while
	 * isSample still decides whether the inner lists are enabled.
	 */
	private Boolean interactive = true;

	public EnrichmentExpandableAdapter(Context context, ArrayList<HashMap<String, Object>> groups, Boolean  interactive) {
		this.context = context;
		this.groups = groups;
		this.interactive = interactive;
	}

	/**
	 * Both getChild and getChildrenCount go through this, so every group map must hold an
	 * ArrayList under "topicsQuiz"; a missing key yields null and the callers then throw.
	 */
	public ArrayList<HashMap<String, Object>> getQuizzes(int groupPosition) {
		return (ArrayList<HashMap<String, Object>>)this.groups.get(
				groupPosition).get("topicsQuiz");

	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return getQuizzes(groupPosition).get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, final ViewGroup parent) {

		final HashMap<String, Object> child = (HashMap<String, Object>) getChild(
				groupPosition, childPosition);
		View v = convertView;
		// A row is inflated without a parent only when no recycled one is offered; the enabled
		// state and alpha below are set on every bind, so recycled rows do not keep them.
		if (convertView == null) {

			LayoutInflater layoutInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = layoutInflater.inflate(R.layout.adapter_enrichment_row, null);
		}
		// This is unboxed by the if below, so a group without "isSample" throws.
		Boolean isSample = (Boolean)this.groups.get(groupPosition).get("isSample");
				
		TextView txtContent = (TextView) v.findViewById(R.id.txt_content);
		ListView enrichListView = (ListView) v.findViewById(R.id.listview_);
		View headerDivider = (View) v.findViewById(R.id.header_divider);
		
		// This is the height of one quiz row plus its divider, in pixels.
		int heightPx = context.getResources().getDimensionPixelSize(
				R.dimen.enrichmentListviewItemSize)
				+ context.getResources().getDimensionPixelSize(
						R.dimen.dividerHeightSmall);

		final ArrayList<ChapterItem> quizzes = (ArrayList<ChapterItem>) child.get("list_quiz");
		// The inner ListView gets a fixed height equal to all its rows, so every quiz shows inside
		// the outer row. For example, 40 px rows with 2 px dividers and 3 quizzes give 3 × 42 =
		// 126 px.
		int listItemsHeight = quizzes.size() * heightPx;

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, listItemsHeight);
		enrichListView.setLayoutParams(lp);
		// A new QuizListAdapter is attached on every bind. The flag is inverted, so a
		// non-interactive adapter draws dimmed rows.
		enrichListView.setAdapter(new QuizListAdapter(context,
				R.layout.adapter_quiz, quizzes, !interactive));

		String topicName = (String) child.get("topicName");
		txtContent.setText(topicName);
		
	    // An empty topic name hides the title and its divider, so the quiz rows sit directly under
	    // the group header. A null name would throw here.
	    if(topicName.equals("")){
			headerDivider.setVisibility(View.GONE);
			txtContent.setVisibility(View.GONE);
		} else {
			headerDivider.setVisibility(View.VISIBLE);
			txtContent.setVisibility(View.VISIBLE);			
		}
		
		// Only sample groups get an enabled, fully opaque list with a click listener; other groups
		// are disabled at half opacity.
		if (isSample){
			enrichListView.setEnabled(true);
			enrichListView.setAlpha(1f);
			enrichListView
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long ld) {
							
							// Checking at click time means a non-interactive adapter never
							// dispatches, even though the list is enabled for sample groups.
							if (!interactive)
								return;
							ChapterItem quizItem = ((ChapterItem)quizzes.get(position));

							String quizType  = quizItem.getType();
							String widgetType = quizItem.getWidgetType();
							
							// Dispatch goes by ChapterItem type. "HDLReports" passes the item's
							// toJson() string, and "quiz" passes its URL and spine id; any other
							// type does nothing.
							if (quizType.equals("HDLReports")) {
								String hdlHtmlUrl = quizItem.toJson();
								openHdlReport(hdlHtmlUrl);
								
							} else if (quizType.equals("quiz")) {
								
								// Only the "widget-assessment-lite" widget is checked. A network
								// type below 1 shows the connection message as a short toast and
								// returns before launchQuiz.
								if (widgetType.equals("widget-assessment-lite")  && NetworkUtil.getNetworkType(context) < 1) {
									AppUtils.showMessage(context, context.getString(R.string.ALWIDGETS_INTERNET_CONNECTION), Toast.LENGTH_SHORT);
									return;
								}
								
								String quizUrl = ((ChapterItem)quizzes.get(position)).getUrl();
								String spineId = ((ChapterItem)quizzes.get(position)).getSpineId();
								
								launchQuiz(quizUrl, spineId);
							} 
							
						}
					});
		} else {
			enrichListView.setEnabled(false);
			enrichListView.setAlpha(0.5f);
		}
		return v;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return getQuizzes(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		// The group object is the "chapName" string, which getGroupView uses as the header text.
		return (String) this.groups.get(groupPosition).get("chapName");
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
	public View getGroupView(final int groupPosition, final boolean isExpanded,
			View convertView, final ViewGroup parent) {

		String header = (String) getGroup(groupPosition);
		View v = convertView;
		if (convertView == null) {

			LayoutInflater layoutInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = layoutInflater.inflate(R.layout.adapter_header_content, null);
		}

		TextView txtChapterName = (TextView) v
				.findViewById(R.id.txt_chapter_name);
		final ImageView imgArrow = (ImageView) v.findViewById(R.id.img_arrow);
		txtChapterName.setText(header);

		Boolean isSample = (Boolean)this.groups.get(groupPosition).get("isSample");
		
		v.setBackgroundResource(R.drawable.list_enrichment_selector);
		
		txtChapterName.setTextColor(context.getResources().getColor(R.color.dark_grey));
		// An expanded header gets a solid selected colour and the expanded arrow. A collapsed one
		// gets the selector drawable and the collapse arrow again, because a recycled header may
		// still carry the solid colour.
		if (isExpanded) {
			v.setBackgroundColor(context.getResources().getColor(
					R.color.overviewListSelected));
			txtChapterName.setTextColor(context.getResources().getColor(
					R.color.dark_grey));
			imgArrow.setBackgroundResource(R.drawable.ic_list_expanded);
		} else {
			v.setBackgroundResource(R.drawable.list_enrichment_selector);
			txtChapterName.setTextColor(context.getResources().getColor(
					R.color.dark_grey));			
			imgArrow.setBackgroundResource(R.drawable.ic_list_collapse_blue);
		}

		// Non-sample chapters dim only the title text; the arrow and background stay as set above.
		if (!isSample){			
			txtChapterName.setAlpha(0.5f);
		} else {
			txtChapterName.setAlpha(1f);
		}

		return v;
	}

	public void openHdlReport(String url){
		throw null;
	}

	public void launchQuiz(String quizUrl, String spineId){
		throw null;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

}
