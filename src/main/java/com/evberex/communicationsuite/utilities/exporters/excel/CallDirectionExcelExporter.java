/*
 * Turns a call-direction report into an Excel workbook in two passes: export writes a data sheet
 * from the response, then getPivot reloads those bytes and adds a pivot-table sheet built on that
 * data. export widens the report's columns by inserting two columns after the first, one headed
 * with the localized Incoming/Outgoing label and one with Direction. It stores the widened headers
 * and visibility back on the response, and getPivot reads them from there, so getPivot only works
 * after export has done that. Each row detail of a report row becomes its own sheet row, with the
 * detail's first field split across the two inserted columns.
 */
package com.evberex.communicationsuite.utilities.exporters.excel;

import com.evberex.communicationsuite.exceptions.services.GeneralServiceException;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.utilities.exporters.bases.ExcelExporter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataConsolidateFunction;
import org.apache.poi.ss.util.AreaReference;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFPivotTable;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.JSONException;

public class CallDirectionExcelExporter extends ExcelExporter<ReportResponse> {
	@Override
	public ByteArrayOutputStream export(ReportResponse reportResponse,
			ResourceBundle resourceBundle) throws IOException {
		List<String> headersOriginal, headers = new ArrayList<>();
		ArrayList<String> grandTotals = new ArrayList<>(), grandTotalsOriginal;
		ArrayList<Boolean> visibility = new ArrayList<>();
		ArrayList<Boolean> visibilityOriginal = new ArrayList<>();
		List<String> visibleColumnForDetails = new ArrayList<String>();

		List<ArrayList<String>> list;
		ArrayList<Object> detail;
		ArrayList<ArrayList<String>> tmp;

		// Blank workbook
		XSSFWorkbook workbook = new XSSFWorkbook();
		if (reportResponse.getData() != null && !reportResponse.getData().isEmpty()) {
			List<String> visibleColumns;
			int count;

			try {
				headersOriginal = reportResponse.getHeaders();

				// Builds the widened header list: index 0 keeps the original first header, 1 and 2
				// take the new labels, and each later index j takes original j-2, e.g. originals
				// [A, B, C] become [A, Incoming/Outgoing, Direction, B, C].
				for (int j = 0; j < headersOriginal.size() + 2; j++) {
					if (j == 0) {
						headers.add(headersOriginal.get(0));
					} else if (j == 1) {
						headers.add(resourceBundle.getString("Incoming") + "/"
							+ resourceBundle.getString("Outgoing"));
					} else if (j == 2) {
						headers.add(resourceBundle.getString("Direction"));
					} else
						headers.add(headersOriginal.get(j - 2));
				}

				list = reportResponse.getData();
				detail = reportResponse.getRowDetail();

				visibilityOriginal = reportResponse.getVisibility();
				// Visibility is widened the same way, and the first column and both inserted
				// columns are always visible.
				for (int j = 0; j < visibilityOriginal.size() + 2; j++) {
					if (j == 0) {
						visibility.add(true);
					} else if (j == 1) {
						visibility.add(true);
					} else if (j == 2)
						visibility.add(true);
					else
						visibility.add(visibilityOriginal.get(j - 2));
				}

				visibleColumns = new ArrayList<String>();

				if (reportResponse.getGrandTotals() != null
						&& !reportResponse.getGrandTotals().isEmpty()) {
					grandTotalsOriginal = reportResponse.getGrandTotals();
					// Grand totals get empty strings at the two inserted positions.
					for (int j = 0; j < grandTotalsOriginal.size() + 2; j++) {
						if (j == 0) {
							grandTotals.add(grandTotalsOriginal.get(0));
						} else if (j == 1) {
							grandTotals.add("");
						} else if (j == 2) {
							grandTotals.add("");
						} else
							grandTotals.add(grandTotalsOriginal.get(j - 2));
					}
				}
				count = list.size();
			} catch (JSONException e) {
				e.printStackTrace();
				throw new GeneralServiceException(e.getMessage());
			}

			// Create a blank sheet
			XSSFSheet sheet = workbook.createSheet();

			// Set column width
			for (int i = 0; i < headers.size(); i++)
				sheet.setColumnWidth(i, 256 * 20 + 10);

			// Rows 0 and 1 hold the title and the date line; rownum is left at 2, where the header
			// row goes.
			int rownum = 0, cellnum = 0;
			XSSFFont fontForHeader = workbook.createFont();
			fontForHeader.setBold(true);
			fontForHeader.setFontHeight(13);
			XSSFCellStyle styleForHeader = workbook.createCellStyle();
			styleForHeader.setFont(fontForHeader);

			XSSFRow row = sheet.createRow(rownum++);
			XSSFCell cell = row.createCell(cellnum++);
			cell.setCellStyle(styleForHeader);
			cell.setCellValue(replaceInvalidXmlChars((reportResponse
					.getReportTitle())));

			cellnum = 0;
			XSSFFont fontForDate = workbook.createFont();
			fontForDate.setBold(true);
			fontForDate.setFontHeight(11);
			XSSFCellStyle styleForDate = workbook.createCellStyle();
			styleForDate.setFont(fontForDate);

			row = sheet.createRow(rownum++);
			cell = row.createCell(cellnum++);
			cell.setCellStyle(styleForDate);
			cell.setCellValue(resourceBundle.getString("Date") + ": "
					+ reportResponse.getStartDate()
					+ reportResponse.getEndDate());

			cellnum = 0;
			XSSFFont font = workbook.createFont();
			font.setBold(true);

			XSSFCellStyle style = workbook.createCellStyle();
			style.setFont(font);

			try {
				// POI rejects invalid sheet names with IllegalArgumentException, so a fixed name
				// is used then.
				workbook.setSheetName(0, resourceBundle.getString("Data"));
			} catch (IllegalArgumentException e) {
				workbook.setSheetName(0, "Sheet 1");
				e.printStackTrace();
			}

			row = sheet.createRow(rownum);

			// Header row 2 is compact: only visible widened columns are written, left to right, so
			// sheet column i holds the i-th visible header, not widened index i.
			for (int i = 0; i < headers.size(); i++) {
				if (visibility.get(i).equals(true))
					visibleColumns.add(Integer.valueOf(i).toString());
			}

			for (int i = 0; i < visibleColumns.size(); i++) {
				int visibleIndex = Integer.parseInt(visibleColumns.get(i));
				cell = row.createCell(i);
				cell.setCellStyle(style);
				try {
					cell.setCellValue(headers.get(visibleIndex));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			// Detail columns are picked from the original headers, with index 0 kept regardless of
			// visibility; the cell loop below skips it because the first three cells are filled
			// separately.
			for (int i = 0; i < headersOriginal.size(); i++) {
				if (visibilityOriginal.get(i).equals(true) || i == 0)
				{
					visibleColumnForDetails.add(Integer.valueOf(i).toString());
				}
			}

			Map<Integer, CellStyle> styleMap = new HashMap<Integer, CellStyle>();

			// Fills styleMap for every detail column through the inherited mapCellStyle before any
			// row is written, since setCellValueAndStyle reads from it.
			for (int j = 0; j < visibleColumnForDetails.size(); j++) {
				int visibleIndex = Integer.parseInt(visibleColumnForDetails.get(j));
				mapCellStyle(reportResponse, resourceBundle, workbook, styleMap, visibleIndex);
			}

			int detailNo = 0;
			for (int i = 1; i <= count; i++) {
				try {
					tmp = (ArrayList<ArrayList<String>>) detail.get(i - 1);
					for (int k = 0; k < tmp.size(); k++) {
						cellnum = 0;
						// Sheet row is i + detailNo + k + 2, so the first report row's details
						// start at row 3 under the header and detailNo counts extra rows used so
						// far; e.g. if report row 1 has two details (rows 3 and 4), detailNo
						// becomes 1 and report row 2 starts at 2 + 1 + 0 + 2 = 5.
						row = sheet.createRow(i + detailNo + k + 2);
						cell = row.createCell(cellnum++);
						// Column 0 repeats the report row's first value on each of its detail
						// rows.
						cell.setCellValue(String.valueOf(list.get(i - 1).get(
								cellnum - 1)));
						cell = row.createCell(cellnum++);
						boolean other;
						// The detail's first field is split on spaces: if its first word equals
						// the localized Other, the whole field goes in column 1 and column 2 stays
						// empty; otherwise words one and two fill columns 1 and 2, e.g. "X Y"
						// gives "X" and "Y".
						if (tmp.get(k).get(0).split(" ")[0].trim()
								.equals(resourceBundle.getString("Other"))) {
							cell.setCellValue(tmp.get(k).get(0));
							other = true;
						} else {
							cell.setCellValue(tmp.get(k).get(0).split(" ")[0]);
							other = false;
						}

						cell = row.createCell(cellnum++);
						cell.setCellValue(other ? "" : tmp.get(k).get(0).split(" ")[1]);

						// Starts at j = 1 because original column 0 was already written as sheet
						// column 0.
						for (int j = 1; j < visibleColumnForDetails.size(); j++) {
							int visibleIndex = Integer.parseInt(visibleColumnForDetails.get(j));
							cell = row.createCell(cellnum++);
							setCellValueAndStyle(reportResponse,
									styleMap, cell, tmp, k, visibleIndex);
						}
					}
					detailNo = detailNo + tmp.size() - 1;
				} catch (JSONException | ParseException e) {
					e.printStackTrace();
				}
			}
			// Freezes the title, date and header rows.
			sheet.createFreezePane(0, 3);

			// The filter runs from A3 to a column taken from the last written row: getLastCellNum
			// is one past the last cell index, so with six cells (0 to 5) it yields 4 and the
			// range ends at column E.
			sheet.setAutoFilter(CellRangeAddress
					.valueOf("A3:"
							+ CellReference
									.convertNumToColString(row.getLastCellNum() - 2)
							+ "3"));
			// Puts the widened layout on the response so getPivot maps columns the same way.
			reportResponse.setHeaders(headers);
			reportResponse.setVisibility(visibility);
		}
		ByteArrayOutputStream byteArrayOutputStream;
		try {
			byteArrayOutputStream = new ByteArrayOutputStream();
			// Closing a ByteArrayOutputStream has no effect, so the write after it still fills the
			// buffer.
			byteArrayOutputStream.close();
			workbook.write(byteArrayOutputStream);
			byteArrayOutputStream.close();
			// With empty data no sheet was created, so the blank workbook is returned without a
			// pivot.
			if (workbook.getNumberOfSheets() == 0)
				return byteArrayOutputStream;
			return getPivot(reportResponse, byteArrayOutputStream,
					resourceBundle);
		} catch (IOException e) {
			e.printStackTrace();
			throw new GeneralServiceException(e.getMessage());
		}
	}

	/**
	 * Parses the written bytes into a new workbook, adds a sheet named from the report title made
	 * sheet-safe, builds a pivot table over the data sheet and returns the new workbook's bytes.
	 */
	private ByteArrayOutputStream getPivot(ReportResponse reportResponse,
			ByteArrayOutputStream byteArrayOutputStream,
			ResourceBundle bundle) throws IOException {
		ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(
				byteArrayOutputStream.toByteArray());
		XSSFWorkbook inputWorkbook = new XSSFWorkbook(byteArrayInputStream);
		XSSFSheet sheet = inputWorkbook.getSheetAt(0);

		XSSFSheet pivotSheet = inputWorkbook
				.createSheet(WorkbookUtil.createSafeSheetName(
						replaceInvalidXmlChars(reportResponse.getReportTitle()),
						'_'));

		List<String> headers = reportResponse.getHeaders();
		ArrayList<Boolean> visibility = reportResponse.getVisibility();

		ArrayList<String> visibleHeaders = new ArrayList<String>();
		List<String> visibleColumns = new ArrayList<String>();
		List<Integer> formatColumnId = new ArrayList<Integer>();
		List<Integer> formatColumnCode = new ArrayList<Integer>();
		Map<Integer, Integer> updatedExcelFormat = new HashMap<Integer, Integer>();

		char col = 'A';
		for (int i = 0; i < headers.size(); i++) {
			if (visibility.get(i).equals(true)) {
				visibleHeaders.add(headers.get(i));
				visibleColumns.add(Integer.valueOf(i).toString());
			}
			// Format codes are read per widened index and stored under that index plus two, so a
			// format at position n is applied to widened column n + 2.
			if (reportResponse.getExcelFormat() != null
					&& reportResponse.getExcelFormat().get(i) != null) {
				formatColumnCode.add(reportResponse.getExcelFormat().get(i));
				formatColumnId.add(i);
			}
		}
		for (int i = 0; i < formatColumnId.size(); i++) {
			updatedExcelFormat.put(formatColumnId.get(i) + 2,
					formatColumnCode.get(i));
		}
		char lastCol;
		// The last source column is one letter counted from A over the visible headers, e.g. 6
		// visible headers give F.
		lastCol = (char) (col + visibleHeaders.size() - 1);
		// getLastRowNum is zero-based, so adding one gives the 1-based row number the area
		// reference needs.
		int rowcount = sheet.getLastRowNum() + 1;

		// The source area starts at the header row 3, so header texts become the pivot field
		// names.
		XSSFPivotTable pivotTable = pivotSheet.createPivotTable(
				new AreaReference("A3:" + lastCol + rowcount,
						SpreadsheetVersion.EXCEL2007),
				new CellReference("A3"), sheet);

		// The first column and the two inserted direction columns become nested row labels, in
		// that order.
		pivotTable.addRowLabel(0);
		pivotTable.addRowLabel(1);
		pivotTable.addRowLabel(2);
		
		// j is the column position on the compact data sheet, while visibleIndex is the widened
		// index it came from, used for the label and the format lookup.
		for (int j = 3; j < visibleColumns.size(); j++) {
			int visibleIndex = Integer.parseInt(visibleColumns.get(j));
			// Averages, ratios and descriptive columns, matched by localized header text
			// (Avg_duration by substring, the rest case-insensitively), are kept out of the summed
			// fields.
			if (!sheet
					.getRow(2)
					.getCell(j)
					.getRichStringCellValue()
					.toString().contains(bundle.getString("Avg_duration"))
					&& !sheet.getRow(2).getCell(j).getRichStringCellValue()
							.toString()
							.equalsIgnoreCase(bundle.getString("Avg_cost"))
					&& !sheet.getRow(2).getCell(j).getRichStringCellValue()
							.toString()
							.equalsIgnoreCase(bundle.getString("Employee_record_no"))
					&& !sheet.getRow(2).getCell(j).getRichStringCellValue()
							.toString()
							.equalsIgnoreCase(bundle.getString("Title"))
					&& !sheet.getRow(2).getCell(j).getRichStringCellValue()
							.toString()
							.equalsIgnoreCase(bundle.getString("Department"))
		      && !sheet.getRow(2).getCell(j).getRichStringCellValue()
            .toString()
            .equalsIgnoreCase(bundle.getString("Missed_call_ratio"))
		  && !sheet.getRow(2).getCell(j).getRichStringCellValue()
            .toString()
            .equalsIgnoreCase(bundle.getString("Avg_response_time"))
			&& !sheet.getRow(2).getCell(j).getRichStringCellValue()
            .toString()
            .equalsIgnoreCase(bundle.getString("Answered_call_ratio")) 
			&& !sheet.getRow(2).getCell(j).getRichStringCellValue()
            .toString()
            .equalsIgnoreCase(bundle.getString("User_unanswered_call_ratio")) 
			&& !sheet.getRow(2).getCell(j).getRichStringCellValue()
            .toString()
            .equalsIgnoreCase(bundle.getString("Busy_ratio"))
			&& !sheet.getRow(2).getCell(j).getRichStringCellValue()
            .toString()
            .equalsIgnoreCase(bundle.getString("Fault_ratio"))) {
				pivotTable.addColumnLabel(DataConsolidateFunction.SUM, j,
						reportResponse.getHeaders().get(visibleIndex));
				if (updatedExcelFormat.get(visibleIndex) != null) {
					setFormatDataField(pivotTable, j, getFormatId(
							reportResponse,
							updatedExcelFormat.get(visibleIndex), inputWorkbook,bundle.getLocale()));
				}
			}
		}

		// Freezes the top four rows of the pivot sheet.
		pivotSheet.createFreezePane(0, 4);

		// The data sheet is deselected and the pivot sheet made active, so the workbook opens on
		// the pivot.
		inputWorkbook.getSheetAt(0).setSelected(false);
		inputWorkbook.setActiveSheet(1);

		try {
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			outputStream.close();
			inputWorkbook.write(outputStream);
			outputStream.close();
			return outputStream;
		} catch (IOException e) {
			e.printStackTrace();
			throw new GeneralServiceException(e.getMessage());
		}
	}

}
