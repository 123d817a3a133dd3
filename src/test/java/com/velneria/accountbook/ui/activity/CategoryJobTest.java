/*
 * Robolectric tests of the category screens, driven the way a user would. Each test either
 * launches the manager from a bare caller activity or starts a screen with an explicit intent,
 * then reads the results back from the repository singleton. The helpers share a few rules. start
 * checks where an intent goes before building the activity. page and icons pull a tab's list out
 * of a ViewPager. tap and listed look rows up by category name. add walks the add screen through
 * one save and returns the new id. Stored state is checked against the repository.
 */
package com.velneria.accountbook.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputLayout;
import com.velneria.accountbook.adapter.CategorySelectAdapter;
import com.velneria.accountbook.adapter.RecordListAdapter;
import com.velneria.accountbook.data.AccountBookRepository;
import com.velneria.accountbook.data.TestRecords;
import com.velneria.accountbook.model.CategoryListDrawableModel;
import com.velneria.accountbook.model.DatabaseEntity.Category;
import com.velneria.accountbook.ui.activity.add.AddCategoryActivity;
import com.velneria.accountbook.ui.activity.detail.CategoryDetailActivity;
import com.velneria.accountbook.util.AppPrefs;
import com.velneria.accountbook.util.ThemeColors;
import com.velneria.meirisheng.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import uz.shift.colorpicker.LineColorPicker;

/**
 * J7: categories, from the user centre's category count.
 */
@RunWith(RobolectricTestRunner.class)
public class CategoryJobTest {
    /**
     * Declared as a JUnit rule, so it is applied around every test method in the class.
     */
    @Rule
    public final SyncTasksRule tasks = new SyncTasksRule();
    /**
     * Robolectric's application, used for string resources, theme colours and granting
     * permissions.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private AccountBookRepository repository;
    /**
     * Bare activity that only serves as the launching context, so its shadow records the intent
     * that the code under test starts.
     */
    private Activity caller;

    /**
     * Fails with both class names when an intent goes to the wrong screen, rather than later on a
     * cast. It then runs the full create-start-resume setup and drains the main looper, so posted
     * work has landed before the caller asserts.
     */
    private <T extends Activity> T start(Class<T> type, Intent intent) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * Treats the pager's child at index as the list of that tab: 0 for enabled categories and 1
     * for disabled ones, as the tests use them.
     */
    private static RecyclerView page(CategoryManagerActivity manager, int index) {
        return (RecyclerView) ((ViewPager) manager.findViewById(R.id.vp)).getChildAt(index);
    }

    /**
     * Looks the name up in the adapter's data and uses the first match.
     * findViewHolderForAdapterPosition only returns a holder for a laid-out row, so the list is
     * scrolled and the looper idled before the click. An absent name throws AssertionError instead
     * of a null dereference.
     */
    private static void tap(RecyclerView list, String name) {
        List<Category> data = ((CategorySelectAdapter) list.getAdapter()).getData();
        for (int i = 0; i < data.size(); i++) {
            if (data.get(i).getCategoryName().equals(name)) {
                list.scrollToPosition(i);
                ShadowLooper.idleMainLooper();
                list.findViewHolderForAdapterPosition(i).itemView.performClick();
                return;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    /**
     * Reads the adapter's data, not the views, so rows scrolled off screen still count.
     */
    private static boolean listed(RecyclerView list, String name) {
        for (Category category : ((CategorySelectAdapter) list.getAdapter()).getData()) {
            if (category.getCategoryName().equals(name)) return true;
        }
        return false;
    }

    /**
     * Finds the icon picker fragment hosted in fl_icons and returns one tab of its pager. Tab 0
     * holds the built-in icons and tab 1 the custom folder, as the tests use them.
     */
    private static RecyclerView icons(AddCategoryActivity add, int tab) {
        View picker = add.getSupportFragmentManager().findFragmentById(R.id.fl_icons).requireView();
        return (RecyclerView) ((ViewPager) picker.findViewById(R.id.viewPager)).getChildAt(tab);
    }

    /**
     * Opens the add screen from the manager and fills in a name. It then clicks the built-in icon
     * at iconPosition, sets the colour by picker position, and saves through the menu. The save
     * must finish the screen with RESULT_OK. The returned id comes from the CATEGORY_ID extra,
     * which is -1 when that extra is missing.
     */
    private long add(CategoryManagerActivity manager, String name, int colorPosition, int iconPosition) {
        manager.findViewById(R.id.btn_add_category).performClick();
        AddCategoryActivity add = start(AddCategoryActivity.class, shadowOf(manager).getNextStartedActivity());
        ((EditText) add.findViewById(R.id.et_name)).setText(name);
        icons(add, 0).findViewHolderForAdapterPosition(iconPosition).itemView.performClick();
        ((LineColorPicker) add.findViewById(R.id.color_picker)).setSelectedColorPosition(colorPosition);
        shadowOf(add).clickMenuItem(R.id.save);
        assertTrue(add.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        return shadowOf(add).getResultIntent().getLongExtra("CATEGORY_ID", -1);
    }

    @Before
    public void setUp() {
        repository = AccountBookRepository.getInstance();
        caller = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Covers adding, deleting and disabling, re-enabling, and opening a category's detail screen,
     * all on one manager instance.
     */
    @Test
    public void addDeleteDisableEnableAndDetail() {
        // Set before the launch, so the manager reads the flag when it is created.
        AppPrefs.setTourCategoryManager(false);
        // Launched through LAUNCHER rather than an explicit intent, so start also checks the
        // intent the app builds.
        CategoryManagerActivity.LAUNCHER.start(caller);
        CategoryManagerActivity manager = start(CategoryManagerActivity.class, shadowOf(caller).getNextStartedActivity());
        assertTrue(listed(page(manager, 0), "吃喝饮食"));

        // an empty name is refused
        manager.findViewById(R.id.btn_add_category).performClick();
        AddCategoryActivity empty = start(AddCategoryActivity.class, shadowOf(manager).getNextStartedActivity());
        shadowOf(empty).clickMenuItem(R.id.save);
        assertEquals(app.getString(R.string.category_name_empty), ((TextInputLayout) empty.findViewById(R.id.til_name)).getError().toString());
        assertFalse(empty.isFinishing());
        // The count is still 16 after the refused save, so nothing was stored.
        assertEquals(16, repository.countCategories());

        // Colour position 2 is stored as the third theme primary colour. Icon position 3 becomes
        // an asset URI.
        Category pets = repository.getCategory(add(manager, "宠物", 2, 3));
        Category books = repository.getCategory(add(manager, "书籍", 0, 0));
        assertEquals(ThemeColors.getPrimaryColors(app)[2], (int) pets.getCategoryColor());
        assertTrue(pets.getCategoryIcon(), pets.getCategoryIcon().matches("file:///android_asset/[a-z]+[0-9]?\\.png"));
        assertEquals("file:///android_asset/0.png", books.getCategoryIcon());
        assertTrue(books.getIsActivate());
        // Lets the manager's list refresh reach the first tab before the rows are read.
        ShadowLooper.idleMainLooper();
        assertTrue(listed(page(manager, 0), "宠物") && listed(page(manager, 0), "书籍"));

        // a category with records is disabled, one without is deleted
        repository.saveRecord(TestRecords.record(1L, 30.0, "2024-03-02", 1, 2L));
        // The first menu call enters select mode. The second, after the taps, acts on the
        // selection and opens the confirm dialog.
        manager.onOptionsItemSelected(new RoboMenuItem());
        tap(page(manager, 0), "宠物");
        tap(page(manager, 0), "吃喝饮食");
        manager.onOptionsItemSelected(new RoboMenuItem());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // 宠物 had no records, so it is gone. 吃喝饮食 is kept but inactive, and it moves from tab 0 to
        // tab 1.
        assertNull(repository.getCategory(pets.getCategoryId()));
        assertFalse(repository.getCategory(2L).getIsActivate());
        assertFalse(listed(page(manager, 0), "吃喝饮食"));
        assertTrue(listed(page(manager, 1), "吃喝饮食"));

        // enabled again from the second tab
        ((TabLayout) manager.findViewById(R.id.tabLayout)).getTabAt(1).select();
        // Enabling takes effect with no dialog click, unlike the delete above.
        manager.onOptionsItemSelected(new RoboMenuItem());
        tap(page(manager, 1), "吃喝饮食");
        manager.onOptionsItemSelected(new RoboMenuItem());
        assertTrue(repository.getCategory(2L).getIsActivate());

        // a tap outside select mode opens the category with its records and totals
        ((TabLayout) manager.findViewById(R.id.tabLayout)).getTabAt(0).select();
        tap(page(manager, 0), "吃喝饮食");
        CategoryDetailActivity detail = start(CategoryDetailActivity.class, shadowOf(manager).getNextStartedActivity());
        assertEquals("吃喝饮食", ((TextView) detail.findViewById(R.id.tv_name)).getText().toString());
        assertTrue(((TextView) detail.findViewById(R.id.tv_total_out)).getText().toString().contains("30.00"));
        assertEquals(2, ((RecordListAdapter) ((RecyclerView) detail.findViewById(R.id.list)).getAdapter()).getData().size());
    }

    /**
     * Dragging the row at position 0 onto position 1 swaps them. Afterwards category 2 has serial
     * number 1 and category 1 has 2. The numbers are read from the repository, so the new order
     * has been stored, not only shown.
     */
    @Test
    public void dragSavesTheOrder() {
        AppPrefs.setTourCategoryManager(false);
        // Started with an explicit intent, since only the list matters here.
        CategoryManagerActivity manager = start(CategoryManagerActivity.class, new Intent(app, CategoryManagerActivity.class));
        RecyclerView list = page(manager, 0);
        CategorySelectAdapter adapter = (CategorySelectAdapter) list.getAdapter();
        RecyclerView.ViewHolder first = list.findViewHolderForAdapterPosition(0);
        RecyclerView.ViewHolder second = list.findViewHolderForAdapterPosition(1);
        adapter.onItemDragStart(first);
        adapter.onItemDragMoving(first, second);
        adapter.onItemDragEnd(second);
        assertEquals(1, repository.getCategory(2L).getSerialNumber());
        assertEquals(2, repository.getCategory(1L).getSerialNumber());
    }

    /**
     * Places an empty cat.png in the app's customIcon folder on external storage. The custom tab
     * stays empty until the permission flow has run.
     */
    @Test
    public void customIconsAfterTheStoragePermission() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), app.getString(R.string.app_name) + "/customIcon");
        folder.mkdirs();
        new FileOutputStream(new File(folder, "cat.png")).close();
        AddCategoryActivity add = start(AddCategoryActivity.class, new Intent(app, AddCategoryActivity.class));
        BaseQuickAdapter<?, ?> custom = (BaseQuickAdapter<?, ?>) icons(add, 1).getAdapter();
        assertTrue(custom.getData().isEmpty());
        // The empty view offers the permission request button. Clicking it only starts the
        // request.
        custom.getEmptyView().findViewById(R.id.btn_request_permission).performClick();
        // The grant is made in the shadow application, and the fragment's result callback is then
        // called directly with both results at 0, which is PERMISSION_GRANTED.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        add.getSupportFragmentManager().findFragmentById(R.id.fl_icons).onRequestPermissionsResult(1956,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{0, 0});
        ShadowLooper.idleMainLooper();
        assertEquals(1, custom.getData().size());
        // Picks the custom icon, then a built-in one, then the custom icon again. The custom item
        // must end up marked as selected.
        icons(add, 1).findViewHolderForAdapterPosition(0).itemView.performClick();
        // picked again after a built-in icon was picked
        ShadowLooper.idleMainLooper();
        icons(add, 0).findViewHolderForAdapterPosition(0).itemView.performClick();
        ShadowLooper.idleMainLooper();
        icons(add, 1).findViewHolderForAdapterPosition(0).itemView.performClick();
        assertTrue(((CategoryListDrawableModel) custom.getData().get(0)).isSelected());
        ((EditText) add.findViewById(R.id.et_name)).setText("猫");
        shadowOf(add).clickMenuItem(R.id.save);
        // A custom icon is saved as the file's absolute path, unlike built-ins, which are saved as
        // asset URIs.
        assertEquals(new File(folder, "cat.png").getAbsolutePath(), repository.findCategoryByNameLike("猫").getCategoryIcon());
    }

    /**
     * A plain file sits where the customIcon folder should be, so the folder cannot be listed even
     * though the permissions are granted.
     */
    @Test
    public void customIconFolderThatCannotBeListedShowsNoIcons() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), app.getString(R.string.app_name) + "/customIcon");
        folder.getParentFile().mkdirs();
        new FileOutputStream(folder).close();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AddCategoryActivity add = start(AddCategoryActivity.class, new Intent(app, AddCategoryActivity.class));
        assertTrue(((BaseQuickAdapter<?, ?>) icons(add, 1).getAdapter()).getData().isEmpty());
        // Besides the empty list, no entry logged under the AccountBook tag may carry a throwable.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AccountBook")) {
            assertNull(item.msg, item.throwable);
        }
    }
}
