/*
 * Shows a popup list of orphan annotations, newest first, so the user can pick one and save it
 * again under the "retag" action. onCreate sizes the window, binds the views, runs
 * initializeRetagView so that onResult supplies the presenter, then subscribes to the presenter's
 * OrphanFeedsModel and asks it to refresh. When the model sends an "orphanListUpdated" event,
 * update reloads the list on a background task and then fills the adapter on the UI thread. Filter
 * badges come from the model's pending chapters, topics and tags, and the filter screen can change
 * them. Apply saves the selected annotation and Cancel clears the store's selection; both then
 * close the activity.
 */
package com.tordenex.reader.feeds.ReTagAnnotation;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ascendlearning.navigate2ereader.R;
import com.taldatra.util.AppUtils;
import com.tordenex.bookshelf.model.Group;
import com.tordenex.main.AppGlobals;
import com.tordenex.main.mediator.OpenPageFacade;
import com.tordenex.reader.annotation.feeds.AnnotationModel;
import com.tordenex.reader.annotation.feeds.AudioAnnotation;
import com.tordenex.reader.annotation.mediator.AnnotationMediator;
import com.tordenex.reader.feeds.Filter.FeedsFilterActivity;
import com.tordenex.reader.feeds.contents2.AnnotationListAdapter;
import com.tordenex.reader.feeds.command.ReTagMediatorCommand;
import com.tordenex.reader.feeds.mediator.ReTagMediator;
import com.tordenex.reader.feeds.model.OrphanFeedsModel;
import com.tordenex.reader.feeds.presenter.FeedsUpdateListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

public class ReTagAnnotationActivity extends Activity implements FeedsUpdateListener ,Observer,View.OnClickListener  {

	/**
	 * Set by loadOrphanAnnotations; after a load it holds the same list object as
	 * orphanAnnotations.
	 */
	ArrayList<AnnotationModel> annotations;

	AnnotationListAdapter adapter;
	/** The models */
	OrphanFeedsModel model;

	/** Reference to the annotation store */
	private AnnotationMediator annotationStore;

	/** Reference to the Views */
	private ListView orphanListView;

	/** The presenters */
	private ReTagMediator presenter;
	/**
	 * Holds the OpenPageFacade instance; it is set only in initializeRetagView.
	 */
	private f.a.a.a.c.b.a_2 manager;

	/** Stores the sorted orphan annotations */
	private ArrayList<AnnotationModel> orphanAnnotations;

	/** Whether the feeds model has a pending update */
	private boolean hasPendingUpdate =false;
	/**
	 * Shown instead of the list when a load returns zero orphans.
	 */
	private TextView noFeedsText;
	private View filterSelectorContainer;

	private LinearLayout chapterTopicSelector;

	private LinearLayout annotationSelector;

	private LinearLayout groupSelector;

	private TextView chapterCountBadge;

	private TextView annotationCountBadge;

	private TextView groupCountBadge;

	private ImageView cancelChapterBadge;

	private ImageView cancelAnnotationBadge;

	private ImageView cancelGroupBadge;

	private Button cancelButton;

	private TextView filtersText;

	private Button applyButton;

	/**
	 * Looked up in initViews but not read anywhere else in this class.
	 */
	private RelativeLayout filterLayout;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Runs the sizing again so an orientation change swaps the tablet popup between a fixed
		// width and a fixed height.
		configurePopupWindow(this);
		
	}

	/**
	 * Configure the popup window
	 */
	public static void configurePopupWindow(Activity ctx) {
		WindowManager.LayoutParams params;

		// Dim the content behind the popup
		ctx.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND,
				WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		// On tablets the popup is 50% dimmed. In landscape it is full height with a fixed width,
		// and in portrait full width with a fixed height. On other devices the attributes are
		// written back unchanged, so only the dim flag applies.
		if (ctx.getResources().getBoolean(R.bool.isTablet)) {
			params = ctx.getWindow().getAttributes();
			int currentOrientation = ctx.getResources().getConfiguration().orientation;
			Resources res = ctx.getResources();
			params.alpha = 1.0f;
			params.dimAmount = 0.5f;
			if (currentOrientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) {
				params.gravity = Gravity.CENTER;
				params.height = WindowManager.LayoutParams.MATCH_PARENT;
				params.width = res
						.getDimensionPixelSize(R.dimen.filer_popup_width);

			} else {
				params.gravity = Gravity.CENTER;
				params.width = WindowManager.LayoutParams.MATCH_PARENT;
				params.height = res
						.getDimensionPixelSize(R.dimen.filer_popup_height);

			}
		} else {
			params = ctx.getWindow().getAttributes();

		}

		ctx.getWindow().setAttributes(params);
	}

	private void sortOrphansByDate() {
		// Sorts the list in place, newest first, because date2 is compared to date1. An annotation
		// modified later therefore sorts ahead of an earlier one.
		Collections.sort(orphanAnnotations, new Comparator<AnnotationModel>() {
			public int compare(AnnotationModel lhs, AnnotationModel rhs) {

				String dateTime1 = lhs.getLastModifiedTime();
				String dateTime2 = rhs.getLastModifiedTime();

				Date date1 = parseDate(dateTime1);
				Date date2 = parseDate(dateTime2);

				if (date1 == null || date2 == null)

					return 0;

				return date2.compareTo(date1);

			}
		});
	}

	private Date parseDate(String string) {
		// Locale.US lets English day and month names parse whatever the device locale is; "kk"
		// reads hours as 1–24.
		SimpleDateFormat iso8601_dateFormat = new SimpleDateFormat(
				"EEE MMM dd yyyy kk:mm:ss zzzz", Locale.US);

		// If parsing fails, the current time is returned, so an unparsable entry sorts as if it
		// had just been modified.
		Date date = new Date();
		try {
			date = iso8601_dateFormat.parse(string);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return date;
	}

	/**
	 * Get the current book
	 */
	private Group getCurrentBook() {
		return presenter.getCurrentBook();
	}

	/**
	 * Initialize the tagview related stuff
	 */
	private void initializeRetagView() {
		manager = OpenPageFacade.getInstance();

		// The ReTagMediatorCommand is created and passed to G3 only when the v3 call returns
		// false.
		if (!manager.v3("INITIALIZE_RETAG_VIEW")) {
			manager.G3("INITIALIZE_RETAG_VIEW",
					new ReTagMediatorCommand());
		}

		// onCreate reads presenter right after this method returns, and presenter is assigned only
		// in onResult. So onResult must have run by then.
		manager.Q3("INITIALIZE_RETAG_VIEW", this);

	}
	private void initBadges() {
		// On phones, the filter selector container is moved below the filters text with
		// dimension-based margins. This needs filtersText and filterSelectorContainer, which
		// initViews looks up first.
		if (!AppUtils.isTablet(this)) {
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(
					(int) getResources().getDimension(R.dimen.filter_left_margin),
					(int) getResources().getDimension(R.dimen.filter_top_margin),
					0, 0);
			params.addRule(RelativeLayout.BELOW, filtersText.getId());
			filterSelectorContainer.setLayoutParams(params);
		}

		chapterTopicSelector = (LinearLayout) findViewById(R.id.chapter_topic_selector);
		annotationSelector = (LinearLayout) findViewById(R.id.annotation_selector);
		groupSelector = (LinearLayout) findViewById(R.id.group_selector);

		chapterCountBadge = (TextView) findViewById(R.id.chapter_count_badge);
		annotationCountBadge = (TextView) findViewById(R.id.annotation_count_badge);
		groupCountBadge = (TextView) findViewById(R.id.group_count_badge);

		cancelAnnotationBadge = (ImageView) this
				.findViewById(R.id.btn_cancel_annotation_badge);
		cancelChapterBadge = (ImageView) this
				.findViewById(R.id.btn_cancel_chapter_badge);
		cancelGroupBadge = (ImageView) this
				.findViewById(R.id.btn_cancel_group_badge);

		cancelChapterBadge.setOnClickListener(this);
		cancelAnnotationBadge.setOnClickListener(this);
		cancelGroupBadge.setOnClickListener(this);

	}
	private void initViews() {

		orphanListView = (ListView) findViewById(R.id.listview_orphan_annotations);
		noFeedsText = (TextView) findViewById(R.id.txtNoFeedsFound);
		cancelButton=(Button)findViewById(R.id.btnCancel);
		applyButton=(Button)findViewById(R.id.btnApply);
		filterLayout=(RelativeLayout)findViewById(R.id.filter_layout);
		filterSelectorContainer=findViewById(R.id.filter_selector_container);
		filtersText=(TextView)findViewById(R.id.txt_filters);
		
		// Apply starts disabled, with half alpha. This must come after applyButton is looked up.
		setApplyEnabled(false);
		initBadges();
		
		cancelButton.setOnClickListener(this);
		filtersText.setOnClickListener(this);
		applyButton.setOnClickListener(this);

	}

	private void openFilters() {
		Intent intent = new Intent(this, FeedsFilterActivity.class);
		// Tells the filter screen that it was opened from the retag view, not from the feeds view.
		intent.putExtra("launchFromFeeds", false);
		startActivity(intent);
	}

	/**
	 * Create a new instance of the annotation list adapter
	 */
	private void createAdapter() {

		// Needs the presenter's current book to be non-null. Its id is passed so the adapter knows
		// the active book.
		String activeBookID=getCurrentBook().getId();
		
		// Single choice mode allows one row to be selected at a time; Apply later opens that row.
		orphanListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		adapter = new AnnotationListAdapter(this,
				orphanAnnotations, getBooks(),activeBookID) {
					
			@Override
			public void onProgressClicked(String id) {

				// Assumes the id belongs to an audio annotation, because the cast fails for any
				// other type.
				AudioAnnotation audioAnnot =(AudioAnnotation)annotationStore.getAnnotation(id);
				JSONObject srcObject=null;

				// If put throws, the partly filled object is still sent to the store. The fileId
				// field is always an empty string.
				try{
					srcObject = new JSONObject();
					srcObject.put("id", id);
					srcObject.put("bookId", AppGlobals.openBookId);
					srcObject.put("url", audioAnnot.getDownloadUrl());
					srcObject.put("fileId", "");
					srcObject.put("type","voice");
				}
				catch(JSONException e){
					e.printStackTrace();
				}
				// The store receives the request as a JSON string, not as an object.
				annotationStore.cancelRecordingDownload(srcObject.toString());


			}
			@Override
			public void onVoiceDownloadClicked(String id) {

				AudioAnnotation audioAnnot =(AudioAnnotation)annotationStore.getAnnotation(id);

				JSONObject srcObject=null;

				try{
					srcObject = new JSONObject();
					srcObject.put("id", id);
					// Unlike the cancel request, the start request sends the annotation's label
					// instead of the open book id.
					srcObject.put("label", audioAnnot.getLabel());
					srcObject.put("url", audioAnnot.getDownloadUrl());
					srcObject.put("fileId", "");
					srcObject.put("type","voice");
				}
				catch(JSONException e){
					e.printStackTrace();
				}
				annotationStore.startRecordingDownload(srcObject.toString());

			}

			@Override
			public void onTextClicked(AnnotationModel model) {
				presenter.launchLinkAnnotation(model);
			}

		
		};

	}
	
	private void reloadAnnotations()
	{
		/**
		 * Load the orphan annotations in the background and refresh the list
		 */
		new AsyncTask<Void, Void, Void>() {
			ProgressDialog progressDialog =null;
			@Override
			protected Void doInBackground(Void... params) {
				
				// Runs off the UI thread, so the load and sort do not block the screen while the
				// dialog is shown.
				loadOrphanAnnotations();
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				
				// onPostExecute already runs on the UI thread, so this Runnable runs right away
				// rather than being queued.
				runOnUiThread (new Runnable()
				{

					public void run ()
					{	
						if(progressDialog != null && progressDialog.isShowing()){
							progressDialog.dismiss();
						}
						/**
						 * Test to see if the list is zero
						 */
						if(orphanAnnotations.size()==0)	{
							noFeedsText.setVisibility(View.VISIBLE);
							orphanListView.setVisibility(View.GONE);

						}else{
							noFeedsText.setVisibility(View.GONE);
							orphanListView.setVisibility(View.VISIBLE);
							/**
							 * Initialize an instance of the adapter
							 */
							if(adapter==null){
								createAdapter();
								orphanListView.setAdapter(adapter);
							}//endif create adapter

							else{
								adapter.setAnnotations(orphanAnnotations);
								// The adapter is first built with getBooks() but is updated here
								// with getSelectedBooks().
								adapter.setBooks(getSelectedBooks());
								adapter.notifyDataSetChanged();
								
							}

						}
						
					}
				});
				
			}
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				try{
				progressDialog = new ProgressDialog(ReTagAnnotationActivity.this);
				// The dialog cannot be dismissed by the user, so the screen is blocked until
				// onPostExecute closes it.
				progressDialog.setCancelable(false);
				progressDialog.setMessage("Loading...");
				progressDialog.show();
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.execute();
		
		
		
	}
	

	private void updateBadges() {

		int chapters = model.getPendingChapters().size();
		int annotations = model.getPendingTopics().size();
		int tags = model.getSelectedTags().size();
		

		// Each badge is shown only when its count is above zero. For example, 3 pending chapters
		// shows the chapter selector with "3 " followed by the FEEDS_CHAPTER_BADGE string.
		if (chapters > 0) {
			chapterTopicSelector.setVisibility(View.VISIBLE);
			String text = this.getString(R.string.FEEDS_CHAPTER_BADGE);
			chapterCountBadge.setText(chapters + " " + text);
		} else {
			chapterTopicSelector.setVisibility(View.GONE);
		}

		if (annotations > 0) {
			annotationSelector.setVisibility(View.VISIBLE);
			String text = this.getString(R.string.FEEDS_ANNOTAION_BADGE);
			annotationCountBadge.setText(annotations + " " + text);
		} else {
			annotationSelector.setVisibility(View.GONE);
		}

		if (tags > 0) {
			groupSelector.setVisibility(View.VISIBLE);
			String text = this.getString(R.string.COMMON_GROUP);
			groupCountBadge.setText(tags + " " + text);
		} else {
			groupSelector.setVisibility(View.GONE);
		}
	}
	

	/**
	 * Gets the orphan list from the model and sorts it. It is called only from the background task
	 * in reloadAnnotations.
	 */
	protected void loadOrphanAnnotations() {

		// Request all entries
		ArrayList<AnnotationModel> temp = model.getOrphans();
		annotations = temp;

		orphanAnnotations = new ArrayList<AnnotationModel>();
		orphanAnnotations = annotations;
		
		sortOrphansByDate();
	}
	
	@Override
	public void setAnnotationStore(f.a.a.a.b.c_2 pModel) {
		annotationStore=(AnnotationMediator)pModel;
	}

	@Override
	public void onResult(f.a.a.a.b.c_2 pModel) {
		presenter = (ReTagMediator) pModel;
	}

	public ArrayList<Group> getBooks() {
		return presenter.getBooksForView();
	}

	public ArrayList<Group> getSelectedBooks() {
		return presenter.getBookList();
	}

	protected void openAnnotation(int pos) {
		// open the selected annotation
		AnnotationModel model = orphanAnnotations.get(pos);
		// Display the annotation
		JSONObject jsonPayLoad =model.toJson();
		// Saves the annotation's JSON under its own type, with "retag" as the action.
		annotationStore.saveAnnotation(model.getType(), jsonPayLoad,"retag");

	}

	@Override
	public void onClick(View view) {
		int id=view.getId();
		switch (id) {

		case R.id.btn_cancel_chapter_badge:

			// Each cancel badge hides its selector right away and clears the matching filter in
			// the presenter.
			chapterTopicSelector.setVisibility(View.GONE);
			presenter.clearChapterFilter();
			break;

		case R.id.btn_cancel_annotation_badge:

			annotationSelector.setVisibility(View.GONE);
			presenter.clearTypeFilter();
			break;

		case R.id.btn_cancel_group_badge:

			groupSelector.setVisibility(View.GONE);
			presenter.clearGroupFilter();

			break;

		case R.id.txt_filters:
			openFilters();
			// The adapter's selection is cleared before the filter screen opens.
			clearAdapterSelection();
			break;
			
		case R.id.btnApply:
						// The selected position is read before clearAdapterSelection runs, then
						// the annotation is saved and the activity closes.
						int pos=adapter.getSelectedPosition();
						clearAdapterSelection();
						openAnnotation(pos);
						finish();
						break;

		case R.id.btnCancel:
			clearAdapterSelection();
			// Cancel clears the annotation store's selection, then closes without saving anything.
			annotationStore.removeSelection();
			finish();
			break;

		}
}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because window features have to be requested before
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		/**
		 * Set the content view
		 */
		configurePopupWindow(this);
		setContentView(R.layout.activity_re_tag_annotation);

		/**
		 * Prepare the views
		 */
		initViews();

		/**
		 * Initialize the reader specific instance presenter
		 * and the model here
		 */
		initializeRetagView();

		model = (OrphanFeedsModel) presenter.getFeedsData();
		// The activity is an observer of the model, so update receives its events.
		model.addObserver(this);

		/**
		 * Now begin the load process
		 * Trigger the results
		 */
		presenter.refreshView();
		
		
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Detaches the activity from the presenter. deleteObservers removes every observer of the
		// model, not only this activity.
		presenter.attachActivity(null);
		model.deleteObservers();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true but adds no items, so the menu has no entries.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The badges are refreshed only when the model reports that its filters are applied, for
		// example after returning from the filter screen.
		hasPendingUpdate = model.isApplied();

		/**
		 * Refresh the filter badges when the model has a pending update
		 */
		if (hasPendingUpdate)
			updateBadges();

	}

	public void clearAdapterSelection(){
		// Safe to call before the first load, because the adapter is created lazily.
		if(adapter!=null)
			adapter.clearCache();
	}
	@Override
	public void update(Observable observable, Object data) {
		
		// Expects every event from the model to be an AppEvent; only "orphanListUpdated" triggers
		// a reload.
		app.core.event.AppEvent event = (app.core.event.AppEvent) data;
		
		if(event.name.equals("orphanListUpdated")){
			reloadAnnotations();
		}
		
		
	}
	
	
	public void reloadOnUiThread(){
		// Posts the reload to the UI thread, so the AsyncTask is created and started there even
		// when the caller is on another thread.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				reloadAnnotations();
			}
		});
		
	}
	public void setApplyEnabled(boolean act){
		// Alpha shows the state: full opacity when enabled, half when disabled.
		if(act){
			applyButton.setAlpha(1.0f);
		}else{
			applyButton.setAlpha(0.5f);
			
		}
		applyButton.setEnabled(act);
	}
	
}
