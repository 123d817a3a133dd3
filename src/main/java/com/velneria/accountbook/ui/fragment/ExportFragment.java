/*
 * Lets the user export account-book data as a database copy, a CSV file or a statistics file, each
 * written by DataTransfer. Clicks reach onClick, which for each export button asks for
 * external-storage write permission (from API 23 for CSV and database, on every version for
 * statistics) and runs the export in the grant callback. CSV and statistics exports first check
 * the category filter, then read the form through buildExportInfo: date range, export type,
 * selected categories and an optional charset. Views are looked up through findCachedView, whose
 * map is filled lazily and emptied in onDestroyView. initView wires every listener and feeds the
 * category grid from a repository observer.
 */
package com.velneria.accountbook.ui.fragment;

import android.os.Build;
import android.text.TextPaint;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velneria.accountbook.adapter.CategorySelectAdapter;
import com.velneria.accountbook.base.BaseFragment;
import com.velneria.accountbook.data.AccountBookRepository;
import com.velneria.accountbook.model.DatabaseEntity.Category;
import com.velneria.accountbook.model.ExportInfo;
import com.velneria.accountbook.ui.dialog.picker.date.DatePickerDialog;
import com.velneria.accountbook.util.ToastUtil;
import com.velneria.accountbook.util.permission.PermissionCallback;
import com.velneria.accountbook.util.permission.PermissionRequest;
import com.velneria.accountbook.export.DataTransfer;
import com.velneria.meirisheng.R;

import java.util.HashMap;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

/**
 * Registers itself as the check-change listener for its two check boxes, and as the click listener
 * for the buttons and labels wired in initView.
 */
public final class ExportFragment extends BaseFragment
    implements android.widget.CompoundButton.OnCheckedChangeListener {
  /**
   * Created once with the fragment, so the selection survives view recreation; buildExportInfo and
   * the empty-selection checks both read it.
   */
  private final CategorySelectAdapter categoryAdapter;
  /**
   * Maps a view id (autoboxed Integer) to the View found under getView(); created on first lookup
   * and emptied when the view is destroyed.
   */
  private HashMap viewCache;

  public ExportFragment() {
    this.categoryAdapter = new CategorySelectAdapter();
  }

  /**
   * Takes no options from the form; runs only after permission is granted or, below API 23,
   * directly.
   */
  private final void exportDatabase() {
    DataTransfer.exportDatabase(this.mContext);
  }

  /**
   * Stops with a tip toast when the filter box is checked but no category is selected; size() <= 0
   * is that empty case. Otherwise the CSV export gets a freshly built ExportInfo.
   */
  private final void exportCsv() {
    CheckBox specifiedCategoriesBox =
        (CheckBox) this.findCachedView(com.velneria.accountbook.R.id.cb_specified_categories);
    if (specifiedCategoriesBox.isChecked()
        && this.categoryAdapter.getSelectedCategories().size() <= 0) {
      ToastUtil.showToastRes(R.string.specified_categories_tip);
      return;
    }
    DataTransfer.exportCsv(this.mContext, buildExportInfo());
  }

  /**
   * Same empty-selection guard as exportCsv, then the same ExportInfo goes to the statistics
   * export.
   */
  private final void exportStatistics() {
    CheckBox specifiedCategoriesBox =
        (CheckBox) this.findCachedView(com.velneria.accountbook.R.id.cb_specified_categories);
    if (specifiedCategoriesBox.isChecked()
        && this.categoryAdapter.getSelectedCategories().size() <= 0) {
      ToastUtil.showToastRes(R.string.specified_categories_tip);
      return;
    }
    DataTransfer.exportStatistics(this.mContext, buildExportInfo());
  }

  /**
   * Reads the form on each call, so it needs a live view: with no root, findCachedView returns
   * null. Example: an untouched start label still shows choose_star_date, so the start time
   * becomes null, while a picked date string passes through unchanged.
   */
  private final ExportInfo buildExportInfo() {
    TextView exportStarTime = (TextView) this.findCachedView(com.velneria.accountbook.R.id.export_star_time);
    String starTimeStr = exportStarTime.getText().toString();
    TextView exportEndTime = (TextView) this.findCachedView(com.velneria.accountbook.R.id.export_end_time);
    String endTimeStr = exportEndTime.getText().toString();
    // The placeholder text means no date was chosen
    if (Intrinsics.areEqual(starTimeStr, this.getString(R.string.choose_star_date))) {
      starTimeStr = null;
    }

    // Same rule for the end label: its placeholder text becomes a null end time.
    if (Intrinsics.areEqual(endTimeStr, this.getString(R.string.choose_end_date))) {
      endTimeStr = null;
    }

    ExportInfo config = ExportInfo.newInstant()
        .setStarStrTime(starTimeStr)
        .setEndStrTime(endTimeStr);
    Spinner exportTypeSpinner = (Spinner) this.findCachedView(com.velneria.accountbook.R.id.export_type);
    // The export type is the spinner's zero-based position, so reordering the spinner entries
    // changes the type sent.
    config = config.setExportType(exportTypeSpinner.getSelectedItemPosition());
    CheckBox specifiedCategoriesBox =
        (CheckBox) this.findCachedView(com.velneria.accountbook.R.id.cb_specified_categories);
    // The selected categories are set whether or not the filter box is checked; the box state goes
    // in as a separate flag.
    config = config.setSpecifiedCategories(specifiedCategoriesBox.isChecked())
        .setCategories(this.categoryAdapter.getSelectedCategories());
    CheckBox customCodeBox = (CheckBox) this.findCachedView(com.velneria.accountbook.R.id.cb_custom_code);
    // setCharset is called only when the custom-code box is checked and its field is non-empty; in
    // every other case the charset is left unset here.
    if (customCodeBox.isChecked()) {
      EditText customCodeInput = (EditText) this.findCachedView(com.velneria.accountbook.R.id.et_custom_code);
      CharSequence customCode = customCodeInput.getText();
      boolean hasCustomCode = customCode.length() > 0;
      if (hasCustomCode) {
        // The charset text comes from the same et_custom_code field whose length was just checked.
        EditText charsetInput = (EditText) this.findCachedView(com.velneria.accountbook.R.id.et_custom_code);
        config.setCharset(charsetInput.getText().toString());
      }
    }

    return config;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    this.clearViewCache();
  }

  /**
   * Returns the view for an id, or null before the view exists. The first call per id runs
   * findViewById and caches the result, and later calls are map hits. For example, initView asks
   * for tv_help twice and the second lookup comes from the map.
   */
  public View findCachedView(int id) {
    if (this.viewCache == null) {
      this.viewCache = new HashMap();
    }

    View view = (View) this.viewCache.get(id);
    if (view == null) {
      // Without a root nothing is cached, so a call after the view is created still performs the
      // lookup.
      View root = this.getView();
      if (root == null) {
        return null;
      }

      view = root.findViewById(id);
      this.viewCache.put(id, view);
    }

    return view;
  }

  @Override
  public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
    // Boxed so a null buttonView gives a null id, which matches neither branch below.
    Integer buttonId;
    if (buttonView != null) {
      buttonId = buttonView.getId();
    } else {
      buttonId = null;
    }

    // Only the two check boxes registered in initView reach this method; other ids are ignored.
    if (buttonId == null || buttonId != R.id.cb_specified_categories) {
      if (buttonId != null && buttonId == R.id.cb_custom_code) {
        EditText customCodeInput = (EditText) this.findCachedView(com.velneria.accountbook.R.id.et_custom_code);
        customCodeInput.setEnabled(isChecked);
        // Unchecking disables the field and puts GBK back in it; since the charset is read only
        // while the box is checked, GBK is the text shown when the box is checked again.
        if (!isChecked) {
          ((EditText) this.findCachedView(com.velneria.accountbook.R.id.et_custom_code)).setText("GBK");
        }
      }
    } else {
      RecyclerView categoryList = (RecyclerView) this.findCachedView(com.velneria.accountbook.R.id.list_category);
      // 8 is View.GONE and 0 is View.VISIBLE, so the category grid is shown only while the filter
      // box is checked.
      int visibility = 8;
      if (isChecked) {
        visibility = 0;
      }

      categoryList.setVisibility(visibility);
    }

  }

  @Override
  public void onClick(final View view) {
    // The base click handling runs first for every click, then the view id picks the action.
    super.onClick(view);
    PermissionRequest permissionRequest;
    PermissionCallback callback;
    DatePickerDialog picker;
    Function0<Unit> resetAction;
    switch (view.getId()) {
      case R.id.btn_export:
        // Runtime permission requests apply from API 23; older versions export straight away.
        if (Build.VERSION.SDK_INT >= 23) {
          permissionRequest = this.obtainPermissionRequest();
          permissionRequest.setPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"});
          callback = new PermissionCallback() {
            @Override
            public void onGranted() {
              exportCsv();
            }

            // A denial does nothing here; only onFailed shows the no-permission toast.
            @Override
            public void onDenied(String[] permissions) {
            }

            @Override
            public void onFailed() {
              ToastUtil.showToastRes(R.string.export_fail_no_permission);
            }
          };
          permissionRequest.setCallback(callback);
          permissionRequest.start();
        } else {
          this.exportCsv();
        }
        break;
      // Unlike the other two exports, statistics always goes through the permission request, with
      // no version check.
      case R.id.btn_export_statistics:
        permissionRequest = this.obtainPermissionRequest();
        permissionRequest.setPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"});
        callback = new PermissionCallback() {
          @Override
          public void onGranted() {
            exportStatistics();
          }

          @Override
          public void onDenied(String[] permissions) {
          }

          @Override
          public void onFailed() {
            ToastUtil.showToastRes(R.string.export_fail_no_permission);
          }
        };
        permissionRequest.setCallback(callback);
        permissionRequest.start();
        break;
      case R.id.btn_export_cdb:
        if (Build.VERSION.SDK_INT >= 23) {
          permissionRequest = this.obtainPermissionRequest();
          permissionRequest.setPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"});
          // Only the database export sets forceSettings on its request.
          permissionRequest.setForceSettings(true);
          callback = new PermissionCallback() {
            @Override
            public void onGranted() {
              exportDatabase();
            }

            @Override
            public void onDenied(String[] permissions) {
            }

            @Override
            public void onFailed() {
              ToastUtil.showToastRes(R.string.export_fail_no_permission);
            }
          };
          permissionRequest.setCallback(callback);
          permissionRequest.start();
        } else {
          this.exportDatabase();
        }
        break;
      case R.id.export_end_time:
        // A new picker is made per click and preset with the label's current text, which may still
        // be the placeholder instead of a date.
        picker = new DatePickerDialog(this.mContext);
        picker.setTitle(this.getString(R.string.choose_end_date));
        TextView exportEndTime = (TextView) this.findCachedView(com.velneria.accountbook.R.id.export_end_time);
        picker.setDate(exportEndTime.getText().toString());

        // Adapts the Kotlin Function1 callback: the chosen date string goes into the end label,
        // where buildExportInfo reads it back.
        class EndDateSetter implements Function1<String, Unit> {
          public final void setDateText(String it) {
            TextView endTimeView =
                (TextView) ExportFragment.this.findCachedView(com.velneria.accountbook.R.id.export_end_time);
            endTimeView.setText(it);
          }

          @Override
          public Unit invoke(String it) {
            setDateText(it);
            return Unit.INSTANCE;
          }
        }

        picker.setOnDateSelected(new EndDateSetter());
        // Reset puts the placeholder back, which buildExportInfo turns into a null end time.
        class EndDateResetter implements Function0<Unit> {
          @Override
          public Unit invoke() {
            resetDateText();
            return Unit.INSTANCE;
          }

          public final void resetDateText() {
            TextView endTimeView =
                (TextView) ExportFragment.this.findCachedView(com.velneria.accountbook.R.id.export_end_time);
            endTimeView.setText(ExportFragment.this.getString(R.string.choose_end_date));
          }
        }

        resetAction = new EndDateResetter();
        picker.setOnReset(resetAction);
        picker.show();
        break;
      case R.id.export_star_time:
        picker = new DatePickerDialog(this.mContext);
        picker.setTitle(this.getString(R.string.choose_star_date));
        TextView exportStarTime = (TextView) this.findCachedView(com.velneria.accountbook.R.id.export_star_time);
        picker.setDate(exportStarTime.getText().toString());

        // Same pattern as the end date: the selected string is written into the start label.
        class StarDateSetter implements Function1<String, Unit> {
          public final void setDateText(String it) {
            TextView starTimeView =
                (TextView) ExportFragment.this.findCachedView(com.velneria.accountbook.R.id.export_star_time);
            starTimeView.setText(it);
          }

          @Override
          public Unit invoke(String it) {
            setDateText(it);
            return Unit.INSTANCE;
          }
        }

        picker.setOnDateSelected(new StarDateSetter());
        // Reset restores the start placeholder, so the export gets a null start time.
        class StarDateResetter implements Function0<Unit> {
          @Override
          public Unit invoke() {
            resetDateText();
            return Unit.INSTANCE;
          }

          public final void resetDateText() {
            TextView starTimeView =
                (TextView) ExportFragment.this.findCachedView(com.velneria.accountbook.R.id.export_star_time);
            starTimeView.setText(ExportFragment.this.getString(R.string.choose_star_date));
          }
        }

        resetAction = new StarDateResetter();
        picker.setOnReset(resetAction);
        picker.show();
        break;
      case R.id.tv_help:
        AlertDialog.Builder builder = new AlertDialog.Builder(this.mContext);
        builder.setTitle(R.string.help);
        builder.setMessage(R.string.export_help_content);
        // A null listener means OK just closes the dialog.
        builder.setPositiveButton(android.R.string.ok, null);
        builder.show();
    }

  }

  @Override
  public int getLayoutId() {
    return R.layout.fragment_export;
  }

  @Override
  protected void initView() {
    super.initView();
    TextView helpView = (TextView) this.findCachedView(com.velneria.accountbook.R.id.tv_help);
    TextPaint paint = helpView.getPaint();
    // 8 is Paint.UNDERLINE_TEXT_FLAG, added to the existing paint flags.
    paint.setFlags(paint.getFlags() | 8);
    EditText customCodeInput = (EditText) this.findCachedView(com.velneria.accountbook.R.id.et_custom_code);
    CheckBox customCodeBox = (CheckBox) this.findCachedView(com.velneria.accountbook.R.id.cb_custom_code);
    // Matches the field's enabled state to the box's initial state, because onCheckedChanged fires
    // only on later changes.
    customCodeInput.setEnabled(customCodeBox.isChecked());
    ((TextView) this.findCachedView(com.velneria.accountbook.R.id.tv_help)).setOnClickListener(this);
    ((Button) this.findCachedView(com.velneria.accountbook.R.id.btn_export_cdb)).setOnClickListener(this);
    ((Button) this.findCachedView(com.velneria.accountbook.R.id.btn_export)).setOnClickListener(this);
    ((Button) this.findCachedView(com.velneria.accountbook.R.id.btn_export_statistics)).setOnClickListener(this);
    ((TextView) this.findCachedView(com.velneria.accountbook.R.id.export_star_time)).setOnClickListener(this);
    ((TextView) this.findCachedView(com.velneria.accountbook.R.id.export_end_time)).setOnClickListener(this);
    ((CheckBox) this.findCachedView(com.velneria.accountbook.R.id.cb_specified_categories))
        .setOnCheckedChangeListener(this);
    ((CheckBox) this.findCachedView(com.velneria.accountbook.R.id.cb_custom_code))
        .setOnCheckedChangeListener(this);
    RecyclerView categoryList = (RecyclerView) this.findCachedView(com.velneria.accountbook.R.id.list_category);
    // The category grid has five columns.
    categoryList.setLayoutManager(new GridLayoutManager(this.mContext, 5));
    // The fragment is the lifecycle owner, and each emitted list replaces the adapter's data.
    AccountBookRepository.getInstance().observeCategories().observe(this,
        new Observer<List<? extends Category>>() {
          @Override
          public final void onChanged(List<? extends Category> it) {
            categoryAdapter.setNewData((List<Category>) it);
          }
        });
    this.categoryAdapter.setSelectionMode(1);
    // A click toggles the selection of the item at that position, which is what the export checks
    // later read.
    this.categoryAdapter.setOnItemClickListener((adapter, itemView, position) ->
        categoryAdapter.toggleSelect(position));
    categoryList.setAdapter(this.categoryAdapter);
  }

  /**
   * Empties the map but keeps it. Called from onDestroyView so views from a destroyed hierarchy
   * are not returned once the view is recreated.
   */
  public void clearViewCache() {
    if (this.viewCache != null) {
      this.viewCache.clear();
    }

  }
}
