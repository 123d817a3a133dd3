/*
 * Shows one stored record. The record id is read from the launch extras, and the record is
 * observed through repository LiveData; each emission refills the money, category, pay account,
 * date, budget flag, type and remark views. showBalance swaps in a second LiveData that carries
 * the pay account's balance for this record. All view lookups go through findCachedView, which
 * memoizes findViewById. The menu opens the edit screen, or asks for confirmation and then deletes
 * the record through the repository; a later null record emission, or any CategoryChangedEvent,
 * closes the screen.
 */
package com.velneria.accountbook.ui.activity.detail;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.transition.ChangeBounds;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import androidx.core.util.Pair;

import com.velneria.accountbook.base.BaseActivity;
import com.velneria.accountbook.data.AccountBookRepository;
import com.velneria.accountbook.event.BalanceChangedEvent;
import com.velneria.accountbook.event.PayAccountBalanceChangedEvent;
import com.velneria.accountbook.event.CategoryChangedEvent;
import com.velneria.accountbook.event.EventBus;
import com.velneria.accountbook.model.DatabaseEntity.Category;
import com.velneria.accountbook.model.DatabaseEntity.PayAccount;
import com.velneria.accountbook.model.DatabaseEntity.Record;
import com.velneria.accountbook.ui.activity.add.AddRecordAndTransferAccountActivity;
import com.velneria.accountbook.util.AppPrefs;
import com.velneria.accountbook.util.AvatarLoader;
import com.velneria.accountbook.util.MoneyFormatter;
import com.velneria.accountbook.util.ToastUtil;
import com.velneria.meirisheng.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.Arrays;
import java.util.HashMap;

/** 展示交易详情 */
public final class RecordDetailsActivity extends BaseActivity {
    /**
     * Single shared launcher instance. The static start at the bottom and callers elsewhere reach
     * the launch logic through it.
     */
    public static final Launcher launcher = new Launcher(null);

    public static final class Launcher {
        private Launcher() {
        }

        /**
         * Public constructor whose marker argument is ignored. It only delegates to the private
         * no-argument constructor.
         */
        public Launcher(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Fills in omitted arguments from a bit mask. When bit 4 is set, the caller did not supply
         * sharedElements, so they are forced to null whatever was passed. For example,
         * start(context, id) passes mask 4, which gives null shared elements and a plain
         * startActivity. The trailing marker is never read.
         */
        public static void startWithDefaults(Launcher launcher, Context context, long recordId, Pair<View, String>[] sharedElements, int mask, Object marker) {
            if ((mask & 4) != 0) {
                sharedElements = null;
            }

            launcher.start(context, recordId, sharedElements);
        }

        /** Kotlin callers' form: no shared elements. */
        public final void start(Context context, long recordId) {
            startWithDefaults(this, context, recordId, null, 4, null);
        }

        /**
         * Puts recordId under the key "recordId", which initData reads back with getLong. A scene
         * transition is used only when the context is an Activity and shared elements were given.
         * An application context, or a null array, falls through to a plain start with no
         * animation.
         */
        public final void start(Context context, long recordId, Pair<View, String>[] sharedElements) {
            Intrinsics.checkNotNullParameter(context, "context");
            Intent intent = new Intent(context, RecordDetailsActivity.class);
            intent.putExtra("recordId", recordId);
            if (context instanceof Activity && sharedElements != null) {
                ContextCompat.startActivity(context, intent, ActivityOptionsCompat.makeSceneTransitionAnimation((Activity) context, Arrays.copyOf(sharedElements, sharedElements.length)).toBundle());
            } else {
                context.startActivity(intent);
            }

        }
    }
    /**
     * Read once from AppPrefs in initData. A preference change made while this screen is open is
     * not picked up until it is recreated.
     */
    private boolean colorText;
    private Long balanceChangeNoteId;
    /**
     * Kept so showBalance can detach the previous balance source before subscribing a new one.
     * Without this, every record emission would add another observer writing into tv_balance.
     */
    private LiveData<Double> balanceLiveData;
    /**
     * Stays -1 until the first record arrives, and may become null from the record. onClick checks
     * both values before opening the pay account detail.
     */
    private Long payAccountId = -1L;
    private long recordId;
    /**
     * Stays -1 until the first record arrives. onClick passes it on as it is, with no check.
     */
    private long categoryId = -1L;

    /**
     * Sets the "calculating" placeholder first, so a slow or absent balance never leaves an older
     * value on screen. For an empty pay account, the balance and its title are hidden (8 is
     * View.GONE). Otherwise both are shown (0 is View.VISIBLE), and the balance is observed by pay
     * account id and record id.
     */
    private void showBalance(Record record) {
        ((TextView) this.findCachedView(com.velneria.accountbook.R.id.tv_balance)).setText(R.string.calculating);
        // Old observers must go before balanceLiveData is reassigned, or the old source could
        // still overwrite the new balance.
        if (this.balanceLiveData != null) {
            this.balanceLiveData.removeObservers(this);
        }

        PayAccount payAccount = record.getPayAccount();
        Intrinsics.checkNotNullExpressionValue(payAccount, "payAccount");
        if (payAccount.isEmptyPayAccount()) {
            TextView balanceView = (TextView) this.findCachedView(com.velneria.accountbook.R.id.tv_balance);
            Intrinsics.checkNotNullExpressionValue(balanceView, "tv_balance");
            balanceView.setVisibility(8);
            TextView balanceTitleView = (TextView) this.findCachedView(com.velneria.accountbook.R.id.tv_balance_title);
            Intrinsics.checkNotNullExpressionValue(balanceTitleView, "tv_balance_title");
            balanceTitleView.setVisibility(8);
        } else {
            TextView balanceView = (TextView) this.findCachedView(com.velneria.accountbook.R.id.tv_balance);
            Intrinsics.checkNotNullExpressionValue(balanceView, "tv_balance");
            balanceView.setVisibility(0);
            TextView balanceTitleView = (TextView) this.findCachedView(com.velneria.accountbook.R.id.tv_balance_title);
            Intrinsics.checkNotNullExpressionValue(balanceTitleView, "tv_balance_title");
            balanceTitleView.setVisibility(0);
            AccountBookRepository repository = AccountBookRepository.getInstance();
            Long pid = payAccount.getId();
            Intrinsics.checkNotNullExpressionValue(pid, "payAccount.id");
            long payAccountId = pid.longValue();
            Long rid = record.getId();
            Intrinsics.checkNotNullExpressionValue(rid, "record.id");
            // If the repository returns null, no observer is attached and the placeholder text
            // stays.
            this.balanceLiveData = repository.observeBalance(payAccountId, rid.longValue());
            if (this.balanceLiveData != null) {
                this.balanceLiveData.observe(this, new Observer<Double>() {
                    @Override
                    public final void onChanged(Double it) {
                        TextView balanceView = (TextView) RecordDetailsActivity.this.findCachedView(com.velneria.accountbook.R.id.tv_balance);
                        Intrinsics.checkNotNullExpressionValue(balanceView, "tv_balance");
                        Intrinsics.checkNotNullExpressionValue(it, "it");
                        // Balances are formatted with the same call used for the record amount in
                        // tv_money.
                        balanceView.setText(MoneyFormatter.format(it.doubleValue()));
                    }
                });
            }
        }

    }

    /**
     * Cleared by this screen's own delete. The null record emission that follows then finishes
     * quietly instead of showing the "not exist" toast.
     */
    private boolean showNotFound = true;

    @Override
    protected int getMenuId() {
        return R.menu.record_details;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_record_details;
    }

    /**
     * Runs one action through the repository's execute method. The action clears the flag, removes
     * the record's balance change notes, then the record itself, posts three change events and
     * finishes.
     */
    private void deleteRecord() {
        final Function0 deleteAction = new Function0() {
            @Override
            public Object invoke() {
                this.delete();
                return Unit.INSTANCE;
            }

            private void delete() {
                // Must be set before deleteRecordById. The record observer may emit null as soon
                // as the row is gone, and would otherwise show the toast.
                RecordDetailsActivity.this.showNotFound = false;
                AccountBookRepository.getInstance().deleteBalanceChangeNotesOfRecord(Long.valueOf(recordId));
                AccountBookRepository.getInstance().deleteRecordById(recordId);
                // Because this activity is registered on the EventBus, this event also reaches its
                // own onEventMainThread, which calls finish as well.
                EventBus.post(new CategoryChangedEvent());
                EventBus.post(new PayAccountBalanceChangedEvent());
                EventBus.post(new BalanceChangedEvent());
                RecordDetailsActivity.this.finish();
            }
        };
        // Where the action runs depends entirely on execute. Nothing here waits for it to finish.
        AccountBookRepository.getInstance().execute(deleteAction::invoke);
    }

    /**
     * Lazily created map from view id to the view found for it.
     */
    private HashMap viewCache;
    /**
     * The first lookup for an id calls findViewById and stores the result. If findViewById
     * returned null, the stored null is read as a miss, so that id is searched again on the next
     * call.
     */
    public View findCachedView(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        View cached = (View) this.viewCache.get(id);
        View view;
        if (cached == null) {
            view = this.findViewById(id);
            this.viewCache.put(id, view);
        } else {
            view = cached;
        }
        return view;
    }


    /**
     * A null view gives a null id, so nothing opens. The category icon or name opens the category
     * detail, even while categoryId is still -1. The pay account name opens its detail only once a
     * real id is known.
     */
    @Override
    public void onClick(View view) {
        super.onClick(view);
        Integer viewId;
        if (view != null) {
            viewId = view.getId();
        } else {
            viewId = null;
        }

        // && binds tighter than ||, so a match on either iv_category or tv_category takes this
        // branch.
        if (viewId != null && viewId == R.id.iv_category || viewId != null && viewId == R.id.tv_category) {
            CategoryDetailActivity.launcher.start(this.mContext, this.categoryId);
        } else {
            if (viewId != null && viewId == R.id.tv_pay_account && this.payAccountId != null && this.payAccountId != -1L) {
                PayAccountDetailActivity.Companion.start(this.mContext, this.payAccountId.longValue());
            }
        }


    }

    /**
     * Closes on any category change. This includes the one posted by this screen's own
     * deleteRecord, and edits made on other screens.
     */
    public final void onEventMainThread(CategoryChangedEvent event) {
        Intrinsics.checkNotNullParameter(event, "event");
        this.finish();
    }

    /**
     * "update" opens the edit screen for this record; "delete" asks for confirmation first. Both
     * paths, and any other item, still return the result of the superclass handler.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Integer itemId = item != null ? item.getItemId() : null;
        if (itemId != null && itemId == R.id.update) {
            ViewGroup toolbar = this.toolbar;
            Intrinsics.checkNotNullExpressionValue(toolbar, "toolbar");
            // The arguments are start x = toolbar width, start y = 0, and a zero-size start
            // rectangle. The new screen therefore grows from the toolbar's top right corner.
            ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(toolbar, toolbar.getWidth(), 0, 0, 0);
            Intrinsics.checkNotNullExpressionValue(options, "ActivityOptionsCompat.ma\u2026, toolbar.width, 0, 0, 0)");
            // The type is left at its default, the record page.
            AddRecordAndTransferAccountActivity.Companion.startWithRecord(this.mContext, Long.valueOf(this.recordId), 0, options);
        } else {
            itemId = item != null ? item.getItemId() : null;
            if (itemId != null && itemId == R.id.delete) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this.mContext);
                builder.setTitle(this.getString(R.string.delete));
                builder.setMessage(this.getString(R.string.delete_record_message));
                // A null listener means cancel only dismisses the dialog.
                builder.setNegativeButton(android.R.string.cancel, null);
                // Deletion starts only from the positive button.
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        RecordDetailsActivity.this.deleteRecord();
                    }
                });
                builder.show();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Order matters. The transition is set before content animates in, the EventBus is registered
     * before any event can be posted by this screen, and colorText is read before the first record
     * emission uses it.
     */
    @Override
    protected void initData() {
        super.initData();
        // Shared element transitions exist from API 21. ChangeBounds animates the views passed as
        // shared elements by Launcher.start.
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = this.getWindow();
            Intrinsics.checkNotNullExpressionValue(window, "window");
            window.setSharedElementEnterTransition(new ChangeBounds());
        }

        this.setupToolbarTitle(R.string.record_details_activity_title);
        EventBus.register(this);
        this.colorText = AppPrefs.isColorful();
        // Without extras there is no record id, so the screen reports the item missing and
        // finishes. The click listeners below are still attached.
        if (this.extras == null) {
            Toast.makeText(this.mContext, R.string.this_item_not_exist, Toast.LENGTH_SHORT).show();
            this.finish();
        } else {
            // getLong returns 0 when the key is absent, and the repository is then asked for
            // record 0.
            this.recordId = this.extras.getLong("recordId");
            LiveData<Record> recordLiveData = AccountBookRepository.getInstance().observeRecord(this.recordId);
            // Bound to this activity's lifecycle, so emissions stop once it is destroyed.
            recordLiveData.observe(this, new Observer<Record>() {
                @Override
                public final void onChanged(Record record) {
                    // A null record means it no longer exists, either deleted here or elsewhere.
                    // The toast is shown only when this screen did not delete it itself.
                    if (record == null) {
                        if (RecordDetailsActivity.this.showNotFound) {
                            ToastUtil.showToastRes(R.string.this_item_not_exist);
                        }

                        RecordDetailsActivity.this.finish();
                    } else {
                        Long recordCategoryId = record.getCategoryId();
                        Intrinsics.checkNotNullExpressionValue(recordCategoryId, "record.categoryId");
                        RecordDetailsActivity.this.categoryId = recordCategoryId.longValue();
                        RecordDetailsActivity.this.payAccountId = record.getPayAccountId();
                        RecordDetailsActivity.this.balanceChangeNoteId = record.getBalanceChangeNoteId();
                        Category category = record.getCategorySimple();
                        // A missing category falls back to Category.unknow(), whose name, color
                        // and icon fill the same views.
                        if (category == null) {
                            category = Category.unknow();
                        }

                        TextView moneyView = (TextView) RecordDetailsActivity.this.findCachedView(com.velneria.accountbook.R.id.tv_money);
                        Intrinsics.checkNotNullExpressionValue(moneyView, "tv_money");
                        Double money = record.getMoney();
                        Intrinsics.checkNotNullExpressionValue(money, "record.money");
                        moneyView.setText(MoneyFormatter.format(money.doubleValue()));
                        TextView textView = (TextView) RecordDetailsActivity.this.findCachedView(com.velneria.accountbook.R.id.tv_category);
                        Intrinsics.checkNotNullExpressionValue(textView, "tv_category");
                        textView.setText(category.getCategoryName());
                        // The category color is applied only in colorful mode. Otherwise the
                        // layout's default color is kept.
                        if (RecordDetailsActivity.this.colorText) {
                            textView = (TextView) RecordDetailsActivity.this.findCachedView(com.velneria.accountbook.R.id.tv_category);
                            Integer categoryColor = category.getCategoryColor();
                            Intrinsics.checkNotNullExpressionValue(categoryColor, "category.categoryColor");
                            textView.setTextColor(categoryColor.intValue());
                        }

                        AvatarLoader.loadAvatar(category.getCategoryIcon(), (ImageView) RecordDetailsActivity.this.findCachedView(com.velneria.accountbook.R.id.iv_category));
                        textView = (TextView) RecordDetailsActivity.this.findCachedView(com.velneria.accountbook.R.id.tv_pay_account);
                        Intrinsics.checkNotNullExpressionValue(textView, "tv_pay_account");
                        PayAccount payAccount = record.getPayAccount();
                        Intrinsics.checkNotNullExpressionValue(payAccount, "record.payAccount");
                        textView.setText(payAccount.getName());
                        // Called on every record emission, so the balance source is rebuilt when
                        // the record changes.
                        RecordDetailsActivity.this.showBalance(record);
                        textView = (TextView) RecordDetailsActivity.this.findCachedView(com.velneria.accountbook.R.id.tv_date);
                        Intrinsics.checkNotNullExpressionValue(textView, "tv_date");
                        textView.setText(record.getCreateDate());
                        textView = (TextView) RecordDetailsActivity.this.findCachedView(com.velneria.accountbook.R.id.tv_include);
                        Intrinsics.checkNotNullExpressionValue(textView, "tv_include");
                        textView.setText(record.isIncludeBudget() ? RecordDetailsActivity.this.getString(R.string.include_budget) : RecordDetailsActivity.this.getString(R.string.except_budget));
                        Integer outOrIn = record.getOutOrIn();
                        // 0 shows income, and 1 shows expense. null or any other value passes the
                        // first test, fails the inner one, and leaves tv_type unchanged.
                        if (outOrIn == null || outOrIn.intValue() != 0) {
                            outOrIn = record.getOutOrIn();
                            if (outOrIn != null && outOrIn.intValue() == 1) {
                                ((TextView) RecordDetailsActivity.this.findCachedView(com.velneria.accountbook.R.id.tv_type)).setText(R.string.type_out);
                                if (RecordDetailsActivity.this.colorText) {
                                    ((TextView) RecordDetailsActivity.this.findCachedView(com.velneria.accountbook.R.id.tv_type)).setTextColor(ContextCompat.getColor(RecordDetailsActivity.this.mContext, R.color.outTextColor));
                                    ((TextView) RecordDetailsActivity.this.findCachedView(com.velneria.accountbook.R.id.tv_money)).setTextColor(ContextCompat.getColor(RecordDetailsActivity.this.mContext, R.color.outTextColor));
                                }
                            }
                        } else {
                            ((TextView) RecordDetailsActivity.this.findCachedView(com.velneria.accountbook.R.id.tv_type)).setText(R.string.type_in);
                            if (RecordDetailsActivity.this.colorText) {
                                ((TextView) RecordDetailsActivity.this.findCachedView(com.velneria.accountbook.R.id.tv_type)).setTextColor(ContextCompat.getColor(RecordDetailsActivity.this.mContext, R.color.inTextColor));
                                ((TextView) RecordDetailsActivity.this.findCachedView(com.velneria.accountbook.R.id.tv_money)).setTextColor(ContextCompat.getColor(RecordDetailsActivity.this.mContext, R.color.inTextColor));
                            }
                        }

                        // Only null falls back to the no_remark string. An empty remark is shown
                        // as empty text.
                        if (record.getRemark() != null) {
                            textView = (TextView) RecordDetailsActivity.this.findCachedView(com.velneria.accountbook.R.id.tv_remark);
                            Intrinsics.checkNotNullExpressionValue(textView, "tv_remark");
                            textView.setText(record.getRemark());
                        } else {
                            ((TextView) RecordDetailsActivity.this.findCachedView(com.velneria.accountbook.R.id.tv_remark)).setText(R.string.no_remark);
                        }
                    }

                }
            });

        }

        // Click listeners are attached in every case, including after finish when extras are
        // missing.
        this.findCachedView(com.velneria.accountbook.R.id.iv_category).setOnClickListener(this);
        this.findCachedView(com.velneria.accountbook.R.id.tv_category).setOnClickListener(this);
        this.findCachedView(com.velneria.accountbook.R.id.tv_pay_account).setOnClickListener(this);
    }

    /**
     * Static entry point that delegates to the shared launcher.
     */
    public static final void start(Context context, long recordId, Pair<View, String>[] sharedElements) {
        launcher.start(context, recordId, sharedElements);
    }
}
