/*
 * Shows a settings popup for font size, annotation visibility and screen orientation, and reports
 * the result to a SettingsCallback. show stores the incoming JSON, fills the popup and finds its
 * views. It loads the values into those views and only then binds listeners, so loading does not
 * count as a user change. Each user change that differs from the current value sets
 * settingsChanged. saveAndClose sends a JSON string to onSettingsSaved only when that flag is set,
 * then calls onSettingsClosed. setCallback must be called before the popup can be cancelled, saved
 * or dismissed.
 */
package com.tordenex.reader.l;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.ascendlearning.navigate2ereader.R;
import com.tordenex.components.AnnotationMenuPopup;
import com.tordenex.main.AppGlobals;

import java.util.Observable;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsDialog extends Observable implements CompoundButton.OnCheckedChangeListener{

	private final Activity activity; 
	private final View rootView; 
	private AnnotationMenuPopup dialog;
	private SeekBar fontSizeSeekBar;
	private Switch showHideSwitch;
	private TextView previewText;
	private ImageButton autoOrientationButton, portraitButton, landscapeButton;
	private Button cancelButton, saveButton;
	private SettingsCallback callback;
	private Boolean settingsChanged = false, showAnnotations;
	private final boolean isTablet;
	private JSONObject settingsJson;
	private Integer orientation;
	private final int minFontSize;
	private final int fontRange;
	private View separator;

	public SettingsDialog(Activity activity, View rootView) {
		this.activity = activity;
		this.dialog = new AnnotationMenuPopup(activity);
		this.rootView = rootView;
		Resources res = this.activity.getResources();
		this.isTablet = res.getBoolean(R.bool.isTablet);
		this.minFontSize = res.getInteger(R.integer.minFontSize);
		// Span of the seek bar. For example, min 12 and max 30 give 18, so progress 0..18 maps to
		// 12..30 sp.
		this.fontRange = res.getInteger(R.integer.maxFontSize) - this.minFontSize;
	}

	private void bindListeners() {
		this.fontSizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Compared with the progress loaded in loadSettings, so a drag that ends where it
				// started flags nothing. Once set, the flag stays set.
				if (fontProgress != fontSizeSeekBar.getProgress()) {
					settingsChanged = true;
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {

				// The preview follows the slider as it moves. For example, progress 4 with a
				// minimum of 12 shows 16 sp.
				int fontSize = progress + minFontSize;
				previewText.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);

			}
		});

		this.showHideSwitch.setOnCheckedChangeListener(this);

		this.autoOrientationButton.setOnClickListener(optionClickListener);

		this.portraitButton.setOnClickListener(optionClickListener);

		this.landscapeButton.setOnClickListener(optionClickListener);
		
		// Cancel and save buttons may be absent from the layout; they are bound together when
		// cancel exists.
		if(cancelButton!=null){
			cancelButton.setOnClickListener(optionClickListener);
		    saveButton.setOnClickListener(optionClickListener);
		}
	}

	View.OnClickListener optionClickListener = new View.OnClickListener() {

		// Kept by this listener across clicks. Only the three orientation buttons change it, so
		// any other click keeps the last value.
		int orientationValue = Configuration.ORIENTATION_PORTRAIT;

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.orientation_auto:
                // -1 stands for automatic, the same value loadSettings and applyOrientation use.
                orientationValue = -1;
				break;
			case R.id.orientation_portrait:
				orientationValue = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
				break;
			case R.id.orientation_landscape:
				orientationValue = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
				break;
				
			case R.id.btn_cancel:
						dialog.dismiss();
						callback.onSettingsClosed();
				break;
				
				case R.id.btn_save:
					saveAndClose();
				break;
					
			default:
				break;

			}

			// Unboxes orientation, which loadSettings sets before show binds this listener.
			if (orientationValue != orientation) {
				settingsChanged = true;
			}

			orientation = orientationValue;

			// On phones the button images stay as they are; only tablets redraw the selection.
			if (isTablet) {
				applyOrientation(orientation);
			}
		}

	};
	
	private void saveAndClose(){
		dialog.dismiss();
		dialog = null;
			
		// Nothing is sent when no change was flagged, but the close callback still runs.
		if(settingsChanged){
			JSONObject sJSObject = buildSettingsJson();
			callback.onSettingsSaved(sJSObject.toString());
		}
		callback.onSettingsClosed();
	}
	
	private void findViews() {

		this.fontSizeSeekBar = (SeekBar) dialog
				.findViewInContent(R.id.fontSizeSeekBar);
		this.showHideSwitch = (Switch) dialog
				.findViewInContent(R.id.showHideAnnotations);
		this.autoOrientationButton = (ImageButton) dialog
				.findViewInContent(R.id.orientation_auto);
		this.portraitButton = (ImageButton) dialog
				.findViewInContent(R.id.orientation_portrait);
		this.landscapeButton = (ImageButton) dialog
				.findViewInContent(R.id.orientation_landscape);
		ImageView smallFont = (ImageView) dialog
				.findViewInContent(R.id.smallFont);
		ImageView largeFont = (ImageView) dialog
				.findViewInContent(R.id.largeFont);
		cancelButton = (Button) dialog.findViewInContent(R.id.btn_cancel);
		saveButton = (Button) dialog.findViewInContent(R.id.btn_save);
		this.previewText = (TextView) this.dialog
				.findViewInContent(R.id.txtPreview);
		LinearLayout linearLayoutPreview = (LinearLayout) dialog.findViewInContent(R.id.linearLayoutPreview);
		LinearLayout progressBar = (LinearLayout) dialog.findViewInContent(R.id.progressBar);
		LinearLayout orientationLayout = (LinearLayout) dialog.findViewInContent(R.id.orientationLayout);
		separator = (View) dialog.findViewInContent(R.id.sepratorAnnotation);
		
		// Fixed-layout books hide the font preview, the slider and the separator, leaving the
		// annotation and orientation controls.
		if (AppGlobals.isFixedLayout) {
			linearLayoutPreview.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
			separator.setVisibility(View.GONE);
		}

		// Phones whose resources allow portrait only hide the orientation row.
		if (!isTablet) {
			if (activity.getResources().getBoolean(R.bool.Orientation_Portraitonly)) {
				orientationLayout.setVisibility(View.GONE);
			}
		}
	    
		// Called last so every widget it fills has already been found.
		this.loadSettings();

	}

	private void applyOrientation(Integer orientationSetting) {
		// The local shadows the field. The field is written back only for the portrait and
		// landscape cases.
		int orientation = orientationSetting;
		switch (orientation) {
		case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
			autoOrientationButton
					.setBackgroundResource(R.drawable.ic_auto_not_active);
			portraitButton
					.setBackgroundResource(R.drawable.ic_settings_portrait_active);
			landscapeButton
					.setBackgroundResource(R.drawable.ic_settings_landscape_inactive);
			this.orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
			break;
		case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
			autoOrientationButton
					.setBackgroundResource(R.drawable.ic_auto_not_active);
			portraitButton
					.setBackgroundResource(R.drawable.ic_settings_portrait_inactive);
			landscapeButton
					.setBackgroundResource(R.drawable.ic_settings_landscape_active);
			this.orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
			break;

		// Automatic leaves the field unchanged. Any other value matches no case and changes
		// nothing.
		case -1:
			autoOrientationButton
					.setBackgroundResource(R.drawable.ic_auto_active);
			portraitButton
					.setBackgroundResource(R.drawable.ic_settings_portrait_inactive);
			landscapeButton
					.setBackgroundResource(R.drawable.ic_settings_landscape_inactive);
		}
	}

	/**
	 * Seek bar position as loaded; onStopTrackingTouch compares the final drag position against
	 * it.
	 */
	Integer fontProgress = 0;
	
	private void loadSettings() {

		// The maximum is set before the progress so the loaded value is not clamped to an older
		// range.
		fontSizeSeekBar.setMax(fontRange);
		Integer fontSize = minFontSize;
		this.showAnnotations = true;
		// Defaults used when no JSON is given or a key cannot be read.
		this.orientation = -1;
		// Keys are read in order, and a missing or unreadable key throws. So the keys after it
		// keep their defaults. For example, JSON holding only fontSize 18 keeps showAnnotations
		// true and orientation -1.
		try {
			if (this.settingsJson != null) {
				fontSize = this.settingsJson.getInt("fontSize");
				this.showAnnotations = this.settingsJson.getBoolean("showAnnotations");
				this.orientation = this.settingsJson.getInt("orientation");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		previewText.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
		// Baseline for change detection. For example, fontSize 18 with a minimum of 12 gives 6.
		fontProgress=fontSize - minFontSize;
		fontSizeSeekBar.setProgress(fontProgress);

		if (isTablet) {
			this.applyOrientation(this.orientation);
		}
		// Runs before the switch listener is bound, so it flags no change.
		this.setShowAnnotations(this.showAnnotations);

	}

	private void showView(int y) {
		// Tablets place the popup at offset y; phones anchor it to the bottom.
		if (isTablet) {
			dialog.showAt(rootView, 0, y);
		} else {
			dialog.showAtBottom(rootView, 0, y);
		}
	}

	public void setCallback(SettingsCallback callback) {
		this.callback = callback;
	}

	public void dismiss() {
		dialog.dismiss();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Flags only a real change from the current value.
		if (isChecked != this.showAnnotations) {
			settingsChanged = true;
		}
		this.showAnnotations = isChecked;
	}

	public void show(JSONObject settings, int y) {
		this.settingsJson = settings;
		dialog.setContentViewId(R.layout.dialog_settings);
		this.findViews();
		this.showView(y);
		// On tablets any dismissal saves; on phones it closes without saving.
		dialog.setDismissListener(new AnnotationMenuPopup.DismissListener() {
			
			@Override
			public void onDismiss() {
				if (isTablet) {
					saveAndClose();
				} else {
					dialog.dismiss();
					callback.onSettingsClosed();
				}
			}
		});
		// Bound after loading so the initial values set above do not fire the listeners.
		this.bindListeners();

	}

	protected JSONObject buildSettingsJson() {
		JSONObject settingsJson = new JSONObject();
		// Font size is the slider position plus the minimum. The other two values come from fields
		// the listeners keep current.
		Integer fontSize = Integer.valueOf(fontSizeSeekBar.getProgress())
				+ minFontSize;
		try {
			settingsJson.put("fontSize", fontSize);
			settingsJson.put("showAnnotations", this.showAnnotations);
			settingsJson.put("orientation", this.orientation);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return settingsJson;
	}

	public void setShowAnnotations(Boolean booleanValue) {
		// After bindListeners has run, this also fires onCheckedChanged.
		this.showHideSwitch.setChecked(booleanValue);
	}

}
