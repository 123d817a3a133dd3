/*
 * Builds a bottom sheet whose view pager holds an export page and an import page. A tab strip is
 * bound to the pager, so tapping a tab switches the page and swiping moves the selected tab.
 */
package com.velneria.accountbook.ui.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.tabs.TabLayout;
import com.lihb.customviewpager.adapter.FragmentViewPagerAdapter;
import com.velneria.accountbook.ui.fragment.ExportFragment;
import com.velneria.accountbook.ui.fragment.ImportFragment;
import com.velneria.meirisheng.R;

import java.util.Arrays;
import java.util.List;

/**
 * Bottom sheet of the user centre with two tabs: export (ExportFragment) and import
 * (ImportFragment).
 */
public final class ExportAndImportSheet extends BottomSheetDialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sheet_export_and_import, container, false);
        ViewPager viewPager = view.findViewById(R.id.vp_export_and_import);
        // Export is page 0 and import is page 1.
        List<Fragment> pages = Arrays.asList(new ExportFragment(), new ImportFragment());
        // The child fragment manager is used because the pages are nested inside this sheet's
        // fragment.
        FragmentViewPagerAdapter adapter = new FragmentViewPagerAdapter(getChildFragmentManager(), pages);
        // The tab titles are listed in the same order as the pages.
        adapter.setTitles(Arrays.asList(getString(R.string.tab_export), getString(R.string.tab_import)));
        // The adapter is set first so that setupWithViewPager can build one tab per page from its
        // titles.
        viewPager.setAdapter(adapter);
        ((TabLayout) view.findViewById(R.id.tab_export_and_import)).setupWithViewPager(viewPager);
        return view;
    }
}
