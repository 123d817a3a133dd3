package com.velneria.accountbook.util;

import android.content.Context;
import android.graphics.Color;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import com.velneria.accountbook.model.Theme;
import com.velneria.meirisheng.R;

import java.util.List;

/**
 * Colour palettes built on the app's themes, for colour pickers and for new categories and
 * accounts.
 */
public final class ThemeColors {
    /**
     * How far each shade is blended toward white (positive) or black (negative).
     */
    private static final float[] SHADE_STEPS = {0.8f, 0.6f, 0.4f, 0.2f, 0f, -0.2f, -0.4f, -0.6f, -0.8f};

    private ThemeColors() {
    }

    /**
     * The primary colour of every theme, then neutral grey.
     */
    public static int[] getPrimaryColors(Context context) {
        List<Theme> themes = ThemeManager.INSTANCE.getThemes();
        // One extra slot for grey at the end.
        int[] colors = new int[themes.size() + 1];
        for (int i = 0; i < themes.size(); i++) {
            colors[i] = ContextCompat.getColor(context, themes.get(i).getColor());
        }
        // Grey comes last, after the themes in ThemeManager's order.
        colors[themes.size()] = ContextCompat.getColor(context, R.color.md_grey_500);
        return colors;
    }

    /**
     * Shades of the colour from light to dark; the colour itself is the middle one.
     */
    public static int[] getColorShades(Context context, int color) {
        int[] shades = new int[SHADE_STEPS.length];
        for (int i = 0; i < SHADE_STEPS.length; i++) {
            float step = SHADE_STEPS[i];
            // 0.8 toward white keeps 20% of the colour, and -0.8 toward black keeps 20% too; step
            // 0 returns the colour itself at index 4 of 9.
            shades[i] = step >= 0
                    ? ColorUtils.blendARGB(color, Color.WHITE, step)
                    : ColorUtils.blendARGB(color, Color.BLACK, -step);
        }
        return shades;
    }
}
