/*
 * Imports account data from a CSV or template file chosen through the system content chooser, and
 * writes a sample CSV template into a document the user creates. Each click in onClick starts an
 * activity for result with its own request code. onActivityResult matches that code and hands the
 * returned Uri to DataTransfer for the two imports, or writes the template text for the create
 * request. Views are found through the same lazily filled cache that onDestroyView empties.
 */
package com.velneria.accountbook.ui.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextPaint;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.velneria.accountbook.base.BaseFragment;
import com.velneria.accountbook.ui.activity.WebViewActivity;
import com.velneria.accountbook.util.ToastUtil;
import com.velneria.accountbook.export.DataTransfer;
import com.velneria.meirisheng.R;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.HashMap;

public final class ImportFragment extends BaseFragment {
  /**
   * Distinct request codes; onActivityResult switches on them to route each returned Uri.
   */
  private static final int SELECT_CSV_FILE_REQUEST = 6280;
  private static final int SELECT_TEMPLATE_REQUEST = 6281;
  private static final int CREATE_TEMPLATE_REQUEST = 6288;
  private HashMap viewCache;

  private final void createTemplateFile() {
    // ACTION_CREATE_DOCUMENT exists from API 19. Older systems get a dialog saying the version is
    // too low, and its OK opens the feedback page.
    if (Build.VERSION.SDK_INT >= 19) {
      Intent createIntent = new Intent("android.intent.action.CREATE_DOCUMENT");
      createIntent.addCategory("android.intent.category.OPENABLE");
      createIntent.setType("application/octet-stream");
      // The suggested document name comes from template_csv_file_name; the result comes back under
      // CREATE_TEMPLATE_REQUEST.
      createIntent.putExtra("android.intent.extra.TITLE", this.getString(R.string.template_csv_file_name));
      this.startActivityForResult(createIntent, CREATE_TEMPLATE_REQUEST);
    } else {
      AlertDialog.Builder builder = new AlertDialog.Builder(this.mContext);
      builder.setTitle(R.string.tip);
      builder.setMessage("你的系统版本过低，请联系作者获取模板");
      builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
        @Override
        public final void onClick(DialogInterface dialog, int which) {
          WebViewActivity.Companion.openFeedback(mContext);
        }
      });
      builder.show();
    }

  }

  private final void chooseImportFile() {
    // Any MIME type with CATEGORY_OPENABLE, so the picked Uri can be opened as a stream; the
    // chooser has no title.
    Intent intent = new Intent("android.intent.action.GET_CONTENT");
    intent.setType("*/*");
    intent.addCategory("android.intent.category.OPENABLE");
    this.startActivityForResult(Intent.createChooser(intent, null),
        SELECT_CSV_FILE_REQUEST);
  }

  /**
   * Identical to chooseImportFile except for the request code, which routes the Uri to the
   * template import.
   */
  private final void chooseImportTemplate() {
    Intent intent = new Intent("android.intent.action.GET_CONTENT");
    intent.setType("*/*");
    intent.addCategory("android.intent.category.OPENABLE");
    this.startActivityForResult(Intent.createChooser(intent, null),
        SELECT_TEMPLATE_REQUEST);
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    this.clearViewCache();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    try {
      super.onActivityResult(requestCode, resultCode, data);
      // -1 is Activity.RESULT_OK, so cancelled results do nothing. A success without a Uri shows a
      // read-failure toast.
      if (resultCode == -1) {
        Uri uri = data != null ? data.getData() : null;
        if (uri == null) {
          ToastUtil.showToast("读取文件失败");
          return;
        } else {
          BufferedWriter writer;
          // Request codes other than these three pass through the switch with no effect.
          switch (requestCode) {
            case SELECT_TEMPLATE_REQUEST:
              DataTransfer.importTemplateFile(this.mContext, uri);
              break;
            case SELECT_CSV_FILE_REQUEST:
              DataTransfer.importFile(this.mContext, uri);
              break;
            case CREATE_TEMPLATE_REQUEST:
              // Writes a sample CSV template into the created document
              // The writer is closed only on the success path; if write throws, the stream stays
              // open and the exception is rethrown.
              OutputStream stream = this.mContext.getContentResolver().openOutputStream(uri);
              writer = new BufferedWriter(new OutputStreamWriter(stream,
                  Charset.forName("UTF-8")));
              // The byte order mark tells the importer's charset check (and spreadsheets) it is UTF-8.
              writer.write("\uFEFF");
              // A note line saying positive amounts are income and negative ones expenses and to
              // keep commas out of cells; its four trailing commas give it the same five fields as
              // the header below. Then come two sample rows, one expense and one income.
              writer.write("金额为正数则为收入，负数为支出。避免单元格内容包含英文逗号,,,,");
              writer.newLine();
              writer.write("日期,账户,分类,金额,备注");
              writer.newLine();
              writer.write("2019/1/1,支付宝,其他,-30,");
              writer.newLine();
              writer.write("2019/1/1,微信,吃喝饮食,30,这是一个收入备注");
              writer.flush();
              writer.close();
              AlertDialog.Builder builder = new AlertDialog.Builder(this.mContext);
              builder.setTitle(R.string.tip);
              builder.setMessage(R.string.template_create_success);
              builder.setPositiveButton(android.R.string.ok, null);
              builder.show();
          }

        }
      }
    } catch (IOException e) {
      // Any IOException from opening or writing the output stream leaves this method unchecked
      // through sneakyThrow.
      throw sneakyThrow(e);
    }
  }

  /**
   * Same lazy cache as in ExportFragment: null while there is no root view, otherwise one
   * findViewById per id until the cache is cleared.
   */
  public View findCachedView(int id) {
    if (this.viewCache == null) {
      this.viewCache = new HashMap();
    }

    View view = (View) this.viewCache.get(id);
    if (view == null) {
      View root = this.getView();
      if (root == null) {
        return null;
      }

      view = root.findViewById(id);
      this.viewCache.put(id, view);
    }

    return view;
  }

  @Override
  public void onClick(View view) {
    super.onClick(view);
    switch (view.getId()) {
      case R.id.btn_import:
        this.chooseImportFile();
        break;
      case R.id.btn_import_template:
        this.chooseImportTemplate();
        break;
      case R.id.tv_get_template:
        this.createTemplateFile();
    }

  }

  @Override
  public int getLayoutId() {
    return R.layout.fragment_import;
  }

  @Override
  protected void initView() {
    super.initView();
    TextView getTemplateView = (TextView) this.findCachedView(com.velneria.accountbook.R.id.tv_get_template);
    TextPaint paint = getTemplateView.getPaint();
    // Sets the paint flags to exactly 8, the underline flag, replacing whatever flags the paint
    // had.
    paint.setFlags(8);
    ((Button) this.findCachedView(com.velneria.accountbook.R.id.btn_import)).setOnClickListener(this);
    ((Button) this.findCachedView(com.velneria.accountbook.R.id.btn_import_template))
        .setOnClickListener(this);
    ((TextView) this.findCachedView(com.velneria.accountbook.R.id.tv_get_template)).setOnClickListener(this);
  }

  public void clearViewCache() {
    if (this.viewCache != null) {
      this.viewCache.clear();
    }

  }

  // Rethrows a checked exception without declaring it
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast to T is erased, so the original throwable is thrown unchanged and nothing is ever
    // returned; callers write throw sneakyThrow(e) only so the compiler sees the path end.
    throw (T) thrown;
  }
}
