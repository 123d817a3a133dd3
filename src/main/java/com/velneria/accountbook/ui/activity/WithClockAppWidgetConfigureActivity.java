/*
 * Lets the user pick the background color and transparency of one clock widget, then stores them
 * per widget id in a private SharedPreferences file. initData reads the widget id, loads saved
 * values through Companion.loadPref and previews them on the rl layout. Two LineColorPicker rows
 * choose a base color and then one of its shades, and a SeekBar sets the alpha. Pressing btn_add
 * saves the shade and alpha with savePref, asks WithClockAppWidget to redraw and returns RESULT_OK
 * with the id; leaving any other way keeps the canceled result set at the start.
 * Companion.clearPref removes the four stored keys of one widget.
 */
package com.velneria.accountbook.ui.activity;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import androidx.core.content.ContextCompat;

import com.velneria.accountbook.App;
import com.velneria.accountbook.base.BaseActivity;
import com.velneria.accountbook.util.Logger;
import com.velneria.accountbook.util.ThemeColors;
import com.velneria.accountbook.ui.widget.WithClockAppWidget;
import com.velneria.meirisheng.R;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.HashMap;

import uz.shift.colorpicker.LineColorPicker;
import uz.shift.colorpicker.OnColorChangedListener;

public final class WithClockAppWidgetConfigureActivity extends BaseActivity {
    public static final Companion Companion = new Companion(null);
    /**
     * Id of the widget being configured; 0 means none was passed and closes the screen at once.
     */
    private int appWidgetId;
    private HashMap viewCache;

    // Static shortcuts to the companion's preference helpers
    public static final int loadPref(Context context, int appWidgetId, String key, int defaultValue) {
        return Companion.loadPref(context, appWidgetId, key, defaultValue);
    }

    public static final void clearPref(Context context, int appWidgetId) {
        Companion.clearPref(context, appWidgetId);
    }

    public View findCachedView(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        View view = (View) this.viewCache.get(Integer.valueOf(id));
        if (view != null) {
            return view;
        }
        View found = findViewById(id);
        this.viewCache.put(Integer.valueOf(id), found);
        return found;
    }

    @Override
    public void onClick(View view) {
        Intrinsics.checkParameterIsNotNull(view, "view");
        super.onClick(view);
        if (view.getId() == R.id.btn_add) {
            LineColorPicker lineColorPicker = (LineColorPicker) findCachedView(R.id.color_picker2);
            Intrinsics.checkExpressionValueIsNotNull(lineColorPicker, "color_picker2");
            // The saved color is whatever the shade row holds now; values[1] only drives the
            // preview.
            Companion.savePref(this.mContext, this.appWidgetId, "_bg", lineColorPicker.getColor());
            SeekBar seekBar = (SeekBar) findCachedView(R.id.sb_alpha);
            Intrinsics.checkExpressionValueIsNotNull(seekBar, "sb_alpha");
            // Converts 0–100 progress to a 0–255 alpha, truncating: progress 49 gives 124.95,
            // stored as 124.
            Companion.savePref(this.mContext, this.appWidgetId, "_bg_alpha", (int) ((float) seekBar.getProgress() / 100 * 255));
            // The redraw follows both writes; apply() updates the in-memory preferences at once,
            // so the widget reads the new values.
            WithClockAppWidget.updateWidget(this.mContext, AppWidgetManager.getInstance(App.getInstance()), this.appWidgetId);
            Intent intent = new Intent();
            intent.putExtra("appWidgetId", this.appWidgetId);
            // -1 is RESULT_OK; the widget host expects it together with the same id in order to
            // keep the new widget.
            setResult(-1, intent);
            finish();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Closing on stop drops a configure screen left in the background, so the canceled result
        // stands unless btn_add was pressed.
        finish();
    }

    @Override
    public int getLayoutId() {
        return R.layout.with_clock_app_widget_configure;
    }

    @Override
    protected boolean shouldSkipTheme() {
        return true;
    }

    @Override
    protected void initData() {
        // Values shared with the listeners: bg alpha, bg color, content alpha, content color
        int[] values;
        // 0 is RESULT_CANCELED, set first so backing out or the early finish below cancels adding
        // the widget.
        setResult(0);
        Bundle bundle = getIntent().getExtras();
        // "appWidgetId" is the key AppWidgetManager uses for EXTRA_APPWIDGET_ID.
        this.appWidgetId = bundle != null ? bundle.getInt("appWidgetId", this.appWidgetId) : this.appWidgetId;
        // 0 is AppWidgetManager.INVALID_APPWIDGET_ID; super.initData is skipped in that case.
        if (this.appWidgetId == 0) {
            finish();
            return;
        }
        super.initData();
        // Defaults apply to a widget never saved: background alpha 125 of 255 and color -1, which
        // is opaque white.
        values = new int[]{Companion.loadPref(this, this.appWidgetId, "_bg_alpha", 125), Companion.loadPref(this, this.appWidgetId, "_bg", -1), Companion.loadPref(this, this.appWidgetId, "_content_alpha", 0), Companion.loadPref(this, this.appWidgetId, "_content", 0)};
        SeekBar seekBar = (SeekBar) findCachedView(R.id.sb_alpha);
        Intrinsics.checkExpressionValueIsNotNull(seekBar, "sb_alpha");
        // Reverse of the save conversion: 125 gives 49.0, so the bar shows 49, and saving
        // unchanged then stores 124.
        seekBar.setProgress((int) ((float) values[0] / 255 * 100));
        ((RelativeLayout) findCachedView(R.id.rl)).setBackgroundColor(values[1]);
        RelativeLayout relativeLayout = (RelativeLayout) findCachedView(R.id.rl);
        Intrinsics.checkExpressionValueIsNotNull(relativeLayout, "rl");
        Drawable background = relativeLayout.getBackground();
        Intrinsics.checkExpressionValueIsNotNull(background, "rl.background");
        // Applies the loaded alpha to the preview's background drawable, keeping its color.
        background.setAlpha(values[0]);
        LineColorPicker lineColorPicker = (LineColorPicker) findCachedView(R.id.color_picker1);
        Intrinsics.checkExpressionValueIsNotNull(lineColorPicker, "color_picker1");
        // The first row lists base colors; picking one fills the second row with that color's
        // shades.
        lineColorPicker.setColors(ThemeColors.getPrimaryColors(this.mContext));
        ((LineColorPicker) findCachedView(R.id.color_picker1)).setOnColorChangedListener(new OnColorChangedListener() {
            @Override
            public final void onColorChanged(int color) {
                LineColorPicker shadePicker = (LineColorPicker) WithClockAppWidgetConfigureActivity.this.findCachedView(R.id.color_picker2);
                Intrinsics.checkExpressionValueIsNotNull(shadePicker, "color_picker2");
                LineColorPicker basePicker = (LineColorPicker) WithClockAppWidgetConfigureActivity.this.findCachedView(R.id.color_picker1);
                Intrinsics.checkExpressionValueIsNotNull(basePicker, "color_picker1");
                shadePicker.setColors(ThemeColors.getColorShades(WithClockAppWidgetConfigureActivity.this.mContext, basePicker.getColor()));
                // Preselects the base color itself in the shade row.
                shadePicker.setSelectedColor(basePicker.getColor());
            }
        });
        ((LineColorPicker) findCachedView(R.id.color_picker2)).setOnColorChangedListener(new OnColorChangedListener() {
            @Override
            public final void onColorChanged(int color) {
                // values is shared by all three listeners, so the color set here and the alpha set
                // by the bar stay in step for the preview.
                values[1] = color;
                ((RelativeLayout) WithClockAppWidgetConfigureActivity.this.findCachedView(R.id.rl)).setBackgroundColor(color);
                RelativeLayout relativeLayout = (RelativeLayout) WithClockAppWidgetConfigureActivity.this.findCachedView(R.id.rl);
                Intrinsics.checkExpressionValueIsNotNull(relativeLayout, "rl");
                Drawable background = relativeLayout.getBackground();
                Intrinsics.checkExpressionValueIsNotNull(background, "rl.background");
                // Reapplies the current alpha so the preview keeps the chosen transparency with
                // the new color.
                background.setAlpha(values[0]);
            }
        });
        ((LineColorPicker) findCachedView(R.id.color_picker1)).setSelectedColor(ContextCompat.getColor(this.mContext, R.color.md_grey_500));
        ((LineColorPicker) findCachedView(R.id.color_picker2)).setSelectedColorPosition(0);
        ((SeekBar) findCachedView(R.id.sb_alpha)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                Intrinsics.checkParameterIsNotNull(seekBar, "seekBar");
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Intrinsics.checkParameterIsNotNull(seekBar, "seekBar");
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Intrinsics.checkParameterIsNotNull(seekBar, "seekBar");
                // Same conversion as saving, so the preview matches what btn_add will store.
                values[0] = (int) ((float) progress / 100 * 255);
                RelativeLayout relativeLayout = (RelativeLayout) WithClockAppWidgetConfigureActivity.this.findCachedView(R.id.rl);
                Intrinsics.checkExpressionValueIsNotNull(relativeLayout, "rl");
                Drawable background = relativeLayout.getBackground();
                Intrinsics.checkExpressionValueIsNotNull(background, "rl.background");
                background.setAlpha(values[0]);
            }
        });
        findCachedView(R.id.btn_add).setOnClickListener(this);
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        /**
         * Reads an int from the private preferences file (mode 0 is MODE_PRIVATE) under
         * "appwidget_" + id + key, so id 7 and "_bg" give "appwidget_7_bg", then logs the result.
         */
        public final int loadPref(Context context, int appWidgetId, String key, int defaultValue) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            Intrinsics.checkParameterIsNotNull(key, "key");
            SharedPreferences sharedPreferences = context.getSharedPreferences("com.velneria.accountbook.ui.widget.WithClockAppWidget", 0);
            int value = sharedPreferences.getInt("appwidget_" + appWidgetId + key, defaultValue);
            Logger.log("loadPref:" + appWidgetId + ":" + key + ":" + value);
            return value;
        }

        /**
         * Writes with the same key scheme as loadPref; apply() updates memory at once and writes
         * to disk in the background.
         */
        public final void savePref(Context context, int appWidgetId, String key, int value) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            Intrinsics.checkParameterIsNotNull(key, "key");
            SharedPreferences.Editor editor = context.getSharedPreferences("com.velneria.accountbook.ui.widget.WithClockAppWidget", 0).edit();
            editor.putInt("appwidget_" + appWidgetId + key, value);
            editor.apply();
            Logger.log("savePref:" + appWidgetId + ":" + key + ":" + value);
        }

        /**
         * Removes the four keys initData loads, so the same id would start again from the
         * defaults.
         */
        public final void clearPref(Context context, int appWidgetId) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            SharedPreferences.Editor editor = context.getSharedPreferences("com.velneria.accountbook.ui.widget.WithClockAppWidget", 0).edit();
            editor.remove("appwidget_" + appWidgetId + "_bg_alpha");
            editor.remove("appwidget_" + appWidgetId + "_bg");
            editor.remove("appwidget_" + appWidgetId + "_content_alpha");
            editor.remove("appwidget_" + appWidgetId + "_content");
            editor.apply();
        }
    }
}
