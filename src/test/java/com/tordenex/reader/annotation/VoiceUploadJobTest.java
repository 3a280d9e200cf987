/*
 * Both tests record a voice note through the voice editor, save and sync, and capture the service
 * start the sync asks for. They then run UploadService themselves from that intent and read the
 * upload state from the AnnotationUpload table. In the first test the status moves from 0 to 3. In
 * the second, the running task list names another app, so the service writes to uploadStatus.txt
 * and the table shows 1. A later bookshelf start reads the file, sets 3 and deletes it.
 */
package com.tordenex.reader.annotation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import app.download2.AppConstants;
import app.download2.StoragePaths;

import com.ascendlearning.navigate2ereader.R;
import com.taldatra.service.UploadService;
import com.tordenex.bookshelf.BookshelfActivity;
import com.tordenex.main.AppRun;
import com.tordenex.main.StandInServer;
import com.tordenex.reader.ReaderActivity;
import com.tordenex.reader.ReaderPage;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * A voice note's recording is uploaded to the server after the note is saved and synced; an upload
 * that ends while the app is in the background is recorded when the app next starts.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceUploadJobTest {

    @Rule
    public final StandInServer server = new StandInServer();

    @Test
    public void recordingIsUploadedAfterSync() throws Exception {
        ReaderActivity reader = ReaderPage.open(server.url(), "alice@example.com", "alice-pass", "b100");
        String id = recordVoiceNote(reader);
        assertEquals(List.of("0"), uploadStatus(id));

        Intent upload = saveAndSync(reader);
        // Robolectric starts no services on its own, so the captured intent drives create and one
        // startCommand, with flags 0 and start id 1.
        Robolectric.buildService(UploadService.class, upload).create().startCommand(0, 1);

        assertTrue(AppRun.waitFor(() -> uploadStatus(id).equals(List.of("3")), 20000));
    }

    @Test
    public void uploadFinishedInTheBackgroundIsRecordedAtTheNextStart() throws Exception {
        BookshelfActivity shelf = AppRun.logIn(server.url(), "alice@example.com", "alice-pass");
        ReaderActivity reader = ReaderPage.open(shelf, "b100");
        String id = recordVoiceNote(reader);
        Intent upload = saveAndSync(reader);

        // The user has switched to another app: the service writes the result to its status file.
        ActivityManager.RunningTaskInfo other = new ActivityManager.RunningTaskInfo();
        other.topActivity = new ComponentName("com.example.other", "com.example.other.Main");
        // Making another app's activity the top task is how the test puts this app in the
        // background for the service.
        shadowOf((ActivityManager) reader.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(other));
        Robolectric.buildService(UploadService.class, upload).create().startCommand(0, 1);
        File status = new File(StoragePaths.getInstance().getBasePath(), "uploadStatus.txt");
        // The file is polled until it exists and names this note's id.
        assertTrue(AppRun.waitFor(() -> status.exists() && read(status).contains(id), 20000));
        assertEquals(List.of("1"), uploadStatus(id));

        // A new process and a fresh bookshelf start follow. The status moving to 3 and the file
        // vanishing show that this start picked up the background result.
        AppRun.newProcess();
        Robolectric.buildActivity(BookshelfActivity.class, AppRun.start()).setup();
        assertEquals(List.of("3"), uploadStatus(id));
        assertFalse(status.exists());
    }

    /** Selection menu, voice recorder, label, save; the page marks the note and reports it back. */
    private static String recordVoiceNote(ReaderActivity reader) throws Exception {
        // Recording needs RECORD_AUDIO, so it is granted before the recorder screen is built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ReaderPage.chooseFromSelectionMenu(reader, R.id.voice_annotation);
        ReaderPage.pageChecksSelection();
        Intent editor = shadowOf(reader).getNextStartedActivityForResult().intent;
        ActivityController<VoiceAnnotationActivity> voice = Robolectric.buildActivity(VoiceAnnotationActivity.class, editor).setup();
        voice.get().findViewById(R.id.btn_voice_record).performClick();
        // The microphone's part: the recorder writes its file.
        File recording = new File(StoragePaths.getInstance().getBookDirectory("b100"), "recordings/voice_recording_temp" + AppConstants.mp4Extension);
        // No microphone records here, so a small file is written at the recorder's temporary path
        // between the start and stop clicks.
        Files.write(recording.toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});
        // The second click on the same button ends the recording.
        voice.get().findViewById(R.id.btn_voice_record).performClick();
        ((EditText) voice.get().findViewById(R.id.edt_voice_label)).setText("Pronunciation");
        voice.get().saveButton.performClick();
        // The note's id comes from the page's report of the created annotation.
        return ReaderPage.pageCreatesAnnotation(reader).getString("id");
    }

    /** Save & sync; returns the upload service start the app asks the platform for. */
    private static Intent saveAndSync(ReaderActivity reader) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(reader).clickMenuItem(R.id.item_save_sync);
        // A one-element array lets the polling lambda keep the intent it finds.
        Intent[] upload = new Intent[1];
        assertTrue(AppRun.waitFor(() -> {
            // Each poll takes the next started service off the queue and skips starts of other
            // services. The wait ends when the upload service appears or after twenty seconds.
            Intent started = shadowOf(app).getNextStartedService();
            if (started != null && started.getComponent().getClassName().equals(UploadService.class.getName())) {
                upload[0] = started;
            }
            return upload[0] != null;
        }, 20000));
        return upload[0];
    }

    private static List<String> uploadStatus(String id) {
        return ReaderPage.query("SELECT status FROM AnnotationUpload WHERE annotationId = ?", id);
    }

    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()));
        } catch (java.io.IOException e) {
            // A missing or unreadable file reads as empty, so the wait above keeps polling.
            return "";
        }
    }
}
