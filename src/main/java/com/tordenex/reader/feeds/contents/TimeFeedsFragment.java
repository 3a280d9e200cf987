/*
 * Shows the feed's annotations as a list sorted newest first, with an empty-state text when there
 * are none. On view creation it takes the FeedsModel from the hosting FeedsView, observes it and
 * calls refresh. That runs a background task that takes the model's annotation list and sorts it
 * by last-modified time. Back on the UI thread it then either builds the TimeAdapter or pushes the
 * new list into it. Model events reload or rebind the list, and an edited annotation is re-checked
 * against the model's tags and re-sorted. Adapter callbacks hand user actions to the host as ids
 * or JSON strings.
 */
package com.tordenex.reader.feeds.contents;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ascendlearning.navigate2ereader.R;
import com.tordenex.bookshelf.model.Group;
import com.tordenex.reader.annotation.feeds.AnnotationModel;
import com.tordenex.reader.feeds.FeedsActivity;
import com.tordenex.reader.feeds.contents2.TimeAdapter;
import com.tordenex.reader.feeds.model.FeedsModel;
import com.tordenex.reader.feeds.presenter.FeedsView;
import com.tordenex.reader.feeds.presenter.Refreshable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.core.event.AppEvent;

public class TimeFeedsFragment extends Fragment implements Refreshable, Observer {

	private FeedsActivity activity;
	private FeedsView host;
	TimeAdapter adapter;
	private ListView listView;
	private TextView emptyView;
	FeedsModel model;
	ProgressDialog progressDialog = null;
	/**
	 * After a load this is the same list object the model returns, so sorting or removing here
	 * also changes the model's list.
	 */
	private ArrayList<AnnotationModel> annotations;
	private ArrayList<Group> bookshelfItems;
	private ChangeNotifier changeNotifier;
	
	@Override
	public void onResume() {
		super.onResume();
	}
	@Override
	public void refresh() {
		loadAnnotations();
	}
	
	public void setHost(FeedsView h) {
		host = h;
	}

	/**
	 * Only stops the adapter's playback, and does nothing before the first load has created the
	 * adapter.
	 */
	public void refreshAdapter() {
		if(adapter!=null)
			adapter.stopPlayback();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException if the hosting activity is not a FeedsActivity.
		this.activity = (FeedsActivity) activity;
	}
	
	/**
	 * Widens Observable's protected setChanged and clearChanged to public, so code outside the
	 * subclass can set and reset the changed flag.
	 */
	class ChangeNotifier extends Observable {
		  public void setChanged() {
		    super.setChanged();
		  }
		  
		  public void clearChanged() {
			  super.clearChanged();
		  }
		}
	
	// Drops the annotation unless its groups contain every tag of the model.
	private void removeUnmatchedAnnotation(AnnotationModel anno) {
		ArrayList<String> tags = model.getAllTags();
		int userTagCount = tags.size();
		// With no tags in the model, every annotation is kept.
		if(userTagCount>0) {
			boolean removeAnno = false;
			// An annotation with fewer than two groups is removed whatever its tags are.
			// Otherwise, with tags [a, b], groups [a, b, c] keep it, but groups [a, c] remove it
			// because b is not found.
			if(anno.getGroups().length()<2) {
				annotations.remove(anno);
			}
			else {
				int annoTagCount = anno.getGroups().length();
				for(int a=0;a<userTagCount;a++) {
					boolean found = false;
					for(int b=0;b<annoTagCount;b++) {
						try {
							if(tags.get(a).equals(anno.getGroups().get(b))) {
								found = true;
								break;
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					if(!found) {
						removeAnno = true;
						break;
					}
				}
				if(removeAnno) {
					annotations.remove(anno);
					return;
				}
			}
		}
	}
	
	/**
	 * Applies the same visibility rule as the end of a load, for lists changed after loading.
	 */
	private void updateEmptyView() {
		if(annotations.size()==0) {
			emptyView.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
		}
		else {
			emptyView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		// Every notification must carry an AppEvent; a null payload fails on the next line.
		AppEvent event = (AppEvent) data;
		String eventName = event.name;
		// FeedsModel has already removed the item from its list, which is shared with annotations,
		// so only a rebind is needed.
		if(eventName.equals("deleteAnnotation") == true) {
			 activity.runOnUiThread(new Runnable() {
					public void run() {
						adapter.setAnnotations(annotations);
						adapter.notifyDataSetChanged();
						
						updateEmptyView();
					}
				});
		}
		else if(eventName.equals("updateAnnotationFeeds") == true) {
			// This local shadows the model field and is the annotation that sent the event.
			AnnotationModel model = (AnnotationModel) event.data;
			// The callbacks that open an edit register this fragment on the annotation, so
			// unregistering here makes each edit deliver this update once.
			model.deleteObserver(this);
			
			// The list is changed on the UI thread, where the adapter reads it.
			activity.runOnUiThread(new Runnable() {
				public void run() {
					removeUnmatchedAnnotation(model);
					sortAnnotations();
					adapter.setAnnotations(annotations);
					adapter.notifyDataSetChanged();
				}
			});
		}
		else if(eventName.equals("updatedData") == true) {
			// Sent by FeedsModel.setAnnotations, so a replaced list is reloaded and re-sorted.
			loadAnnotations();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		changeNotifier = new ChangeNotifier();
		View v = inflater.inflate(R.layout.fragment_feeds_time, container, false);
		bindViews(v);
		// The cast fails unless getActivity() returns a FeedsView.
		setHost((FeedsView)getActivity());
		model = host.getFeedsModel();
		// Registered before the first refresh so later model events reach update; onDestroyView
		// removes it again.
		model.addObserver(this);
		
		// The book list is read once here and reused for every later adapter update.
		bookshelfItems = host.getBookList();
		
		refresh(); 
		return v;
	}
	
	private void bindViews(View v) {
		listView = (ListView) v.findViewById(R.id.listview_feeds);
		emptyView = (TextView) v.findViewById(R.id.txtNoFeedsFound);
	}
	
	@Override
	public void onDestroyView() {
		// Pairs with addObserver in onCreateView so events stop reaching a fragment whose views
		// are gone.
		model.deleteObserver(this);
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		if(adapter!=null)
			adapter.onDestroy();
		// Dismisses a dialog still showing if the fragment is destroyed during a load.
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
		super.onDestroy();
	}
	
	private void createAdapter() {
		// The selected book id is fixed when the adapter is created; later loads only update its
		// annotations and books.
		String selectedBookId = host.getCurrentBook().getId();
		adapter = new TimeAdapter(getActivity(), annotations, bookshelfItems, selectedBookId) {
			
			@Override
			public void jumpTo(AnnotationModel annotation) {
				// Each callback passes the host an action code with an annotation id or a JSON
				// string.
				host.handleItemAction(annotation.getId(), 105);
			}
			
			@Override
			public void onProgressClick(String id) {
				host.cancelVoiceDownload(id);
			}
			
			@Override
			public void downloadVoice(String id) {
				host.startVoiceDownload(id);
			}
			
			@Override
			public void onTextClick(AnnotationModel feedsModel) {
				host.launchLinkAnnotation(feedsModel);
			}
			
			@Override
			public void deleteAnnotation(String rect) {
				// If building the JSON fails, the delete action is not sent at all.
				String json = "{}";
				JSONObject object;
				try {
					object = new JSONObject();
					object.put("id", rect);
					json = object.toString();
					host.handleItemAction(json, 107);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onHighlightClick(AnnotationModel feedsModel, final View overlapView) {
				// Both this fragment and the host's contents fragment observe the annotation so
				// both hear its update; this fragment unregisters itself in update.
				feedsModel.addObserver(TimeFeedsFragment.this);
				feedsModel.addObserver(host.getContentsFragment());
				
				// Passing overlapView makes the offset the view's screen position instead of the
				// annotation's range.
				String json = buildAnnotationJson(feedsModel, true, overlapView);
				host.setHighlightAnchor(overlapView);
				host.handleItemAction(json, 106);
			}
			
			@Override
			public void editAnnotation(AnnotationModel feedsModel) {
				feedsModel.addObserver(TimeFeedsFragment.this);
				feedsModel.addObserver(host.getContentsFragment());
				
				String json = buildAnnotationJson(feedsModel, true, null);
				host.handleItemAction(json, 106);
			}
			
			@Override
			public void share(final AnnotationModel feedsModel, final View v) {
				feedsModel.addObserver(TimeFeedsFragment.this);
				feedsModel.addObserver(host.getContentsFragment());
				host.showAnnotationPopup(feedsModel,v);
			}
		};
	}
	
	private void loadAnnotations() {
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			// This shadows the field progressDialog, which keeps the shown copy for onDestroy.
			ProgressDialog progressDialog = null;
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				try {
					// An exception while creating or showing the dialog only skips the dialog, and
					// the load still runs.
					progressDialog = new ProgressDialog(activity);
					progressDialog.setCancelable(false);
					progressDialog.setMessage("Loading...");
					progressDialog.show();
					TimeFeedsFragment.this.progressDialog = progressDialog;
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
			
			@Override
			protected Void doInBackground(Void... params) {
				// Runs on a background thread and reads the model's current list.
				ArrayList<AnnotationModel> feedsModels = model.getAnnotations();
				annotations = new ArrayList<AnnotationModel>();
				// annotations now aliases the model's list, so sorting reorders the model too; the
				// list allocated above is kept only when the model has none.
				if (feedsModels != null)
					annotations = feedsModels;
				// Sorts the shared list in place, off the UI thread.
				sortAnnotations();
				return null;
			}
			
			
			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				// onPostExecute already runs on the UI thread, where runOnUiThread runs the
				// Runnable at once.
				activity.runOnUiThread(new Runnable() {
					public void run() {
						if(progressDialog!=null) {
							if(progressDialog.isShowing())
								progressDialog.dismiss();
						}
						
						// With no annotations, the adapter keeps whatever it had and is only
						// hidden.
						if(annotations.size()==0) {
							emptyView.setVisibility(View.VISIBLE);
							listView.setVisibility(View.GONE);
						}
						else {
							emptyView.setVisibility(View.GONE);
							listView.setVisibility(View.VISIBLE);
							// The first load that finds annotations creates the adapter; later
							// loads push the new list and books into it.
							if(adapter == null) {
								createAdapter();
								listView.setAdapter(adapter);
							}
							else {
								adapter.setAnnotations(annotations);
								adapter.setBooks(bookshelfItems);
								adapter.notifyDataSetChanged();
							}
						}
					}
					
				});
			}
		};
		// Each refresh starts a new task with its own dialog.
		task.execute(new Void[0]);
	}
	
	private Date parseDate(String date) {
		String pattern = "EEE MMM dd yyyy kk:mm:ss zzzz";
		SimpleDateFormat format = new SimpleDateFormat(pattern,Locale.US);
		// Starts as the current time, so an unparsable timestamp sorts as now, which is newer than
		// any past date.
		Date date_time = new Date();
		try {
			date_time = format.parse(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return date_time;
	}
	
	/**
	 * Sorts newest first: if A was modified before B, dateB.compareTo(dateA) is positive and A
	 * goes after B. Any exception is printed and loading continues.
	 */
	private void sortAnnotations() {
		try {
			Collections.sort(annotations, new Comparator<AnnotationModel>() {
		        @Override
		        public int compare(AnnotationModel lhs, AnnotationModel rhs) {
		            String dateA = lhs.getLastModifiedTime();
		            String dateB = rhs.getLastModifiedTime();
		            Date dateTimeA = parseDate(dateA);
		            Date dateTimeB = parseDate(dateB);
		            if(dateTimeA!=null && dateTimeB!=null){
		            	return dateTimeB.compareTo(dateTimeA);
		            }
		            else
		            {
		            	return 0;
		            }
		        }
		    });
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns {"offset":{"x","y"},"openInEdit","launchedFromPage":false,"annotations":[id]}. x and
	 * y default to the annotation's start and end range. A view at screen position (40, 300) gives
	 * x 40 and y 300 instead.
	 */
	private String buildAnnotationJson(AnnotationModel annoModel, boolean openEdit, View overlapView) {
		JSONObject offsetObject = new JSONObject();
		JSONArray array = new JSONArray();
		try {
			int x = annoModel.getStartRange();
			int y = annoModel.getEndRange();
			
			if(overlapView!=null) {
				int[] array2 = new int[2];
				overlapView.getLocationOnScreen(array2);
				x = array2[0];
				y = array2[1];
			}
			offsetObject.put("x",x);
			offsetObject.put("y",y);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		array.put(annoModel.getId());
		
		JSONObject object = new JSONObject();
		try {
			object.put("offset", offsetObject);
			object.put("openInEdit", openEdit);
			object.put("launchedFromPage", false);
			object.put("annotations", array);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object.toString();
	}
}
