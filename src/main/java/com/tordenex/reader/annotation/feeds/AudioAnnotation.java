/*
 * Models one audio annotation. Its label, length, size, audio id and download URL round-trip
 * through JSON, while its download state is kept in memory. fromJson also restores the download
 * status when it is present and resets the pause flag and retry count; toJson writes neither the
 * status, the timestamp nor those flags. publishChange wraps a type and a value in an AppEvent and
 * hands it to each observer registered through addObserver.
 */
package com.tordenex.reader.annotation.feeds;

import java.io.Serializable;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.event.AppEvent;

public class AudioAnnotation extends AnnotationModel {

    public AudioAnnotation() {
    }

    private int length = 0, size = 0;

    private String label = "", audioId = "";

    private String downloadUrl = "";

    private int downloadStatus = 0;

    /**
     * Only changed through setLastUpdated; it is never read from or written to JSON.
     */
    private long lastUpdated = 0;

    /**
     * A boxed Boolean, so setPaused(null) is stored as given and isPaused then returns null.
     */
    private Boolean paused = false;

    private int retryCount = 0;

    /**
     * Observers added or removed through this model are kept here.
     */
    private final ChangeNotifier notifier = new ChangeNotifier();

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        json = super.toJson();
        try {
            json.put("label", label);
            json.put("length", length);
            json.put("size", size);
            json.put("audioId", audioId);
            json.put("downloadUrl", downloadUrl);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public String getAudioId() {
        return audioId;
    }

    /**
     * @return the lastUpdated
     */
    public long getLastUpdated() {
        return lastUpdated;
    }

    /**
     * @return the downloadStatus
     */
    public int getDownloadStatus() {
        return downloadStatus;
    }

    /**
     * @return the label
     */
    public String getLabel() {
        return label;
    }

    /**
     * @return the retryCount
     */
    public int getRetryCount() {
        return retryCount;
    }


    /**
     * @return the downloadUrl
     */
    public String getDownloadUrl() {
        return downloadUrl;
    }

    /**
     * @return the paused
     */
    public Boolean isPaused() {
        return paused;
    }

    /**
     * @param lastUpdated
     *            the lastUpdated to set
     */
    public void setLastUpdated(long lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    /**
     * @param downloadStatus
     *            the downloadStatus to set
     */
    public void setDownloadStatus(int downloadStatus) {
        this.downloadStatus = downloadStatus;
    }

    /**
     * @param paused
     */
    public void setPaused(Boolean paused) {
        this.paused = paused;
    }

    /**
     * @param retryCount
     */
    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }


    @Override
    public void fromJson(JSONObject json) {
        super.fromJson(json);
        try {
            // getString throws on a missing label, and the catch then skips every later field as
            // well as the reset of paused and retryCount.
            this.label = json.getString("label");
            if (json.has("size")) {
                this.size = json.getInt("size");
            }
            if (json.has("length")) {
                this.length = json.getInt("length");
            }
            if (json.has("audioId")) {
                this.audioId = json.getString("audioId");
            }
            if (json.has("downloadUrl")) {
                this.downloadUrl = json.getString("downloadUrl");
            }
            if (json.has("downloadStatus")) {
                this.downloadStatus = json.getInt("downloadStatus");
            }

            // Re-reading JSON restarts the download bookkeeping: a loaded annotation is unpaused
            // and has zero retries.
            paused = false;
            retryCount = 0;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    @Override
    public void addObserver(Observer o) {
        notifier.addObserver(o);
    }

    @Override
    public void publishChange(String type, Object value) {
        AppEvent event = new AppEvent(type, value);

        // Observable.notifyObservers does nothing unless the changed flag is set, so the flag is
        // raised first.
        notifier.setChanged();
        notifier.notifyObservers(event);
        notifier.clearChanged();
    }

    @Override
    public synchronized void deleteObserver(Observer o) {
        notifier.deleteObserver(o);
    }

    // exposes the changed flag so the outer model can publish events
    class ChangeNotifier extends Observable implements Serializable {

        @Override
        public void setChanged() {
            super.setChanged();
        }

        @Override
        public void clearChanged() {
            super.clearChanged();
        }

    }
}
