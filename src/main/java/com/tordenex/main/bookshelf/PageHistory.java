package com.tordenex.main.bookshelf;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bounded stack of reading positions, with the oldest dropped when full. maxSize starts at 0, so
 * call setMaxSize before pushing.
 */
public class PageHistory {
	private ArrayList<JSONObject> history = new ArrayList<JSONObject>();
	private int maxSize;

	public void push(String bookId, JSONObject page) {
		JSONObject point = new JSONObject();

		try {
			Boolean replace = page.getBoolean("isReplacing");

			point.put("bookId", bookId);
			point.put("spineId", page.getString("spineId"));
			point.put("anchor", page.getString("anchor"));

			int historySize = history.size();

			if (historySize == 0) {
				history.add(point);
			} else {
				if (!replace && historySize >= maxSize) {
					// remove head of list
					history.remove(0);
					--historySize;
				}

				// isReplacing overwrites the current top instead of stacking, so no trim is
				// done for it. Example: with maxSize 3, pushing d with replace onto [a,b,c]
				// gives [a,b,d].
				if (replace) {
					// Overwrite last point in the stack
					history.remove(--historySize);
				}

				history.add(point);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void clear() {
		history.clear();

		history = new ArrayList<JSONObject>();
	}

	/**
	 * Returns the point below the top and removes the top, so the returned point becomes the new
	 * top. Returns null when fewer than two points are stored.
	 */
	public String pop() {
		String result = null;
		int historySize = history.size();

		if (historySize > 1) {
			result = history.get(historySize - 2).toString();
			// Remove current top-of-stack item
			history.remove(historySize - 1);
		}

		return result;
	}

	public int size() {
		return history.size();
	}
	
	public void setMaxSize(int maxSize) {
		this.maxSize = maxSize;
	}
}
