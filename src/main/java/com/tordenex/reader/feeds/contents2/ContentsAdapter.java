/*
 * Backs an expandable list in which each group is a map holding a chapter name, an optional topic
 * name and a "feedsItem" list of AnnotationModel children. The constructor reuses the shared
 * AnnotationFeedHelper instance and creates it only when none exists. getChildView hands the type
 * icon, role, body and enable state to that helper, and sets the timestamps, the group count and
 * share visibility itself. Taps on child buttons all come back to one onClick switch keyed on view
 * id. Each view's tag carries either the annotation or its id, depending on the button. setGroups
 * and setBooks swap the data in place, and onDestroy calls the helper's stopAndRelease.
 */
package com.tordenex.reader.feeds.contents2;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ascendlearning.navigate2ereader.R;
import com.taldatra.util.AppUtils;
import com.tordenex.bookshelf.model.Group;
import com.tordenex.main.AppGlobals;
import com.tordenex.reader.annotation.feeds.AnnotationModel;
import com.tordenex.reader.feeds.contents2.AnnotationFeedHelper.AnnotationViewHolder;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Implementing OnClickListener lets one adapter instance serve as the listener for every child
 * button; onClick tells the buttons apart by view id.
 */
public class ContentsAdapter extends BaseExpandableListAdapter implements
		View.OnClickListener {

	private final Activity activity;
	/**
	 * Each entry is a map: getChild and getChildrenCount cast its "feedsItem" value to a list, and
	 * getGroupView reads "topicName" and "chapName" as strings.
	 */
	private ArrayList<HashMap<String, Object>> groups;
	private AnnotationFeedHelper helper;
	/**
	 * Only its null-ness and size are read, when deciding whether the share button is usable;
	 * setBooks replaces it.
	 */
	private ArrayList<Group> books;
	private final String bookId;
	/**
	 * Read once from resources; when false, highlight rows hide their share icon.
	 */
	private final boolean canShareHighlight;

	public ContentsAdapter(Activity activity,
			ArrayList<HashMap<String, Object>> groups, ArrayList<Group> arrayList,
			String bookId) {
		// The helper is a process-wide singleton, so init runs only when no instance exists yet;
		// if another screen already initialised it, that setup, with its own books and book id,
		// stays in effect here.
		helper = AnnotationFeedHelper.getInstance();
		if (helper == null) {
			AnnotationFeedHelper.init(activity, arrayList, bookId);
			helper = AnnotationFeedHelper.getInstance();
		}
		this.activity = activity;
		this.groups = groups;
		this.books = arrayList;
		this.bookId = bookId;
		canShareHighlight = activity.getResources().getBoolean(
				R.bool.canShareHighlight);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// A group's children live under its "feedsItem" key, indexed by childPosition.
		return ((ArrayList<?>) groups.get(groupPosition).get("feedsItem")).get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return groupPosition * childPosition;
	}

	/**
	 * Maps the type string to a view-type index in 0..5 so rows are recycled per type. The ifs
	 * test distinct strings, so at most one matches. Any unknown type keeps the default 0 and
	 * shares the "note" slot; for example "voice" gives 4 and "comment" gives 0.
	 */
	private int typeOf(AnnotationModel obj) {
		String type = obj.getType();
		int t = 0;

		if (type.equals("file"))
			t = 5;

		if (type.equals("note"))
			t = 0;

		if (type.equals("highlight"))
			t = 1;

		if (type.equals("hyperlink"))
			t = 3;

		if (type.equals("weblink"))
			t = 2;

		if (type.equals("voice"))
			t = 4;

		return t;
	}

	@Override
	public int getChildType(int groupPosition, int childPosition) {
		return typeOf((AnnotationModel) getChild(groupPosition, childPosition));
	}

	@Override
	public int getChildTypeCount() {
		// Must stay one above the largest index typeOf can return, 5, because list views require
		// each child type to be below this count.
		return 6; // note, highlight, weblink, hyperlink, voice, file=5
	}

	/**
	 * A fresh view has its widgets looked up once into an AnnotationViewHolder stored as the
	 * view's tag. Every call then rebinds all state from the annotation, because a recycled row
	 * still carries the previous annotation's visibility, alpha, tags and listeners.
	 */
	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChildbool, View convertView, ViewGroup parent) {

		View mView = null;
		final AnnotationModel vo = (AnnotationModel) getChild(groupPosition,
				childPosition);
		final String annotationId = vo.getId();
		final String type = vo.getType();
		mView = convertView;

		String iva = type;

		if (mView == null) {

			LayoutInflater li = (LayoutInflater) this.activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mView = li.inflate(R.layout.adapter_feeds_contents_child, null);

			final AnnotationViewHolder holder = new AnnotationViewHolder();
			holder.container = (LinearLayout) mView
					.findViewById(R.id.annotation_container);
			holder.statusText = (TextView) mView.findViewById(R.id.user);
			holder.roleIcon = (ImageView) mView.findViewById(R.id.img_user);
			holder.arrowIcon = (ImageView) mView
					.findViewById(R.id.img_legend_orphan);

			holder.headerLayout = (RelativeLayout) mView
					.findViewById(R.id.common_elements_container_parent);
			// Runs only when the row is first inflated, so a recycled row keeps the icon bound
			// here; getChildType makes the list hand a row back only to children with the same
			// type index.
			if (helper != null)
				helper.bindTypeIcon(holder, iva);

			holder.dateView = (TextView) mView
					.findViewById(R.id.txt_groups_count);
			holder.subtitle = (TextView) mView
					.findViewById(R.id.txt_time_updated);

			holder.thumbnailView = (ImageView) mView.findViewById(R.id.img_jumpto);
			holder.badgeIcon = (ImageView) mView
					.findViewById(R.id.img_edit_annotation);
			holder.menuIcon = (ImageView) mView
					.findViewById(R.id.img_delete_annotation);
			holder.shareIcon = (ImageView) mView
					.findViewById(R.id.img_share_annotation);
			holder.menuLayout = (RelativeLayout) mView
					.findViewById(R.id.highlight_container);
			holder.rootView = mView.findViewById(R.id.filter_border);
			holder.highlightColor = (ImageView) mView
					.findViewById(R.id.img_highlight_color);

			mView.setTag(holder);
		} else {
			mView.getTag();

		}
		Boolean isHidden = helper.isHidden(vo);
		Spanned createdby = helper.buildCreatedByText(vo.getTopicName(), type);
		String time = AppUtils.getElapsedTime(vo.getLastModifiedTime(), activity);
		// The length of the annotation's groups minus one is shown as a share count. For example,
		// a length of 3 shows "2" plus the COMMON_GROUP text, and a length of 1 or less leaves the
		// count hidden.
		int shares = vo.getGroups().length() - 1;

		// The holder is read from the tag the same way whether the view was just inflated or
		// recycled.
		final AnnotationViewHolder holder = (AnnotationViewHolder) mView
				.getTag();
		holder.setAnnotation(vo);

		applyAvatarLayout(holder);
		// Reset here so that only the selected annotation, checked further down, shows the arrow
		// on a reused row.
		holder.arrowIcon.setVisibility(View.GONE);

		helper.bindRole(holder, vo);

		helper.inflateAnnotation(holder, type, vo);

		holder.statusText.setText(createdby);
		// getElapsedTime can return an empty string; FEEDS_0_SECONDS replaces it so the subtitle
		// still reads as a time followed by COMMON_AGO.
		if (time.equals("")) {
			time = activity.getResources().getString(
					R.string.FEEDS_0_SECONDS);
		}
		holder.subtitle.setText(time + " "
				+ activity.getResources().getString(R.string.COMMON_AGO));
		holder.dateView.setVisibility(View.GONE);
		if (shares > 0) {
			holder.dateView.setVisibility(View.VISIBLE);
			holder.dateView.setText(shares  + " "
					+ activity.getResources().getString(R.string.COMMON_GROUP));
		}
		holder.menuIcon.setTag(vo.getId());
		holder.menuIcon.setOnClickListener(this);
		holder.thumbnailView.setTag(vo);
		holder.thumbnailView.setOnClickListener(this);
		// Alpha and enabled state are reset on each bind because a reused row may have been
		// dimmed; the selected annotation gets a half-transparent, disabled jump button and the
		// arrow marker.
		holder.thumbnailView.setAlpha(1.0f);
		holder.thumbnailView.setEnabled(true);
		if (vo.isSelected()) {
			holder.thumbnailView.setAlpha(0.5f);
			holder.thumbnailView.setEnabled(false);
			holder.arrowIcon.setVisibility(View.VISIBLE);
		}
		holder.badgeIcon.setTag(vo);
		holder.badgeIcon.setOnClickListener(this);
		// downloadIcon is not looked up in this method. When the holder has it, both it and
		// progressLayout carry the annotation id as their tag, which onClick reads as a String.
		if (holder.downloadIcon != null) {
			holder.progressLayout.setTag(vo.getId());
			holder.downloadIcon.setTag(vo.getId());
			holder.progressLayout.setOnClickListener(this);
			holder.downloadIcon.setOnClickListener(this);
		}
		// The share icon is made visible first, so a row reused from a highlight does not keep it
		// hidden.
		holder.shareIcon.setVisibility(View.VISIBLE);
		if (holder.menuLayout != null && holder.badgeIcon != null) {
			holder.menuLayout.setTag(annotationId);
			// Highlights show the colour menu in place of the edit badge and hide the share icon
			// unless canShareHighlight is set; every other type shows the badge.
			if (iva.equals("highlight")) {
				holder.menuLayout.setVisibility(View.VISIBLE);
				holder.badgeIcon.setVisibility(View.GONE);
				if (!canShareHighlight)
					holder.shareIcon.setVisibility(View.GONE);
			} else {
				holder.menuLayout.setVisibility(View.GONE);
				holder.badgeIcon.setVisibility(View.VISIBLE);
				holder.shareIcon.setVisibility(View.VISIBLE);
			}
		}
		// A new listener is created on each bind so that it captures this row's annotation and its
		// highlightColor view.
		holder.menuLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				onHighlightClick(vo, holder.highlightColor);

			}
		});

		
		// chapterTitle and weblinkUrl are not looked up here; each is wired only when the holder
		// already has it, and both forward to onTextClick.
		if(holder.chapterTitle != null)
		{
			holder.chapterTitle.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					onTextClick(vo);
				}
			});
		}
		
		if(holder.weblinkUrl != null)
		{
		holder.weblinkUrl.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				onTextClick(vo);
			}
		});
		}
		
		// Hidden annotations get their delete and edit buttons disabled through the helper, and
		// visible ones are re-enabled, since the row may be reused.
		if (isHidden) {
			helper.disableView(holder.menuIcon);
			helper.disableView(holder.badgeIcon);
		} else {
			helper.enableView(holder.menuIcon);
			helper.enableView(holder.badgeIcon);
		}
		holder.menuIcon.setTag(annotationId);
		holder.menuIcon.setOnClickListener(this);

		// Sharing needs the user's role code to equal "2", the canShareAnnotation flag, at least one
		// book and a visible annotation. Otherwise the share icon and the group count are both
		// hidden.
		boolean canDisplayShareButton = AppGlobals.userRoleCode.equals("2")
				&& activity.getResources().getBoolean(
						R.bool.canShareAnnotation) && this.books != null
				&& this.books.size() != 0
				&& !isHidden;
		// When sharing is allowed, the share icon carries the annotation for onClick; otherwise
		// the icon and the group count are hidden, overriding the visibility set earlier.
		if (canDisplayShareButton && books != null && books.size() > 0
				&& !isHidden) {
			holder.shareIcon.setTag(vo);
			holder.shareIcon.setOnClickListener(this);
		} else {
			if (!canDisplayShareButton) {
				holder.shareIcon.setVisibility(View.GONE);
				holder.dateView.setVisibility(View.GONE);
			} else {
				holder.shareIcon.setAlpha(0.5f);
			}
		}
		holder.rootView.setVisibility(View.VISIBLE);
		// The bottom border is made INVISIBLE rather than GONE on a group's last child, so it
		// still takes up its space.
		if (isLastChildbool) {
			holder.rootView.setVisibility(View.INVISIBLE);
		}
		return mView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return ((ArrayList<?>) groups.get(groupPosition).get("feedsItem")).size();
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

	/**
	 * Group rows use no holder; the three widgets are looked up on every call. A group with no
	 * children shows no arrow. A non-empty expanded group gets the selected background and the
	 * expanded arrow, and a non-empty collapsed one gets the selector background and the collapse
	 * arrow.
	 */
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		HashMap<String, Object> group;
		group = (HashMap<String, Object>) getGroup(groupPosition);
		String topicName = (String) group.get("topicName");
		String chapterName = (String) group.get("chapName");
		View mView = convertView;
		if (mView == null) {
			LayoutInflater li = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mView = li.inflate(R.layout.adapter_feeds_contents_group, null);
		}
		TextView chapterView = (TextView) mView.findViewById(R.id.txt_chapter);
		TextView topicView = (TextView) mView.findViewById(R.id.txt_topic);
		ImageView image = (ImageView) mView.findViewById(R.id.img_arrow);
		chapterView.setTypeface(null, Typeface.BOLD);
		chapterView.setText(chapterName);
		topicView.setVisibility(View.GONE);
		// The topic line is optional: it stays hidden when the map has no "topicName".
		if (topicName != null) {
			topicView.setVisibility(View.VISIBLE);
			topicView.setText(topicName);

		}
		if (isExpanded && getChildrenCount(groupPosition) != 0) {
			mView.setBackgroundColor(activity.getResources().getColor(
					R.color.overviewListSelected));
			image.setVisibility(View.VISIBLE);
			image.setBackgroundResource(R.drawable.ic_list_expanded);
			chapterView.setTextColor(activity.getResources().getColor(
					R.color.dark_grey));
			topicView.setTextColor(activity.getResources().getColor(
					R.color.dark_grey));

		} else if (!isExpanded && getChildrenCount(groupPosition) != 0) {
			mView.setBackgroundResource(R.drawable.list_enrichment_selector);
			image.setVisibility(View.VISIBLE);
			image.setBackgroundResource(R.drawable.ic_list_collapse_blue);
			chapterView.setTextColor(activity.getResources().getColor(
					R.color.dark_grey));
			topicView.setTextColor(activity.getResources().getColor(
					R.color.dark_grey));
		} else {
			image.setVisibility(View.GONE);
		}

		return mView;
	}

	@Override
	public boolean hasStableIds() {
		// Ids are derived from positions, so they are reported as not stable.
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * The helper instance is shared through getInstance, so stopAndRelease acts on the same object
	 * that any other holder of that instance uses.
	 */
	public void onDestroy() {
		Log.d("reader", "Content onDestroy");
		helper.stopAndRelease();
	}

	public void setGroups(ArrayList<HashMap<String, Object>> result) {
		this.groups = result;

	}

	public void setBooks(ArrayList<Group> result) {
		books = result;

	}

	/**
	 * Tags differ by button: delete, progress and download carry the annotation id as a String,
	 * while share, jump and edit carry the AnnotationModel, matching what getChildView sets. Edit
	 * first reports a voice status change with true to the helper.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.img_delete_annotation:
			deleteAnnotation((String) view.getTag());
			break;
		case R.id.img_share_annotation:
			share((AnnotationModel) view.getTag(), view);
			break;
		case R.id.img_jumpto:
			AnnotationModel annotation = (AnnotationModel) view.getTag();
			jumpTo(annotation);
			break;
		case R.id.img_edit_annotation:
			AnnotationModel anno = (AnnotationModel) view.getTag();
			helper.onVoiceStatusChanged(anno, true);
			editAnnotation(anno);
			break;
		case R.id.progressBarLayout:
			onProgressClick((String) view.getTag());
			break;
		case R.id.img_voice_download:
			downloadVoice((String) view.getTag());
		}
	}

	public void onProgressClick(String vo) {
		throw null;
	}

	public void deleteAnnotation(String id) {
		throw null;
	}

	public void editAnnotation(AnnotationModel annotation) {
		throw null;
	}

	public void jumpTo(AnnotationModel vo) {
		throw null;
	}

	public void onHighlightClick(AnnotationModel vo, View colorView) {
		throw null;
	}

	public void onTextClick(AnnotationModel vo) {
		throw null;
	}

	public void share(AnnotationModel obj, View anchor) {
		throw null;
	}

	public void downloadVoice(String location) {
		throw null;
	}

	/**
	 * With showAnnotationAvatar on, this only shows the role icon. Otherwise it hides the role
	 * icon and gives the header fill-width params with the left margin and the no-avatar top
	 * margin.
	 */
	private void applyAvatarLayout(AnnotationViewHolder holder) {
		if (activity.getResources().getBoolean(R.bool.showAnnotationAvatar)) {
			if (holder.roleIcon != null)
				holder.roleIcon.setVisibility(View.VISIBLE);
		} else {
			LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			mLayoutParams.setMargins(
					(int) activity.getResources().getDimension(
							R.dimen.content_common_elements_left_margin),
					(int) activity
							.getResources()
							.getDimension(
									R.dimen.content_common_elements_without_avataar_top_margin),
					0, 0);
			if (holder.roleIcon != null) {
				holder.roleIcon.setVisibility(View.GONE);
				holder.headerLayout.setLayoutParams(mLayoutParams);
			}
			holder.roleIcon.setLayoutParams(mLayoutParams);
		}
	}
}
