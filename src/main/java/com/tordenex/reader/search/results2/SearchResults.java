/*
 * Holds one search term and the matches found for it in four sections, each as a JSONArray.
 * SearchEngine fills and replaces the arrays, and hasResults decides whether a section can be
 * served from this cache. toJson combines them into one object with per-section counts for the
 * "all" view.
 */
package com.tordenex.reader.search.results2;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchResults implements Serializable {
    /**
     * transient, so Java serialization keeps only term. A null array means the section has not
     * been searched; an empty array means it was searched and nothing matched.
     */
    private transient JSONArray bookTextResults;
    private transient JSONArray enrichmentResults;
    private transient JSONArray quizResults;
    private transient JSONArray annotationResults;

    /**
     * Starts as an empty string, which is also the value SearchEngine.clearSearch resets it to.
     */
    private String term = "";

    /**
     * True only when the section's array is set, even if it is empty. Unknown section names,
     * including "all", give false.
     */
    public Boolean hasResults(String section) {

        Boolean result = false;

        if (section.equals("booktext")) {
            result = (getBookTextResults() != null);
        } else if (section.equals("enrichments")) {
            result = (getEnrichmentResults() != null);
        } else if (section.equals("quiz")) {
            result = (getQuizResults() != null);
        } else if (section.equals("annotations")) {
            result = (getAnnotationResults() != null);
        }

        return result;

    }

    /**
     * Calls length() on all four arrays, so every section must be set first, as the "all" chain in
     * SearchEngine does before notifying.
     */
    public JSONObject toJson() {

        JSONObject jsonObject = new JSONObject();
        try {

            JSONObject totals = new JSONObject();
            // The "totalResults" object gives the number of matches per section, for example
            // {"booktext":12,"enrichments":0,"quiz":3,"annotations":1}.
            totals.put("booktext", bookTextResults.length());
            totals.put("enrichments", enrichmentResults.length());
            totals.put("quiz", quizResults.length());
            totals.put("annotations", annotationResults.length());

            jsonObject.put("totalResults", totals);

            jsonObject.put("booktext", bookTextResults);
            jsonObject.put("enrichments", enrichmentResults);
            jsonObject.put("quiz", quizResults);
            jsonObject.put("annotations", annotationResults);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    public JSONArray getAnnotationResults() {
        return annotationResults;
    }

    public JSONArray getBookTextResults() {
        return bookTextResults;
    }

    public JSONArray getEnrichmentResults() {
        return enrichmentResults;
    }

    public JSONArray getQuizResults() {
        return quizResults;
    }

    public String getTerm() {
        return this.term;
    }

    public void setAnnotationResults(JSONArray results) {
        this.annotationResults = results;
    }

    public void setBookTextResults(JSONArray results) {
        this.bookTextResults = results;
    }

    public void setEnrichmentResults(JSONArray results) {
        this.enrichmentResults = results;
    }

    public void setQuizResults(JSONArray results) {
        this.quizResults = results;
    }

    public void setTerm(String term) {
        this.term = term;
    }
}
