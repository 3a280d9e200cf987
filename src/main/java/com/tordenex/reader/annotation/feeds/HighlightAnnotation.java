/*
 * Carries a highlight's CSS class and its selected text through JSON, in addition to the
 * AnnotationModel fields.
 */
package com.tordenex.reader.annotation.feeds;

import org.json.JSONException;
import org.json.JSONObject;

public class HighlightAnnotation extends AnnotationModel {

    /**
     * Both fields stay null until fromJson finds their keys.
     */
    private String cssClass, selectedText;

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        json = super.toJson();
        try {
            // Null or empty values are left out of the JSON.
            if ((cssClass != null) && (!cssClass.equals(""))) {
                json.put("cssClass", cssClass);
            }
            if ((selectedText != null) && (!selectedText.equals(""))) {
                json.put("selectedText", selectedText);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public String getCssClass() {
        return cssClass;
    }

    public String getSelectedText(){
        return selectedText;
    }

    @Override
    public void fromJson(JSONObject json) {
        super.fromJson(json);
        try {
            // An absent key leaves the current value untouched.
            if (json.has("cssClass")) {
                this.cssClass = json.getString("cssClass");
            }
            if (json.has("selectedText"))
            {
                this.selectedText = json.getString("selectedText");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
