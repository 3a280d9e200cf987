package com.tordenex.reader.annotation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import app.download2.AppConstants;
import app.download2.StoragePaths;

import com.ascendlearning.navigate2ereader.R;
import com.taldatra.service.UploadService;
import com.tordenex.main.AppRun;
import com.tordenex.reader.ReaderActivity;
import com.tordenex.reader.ReaderPage;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** A voice note's recording is uploaded to the server after the note is saved and synced. */
@RunWith(RobolectricTestRunner.class)
public class VoiceUploadJobTest {

    private String server;

    @Before
    public void start() {
        server = AppRun.startServer();
        AppRun.newProcess();
    }

    @After
    public void stopServer() {
        AppRun.stopServer();
    }

    @Test
    public void recordingIsUploadedAfterSync() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ReaderActivity reader = ReaderPage.open(server, "alice@example.com", "alice-pass", "b100");

        ReaderPage.chooseFromSelectionMenu(reader, R.id.voice_annotation);
        ReaderPage.answerSelectionFree();
        Intent editor = shadowOf(reader).getNextStartedActivityForResult().intent;
        ActivityController<VoiceAnnotationActivity> voice = Robolectric.buildActivity(VoiceAnnotationActivity.class, editor).setup();
        voice.get().findViewById(R.id.btn_voice_record).performClick();
        // The microphone's part: the recorder writes its file.
        File recording = new File(StoragePaths.getInstance().getBookDirectory("b100"), "recordings/voice_recording_temp" + AppConstants.mp4Extension);
        Files.write(recording.toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});
        voice.get().findViewById(R.id.btn_voice_record).performClick();
        ((EditText) voice.get().findViewById(R.id.edt_voice_label)).setText("Pronunciation");
        voice.get().saveButton.performClick();
        String id = ReaderPage.pageCreatesAnnotation(reader).getString("id");
        assertEquals(List.of("0"), ReaderPage.query("SELECT status FROM AnnotationUpload WHERE annotationId = ?", id));

        shadowOf(reader).clickMenuItem(R.id.item_save_sync);
        // The platform's part: the upload service the app starts is run.
        Intent[] upload = new Intent[1];
        assertTrue(AppRun.waitFor(() -> {
            Intent started = shadowOf(app).getNextStartedService();
            if (started != null && started.getComponent().getClassName().equals(UploadService.class.getName())) {
                upload[0] = started;
            }
            return upload[0] != null;
        }, 20000));
        Robolectric.buildService(UploadService.class, upload[0]).create().startCommand(0, 1);

        assertTrue(AppRun.waitFor(() -> ReaderPage.query("SELECT status FROM AnnotationUpload WHERE annotationId = ?", id)
                .equals(List.of("3")), 20000));
    }
}
