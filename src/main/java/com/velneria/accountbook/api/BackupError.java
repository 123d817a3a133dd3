package com.velneria.accountbook.api;

import android.content.Context;

import androidx.annotation.StringRes;

import com.velneria.accountbook.App;
import com.velneria.accountbook.util.LoadingDialogHelper;
import com.velneria.accountbook.util.Logger;
import com.velneria.accountbook.util.ToastUtil;
import com.velneria.meirisheng.R;

import org.simpleframework.xml.core.PersistenceException;

import java.io.InterruptedIOException;
import java.lang.ref.WeakReference;
import java.net.ConnectException;
import java.net.UnknownHostException;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import retrofit2.HttpException;
import retrofit2.Response;

/**
 * Base observer of the backup calls. While the call runs it can show a progress dialog; a result
 * goes to onSuccess, a response the server refused to onFail (as the subclass's BackupFailure) and
 * any other error to onException with its Reason. The defaults of onFail and onException show
 * their message as a toast.
 */
public abstract class BackupError<T> implements Observer<T> {

    /**
     * Why a backup call failed without an answer from the server.
     */
    public enum Reason {
        CONNECT(R.string.backup_error_connect),
        TIMEOUT(R.string.backup_error_timeout),
        PARSE(R.string.backup_error_parse),
        UNKNOWN(R.string.backup_error_unknown);

        private final int messageId;

        Reason(@StringRes int messageId) {
            this.messageId = messageId;
        }

        /**
         * Resolved through the application, so no screen context is needed. App.getInstance() must
         * already be set.
         */
        public String getMessage() {
            return App.getInstance().getString(messageId);
        }
    }

    /**
     * Weak, so a running call does not keep a closed screen alive. If the screen is gone by
     * subscribe time, no dialog is shown.
     */
    private final WeakReference<Context> contextRef;
    private final boolean showProgress;
    private final int messageId;

    public BackupError(Context context) {
        this(context, true);
    }

    public BackupError(Context context, boolean showProgress) {
        this(context, showProgress, 0);
    }

    /**
     * @param messageId text under the progress bar, 0 for none
     */
    public BackupError(Context context, boolean showProgress, @StringRes int messageId) {
        this.contextRef = new WeakReference<>(context);
        this.showProgress = showProgress;
        this.messageId = messageId;
    }

    /**
     * The failure a refused response stands for.
     */
    protected abstract BackupFailure createFailure(Response<?> response);

    /**
     * The result as onSuccess gets it.
     */
    protected abstract T processResult(T result);

    public abstract void onSuccess(T result);

    /**
     * Subclasses may override this to replace the toast. The default uses only the reason, not the
     * error.
     */
    public void onException(Reason reason, Throwable error) {
        ToastUtil.showToast(reason.getMessage());
    }

    public void onFail(BackupFailure failure) {
        ToastUtil.showToast(failure.getErrorMessage());
    }

    @Override
    public void onSubscribe(Disposable d) {
        Context context = contextRef.get();
        if (showProgress && context != null) {
            // Cancelling the dialog disposes the call. After that neither onError nor onComplete
            // arrives.
            LoadingDialogHelper.show(context, true, messageId, dialog -> d.dispose());
        }
    }

    /**
     * A Response result that is not 2xx is a refusal, like an HttpException.
     */
    @Override
    public void onNext(T t) {
        // processResult runs before the refusal test, so it must hand back the Response itself for
        // a refusal to be seen.
        T result = processResult(t);
        // Anything that is not a Response, and any 2xx Response, goes to onSuccess.
        if (result instanceof Response && !((Response<?>) result).isSuccessful()) {
            onFail(createFailure((Response<?>) result));
        } else {
            onSuccess(result);
        }
    }

    @Override
    public void onError(Throwable e) {
        // Dismissed first, so the subclass's handlers run with the dialog already gone.
        dismissProgress();
        Logger.error("backup call failed", e);
        // Only an HttpException that carries a response counts as a refusal with a code. One
        // without a response falls through to the checks below.
        if (e instanceof HttpException && ((HttpException) e).response() != null) {
            onFail(createFailure(((HttpException) e).response()));
        } else if (e instanceof ConnectException || e instanceof UnknownHostException) {
            onException(Reason.CONNECT, e);
        } else if (e instanceof InterruptedIOException) {
            onException(Reason.TIMEOUT, e);
        } else if (e instanceof PersistenceException || e.getCause() instanceof PersistenceException) {
            onException(Reason.PARSE, e);
        } else {
            onException(Reason.UNKNOWN, e);
        }
    }

    @Override
    public void onComplete() {
        dismissProgress();
    }

    private void dismissProgress() {
        if (showProgress) {
            LoadingDialogHelper.dismiss();
        }
    }
}
