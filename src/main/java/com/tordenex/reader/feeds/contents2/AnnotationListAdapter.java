/*
 * Feeds the retag screen's list with one row per AnnotationModel, each with a radio button so the
 * user can pick a single annotation. Row views are inflated once and then recycled through a view
 * holder kept as the view tag; AnnotationFeedHelper fills part of each row. Picking a row stores
 * its position, redraws the list so only that row stays checked, and enables the activity's apply
 * action, which the activity reads back through getSelectedPosition.
 */
package com.tordenex.reader.feeds.contents2;

import android.content.res.Resources;
import android.text.Spanned;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ascendlearning.navigate2ereader.R;
import com.taldatra.util.AppUtils;
import com.tordenex.bookshelf.model.Group;
import com.tordenex.main.AppGlobals;
import com.tordenex.reader.annotation.feeds.AnnotationModel;
import com.tordenex.reader.feeds.ReTagAnnotation.ReTagAnnotationActivity;

import java.util.ArrayList;

public class AnnotationListAdapter extends BaseAdapter implements OnClickListener {

	private final ReTagAnnotationActivity activity;

	private final String sourceKey;

	private final AnnotationFeedHelper presenter;

	private ArrayList<Group> books;

	private ArrayList<AnnotationModel> annotations;

	/**
	 * -1 means nothing picked yet; real positions start at 0, so no row is checked at first.
	 */
	private int selectedPosition = -1;

	public AnnotationListAdapter(ReTagAnnotationActivity activity,
							   ArrayList<AnnotationModel> _items, ArrayList<Group> bookList, String sourceKey) {
		// init is given this activity, book list and key before getInstance is read; keep that
		// order.
		AnnotationFeedHelper.init(activity, bookList, sourceKey);
		this.presenter = AnnotationFeedHelper.getInstance();
		this.activity = activity;
		this.annotations = _items;
		this.books = bookList;
		this.sourceKey = sourceKey;
	}

	/**
	 * Shows the role icon when showAnnotationAvatar is true. Otherwise it hides the icon and gives
	 * the footer side margins from the right-margin dimen, a top margin from the top-margin dimen
	 * and no bottom margin. getDimension gives a float and the cast drops the fraction, so 12.75
	 * becomes 12. Null icon or footer views are skipped.
	 */
	private void bindAvatar(AnnotationFeedHelper.AnnotationViewHolder holder) {
		Resources resources = activity.getResources();
		boolean showRole = resources
				.getBoolean(R.bool.showAnnotationAvatar);
		if (showRole) {
			if (holder.roleIcon != null) {
				holder.roleIcon.setVisibility(View.VISIBLE);
			}
		} else {
			RelativeLayout.LayoutParams footerParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			footerParams.setMargins(
					(int) resources
							.getDimension(R.dimen.common_elements_container_right_margin),
					(int) resources
							.getDimension(R.dimen.common_elements_container_top_margin),
					(int) resources
							.getDimension(R.dimen.common_elements_container_right_margin),
					0);
			if (holder.roleIcon != null) {
				holder.roleIcon.setVisibility(View.GONE);
			}
			if (holder.footerLayout != null) {
				holder.footerLayout.setLayoutParams(footerParams);
			}
		}
	}

	@Override
	public int getCount() {
		// A null list reads as empty rather than failing.
		if (this.annotations == null) {
			return 0;
		}
		return this.annotations.size();
	}

	@Override
	public AnnotationModel getItem(int position) {
		return this.annotations.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is only the position, so ids shift when the list is replaced or reordered.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final AnnotationModel annotation = annotations.get(position);
		final String annotationId = annotation.getId();
		final String annotationType = annotation.getType();
		final String displayText = annotation.getDisplayText();
		final String createdBy = annotation.getNotes();

		String timeStamp = AppUtils.getTimeAgo(annotation.getLastModifiedTime(), activity);
		// Only a fresh view is inflated and searched for children; a recycled one keeps its holder
		// in the tag, so every field below is reset on each bind.
		if (convertView == null) {
			AnnotationFeedHelper.AnnotationViewHolder holder = new AnnotationFeedHelper.AnnotationViewHolder();
			View newView = this.activity.getLayoutInflater().inflate(R.layout.adapter_retag_annotation, null);
			holder.container = (LinearLayout) newView.findViewById(R.id.annotation_container);
			holder.footerLayout = (RelativeLayout) newView.findViewById(R.id.common_elements_container);
			holder.roleIcon = (ImageView) newView.findViewById(R.id.img_user);
			holder.statusText = (TextView) newView.findViewById(R.id.user);
			holder.subtitleView = (TextView) newView.findViewById(R.id.txt_time_updated);
			holder.authorView = (TextView) newView.findViewById(R.id.txt_chapter);
			holder.pageView = (TextView) newView.findViewById(R.id.txt_topic);
			holder.countView = (TextView) newView.findViewById(R.id.txt_time_updated);
			holder.radioButton = (RadioButton) newView.findViewById(R.id.rb_retag_annotation);
			holder.radioButton.setChecked(false);
			newView.setTag(holder);
			convertView = newView;
		}
		final AnnotationFeedHelper.AnnotationViewHolder holder = (AnnotationFeedHelper.AnnotationViewHolder) convertView.getTag();
		holder.setAnnotation(annotation);
		this.presenter.inflateAnnotation(holder, annotationType, annotation);
		annotation.getGroups().length();

		Spanned appName = this.presenter.buildCreatedByText(annotation.getTopicName(), annotationType);

		bindAvatar(holder);
		this.presenter.bindRole(holder, annotation);

		holder.statusText.setText(appName);
		this.presenter.bindTypeIcon(holder, annotationType);
		// An empty getTimeAgo result becomes the FEEDS_0_SECONDS text; either way the row shows
		// that text, a space, then the COMMON_AGO string.
		if (timeStamp.equals("")) {
			timeStamp = activity.getResources().getString(R.string.FEEDS_0_SECONDS);

		}
		holder.countView.setText(timeStamp + " "
				+ activity.getResources().getString(R.string.COMMON_AGO));

		holder.authorView.setText(createdBy);
		// Hidden first so a recycled row drops the earlier annotation's text; shown again only for
		// non-null, non-empty display text.
		holder.pageView.setVisibility(View.GONE);
		if (displayText != null && !displayText.equals("")) {
			holder.pageView.setVisibility(View.VISIBLE);
			holder.pageView.setText(displayText);
		}

		// When downloadIcon is set, progressLayout is used too, so both must be filled together.
		// Both get the annotation id as a String tag, which onClick casts back for these two ids.
		if (holder.downloadIcon != null) {

			holder.progressLayout.setTag(annotation.getId());
			holder.downloadIcon.setTag(annotation.getId());
			holder.progressLayout.setOnClickListener(this);
			holder.downloadIcon.setOnClickListener(this);
		}
		// And now updating the alpha values :
		if (holder.chapterTitle != null) {
			holder.chapterTitle.setAlpha(0.5f);
		}
		if (holder.weblinkUrl != null) {
			holder.weblinkUrl.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					onTextClicked(annotation);
				}
			});
		}
		if (AppGlobals.userRoleCode.equals("2")) {
			if (this.activity.getResources()
					.getBoolean(R.bool.canShareAnnotation)) {
			}
		}
		holder.radioButton.setTag(annotation.getId());
		// Cleared before the real state is set because a recycled button may still be checked from
		// an earlier row.
		holder.radioButton.setChecked(false);
		holder.radioButton.setChecked(position == selectedPosition);
		// The button's id is replaced by the row position so the listener can read it back:
		// tapping index 2 sets selectedPosition to 2, and notifyDataSetChanged rebinds every row
		// so only index 2 stays checked.
		holder.radioButton.setId(position);
		holder.radioButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				selectedPosition = Integer.valueOf(view.getId());
				notifyDataSetChanged();
				activity.setApplyEnabled(true);
			}
		});
		return convertView;
	}

	public int getSelectedPosition() {
		return selectedPosition;
	}

	public void clearCache() {
		this.presenter.pausePlayback();
	}

	@Override
	public void onClick(View v) {
		// Download and progress views carry the annotation id as tag, while share, delete, edit
		// and jump-to views must carry the AnnotationModel itself or the cast throws. Edit passes
		// true to onVoiceStatusChanged and the others pass false. Jump-to runs its handler before
		// that call, the others run it after. Other ids are ignored.
		switch (v.getId()) {
			case R.id.img_voice_download: {
				onVoiceDownloadClicked((String) v.getTag());
			}
				break;
			case R.id.progressBarLayout: {
				onProgressClicked((String) v.getTag());
			}
				break;
			case R.id.img_share_annotation: {
				AnnotationModel annotation = (AnnotationModel) v.getTag();
				this.presenter.onVoiceStatusChanged(annotation, false);
				onShareClicked(annotation, v);
			}

				break;
			case R.id.img_delete_annotation: {
				AnnotationModel annotation = (AnnotationModel) v.getTag();
				this.presenter.onVoiceStatusChanged(annotation, false);
				onDeleteClicked(annotation.getId());

			}
				break;
			case R.id.img_edit_annotation:

				AnnotationModel annotation = (AnnotationModel) v.getTag();
				this.presenter.onVoiceStatusChanged(annotation, true);
				onEditClicked(annotation);

				break;
			case R.id.img_jumpto:

				annotation = (AnnotationModel) v.getTag();
				onJumpToClicked(annotation);
				this.presenter.onVoiceStatusChanged(annotation, false);
				break;
		}
	}



	/**
	 * Swaps the list without notifyDataSetChanged, so the caller must trigger the redraw.
	 */
	public void setAnnotations(ArrayList<AnnotationModel> annotations) {
		this.annotations = annotations;
	}

	public void setBooks(ArrayList<Group> books) {
		this.books = books;
	}

	public void onTextClicked(AnnotationModel annotation) {
		throw null;
	}



	public void onDeleteClicked(String id) {

	}

	public void onShareClicked(AnnotationModel _annotationModel, View v) {

	}

	public void onEditClicked(AnnotationModel _annotationModel) {

	}

	public void onJumpToClicked(AnnotationModel _annotationModel) {

	}

	public void onVoiceDownloadClicked(String xml) {
		throw null;
	}

	public void onProgressClicked(String _annotationId) {
		throw null;
	}

}
