/*
 * Lets the user browse the device file system from "/" and pick one supported file, returning its
 * path, name and the updated list of already-picked paths to the calling activity. loadDirectory
 * rebuilds two parallel lists, display entries for the adapter and file paths, so a clicked list
 * position indexes straight into filePaths. onItemClick either descends into a readable directory
 * by calling loadDirectory again, or checks the extension and duplicate list before finishing with
 * RESULT_OK. Read-storage permission is requested with request code 21, and
 * onRequestPermissionsResult handles that same code.
 */
package com.tordenex.reader.annotation;

import android.Manifest;
import android.app.ActionBar;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import app.download2.PermissionRequester;

import com.ascendlearning.navigate2ereader.R;
import com.taldatra.util.AppUtils;
import com.tordenex.main.BaseActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class FileExplorer extends BaseActivity implements
		AdapterView.OnItemClickListener {
	/**
	 * Start directory; loadDirectory also compares against it to decide whether the "/" and "../"
	 * navigation rows are added.
	 */
	private final String rootPath = "/";
	private final String[] requiredPermissions = new String[] { Manifest.permission.READ_EXTERNAL_STORAGE };

	/**
	 * Rows handed to FileExplorerAdapter, each keyed by "filename" and "fileType" ("dir" or
	 * "file"); always kept index-aligned with filePaths.
	 */
	private ArrayList<HashMap<String, String>> entryList = null;
	private HashMap<String, String> currentEntry = null;
	private List<String> filePaths = null;

	private ListView listView;
	private ActionBar actionBar;
    private PermissionRequester storagePermission;
    private ArrayList<String> selectedFiles;

	/**
	 * Adds both the path and the display row, so the two lists stay the same length.
	 */
	private void addFileEntry(File[] files, int i) {
		currentEntry = new HashMap<String, String>();
		File currentFile = files[i];
		filePaths.add(currentFile.getPath());
		if (currentFile.isDirectory()) {
			currentEntry.put("filename", currentFile.getName());
			currentEntry.put("fileType", "dir");
		} else {
			currentEntry.put("filename", currentFile.getName());
			currentEntry.put("fileType", "file");
		}
		entryList.add(currentEntry);
	}

	/**
	 * Shows "../" but stores the parent of the listed directory, e.g. listing "/sdcard/Docs"
	 * stores "/sdcard".
	 */
	private void addParentEntry(File parentFile) {
		currentEntry = new HashMap<String, String>();
		currentEntry.put("filename", "../");
		currentEntry.put("fileType", "dir");
		entryList.add(currentEntry);
		filePaths.add(parentFile.getParent());
	}

	private void addRootEntry() {
		currentEntry = new HashMap<String, String>();
		currentEntry.put("filename", "/");
		currentEntry.put("fileType", "dir");
		entryList.add(currentEntry);
		filePaths.add(rootPath);
	}

	/**
	 * Replaces both lists on every call, so positions from an earlier listing are never reused.
	 * For "/sdcard", position 0 maps to "/", position 1 to "/sdcard"'s parent "/", and the
	 * children follow from position 2.
	 */
	private void loadDirectory(String dirPath) {
		filePaths = new ArrayList<String>();
		entryList = new ArrayList<HashMap<String, String>>();
		File currentDir = new File(dirPath);
		File[] fileList = currentDir.listFiles();
		
		// listFiles returns null when the path cannot be listed; the view then shows "/storage/"
		// instead, or an empty list if that fails too.
		if(fileList == null)
		{
			currentDir = new File("/storage/");
			fileList = currentDir.listFiles();
			if (fileList == null) {
				fileList = new File[0];
			}
		}
		
		// The check uses the requested path, so after a fallback the "../" row points to the
		// parent of "/storage/", which is "/".
		if (!dirPath.equals(rootPath)) {
			addRootEntry();
			addParentEntry(currentDir);
		}
		for (int i = 0; i < fileList.length; i++) {
			addFileEntry(fileList, i);
		}
		FileExplorerAdapter adapter = new FileExplorerAdapter(this, entryList);
		listView.setAdapter(adapter);
	}

	private void bindViews() {
		listView = (ListView) findViewById(R.id.listViewFile);
	}

	private void setupActionBar() {
		actionBar = getActionBar();
		actionBar.setTitle(getResources().getString(R.string.ANNOTATION_FILE_BROWSE));
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);

		actionBar.show();
	}

    /**
     * Registers the item click listener and asks for read access
     * to storage, so that the user can browse to files.
     */
    private void checkStoragePermission() {
        // Item clicks only start being handled here, after the first listing has been bound in
        // onCreate.
        listView.setOnItemClickListener(this);
        // Request code 21 must match the case in onRequestPermissionsResult.
        storagePermission = new PermissionRequester(this, requiredPermissions, 21, getResources().getString(R.string.ANNOTATION_FILE_SDCARD_SETTING_MSG));
        if (!storagePermission.isPermissionGranted())
            storagePermission.requestPermissionWithRationale();
    }

    private void showToast(String msg) {
    	AppUtils.showToast(this,msg, Toast.LENGTH_LONG);
	}

	/**
	 * Returns the text after the last dot with a leading dot, e.g. "notes.final.PDF" gives ".PDF";
	 * a name without a dot, such as "readme", gives ".readme".
	 */
	public String getFileExtension(String strFileName) {
		String ext = null;
		String s = strFileName;
		String t[];

		t = s.split("\\.");
		ext = t[t.length - 1];
		if (ext != null) {
			ext = "." + ext;
		} else {
			ext = "";
		}
		return ext;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView.
		this.requestWindowFeature(Window.FEATURE_ACTION_BAR);
		setContentView(R.layout.file_explorer);
		setupActionBar();
		// listView must be bound before loadDirectory, which sets its adapter.
		bindViews();
        // Paths already picked by the caller; a file on this list is refused, and the list is
        // returned with the new path added.
        selectedFiles = getIntent().getStringArrayListExtra("fileExplorerList");
		loadDirectory(rootPath);
		checkStoragePermission();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		// pos indexes filePaths because it was filled in the same order as the adapter rows.
		File currentFile = new File(filePaths.get(pos));
		if (currentFile.isDirectory()) {
			if (currentFile.canRead()) {
				loadDirectory(filePaths.get(pos));
			} else {
				showToast(getString(R.string.ANNOTATION_FILE_FOLDER_NOT_SUPPORTED));
			}
		} else {
			String extension = getFileExtension(currentFile.getName());
			// This is a case-sensitive per-item comparison against the listed extensions.
			if (!Arrays.asList(".doc, .docx, .txt, .odt,.mp3, .3gp, .wav, .wma,.mp4,.jpg, .jpeg, .png, .gif, .bmp,.xls, .xlsx,.ppt, .pptx,.pdf,.html"
					.split("\\s*,\\s*")).contains(extension)) {
				showToast(getString(R.string.ANNOTATION_FILE_NOT_SUPPORTED_MSG));
			} else {
				// Compares absolute paths, so the same file reached through different directory
				// listings is still found as a duplicate.
				if (!selectedFiles.contains(currentFile.getAbsolutePath())) {
					Intent i = new Intent();
					i.putExtra("filePath", currentFile.getAbsolutePath());
					i.putExtra("fileName", currentFile.getName());
                    selectedFiles.add(currentFile.getAbsolutePath());
                    // The whole list is sent back, so the caller can pass it in again on its next
                    // launch.
                    i.putStringArrayListExtra("fileExplorerList",selectedFiles);
					setResult(RESULT_OK, i);
					finish();
				} else
					showToast(getString(R.string.ANNOTATION_FILE_FILE_ALREADY_ADDED));
			}

		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {

            case 21: {

                // An empty grantResults array, which can happen when the request is interrupted,
                // is treated as a denial.
                if (!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    AppUtils.showToast(this, getString(R.string.ANNOTATION_FILE_SDCARD_PERMISSION_DENIED), Toast.LENGTH_SHORT);
                    AppUtils.showToast(this, getResources().getString(R.string.ANNOTATION_FILE_SDCARD_SETTING_MSG), Toast.LENGTH_SHORT);
                }
            }
        }
    }
}
