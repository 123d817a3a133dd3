/*
 * Turns failed WebDAV responses into DavErrorInfo failures for the backup callback base class.
 * createFailure hands each failed Response to parseError, which maps 401 and 400 to a localized
 * wrong-credentials message and otherwise parses the error body as XML with Simple XML, keeping
 * the HTTP status code in every case. Successful results pass through processResult unchanged.
 */
package com.velneria.accountbook.network.webdav;

import android.content.Context;

import com.velneria.accountbook.App;
import com.velneria.accountbook.api.BackupError;
import com.velneria.accountbook.api.BackupFailure;
import com.velneria.meirisheng.R;

import org.simpleframework.xml.core.Persister;

import retrofit2.Response;

/**
 * Base callback for webdav requests.
 */
public abstract class DavResponseTask<T> extends BackupError<T> {
    public DavResponseTask(Context context) {
        super(context);
    }

    public DavResponseTask(Context context, boolean showProgressBar) {
        super(context, showProgressBar);
    }

    public DavResponseTask(Context context, boolean showProgressBar, int messageId) {
        super(context, showProgressBar, messageId);
    }

    /**
     * Reads the error stream and parses it into an XML object
     *
     * @return xml object of the error stream
     */
    public static DavErrorInfo parseError(Response<?> response) {
        if (response.code() == 401 || response.code() == 400) {
            // 401/400 are reported as wrong credentials
            DavErrorInfo info = new DavErrorInfo();
            info.setMessage(App.getInstance().getString(R.string.wrong_account_or_password));
            info.setCode(response.code());
            return info;
        } else {
            try {
                // The non-strict read (false) tolerates elements that DavErrorInfo does not map.
                // Any failure here, including a null error body, falls to the catch below.
                DavErrorInfo info = new Persister().read(DavErrorInfo.class, response.errorBody().charStream(), false);
                info.setCode(response.code());
                return info;
            } catch (Exception e) {
                e.printStackTrace();
                // The fallback info carries only the status code and no parsed message.
                DavErrorInfo info = new DavErrorInfo();
                info.setCode(response.code());
                return info;
            }
        }
    }

    @Override
    protected BackupFailure createFailure(Response<?> response) {
        return parseError(response);
    }

    @Override
    protected T processResult(T result) {
        return result;
    }
}
