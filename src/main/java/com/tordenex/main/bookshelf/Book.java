/*
 * Builds a book from its JSON description: the book's own fields, its spine ids, and every topic
 * at every depth in one flat list. parse reads the book fields and spines, then loads each
 * top-level topic at level 0, and each Topic.load reads its own fields and recurses into child
 * topics at level + 1. Topic is an inner class, so loading at any depth appends to the same
 * book-wide topics and spineList. A JSONException is printed and ends parsing where it was thrown,
 * leaving the fields already read in place.
 */
package com.tordenex.main.bookshelf;

import android.text.Html;
import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Book implements Serializable {
	private String id;
	private String title;
	private String[] spines;
	private String url;
	/**
	 * Pre-order: each topic is added before its children load, so a parent always precedes its
	 * descendants, and getLevel gives the depth.
	 */
	ArrayList<Topic> topics = new ArrayList<Topic>();
	/**
	 * Book spines come first, then topic spines in parse order; the same id can appear more than
	 * once.
	 */
	private ArrayList<String> spineList = new ArrayList<String>();
	/**
	 * Defaults to true, but parse sets it to false when the key is absent.
	 */
	private Boolean forSample = true;
	
	public class Topic implements Serializable {
		private String id;
		private int level = 0;
		private String title;
		private String[] spines;
		private String url;
		
		private void parseTopics(JSONObject container, int level) {
            if (container.has("topics")) {	// Check for child topics
                try {
                	JSONArray temp = container.getJSONArray("topics");
                	int tempSize = temp.length();
                	
                    for (int j = 0; j < tempSize; j++) {
                    	Topic x = new Topic();
                    	JSONObject topicsList = temp.getJSONObject(j);
                    	
                    	// Reads the parent's spines, not the child's, once per child: a parent
                    	// with two spines and three children adds six ids.
                    	if (container.has("spines")) {
                			JSONArray spines = container.getJSONArray("spines");
                			int spinesSize = spines.length();
                			
                			for (int l = 0; l < spinesSize; l++) {
                				spineList.add(spines.getString(l));
                			}
                    	}
                    	
                    	topics.add(x);
                    	x.load(topicsList, level);	// Recursive call for child of parent
                    }
				} catch (JSONException e) {
					e.printStackTrace();
				}
            }
		}
		
		/**
		 * Needs id, title, url and spines; if spines is missing, the exception also skips the
		 * children and spines stays null.
		 */
		public void load(JSONObject topic, int level) {
			Log.d("reader","level:::"+level);
			try {
				id      = topic.getString("id");
				// Html.fromHtml removes markup and decodes entities, so "A &amp; B" becomes "A &
				// B".
				title   = Html.fromHtml(topic.getString("title")).toString();
				url     = topic.getString("url");
				
				this.level = level;
				
				JSONArray spinesList = topic.getJSONArray("spines");
				int len = spinesList.length();
				String[] topicSpines = new String[len];
				
				for (int i = 0; i < len; i++) {
					String spineId = spinesList.getString(i);
					topicSpines[i] = spineId;
					spines = topicSpines;
				}
				
				// Parse child topics, if any
				parseTopics(topic, level + 1);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		public String getId() {
			return id;
		}
		
		public int getLevel() {
			return level;
		}
		
		public String[] getSpines() {
			return spines;
		}
		
		public String getTitle() {
			return title;
		}
		
		public String getUrl() {
			return url;
		}
    }
	
	/**
	 * @brief 
	 * Parse JSON object of this class
	 * 
	 * @param 
	 * data
	 */
	public void parse(JSONObject data) {	
		try {
			id    = data.getString("id");
			title = Html.fromHtml(data.getString("title")).toString();
			url   = data.getString("url");
			
			forSample = data.has("forSample") ? data.getBoolean("forSample") : false;
			
			JSONArray chapters = data.getJSONArray("spines");
			int len = chapters.length();
			String[] bookSpines = new String[len];
			
			for (int i = 0; i < len; i++) {
				String spineId = chapters.getString(i);
				bookSpines[i] = spineId;
				spineList.add(bookSpines[i]);
			}
			
			spines = bookSpines;
			
			if (data.has("topics")) {
            	JSONArray topicData = data.getJSONArray("topics");
            	int len2 = topicData.length();
				
            	for (int z = 0; z < len2; z++) {
					Topic y = new Topic();
					JSONObject container = topicData.getJSONObject(z);
					
	    			// A topic lacking spines gets the latest list seen: that of the previous topic
	    			// that had one, else the book's. Example: book [s1], topic A [s2], topic B
	    			// with none gives B [s2].
	    			if (container.has("spines")) {
	    				JSONArray newTopic = container.getJSONArray("spines");
	    				// Later topics without spines reuse this list
	    				chapters = newTopic;
	    				int newTopicSize = newTopic.length();
	    				
	    				for (int w = 0; w < newTopicSize; w++) {
	    					spineList.add(newTopic.getString(w));
	    				}
	    			} else {
	    				// Writes into the caller's JSON because Topic.load requires a spines key.
	    				container.put("spines", chapters);
	    			}
	    			
	    			topics.add(y);
	    			y.load(container, 0);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public Boolean getForSample() {
		return forSample;
	}
	
	public String getId() {
		return id;
	}

	public String[] getSpines() {
		return spines;
	}

	public String getTitle() {
		return title;
	}
	
	public ArrayList<Topic> getTopics() {
		return topics;
	}
	
	public ArrayList<String> getSpineList() {
		return spineList;
	}
	
	public String getUrl() {
		return url;
	}
}
