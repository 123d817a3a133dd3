/*
 * Shows an interface-settings screen whose switches mirror boolean preferences in AppPrefs and
 * whose text rows open other setting screens. initData sets each switch from its stored value
 * before attaching this activity as the listener, so that setup writes nothing back.
 * onCheckedChanged writes a changed switch straight to AppPrefs, except for the transfer-on-home
 * switch. Turning that switch on needs a confirm dialog first, and its value is written through an
 * Rx chain that ends in a LoadingObserver. A MenuRefreshEvent is posted on the event bus when the
 * screen is destroyed.
 */
package com.velneria.accountbook.ui.activity.setting;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.Lifecycle;

import com.velneria.accountbook.base.BaseActivity;
import com.velneria.accountbook.base.LoadingObserver;
import com.velneria.accountbook.event.EventBus;
import com.velneria.accountbook.event.MenuRefreshEvent;
import com.velneria.accountbook.util.AppPrefs;
import com.velneria.meirisheng.R;

import com.uber.autodispose.AutoDispose;
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;

public final class ActivityInterfaceSetting extends BaseActivity implements CompoundButton.OnCheckedChangeListener {
   /**
    * The only instance, since Starter's constructor is private; callers open this screen through
    * STARTER.start.
    */
   public static final ActivityInterfaceSetting.Starter STARTER = new ActivityInterfaceSetting.Starter();
   /**
    * Created lazily by findView and maps a view id to the View found for it.
    */
   private HashMap viewCache;
   // Set to false while the switch is reset from code, so that change is ignored.
   private boolean switchListening = true;

   /**
    * Looks up a view once and caches it by id. A null result is cached too, but it counts as a
    * miss, so a missing id is looked up again on every call.
    */
   public View findView(int id) {
      if (this.viewCache == null) {
         this.viewCache = new HashMap();
      }

      View cached = (View)this.viewCache.get(id);
      View view = cached;
      if (cached == null) {
         view = this.findViewById(id);
         this.viewCache.put(id, view);
      }

      return view;
   }

   @Override
   public void onCheckedChanged(CompoundButton button, boolean isChecked) {
      // The id is boxed so that a null button gives a null id, which matches no branch below and
      // does nothing.
      Integer id;
      if (button != null) {
         id = button.getId();
      } else {
         id = null;
      }

      // Each of these branches writes the new checked state to one preference at once, with no
      // confirmation.
      if (id != null && id == R.id.switch_colorful) {
         AppPrefs.setColorful(isChecked);
      } else if (id != null && id == R.id.switch_weekview) {
         AppPrefs.setUseWeekView(isChecked);
      } else if (id != null && id == R.id.switch_v2) {
         AppPrefs.setPickerDateDialogV2(isChecked);
      } else if (id != null && id == R.id.switch_show_pay_account) {
         AppPrefs.setShowPayAccountOnList(isChecked);
      } else if (id != null && id == R.id.switch_show_week) {
         AppPrefs.setShowWeekOnList(isChecked);
      } else if (id != null && id == R.id.switch_money_group) {
         AppPrefs.setGroupingUsed(isChecked);
      } else if (id != null && id == R.id.switch_transfer_on_home) {
         // False only while a dialog handler below resets the switch to off. Returning here keeps
         // that reset from running the off path and writing the preference again.
         if (!this.switchListening) {
            return;
         }

         // Turning the switch on writes nothing until the user picks Continue. Turning it off
         // takes the else branch and writes without a dialog.
         if (isChecked) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.mContext);
            builder.setTitle(R.string.tip);
            builder.setMessage(R.string.continues_show_transfer_on_home_tip);
            builder.setPositiveButton(this.getString(R.string.continues), new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialog, int which) {
                  // Arguments 0, 4, null: the third constructor argument takes its default value.
                  Observable.just(1).subscribeOn(Schedulers.io()).map(value -> true).observeOn(AndroidSchedulers.mainThread()).as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(ActivityInterfaceSetting.this, Lifecycle.Event.ON_DESTROY))).subscribe(new LoadingObserver(ActivityInterfaceSetting.this.mContext, true, 0, 4, null) {
                     protected boolean convert(boolean value) {
                        return value;
                     }

                     protected void persist(boolean value) {
                        // Ignores the emitted value and stores the captured isChecked, which is
                        // true on this path.
                        AppPrefs.setShowTransferOnHome(isChecked);
                     }

                     @Override
                     public boolean isValid(Object value) {
                        return this.convert((Boolean)value);
                     }

                     @Override
                     public void onSuccess(Object value) {
                        this.persist((Boolean)value);
                     }
                  });
               }
            });
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialog, int which) {
                  // The flag is cleared around setChecked(false) so the resulting callback stops
                  // at the early return above, then set again so later user taps are handled.
                  ActivityInterfaceSetting.this.switchListening = false;
                  button.setChecked(false);
                  ActivityInterfaceSetting.this.switchListening = true;
               }
            });
            // Back or a tap outside the dialog cancels it as the cancel button does.
            builder.setOnCancelListener(dialog -> {
               // Same reset as the cancel button, so a dismissed dialog leaves the switch off and
               // the preference unchanged.
               ActivityInterfaceSetting.this.switchListening = false;
               button.setChecked(false);
               ActivityInterfaceSetting.this.switchListening = true;
            });
            builder.show();
         } else {
            // Arguments 0, 4, null: the third constructor argument takes its default value.
            Observable.just(1).subscribeOn(Schedulers.io()).map(value -> true).observeOn(AndroidSchedulers.mainThread()).as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY))).subscribe(new LoadingObserver(this.mContext, true, 0, 4, null) {
               protected boolean convert(boolean value) {
                  return true;
               }

               protected void persist(boolean value) {
                  AppPrefs.setShowTransferOnHome(isChecked);
               }

               @Override
               public boolean isValid(Object value) {
                  return this.convert((Boolean)value);
               }

               @Override
               public void onSuccess(Object value) {
                  this.persist((Boolean)value);
               }
            });
         }
      }

   }

   @Override
   public void onClick(View view) {
      // The base class handles the click first; only the three setting rows below are handled
      // here, and any other id does nothing.
      super.onClick(view);
      Integer id;
      if (view != null) {
         id = view.getId();
      } else {
         id = null;
      }

      if (id != null && id == R.id.tv_nav_setting) {
         NavSettingActivity.Companion.start(this.mContext);
      } else if (id != null && id == R.id.tv_theme_setting) {
         ThemePickerActivity.companion.start(this.mContext);
      } else if (id != null && id == R.id.tv_statement_setting) {
         StatementSettingActivity.companion.start(this.mContext);
      }

   }

   @Override
   protected void onDestroy() {
      // Posted before super.onDestroy, so it goes out after any switch change made on this screen.
      EventBus.post(new MenuRefreshEvent());
      super.onDestroy();
   }

   @Override
   protected int getLayoutId() {
      return R.layout.actvity_interface_setting;
   }

   @Override
   protected void initData() {
      super.initData();
      this.setupToolbar(this.getString(R.string.interface_setting));
      // Each switch is set from its preference before any listener is attached a few lines below.
      // Reversing that order would make these setChecked calls write preferences back or open the
      // transfer dialog.
      Switch switchView = (Switch)this.findView(R.id.switch_colorful);
      switchView.setChecked(AppPrefs.isColorful());
      switchView = (Switch)this.findView(R.id.switch_weekview);
      switchView.setChecked(AppPrefs.isUseWeekView());
      switchView = (Switch)this.findView(R.id.switch_v2);
      switchView.setChecked(AppPrefs.isPickerDateDialogV2());
      switchView = (Switch)this.findView(R.id.switch_show_pay_account);
      switchView.setChecked(AppPrefs.isShowPayAccountOnList());
      switchView = (Switch)this.findView(R.id.switch_show_week);
      switchView.setChecked(AppPrefs.isShowWeekOnList());
      switchView = (Switch)this.findView(R.id.switch_transfer_on_home);
      switchView.setChecked(AppPrefs.isShowTransferOnHome());
      switchView = (Switch)this.findView(R.id.switch_money_group);
      switchView.setChecked(AppPrefs.isGroupingUsed());
      ((Switch)this.findView(R.id.switch_colorful)).setOnCheckedChangeListener(this);
      ((Switch)this.findView(R.id.switch_weekview)).setOnCheckedChangeListener(this);
      ((Switch)this.findView(R.id.switch_v2)).setOnCheckedChangeListener(this);
      ((Switch)this.findView(R.id.switch_show_pay_account)).setOnCheckedChangeListener(this);
      ((Switch)this.findView(R.id.switch_show_week)).setOnCheckedChangeListener(this);
      ((Switch)this.findView(R.id.switch_transfer_on_home)).setOnCheckedChangeListener(this);
      ((Switch)this.findView(R.id.switch_money_group)).setOnCheckedChangeListener(this);
      ((TextView)this.findView(R.id.tv_nav_setting)).setOnClickListener(this);
      ((TextView)this.findView(R.id.tv_theme_setting)).setOnClickListener(this);
      ((TextView)this.findView(R.id.tv_statement_setting)).setOnClickListener(this);
      // The theme row is hidden (8 is View.GONE) below API 21; its click listener is still
      // attached but cannot be reached.
      if (Build.VERSION.SDK_INT < 21) {
         TextView themeSetting = (TextView)this.findView(R.id.tv_theme_setting);
         themeSetting.setVisibility(8);
      }

   }

   /**
    * Holds a single start method; its private constructor leaves STARTER as the only instance.
    */
   public static final class Starter {
      private Starter() {
      }

      public final void start(Context context) {
         // Starts the activity with a plain explicit intent that carries no extras.
         context.startActivity(new Intent(context, ActivityInterfaceSetting.class));
      }
   }
}
