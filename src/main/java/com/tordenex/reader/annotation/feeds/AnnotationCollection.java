/*
 * Keeps a labelled list of annotation files in step with JSON, on top of the fields
 * AnnotationModel handles. fromJson reads the label, an optional download status and then the
 * files. parseFiles reuses a current file whose id matches an incoming entry and updates it in
 * place. toJson writes the label and each file's own JSON.
 */
package com.tordenex.reader.annotation.feeds;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnnotationCollection extends AnnotationModel {

    //label
    private String label = "";

    //list of annotation files
    private ArrayList<AnnotationFile> files = new ArrayList<AnnotationFile>();

    //download status
    private int downloadStatus = 0;

    /**
     * Files absent from the array are dropped. A missing "files" key yields an empty list, and a
     * bad entry ends the loop while keeping the entries parsed before it.
     */
    private ArrayList<AnnotationFile> parseFiles(JSONObject json){
        ArrayList<AnnotationFile> fileList = new ArrayList<AnnotationFile>();
        try {
            JSONArray jFiles = json.getJSONArray("files");
            int size = jFiles.length();
            for (int i = 0; i < size; i++) {
                JSONObject obj = jFiles.getJSONObject(i);
                AnnotationFile file = findFile(obj.getString("id"));
                if(file == null){
                    file = new AnnotationFile();
                }

                file.populateFromJson(obj);
                fileList.add(file);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return fileList;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        json = super.toJson();
        try {
            json.put("label", label);
            json.put("files", this.filesToJson());

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Linear search by id that returns the first match or null; fileId must not be null, since
     * equals is called on it.
     */
    public AnnotationFile findFile(String fileId){
        int size = files.size();
        for (int i = 0; i < size; i++) {
            AnnotationFile audFile = files.get(i);
            if(fileId.equals(audFile.getFileId())){
                return audFile;
            }
        }
        return null;
    }

    public JSONArray filesToJson(){
        int size = files.size();
        JSONArray jFiles = new JSONArray();
        for (int i = 0; i < size; i++) {
            jFiles.put(files.get(i).toJson());
        }

        return jFiles;
    }

    /**
     * @return the files
     */
    public ArrayList<AnnotationFile> getFiles() {
        return files;
    }

    /**
     * @return the label
     */
    public String getLabel() {
        return label;
    }

    public void removeFile(String fileId){
        int size = files.size();
        for (int i = 0; i < size; i++) {
            AnnotationFile audFile = files.get(i);
            if(fileId.equals(audFile.getFileId())){
                files.remove(i);
                // Stopping here matters: size was read before the removal, so the loop would
                // otherwise run past the end of the shortened list.
                break;

            }
        }
    }

    @Override
    public void fromJson(JSONObject json) {
        super.fromJson(json);

        try {
            // A missing "label" throws, and the catch then skips the status and the files, leaving
            // the old list in place.
            this.label = json.getString("label");
            if (json.has("downloadStatus")) {
                downloadStatus = json.getInt("downloadStatus");
            }
            // Runs before the assignment, so findFile still searches the previous list for files
            // to reuse.
            this.files = this.parseFiles(json);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
