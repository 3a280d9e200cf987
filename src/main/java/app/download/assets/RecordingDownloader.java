package app.download.assets;

import android.content.Context;

import java.util.ArrayList;
import java.util.Observer;

import org.json.JSONObject;

/**
 * Download queue of voice and file annotation attachments, driven by DownloadManagerProxy.
 */
public interface RecordingDownloader {

    void reset();

    void initialize(Context context);

    void addObserver(Observer observer);

    void addToQueue(String recordingJson);

    void cancelDownload(String recordingJson);

    void deleteDownloads(String annotationId);

    void restoreQueue(ArrayList<JSONObject> records);
}
