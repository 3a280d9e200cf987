/*
 * Launches the app under Robolectric, prints the screen it reaches and saves a picture of it.
 * start() brings up the shared server, asks AppRun for the launcher's next intent, and builds that
 * activity. After a two-second wait it prints every visible text with printTexts and draws the
 * decor view into target/start-screen.png. The server is stopped in a finally block whatever
 * fails.
 */
package com.tordenex.splash;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.tordenex.main.AppRun;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (not a test): starts the stand-in server, launches the app from its launcher
 * activity, follows it to the screen it reaches, prints that screen's activity and visible texts
 * and saves a picture of it as target/start-screen.png.
 * Run: mvn -q test -Dtest=StartApp -DfailIfNoTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        System.out.println("Stand-in server: " + AppRun.startServer());
        try {
            Intent next = AppRun.start();
            // The intent's component names the class; asSubclass throws if that class is not an
            // Activity.
            Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(screen, next).setup().get();
            // The condition never holds, so this waits the full 2000 ms before the screen is read.
            AppRun.waitFor(() -> false, 2000);

            System.out.println();
            System.out.println("Screen: " + screen.getName());
            View root = activity.getWindow().getDecorView();
            printTexts(root);

            // The bitmap takes the decor view's laid-out size, and NATIVE graphics mode makes draw
            // paint real pixels into it.
            Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(picture));
            // The relative path resolves against the working directory, which is the project root
            // under the Maven command.
            File png = new File("target/start-screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Picture: " + png.getAbsolutePath());
        } finally {
            // Stopping here keeps the server from outliving a failed launch or write.
            AppRun.stopServer();
        }
    }

    /**
     * Walks the view tree depth first in child order. It prints each non-empty TextView's text
     * indented by two spaces, or an empty EditText's hint in brackets.
     */
    private static void printTexts(View view) {
        // A view that is not VISIBLE is skipped with its whole subtree, since the recursion below
        // is never reached.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (text.getText().length() > 0) {
                System.out.println("  " + text.getText());
            } else if (view instanceof EditText && text.getHint() != null) {
                System.out.println("  [" + text.getHint() + "]");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
