/*
 * Shows the personal assessment plan screen as an expandable list of assessment sections taken
 * from the reader view mediator, which is looked up by the name "ReaderViewMediator". Tapping a
 * child row that is not a header does three things: it records an analytics event tagged with the
 * intent's "key" extra, hands that row's section map back through sendSection, and closes the
 * activity. onCreate must set the layout and obtain the mediator and key before building the
 * action bar and list, because the list and click handler use them.
 */
package com.tordenex.reader;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;

import app.bookshelf.adapter.TocExpandableAdapter2;
import app.download2.AnalyticsTracker;

import com.ascendlearning.navigate2ereader.R;
import com.tordenex.main.BaseActivity;
import com.tordenex.main.OpenPageApplication;
import com.tordenex.main.mediator.OpenPageFacade;
import com.tordenex.reader.mediator.ReaderViewMediator;

import java.util.ArrayList;
import java.util.HashMap;

public class PSPActivity extends BaseActivity {

	private ExpandableListView contentsList;
	private ReaderViewMediator readerMediator;
	/**
	 * Section maps from the mediator, handed to the adapter as-is; the click handler reads them
	 * back through each row's view tag.
	 */
	private ArrayList<HashMap<String, Object>> sections;
	private String resourceKey;

	OnChildClickListener childClickListener = new OnChildClickListener() {

		@Override
		public boolean onChildClick(ExpandableListView parent, View v,
				int groupPosition, int childPosition, long id) {

			// Expects the adapter to have tagged each child view with its section map; the
			// "isLevel" entry must be present, since unboxing it into a boolean requires a
			// non-null value.
			HashMap<String, Object> section = ((HashMap<String, Object>) v.getTag());

			boolean isHeader = (Boolean) section.get("isLevel");
			// Header rows do nothing; returning false leaves the click to the list's default
			// handling.
			if (isHeader)
				return false;
			AnalyticsTracker
					.trackEventWithAction(
							(OpenPageApplication) getApplication(), "PSP",
							"Click", "Remediation Resource", resourceKey);
			readerMediator.sendSection(section);
			finish();

			return false;
		}
	};

	private void setupActionBar() {
		ActionBar actionBar = getActionBar();
		actionBar.setIcon(R.drawable.blank_logo);

		actionBar.setTitle(getResources().getString(
				R.string.PERSONAL_ASSESSMENT_PLAN_SCREEN));

		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM
				| ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);

		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.show();
	}

	private void setupContentsList() {
		sections = readerMediator.getAssessmentSections();
		TocExpandableAdapter2 adapter = new TocExpandableAdapter2(this,
				sections);
		contentsList = (ExpandableListView) findViewById(R.id.list_contents);
		contentsList.setAdapter(adapter);
		contentsList.setOnChildClickListener(childClickListener);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_psp);
		readerMediator = (ReaderViewMediator) OpenPageFacade.getInstance().retrieveMediator(
				"ReaderViewMediator");
		Intent intent = getIntent();
		// May be null if the launching intent carried no "key" extra; it is only passed on to
		// analytics.
		resourceKey = intent.getStringExtra("key");
		setupActionBar();
		setupContentsList();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home: {
			finish();
			break;
		}
		default:
			break;
		}
		// Returns true for every item, so even unrecognised menu items count as handled.
		return true;
	}

}
