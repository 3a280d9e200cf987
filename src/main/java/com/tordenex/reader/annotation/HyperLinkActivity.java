/*
 * Edits a hyperlink annotation made of a label and a target, where the target is a book plus one
 * chapter or topic row, each picked from a spinner whose first row is an empty placeholder.
 * bindViews2 builds the book rows from the extras, copies the saved link out of annotationJson and
 * preselects the saved or current book before it attaches any listener. Picking a book rebuilds
 * the chapter rows through loadChapters, and each spinner pick calls updateSaveState, which
 * compares the selection and the label with the fields last loaded by loadLinkFromJson. Saving in
 * edit mode writes into annotationJson and returns to preview; otherwise the built JSON goes back
 * through returnSaved.
 */
package com.tordenex.reader.annotation;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.bookshelf.adapter.TocListAdapter;

import com.ascendlearning.navigate2ereader.R;
import com.tordenex.components.CustomisedSpinner;
import com.tordenex.main.AppGlobals;
import com.tordenex.main.bookshelf.Book;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hyperlink: links the selection to a chapter or topic of this book or, with cross-book
 * hyperlinks, of another downloaded book ("booksList" extra: [{bookId, title}]). The book and the
 * chapter/topic are picked with CustomisedSpinner; row 0 of each list is the "please select"
 * placeholder.
 */
public class HyperLinkActivity extends AnnotationActivity {

	/**
	 * Distinct values handed to each spinner's setSpinnerType, one for the book spinner and one
	 * for the chapter spinner.
	 */
	private static final int BOOK_SPINNER = 1;
	private static final int CHAPTER_SPINNER = 2;

	private EditText labelEdit;
	private TextView labelView;
	private TextView linkedBookView;
	private TextView linkedChapterView;
	private Button goButton;
	private CustomisedSpinner bookSpinner;
	private CustomisedSpinner chapterSpinner;
	private TocListAdapter bookAdapter;
	private TocListAdapter chapterAdapter;
	/**
	 * Row 0 of both lists is always an empty JSONObject; chapterRows is replaced by a new list for
	 * every book rather than cleared in place.
	 */
	private ArrayList<JSONObject> bookRows = new ArrayList<JSONObject>();
	private ArrayList<JSONObject> chapterRows = new ArrayList<JSONObject>();
	/**
	 * Id of the book whose chapters are in chapterRows; it is "" until the first loadChapters, so
	 * the first real book pick always loads.
	 */
	private String chaptersBookId = "";

	/**
	 * The link as last loaded from annotationJson, all "" for a new link; targetChanged and
	 * changedSinceSave compare the current selection against these.
	 */
	private String savedLabel = "";
	private String linkedBookId = "";
	private String linkedBookTitle = "";
	private String linkedChapterTitle = "";
	private String linkedSpineId = "";
	private String linkedTopicId = "";

	private void bindViews2() {
		labelEdit = (EditText) findViewById(R.id.edt_hyperlink_label);
		labelView = (TextView) findViewById(R.id.txtLabel);
		linkedBookView = (TextView) findViewById(R.id.txt_linked_book);
		linkedChapterView = (TextView) findViewById(R.id.txt_linked_chapter);
		goButton = (Button) findViewById(R.id.btn_hyperlink_go);
		bookSpinner = (CustomisedSpinner) findViewById(R.id.spinner_hyperlink_book);
		chapterSpinner = (CustomisedSpinner) findViewById(R.id.spinner_hyperlink_chapter);

		bookRows = buildBookRows();
		bookAdapter = new TocListAdapter(this, bookRows);
		bookSpinner.setCustomAdapter(bookAdapter);
		bookSpinner.setAdapter(bookAdapter);
		bookSpinner.setSpinnerType(BOOK_SPINNER);

		chapterAdapter = new TocListAdapter(this, chapterRows);
		chapterSpinner.setCustomAdapter(chapterAdapter);
		chapterSpinner.setAdapter(chapterAdapter);
		chapterSpinner.setSpinnerType(CHAPTER_SPINNER);

		// The saved state is applied before the listeners are set; onBookSelected still copes with
		// the spinner reporting these selections later.
		loadLinkFromJson();
		selectSavedTarget();

		bookSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				onBookSelected(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		chapterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Selecting the placeholder (position 0) makes getSelectedChapter return null,
				// which disables saving.
				chapterAdapter.setSelectedIndex(position);
				chapterAdapter.notifyDataSetChanged();
				updateSaveState();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		labelEdit.addTextChangedListener(saveStateWatcher);
		goButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				followLink();
			}
		});
		setupView();
	}

	/**
	 * Placeholder first, then the books the reader offers as link targets.
	 */
	private ArrayList<JSONObject> buildBookRows() {
		ArrayList<JSONObject> rows = new ArrayList<JSONObject>();
		// The placeholder has no bookId, so optString gives "" and findBookRow never matches it.
		rows.add(new JSONObject());
		String booksList = extras != null ? extras.getString("booksList") : null;
		if (booksList != null) {
			try {
				JSONArray books = new JSONArray(booksList);
				for (int i = 0; i < books.length(); i++) {
					JSONObject book = books.getJSONObject(i);
					JSONObject row = new JSONObject();
					// An entry without bookId throws here and ends the loop: books added so far
					// stay and later ones are skipped.
					row.put("bookId", book.getString("bookId"));
					row.put("title", book.optString("title", ""));
					rows.add(row);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return rows;
	}

	/**
	 * Placeholder first, then each chapter followed by its topics (in TOC order, indented by
	 * level). A row keeps the first spine of its entry as the link target.
	 */
	private ArrayList<JSONObject> buildChapterRows(String bookId) {
		ArrayList<JSONObject> rows = new ArrayList<JSONObject>();
		rows.add(new JSONObject());
		ArrayList<Book> entries = null;
		try {
			// Any exception or a null result leaves only the placeholder row.
			entries = mediator.getTocEntries(bookId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (entries == null) {
			return rows;
		}
		for (int i = 0; i < entries.size(); i++) {
			Book entry = entries.get(i);
			try {
				JSONObject chapter = new JSONObject();
				chapter.put("topicId", entry.getId());
				chapter.put("title", entry.getTitle());
				chapter.put("isChapter", true);
				// Chapters sit at level 0 and topics one step deeper, e.g. a topic of level 0 gets
				// row level 1.
				chapter.put("level", 0);
				chapter.put("spineId", firstSpine(entry.getSpines()));
				rows.add(chapter);

				ArrayList<Book.Topic> topics = entry.getTopics();
				for (int j = 0; j < topics.size(); j++) {
					Book.Topic topic = topics.get(j);
					JSONObject row = new JSONObject();
					row.put("topicId", topic.getId());
					row.put("title", topic.getTitle());
					row.put("isChapter", false);
					row.put("isTopic", true);
					row.put("level", topic.getLevel() + 1);
					String spine = firstSpine(topic.getSpines());
					// A topic with no spine of its own falls back to its chapter's first spine,
					// which may also be "".
					row.put("spineId", spine.equals("") ? firstSpine(entry.getSpines()) : spine);
					rows.add(row);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return rows;
	}

	private String firstSpine(String[] spines) {
		// A null array, an empty array and a null first element all give "".
		if (spines == null || spines.length == 0 || spines[0] == null) {
			return "";
		}
		return spines[0];
	}

	private void loadLinkFromJson() {
		if (annotationJson != null) {
			savedLabel = annotationJson.optString("label", "");
			linkedBookId = annotationJson.optString("linkedBookId", "");
			linkedBookTitle = annotationJson.optString("linkedBookTitle", "");
			linkedChapterTitle = annotationJson.optString("linkedChapterTitle", "");
			linkedSpineId = annotationJson.optString("linkedSpineId", "");
			linkedTopicId = annotationJson.optString("linkedTopicId", "");
		}
		labelView.setText(savedLabel);
		linkedBookView.setText(linkedBookTitle);
		linkedChapterView.setText(linkedChapterTitle);
		labelEdit.setText(savedLabel);
		labelEdit.setSelection(savedLabel.length());
	}

	private int findBookRow(String bookId) {
		// Starts at 1 to skip the placeholder; -1 means the id is not listed.
		for (int i = 1; i < bookRows.size(); i++) {
			if (bookRows.get(i).optString("bookId").equals(bookId)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * A topic link is found by its topic id, a chapter link by its spine.
	 */
	private int findChapterRow() {
		for (int i = 1; i < chapterRows.size(); i++) {
			JSONObject row = chapterRows.get(i);
			// With a saved topic id only topic rows match, by id; otherwise only chapter rows
			// match, by spine. E.g. linkedTopicId "" and linkedSpineId "s3" pick the first chapter
			// row whose spineId is "s3", so the earlier of two chapters sharing a spine wins.
			if (!linkedTopicId.equals("")) {
				if (row.optBoolean("isTopic") && row.optString("topicId").equals(linkedTopicId)) {
					return i;
				}
			} else if (row.optBoolean("isChapter")
					&& row.optString("spineId").equals(linkedSpineId)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The saved link's book and chapter, or for a new link the book being read.
	 */
	private void selectSavedTarget() {
		// A new link defaults to the book that is open.
		String bookId = linkedBookId.equals("") ? AppGlobals.openBookId : linkedBookId;
		int bookRow = findBookRow(bookId);
		// If that book is not listed but exactly one book is (placeholder plus one row), that book
		// is used.
		if (bookRow < 0 && bookRows.size() == 2) {
			bookRow = 1;
		}
		if (bookRow < 0) {
			return;
		}
		selectBook(bookRow);
		// A new link, or a saved chapter that is no longer found, leaves the chapter spinner on
		// the placeholder that loadChapters set.
		int chapterRow = linkedBookId.equals("") ? -1 : findChapterRow();
		if (chapterRow > 0) {
			chapterAdapter.setSelectedIndex(chapterRow);
			chapterSpinner.setSelection(chapterRow);
		}
	}

	private void selectBook(int position) {
		bookAdapter.setSelectedIndex(position);
		bookSpinner.setSelection(position);
		// Chapters are always reloaded here, which resets the chapter selection to the placeholder
		// before selectSavedTarget picks the saved row.
		loadChapters(bookRows.get(position).optString("bookId"));
	}

	private void onBookSelected(int position) {
		// A placeholder pick returns early, leaving the chapter list and the save state as they
		// were.
		if (position <= 0) {
			return;
		}
		bookAdapter.setSelectedIndex(position);
		bookAdapter.notifyDataSetChanged();
		String bookId = bookRows.get(position).optString("bookId");
		// The spinner reports the selection made in code too; the chapters are kept then.
		if (!bookId.equals(chaptersBookId)) {
			loadChapters(bookId);
		}
		updateSaveState();
	}

	/**
	 * TocListAdapter.setTopics clears the list it held, so every book gets a new list. Setting
	 * the adapter again starts the spinner afresh at the placeholder.
	 */
	private void loadChapters(String bookId) {
		// Set before the rebuild so that onBookSelected can tell whether the list it would load is
		// already shown.
		chaptersBookId = bookId;
		chapterRows = buildChapterRows(bookId);
		chapterAdapter.setTopics(chapterRows);
		chapterAdapter.setSelectedIndex(0);
		chapterSpinner.setAdapter(chapterAdapter);
	}

	private JSONObject getSelectedBook() {
		int position = bookSpinner.getSelectedItemPosition();
		// Both bounds are checked, so the placeholder or -1 (no selection) gives null.
		return position > 0 && position < bookRows.size() ? bookRows.get(position) : null;
	}

	private JSONObject getSelectedChapter() {
		int position = chapterSpinner.getSelectedItemPosition();
		return position > 0 && position < chapterRows.size() ? chapterRows.get(position) : null;
	}

	private String buildResultJson() {
		JSONObject result = new JSONObject();
		JSONObject book = getSelectedBook();
		JSONObject chapter = getSelectedChapter();
		try {
			// The trimmed label is stored, so surrounding spaces are never saved.
			result.put("label", labelEdit.getText().toString().trim());
			result.put("groups", groups);
			result.put("type", "hyperlink");
			if (book != null) {
				result.put("linkedBookId", book.getString("bookId"));
				result.put("linkedBookTitle", book.optString("title", ""));
			}
			if (chapter != null) {
				result.put("linkedChapterTitle", chapter.optString("title", ""));
				result.put("linkedSpineId", chapter.optString("spineId", ""));
				// Only topic rows write linkedTopicId; a chapter link leaves it out, and
				// onSaveClicked then removes any old one.
				if (chapter.optBoolean("isTopic")) {
					result.put("linkedTopicId", chapter.optString("topicId", ""));
				}
			}
			// Carries the existing id so that the result refers to the same annotation.
			if (annotationJson != null && annotationJson.has("id")) {
				result.put("id", annotationJson.getString("id"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result.toString();
	}

	private boolean targetChanged() {
		JSONObject book = getSelectedBook();
		JSONObject chapter = getSelectedChapter();
		// Without both a book and a chapter nothing counts as changed; updateSaveState requires
		// both anyway.
		if (book == null || chapter == null) {
			return false;
		}
		// Chapter rows compare with topic id "". E.g. a saved topic "t7" on spine "s2" against a
		// chapter on "s2": the spines match but "" differs from "t7", so the target has changed.
		String topicId = chapter.optBoolean("isTopic") ? chapter.optString("topicId") : "";
		return !book.optString("bookId").equals(linkedBookId)
				|| !chapter.optString("spineId").equals(linkedSpineId)
				|| !topicId.equals(linkedTopicId);
	}

	/**
	 * Needs a label and a chapter or topic, and a change since the last save.
	 */
	@Override
	public void updateSaveState() {
		String label = labelEdit.getText().toString().trim();
		setSaveEnabled(!label.equals("") && getSelectedBook() != null
				&& getSelectedChapter() != null && changedSinceSave(label));
	}

	private boolean changedSinceSave(String label) {
		// True when the trimmed label differs from the saved one, the target differs, or dirty is
		// set.
		return !label.equals(savedLabel) || targetChanged() || dirty;
	}

	/**
	 * The reader opens the link target for a "preview" result.
	 */
	private void followLink() {
		// An unsaved link has nothing to preview.
		if (annotationJson == null) {
			return;
		}
		Intent intent = new Intent();
		intent.putExtra("actionType", "preview");
		intent.putExtra("data", annotationJson.toString());
		finishWithResult(intent);
		mediator.setActivity(null);
	}

	@Override
	protected void onReload(String data) {
		// Reloads the base data and then the label and link fields; the spinner selection is left
		// as it is.
		super.load(data);
		loadLinkFromJson();
	}

	@Override
	public void load(String data) {
		reloadOnUiThread(data);
	}

	@Override
	public void onSaveClicked() {
		String result = buildResultJson();
		// The result is parsed back into a new JSONObject for updateAnnotation, and then the same
		// values are copied into annotationJson so that loadLinkFromJson makes them the saved
		// state and changedSinceSave turns false.
		if (mode.equals("edit")) {
			try {
				JSONObject json = new JSONObject(result);
				updateAnnotation("hyperlink", json);
				annotationJson.put("label", json.optString("label"));
				annotationJson.put("linkedBookId", json.optString("linkedBookId"));
				annotationJson.put("linkedBookTitle", json.optString("linkedBookTitle"));
				annotationJson.put("linkedChapterTitle", json.optString("linkedChapterTitle"));
				annotationJson.put("linkedSpineId", json.optString("linkedSpineId"));
				// Removing the topic id when a chapter was chosen keeps findChapterRow matching
				// the chapter by spine instead of a stale topic.
				if (json.has("linkedTopicId")) {
					annotationJson.put("linkedTopicId", json.getString("linkedTopicId"));
				} else {
					annotationJson.remove("linkedTopicId");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			loadLinkFromJson();
			hideKeyboard();
			enterPreviewMode();
		} else {
			returnSaved(result);
		}
	}

	@Override
	public void onSaveRequested() {
		super.onSaveRequested();
		String label = labelEdit.getText().toString().trim();
		// The first argument says whether anything was entered, the second whether it differs from
		// the saved link; when the call returns true, the label is reset to the saved one.
		if (closeOrConfirmDiscard(!label.equals("") || getSelectedChapter() != null,
				changedSinceSave(label))) {
			labelEdit.setText(savedLabel);
		}
	}

	@Override
	public void onDiscardComplete() {
		// A discard restores both the text fields and the spinner selection from annotationJson.
		loadLinkFromJson();
		selectSavedTarget();
	}

	@Override
	public void enterEditMode() {
		super.enterEditMode();
		selectSavedTarget();
	}

	@Override
	public void enterReadOnlyMode() {
		super.enterReadOnlyMode();
		labelEdit.setEnabled(false);
		bookSpinner.setEnabled(false);
		chapterSpinner.setEnabled(false);
	}

	@Override
	protected void onModeChanged(String newMode) {
		setModeTitle(newMode, R.string.ANNOTATION_HYPERLINK_EDIT,
				R.string.ANNOTATION_HYPERLINK_TITLE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The content layout is set before super.onCreate; the views are bound only after the edit
		// page is chosen for the mode.
		setAnnotationContent(R.layout.annotation_hyperlink);
		super.onCreate(savedInstanceState);
		showEditPageForMode();
		bindViews2();
	}
}
