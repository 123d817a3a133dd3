package com.velneria.accountbook.network.webdav;

import com.velneria.accountbook.App;
import com.velneria.accountbook.api.BackupFailure;
import com.velneria.meirisheng.R;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * The error body a WebDAV server sends with a refusal, e.g.
 * {@code <d:error><s:exception>..</s:exception><s:message>..</s:message></d:error>}, with the HTTP code.
 */
@Root(name = "error", strict = false)
public class DavErrorInfo implements BackupFailure {
    @Element(name = "exception", required = false)
    private String exception;
    @Element(name = "message", required = false)
    private String message;
    /**
     * Not read from the XML; the caller sets it from the HTTP response. 0 means unknown and is
     * left out of the fallback text.
     */
    private int code;

    public void setMessage(String message) {
        this.message = message;
    }

    public void setCode(int code) {
        this.code = code;
    }

    @Override
    public int getCode() {
        return code;
    }

    /**
     * The server's message, else its exception name, else the fail text with the code.
     */
    @Override
    public String getErrorMessage() {
        if (message != null && !message.isEmpty()) {
            return message;
        }
        if (exception != null && !exception.isEmpty()) {
            return exception;
        }
        // E.g. code 409 with no message or exception gives the fail string followed by " 409".
        return App.getInstance().getString(R.string.fail) + (code != 0 ? " " + code : "");
    }
}
