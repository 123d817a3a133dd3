/*
 * Checks the settings screens by opening each one from the intent its caller started and then
 * flipping its switches, answering its dialogs and picking items from its lists. The next helper
 * asserts which screen was started before building it, and answer presses a dialog button with
 * main looper idles on both sides. The first test goes through the tips, colour, transfer,
 * navigation, statement and theme settings, and the second follows the about screen to the licence
 * list. The theme is set back at the end because ThemeManager.INSTANCE keeps it beyond the test.
 */
package com.velneria.accountbook.ui.activity.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.velneria.accountbook.App;
import com.velneria.accountbook.AppConstants;
import com.velneria.accountbook.ui.activity.AboutActivity;
import com.velneria.accountbook.util.AppPrefs;
import com.velneria.accountbook.util.ThemeManager;
import com.velneria.meirisheng.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * J17: the settings screens as the settings screen opens them.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
        // Reading the started intent also removes it, so each call sees the next screen in turn.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    private static void answer(int button) {
        // The idle shows the dialog before its button is looked up, and the second idle runs what
        // the click posts.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void interfaceNavigationThemeAndStatementSettings() throws Exception {
        // The presets make the transfer switch start off and the search switch start on, so each
        // first click below goes one known way.
        AppPrefs.setShowTransferOnHome(false);
        AppPrefs.setDisplaySearch(true);
        Activity settings = Robolectric.buildActivity(SettingActivity.class,
                new Intent(App.getInstance(), SettingActivity.class)).setup().get();
        Switch tips = settings.findViewById(R.id.show_tip_next_switch);
        // the tips switch turns every tour on again, or off
        for (int i = 0; i < 2; i++) {
            tips.performClick();
            assertEquals(tips.isChecked(), AppPrefs.isShowHighLightNext());
            assertEquals(tips.isChecked(), AppPrefs.isTourHome());
        }
        settings.findViewById(R.id.tv_update_log).performClick();
        // The update log opens as a web page with its address in the "url" extra.
        assertEquals(AppConstants.updateLogUrl, shadowOf(settings).getNextStartedActivity().getStringExtra("url"));
        settings.findViewById(R.id.tv_interface_setting).performClick();
        Activity ui = next(settings, ActivityInterfaceSetting.class).get();

        Switch colorful = ui.findViewById(R.id.switch_colorful);
        colorful.performClick();
        assertEquals(colorful.isChecked(), AppPrefs.isColorful());

        // transfers on home: a cancelled confirmation springs back, a confirmed one is saved
        Switch transfers = ui.findViewById(R.id.switch_transfer_on_home);
        transfers.performClick();
        // The negative answer leaves both the switch and the preference off.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(transfers.isChecked());
        assertFalse(AppPrefs.isShowTransferOnHome());
        // so does one left with Back
        transfers.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Cancelling the dialog acts like Back.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(transfers.isChecked());
        transfers.performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        // The check waits up to 100 rounds of 20 ms, idling the main looper each round, for the
        // confirmed value to be stored.
        for (int i = 0; i < 100 && !AppPrefs.isShowTransferOnHome(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(AppPrefs.isShowTransferOnHome());

        ui.findViewById(R.id.tv_nav_setting).performClick();
        Activity nav = next(ui, NavSettingActivity.class).get();
        ((Switch) nav.findViewById(R.id.switch_display_search)).performClick();
        // One click turns off the search shown on the navigation bar, which was preset on.
        assertFalse(AppPrefs.isDisplaySearch());

        ui.findViewById(R.id.tv_statement_setting).performClick();
        Activity statement = next(ui, StatementSettingActivity.class).get();
        Switch percent = statement.findViewById(R.id.switch_grow_percent);
        percent.performClick();
        assertEquals(percent.isChecked(), AppPrefs.isStatementGrowPercent());

        // the picked theme is stored and the picker is drawn again in it
        ui.findViewById(R.id.tv_theme_setting).performClick();
        ActivityController<ThemePickerActivity> picker = next(ui, ThemePickerActivity.class);
        RecyclerView themes = picker.get().findViewById(R.id.rv);
        assertEquals(ThemeManager.INSTANCE.getThemes().size(), themes.getAdapter().getItemCount());
        // The second theme in the list is the red one.
        themes.getChildAt(1).findViewById(R.id.btn_pick).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.style.AppTheme_Red, ThemeManager.getCurrentThemeId());
        // The list is looked up again because the picker is drawn again in the new theme.
        RecyclerView redThemes = picker.get().findViewById(R.id.rv);
        TextView inUse = redThemes.getChildAt(1).findViewById(R.id.btn_pick);
        assertEquals(App.getInstance().getString(R.string.in_use), inUse.getText().toString());
        // The default theme is selected again so that the next test does not start in red.
        ThemeManager.INSTANCE.selectTheme(R.style.AppTheme_NoActionBar);
    }

    @Test
    public void licencesFromTheBundledReport() {
        Activity settings = Robolectric.buildActivity(SettingActivity.class,
                new Intent(App.getInstance(), SettingActivity.class)).setup().get();
        settings.findViewById(R.id.ll_about).performClick();
        Activity about = next(settings, AboutActivity.class).get();
        about.findViewById(R.id.tv_license).performClick();
        Activity licences = next(about, LicenseActivity.class).get();
        RecyclerView list = licences.findViewById(R.id.rv);
        // The list is filled from the licence report bundled with the app, so it holds more than
        // one entry.
        assertTrue(list.getAdapter().getItemCount() > 1);
        TextView project = list.getChildAt(0).findViewById(R.id.tv_project);
        assertEquals("Android AppCompat Library", project.getText().toString());
        // A click on the header opens the project's site as a web page through the "url" extra.
        list.getChildAt(0).findViewById(R.id.ll_header).performClick();
        assertEquals("https://developer.android.com/jetpack/androidx",
                shadowOf(licences).getNextStartedActivity().getStringExtra("url"));
    }
}
