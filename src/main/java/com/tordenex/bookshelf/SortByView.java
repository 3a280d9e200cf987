/*
 * Single-choice sort picker shown as a dialog-style activity. It lists R.array.sortby, dropping
 * the last-read and recently-added options when op1Support is on and the "selectedTab" extra is
 * "eReader 1.0". It checks the option from the "sortData" extra and returns the chosen option in
 * "sortData" with RESULT_OK. Apply starts disabled and is enabled only while the tapped row
 * differs from the incoming sort.
 */
package com.tordenex.bookshelf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.ascendlearning.navigate2ereader.R;

import org.apache.commons.lang.ArrayUtils;

public class SortByView extends Activity {

	private Button cancelButton;
	private Button applyButton;
	private ListView listView;
	private String[] sortOptions;
	private String currentSort;
	private boolean op1Supported;

	View.OnClickListener clickListener = new View.OnClickListener() {

		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.btn_apply:

				sendSelectedSort();

				break;
			case R.id.btn_cancel:
				finish();

			default:
				break;
			}

		}

	};

	private void bindListeners() {

		this.cancelButton.setOnClickListener(this.clickListener);
		this.applyButton.setOnClickListener(this.clickListener);

		this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// Runs on every tap, comparing the row's text with currentSort.
			public void onItemClick(AdapterView<?> parent, final View view,
					int position, long id) {

				// Tapping the current sort again disables apply once more.
				if (!parent.getItemAtPosition(position).toString()
						.equals(currentSort)) {
					enableView(applyButton);
				} else {
					disableView(applyButton);
				}
			}
		});

	}

	private int findSortIndex(String sortToSearch) {
		String[] sortOptions = this.sortOptions;
		int length = sortOptions.length;
		if (sortOptions != null && length > 0) {
			for (int i = 0; i < length; i++) {
				if (sortToSearch.equals(this.sortOptions[i])) {
					return i;
				}
			}
		}
		// With no matching option the result is index 0.
		return 0;
	}

	private void sendSelectedSort() {
		Intent intent;
		int checkedPosition = listView.getCheckedItemPosition();
		// With nothing checked no result is set, so the caller gets the activity's default
		// cancelled result.
		if (checkedPosition >= 0) {
			intent = new Intent();
			intent.putExtra("sortData", sortOptions[checkedPosition]);
			setResult(Activity.RESULT_OK, intent);
		}
		this.finish();
	}

	private void bindViews() {
		this.listView = (ListView) findViewById(R.id.listView_language);
		this.cancelButton = (Button) findViewById(R.id.btn_cancel);
		this.applyButton = (Button) findViewById(R.id.btn_apply);
	}

	public void disableView(View v) {
		// Half alpha dims the button while it is disabled.
		v.setAlpha(0.5f);
		v.setEnabled(false);
	}

	public void enableView(View v) {
		v.setAlpha(1.0f);
		v.setEnabled(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Theme is applied before setContentView()
		if (!getResources().getBoolean(R.bool.isTablet)) {
			setTheme(R.style.BaseStyle);
		}
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_sortby);
      
		bindViews();
		Intent intent = getIntent();
		this.currentSort = intent.getStringExtra("sortData");
		String selectedTab = intent.getStringExtra("selectedTab");

		this.sortOptions = getResources().getStringArray(R.array.sortby);
		this.op1Supported = getResources().getBoolean(R.bool.op1Support);
		if (op1Supported) {

			if (selectedTab.equals("eReader 1.0")) {
				// removeElement returns a new array without the first match, or an unchanged copy
				// if the string is absent; a five-entry array holding both strings ends with
				// three.
				this.sortOptions = (String[]) ArrayUtils.removeElement(
						this.sortOptions,
						this.getString(R.string.BOOKSHELF_LAST_READ));
				this.sortOptions = (String[]) ArrayUtils.removeElement(
						this.sortOptions,
						this.getString(R.string.BOOKSHELF_RECENTLY_ADDED));

			}

		}

		this.listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		ArrayAdapter<String> languageList = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_single_choice, sortOptions);
		listView.setAdapter(languageList);

		boolean position = false;

		// position ends true only when currentSort is one of the listed options, so a null or
		// unlisted sort leaves nothing checked.
		for (int i = 0; i < this.sortOptions.length; i++) {
			if (this.sortOptions[i].equals(currentSort)) {
				position = true;
				break;
			}
		}

		// The && stops before currentSort.equals when position is false, so a null sort is never
		// dereferenced here.
		if (position && !this.currentSort.equals("")) {

			listView.setItemChecked(findSortIndex(currentSort), true);

		}

		this.bindListeners();

		// Apply stays disabled until a tap picks an option other than the incoming sort.
		this.disableView(applyButton);

	}
}
