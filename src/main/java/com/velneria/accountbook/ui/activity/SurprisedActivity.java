package com.velneria.accountbook.ui.activity;

import android.view.View;

import com.velneria.accountbook.base.BaseActivity;
import com.velneria.meirisheng.R;

/**
 * The hidden page the about screen opens on the volume-down key: a thank-you note; a tap closes it.
 */
public final class SurprisedActivity extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_surprised;
    }

    @Override
    protected void initView() {
        super.initView();
        // The activity itself is the listener; onClick tells the views apart by id.
        findViewById(R.id.ll_surprised).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        if (view.getId() == R.id.ll_surprised) {
            // Any tap on the page closes it.
            finish();
        }
    }
}
