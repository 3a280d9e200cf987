/*
 * Records, plays and saves a voice-note annotation: a label plus one audio file per annotation id
 * in the open book's recordings folder. A new take goes to a fixed temporary file held in
 * pendingRecording, and saving renames it to the annotation's file. In edit mode the file takes
 * the current id; a new note gets a fresh random id, which is kept in createdId until onReload
 * moves the file to the id that comes back. One Handler and timerTask update the time text for
 * both recording and playback; startRecording stops playback first, onPause ends both, and
 * onDestroy deletes an unsaved take when the activity is finishing.
 */
package com.tordenex.reader.annotation;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.download2.AppConstants;
import app.download2.PermissionRequester;
import app.download2.StoragePaths;

import com.ascendlearning.navigate2ereader.R;
import com.taldatra.util.AppUtils;
import com.tordenex.main.AppGlobals;
import com.tordenex.reader.annotation.feeds.AnnotationModel;
import com.tordenex.reader.annotation.feeds.AudioAnnotation;

import java.io.File;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Voice note: records a label and a recording (MediaRecorder, MPEG-4/AAC) and plays it back.
 * The recording of annotation X lives at <book directory>/recordings/X.mp4, where the feeds
 * player and the uploader look for it. A new recording is made under a temporary name in the
 * same folder and renamed on save.
 */
public class VoiceAnnotationActivity extends AnnotationActivity {

	/**
	 * Request code matched in onRequestPermissionsResult.
	 */
	private static final int RECORD_PERMISSION_REQUEST = 22;

	private EditText labelEdit;
	private TextView labelView;
	private Button playButton;
	private Button downloadButton;
	private TextView timeView;
	private Button recordButton;
	private Button playEditButton;
	private TextView timeEditView;

	private String savedLabel = "";
	/**
	 * audioId, length in seconds and size in bytes mirror annotationJson and are written back into
	 * every result.
	 */
	private String audioId = "";
	private int length = 0;
	private int size = 0;

	/**
	 * recorder is non-null only while recording; player is non-null while a playback is loaded,
	 * playing or paused, and activePlayButton is the button that started it.
	 */
	private MediaRecorder recorder;
	private MediaPlayer player;
	private Button activePlayButton;
	/**
	 * The temporary file of a take not yet saved, or null when there is none.
	 */
	private File pendingRecording;
	/** Id under which the last created recording was stored, until the saved annotation's id is known. */
	private String createdId;
	/**
	 * Wall-clock start of the recording, used for the running timer and the final length.
	 */
	private long recordStart;
	private final Handler handler = new Handler();

	private final Runnable timerTask = new Runnable() {
		@Override
		public void run() {
			// The task reposts itself every 500 ms only while recording or playing, so pausing
			// ends the loop and togglePlayback posts it again on resume.
			if (recorder != null) {
				timeEditView.setText(formatTime((int) (System.currentTimeMillis() - recordStart)));
				handler.postDelayed(this, 500);
			} else if (player != null && player.isPlaying()) {
				// The preview play button shows its time in timeView, the edit page's button in
				// timeEditView.
				TextView view = activePlayButton == playButton ? timeView : timeEditView;
				view.setText(formatTime(player.getCurrentPosition()) + " / "
						+ formatTime(player.getDuration()));
				handler.postDelayed(this, 500);
			}
		}
	};

	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			if (id == R.id.btn_voice_record) {
				toggleRecording();
			} else if (id == R.id.btn_voice_play || id == R.id.btn_voice_play_edt) {
				togglePlayback((Button) v);
			} else if (id == R.id.btn_voice_download) {
				startDownload();
			}
		}
	};

	private void bindViews2() {
		labelEdit = (EditText) findViewById(R.id.edt_voice_label);
		labelView = (TextView) findViewById(R.id.txtLabel);
		playButton = (Button) findViewById(R.id.btn_voice_play);
		downloadButton = (Button) findViewById(R.id.btn_voice_download);
		timeView = (TextView) findViewById(R.id.txt_voice_time);
		recordButton = (Button) findViewById(R.id.btn_voice_record);
		playEditButton = (Button) findViewById(R.id.btn_voice_play_edt);
		timeEditView = (TextView) findViewById(R.id.txt_voice_time_edt);

		loadVoiceFromJson();
		labelEdit.addTextChangedListener(saveStateWatcher);
		playButton.setOnClickListener(clickListener);
		downloadButton.setOnClickListener(clickListener);
		recordButton.setOnClickListener(clickListener);
		playEditButton.setOnClickListener(clickListener);
		setupView();
	}

	private void loadVoiceFromJson() {
		if (annotationJson != null) {
			savedLabel = annotationJson.optString("label", "");
			audioId = annotationJson.optString("audioId", "");
			length = annotationJson.optInt("length", 0);
			size = annotationJson.optInt("size", 0);
			labelEdit.setText(savedLabel);
			labelEdit.setSelection(savedLabel.length());
			labelView.setText(savedLabel);
		}
		updatePlaybackViews();
	}

	/**
	 * Built from the open book's directory, so a recording always belongs to the book open now.
	 */
	private File getRecordingFile(String annotationId) {
		return new File(StoragePaths.getInstance().getBookDirectory(AppGlobals.openBookId)
				+ "/recordings/" + annotationId + AppConstants.mp4Extension);
	}

	private File getSavedRecording() {
		String annotationId = getAnnotationId();
		// An annotation without an id has no saved recording.
		if (annotationId.equals("")) {
			return null;
		}
		File file = getRecordingFile(annotationId);
		return file.exists() ? file : null;
	}

	/**
	 * The saved recording plays when it is on the device; otherwise the preview offers its
	 * download.
	 */
	private void updatePlaybackViews() {
		boolean available = getSavedRecording() != null;
		playButton.setVisibility(available ? View.VISIBLE : View.GONE);
		// The download button shows only for a saved annotation whose file is missing on the
		// device.
		downloadButton.setVisibility(available || getAnnotationId().equals("") ? View.GONE
				: View.VISIBLE);
		playEditButton.setEnabled(available || pendingRecording != null);
		// A length of 0 gives a blank time; 75 gives formatTime(75000), i.e. "01:15".
		String duration = length > 0 ? formatTime(length * 1000) : "";
		timeView.setText(duration);
		// While recording, the timer owns timeEditView.
		if (recorder == null) {
			timeEditView.setText(duration);
		}
	}

	private String formatTime(int milliseconds) {
		// Rounds to the nearest second: 59,600 ms becomes 60 and shows "01:00", 1,499 ms becomes 1
		// and shows "00:01".
		int seconds = Math.round(milliseconds / 1000f);
		return String.format(Locale.getDefault(), "%02d:%02d", seconds / 60, seconds % 60);
	}

	private void toggleRecording() {
		if (recorder != null) {
			stopRecording();
			return;
		}
		// Without the permission it asks for it and returns; onRequestPermissionsResult starts
		// recording once the permission is granted.
		PermissionRequester permission = new PermissionRequester(this,
				new String[] { Manifest.permission.RECORD_AUDIO }, RECORD_PERMISSION_REQUEST,
				getString(R.string.ANNOTATION_VOICE_PERMISSION_MSG));
		if (!permission.isPermissionGranted()) {
			permission.requestPermissionWithRationale();
			return;
		}
		startRecording();
	}

	private void startRecording() {
		stopPlayback();
		// Recorded beside the saved recordings, so that saving only renames the file.
		File file = getRecordingFile("voice_recording_temp");
		file.getParentFile().mkdirs();
		try {
			recorder = new MediaRecorder();
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			recorder.setOutputFile(file.getAbsolutePath());
			recorder.prepare();
			recorder.start();
		} catch (Exception e) {
			e.printStackTrace();
			releaseRecorder();
			AppUtils.showToast(this, getString(R.string.ANNOTATION_VOICE_RECORD_FAILED),
					Toast.LENGTH_SHORT);
			return;
		}
		// Set only after the recorder has started, so a failed start leaves pendingRecording as it
		// was.
		pendingRecording = file;
		recordStart = System.currentTimeMillis();
		recordButton.setText(R.string.ANNOTATION_VOICE_STOP);
		playEditButton.setEnabled(false);
		// Saving stays off while recording; updateSaveState also requires recorder to be null.
		disableView(saveButton);
		handler.post(timerTask);
	}

	private void stopRecording() {
		boolean recorded = true;
		try {
			recorder.stop();
		} catch (RuntimeException e) {
			// stop() throws when nothing was recorded
			e.printStackTrace();
			recorded = false;
		}
		releaseRecorder();
		recordButton.setText(R.string.ANNOTATION_VOICE_RECORD);
		if (recorded) {
			// Length comes from wall-clock time rounded to seconds (4,600 ms gives 5) and size
			// from the file's byte count.
			length = Math.round((System.currentTimeMillis() - recordStart) / 1000f);
			size = (int) pendingRecording.length();
		} else {
			// Every take shares one path, so deleting this file leaves no earlier take behind
			// either.
			pendingRecording.delete();
			pendingRecording = null;
		}
		updatePlaybackViews();
		updateSaveState();
	}

	private void releaseRecorder() {
		if (recorder != null) {
			recorder.release();
			recorder = null;
		}
		// Stops the timer, whether it was showing recording or playback time.
		handler.removeCallbacks(timerTask);
	}

	/**
	 * The edit page plays the new recording when there is one, the preview the saved recording.
	 */
	private void togglePlayback(Button button) {
		// Pressing the button of the loaded player again pauses or resumes it; any other case
		// loads a new player.
		if (player != null && activePlayButton == button) {
			if (player.isPlaying()) {
				player.pause();
				button.setText(R.string.ANNOTATION_VOICE_PLAY);
			} else {
				player.start();
				button.setText(R.string.ANNOTATION_VOICE_PAUSE);
				handler.post(timerTask);
			}
			return;
		}
		stopPlayback();
		// The preview button always plays the saved recording; the edit page's button prefers the
		// new take.
		File file = (button == playEditButton && pendingRecording != null) ? pendingRecording
				: getSavedRecording();
		if (file == null) {
			AppUtils.showToast(this, getString(R.string.ANNOTATION_VOICE_NOT_DOWNLOADED),
					Toast.LENGTH_SHORT);
			return;
		}
		try {
			player = new MediaPlayer();
			player.setDataSource(file.getAbsolutePath());
			player.setLooping(false);
			player.prepare();
			// When playback ends, the player is released and the button and time views are reset.
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mediaPlayer) {
					stopPlayback();
				}
			});
			player.start();
			activePlayButton = button;
			button.setText(R.string.ANNOTATION_VOICE_PAUSE);
			handler.post(timerTask);
		} catch (Exception e) {
			e.printStackTrace();
			// A failure in setup releases the half-built player.
			stopPlayback();
		}
	}

	private void stopPlayback() {
		if (player != null) {
			player.release();
			player = null;
		}
		if (activePlayButton != null) {
			activePlayButton.setText(R.string.ANNOTATION_VOICE_PLAY);
			activePlayButton = null;
		}
		handler.removeCallbacks(timerTask);
		// updatePlaybackViews puts the saved duration back into the time views.
		updatePlaybackViews();
	}

	/**
	 * As the feeds screens do: AnnotationMediator.startRecordingDownload(request) queues the download
	 * of the recording (AnnotationsMediator hands it to the download proxy after its network
	 * check).
	 */
	private void startDownload() {
		String annotationId = getAnnotationId();
		if (annotationId.equals("")) {
			return;
		}
		// The JSON's URL is the fallback and is replaced when the mediator holds an
		// AudioAnnotation for this id.
		String downloadUrl = annotationJson.optString("downloadUrl", "");
		AnnotationModel annotation = mediator.getAnnotation(annotationId);
		if (annotation instanceof AudioAnnotation) {
			downloadUrl = ((AudioAnnotation) annotation).getDownloadUrl();
		}
		mediator.startRecordingDownload(buildDownloadRequest(savedLabel, downloadUrl, "", "voice"));
	}

	private boolean moveRecording(String annotationId) {
		File target = getRecordingFile(annotationId);
		target.getParentFile().mkdirs();
		// An existing file is deleted first so that the rename replaces the older recording.
		if (target.exists()) {
			target.delete();
		}
		boolean moved = pendingRecording.renameTo(target);
		if (moved) {
			// On failure pendingRecording is kept, so the take can still be saved later.
			pendingRecording = null;
		}
		return moved;
	}

	private void discardRecording() {
		if (pendingRecording != null) {
			pendingRecording.delete();
			pendingRecording = null;
		}
	}

	private String buildResultJson(String annotationId) {
		JSONObject result = new JSONObject();
		try {
			result.put("label", labelEdit.getText().toString().trim());
			result.put("groups", groups);
			result.put("type", "voice");
			result.put("audioId", audioId);
			result.put("length", length);
			result.put("size", size);
			// The id is left out when it is empty.
			if (!annotationId.equals("")) {
				result.put("id", annotationId);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result.toString();
	}

	@Override
	public void updateSaveState() {
		String label = labelEdit.getText().toString().trim();
		boolean hasRecording = pendingRecording != null || getSavedRecording() != null;
		// Needs no recording in progress, a non-empty label, a take or a saved file on the device,
		// and a change.
		setSaveEnabled(recorder == null && !label.equals("") && hasRecording
				&& changedSinceSave(label));
	}

	private boolean changedSinceSave(String label) {
		// A pending take always counts as a change.
		return !label.equals(savedLabel) || pendingRecording != null || dirty;
	}

	@Override
	protected void onReload(String data) {
		super.load(data);
		// The created annotation's recording was stored under the id sent with it; the
		// annotation may have come back under another id.
		String annotationId = getAnnotationId();
		// E.g. a file stored as "abc.mp4" for a note that came back as "xyz" is renamed to
		// "xyz.mp4", unless that file already exists; createdId is cleared on every reload, so
		// only the first reload after creation does this.
		if (createdId != null && !annotationId.equals("") && !annotationId.equals(createdId)) {
			File created = getRecordingFile(createdId);
			File target = getRecordingFile(annotationId);
			if (created.exists() && !target.exists()) {
				created.renameTo(target);
			}
		}
		createdId = null;
		loadVoiceFromJson();
	}

	@Override
	public void load(String data) {
		reloadOnUiThread(data);
	}

	@Override
	public void onSaveClicked() {
		// Saving is ignored while a recording is running.
		if (recorder != null) {
			return;
		}
		stopPlayback();
		if (mode.equals("edit")) {
			String annotationId = getAnnotationId();
			// Without a new take only the label is saved, and audioId stays the same.
			if (pendingRecording != null) {
				// A new recording gets a new audio id, so that it is uploaded again.
				audioId = UUID.randomUUID().toString().replace("-", "");
				if (!moveRecording(annotationId)) {
					AppUtils.showToast(this, getString(R.string.ANNOTATION_VOICE_RECORD_FAILED),
							Toast.LENGTH_SHORT);
					return;
				}
			}
			String result = buildResultJson(annotationId);
			try {
				updateAnnotation("voice", new JSONObject(result));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Mirroring into annotationJson makes these values the saved state for
			// changedSinceSave and later reloads; pendingRecording is already null after the move.
			savedLabel = labelEdit.getText().toString().trim();
			try {
				annotationJson.put("label", savedLabel);
				annotationJson.put("audioId", audioId);
				annotationJson.put("length", length);
				annotationJson.put("size", size);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			labelView.setText(savedLabel);
			hideKeyboard();
			enterPreviewMode();
		} else {
			// The recording is named by the annotation id, so a new voice note carries its id.
			String annotationId = UUID.randomUUID().toString().replace("-", "");
			audioId = annotationId;
			// The file is moved before the result is returned, so a failed move keeps the activity
			// open with the take intact.
			if (!moveRecording(annotationId)) {
				AppUtils.showToast(this, getString(R.string.ANNOTATION_VOICE_RECORD_FAILED),
						Toast.LENGTH_SHORT);
				return;
			}
			// Remembered so that onReload can move the file if the note comes back under another
			// id.
			createdId = annotationId;
			returnSaved(buildResultJson(annotationId));
		}
	}

	@Override
	public void onSaveRequested() {
		super.onSaveRequested();
		String label = labelEdit.getText().toString().trim();
		// Arguments: whether anything was entered, and whether it differs from the saved note;
		// when the call returns true, the label is reset.
		if (closeOrConfirmDiscard(!label.equals("") || pendingRecording != null,
				changedSinceSave(label))) {
			labelEdit.setText(savedLabel);
		}
	}

	@Override
	public void cancelAndFinish() {
		// Playback is stopped and the recorder finished first, so the take's file is closed before
		// it is deleted.
		stopPlayback();
		if (recorder != null) {
			stopRecording();
		}
		discardRecording();
		super.cancelAndFinish();
	}

	@Override
	public void onDiscardComplete() {
		// Deletes the take and restores length and size from annotationJson, so the views show the
		// saved duration again.
		discardRecording();
		labelEdit.setText(savedLabel);
		labelEdit.setSelection(savedLabel.length());
		length = annotationJson != null ? annotationJson.optInt("length", 0) : 0;
		size = annotationJson != null ? annotationJson.optInt("size", 0) : 0;
		updatePlaybackViews();
	}

	@Override
	public void enterReadOnlyMode() {
		super.enterReadOnlyMode();
		labelEdit.setEnabled(false);
		recordButton.setEnabled(false);
	}

	@Override
	public void enterPreviewMode() {
		// Playback stops on every switch of page.
		stopPlayback();
		super.enterPreviewMode();
	}

	@Override
	public void enterEditMode() {
		stopPlayback();
		super.enterEditMode();
	}

	@Override
	protected void onModeChanged(String newMode) {
		setModeTitle(newMode, R.string.ANNOTATION_VOICE_EDIT, R.string.ANNOTATION_VOICE_TITLE);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == RECORD_PERMISSION_REQUEST) {
			// An empty grantResults is treated as a denial.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startRecording();
			} else {
				AppUtils.showToast(this, getString(R.string.ANNOTATION_VOICE_PERMISSION_MSG),
						Toast.LENGTH_SHORT);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the foreground ends the recording and keeps the take as pending.
		if (recorder != null) {
			stopRecording();
		}
		stopPlayback();
	}

	@Override
	protected void onDestroy() {
		handler.removeCallbacks(timerTask);
		// Releases the recorder without stop(), which does not finish the take.
		releaseRecorder();
		if (player != null) {
			player.release();
			player = null;
		}
		// A recording that was not saved is not kept.
		if (isFinishing()) {
			// When the activity is not finishing, the pending file is left in place.
			discardRecording();
		}
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setAnnotationContent(R.layout.annotation_voice);
		super.onCreate(savedInstanceState);
		showEditPageForMode();
		bindViews2();
	}
}
