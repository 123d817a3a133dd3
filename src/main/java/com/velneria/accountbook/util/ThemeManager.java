/*
 * Holds a fixed list of ten app themes, each built from a display name, a colour resource and a
 * style resource. The chosen theme is remembered as a list index in the separate "theme"
 * SharedPreferences file. selectTheme turns a style id into that index, and getCurrentThemeId
 * turns the stored index back into a style id, falling back to the first entry's style.
 * resolveColorAttr reads a colour from whatever theme a given context carries.
 */
package com.velneria.accountbook.util;

import android.content.Context;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;

import com.velneria.accountbook.App;
import com.velneria.accountbook.model.Theme;
import com.velneria.meirisheng.R;

import java.util.ArrayList;
import java.util.Arrays;

public final class ThemeManager {
    public static final ThemeManager INSTANCE = new ThemeManager();
    /**
     * The stored index refers to positions in this list, so reordering or inserting entries
     * changes which theme an existing saved index selects. Entry 0 uses the same style that
     * getCurrentThemeId returns as its fallback.
     */
    private static final ArrayList<Theme> themes = new ArrayList<>(Arrays.asList(new Theme("默认", R.color.colorPrimary, R.style.AppTheme_NoActionBar), new Theme("红", R.color.md_red_500, R.style.AppTheme_Red), new Theme("黄", R.color.md_yellow_500, R.style.AppTheme_Yellow), new Theme("粉", R.color.md_pink_500, R.style.AppTheme_Pink), new Theme("紫", R.color.md_purple_500, R.style.AppTheme_Purple), new Theme("靛", R.color.md_indigo_500, R.style.AppTheme_Indigo), new Theme("绿", R.color.md_teal_500, R.style.AppTheme_Teal), new Theme("棕", R.color.md_brown_500, R.style.AppTheme_Brown), new Theme("蓝灰", R.color.md_blue_grey_500, R.style.AppTheme_BlueGrey), new Theme("高级黑", R.color.Black, R.style.AppTheme_Black)));

    private ThemeManager() {
    }

    // Resolves a colour attribute of the given context's theme; an attribute holding a colour
    // state list (android.R.attr.textColorPrimary) gives the list's default colour
    public static final int resolveColorAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        // Inline colour types carry the ARGB value directly in data; any other type with a
        // non-zero resourceId is looked up as a colour state list.
        if ((value.type < TypedValue.TYPE_FIRST_COLOR_INT || value.type > TypedValue.TYPE_LAST_COLOR_INT) && value.resourceId != 0) {
            return ContextCompat.getColorStateList(context, value.resourceId).getDefaultColor();
        }
        return value.data;
    }

    public static final int getCurrentThemeId() {
        int themeIndex = App.getInstance().getSharedPreferences("theme", Context.MODE_PRIVATE).getInt("themeIndex", 0);
        // A stored -1 from selectTheme, or any index past the end, falls back to
        // AppTheme_NoActionBar, the same style as entry 0.
        if (themeIndex < 0 || themeIndex >= themes.size()) {
            return R.style.AppTheme_NoActionBar;
        } else {
            return themes.get(themeIndex).getThemeId();
        }
    }

    public final ArrayList<Theme> getThemes() {
        // Returns a new list, so callers can add or remove entries without changing the shared
        // one; the Theme objects inside are still shared.
        ArrayList<Theme> list = new ArrayList<Theme>();
        list.addAll(themes);
        return list;
    }

    public final void selectTheme(Integer id) {
        int index = -1;
        int i = 0;
        for (int size = themes.size(); i < size; ++i) {
            Theme theme = themes.get(i);
            int themeId = theme.getThemeId();
            // There is no break, so if two entries shared a style id the last match would win. A
            // null id or no match leaves index at -1.
            if (id != null && themeId == id.intValue()) {
                index = i;
            }
        }

        // Stores -1 when nothing matched, which getCurrentThemeId then maps to the default style.
        App.getInstance().getSharedPreferences("theme", Context.MODE_PRIVATE).edit().putInt("themeIndex", index).apply();
    }
}
