package com.velneria.accountbook.export.csv;

import com.velneria.accountbook.export.DataTransfer;
import com.velneria.accountbook.export.ExportAction;

/**
 * Base of the exporters: they all write into the export folder.
 */
abstract class BaseExporter implements ExportAction {

    /**
     * The export folder, ending with a separator.
     */
    String getOutputDir() {
        // The method is not final, so an exporter in this package can write to another folder.
        return DataTransfer.getExportDir();
    }
}
