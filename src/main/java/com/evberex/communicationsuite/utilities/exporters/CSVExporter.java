/*
 * Builds a semicolon-separated UTF-8 text export from a ReportResponse. The visibility flags pick
 * which column indices are written. The header line and the optional grand-totals line wrap each
 * value in double quotes. Each data row is built from the same indices. When the report has no
 * data rows, nothing is written, not even the headers, and an empty stream is returned.
 */
package com.evberex.communicationsuite.utilities.exporters;

import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.utilities.exporters.bases.ExcelExporter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;

public class CSVExporter extends ExcelExporter<ReportResponse> {

    @Override
    public ByteArrayOutputStream export(ReportResponse reportResponse, ResourceBundle resourceBundle) throws IOException {

        // Holds the visible column indices as decimal strings, such as "0", "2". Later loops parse
        // them back to pick the same columns from headers, rows and totals.
        List<String> visibleColumns = new ArrayList();
        List<String> headers = reportResponse.getHeaders();
        List<ArrayList<String>> data = reportResponse.getData();
        ArrayList<Boolean> visible = reportResponse.getVisibility();
        StringBuilder sb = new StringBuilder();

        // An empty data list skips all writing, so the stream returned below holds zero bytes.
        if (reportResponse.getData().size() > 0) {

            // Visibility is read by header position, so getVisibility must have at least as many
            // entries as getHeaders.
            for (int i = 0; i < headers.size(); i++) {

                if (visible.get(i).equals(true)) {
                    visibleColumns.add(Integer.valueOf(i).toString());
                }
            }

            List<String> commaList = new ArrayList<String>();

            for (int i = 0; i < visibleColumns.size(); i++) {
                int visibleIndex = Integer.parseInt(visibleColumns.get(i));
                String value = headers.get(visibleIndex);
                commaList.add(value);
            }

            String commaSTR = Arrays.toString(commaList.toArray());
            // Arrays.toString joins with ", " inside brackets. Swapping the brackets for quotes
            // and each ", " for "\";\"" turns [Name, Count] into "Name";"Count".
            sb.append(commaSTR.replace("[", "\"").replace("]", "\"").replace(", ", "\";\"") + "\n");

            for (int i = 0; i < data.size(); i++) {

                // Values are taken from the row's elements. Each value after the first keeps the
                // leading space it had in the row's toString, and brackets are removed when the line is built.
                String[] value = data.get(i).toArray(new String[0]);
                commaList = new ArrayList<String>();
                for (int j = 0; j < visibleColumns.size(); j++) {
                    int visibleIndex = Integer.parseInt(visibleColumns.get(j));
                    commaList.add(visibleIndex > 0 ? " " + value[visibleIndex] : value[visibleIndex]);
                }

                commaSTR = Arrays.toString(commaList.toArray());
                // Brackets are stripped without adding quotes, and only a `",` pair becomes `";`.
                // A semicolon separator therefore appears only where a value itself ends in a
                // double quote.
                sb.append(commaSTR.replace("[", "").replace("]", "").replace("\",", "\";") + "\n");

            }

            // Totals are looked up by the same visible indices as the headers, so the totals list
            // must reach the highest visible index.
            if (reportResponse.getGrandTotals().size() > 0) {

                ArrayList<String> grandTotals = reportResponse.getGrandTotals();
                commaList = new ArrayList<String>();
                for (int i = 0; i < visibleColumns.size(); i++) {
                    int visibleIndex = Integer.parseInt(visibleColumns.get(i));

                    String value = grandTotals.get(visibleIndex).toString();
                    commaList.add(value);
                }

                commaSTR = Arrays.toString(commaList.toArray());
                sb.append(commaSTR.replace("[", "\"").replace("]", "\"").replace(", ", "\";\"") + "\n");
            }
        }
        byte[] outputArray = sb.toString().getBytes("UTF-8");

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byteArrayOutputStream.write(outputArray);
        // Closing a ByteArrayOutputStream has no effect, so the caller can still read the returned
        // stream.
        byteArrayOutputStream.close();

        System.out.println("BYTE ARRAY OUTPUTSTREAM SIZE : " + byteArrayOutputStream.size());

        return byteArrayOutputStream;
    }
}
