/*
 * Shows auto-backup settings stored in AutoBackupState. An account counts as configured only when
 * the first two entries of getAccountConfig are both non-null and non-empty. That check gates the
 * backup history screen, the manual backup menu action, the initial state of the auto-backup
 * switch, and scheduling. backupType is chosen from a dialog and decides which input row is shown:
 * 0 is the trigger count, 1 the interval in hours, any other value neither. While the auto-backup
 * switch is on, onStop parses the visible field into AutoBackupState and schedules the service for
 * type 1 only. onRestart turns the switch off if the account is still not configured.
 */
package com.velneria.accountbook.ui.activity.setting;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.velneria.accountbook.base.BaseActivity;
import com.velneria.accountbook.ui.activity.AutoBackupHistoryActivity;
import com.velneria.accountbook.ui.services.AutoBackupService;
import com.velneria.accountbook.util.KeyboardUtils;
import com.velneria.accountbook.util.Logger;
import com.velneria.accountbook.util.ToastUtil;
import com.velneria.accountbook.util.backup.AutoBackupState;
import com.velneria.accountbook.util.backup.BackupHelper;
import com.velneria.meirisheng.R;

import java.util.HashMap;

public final class AutoBackupSettingActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {
   /**
    * The only instance, since Starter's constructor is private.
    */
   public static final AutoBackupSettingActivity.Starter STARTER = new AutoBackupSettingActivity.Starter();
   /**
    * Index into the parallel backup_type and backup_desc string arrays. It is loaded in initData,
    * replaced by the type dialog, and read in onStop to choose which field to save.
    */
   private int backupType;
   /**
    * Created lazily by findView and maps a view id to the View found for it.
    */
   private HashMap viewCache;

   /**
    * Runs an export and upload at once. It is called only from the menu handler, after the account
    * check passes.
    */
   private final void startBackup() {
      // The second and third arguments are their defaults: show toasts, no callback.
      BackupHelper.exportAndUpload(this.mContext, true, null);
   }

   /**
    * Looks up a view once and caches it by id. A null result is cached too but counts as a miss,
    * so it is looked up again on every call.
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
      // The id is boxed so that a null button gives a null id, which matches no branch below.
      Integer id;
      if (button != null) {
         id = button.getId();
      } else {
         id = null;
      }

      if (id != null && id == R.id.switch_auto_backup) {
         String[] accountConfig = AutoBackupState.getAccountConfig();
         if (isChecked) {
            // Configured only when both the first and second account entries are non-null and
            // non-empty; for example, an empty second entry counts as not configured.
            boolean configured = accountConfig[0] != null && accountConfig[0].length() != 0
                  && accountConfig[1] != null && accountConfig[1].length() != 0;
            // Without an account the user is sent to the config screen, but the enabled flag is
            // still stored as true below. onRestart unchecks the switch if they come back without
            // configuring, and that calls back here with false.
            if (!configured) {
               ToastUtil.showToastRes(R.string.please_config_backup_first);
               BackupAccountConfigActivity.companion.start(this.mContext);
            }
         }

         // Turning the switch off stores false and also cancels any scheduled backup through
         // AutoBackupService.
         AutoBackupState.setEnabled(isChecked);
         if (!isChecked) {
            AutoBackupService.cancelBackup(this.mContext);
         }
      } else if (id != null && id == R.id.switch_only_wifi) {
         AutoBackupState.setOnlyWifi(isChecked);
      } else if (id != null && id == R.id.switch_notify_after) {
         AutoBackupState.setNotifyAfter(isChecked);
      } else if (id != null && id == R.id.switch_try_again) {
         AutoBackupState.setTryAgain(isChecked);
      }

   }

   @Override
   public void onClick(View view) {
      super.onClick(view);
      Integer id;
      if (view != null) {
         id = view.getId();
      } else {
         id = null;
      }

      // The history screen opens only when the account is configured; otherwise only a toast is
      // shown.
      if (id != null && id == R.id.tv_backup_history) {
         String[] accountConfig = AutoBackupState.getAccountConfig();
         if (accountConfig[0] != null && accountConfig[0].length() != 0
               && accountConfig[1] != null && accountConfig[1].length() != 0) {
            AutoBackupHistoryActivity.Companion.start(this.mContext);
         } else {
            ToastUtil.showToastRes(R.string.please_config_backup_first);
         }
      } else if (id != null && id == R.id.rl_backup_type) {
         KeyboardUtils.hideKeyboard(this);
         // Both arrays are indexed by backup type, so the picked position selects a title and its
         // description.
         final String[] titles = this.getResources().getStringArray(R.array.backup_type);
         final String[] descriptions = this.getResources().getStringArray(R.array.backup_desc);
         AlertDialog.Builder builder = new AlertDialog.Builder(this.mContext);
         builder.setItems(titles, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
               // which is the position in titles. It is stored both in the field, for onStop, and
               // in AutoBackupState.
               AutoBackupSettingActivity.this.backupType = which;
               AutoBackupState.setBackupType(AutoBackupSettingActivity.this.backupType);
               TextView textView = (TextView)AutoBackupSettingActivity.this.findView(R.id.tv_backup_type);
               textView.setText(titles[which]);
               textView = (TextView)AutoBackupSettingActivity.this.findView(R.id.tv_tip5);
               textView.setText(descriptions[which]);
               LinearLayout layout;
               // Same mapping as initData: 0 shows only the trigger row, 1 shows only the interval
               // row, and any other index, such as 2, hides both.
               if (which != 0) {
                  if (which != 1) {
                     layout = (LinearLayout)AutoBackupSettingActivity.this.findView(R.id.ll_backup_interval);
                     layout.setVisibility(8);
                  } else {
                     layout = (LinearLayout)AutoBackupSettingActivity.this.findView(R.id.ll_backup_interval);
                     layout.setVisibility(0);
                  }

                  layout = (LinearLayout)AutoBackupSettingActivity.this.findView(R.id.ll_backup_trigger);
                  layout.setVisibility(8);
               } else {
                  layout = (LinearLayout)AutoBackupSettingActivity.this.findView(R.id.ll_backup_interval);
                  layout.setVisibility(8);
                  layout = (LinearLayout)AutoBackupSettingActivity.this.findView(R.id.ll_backup_trigger);
                  layout.setVisibility(0);
               }

            }
         });
         builder.show();
      } else if (id != null && id == R.id.tv_jgy_account) {
         BackupAccountConfigActivity.companion.start(this.mContext);
      }

   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      // There is no item id check, so every selected menu item goes through the account check and
      // may start a backup.
      String[] accountConfig = AutoBackupState.getAccountConfig();
      if (accountConfig[0] != null && accountConfig[0].length() != 0
            && accountConfig[1] != null && accountConfig[1].length() != 0) {
         // The backup starts first, and the base class still handles the item on both paths.
         this.startBackup();
         return super.onOptionsItemSelected(item);
      }

      ToastUtil.showToastRes(R.string.please_config_backup_first);
      BackupAccountConfigActivity.companion.start(this.mContext);
      return super.onOptionsItemSelected(item);
   }

   @Override
   protected void onRestart() {
      super.onRestart();
      // Runs when the user comes back from another screen, such as the config screen opened when
      // the switch was turned on. If the account is configured the switch is left alone; otherwise
      // unchecking it fires onCheckedChanged, which stores false and cancels the backup.
      String[] accountConfig = AutoBackupState.getAccountConfig();
      if (accountConfig[0] != null && accountConfig[0].length() != 0
            && accountConfig[1] != null && accountConfig[1].length() != 0) {
         return;
      }

      ((Switch)this.findView(R.id.switch_auto_backup)).setChecked(false);
   }

   @Override
   protected void onStop() {
      super.onStop();
      // Settings are saved only while the switch is on, so edits made to the fields while it is
      // off are not stored.
      Switch autoBackupSwitch = (Switch)this.findView(R.id.switch_auto_backup);
      if (autoBackupSwitch.isChecked()) {
         int type = this.backupType;
         // Type 0 reaches the else branch and saves the trigger count, type 1 saves the interval,
         // and any other type saves neither field.
         if (type != 0) {
            if (type == 1) {
               EditText intervalText = (EditText)this.findView(R.id.et_backup_interval);
               CharSequence text = intervalText.getText();
               // Default used when the field is empty, is not a float, or parses to zero. For
               // example, "0" keeps 168, "abc" keeps 168, and "12.5" stores 12.5.
               float intervalHours = 168.0F;
               if (text != null && text.length() != 0) {
                  try {
                     float parsed = Float.parseFloat(text.toString());
                     if (parsed != 0.0F) {
                        intervalHours = parsed;
                     }
                  } catch (NumberFormatException e) {
                     // A parse failure is logged, and the 168-hour default is kept.
                     Logger.error("\u5907\u4efd\u95f4\u9694\u683c\u5f0f\u5316\u9519\u8bef\u3002\u4f7f\u7528\u9ed8\u8ba4\u503c");
                  }
               }

               AutoBackupState.setIntervalHours(intervalHours);
            }
         } else {
            EditText triggerText = (EditText)this.findView(R.id.et_backup_trigger);
            CharSequence text = triggerText.getText();
            // Default used when the field is empty or is not an integer, so "abc" stores 100. With
            // no zero check, "0" is stored as 0.
            int triggerCount = 100;
            if (text != null && text.length() != 0) {
               try {
                  triggerCount = Integer.parseInt(text.toString());
               } catch (NumberFormatException e) {
                  Logger.error("\u9608\u503c\u683c\u5f0f\u5316\u9519\u8bef\u3002\u4f7f\u7528\u9ed8\u8ba4\u503c");
               }
            }

            AutoBackupState.setTriggerCount(triggerCount);
         }

         String[] accountConfig = AutoBackupState.getAccountConfig();
         // Scheduling happens here only for type 1 with a configured account. Type 0 saves its
         // trigger count but schedules nothing in this method.
         if (this.backupType == 1) {
            if (accountConfig[0] != null && accountConfig[0].length() != 0
                  && accountConfig[1] != null && accountConfig[1].length() != 0) {
               AutoBackupService.scheduleBackup(this.mContext);
            }
         }
      }

   }

   @Override
   protected int getLayoutId() {
      return R.layout.activity_auto_backup_setting;
   }

   @Override
   protected int getMenuId() {
      return R.menu.menu_backup_account_config;
   }

   @Override
   protected void initData() {
      super.initData();
      this.setupToolbar(this.getString(R.string.backup_setting));
      // The switch starts checked only when auto backup is enabled and the account is configured,
      // so a stored true with no account shows as off.
      String[] accountConfig = AutoBackupState.getAccountConfig();
      Switch switchView = (Switch)this.findView(R.id.switch_auto_backup);
      boolean checked;
      if (AutoBackupState.isEnabled()) {
         checked = accountConfig[0] != null && accountConfig[0].length() != 0
               && accountConfig[1] != null && accountConfig[1].length() != 0;
      } else {
         checked = false;
      }

      // Switch states are set before the listeners are attached below, so these setChecked calls
      // do not store values or cancel backups.
      switchView.setChecked(checked);
      switchView = (Switch)this.findView(R.id.switch_only_wifi);
      switchView.setChecked(AutoBackupState.isOnlyWifi());
      switchView = (Switch)this.findView(R.id.switch_notify_after);
      switchView.setChecked(AutoBackupState.isNotifyAfter());
      switchView = (Switch)this.findView(R.id.switch_try_again);
      switchView.setChecked(AutoBackupState.isTryAgain());
      ((Switch)this.findView(R.id.switch_auto_backup)).setOnCheckedChangeListener(this);
      ((Switch)this.findView(R.id.switch_only_wifi)).setOnCheckedChangeListener(this);
      ((Switch)this.findView(R.id.switch_notify_after)).setOnCheckedChangeListener(this);
      ((Switch)this.findView(R.id.switch_try_again)).setOnCheckedChangeListener(this);
      ((TextView)this.findView(R.id.tv_jgy_account)).setOnClickListener(this);
      ((TextView)this.findView(R.id.tv_backup_history)).setOnClickListener(this);
      ((RelativeLayout)this.findView(R.id.rl_backup_type)).setOnClickListener(this);
      String[] titles = this.getResources().getStringArray(R.array.backup_type);
      String[] descriptions = this.getResources().getStringArray(R.array.backup_desc);
      // The stored type indexes titles and descriptions directly, so it must fall within both
      // arrays.
      this.backupType = AutoBackupState.getBackupType();
      TextView textView = (TextView)this.findView(R.id.tv_backup_type);
      textView.setText(titles[this.backupType]);
      textView = (TextView)this.findView(R.id.tv_tip5);
      textView.setText(descriptions[this.backupType]);
      EditText intervalText = (EditText)this.findView(R.id.et_backup_interval);
      ((EditText)this.findView(R.id.et_backup_interval)).setText(String.valueOf(AutoBackupState.getIntervalHours()));
      ((EditText)this.findView(R.id.et_backup_trigger)).setText(String.valueOf(AutoBackupState.getTriggerCount()));
      LinearLayout layout;
      // 0 shows only the trigger row, 1 shows only the interval row, and any other type hides
      // both, matching the dialog handler in onClick.
      switch(this.backupType) {
      case 0:
         layout = (LinearLayout)this.findView(R.id.ll_backup_interval);
         layout.setVisibility(8);
         layout = (LinearLayout)this.findView(R.id.ll_backup_trigger);
         layout.setVisibility(0);
         break;
      case 1:
         layout = (LinearLayout)this.findView(R.id.ll_backup_interval);
         layout.setVisibility(0);
         layout = (LinearLayout)this.findView(R.id.ll_backup_trigger);
         layout.setVisibility(8);
         break;
      default:
         layout = (LinearLayout)this.findView(R.id.ll_backup_interval);
         layout.setVisibility(8);
         layout = (LinearLayout)this.findView(R.id.ll_backup_trigger);
         layout.setVisibility(8);
      }

      float intervalHours = AutoBackupState.getIntervalHours();
      intervalText.setText(String.valueOf(intervalHours));
   }

   /**
    * Holds a single start method; its private constructor leaves STARTER as the only instance.
    */
   public static final class Starter {
      private Starter() {
      }

      public final void start(Context context) {
         // Starts the activity with a plain explicit intent that carries no extras.
         context.startActivity(new Intent(context, AutoBackupSettingActivity.class));
      }
   }
}
