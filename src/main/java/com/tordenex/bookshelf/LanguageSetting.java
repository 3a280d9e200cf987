/*
 * Single-choice language picker shown as a dialog-style activity. It lists R.array.language,
 * checks the entry named by the incoming "language" extra, and on apply finishes with RESULT_OK
 * and the checked string in a "language" extra; cancel finishes without a result.
 */
package com.tordenex.bookshelf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.ascendlearning.navigate2ereader.R;

public class LanguageSetting extends Activity {

	private Button cancelButton;
	private Button applyButton;
	private String[] languages;
	private ListView listView;

	View.OnClickListener clickListener = new View.OnClickListener() {

		public void onClick(View v) {

			// Cancel falls through into default, which only breaks, so it finishes without setting
			// a result.
			switch (v.getId()) {
			case R.id.btn_apply:

				sendSelectedLanguage();

				break;
			case R.id.btn_cancel:
				finish();

			default:
				break;
			}

		}

	};

	private String[] prepareLanguages(String[] tmpLanguages) {
		String[] languagesTmp = new String[tmpLanguages.length - 1];
		// Returns the array it was given, unchanged.
		return tmpLanguages;

	}

	private int findLanguageIndex(String languageToSearch) {
		String[] languages = this.languages;
		int length = languages.length;
		if (languages != null && length > 0) {
			for (int i = 0; i < length; i++) {
				if (languageToSearch.equals(this.languages[i])) {
					return i;
				}
			}
		}
		// With no match the result is index 0; for example, an extra naming a language absent from
		// the array checks the first entry.
		return 0;
	}

	private void bindViews() {
		this.listView = (ListView) findViewById(R.id.listView_language);
		this.cancelButton = (Button) findViewById(R.id.btn_cancel);
		this.applyButton = (Button) findViewById(R.id.btn_apply);
	}

	private void sendSelectedLanguage() {
		Intent intent;
		int checkedPosition = this.listView.getCheckedItemPosition();
		intent = new Intent();
		// The checked position indexes the same array the adapter shows, so the returned string
		// matches the row on screen.
		intent.putExtra("language", languages[checkedPosition]);
		setResult(Activity.RESULT_OK, intent);
		finish();

	}

	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Theme is applied before setContentView()
		if (!getResources().getBoolean(R.bool.isTablet)) {
			setTheme(R.style.BaseStyle);
		}
        // requestWindowFeature must come before setContentView; the platform rejects it once
        // content has been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_language);
        
		bindViews();
		String language = getIntent().getStringExtra("language");
		languages = prepareLanguages(this.getResources().getStringArray(
				R.array.language));

		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_single_choice, languages) {
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView tv = (TextView) super.getView(position, convertView,
						parent);

				// getDimension returns pixels, so the text size is applied as COMPLEX_UNIT_PX, and
				// the relative padding call puts the indent on the start edge in right-to-left
				// layouts as well.
				tv.setPadding((int) getResources().getDimension(
						R.dimen.languageLeftPadding), 0, 0, 0);

				tv.setPaddingRelative((int) getResources().getDimension(
						R.dimen.languageLeftPadding), 0, 0, 0);
				tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(
						R.dimen.TextSizeMicro));
				tv.setTextColor(getResources().getColor(R.color.orange));
				return tv;
			}
		};

		listView.setAdapter(adapter);
		// Checks the row named by the incoming extra, or row 0 when there is no match.
		listView.setItemChecked(findLanguageIndex(language), true);
		cancelButton.setOnClickListener(this.clickListener);
		applyButton.setOnClickListener(this.clickListener);

		CheckedTextView textView = (CheckedTextView) adapter.getView(0, null,
				listView);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(
				R.dimen.TextSizeMicro));

		textView.setTextColor(getResources().getColor(R.color.orange));

		adapter.notifyDataSetChanged();

	}
}
