/*
 * Maps a cross-reference to another book, with its chapter, spine item and topic, to and from JSON
 * on top of the AnnotationModel fields. The chapterId2 field is stored under the "chapterId" key
 * in both directions.
 */
package com.tordenex.reader.annotation.feeds;

import org.json.JSONException;
import org.json.JSONObject;

public class LinkAnnotation extends AnnotationModel {

    //label
    private String label;

    //linked book id,
    private String linkedBookId;
    private String linkedBookTitle;
    private String linkedTopicId;
    private String chapterId2;
    private String linkedSpineId;
    private String linkedChapterTitle;

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        // org.json's put removes a key when it is given null, so unset fields are absent from the
        // output.
        json = super.toJson();
        try {
            json.put("label", label);
            json.put("linkedBookId", linkedBookId);
            json.put("linkedBookTitle", linkedBookTitle);
            json.put("linkedChapterTitle", linkedChapterTitle);
            json.put("linkedSpineId", linkedSpineId );
            json.put("chapterId", chapterId2);
            json.put("linkedTopicId", linkedTopicId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * @return the label
     */
    public String getLabel() {
        return label;
    }

    /**
     * @return the linkedBookId
     */
    public String getLinkedBookId() {
        return linkedBookId;
    }

    /**
     * @return the linkedBookTitle
     */
    public String getLinkedBookTitle()
    {
        return linkedBookTitle;
    }

    /**
     *
     * @return the linkedChapterTitle
     */
    public String getLinkedChapterTitle()
    {
        return linkedChapterTitle;
    }

    public String getLinkedTopicId()
    {
        return linkedTopicId;
    }

    @Override
    public void fromJson(JSONObject json) {
        super.fromJson(json);
        try {
            // label, linkedBookId, linkedChapterTitle, linkedSpineId and chapterId are required:
            // the first missing one throws and the assignments after it are skipped. For example,
            // without "linkedSpineId" the chapter title is set but chapterId2 keeps its earlier
            // value.
            this.label = json.getString("label");
            this.linkedBookId = json.getString("linkedBookId");
            // The title and the topic id are optional and keep their previous values when absent.
            if(json.has("linkedBookTitle"))
            {
                this.linkedBookTitle = json.getString("linkedBookTitle");
            }
            if(json.has("linkedTopicId"))
            {
                this.linkedTopicId = json.getString("linkedTopicId");
            }
            this.linkedChapterTitle = json.getString("linkedChapterTitle");
            this.linkedSpineId = json.getString("linkedSpineId");
            this.chapterId2 = json.getString("chapterId");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
