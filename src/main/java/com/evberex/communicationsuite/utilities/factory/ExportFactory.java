/*
 * Maps a file-type string and a controller class to an exporter, handing Excel and PDF choices to
 * their own factories and falling back to a general Excel exporter.
 */
package com.evberex.communicationsuite.utilities.factory;

import com.evberex.communicationsuite.utilities.exporters.CSVExporter;
import com.evberex.communicationsuite.utilities.exporters.excel.GeneralExcelExporter;
import com.evberex.communicationsuite.utilities.exporters.interfaces.Exporter;

import java.io.IOException;

public class ExportFactory {

    public static Exporter getExporter(String fileType, Class<?> cls, int size) throws IOException {
        if ("csv".equals(fileType)) {
            return new CSVExporter();
        } else if ("excel".equalsIgnoreCase(fileType)) {
            return ExcelExportFactory.getExporter(cls);
        } else if ("pdf".equalsIgnoreCase(fileType)) {
            return PdfExportFactory.getExporter(cls, size);
        }
        // Null or unrecognised types reach this default, including "CSV" in capitals, because only
        // the csv test is case-sensitive.
        return new GeneralExcelExporter();
    }
}
