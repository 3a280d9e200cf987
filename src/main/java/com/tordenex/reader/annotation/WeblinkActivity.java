package com.tordenex.reader.annotation;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.ascendlearning.navigate2ereader.R;
import com.taldatra.customviews.CustomLayoutKeyboardListener;
import com.taldatra.util.AppUtils;
import com.taldatra.util.NetworkUtil;
import com.tordenex.webview.WebviewActivity;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class WeblinkActivity extends AnnotationActivity {
	private EditText urlEdit;
	private EditText labelEdit;
	private ImageView previewUrlImage;
	private ImageView editUrlImage;
	private FrameLayout previewLayout;
	/**
	 * previewProgress belongs to the preview page and editProgress to the edit page; each spinner
	 * is shown while a page peek is pending.
	 */
	private ProgressBar previewProgress, editProgress;
	CustomLayoutKeyboardListener keyboardListener;
	private ImageView previewLinkButton, editLinkButton;
	private RelativeLayout editButtonsLayout;
	private ScrollView editScrollView;
	private FrameLayout editLayout;
	private TextView previewUrlText;
	private TextView previewLabelText;

	/**
	 * The last bitmap received, kept so a configuration change can redraw it; null means none has
	 * arrived.
	 */
	private Bitmap previewBitmap = null;

	/**
	 * requestWindowFeature must be called before any content is set, which is why onCreate calls
	 * this before super.onCreate.
	 */
	private void initContent() {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.annotation_weblink);
	}

	private Boolean isValidUrl(String url) {
		Boolean bIsHttp = Pattern.matches("^(https?|http)://.*", url);
		String strPageURL = url;
		if (!bIsHttp) {
			strPageURL = "http://" + strPageURL;
		}
		String urlPattern = "^http(s{0,1})://[a-zA-Z0-9_/\\-\\.]+\\.([A-Za-z/]{2,5})[a-zA-Z0-9_/\\&\\?\\=\\-\\.\\~\\%]*";
		boolean flag = strPageURL.matches(urlPattern);
		return flag;
	}

	/**
	 * Create and edit advance the flipper one child to the edit page; the other modes stay on the
	 * first child.
	 */
	private void initViews() {
		findViews();
		if (mode.equals("create") || mode.equals("edit")) {
			viewFlipper.showNext();
		}

		previewLinkButton.setOnClickListener(clickListener);
		editLinkButton.setOnClickListener(clickListener);
		previewUrlText.setOnClickListener(clickListener);

		// Also applies the layout at startup, not only on configuration changes.
		applyScreenLayout(getResources().getConfiguration());
	}

	/**
	 * Both text fields re-run updateSaveState on every change. A non-blank trimmed URL is fetched
	 * when the URL field loses focus or when Enter is released.
	 */
	private void setupListeners() {
		this.urlEdit.addTextChangedListener(this.textWatcher);
		this.labelEdit.addTextChangedListener(this.textWatcher);
		this.urlEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					String url = urlEdit.getText().toString().trim();
					if (!url.equals("")) {
						showLink(url);
					}
				}
			}
		});
		this.urlEdit.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent keyEvent) {
				if (66 == keyCode) {
					if (KeyEvent.ACTION_UP == keyEvent.getAction()) {
						// act when the Enter key is released
						String url = urlEdit.getText().toString().trim();
						if (!url.equals("")) {
							showLink(url);
						}
						// Only the release is consumed; the key press returns false and passes
						// through.
						return true;
					}
				}
				return false;
			}
		});
	}

	TextWatcher textWatcher = new TextWatcher() {
		public void afterTextChanged(Editable s) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			updateSaveState();
		}
	};

	/**
	 * Shared by the preview button, the edit button and the preview URL text, so each of them
	 * opens the link.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View v) {
			openLinkIfOnline();
		}
	};

	/**
	 * Last values treated as saved; updateSaveState compares the edit fields against them to
	 * decide whether anything changed.
	 */
	private String savedUrl = "";
	private String savedLabel = "";

	private void openWebview() {
		String strSpineUrl;
		if (mode.equals("create") || mode.equals("edit")) {
			strSpineUrl = urlEdit.getText().toString();
		} else {
			strSpineUrl = this.savedUrl;
		}

		Intent intActWeb = new Intent(WeblinkActivity.this,
				WebviewActivity.class);

		String strTemp = strSpineUrl;
		boolean isIndexOfHttp = strTemp.indexOf("http://") >= 0;
		boolean isIndexOfHttpS = strTemp.indexOf("https://") >= 0;
		if (!isIndexOfHttp && !isIndexOfHttpS) {
			strTemp = "http://" + strTemp;
		}

		strSpineUrl = strTemp;
		intActWeb.putExtra("isEnrichmentSecured", false);
		intActWeb.putExtra("url", strSpineUrl);
		startActivity(intActWeb);

	}

	/**
	 * Fills the edit fields with the cursor at the end of the label. Only savedLabel is refreshed
	 * here; savedUrl is left as it was.
	 */
	private void loadFieldsFromJson() {
		if (annotationJson != null) {
			try {
				savedLabel = annotationJson.getString("label");
				urlEdit.setText(annotationJson.getString("url"));
				labelEdit.setText(savedLabel);
				labelEdit.setSelection(savedLabel.length());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Keys that are absent leave the previous preview texts and savedUrl in place.
	 */
	private void loadTextsFromJson() {
		if (annotationJson != null) {
			try {
				String url = null;
				String label = null;
				if (annotationJson.has("url")) {
					url = annotationJson.getString("url");
					previewUrlText.setText(url);
				}

				if (annotationJson.has("label")) {
					label = annotationJson.getString("label");
					previewLabelText.setText(label);
				}

				if (annotationJson != null && annotationJson.has("url")) {
					savedUrl = annotationJson.getString("url");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Listeners are attached last, after setupView and after the preview texts are loaded. The
	 * edit-page views are bound separately in bindEditViews.
	 */
	private void findViews() {
		this.urlEdit = (EditText) findViewById(R.id.edt_weblinkURL);
		this.labelEdit = (EditText) findViewById(R.id.edt_weblink);
		this.previewUrlImage = (ImageView) findViewById(R.id.imgLinkURL);
		this.previewLayout = (FrameLayout) findViewById(R.id.imgLayout);
		this.keyboardListener = (CustomLayoutKeyboardListener) findViewById(R.id.weblink_view);
		this.previewProgress = (ProgressBar) findViewById(R.id.prgrss);
		this.previewLinkButton = (ImageView) findViewById(R.id.btnLink);

		setupView();
		loadTextsFromJson();

		setupListeners();
	}

	private void saveFieldsToJson() {
		String url = this.urlEdit.getText().toString();
		Boolean bIsHttp = Pattern.matches("^(https?|http)://.*", url);
		String strImgURL = url;
		if (!bIsHttp) {
			strImgURL = "http://" + strImgURL;
		}

		url = strImgURL;

		try {
			annotationJson.put("url", url);
			String label = this.labelEdit.getText().toString();
			annotationJson.put("label", label);
			annotationJson.put("groups", groups);
			if (annotationJson != null && annotationJson.has("id")) {
				annotationJson.put("id", annotationJson.getString("id"));
				annotationJson.put("type", annotationJson.getString("type"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds a new object with type fixed to "weblink". The id is copied only when the loaded
	 * annotation has one, so a create produces no id.
	 */
	private String buildJson() {
		JSONObject json = new JSONObject();

		String url = this.urlEdit.getText().toString();
		Boolean bIsHttp = Pattern.matches("^(https?|http)://.*", url);
		String strImgURL = url;
		if (!bIsHttp) {
			strImgURL = "http://" + strImgURL;
		}

		url = strImgURL;

		try {
			json.put("url", url);
			json.put("label", labelEdit.getText().toString());
			json.put("groups", groups);
			json.put("type", "weblink");
			if (annotationJson != null && annotationJson.has("id")) {
				json.put("id", annotationJson.getString("id"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return json.toString();
	}

	private void openLinkIfOnline() {
		int connection = NetworkUtil.getNetworkType(WeblinkActivity.this);
		// Network types below 1 are treated as offline, so a toast is shown instead of opening the
		// page.
		if (connection < 1) {
			AppUtils.showToast(
					this,
					getString(R.string.COMMON_INTERNET_NOT_AVAILABLE),
					Toast.LENGTH_SHORT);
		} else {
			openWebview();
		}
	}

	/**
	 * FIT_XY stretches the bitmap to its bounds. On a phone in landscape the image gets a fixed
	 * width of 700 pixels (layout params are in pixels); otherwise it fills the container.
	 */
	private void showBitmap(FrameLayout container, ImageView imgView,
			Bitmap bitmap) {
		container.setBackground(getResources().getDrawable(
				R.drawable.textview_border));

		imgView.setImageBitmap(bitmap);
		imgView.setScaleType(ScaleType.FIT_XY);

		LayoutParams params;
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
				&& !AppUtils.isTablet(WeblinkActivity.this)) {
			int nLinkScreenPadding = 700;
			params = new FrameLayout.LayoutParams(nLinkScreenPadding,
					LayoutParams.MATCH_PARENT);
		} else {
			params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);
		}
		params.gravity = android.view.Gravity.CENTER;
		imgView.setLayoutParams(params);

		hideKeyboard();
	}

	/**
	 * The placeholder is centered at its own size rather than stretched like a fetched bitmap.
	 */
	private void showPlaceholder(FrameLayout container, ImageView imgView) {
		container.setBackground(getResources().getDrawable(
				R.drawable.weblink_errorpage_baground));
		imgView.setImageBitmap(BitmapFactory.decodeResource(getResources(),
				R.drawable.weblink_placeholder));
		LayoutParams params = new FrameLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.gravity = android.view.Gravity.CENTER;
		imgView.setLayoutParams(params);
	}

	/**
	 * Both branches reduce to smallestScreenWidthDp below 600. For example 360 redraws the
	 * preview, while 600 or 720 do not, and an undefined orientation does nothing.
	 */
	private void applyScreenLayout(Configuration newConfig) {
		int smallestScreenWidth = newConfig.smallestScreenWidthDp;
		int nOrientation = newConfig.orientation;
		if (nOrientation == Configuration.ORIENTATION_LANDSCAPE) {
			if ((smallestScreenWidth != 600)
					&& (smallestScreenWidth < 600))  {
				updatePreviewImage();
			} 
		} else if (nOrientation == Configuration.ORIENTATION_PORTRAIT) {
			if ((smallestScreenWidth != 600)
					&& (smallestScreenWidth < 600)) {
				updatePreviewImage();
			}
		}
	}

	/**
	 * Does nothing until setPreviewBitmap has stored a bitmap; the target container depends on the
	 * mode.
	 */
	private void updatePreviewImage() {
		if (previewBitmap != null) {
			if (mode.equals("create") || mode.equals("edit")) {
				if (this.editLayout != null) {
					this.editLayout.setVisibility(View.VISIBLE);
					showBitmap(this.editLayout, editUrlImage, previewBitmap);
				}
			} else if (mode.equals("preview") || mode.equals("readOnly")) {
				if (this.previewLayout != null) {
					this.previewLayout.setVisibility(View.VISIBLE);
					showBitmap(this.previewLayout, this.previewUrlImage, previewBitmap);
				}
			}
		}
	}

	private void commitEdits() {
		saveFieldsToJson();
		loadTextsFromJson();
		savedUrl = urlEdit.getText().toString().trim();
	}

	/**
	 * Spinner and button changes depend on the mode, but the page peek is requested in every mode,
	 * even when the matching container is null.
	 */
	public void showLink(String urlLink) {
		if (mode.equals("create") || mode.equals("edit")) {
			if (this.editLayout != null) {
				this.editLayout.setVisibility(View.VISIBLE);
				if (this.editProgress.getVisibility() == View.GONE) {
					this.editProgress.setVisibility(View.VISIBLE);
				}
				hideLinkButtons();
				hideKeyboard();
			}
		} else if (mode.equals("preview") || mode.equals("readOnly")) {
			if (this.previewLayout != null) {
				this.previewLayout.setVisibility(View.VISIBLE);
				if (this.previewProgress.getVisibility() == View.GONE) {
					this.previewProgress.setVisibility(View.VISIBLE);
				}
				hideLinkButtons();
			}
		}

		this.mediator.fetchPagePeek(urlLink);
	}

	/**
	 * INVISIBLE keeps the buttons' space in the layout; showLinkButtons restores only buttons in
	 * this state, not GONE ones.
	 */
	public void hideLinkButtons() {
		if (this.previewLinkButton.getVisibility() == View.VISIBLE) {
			this.previewLinkButton.setVisibility(View.INVISIBLE);
		}
		if (this.editLinkButton.getVisibility() == View.VISIBLE) {
			this.editLinkButton.setVisibility(View.INVISIBLE);
		}
	}

	public void showLinkButtons() {

		if (this.previewLinkButton.getVisibility() == View.INVISIBLE) {
			this.previewLinkButton.setVisibility(View.VISIBLE);
		}
		if (this.editLinkButton.getVisibility() == View.INVISIBLE) {
			this.editLinkButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Runs the base load and then refreshes the preview texts and savedUrl from annotationJson.
	 */
	public void onLinkLoaded(String url) {
		super.load(url);
		loadTextsFromJson();
	}

	/**
	 * Save is disabled when the label or URL is blank, the URL fails isValidUrl, or both match the
	 * saved values while dirty is false. For example, with savedLabel "Docs", savedUrl
	 * "example.com", nothing retyped and dirty false, save stays disabled. Otherwise both save and
	 * the edit link button are enabled.
	 */
	public void updateSaveState() {
		Boolean disable = false;
		String label = this.labelEdit.getText().toString().trim();
		String url = this.urlEdit.getText().toString().trim();

		if (TextUtils.isEmpty(label) || TextUtils.isEmpty(url)
				|| !isValidUrl(url)) {
			disable = true;
		} else {
			if (savedLabel.equals(label) && savedUrl.equals(url) && !dirty) {
				disable = true;
			} else {
				enableView(this.saveButton);
				enableView(this.editLinkButton);
			}
		}

		if (disable) {
			disableView(this.saveButton);
		}
	}

	@Override
	public void load(final String url) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				onLinkLoaded(url);

			}
		});
	}

	@Override
	public void onSaveRequested() {
		super.onSaveRequested();
		String lbl = this.labelEdit.getText().toString().trim();
		String url = this.urlEdit.getText().toString().trim();
		if (mode.equals("create")) {
			if (TextUtils.isEmpty(lbl) || TextUtils.isEmpty(url)
					|| !isValidUrl(url)){
				cancelAndFinish();
			} else {
				confirmDiscard();
			}
		} else if (mode.equals("edit")) {
			if (!TextUtils.isEmpty(lbl) && !TextUtils.isEmpty(url)
					&& !savedLabel.equals(lbl) || !savedUrl.equals(url) || dirty) {
				confirmDiscard();
			} else {
				revertEdit();
			}
		}
	}

	@Override
	public void handleBackOrCancel() {
		super.handleBackOrCancel();
	}

	/**
	 * Hides both spinners whatever the mode, then shows the bitmap in the container for the
	 * current mode, or the placeholder when the bitmap is null.
	 */
	public void setPreviewBitmap(Bitmap bitmap) {
		this.previewBitmap = bitmap;

		if (this.previewProgress.getVisibility() == View.VISIBLE) {
			this.previewProgress.setVisibility(View.GONE);
		}

		if (this.editProgress.getVisibility() == View.VISIBLE) {
			this.editProgress.setVisibility(View.GONE);
		}

		if (mode.equals("create") || mode.equals("edit")) {
			if (this.editLayout != null) {
				this.editLayout.setVisibility(View.VISIBLE);
				if (bitmap != null) {
					showBitmap(this.editLayout, editUrlImage, bitmap);
				} else {
					showPlaceholder(this.editLayout, this.editUrlImage);
				}
			}
		} else if (mode.equals("preview") || mode.equals("readOnly")) {
			if (this.previewLayout != null) {
				this.previewLayout.setVisibility(View.VISIBLE);
				if (bitmap != null) {
					showBitmap(this.previewLayout, this.previewUrlImage, bitmap);
				} else {
					showPlaceholder(this.previewLayout, this.previewUrlImage);
				}
			}
		}
	}

	/**
	 * Passing null stores no bitmap and shows the placeholder in place of a preview.
	 */
	public void showLoadError() {
		AppUtils.showToast(
				this,
				getString(R.string.ANNOTATION_WEBLINK_ERROR_LOADING_PAGE),
				Toast.LENGTH_LONG);
		setPreviewBitmap(null);
	}

	@Override
	public void startCreate() {
		super.startCreate();
	}

	@Override
	public void enterEditMode() {
		super.enterEditMode();
        loadFieldsFromJson();
		if (savedUrl != null && savedUrl.equals("")) {
			try {
				savedUrl = annotationJson.getString("url");
			} catch(Exception e){
				e.printStackTrace();
			}
		}
		showLink(savedUrl);
	}

	@Override
	public void enterPreviewMode() {
		super.enterPreviewMode();
		loadTextsFromJson();
		showLink(this.savedUrl);
	}
	
	@Override
	public void enterReadOnlyMode() {
		super.enterReadOnlyMode();
		loadTextsFromJson();
		showLink(this.savedUrl);
	}

	@Override
	public void onSaveClicked() {
		try {
			String json = buildJson();
			if (mode.equals("edit")) {
				try {
					updateAnnotation("weblink", new JSONObject(json));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				commitEdits();
				hideKeyboard();
				enterPreviewMode();
			} else {
				Intent data = new Intent();
				data.putExtra("actionType", "save");
				data.putExtra("data", buildJson());
				if (createPreview) {
					saveFromIntent(data);
				} else {
					finishWithResult(data);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void bindEditViews() {
		super.bindEditViews();
		previewUrlText = (TextView) findViewById(R.id.txtURL);
		previewLabelText = (TextView) findViewById(R.id.txtLabel);
		editUrlImage = (ImageView) findViewById(R.id.imgLinkURL_edt);
		editLinkButton = (ImageView) findViewById(R.id.btnLink_edt);
		editLayout = (FrameLayout) findViewById(R.id.imgLayout_edt);
		editButtonsLayout = (RelativeLayout) findViewById(R.id.layoutButtons_edt);
		editScrollView = (ScrollView) findViewById(R.id.scrollView_edt);
		editProgress = (ProgressBar) findViewById(R.id.edtPrgrss);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		applyScreenLayout(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		initContent();
		super.onCreate(savedInstanceState);
		initViews();
	}

	@Override
	protected void onModeChanged(String mode) {
		TextView titleView = null;
		if (mode.equals("edit") || mode.equals("create")) {
			titleView = this.titleEditView;
		} else {
			titleView = this.titleView;
		}

		String label = mode.equals("edit") ? getString(R.string.ANNOTATION_WEBLINK_EDIT) 
				: getString(R.string.COMMON_WEBLINK);
		titleView.setText(this.readOnly ? getString(R.string.COMMON_WEBLINK) : label);		
	}
}
