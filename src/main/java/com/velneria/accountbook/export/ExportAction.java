package com.velneria.accountbook.export;

import android.content.Context;

import com.velneria.accountbook.model.ExportInfo;

import java.io.IOException;

/**
 * Writes one export of the app's book, filtered as the ExportInfo says.
 */
public interface ExportAction {
    /**
     * @return the text shown to the user
     */
    String export(Context context, ExportInfo config) throws IOException;
}
