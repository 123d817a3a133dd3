package com.velneria.accountbook;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import com.velneria.accountbook.model.AppVersion;
import com.velneria.accountbook.model.DownloadFileInfo;
import com.velneria.accountbook.ui.activity.WebViewActivity;
import com.velneria.accountbook.ui.services.DownloadService;
import com.velneria.accountbook.util.backup.DeepLinkRouter;
import com.velneria.meirisheng.R;

final class UpdateClickListener implements DialogInterface.OnClickListener {
  final AlertDialog.Builder builder;
  final AppVersion version;
  final UpdateChecker updateChecker;

  UpdateClickListener(AppVersion version, AlertDialog.Builder builder, UpdateChecker updateChecker) {
    this.version = version;
    this.builder = builder;
    this.updateChecker = updateChecker;
  }

  @Override
  public final void onClick(DialogInterface dialogInterface, int i) {
    DeepLinkRouter deepLinkRouter = DeepLinkRouter.INSTANCE;
    Context mContext = MainActivity.contextOf(updateChecker.activity);
    // The APK URL is tried as a deep link first; the download, the chooser or the in-app browser
    // is used only when the router does not handle it.
    if (!deepLinkRouter.dispatch(mContext, Uri.parse(version.getApkUrl()))) {
      final Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(version.getApkUrl()));
      // 268435456 is FLAG_ACTIVITY_NEW_TASK.
      intent.addFlags(268435456);
      // With no app to handle the VIEW intent, the URL opens in the in-app web view, so the user
      // is never left without an option.
      String fileName = Uri.parse(version.getApkUrl()).getLastPathSegment();
      if (fileName != null && fileName.endsWith(".apk")) {
        // An APK is fetched by DownloadService, which opens the installer once the file is there.
        DownloadFileInfo info = new DownloadFileInfo(version.getApkUrl(), null, fileName, -1, true);
        mContext.startService(new Intent(mContext, DownloadService.class).putExtra("info", info));
      } else if (updateChecker.activity.getPackageManager().resolveActivity(intent, 0) != null) {
        Activity activity2 = updateChecker.activity;
        activity2.startActivity(Intent.createChooser(intent, activity2.getString(R.string.update_2)));
      } else {
        WebViewActivity.Companion companion = WebViewActivity.Companion;
        Context mContext2 = MainActivity.contextOf(updateChecker.activity);
        companion.openInBrowser(mContext2, version.getApkUrl());
      }
    }

    // For a forced update, the dialog is shown again after leaving for the download or the deep
    // link, so the app stays blocked until the update is installed or the user exits.
    if (version.getForce()) {
      builder.show();
    }
  }
}
