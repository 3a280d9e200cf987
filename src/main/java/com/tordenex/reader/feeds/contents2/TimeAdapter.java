/*
 * Backs a flat list of AnnotationModel rows, each inflated from adapter_feeds_time with an
 * AnnotationViewHolder as its tag. The constructor always calls AnnotationFeedHelper.init with its
 * books and book id before taking the instance. getView relies on the helper for the body, role,
 * type icon and enable state, and fills the note text, display text, elapsed time and group count
 * itself. Clicks on row buttons come back to one onClick switch, which pairs most actions with a
 * voice status call to the helper. setAnnotations and setBooks replace the data, and stopPlayback
 * and onDestroy forward to the helper.
 */
package com.tordenex.reader.feeds.contents2;

import android.app.Activity;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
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

public class TimeAdapter extends BaseAdapter implements View.OnClickListener {
	private final Activity activity;
	/**
	 * May be null: getCount treats null as an empty list. setAnnotations replaces it.
	 */
	private ArrayList<AnnotationModel> annotations;
	private final AnnotationFeedHelper helper;
	private ArrayList<Group> books;
	private final String bookId;
	private final boolean canShareHighlight;
	public TimeAdapter(Activity activity,
			ArrayList<AnnotationModel> annotations, ArrayList<Group> arrayList,
			String bookId) {
		// init is called unconditionally here, whereas ContentsAdapter calls it only when no
		// instance exists yet.
		AnnotationFeedHelper.init(activity, arrayList, bookId);
		this.helper = AnnotationFeedHelper.getInstance();
		this.activity = activity;
		this.annotations = annotations;
		this.books = arrayList;
		this.bookId = bookId;
		canShareHighlight = activity.getResources().getBoolean(
				R.bool.canShareHighlight);
	}

	@Override
	public AnnotationModel getItem(int position) {
		return annotations.get(position);
	}

	@Override
	public long getItemId(int itemPosition) {
		return itemPosition;
	}

	/**
	 * A fresh row is inflated and its holder filled once; every call then rebinds all fields from
	 * the annotation. The adapter reports a single view type, so a recycled row may last have
	 * shown an annotation of any type.
	 */
	@Override
	public View getView(int itemPosition, View convertView, ViewGroup parent) {
		final AnnotationModel vo = getItem(itemPosition);
		final String annotationId = vo.getId();
		final String type = vo.getType();
		final String notes = vo.getNotes();
		final String content = vo.getDisplayText();
		String time;

		time = AppUtils.getElapsedTime(vo.getLastModifiedTime(), activity);

		if (convertView == null) {
			final AnnotationViewHolder holder = new AnnotationViewHolder();
			convertView = activity.getLayoutInflater().inflate(
					R.layout.adapter_feeds_time, null);

			holder.container = (LinearLayout) convertView
					.findViewById(R.id.annotation_container);
			holder.footerLayout = (RelativeLayout) convertView
					.findViewById(R.id.common_elements_container);
			holder.roleIcon = (ImageView) convertView
					.findViewById(R.id.img_user);
			holder.arrowIcon = (ImageView) convertView
					.findViewById(R.id.img_legend_orphan);
			holder.statusText = (TextView) convertView.findViewById(R.id.user);
			// subtitleView and countView both point to the same txt_time_updated view; the elapsed
			// time is written through countView.
			holder.subtitleView = (TextView) convertView
					.findViewById(R.id.txt_time_updated);
			holder.dateView = (TextView) convertView
					.findViewById(R.id.txt_groups_count);
			holder.authorView = (TextView) convertView
					.findViewById(R.id.txt_chapter);
			holder.pageView = (TextView) convertView.findViewById(R.id.txt_topic);
			holder.countView = (TextView) convertView
					.findViewById(R.id.txt_time_updated);
			holder.thumbnailView = (ImageView) convertView.findViewById(R.id.img_jumpto);
			holder.badgeIcon = (ImageView) convertView
					.findViewById(R.id.img_edit_annotation);
			holder.menuLayout = (RelativeLayout) convertView
					.findViewById(R.id.highlight_container);
			holder.menuIcon = (ImageView) convertView
					.findViewById(R.id.img_delete_annotation);
			holder.shareIcon = (ImageView) convertView
					.findViewById(R.id.img_share_annotation);
			holder.highlightColor = (ImageView) convertView
					.findViewById(R.id.img_highlight_color);

			convertView.setTag(holder);
		}
		final AnnotationViewHolder holder = (AnnotationViewHolder) convertView
				.getTag();
		holder.setAnnotation(vo);
		holder.arrowIcon.setVisibility(View.GONE);

		helper.inflateAnnotation(holder, type, vo);

		// Share count is the length of the annotation's groups minus one; for example, a length of
		// 2 shows "1" plus COMMON_GROUP, and a length of 1 or less keeps the count hidden.
		int shares = vo.getGroups().length() - 1;
		Spanned createdby = helper.buildCreatedByText(vo.getTopicName(), type);
		applyLayoutMargins(holder, vo);

		helper.bindRole(holder, vo);

		holder.statusText.setText(createdby);

		// Called on every bind, unlike in ContentsAdapter, so a reused row always picks up the
		// icon for the current type.
		helper.bindTypeIcon(holder, type);

		// An empty elapsed time is replaced by FEEDS_0_SECONDS before COMMON_AGO is appended.
		if (time.equals("")) {
			time = activity.getResources().getString(
					R.string.FEEDS_0_SECONDS);
		}

		holder.countView.setText(time + " "
				+ activity.getResources().getString(R.string.COMMON_AGO));
		
		holder.dateView.setVisibility(View.GONE);

		if (shares > 0) {
			holder.dateView.setVisibility(View.VISIBLE);
			holder.dateView.setText(shares + " "
					+ activity.getResources().getString(R.string.COMMON_GROUP));
		}

		// The notes go into the txt_chapter view. The display text goes into txt_topic, which
		// stays hidden when the display text is null or empty.
		holder.authorView.setText(notes);
		
		holder.pageView.setVisibility(View.GONE);
		if (content != null && !content.equals("")) {
			holder.pageView.setVisibility(View.VISIBLE);
			holder.pageView.setText(content);
		}

		holder.thumbnailView.setTag(vo);
		holder.thumbnailView.setOnClickListener(this);
		// Reset on each bind because a reused row may have been dimmed; only the selected
		// annotation is half-transparent, disabled and marked by the arrow.
		holder.thumbnailView.setAlpha(1.0f);
		holder.thumbnailView.setEnabled(true);

		if (vo.isSelected()) {
			holder.thumbnailView.setAlpha(0.5f);
			holder.thumbnailView.setEnabled(false);
			holder.arrowIcon.setVisibility(View.VISIBLE);
		}

		holder.badgeIcon.setTag(vo);
		holder.badgeIcon.setOnClickListener(this);
		if (holder.downloadIcon != null) {
			holder.progressLayout.setTag(vo.getId());
			holder.downloadIcon.setTag(vo.getId());
			holder.progressLayout.setOnClickListener(this);
			holder.downloadIcon.setOnClickListener(this);
		}

		// Made visible first, so that a row reused from a highlight shows the icon again unless a
		// later check hides it.
		holder.shareIcon.setVisibility(View.VISIBLE);

		if (holder.menuLayout != null && holder.badgeIcon != null) {
			holder.menuLayout.setTag(annotationId);
			if (type.equals("highlight")) {
				holder.menuLayout.setVisibility(View.VISIBLE);
				holder.badgeIcon.setVisibility(View.GONE);
				if (!canShareHighlight)
					holder.shareIcon.setVisibility(View.GONE);
			} else {
				holder.shareIcon.setVisibility(View.VISIBLE);
				holder.menuLayout.setVisibility(View.GONE);
				holder.badgeIcon.setVisibility(View.VISIBLE);
			}

			// Wired only when menuLayout and badgeIcon exist; the listener passes the tapped
			// layout itself as the view argument.
			holder.menuLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					onHighlightClick(vo, view);
				}
			});
		}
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

		// Here the delete button carries the whole AnnotationModel, and onClick reads the id from
		// it.
		holder.menuIcon.setTag(vo);
		holder.menuIcon.setOnClickListener(this);

		boolean isHidden = helper.isHidden(vo);

		// Sharing needs the user's role code to equal "2", the canShareAnnotation flag, at least one
		// book and a visible annotation. Otherwise the share icon and the group count are hidden.
		boolean canDisplayShareButton = AppGlobals.userRoleCode.equals("2")
				&& activity.getResources().getBoolean(
						R.bool.canShareAnnotation) && this.books != null
				&& this.books.size() != 0
				&& !isHidden;
		// When sharing is allowed, the icon carries the annotation for onClick; otherwise the icon
		// and the group count are hidden.
		if (canDisplayShareButton && books != null && books.size() > 0
				&& !isHidden) {
			holder.shareIcon.setTag(vo);
			holder.shareIcon.setOnClickListener(this);
		} else {
			if (!canDisplayShareButton) {
				holder.shareIcon.setVisibility(View.GONE);
				holder.dateView.setVisibility(View.GONE);
			} else
				holder.shareIcon.setAlpha(0.5f);
		}

		// Hidden annotations also have the highlight colour view disabled and its click listener
		// cleared, in addition to the delete and edit buttons.
		if (isHidden) {
			helper.disableView(holder.menuIcon);
			helper.disableView(holder.badgeIcon);
			helper.disableView(holder.highlightColor);
			holder.highlightColor.setOnClickListener(null);
		} else {
			helper.enableView(holder.menuIcon);
			helper.enableView(holder.badgeIcon);
		}
		return convertView;
	}

	@Override
	public int getCount() {
		return annotations == null ? 0 : annotations.size();
	}

	public void onDestroy() {
		Log.d("reader", "Time onDestroy");
		helper.stopAndRelease();
	}

	/**
	 * Forwards to the helper's pausePlayback, whereas onDestroy calls stopAndRelease.
	 */
	public void stopPlayback() {
		helper.pausePlayback();
	}

	public void setAnnotations(ArrayList<AnnotationModel> result) {
		this.annotations = result;

	}

	public void setBooks(ArrayList<Group> result) {
		books = result;
	}

	/**
	 * Delete, share and jump report a voice status of false to the helper, and edit reports true.
	 * Jump reports it after jumpTo; the others report it before their action. Progress and
	 * download tags carry the annotation id as a String.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.img_delete_annotation:
			AnnotationModel anno = (AnnotationModel) view.getTag();
			helper.onVoiceStatusChanged(anno, false);
			deleteAnnotation(anno.getId());
			break;
		case R.id.img_share_annotation:
			AnnotationModel annotationm = (AnnotationModel) view.getTag();
			helper.onVoiceStatusChanged(annotationm, false);
			share(annotationm, view);
			break;
		case R.id.img_jumpto:
			AnnotationModel annotationo = (AnnotationModel) view.getTag();
			jumpTo(annotationo);
			helper.onVoiceStatusChanged(annotationo, false);
			break;
		case R.id.img_edit_annotation:
			AnnotationModel annotationa = (AnnotationModel) view.getTag();
			helper.onVoiceStatusChanged(annotationa, true);
			editAnnotation(annotationa);
			break;
		case R.id.progressBarLayout:
			onProgressClick((String) view.getTag());
			break;
		case R.id.img_voice_download:
			downloadVoice((String) view.getTag());
		}
	}

	public void onProgressClick(String annotationId) {
		throw null;
	}

	public void deleteAnnotation(String vo) {
		throw null;
	}

	public void editAnnotation(AnnotationModel vo) {
		throw null;
	}

	public void jumpTo(AnnotationModel vo) {
		throw null;
	}

	public void onHighlightClick(AnnotationModel vo, View view) {
		throw null;
	}

	public void onTextClick(AnnotationModel vo) {
		throw null;
	}

	public void share(AnnotationModel vo, View anchor) {
		throw null;
	}

	public void downloadVoice(String location) {
		throw null;
	}

	/**
	 * With showAnnotationAvatar on, this only shows the role icon. Otherwise it hides the role and
	 * arrow icons and builds wrap-content params with the left, top and right margins.
	 */
	private void applyLayoutMargins(AnnotationViewHolder holder,
			AnnotationModel vo) {

		if (activity.getResources().getBoolean(R.bool.showAnnotationAvatar)) {
			if (holder.roleIcon != null)
				holder.roleIcon.setVisibility(View.VISIBLE);
		} else {
			RelativeLayout.LayoutParams mLayoutParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			mLayoutParams.setMargins(
					(int) activity.getResources().getDimension(
							R.dimen.common_elements_container_left_margin),
					(int) activity.getResources().getDimension(
							R.dimen.common_elements_container_top_margin),
					(int) activity.getResources().getDimension(
							R.dimen.common_elements_container_right_margin), 0);
			if (holder.roleIcon != null) {
				holder.roleIcon.setVisibility(View.GONE);
				holder.arrowIcon.setVisibility(View.GONE);
			}

			// On phones the footer always gets the margined params. On tablets, a selected
			// annotation's footer gets fresh wrap-content params with default zero margins, and an
			// unselected one gets the margined params.
			if (activity.getResources().getBoolean(R.bool.isTablet)) {
				if (vo != null) {
					if (vo.isSelected() && holder.footerLayout != null) {
						RelativeLayout.LayoutParams mLayoutParamsSelected = new RelativeLayout.LayoutParams(
								RelativeLayout.LayoutParams.WRAP_CONTENT,
								RelativeLayout.LayoutParams.WRAP_CONTENT);
						mLayoutParams.setMargins(
								(int) activity.getResources().getDimension(
										R.dimen.common_elements_container_left_margin),
								(int) activity.getResources().getDimension(
										R.dimen.common_elements_container_top_margin),
								(int) activity
										.getResources()
										.getDimension(
												R.dimen.common_elements_container_right_margin),
								0);
						holder.footerLayout
								.setLayoutParams(mLayoutParamsSelected);
					} else if (!vo.isSelected() && holder.footerLayout != null)
						holder.footerLayout.setLayoutParams(mLayoutParams);
				}
			} else {
				if (holder.footerLayout != null)
					holder.footerLayout.setLayoutParams(mLayoutParams);
			}
		}
	}

	}
