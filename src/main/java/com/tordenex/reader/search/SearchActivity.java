package com.tordenex.reader.search;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.bookshelf.adapter.FilterTabAdapter;

import com.ascendlearning.navigate2ereader.R;
import com.taldatra.customviews.NonSwipeableViewPager;
import com.tordenex.main.BaseActivity;
import com.tordenex.main.bookshelf.Book;
import com.tordenex.main.mediator.OpenPageFacade;
import com.tordenex.reader.search.mediator.SearchMediator;
import com.tordenex.reader.search.results.SearchResultsFragment;
import com.tordenex.reader.search.results.SearchResultsFragment2;
import com.tordenex.reader.search.results.SearchResultsFragment3;
import com.tordenex.reader.search.results.SearchResultsFragment4;
import com.tordenex.reader.search.results2.SearchResults;

import f.a.a.a.b.c_2;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Native search in the open book. One tab per section (book text, annotations, enrichments,
 * quizzes); each search runs for the section of the current tab. The chosen result goes back to
 * the reader with result code 3 and "data" = the result JSON, which carries "searchType".
 */
public class SearchActivity extends BaseActivity implements SearchResultsView, SearchBody {

	private static final String COMMAND = "INITIALIZE_SEARCH_VIEW";

	/** Section names as the search mediator knows them, in tab order. */
	private static final String[] SECTIONS = new String[] { "booktext", "annotations",
			"enrichments", "quiz" };
	private static final Class<?>[] TAB_FRAGMENTS = new Class<?>[] {
			SearchResultsFragment2.class, SearchResultsFragment.class,
			SearchResultsFragment3.class, SearchResultsFragment4.class };
	private static final int[] TAB_TITLES = new int[] { R.string.SEARCH_TAB_BOOK_TEXT,
			R.string.SEARCH_TAB_ANNOTATIONS, R.string.COMMON_TAB_ENRICHMENT,
			R.string.COMMON_TAB_QUIZZES };

	private OpenPageFacade facade;
	private SearchMediator mediator;
	private EditText searchText;
	private TabHost tabHost;
	private NonSwipeableViewPager pager;
	private FilterTabAdapter adapter;
	private String currentSection = SECTIONS[0];

	private void bindViews() {
		searchText = (EditText) findViewById(R.id.edt_search);
		tabHost = (TabHost) findViewById(R.id.search_tabhost);
		tabHost.setup();
		pager = (NonSwipeableViewPager) findViewById(R.id.search_pager);

		searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH
						|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
								&& event.getAction() == KeyEvent.ACTION_UP)) {
					search();
					return true;
				}
				return false;
			}
		});
		findViewById(R.id.btn_search).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				search();
			}
		});
		findViewById(R.id.btn_search_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * SearchCommand registers (or rebinds) the search mediator and hands it back through onResult
	 * before this returns.
	 */
	private void registerMediator() {
		facade = OpenPageFacade.getInstance();
		facade.G3(COMMAND, new SearchCommand());
		facade.Q3(COMMAND, this);
	}

	/**
	 * The fragments read the results already held by the mediator when they are built, so the
	 * mediator must be known before the tabs are added.
	 */
	private void setupTabs() {
		adapter = new FilterTabAdapter(this, tabHost, pager);
		for (int i = 0; i < SECTIONS.length; i++) {
			adapter.addTab(tabHost.newTabSpec(SECTIONS[i]).setIndicator(getString(TAB_TITLES[i])),
					TAB_FRAGMENTS[i], new Bundle());
		}
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				adapter.onTabChanged(tabId);
				currentSection = tabId;
				// The same term in another section is answered from the stored results when
				// that section was searched already.
				String term = getSearchText();
				if (!term.equals("")) {
					startSearch(term);
				}
			}
		});
	}

	private String getSearchText() {
		return searchText.getText().toString().trim();
	}

	private void search() {
		String term = getSearchText();
		if (term.equals("")) {
			return;
		}
		hideKeyboard();
		startSearch(term);
	}

	private void startSearch(String term) {
		Fragment fragment = adapter.getFragment(indexOf(currentSection));
		if (fragment instanceof SearchCallback && fragment.isAdded()) {
			((SearchCallback) fragment).onSearchStarted();
		}
		mediator.performSearch(currentSection, term);
	}

	private int indexOf(String section) {
		for (int i = 0; i < SECTIONS.length; i++) {
			if (SECTIONS[i].equals(section)) {
				return i;
			}
		}
		return -1;
	}

	private void hideKeyboard() {
		View view = getCurrentFocus();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * The search engine reports from its worker threads, so the tab is updated on the UI thread.
	 * A section whose tab has not been built yet reads the results when it is built.
	 */
	public void showSearchResults(final JSONArray section, final String sectionName,
			final String term) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isFinishing() || adapter == null) {
					return;
				}
				int index = indexOf(sectionName);
				if (index < 0) {
					return;
				}
				Fragment fragment = adapter.getFragment(index);
				if (fragment instanceof SearchCallback && fragment.isAdded()) {
					((SearchCallback) fragment).onResults(section, term);
				}
			}
		});
	}

	@Override
	public void display(JSONObject result) {
		Intent data = new Intent();
		data.putExtra("data", result.toString());
		setResult(3, data);
		finish();
	}

	@Override
	public ArrayList<Book> getTocEntries() {
		return mediator.getSpines();
	}

	@Override
	public SearchResults getSearchResults() {
		return mediator.getSearchResults();
	}

	@Override
	public void onResult(c_2 result) {
		mediator = (SearchMediator) result;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_search);
		bindViews();
		registerMediator();
		searchText.setText(mediator.getSearchTerm());
		searchText.setSelection(searchText.getText().length());
		setupTabs();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The mediator stays registered for the reader, which removes it when it closes.
		if (facade != null && facade.v3(COMMAND)) {
			facade.J3(COMMAND);
		}
	}
}
