/*
 * Collects a name, a colour from the theme's primary palette and an icon, then adds the category
 * to the repository. The icon preview follows both choices: the colour picker repaints its
 * background, and the icon picker fragment reloads its image. Saving posts a
 * CategoriesChangedEvent so that lists elsewhere reload. It also returns the new id as a result to
 * a caller that used startForResult.
 */
package com.velneria.accountbook.ui.activity.add;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;
import com.velneria.accountbook.base.BaseActivity;
import com.velneria.accountbook.data.AccountBookRepository;
import com.velneria.accountbook.event.CategoriesChangedEvent;
import com.velneria.accountbook.event.EventBus;
import com.velneria.accountbook.model.DatabaseEntity.Category;
import com.velneria.accountbook.ui.fragment.PickerIconFragment;
import com.velneria.accountbook.util.AvatarLoader;
import com.velneria.accountbook.util.IdGenerator;
import com.velneria.accountbook.util.ThemeColors;
import com.velneria.accountbook.util.ToastUtil;
import com.velneria.meirisheng.R;

import uz.shift.colorpicker.LineColorPicker;

/**
 * 添加分类：名称、颜色和图标。保存后以 "CATEGORY_ID" 返回新分类的 id。
 */
public class AddCategoryActivity extends BaseActivity {

    private TextInputLayout nameLayout;
    private EditText nameInput;
    private ImageView iconView;
    private LineColorPicker colorPicker;
    /**
     * The preview and the saved icon start at the picker's default path and keep it until the user
     * taps another icon.
     */
    private String iconPath = PickerIconFragment.Companion.getDefaultIconPath();

    /**
     * A plain start, so no result reaches the caller.
     */
    public static void start(Context context) {
        context.startActivity(new Intent(context, AddCategoryActivity.class));
    }

    /**
     * The result comes back to the fragment's onActivityResult with the given requestCode.
     */
    public static void startForResult(Fragment fragment, int requestCode) {
        fragment.startActivityForResult(new Intent(fragment.requireContext(), AddCategoryActivity.class), requestCode);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_add_category;
    }

    @Override
    protected int getMenuId() {
        return R.menu.activity_add_category;
    }

    @Override
    protected void initData() {
        super.initData();
        setupToolbarTitle(R.string.category_add_title);
        nameLayout = findViewById(R.id.til_name);
        nameInput = findViewById(R.id.et_name);
        iconView = findViewById(R.id.iv_icon);
        colorPicker = findViewById(R.id.color_picker);
        colorPicker.setColors(ThemeColors.getPrimaryColors(mContext));
        colorPicker.setOnColorChangedListener(color -> iconView.setBackgroundColor(color));
        // Paints the preview with the picker's current colour up front; the listener above only
        // covers later picks.
        iconView.setBackgroundColor(colorPicker.getColor());
        AvatarLoader.loadAvatar(iconPath, iconView);

        // Looks for an existing picker first. When the activity is recreated, the fragment the
        // manager restores is reused instead of a second one being added to fl_icons.
        PickerIconFragment picker = (PickerIconFragment) getSupportFragmentManager().findFragmentById(R.id.fl_icons);
        if (picker == null) {
            picker = new PickerIconFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.fl_icons, picker).commit();
        }
        // The picker tells the preselected icon while it loads, then each icon the user taps.
        picker.setSelectedIconPath(iconPath);
        picker.setOnIconSelectedListener(model -> {
            iconPath = model.getIconSrc();
            AvatarLoader.loadAvatar(iconPath, iconView);
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.save) {
            save();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * An empty name is refused; otherwise the category is stored active, after the others.
     */
    private void save() {
        // The name is trimmed, so a name of only spaces counts as empty and shows the error on the
        // input layout.
        String name = nameInput.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            nameLayout.setError(getString(R.string.category_name_empty));
            return;
        }
        // Clears an error left by an earlier empty attempt.
        nameLayout.setError(null);
        Category category = new Category(IdGenerator.generateId(), name, iconPath, colorPicker.getColor(), true, Integer.MAX_VALUE);
        AccountBookRepository.getInstance().addCategory(category);
        EventBus.post(new CategoriesChangedEvent());
        ToastUtil.showToastRes(R.string.save_success);
        // The id is put as a long, so callers read it with getLongExtra under "CATEGORY_ID".
        setResult(Activity.RESULT_OK, new Intent().putExtra("CATEGORY_ID", (long) category.getCategoryId()));
        finish();
    }
}
