/*
 * Starts the app from its launcher intent under Robolectric and builds each activity that gets
 * started, in turn, until none is queued. It then waits for a dialog, prints the activity still
 * showing and any dialog title, and draws that activity's window into a PNG under
 * target/launcher/. The update-server URL is written to AppPrefs before the first activity is
 * built, so the start-up update check reaches the local server. The server is stopped in the
 * finally block whatever happens. The test passes only if the last activity left showing is
 * MainActivity.
 */
package com.velneria.accountbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.velneria.accountbook.util.AppPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import updateserver.UpdateServer;

/**
 * The start command (README): starts the app the way the launcher does, follows the activities it
 * starts, prints the one that is showing and writes a PNG of its screen under target/launcher/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class LauncherRunner {

    @Test
    public void startFromLauncher() throws Exception {
        // All activities are built against this one Application, so its shadow collects every
        // activity they start.
        Application app = RuntimeEnvironment.getApplication();
        // The update check asks the local stand-in, which knows only the app's own version.
        UpdateServer server = UpdateServer.start(0, new UpdateServer.Version("Mi", 71, "V3.2.0", "V3.2.0", null, false));
        // This has to come before the first buildActivity, because the update check runs during
        // the start.
        AppPrefs.putString(AppConstants.KEY_UPDATE_SERVER_URL, server.getUrl());
        try {
            Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity showing = null;
            // Each built activity may start another one, for example a router that hands on and
            // finishes. getNextStartedActivity returns null once the queue is empty, and that ends
            // the loop.
            while (intent != null) {
                ComponentName component = intent.resolveActivity(app.getPackageManager());
                System.out.println("started: " + component.getClassName());
                // setup() takes the activity through create, start, resume and visible. The class
                // is loaded from the name the intent resolves to, so activity aliases are followed
                // too.
                Activity activity = Robolectric.buildActivity(Class.forName(component.getClassName()).asSubclass(Activity.class), intent)
                        .setup().get();
                // An activity that finishes during its own setup is passed over, so showing ends
                // as the last built activity still alive. If every activity finishes, it stays
                // null.
                if (!activity.isFinishing()) {
                    showing = activity;
                }
                intent = shadowOf(app).getNextStartedActivity();
            }
            Dialog dialog = null;
            // Polls at most 100 times with 50 ms sleeps, about 5 seconds in all. Each round idles
            // the main looper so posted work, such as the update check's reply, gets to run. It
            // stops at the first dialog.
            for (int i = 0; i < 100 && dialog == null; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
                dialog = ShadowDialog.getLatestDialog();
            }
            System.out.println("showing: " + showing.getClass().getName());
            // getLatestDialog can return a dialog that was already dismissed, so only one that is
            // still showing is reported.
            if (dialog != null && dialog.isShowing()) {
                // appcompat's alertTitle exists only in AlertDialog layouts. For any other dialog
                // the class name is printed instead.
                TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
                System.out.println("dialog: " + (title != null ? title.getText() : dialog.getClass().getName()));
            }
            View root = showing.getWindow().getDecorView();
            // With w360dp at xhdpi (2 px per dp), the decor view is 720 px wide. ARGB_8888 keeps
            // the alpha channel.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            // NATIVE graphics mode makes this draw real pixels rather than an empty bitmap.
            root.draw(new Canvas(bitmap));
            // The relative path resolves against the working directory. The file is named after
            // the activity, so a later run overwrites it.
            File png = new File("target/launcher/" + showing.getClass().getSimpleName() + ".png");
            png.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(png)) {
                // compress returns false when writing fails, and the quality value is ignored for
                // lossless PNG.
                assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
            }
            System.out.println("screen: " + png.getPath());
            // This is checked only after the PNG is written, so a wrong screen still leaves its
            // picture behind.
            assertEquals(MainActivity.class, showing.getClass());
        } finally {
            server.stop();
        }
    }
}
