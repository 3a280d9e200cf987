/*
 * Holds one file attached to an annotation: its id, name, size, download URL, source URL, bytes
 * downloaded and download status. populateFromJson fills these fields from JSON and toJson writes
 * part of them back. publishChange wraps a name and body in an AppEvent and hands it to registered
 * observers.
 */
package com.tordenex.reader.annotation.feeds;

import java.io.Serializable;
import java.util.Observable;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.event.AppEvent;

public class AnnotationFile extends Observable implements Serializable {
    private String fileId = "";
    private String fileName = "";
    private int fileSize = 0;
    private String downloadUrl = "";
    private String sourceUrl = "";
    private long bytesDownloaded = 0L;
    private int downloadStatus = 0;

    public void setBytesDownloaded(long bytes) {
        this.bytesDownloaded = bytes;
    }

    /**
     * Only keys present in the JSON overwrite fields, so a missing key keeps the current value. A
     * JSONException (for example a non-numeric "size") stops the remaining keys, but fields
     * already set stay changed.
     */
    public void populateFromJson(JSONObject json) {
        try {
            String text;
            if (json.has("id")) {
                text = json.getString("id");
                this.fileId = text;
            }

            if (json.has("name")) {
                text = json.getString("name");
                this.fileName = text;
            }

            int number;
            if (json.has("size")) {
                number = json.getInt("size");
                this.fileSize = number;
            }

            if (json.has("downloadUrl")) {
                text = json.getString("downloadUrl");
                this.downloadUrl = text;
            }

            if (json.has("downloadStatus")) {
                number = json.getInt("downloadStatus");
                this.downloadStatus = number;
            }

            if (json.has("sourceUrl")) {
                text = json.getString("sourceUrl");
                this.sourceUrl = text;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


    /**
     * Only id, name, size and downloadUrl are written. sourceUrl, bytesDownloaded and
     * downloadStatus are left out, so a round trip through populateFromJson keeps their old
     * values.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();

        try {
            json.put("id", this.fileId);
            json.put("name", this.fileName);
            json.put("size", this.fileSize);
            json.put("downloadUrl", this.downloadUrl);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    /**
     * setChanged is needed because Observable.notifyObservers does nothing unless the object is
     * marked changed. Observers are held by the Observable superclass, which is not Serializable,
     * so they are not part of the serialized form.
     */
    public void publishChange(String name, Object body) {
        AppEvent event = new AppEvent(name, body);
        this.setChanged();
        this.notifyObservers(event);
        this.clearChanged();
    }

    public long getBytesDownloaded() {
        return this.bytesDownloaded;
    }

    public int getDownloadStatus() {
        return this.downloadStatus;
    }

    public String getDownloadUrl() {
        return this.downloadUrl;
    }

    public String getFileId() {
        return this.fileId;
    }

    public String getFileName() {
        return this.fileName;
    }

    public String getSourceUrl() {
        return this.sourceUrl;
    }

    public void setDownloadStatus(int status) {
        this.downloadStatus = status;
    }
}
