package com.velneria.accountbook.export;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;

/**
 * Imports one file into the app's book.
 */
public interface ImportAction {
    /**
     * @return the text shown to the user
     */
    String importFile(Context context, Uri uri) throws IOException;
}
