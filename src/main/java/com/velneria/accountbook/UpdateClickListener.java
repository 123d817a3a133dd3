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
  public final void onClick(DialogInterface dialog, int which) {
    Context context = MainActivity.contextOf(updateChecker.activity);
    // The APK URL is tried as a deep link first; the download, the chooser or the in-app browser
    // is used only when the router does not handle it.
    if (!DeepLinkRouter.INSTANCE.dispatch(context, Uri.parse(version.getApkUrl()))) {
      final Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(version.getApkUrl()));
      // 268435456 is FLAG_ACTIVITY_NEW_TASK.
      intent.addFlags(268435456);
      // With no app to handle the VIEW intent, the URL opens in the in-app web view, so the user
      // is never left without an option.
      String fileName = Uri.parse(version.getApkUrl()).getLastPathSegment();
      if (fileName != null && fileName.endsWith(".apk")) {
        // An APK is fetched by DownloadService, which opens the installer once the file is there.
        DownloadFileInfo info = new DownloadFileInfo(version.getApkUrl(), null, fileName, -1, true);
        context.startService(new Intent(context, DownloadService.class).putExtra("info", info));
      } else if (updateChecker.activity.getPackageManager().resolveActivity(intent, 0) != null) {
        Activity activity = updateChecker.activity;
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.update_2)));
      } else {
        WebViewActivity.Companion.openInBrowser(context, version.getApkUrl());
      }
    }

    // For a forced update, the dialog is shown again after leaving for the download or the deep
    // link, so the app stays blocked until the update is installed or the user exits.
    if (version.getForce()) {
      builder.show();
    }
  }
}
