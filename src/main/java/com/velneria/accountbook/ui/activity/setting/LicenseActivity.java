/*
 * Shows the app's open-source licenses as a list read from a bundled JSON asset. initData sets up
 * the RecyclerView, loads the asset synchronously through loadLicenses and hands the parsed list
 * to a LicenseAdapter. scrollToTop lets the base class bring the list back to its start.
 */
package com.velneria.accountbook.ui.activity.setting;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.google.gson.Gson;

import com.google.gson.reflect.TypeToken;
import com.velneria.accountbook.adapter.LicenseAdapter;
import com.velneria.accountbook.base.BaseActivity;
import com.velneria.accountbook.model.License;
import com.velneria.accountbook.util.ToastUtil;
import com.velneria.meirisheng.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;

public final class LicenseActivity extends BaseActivity {
    public static final Launcher Companion = new Launcher();
    /**
     * Id-to-view cache that findCachedView fills.
     */
    private HashMap viewCache;

    /**
     * Reads the whole asset into one string, parses it with Gson as a JSON array of License
     * objects, and closes the stream on every exit. An IOException from opening or reading shows
     * an error toast and returns an empty list, so the screen still opens, just with no rows.
     */
    private final List<License> loadLicenses() {
        try {
            InputStream open = getAssets().open("license/licenseGoogleReleaseReport.json");
            List list;
            try {
                StringBuilder stringBuilder = new StringBuilder();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(open));
                // Lines are joined without their line breaks. JSON treats line breaks as
                // whitespace and cannot hold them raw inside strings, so the parsed result is the
                // same.
                while (true) {
                    String line = bufferedReader.readLine();
                    if (line == null) {
                        break;
                    }
                    stringBuilder.append(line);
                }
                // The anonymous TypeToken subclass keeps the generic type List<License> at
                // runtime, which List.class would lose, so Gson builds License objects rather than
                // maps.
                Object parsed = new Gson().fromJson(stringBuilder.toString(), new TypeToken<List<License>>() {}.getType());
                list = (List) parsed;
            } catch (Throwable throwable) {
                // closeFinally closes the stream and, if closing also fails, attaches that failure
                // to the one being rethrown. A Gson parse error is not an IOException, so it
                // passes the catch below and leaves this method.
                kotlin.io.CloseableKt.closeFinally(open, throwable);
                throw throwable;
            }
            kotlin.io.CloseableKt.closeFinally(open, null);
            return list;
        } catch (IOException e) {
            e.printStackTrace();
            ToastUtil.showToastRes(R.string.error);
            return kotlin.collections.CollectionsKt.emptyList();
        }
    }

    @Override
    public void scrollToTop() {
        super.scrollToTop();
        // Moves the list back to the first item.
        ((RecyclerView) findCachedView(R.id.rv)).scrollToPosition(0);
    }

    public View findCachedView(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        View view = (View) this.viewCache.get(Integer.valueOf(id));
        if (view != null) {
            return view;
        }
        view = findViewById(id);
        this.viewCache.put(Integer.valueOf(id), view);
        return view;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_license;
    }

    @Override
    protected void initData() {
        super.initData();
        setupToolbar(getString(R.string.open_source_license));
        RecyclerView recyclerView = (RecyclerView) findCachedView(R.id.rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(this.mContext));
        BaseQuickAdapter<License, BaseViewHolder> adapter = new LicenseAdapter();
        // Parsing runs on the main thread during initData, before the adapter is attached to the
        // list.
        adapter.setNewData(loadLicenses());
        recyclerView = (RecyclerView) findCachedView(R.id.rv);
        recyclerView.setAdapter(adapter);
    }

    public static final class Launcher {

        private Launcher() {
        }

        public final void start(Context context) {
            context.startActivity(new Intent(context, LicenseActivity.class));
        }
    }
}
