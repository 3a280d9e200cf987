/*
 * Binds annotation feed rows of several kinds (note, weblink, hyperlink, highlight, voice) into
 * recycled view holders and plays back voice recordings stored under the open book's recordings
 * directory. inflateAnnotation swaps the layout in a holder's container, and bindView looks up the
 * child views and hands off to a per-type bind method. One MediaPlayer, progress timer, current
 * path, holder and AudioAnnotation are shared by all rows, so only one recording is loaded at a
 * time. The pause and toggle paths read voiceAnnotation and holder, which only createPlayer sets.
 * Playback state reaches the rows through events the AudioAnnotation publishes, which each
 * AnnotationViewHolder receives as an Observer and turns into icon, seek bar and slider text
 * changes.
 */
package com.tordenex.reader.feeds.contents2;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ascendlearning.navigate2ereader.R;
import com.taldatra.customviews.ExpandableTextView;
import com.taldatra.customviews.ProgressButton;
import com.taldatra.util.AppUtils;
import com.tordenex.bookshelf.model.Group;
import com.tordenex.main.AppGlobals;
import com.tordenex.reader.annotation.feeds.AnnotationModel;
import com.tordenex.reader.annotation.feeds.AudioAnnotation;
import com.tordenex.reader.annotation.feeds.HighlightAnnotation;
import com.tordenex.reader.annotation.feeds.LinkAnnotation;
import com.tordenex.reader.annotation.feeds.NoteAnnotation;
import com.tordenex.reader.annotation.feeds.UrlAnnotation;
import app.download2.AppConstants;
import app.download2.StoragePaths;
import app.core.event.AppEvent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the seek bar listener so createPlayer can register this helper on the playing row's
 * seek bar; only user drags act on it.
 */
public class AnnotationFeedHelper implements SeekBar.OnSeekBarChangeListener {
	/**
	 * Static and written by every constructor call, so the nested view holder can reach it for
	 * UI-thread posting and resources; the most recently constructed helper's activity is the one
	 * all code uses.
	 */
	private static Activity activity;
	/**
	 * Set only by init; null until then.
	 */
	private static AnnotationFeedHelper instance;
	/**
	 * The single player shared by all voice rows; null before the first play and after
	 * stopAndRelease or a failed createPlayer.
	 */
	protected MediaPlayer player;
	/**
	 * Non-null only while a progress task is scheduled; cancelTimer resets it so
	 * startProgressTimer can schedule again.
	 */
	private Timer timer = null;
	/**
	 * Full recording path last loaded by createPlayer, compared with a row's path to choose
	 * between pausing or resuming and switching recordings.
	 */
	private String currentPath = "";
	/**
	 * Row that owns the loaded recording; null until createPlayer runs, which onVoiceStatusChanged
	 * and pausePlayer use as the sign that playback has begun.
	 */
	private  AnnotationViewHolder holder;
	/**
	 * Groups whose ids checkSharedWith looks for in an annotation's groups array.
	 */
	private final ArrayList<Group> books;
	private final String userId;
	/**
	 * Model of the recording in the player; its paused flag and retry count hold the saved
	 * position, and events it publishes drive the observing rows.
	 */
	private AudioAnnotation voiceAnnotation;


	public AnnotationFeedHelper(Activity activity, ArrayList<Group> books, String sessionUserId) {
		this.activity = activity;
		this.books = books;
		this.userId = sessionUserId;

	}

	/**
	 * Shows a text below the seek bar
	 *
	 * @param text
	 * @param viewHolder
	 */
	private void showSliderInfo(final String text,final AnnotationViewHolder viewHolder) {
		// Posts to the UI thread so it may be called from any thread; the text appears only when
		// the runnable runs, after this method returns.
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				viewHolder.sliderInfo.setVisibility(View.VISIBLE);
				viewHolder.sliderInfo.setText(text);
			}
		});
	}

	/**
	 * Starts the timer to sync  the seekbar progress with the mplayer
	 *
	 * @param totalDuration total duration of  the sound file
	 */
	private void startProgressTimer(final int totalDuration) {
		// Guard keeps at most one progress task; a call while one is scheduled is ignored,
		// including its totalDuration.
		if (timer == null) {
			timer = new Timer();
			// Formatted once here, so every tick sends the same total text.
			final String totalTimeText = formatTime(totalDuration);
			// First tick fires at once, then every 1000 ms on the Timer's own thread.
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					int progress = 0;
					// With no player or while paused a tick reports 0. The position is rounded to
					// whole seconds, so 2,600 ms becomes 3,000.
					if (player != null && player.isPlaying()) {
						progress = msToSeconds(player.getCurrentPosition()) * 1000;
					}
					JSONObject progressUpdate=new JSONObject();
					try {
						progressUpdate.put("progress", progress);
						progressUpdate.put("totalDuration", totalTimeText);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// Observing rows turn this into seek bar progress and slider text in
					// AnnotationViewHolder.update.
					voiceAnnotation.publishChange("playingStatusChanged", progressUpdate);
				}
			}, 0, 1000);
		}
	}

	/**
	 * Resets the playback state
	 */
	private void resetPlayback() {
		// Runs from the completion listener; clearing the paused flag and retry count makes the
		// next createPlayer for this annotation start from zero instead of a saved position.
		voiceAnnotation.setPaused(false);
		voiceAnnotation.setRetryCount(0);
		int totalDuration = msToSeconds(player.getDuration());
		// Duration is rounded to whole seconds first: 61,400 ms becomes 61,000 and formats as
		// 01:01.
		String totalDurationString=formatTime(totalDuration*1000);
		voiceAnnotation.publishChange("stopPlayback", totalDurationString);
		// The timer stops before the rewind, so no later tick reports the position after
		// seekTo(0).
		cancelTimer();
		player.seekTo(0);
	}

	/**
	 * Toggles the playback state
	 *
	 * @param viewHolder
	 * @param voiceModel
	 */
	private void togglePlayback(AnnotationViewHolder viewHolder,
			AudioAnnotation voiceModel) {
		// Built the same way as in createPlayer and bindVoice; the three must agree or currentPath
		// comparisons never match.
		String path = StoragePaths.getInstance().getBookDirectory(AppGlobals.openBookId) + "/recordings/" + voiceModel.getId() + AppConstants.mp4Extension;


		Log.d("reader", path.equals(currentPath) + "createPlayer:path" + player.isPlaying());

		// Same recording and playing: the position goes into the retry count, the seek bar is
		// frozen and rows are told to show the play icon.
		if (path.equals(currentPath) && player.isPlaying()) {
			Log.d("reader", player.getCurrentPosition() + "pause status saved");
			voiceAnnotation.setPaused(true);
			voiceAnnotation.setRetryCount(player.getCurrentPosition());
			holder.seekBar.setEnabled(false);
			player.pause();
			voiceAnnotation.publishChange("pausePlayback", "");
			Log.d("reader", "player paused");
		}  else if (path.equals(currentPath)) {
			Log.d("reader", "if player is not playing");
			voiceAnnotation.setPaused(false);
			voiceAnnotation.setRetryCount(0);
			startProgressTimer(msToSeconds(player.getDuration()) * 1000);
		} else if (!path.equals(currentPath)) {
			Log.d("reader", "if path doesnot match ");
			voiceAnnotation.setPaused(true);
			Log.d("JSLogs", "Media Player:" + player.getCurrentPosition());
			if (player != null) {
				voiceAnnotation.setRetryCount(player.getCurrentPosition());
			}
			voiceAnnotation.publishChange("pausePlayback", "");
			createPlayer(viewHolder, voiceModel);
		}
	}

	/**
	 * Builds the helper through an empty anonymous subclass and stores it for getInstance; calling
	 * again replaces the instance and, through the constructor, the shared activity.
	 */
	public static void init(Activity activity, ArrayList<Group> books, String sessionUserId2) {
		instance = new AnnotationFeedHelper(activity, books,sessionUserId2) {
		};
	}

	/**
	 * Creates a new player and add listeners
	 *
	 * @param viewHolder
	 * @param voiceModel
	 */
	private void createPlayer(AnnotationViewHolder viewHolder,
							  AudioAnnotation voiceModel) {
		try {
			String path = StoragePaths.getInstance().getBookDirectory(AppGlobals.openBookId) + "/recordings/" + voiceModel.getId() + AppConstants.mp4Extension;

			Log.d("reader", "createPlayer:path" + path);
			Log.d("reader", "createPlayer:previous" + currentPath);
			// Shared state switches to the new recording before the file is opened, so even on
			// failure currentPath and holder point at it.
			voiceAnnotation = voiceModel;
			currentPath = path;
			holder = viewHolder;
			// Rows observing this model show the pause icon and enable the seek bar before the
			// file is opened.
			voiceModel.publishChange("startPlayback", "");
			holder.seekBar.setOnSeekBarChangeListener(this);
			// The old player is released before the new file loads, so only one is ever held.
			if (this.player != null) {
				this.player.release();
				this.player = null;
			}
			player = new MediaPlayer();
			player.setDataSource(path);
			player.setLooping(false);
			// Synchronous prepare; a missing or unreadable file throws and lands in the catch
			// block.
			player.prepare();
			// Rounded to whole seconds in ms: 4,600 ms gives 5,000. startProgressTimer ignores it
			// if a task is already scheduled.
			int totalDuration = (int) Math.round(player.getDuration() / 1000.0) * 1000;
			startProgressTimer(totalDuration);
			// A model paused earlier resumes near its saved position, rounded to whole seconds: a
			// retry count of 12,400 seeks to 12,000. The count is then replaced by the player's
			// actual position.
			if (voiceModel.isPaused()) {
				this.player.seekTo(msToSeconds(voiceModel.getRetryCount()) * 1000);
				voiceModel.setPaused(false);
				voiceModel.setRetryCount(this.player.getCurrentPosition());
				Log.d("reader", "createPlayer:seekTo");
			}

			// On natural end the shared state resets and rows show the full duration again.
			this.player
					.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

						@Override
						public void onCompletion(MediaPlayer mediaPlayer) {
							resetPlayback();
						}
					});

			this.player.start();
		} catch (Exception e) {
			e.printStackTrace();
			cancelTimer();
			if (this.player != null) {
				this.player.release();
				this.player = null;
			}
			voiceModel.publishChange("pausePlayback", "");
		}
	}

	/**
	 * Formats the time in milliseconds to mm:ss format
	 *
	 * @param duration in milliseconds
	 * @return mm:ss
	 */
	private String formatTime(int duration) {
		// English is forced when the app setting says so, otherwise the device locale is used,
		// which also decides the digits String.format prints.
		Locale locale=null;
		boolean isEnglishForced = AppUtils.getInstance().isEnglishForced(activity);
		if(!isEnglishForced){
			locale=Locale.getDefault();
		}else{
			locale=new Locale("en");
		}

		// Minutes are taken within the hour and seconds within the minute, so hours are dropped:
		// 125,000 ms gives 02:05 and 3,725,000 ms also gives 02:05.
		return String.format(locale,"%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(duration)
				- TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(duration)),
				TimeUnit.MILLISECONDS.toSeconds(duration) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS
						.toMinutes(duration)));
	}

	/**
	 * Null until init has run.
	 */
	public static AnnotationFeedHelper getInstance() {
		return instance;
	}

	/**
	 * Converts milliseconds to seconds
	 *
	 * @param ms
	 * @return seconds
	 */
	private int msToSeconds(int ms) {
		// Rounds half up: 2,499 ms gives 2 and 2,500 ms gives 3. Callers multiply by 1000 to get
		// whole-second milliseconds for the seek bar.
		double msDouble = (double) ms / 1000.0;
		return (int) Math.round(msDouble);
	}

	/**
	 * Returns the text to be displayed on the created by text view
	 *
	 * @param type
	 */
	private String getAnnotationLabel(String type) {

		// Maps five known type strings to localized labels; any other type, including file, gives
		// an empty label, and a null type throws.
		return type.equals("voice") ? activity.getResources().getString(R.string.FEEDS_VOICE_ANNOTATION) :
				type.equals("note") ? activity.getResources().getString(R.string.FEEDS_NOTE) :
						type.equals("hyperlink") ? activity.getResources().getString(R.string.FEEDS_HYPERLINK) : type.equals("weblink") ? activity.getResources().getString(R.string.FEEDS_WEBLINK) : type.equals("highlight") ? activity.getResources().getString(R.string.FEEDS_HIGHLIGHT) : "";
	}

	/**
	 * Handles play icon click
	 *  @param viewHolder
	 * @param voiceModel
	 */
	private void onPlayClicked(final AnnotationViewHolder viewHolder, final AudioAnnotation voiceModel) {
		// With a player already loaded the click goes through togglePlayback; without one,
		// createPlayer loads and starts this row's recording.
		if (player != null) {
			viewHolder.seekBar.setEnabled(true);
			if (player.isPlaying()) {
				viewHolder.seekBar.setEnabled(true);
				// The timer stops first so no tick overwrites the paused state that togglePlayback
				// publishes.
				cancelTimer();
				togglePlayback(viewHolder, voiceModel);
			} else {
				viewHolder.playIcon.setImageResource(R.drawable.ic_feed_voice_pause_active);
				// togglePlayback may replace the player through createPlayer, hence the null check
				// before start.
				togglePlayback(viewHolder, voiceModel);
				if (player != null) {
					player.start();
				}
			}
		} else {
			Log.d("reader", "mPlayer is null");
			createPlayer(viewHolder, voiceModel);
			// createPlayer leaves player null on failure, so the icon and seek bar change only
			// after a successful load.
			if (player != null) {
				viewHolder.seekBar.setEnabled(true);
				viewHolder.playIcon.setImageResource(R.drawable.ic_feed_voice_pause_active);
			}
		}
	}

	/**
	 * Acts only once a recording has been loaded and only when the changed annotation is the
	 * loaded one: with isDeleted true it pauses and publishes the pause, otherwise it stops the
	 * timer and releases the player.
	 */
	public void onVoiceStatusChanged(AnnotationModel annotation, boolean isDeleted) {
		if(holder!=null){
			if(annotation.getType().equals("voice")) {
				if (voiceAnnotation.getId().equals(annotation.getId()) && isDeleted) {
					pausePlayback();
				} else if (voiceAnnotation.getId().equals(annotation.getId()) && !isDeleted) {
					cancelTimer();
					this.stopAndRelease();
				}
			}
		}

	}

	/**
	 * [for highlight annotations] Updates the data of the view
	 *
	 * @param viewHolder
	 * @param highlightModel highlight object
	 */
	protected void bindHighlight(final AnnotationViewHolder viewHolder, HighlightAnnotation highlightModel) {
		viewHolder.highlightText.setText(highlightModel.getSelectedText());
		String classname= highlightModel.getCssClass();
		int color = 0;

		int green= activity.getResources().getColor(R.color.highlight_green);
		int yellow= activity.getResources().getColor(R.color.highlight_yellow);
		int pink= activity.getResources().getColor(R.color.highlight_pink);
		int blue= activity.getResources().getColor(R.color.highlight_blue);

		// Only the blue, green and pink classes map to their colours; null or any other class
		// falls back to yellow.
		if(classname!=null){
			if(classname.equals("op_highlightBlue")){
				color=blue;
			}else if(classname.equals("op_highlightGreen")){
				color=green;
			}else if(classname.equals("op_highlightPink")){
				color=pink;
			}else{
				color=yellow;
			}
		}else{
			color=yellow;
		}

		// The colour view may be null, in which case only the text is shown.
		if (viewHolder.highlightColor != null) {
			viewHolder.highlightColor.setBackgroundColor(color);
		}
	}


	/**
	 * [for hyperlink annotations] Updates the data of the view
	 *
	 * @param viewHolder
	 * @param linkModel link object
	 */
	protected void bindHyperlink(AnnotationViewHolder viewHolder, LinkAnnotation linkModel) {
		// The linked book's cover is loaded at list-item size; loadCover returns null on failure,
		// which clears the image.
		viewHolder.label.setText(linkModel.getLabel());
		viewHolder.bookTitle.setText(linkModel.getLinkedBookTitle());
		viewHolder.itemImage.setImageDrawable(loadCover(linkModel.getLinkedBookId()));
		if(viewHolder.chapterTitle!=null){
			// OR keeps the existing paint flags and adds only the underline; the chapter title
			// view may be absent.
			viewHolder.chapterTitle.setPaintFlags(viewHolder.chapterTitle.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

		    viewHolder.chapterTitle.setText(linkModel.getLinkedChapterTitle());
		}

	}

	/**
	 * [for note annotations] Updates the data of the view
	 *  @param viewHolder
	 * @param annotation note object
	 */
	protected void bindNote(AnnotationViewHolder viewHolder, NoteAnnotation annotation) {
		// Each tab, newline or carriage return becomes one space, so a carriage return followed by
		// a newline leaves two spaces. A null note text throws.
		if (viewHolder.noteContent != null) {
			String content=annotation.getNoteText();
			content=content.replaceAll("[\\t\\n\\r]"," ");
			viewHolder.noteContent.setText(content);
		}
	}

	/**
	 * [for voice annotations] Updates the data of the view
	 *  @param viewHolder
	 * @param annotation voice object
	 */
	protected void bindVoice(final AnnotationViewHolder viewHolder, final AudioAnnotation annotation) {
		Log.d("reader", "populatevoiceannotation");
		int status = annotation.getDownloadStatus();


		// Sets icons and visibility for the status; for status 3 this also opens the file once
		// inside showDownloadedState.
		viewHolder.onDownloadStatusChanged(status);

		viewHolder.voiceText.setText(annotation.getLabel());
		// Disabled until this row's recording is found to be the one playing.
		viewHolder.seekBar.setEnabled(false);

		// A temporary player reads the duration so the seek bar max is in whole-second ms: 61,400
		// ms gives a max of 61,000.
		if(status==3) { // downloaded
            MediaPlayer mp = null;
            try {
                mp = new MediaPlayer();
				String path = StoragePaths.getInstance().getBookDirectory(AppGlobals.openBookId) + "/recordings/" + annotation.getId() + AppConstants.mp4Extension;

				mp.setDataSource(path);
                mp.prepare();
                // Whole seconds, multiplied back to ms for the slider text.
                int totalDuration = (int) Math.round(mp.getDuration() / 1000.0);
                viewHolder.seekBar.setMax(msToSeconds(mp.getDuration()) * 1000);

                mp.release();
                mp = null;

                 viewHolder.downloadIcon.setVisibility(View.GONE);
                 viewHolder.progressButton.setVisibility(View.GONE);
                 viewHolder.progressLayout.setVisibility(View.GONE);
                // A paused model shows its saved position, rounded to whole seconds, against the
                // total.
                if (annotation.isPaused()) {
                    Log.d("reader", "populateVoiceAnnotation, voiceModel isPaused");
                    int currentPosition = msToSeconds(annotation.getRetryCount()) * 1000;
                    showSliderInfo(formatTime(currentPosition) + "/" + formatTime(totalDuration * 1000), viewHolder);
                    viewHolder.seekBar.setProgress(currentPosition);
                }
                // Only the row whose path matches the loaded recording while it plays takes the
                // live position, re-enables its seek bar and shows the pause icon; recycled rows
                // for other recordings keep the paused or initial view.
                if (player != null && player.isPlaying() && (path).equals(currentPath)) {
                    Log.d("reader", "populateVoiceAnnotation, mPlayer isPlaying");
                    int currentPosition = msToSeconds(player.getCurrentPosition()) * 1000;
                    int duration = msToSeconds(player.getDuration()) * 1000;
                    showSliderInfo(formatTime(currentPosition) + "/" + formatTime(duration), viewHolder);
                    viewHolder.seekBar.setMax(duration);
                    viewHolder.seekBar.setProgress(currentPosition);
                    viewHolder.seekBar.setEnabled(true);
                    viewHolder.playIcon.setImageResource(R.drawable.ic_feed_voice_pause_active);
                }
            }catch(Exception e){
                e.printStackTrace();
                if (mp != null) {
                    mp.release();
                }
            }

		}else if(status==2){ // downloading

			activity.runOnUiThread(new Runnable() {
				public void run() {

					viewHolder.showDownloadingState();
				}
			
		});
		}else if(status==1){ // queued
			viewHolder.showQueuedState();
		}else{
			// Any status other than 1 to 3 shows 00:00/00:00.
			showSliderInfo(formatTime(0) + "/" + formatTime(0),viewHolder);
		}

		// The listener is attached for every status; the states above disable the icon while the
		// file is not downloaded.
		viewHolder.playIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				onPlayClicked(viewHolder, annotation);
			}
		});

	}

	/**
	 * [for weblink annotations] Updates the data of the view
	 *  @param viewHolder
	 * @param urlModel weblink object
	 */
	protected void bindWebLink(AnnotationViewHolder viewHolder, UrlAnnotation urlModel) {
		viewHolder.weblinkLabel.setText(urlModel.getLabel());
		viewHolder.weblinkUrl.setText(urlModel.getUrl());
	}

	/**
	 * Binds a type icon to the specified view
	 *
	 * @param viewHolder
	 * @param type
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	protected void bindTypeIcon(AnnotationViewHolder viewHolder, String type) {

		// The icon goes in the end slot of the status text, which is the left side in
		// right-to-left layouts; the relative setter needs API 17, as the annotation marks.
		int icon = AppUtils.getInstance().getTypeIconResource(type);
		viewHolder.statusText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, icon, 0);

	}

	/**
	 * Inflates a view and binds it based on annotation type
	 *
	 * @param viewHolder
	 * @param type
	 * @param annotation
	 */
	protected void inflateAnnotation(final AnnotationViewHolder viewHolder, String type, AnnotationModel annotation) {

		// The note layout is the default; an unknown type keeps it but skips removeAllViews, so
		// the new view is added after the existing ones.
		int layout = R.layout.feeds_note_container;
		LayoutInflater inflater = LayoutInflater.from(activity);

		if (type.equals("note")) {
			layout = R.layout.feeds_note_container;
			viewHolder.container.removeAllViews();
		} else if (type.equals("weblink")) {
			layout = R.layout.feeds_weblink_container;
			viewHolder.container.removeAllViews();
		} else if (type.equals("hyperlink")) {
			layout = R.layout.feeds_hyperlink_container;
			viewHolder.container.removeAllViews();
		} else if (type.equals("voice")) {
			layout = R.layout.feeds_voicenote_container;
			viewHolder.container.removeAllViews();
		} else if (type.equals("highlight")) {
			layout = R.layout.feeds_highlight_container;
			viewHolder.container.removeAllViews();
		} else if (type.equals("file")) {
			layout = R.layout.feeds_note_container;
			viewHolder.container.removeAllViews();
		}

		// With attachToRoot true the layout is added to the container and the container itself is
		// returned, so bindView's lookups search the whole container.
		View inflated = inflater.inflate(layout, viewHolder.container, true);
		bindView(viewHolder, inflated, type, annotation);
	}

	/**
	 * Shows the student icon in the user avatar
	 *
	 * @param viewHolder
	 */
	protected void showStudentIcon(AnnotationViewHolder viewHolder) {
		if (viewHolder.roleIcon != null) {
			viewHolder.roleIcon.setImageResource(R.drawable.ic_student);
		}
	}

	/**
	 * Shows the teacher icon in the user avatar
	 *
	 * @param viewHolder
	 */
	protected void showTeacherIcon(AnnotationViewHolder viewHolder) {
		if (viewHolder.roleIcon != null) {
			viewHolder.roleIcon.setImageResource(R.drawable.ic_teacher);
		}
	}

	/**
	 * Updates the role indicator icon depending on the user role
	 *
	 * @param viewHolder
	 * @param annotation
	 */
	protected void bindRole(final AnnotationViewHolder viewHolder, AnnotationModel annotation) {
		// getRole returns only teacher or student, so every non-teacher result shows the student
		// icon.
		String role = getRole(annotation);
		if (role.equals("teacher")) {
			showTeacherIcon(viewHolder);

		} else {
			showStudentIcon(viewHolder);
		}

	}

	/**
	 * Cancels the player timer
	 */
	public void cancelTimer() {
		// Cancelling discards the scheduled task; nulling the field lets the next
		// startProgressTimer schedule on a new Timer, since a cancelled Timer cannot be reused.
		if (this.timer != null) {
			this.timer.cancel();
			this.timer = null;
		}

	}

	/**
	 * Checks if the current annotation is shared with the specified group
	 */
	protected Boolean checkSharedWith(JSONArray groups, AnnotationModel annotation) {

		// A stored flag, true or false, skips the group scan on later calls.
		if(annotation.getFlagged()!=null){ //Check if its already calculated
			return annotation.getFlagged();
		}else {
			// A match on the current user id returns true without storing it, so that check
			// repeats on the next call.
			Boolean flagged = containsString(groups, userId);//Current User

			if (flagged) {

				return flagged;
			} else {
				// Each group id the helper was built with is tried; the first hit stores and
				// returns true.
				for (int i = 0; i < books.size(); i++) {
					flagged = containsString(groups, books.get(i).getId());

					if (flagged) {
						annotation.setFlagged(flagged);
						return true;
					}
				}
			}
			// No match stores false so later calls skip the scan.
			annotation.setFlagged(flagged);
		}
		return false;//No match found

	}

	/**
	 * Releases the player,cancel timers and sets the playing status  flag
	 */
	public void stopAndRelease() {
		// Runs later on the UI thread: pausePlayer saves the position into the loaded model and
		// stops the timer, then the player is torn down and nulled so the next click goes through
		// createPlayer.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				pausePlayer();
				if (player != null) {
					player .reset();
					player.stop();
					player.release();
					player = null;
				}
			}
		});



	}

	/**
	 * Returns the annotation role
	 *
	 * @param annotation
	 * @return teacher or student
	 */
	protected String getRole(AnnotationModel annotation) {
		final String role;


		// Returns "student" only when the owner equals currentBookshelfId and userRoleCode is not
		// "2". Every other case gives "teacher".
		if (isTeacherAnnotation(annotation)&& !AppGlobals.userRoleCode.equals("2")) {
			role = "student";
		} else {
			role = "teacher";
		}
		return role;
	}

	/**
	 * Checks if the annotation is hidden or not
	 *
	 * @param annotation
	 * @return true if the annotation is neither owned by the current user nor shared with them.
	 */
	protected boolean isHidden(AnnotationModel annotation) {
		// The owner test comes first; checkSharedWith runs, and may store its flag on the model,
		// only for annotations the current bookshelf does not own.
		return !annotation.getOwner().equals(AppGlobals.currentBookshelfId) && !checkSharedWith(annotation.getGroups(), annotation);
	}

	/**
	 * Checks if the array contains the specified string
	 *
	 * @param array
	 * @param value
	 * @return true if a matching entry is found
	 */
	protected Boolean containsString(JSONArray array, String value) {
		// Returns on the first match; an empty array gives false. If an entry cannot be read as a
		// string, item keeps the previous entry's value for that comparison.
		Boolean found = Boolean.FALSE;
		String item = "";
		for (int i = 0; i < array.length(); i++) {
			try {
				item = array.getString(i);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (item.equals(value)) {
				return Boolean.TRUE;
			}
		}
		return found;
	}

	/**
	 * Disables the specified view
	 *
	 * @param view
	 */
	protected void disableView(View view) {
		// Half alpha makes the disabled state visible; enableView restores both enabled state and
		// full alpha.
		view.setEnabled(false);
		view.setAlpha(0.5f);
	}

	/**
	 * Enables  the specified view
	 *
	 * @param view
	 */
	protected void enableView(View view) {
		view.setEnabled(true);
		view.setAlpha(1.0f);
	}

	/**
	 * Holds one feed row's views and observes its current annotation; the voice fields are filled
	 * by bindView and read by the status and event handlers, which post most view changes to the
	 * outer activity's UI thread.
	 */
	protected static class AnnotationViewHolder implements Observer {

		/**
		 * Formats the duration in milliseconds to mm:ss format
		 *
		 * @param duration in milliseconds
		 * @return mm:ss
		 */
		private String formatDuration(int duration) {
			// Same locale choice and mm:ss arithmetic as the outer formatTime, so hours are
			// dropped here too.
			Locale locale=null;
			boolean isEnglishForced = AppUtils.getInstance().isEnglishForced(activity);
			if(!isEnglishForced){
				locale=Locale.getDefault();
			}else{
				locale=new Locale("en");
			}

			return String.format(locale,"%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(duration)
					- TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(duration)),
					TimeUnit.MILLISECONDS.toSeconds(duration) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS
							.toMinutes(duration)));
		}

		/**
		 * Converts milliseconds to seconds
		 *
		 * @param ms
		 * @return seconds
		 */
		private int toSeconds(int ms) {
			// Same half-up rounding as msToSeconds: 2,500 ms gives 3.
			double msDouble = (double) ms / 1000.0;
			return (int) Math.round(msDouble);
		}

		/**
		 * Shows a text below the seek bar
		 *
		 * @param text
		 */
		private void showSliderText(final String text) {
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {

					sliderInfo.setVisibility(View.VISIBLE);
					sliderInfo.setText(text);

				}
			});

		}

		/**
		 * Updates the download progress on the progress bar
		 *
		 * @param progress
		 */
		private void updateDownloadProgress(final Integer progress) {
			// Progress is applied only while the progress button is shown and only above 0, so a 0
			// update never resets the bar.
			activity.runOnUiThread(new Runnable() {
				public void run() {
					if (progressButton.getVisibility() == View.VISIBLE) {
						Log.d("JSLogs", "updateProgress:" + String.valueOf(progress));
						if (progress > 0) {
							progressButton.setProgress(progress);
						}
					}
				}
			});

		}

		/**
		 * Handles the visibility settings when the asset is downloaded
		 */
		private void showDownloadedState() {

			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {

					playIcon.setEnabled(true);
					downloadIcon.setVisibility(View.GONE);
					progressButton.setVisibility(View.GONE);
					progressLayout.setVisibility(View.GONE);
					playIcon.setImageResource(R.drawable.ic_feed_voice_active);
				}
			});


			// A temporary player reads the file's duration on the calling thread while the view
			// changes above are still pending; it is released at the end.
			MediaPlayer mp = new MediaPlayer();
			String path = StoragePaths.getInstance().getBookDirectory(AppGlobals.openBookId) + "/recordings/" + this.annotation.getId() + AppConstants.mp4Extension;

			try {
				mp.setDataSource(path);
				mp.prepare();
			} catch (IOException e) {

				e.printStackTrace();
			}
			// Slider shows 00:00 against the whole-second total, and the seek bar max uses the
			// same rounding as bindVoice.
			int totalDuration = (int) Math.round(mp.getDuration() / 1000.0);
			showSliderText(formatDuration(0) + "/" + formatDuration(totalDuration * 1000));
			seekBar.setMax(toSeconds(mp.getDuration()) * 1000);
			mp.release();
		}

		/**
		 * Handles visibility state while the asset download is in progress.
		 */
		private void showDownloadingState() {

			activity.runOnUiThread(new Runnable() {
				public void run() {
					playIcon.setEnabled(false);
					playIcon.setImageResource(R.drawable.ic_feed_voice_inactive);
					Log.d("JSLogs", "ASSET_IN_PROGRESS");
					seekBar.setEnabled(false);
					downloadIcon.setVisibility(View.GONE);
					progressLayout.setVisibility(View.VISIBLE);
					progressButton.setVisibility(View.VISIBLE);
				}
			});

		}

		/**
		 * Handles visibility states when the asset is queued for download.
		 */
		private void showQueuedState() {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					playIcon.setEnabled(false);
					playIcon.setEnabled(false);
					seekBar.setEnabled(false);
					playIcon.setImageResource(R.drawable.ic_feed_voice_inactive);
					downloadIcon.setVisibility(View.GONE);
					progressLayout.setVisibility(View.VISIBLE);
					progressButton.setVisibility(View.VISIBLE);
				}
			});

		}

		/**
		 * Handles the UI when the asset download status changes
		 *
		 * @param status
		 */
		protected void onDownloadStatusChanged(Integer status) {


			// Values other than 0 to 3 leave the row unchanged; unboxing a null status throws.
			switch (status) {
			case 0: // not downloaded
				activity.runOnUiThread(new Runnable() {
					public void run() {
						downloadIcon.setVisibility(View.VISIBLE);
						progressLayout.setVisibility(View.GONE);
						progressButton.setVisibility(View.GONE);
						playIcon.setEnabled(false);
						seekBar.setEnabled(false);
						playIcon.setImageResource(R.drawable.ic_feed_voice_inactive);
					}
			});
				break;

			case 1: // queued
				this.showQueuedState();
				break;

			case 2: // downloading
				this.showDownloadingState();
				break;

			case 3: // downloaded
				Log.d("JSLogs", "ASSET_DOWNLOADED");
				showDownloadedState();
				break;

			}
		}

		protected View rootView;

		protected TextView subtitle;
		protected RelativeLayout headerLayout;
		protected RelativeLayout footerLayout;
		//The container view where the various annotations are inflated
		protected LinearLayout container;
		protected TextView statusText;
		protected TextView subtitleView;
		protected TextView dateView;
		protected TextView authorView;
		protected TextView pageView;
		protected TextView countView;
		protected ImageView thumbnailView;
		protected ImageView roleIcon;//Student or teacher icon
		protected ImageView arrowIcon;
		protected ImageView badgeIcon;

		protected RelativeLayout menuLayout;
		protected ExpandableTextView noteContent;
		protected ImageView shareIcon;
		protected ImageView menuIcon;
		/**
		 * Current model this holder observes; replaced only through setAnnotation.
		 */
		protected AnnotationModel annotation;
		protected RadioButton radioButton;

		//Hyperlink
		protected TextView label;
		protected TextView bookTitle;
		protected TextView chapterTitle;
		protected ImageView itemImage;

		//Highlight
		protected TextView highlightText;
		protected ImageView highlightColor;

		//Voice Note
		protected SeekBar seekBar;
		protected TextView sliderInfo;
		protected ImageView downloadIcon;
		protected TextView voiceText;
		protected ImageView playIcon;
		protected RelativeLayout progressLayout;
		protected ProgressButton progressButton;

		//Weblink
		protected TextView weblinkLabel;
		protected TextView weblinkUrl;

		/**
		 * Detaching from the previous model keeps a recycled holder from reacting to events of an
		 * annotation it no longer shows; a null argument throws after the old model is detached.
		 */
		public void setAnnotation(AnnotationModel annotation) {
			if (this.annotation != null) {
				this.annotation.deleteObserver(this);
			}
			this.annotation = annotation;
			annotation.addObserver(this);
		}

		@Override
		public void update(Observable observable, Object data) {
			// Every payload is cast to AppEvent, and each name expects its own data type: a
			// duration string, a JSONObject with progress and totalDuration, or an Integer status
			// or percentage.
			AppEvent event = (AppEvent) data;
			final String eventName = event.name;
			Log.i("eventName feeds", eventName);
			// Playback finished: play icon, seek bar back to 0 and disabled, slider reads 00:00
			// against the total sent by resetPlayback.
			if (eventName.equals("stopPlayback")) {
				final String totalDuration=event.data.toString();
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						playIcon.setImageResource(R.drawable.ic_feed_voice_active);
					}
				});
				seekBar.setProgress(0);
				showSliderText(formatDuration(0) + "/" + totalDuration);
				seekBar.setEnabled(false);
			} else if (eventName.equals("playingStatusChanged")) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						playIcon.setImageResource(R.drawable.ic_feed_voice_pause_active);
					}
				});

				JSONObject progressUpdate=(JSONObject)event.data;
				int progress=0;
				String totalDurationText="";
				try {
					progress=(int)progressUpdate.getInt("progress");
					totalDurationText=progressUpdate.getString("totalDuration");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Ticks beyond the max set in bindVoice are dropped. Progress already holds whole
				// seconds, so the ceiling keeps it: 3,000 stays 3,000.
				if(progress<=seekBar.getMax()) {
					seekBar.setProgress(progress);
					String currentPositionString = formatDuration((int) Math.ceil(progress / 1000.0) * 1000);
					showSliderText(currentPositionString + "/" + totalDurationText);
				}
			} else if (eventName.equals("pausePlayback")) {
				// Pause and start only change the icon and whether the seek bar is enabled; the
				// slider text keeps its last value.
				playIcon.setImageResource(R.drawable.ic_feed_voice_active);
				seekBar.setEnabled(false);
			}else if (eventName.equals("startPlayback")) {
				playIcon.setImageResource(R.drawable.ic_feed_voice_pause_active);
				seekBar.setEnabled(true);
			} else if (eventName.equals("downloadStatusChanged")) {
				onDownloadStatusChanged((Integer) event.data);


			} else if (eventName.equals("assetDownloadProgressChanged")) {
				updateDownloadProgress((Integer) event.data);
			}else if (eventName.equals("assetDownloadProgressChanged")) {
				updateDownloadProgress((Integer) event.data);
			}
		}
	}

	/**
	 * Seeks the player to the position picked by the user on the seek bar
	 */
	@Override
	public void onProgressChanged(SeekBar seekbar,int progress, boolean userDriven) {
		// Only user drags seek; the snapped setProgress below reports userDriven false, so it does
		// not re-enter this branch. Dragging to 2,499 seeks to 2,000.
		if (player != null && userDriven==true) {
			Log.d("JSLogs", "onProgressChanged");
			progress = (int) Math.round(progress / 1000.0) * 1000;
			player.seekTo(progress);
			seekbar.setProgress(progress);
		}
	}



	/**
	 * Touch start and stop need no handling, since seeking happens in onProgressChanged.
	 */
	@Override
	public void onStartTrackingTouch(SeekBar seekbar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekbar) {

	}

	/**
	 * Checks if the annotation owner matches the current bookshelf id
	 *
	 * @param annotation
	 * @return true if the owner matches
	 */
	protected boolean isTeacherAnnotation(AnnotationModel annotation) {
		// Same owner test as isHidden; getRole reads its result, and a null owner throws.
		return annotation.getOwner().equals(AppGlobals.currentBookshelfId);
	}

	/**
	 * Loads the cover image of the book scaled to the list item dimensions.
	 */
	protected BitmapDrawable loadCover(String book) {
		// The cover is decoded at the list item's pixel size with a fallback drawable passed to
		// loadBitmap; any exception is swallowed and null returned.
		Drawable image = null;

		try {
			String imagePath = StoragePaths.getInstance()
					.getCoverPath(book);

			int coverWidth = 0;
			int coverHeight = 0;
			Bitmap coverImage = null;

			coverWidth = activity.getResources().getDimensionPixelSize(R.dimen.width_image_listview);
			coverHeight = activity.getResources().getDimensionPixelSize(R.dimen.height_image_listview);

			coverImage = AppUtils.getInstance().loadBitmap(imagePath, activity,
					R.drawable.no_cover, coverWidth, coverHeight);

			image = new BitmapDrawable(activity.getResources(), coverImage);


			return (BitmapDrawable) image;
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Pauses the play back.
	 */
	public void pausePlayer(){
		// Leaves the model alone before a recording has been loaded; unlike pausePlayback it
		// publishes no event, so rows keep their icon, and it always stops the timer.
		if(holder!=null) {
			voiceAnnotation.setPaused(true);

			if (this.player != null) {
				try {
					voiceAnnotation.setRetryCount(this.player.getCurrentPosition());
					this.player.pause();


				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}
		cancelTimer();
	}

	/**
	 * Pauses the play back.
	 */
	public void pausePlayback(){
		// Publishes pausePlayback before touching the player, so rows show paused even when no
		// player exists; the timer stops only if pausing the player succeeds.
		if(voiceAnnotation!=null){
			voiceAnnotation.setPaused(true);
            voiceAnnotation.publishChange("pausePlayback", "");
			if (this.player != null) {
				try {
					voiceAnnotation.setRetryCount(this.player.getCurrentPosition());
					this.player.pause();
					cancelTimer();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}
	}


	/**
	 * Shows the subtitle text <b>TextView</b> as rich formatted text with the user name visible in bold letters and the text like
	 * <i>"Created a note"</i> shown in gray.
	 *
	 * @param name     - of the user who created the item
	 * @param typeName - of the item created.
	 */
	protected Spanned buildCreatedByText(String name, String typeName) {

		String createdByText = activity.getResources().getString(R.string.FEEDS_CREATED_A);

		int grey = activity.getResources().getColor(R.color.dark_grey);
		int greyBlack = activity.getResources().getColor(R.color.black_grey);

		String typeText = getAnnotationLabel(typeName);

		// Only the user name is HTML-escaped; colours go in as the integer values read from
		// resources. The hyperlink case picks the same string getAnnotationLabel would, and an
		// unknown type leaves the label empty.
		return Html.fromHtml("<b><font COLOR=" + greyBlack + ">" + TextUtils.htmlEncode(name) + " " + "</font></b>" +

				"<font COLOR=" + grey + ">" +
				createdByText + " " + (typeName.equals("hyperlink") ?
				activity.getResources().getString(R.string.FEEDS_HYPERLINK)
				: typeText) + "</font>");
	}

	/**
	 * Updates the data of the view
	 *
	 * @param viewHolder
	 * @param row        - the inflated view
	 * @param type       - the annotation type
	 * @param annotation
	 */
	protected void bindView(final AnnotationViewHolder viewHolder, View row, String type, AnnotationModel annotation) {

		// Each branch looks up that type's views in the container and casts the model, so the type
		// string must match the model's class or the cast throws.
		if (type.equals("hyperlink")) {
			viewHolder.chapterTitle = (TextView) row.findViewById(R.id.hyperlink_chapter_title);
			viewHolder.label = (TextView) row
					.findViewById(R.id.hyperlink_label);
			viewHolder.bookTitle = (TextView) row.findViewById(R.id.hyperlink_book_title);
			viewHolder.itemImage = (ImageView) row.findViewById(R.id.item_image);

			LinkAnnotation linkModel = (LinkAnnotation) annotation;
			this.bindHyperlink(viewHolder, linkModel);
		} else if (type.equals("weblink")) {
			viewHolder.weblinkLabel = (TextView) row.findViewById(R.id.weblink_label);
			viewHolder.weblinkUrl = (TextView) row
					.findViewById(R.id.weblink_url);
			UrlAnnotation urlModel = (UrlAnnotation) annotation;
			this.bindWebLink(viewHolder, urlModel);
		} else if (type.equals("note")) {
			NoteAnnotation noteModel = (NoteAnnotation) annotation;
			viewHolder.noteContent = (ExpandableTextView) row.findViewById(R.id.txt_content);
			this.bindNote(viewHolder, noteModel);


		}else if (type.equals("highlight")) {
			HighlightAnnotation highlightModel = (HighlightAnnotation) annotation;
			viewHolder.highlightText = (TextView) row.findViewById(R.id.txt_content);
			this.bindHighlight(viewHolder, highlightModel);
		}else if (type.equals("voice")) {
			AudioAnnotation voiceModel = (AudioAnnotation) annotation;
			viewHolder.seekBar = (SeekBar) row.findViewById(R.id.seekbar_voice_annotation);
			viewHolder.sliderInfo = (TextView) row.findViewById(R.id.sliderInfo);
			viewHolder.voiceText = (TextView) row.findViewById(R.id.voiceAnnotationText);
			viewHolder.downloadIcon = (ImageView) row.findViewById(R.id.img_voice_download);
			viewHolder.playIcon = (ImageView) row.findViewById(R.id.voice_note_play_icon);
			viewHolder.progressLayout = (RelativeLayout) row.findViewById(R.id.progressBarLayout);
			viewHolder.progressButton = (ProgressButton) row.findViewById(R.id.progressBarListView);
			viewHolder.progressLayout.setTag(voiceModel.getId());
			Log.d("JSLogs","populate Voice Annotation");
			// All voice views are assigned before bindVoice, which reads each of them.
			this.bindVoice(viewHolder, voiceModel);

		}

	}

}
