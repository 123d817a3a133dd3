/*
 * Tests two things from a launcher start of MainActivity: the dynamic launcher shortcuts it
 * publishes, and the update check it runs. Each test first sets the server's answer: a version
 * code, a forced flag and, in one test, a link. It then starts the app and works the latest
 * showing dialog through its buttons. It checks the preferences saved, the activities and services
 * started, and DownloadManager requests. restart() clears Robolectric's dialog record before
 * starting again, so updateDialog sees only dialogs from the new start.
 */
package com.velneria.accountbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Environment;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.velneria.accountbook.model.DownloadFileInfo;
import com.velneria.accountbook.ui.activity.HistoryActivity;
import com.velneria.accountbook.ui.activity.StatementActivity;
import com.velneria.accountbook.ui.activity.add.AddRecordAndTransferAccountActivity;
import com.velneria.accountbook.ui.services.DownloadService;
import com.velneria.accountbook.util.AppPrefs;
import com.velneria.meirisheng.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import updateserver.UpdateServer;

/**
 * J21 the launcher shortcuts MainActivity publishes; J22 the update check at MainActivity's start,
 * against the update-server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ShortcutAndUpdateTest extends AppStartTestBase {

    /**
     * Returns null both when no dialog was made and when the latest one was dismissed, so a
     * dismissed dialog reads as "nothing offered". Any dialog still showing is cast to
     * AlertDialog.
     */
    private AlertDialog updateDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    private void restart() {
        // Without this reset, a dialog still showing from the first start would be taken for one
        // shown by the second.
        ShadowDialog.reset();
        startFromLauncher();
    }

    @Test
    public void shortcutsPublishedAtStartOpenTheirScreens() throws Exception {
        // 71 is the app's own version, as in LauncherRunner, so no update dialog is shown over the
        // home screen.
        updateServer(71, false);
        startFromLauncher();
        List<ShortcutInfo> shortcuts = app.getSystemService(ShortcutManager.class).getDynamicShortcuts();
        Map<String, Class<?>> screens = new HashMap<>();
        screens.put("dynamic_add_one", AddRecordAndTransferAccountActivity.class);
        screens.put("dynamic_history", HistoryActivity.class);
        screens.put("dynamic_statistics", StatementActivity.class);
        // Exactly three shortcuts are expected. An id missing from the map makes screens.get
        // return null, and the test fails there.
        assertEquals(3, shortcuts.size());
        for (ShortcutInfo shortcut : shortcuts) {
            // The shortcut's intent goes through the routing screen, and the intent it hands on
            // must target the mapped activity.
            Intent next = throughFlash(shortcut.getIntent());
            assertEquals(screens.get(shortcut.getId()).getName(), next.getComponent().getClassName());
        }
    }

    @Test
    public void newerVersionOffersTheUpdateUntilIgnored() throws Exception {
        // 72 is above the app's 71, so the update is offered with the server's text as its
        // message.
        updateServer(72, false);
        startFromLauncher();
        AlertDialog dialog = updateDialog();
        assertNotNull(dialog);
        assertEquals("first\nsecond", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(app.getString(R.string.ignore_this_version), dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        // The neutral button ignores this version: 72 is stored. The next start gets the same
        // answer from the server and shows no dialog.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals(72, AppPrefs.getIgnoreVersion());
        restart();
        assertNull(updateDialog());
    }

    @Test
    public void sameVersionShowsItsReleaseNoteOnce() throws Exception {
        // The stored code 70 differs from the server's 71, which equals the running app's. The
        // dialog then shows 71's note, and its neutral button offers a donation instead of
        // ignoring.
        AppPrefs.setVersionCode(70);
        updateServer(71, false);
        startFromLauncher();
        AlertDialog dialog = updateDialog();
        assertEquals(app.getString(R.string.donate_author), dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        // After the positive button, a second start shows nothing, so the note appears only once.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        restart();
        assertNull(updateDialog());
    }

    @Test
    public void forcedUpdateCannotBeIgnoredAndDownloadsTheApk() throws Exception {
        // The ignored version equals the forced one, yet the dialog still appears. The negative
        // button here reads as exit.
        AppPrefs.setIgnoreVersion(73);
        updateServer(73, true);
        startFromLauncher();
        AlertDialog dialog = updateDialog();
        assertEquals(app.getString(R.string.exit), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // The positive button starts DownloadService with a DownloadFileInfo under the "info"
        // extra. The dialog stays up afterwards, because a forced update cannot be closed this
        // way.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent download = shadowOf(app).getNextStartedService();
        DownloadFileInfo info = download.getParcelableExtra("info");
        assertEquals("http://127.0.0.1:1/app-73.apk", info.getUrl());
        assertTrue(updateDialog().isShowing());

        // Runs the captured intent through a real service: create, then onStartCommand with flags
        // 0 and startId 1. It must enqueue exactly one DownloadManager request.
        DownloadService service = Robolectric.buildService(DownloadService.class, download).create().startCommand(0, 1).get();
        DownloadManager downloads = (DownloadManager) service.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());
    }

    @Test
    public void forcedUpdateStaysAfterItsLinkOrAnApkAlreadyThere() throws Exception {
        // The server field is set directly here because this answer carries a link. The URL must
        // then be written to AppPrefs by hand before the start.
        server = UpdateServer.start(0, new UpdateServer.Version("Mi", 74, "V74", "x", "chunjizhang://add_one", true));
        AppPrefs.putString(AppConstants.KEY_UPDATE_SERVER_URL, server.getUrl());
        startFromLauncher();
        // With a link in the answer, the positive button opens the ADD_ONE screen instead of
        // downloading, and the forced dialog stays.
        updateDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("com.velneria.accountbook.action.ADD_ONE", shadowOf(app).getNextStartedActivity().getAction());
        assertTrue(updateDialog().isShowing());

        // an APK of the expected size already downloaded opens at once
        File apk = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "app-74.apk");
        // The 3 given as size in the info below matches these three bytes. So the service opens
        // the existing APK with ACTION_VIEW instead of queueing a new download.
        Files.write(apk.toPath(), new byte[]{1, 2, 3});
        DownloadFileInfo info = new DownloadFileInfo("http://127.0.0.1:1/app-74.apk", null, "app-74.apk", 3, true);
        Robolectric.buildService(DownloadService.class, new Intent().putExtra("info", info)).create().startCommand(0, 1);
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // This is Android's package-archive MIME type, which makes the view intent install the
        // APK.
        assertEquals("application/vnd.android.package-archive", open.getType());
    }

    @Test
    public void serverDownLeavesTheAppRunning() throws Exception {
        updateServer(72, false);
        // With the server stopped and the field cleared, the update check cannot connect. The home
        // screen must still come up with its list and no dialog.
        server.stop();
        server = null;
        MainActivity main = startFromLauncher();
        assertNull(updateDialog());
        assertFalse(main.isFinishing());
        assertNotNull(main.findViewById(R.id.list));
    }
}
