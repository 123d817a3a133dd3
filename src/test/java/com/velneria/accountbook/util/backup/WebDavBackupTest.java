/*
 * Tests the app's WebDAV backup against the shared LocalDavServer, which is started once for the
 * class. Each test points the app at the server, clears the stored account, marks the last backup
 * time as -1 and builds a new database. Backups are triggered from the account screen, the
 * settings menu, the backup service and the main drawer. Results are checked in the server's
 * AccountBook/yyyy-MM folder, in AutoBackupHistoryActivity, in preferences, notifications and
 * alarms. waitFor is used throughout because network results arrive later on the main looper.
 */
package com.velneria.accountbook.util.backup;

import static com.velneria.accountbook.util.backup.LocalDavServer.PASSWORD;
import static com.velneria.accountbook.util.backup.LocalDavServer.USER;
import static com.velneria.accountbook.util.backup.LocalDavServer.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lihb.spcontentprovider.ContextHolderProvider;
import com.google.android.material.navigation.NavigationView;
import com.velneria.accountbook.App;
import com.velneria.accountbook.AppConstants;
import com.velneria.accountbook.MainActivity;
import com.velneria.accountbook.data.AccountBookDatabase;
import com.velneria.accountbook.data.AccountBookRepository;
import com.velneria.accountbook.data.TestRecords;
import com.velneria.accountbook.event.CategoryChangedEvent;
import com.velneria.accountbook.event.EventBus;
import com.velneria.accountbook.export.DataTransfer;
import com.velneria.accountbook.model.DatabaseEntity.Record;
import com.velneria.accountbook.ui.activity.AutoBackupHistoryActivity;
import com.velneria.accountbook.ui.activity.setting.AutoBackupSettingActivity;
import com.velneria.accountbook.ui.activity.setting.BackupAccountConfigActivity;
import com.velneria.accountbook.ui.services.AutoBackupService;
import com.velneria.accountbook.util.AppPrefs;
import com.velneria.meirisheng.R;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * WebDAV backup (J15) against a real WebDAV server on loopback, from the app's backup screens.
 */
@RunWith(RobolectricTestRunner.class)
public class WebDavBackupTest {
    private static LocalDavServer server;
    private AccountBookRepository repository;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new LocalDavServer();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    @Before
    public void setUp() {
        server.pointAppAtIt();
        // AutoBackupState outlives a single test, so the account and last backup time are reset
        // before each test.
        AutoBackupState.saveAccount(null, null);
        AutoBackupState.setLastBackupTime(-1);
        Robolectric.setupContentProvider(ContextHolderProvider.class);
        AccountBookDatabase.setInstance(null);
        repository = AccountBookRepository.getInstance();
    }

    @After
    public void tearDown() {
        AccountBookDatabase.getInstance().close();
        AccountBookDatabase.setInstance(null);
    }

    @Test
    public void aWrongPasswordIsRefusedAndNotStored() throws Exception {
        // A refused sign-in shows the error toast, leaves the screen open and stores no account
        // name.
        BackupAccountConfigActivity screen = signIn("wrong");

        waitFor(() -> App.getInstance().getString(R.string.wrong_account_or_password).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(screen.isFinishing());
        assertNull(AutoBackupState.getAccountConfig()[0]);
    }

    @Test
    public void twoRecordsAreBackedUpListedRestoredAndTheBackupDeleted() throws Exception {
        BackupAccountConfigActivity account = signIn(PASSWORD);
        // The screen finishing marks an accepted sign-in; the account pair is then stored.
        waitFor(account::isFinishing);
        assertArrayEquals(new String[]{USER, PASSWORD}, AutoBackupState.getAccountConfig());
        saveRecord(1L, 12.5);
        saveRecord(2L, 3000);

        // "back up now" in the backup settings' menu
        AutoBackupSettingActivity settings = Robolectric.buildActivity(AutoBackupSettingActivity.class).setup().get();
        settings.onOptionsItemSelected(new RoboMenuItem());
        // A positive last backup time is the signal that the upload finished.
        waitFor(() -> AutoBackupState.getLastBackupTime() > 0);
        // The backup goes into a folder named for the current year and month, which should now
        // hold exactly one file.
        File month = new File(server.root, "AccountBook/" + new SimpleDateFormat("yyyy-MM").format(new Date()));
        assertEquals(1, month.list().length);

        AutoBackupHistoryActivity history = Robolectric.buildActivity(AutoBackupHistoryActivity.class).setup().get();
        waitFor(() -> history.getAdapter().getData().size() == 1);
        assertEquals(month.getName(), history.getAdapter().getData().get(0).getDisplayName());
        // Clicking the month row opens that folder; the list then holds the single backup file
        // instead.
        clickRow(history, 0);
        waitFor(() -> history.getAdapter().getData().size() == 1 && history.getAdapter().getData().get(0).isCdb());

        repository.clearRecords();
        clickRow(history, 0);
        chooseInDialog(0); // restore
        waitFor(() -> repository.getAllRecords().size() == 2);
        // Both records are back after the restore: 12.5 plus 3000 gives 3012.5.
        assertEquals(3012.5, repository.getAllRecords().stream().mapToDouble(Record::getMoney).sum(), 0.001);

        String backup = history.getAdapter().getData().get(0).getDisplayName();
        // Granted before saving, since the copy goes to the shared export directory.
        shadowOf(App.getInstance()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        clickRow(history, 0);
        chooseInDialog(1); // save to the export folder
        // Equal lengths show that the downloaded copy in the export folder is complete.
        waitFor(() -> new File(DataTransfer.getExportDir(), backup).length() == new File(month, backup).length());

        clickRow(history, 0);
        chooseInDialog(2); // delete
        // After the delete, both the history list and the server folder are empty.
        waitFor(() -> history.getAdapter().getData().isEmpty());
        assertEquals(0, month.list().length);
    }

    @Test
    public void aRefreshTheServerRefusesStopsTheSpinner() throws Exception {
        AutoBackupState.saveAccount(USER, "wrong");
        AutoBackupHistoryActivity history = Robolectric.buildActivity(AutoBackupHistoryActivity.class).setup().get();
        // The initial load is refused first, which shows the toast before the refresh is tried.
        waitFor(() -> App.getInstance().getString(R.string.wrong_account_or_password).equals(ShadowToast.getTextOfLatestToast()));

        // what a pull does: the spinner shows, then the screen's refresh listener runs
        SwipeRefreshLayout srl = history.findViewById(R.id.srl);
        // SwipeRefreshLayout keeps its listener in a private field, so it is read by reflection in
        // order to call it the way a pull would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        srl.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(srl)).onRefresh();
        // The spinner must stop even though the server refuses the refresh.
        waitFor(() -> !srl.isRefreshing());
    }

    @Test
    public void backingUpWithoutAnAccountOpensTheAccountScreen() {
        AutoBackupSettingActivity settings = Robolectric.buildActivity(AutoBackupSettingActivity.class).setup().get();
        // Without a stored account, the menu action opens the account screen and no backup is
        // made.
        settings.onOptionsItemSelected(new RoboMenuItem());

        assertEquals(BackupAccountConfigActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertEquals(-1, AutoBackupState.getLastBackupTime());
    }

    @Test
    public void theServiceBacksUpAndNotifies() throws Exception {
        AutoBackupState.saveAccount(USER, PASSWORD);
        AutoBackupState.setEnabled(true);
        AutoBackupState.setOnlyWifi(false);
        AutoBackupState.setBackupType(0);
        AutoBackupState.setCounter(5);
        saveRecord(1L, 12.5);

        Robolectric.buildService(AutoBackupService.class).create();

        waitFor(() -> AutoBackupState.getLastBackupTime() > 0);
        assertEquals(0, AutoBackupState.getCounter());
        NotificationManager notifications = (NotificationManager) App.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(notifications).getAllNotifications().size() == 1);
    }

    @Test
    public void withWifiOnlyOnAMobileNetworkTheServiceTriesAgainLater() throws Exception {
        AutoBackupState.saveAccount(USER, PASSWORD);
        AutoBackupState.setOnlyWifi(true);

        Robolectric.buildService(AutoBackupService.class).create();

        AlarmManager alarms = (AlarmManager) App.getInstance().getSystemService(Context.ALARM_SERVICE);
        long inMinutes = (shadowOf(alarms).getNextScheduledAlarm().triggerAtTime - System.currentTimeMillis()) / 60000;
        assertEquals(29, inMinutes, 1);
        assertEquals(-1, AutoBackupState.getLastBackupTime());
    }

    @Test
    public void theDrawerBacksUpAndCategoryChangesCountTowardsTheService() throws Exception {
        AutoBackupState.saveAccount(USER, PASSWORD);
        saveRecord(1L, 12.5);
        AppPrefs.putString(AppConstants.KEY_UPDATE_SERVER_URL, "http://127.0.0.1:1/"); // no update server here
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_backup_now, 0);
        waitFor(() -> AutoBackupState.getLastBackupTime() > 0);
        File month = new File(server.root, "AccountBook/" + new SimpleDateFormat("yyyy-MM").format(new Date()));
        // Every file made by the drawer's backup must be a .cdb database.
        for (File backup : month.listFiles()) {
            assertTrue(backup.getName().endsWith(".cdb"));
            assertTrue(backup.delete()); // the other tests count the month's backups
        }

        AutoBackupState.setEnabled(true);
        AutoBackupState.setBackupType(0);
        // A trigger count of 2 from a counter of 0: the first category change only counts, and the
        // second starts AutoBackupService.
        AutoBackupState.setTriggerCount(2);
        AutoBackupState.setCounter(0);
        // Drains the services already started, so the checks below see only starts caused by the
        // events.
        while (shadowOf(App.getInstance()).getNextStartedService() != null) {
            // what the start began
        }
        EventBus.post(new CategoryChangedEvent());
        assertNull(shadowOf(App.getInstance()).getNextStartedService());
        EventBus.post(new CategoryChangedEvent());
        assertEquals(AutoBackupService.class.getName(),
                shadowOf(App.getInstance()).getNextStartedService().getComponent().getClassName());
        // Takes the main activity through its teardown before the test ends.
        controller.pause().stop().destroy();
    }

    /**
     * Fills in the account name and the given password, then confirms; the result arrives
     * asynchronously, so callers wait on it.
     */
    private BackupAccountConfigActivity signIn(String password) {
        BackupAccountConfigActivity screen = Robolectric.buildActivity(BackupAccountConfigActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.et_account)).setText(USER);
        ((EditText) screen.findViewById(R.id.et_password)).setText(password);
        screen.findViewById(R.id.btn_confirm).performClick();
        return screen;
    }

    private void saveRecord(long id, double money) {
        repository.saveRecord(TestRecords.record(id, money, "2024-01-02", 1, repository.getAllCategories().get(0).getCategoryId()));
    }

    // Position 0 of the list is the "..." header, so a row's view holder is one further.
    private static void clickRow(AutoBackupHistoryActivity history, int row) throws Exception {
        RecyclerView list = history.findViewById(R.id.list);
        // Waits for the row's view holder, since the list is laid out only after its data arrives.
        waitFor(() -> list.findViewHolderForAdapterPosition(row + 1) != null);
        list.findViewHolderForAdapterPosition(row + 1).itemView.performClick();
    }

    /**
     * The latest dialog is the row's option list. Its items are 0 restore, 1 save to the export
     * folder and 2 delete, and the position is passed as both position and id.
     */
    private static void chooseInDialog(int item) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, item, item);
    }
}
