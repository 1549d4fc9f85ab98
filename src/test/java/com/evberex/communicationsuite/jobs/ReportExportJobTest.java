/*
 * Tests report export. grid() builds a two-row grid of sent reports with three attributes, the
 * email among them hidden, and request() sets only the export type. The tests hand both to
 * ExportDelegatorService with a controller class, then reopen the bytes with POI or PDFBox to read
 * cells, text and chart ranges. The CSV tests build a ReportResponse with quoted values and call
 * IExportReportService directly. Two tests drive renderers alone: a bulk PDF whose font file is
 * deleted, and a pie chart of eleven slices.
 */
package com.evberex.communicationsuite.jobs;

import com.evberex.communicationsuite.JobTestSupport;
import com.evberex.communicationsuite.controllers.dashboard.charts.ChartReportNuxtController;
import com.evberex.communicationsuite.controllers.reports.favourite.sent.list.SentFavouriteReportAllNuxtController;
import com.evberex.communicationsuite.controllers.reports.grid.summary.SummaryPersonCallNuxtController;
import com.evberex.communicationsuite.export.pdf.PdfExportContext;
import com.evberex.communicationsuite.export.pdf.bulk.PdfBoxBulkRenderer;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.dto.Meta;
import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.entities.reports.Attribute;
import com.evberex.communicationsuite.models.entities.reports.ReportMetaDataEntity;
import com.evberex.communicationsuite.models.reports.ExportDefinition;
import com.evberex.communicationsuite.models.reports.SentFavouriteReport;
import com.evberex.communicationsuite.models.reports.charts.cost.CostReportResponse;
import com.evberex.communicationsuite.models.reports.requests.BaseReportRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.reports.responses.ChartReportResponse;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.services.interfaces.reports.IExportReportService;
import com.evberex.communicationsuite.services.reports.ExportDelegatorService;
import com.evberex.communicationsuite.utilities.exporters.pdf.builder.PieChartBuilder;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFChart;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.jfree.chart.plot.PiePlot;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.util.LinkedMultiValueMap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A report grid exported to Excel and PDF the way ExportDelegatorService picks the
 * exporter for the controller class, and a report to CSV through the export service.
 */
class ReportExportJobTest extends JobTestSupport {

    /**
     * English messages, passed to every export and read for the header labels the dashboard test
     * expects.
     */
    private final ResourceBundle bundle = ResourceBundle.getBundle("messages", Locale.ENGLISH);

    @Autowired
    private ExportDelegatorService exportDelegatorService;

    @Autowired
    private IExportReportService exportReportService;

    @Test
    void writesTheVisibleColumnsToExcelWithTheOverridesOfTheRequest() throws Exception {
        signIn("exporter_excel", 1);
        // The email column is hidden in the report and turned on by the request's visibility.
        BaseReportRequest request = request("excel");
        // The entry names its column by value, so it turns on email whatever that column's
        // position.
        LinkedHashMap<String, Object> showEmail = new LinkedHashMap<>();
        showEmail.put("value", "email");
        showEmail.put("visible", 1);
        request.getExportDefinition().setFVisibility(List.of(showEmail));
        // The export title, expected in the first cell of the sheet.
        request.getExportDefinition().setFName("My sent reports");

        ByteArrayOutputStream out = exportDelegatorService.getExportResponse(request, grid(), bundle, SentFavouriteReportAllNuxtController.class);

        try (XSSFWorkbook workbook = new XSSFWorkbook(new ByteArrayInputStream(out.toByteArray()))) {
            Sheet sheet = workbook.getSheetAt(0);
            assertEquals("My sent reports", sheet.getRow(0).getCell(0).getStringCellValue());
            // The header sits at row index 3, the data rows at 4 and 5 and the totals at 7, with
            // Email as the third column.
            assertEquals(List.of("Subject", "User", "Email"), texts(sheet.getRow(3)));
            assertEquals(List.of("Daily calls", "Ayse", "ayse@company.example"), texts(sheet.getRow(4)));
            assertEquals(List.of("Weekly costs", "Mehmet", "mehmet@company.example"), texts(sheet.getRow(5)));
            // Only the first three total cells are compared.
            assertEquals(List.of("2", "", ""), texts(sheet.getRow(7)).subList(0, 3));
        }
    }

    @Test
    void writesTheGridRowsToPdf() throws Exception {
        signIn("exporter_pdf", 1);

        // No visibility override here, so each attribute's own visible flag decides which columns
        // are written.
        ByteArrayOutputStream out = exportDelegatorService.getExportResponse(request("pdf"), grid(), bundle, SummaryPersonCallNuxtController.class);

        try (PDDocument document = PDDocument.load(out.toByteArray())) {
            String text = new PDFTextStripper().getText(document);
            assertTrue(text.contains("Daily calls"), text);
            assertTrue(text.contains("Mehmet"), text);
            // The email column is hidden (visible 0).
            assertFalse(text.contains("ayse@company.example"), text);
        }
    }

    @Test
    void writesTheVisibleColumnsToCsv() throws Exception {
        signIn("exporter_csv", 1);
        ReportResponse report = new ReportResponse();
        report.setReportId("report-summary");
        report.setHeaders(List.of("Subject", "User", "Email"));
        // The third column, Email, is off, so only two columns are written.
        report.setVisibility(new ArrayList<>(List.of(true, true, false)));
        // Values arrive already wrapped in double quotes, and the expected lines show them written
        // as they are.
        report.setData(List.of(new ArrayList<>(List.of("\"Daily calls\"", "\"Ayse\"", "\"ayse@company.example\"")),
                new ArrayList<>(List.of("\"Weekly costs\"", "\"Mehmet\"", "\"mehmet@company.example\""))));
        report.setGrandTotals(new ArrayList<>(List.of("2", "", "")));

        ByteArrayOutputStream out = exportReportService.getExportResponse("csv", report, bundle, new LinkedMultiValueMap<>(), SentFavouriteReportAllNuxtController.class);

        // Four lines: the header, two data rows and the totals.
        List<String> lines = Arrays.asList(out.toString(StandardCharsets.UTF_8).split("\n"));
        assertEquals(4, lines.size());
        assertEquals("\"Subject\";\"User\"", lines.get(0));
        // The header and totals join with ";" but data rows join with ";" and two spaces, as these
        // expectations pin down.
        assertEquals("\"Daily calls\";  \"Ayse\"", lines.get(1));
        // The third line is the second data row, which must leave out the hidden email.
        assertFalse(lines.get(2).contains("mehmet@company.example"));
        assertEquals("\"2\";\"\"", lines.get(3));
    }

    private BaseReportRequest request(String type) {
        BaseReportRequest request = new BaseReportRequest();
        // Only the export type is set; the definition's other fields stay at their builder
        // defaults.
        request.setExportDefinition(ExportDefinition.builder().exportType(type).build());
        return request;
    }

    private GridResponse<ReportModel> grid() {
        List<Attribute> attributes = new ArrayList<>(List.of(
                Attribute.builder().value("reportName").text("Subject").visible(1).build(),
                Attribute.builder().value("userName").text("User").visible(1).build(),
                Attribute.builder().value("email").text("Email").visible(0).build()));
        List<ReportModel> rows = new ArrayList<>(List.of(
                SentFavouriteReport.builder().reportName("Daily calls").userName("Ayse").email("ayse@company.example").build(),
                SentFavouriteReport.builder().reportName("Weekly costs").userName("Mehmet").email("mehmet@company.example").build()));
        // The builder result is cast back to GridResponse<ReportModel>; the same attribute list
        // serves as the metadata's attributes and as the headers.
        GridResponse<ReportModel> grid = (GridResponse<ReportModel>) GridResponse.<ReportModel>builder()
                .data(rows)
                .meta(Meta.builder().type(SentFavouriteReport.class).name("Sent reports")
                        .reportMetaDataEntity(ReportMetaDataEntity.builder().attributes(attributes).build())
                        .total(2L).build())
                .headers(attributes)
                .build();
        grid.setGrandTotals(new ArrayList<>(List.of("2", "", "")));
        return grid;
    }

    private List<String> texts(Row row) {
        List<String> texts = new ArrayList<>();
        // Cells are read through toString, so numeric cells would come back in POI's text form.
        row.forEach(cell -> texts.add(cell.toString()));
        return texts;
    }

    @Test
    void showsEveryColumnThatAPositionalVisibilityListTurnsOn() throws Exception {
        signIn("exporter_positional", 1);
        BaseReportRequest request = request("excel");
        // Entries with no value key are applied by position: 0, 1, 1 hides Subject and shows User
        // and Email, the email even though its attribute says visible 0.
        request.getExportDefinition().setFVisibility(List.of(visibility(0), visibility(1), visibility(1)));

        ByteArrayOutputStream out = exportDelegatorService.getExportResponse(request, grid(), bundle, SentFavouriteReportAllNuxtController.class);

        try (XSSFWorkbook workbook = new XSSFWorkbook(new ByteArrayInputStream(out.toByteArray()))) {
            assertEquals(List.of("User", "Email"), texts(workbook.getSheetAt(0).getRow(3)));
        }
    }

    private static LinkedHashMap<String, Object> visibility(int visible) {
        // An entry with only a visible flag and no column name.
        LinkedHashMap<String, Object> entry = new LinkedHashMap<>();
        entry.put("visible", visible);
        return entry;
    }

    @Test
    void keepsAValueWithACommaInItsCsvColumn() throws Exception {
        signIn("exporter_csv_comma", 1);
        ReportResponse report = new ReportResponse();
        report.setReportId("report-summary");
        report.setHeaders(List.of("User", "Subject", "Email"));
        report.setVisibility(new ArrayList<>(List.of(true, true, false)));
        // The comma sits inside one quoted value and the separator is ";", so the value stays in
        // one column.
        report.setData(List.of(new ArrayList<>(List.of("\"Yilmaz, Ayse\"", "\"Daily calls\"", "\"ayse@company.example\""))));
        // No totals, so the output is read only for its header and data row.
        report.setGrandTotals(new ArrayList<>());

        ByteArrayOutputStream out = exportReportService.getExportResponse("csv", report, bundle, new LinkedMultiValueMap<>(), SentFavouriteReportAllNuxtController.class);

        // Index 1 is the data row after the header.
        assertEquals("\"Yilmaz, Ayse\";  \"Daily calls\"", out.toString(StandardCharsets.UTF_8).split("\n")[1]);
    }

    @Test
    void writesTurkishLettersAsAsciiInABulkPdfWhoseFontsCannotBeLoaded() throws Exception {
        PdfBoxBulkRenderer renderer = new PdfBoxBulkRenderer();
        // Deletes the file the renderer keeps in its private sansRegularFile field, so that font
        // cannot be loaded when render runs.
        Files.delete(((File) ReflectionTestUtils.getField(renderer, "sansRegularFile")).toPath());
        PdfExportContext.TableSectionViewModel section = PdfExportContext.TableSectionViewModel.builder()
                .columns(List.of(PdfExportContext.ColumnViewModel.builder().label("Site").build()))
                .rows(List.of(PdfExportContext.RowViewModel.builder()
                        .cells(List.of(PdfExportContext.CellViewModel.builder().value("Şişli Ağı").build())).build()))
                .build();

        // One table section of one column and one row holding Turkish letters.
        byte[] pdf = renderer.render(PdfExportContext.builder().applicationName("Suite").tableSections(List.of(section)).build());

        try (PDDocument document = PDDocument.load(pdf)) {
            String text = new PDFTextStripper().getText(document);
            // Ş, ş, ğ and ı come out as S, s, g and i.
            assertTrue(text.contains("Sisli Agi"), text);
            // Text that the renderer adds itself, found nowhere in the input, is checked in its
            // ASCII form too.
            assertTrue(text.contains("tarafindan hazirlanmistir"), text);
        }
    }

    @Test
    void coloursEachSliceOfAPdfPieOfElevenRows() {
        List<ArrayList<String>> rows = new ArrayList<>();
        // Eleven rows, each a site label and its number i as text.
        for (int i = 1; i <= 11; i++) {
            rows.add(new ArrayList<>(List.of("Site " + i, String.valueOf(i))));
        }

        PieChartBuilder pie = new PieChartBuilder("Calls by site", rows, 1, 400, 300);

        // The eleventh slice starts the ten colours again.
        assertEquals(Color.decode("#7cb5ec"), ((PiePlot) pie.getChart().getPlot()).getSectionPaint("Site 11"));
    }

    @Test
    void exportsADashboardOfDepartmentsSortedByCallCountWithItsPies() throws Exception {
        signIn("exporter_dashboard", 1);
        // As DashboardChartExportService builds it: department unit (2), outgoing (1), call count (column 1).
        CostReportResponse departments = new CostReportResponse(new ArrayList<>(), new ArrayList<>(List.of(
                new ArrayList<>(List.of("Sales", 3L, 4L, "200", "5.00")), new ArrayList<>(List.of("Support", 1L, 2L, "60", "1.00")))),
                "Departments", List.of("Department", bundle.getString("Call_count_h_short"), bundle.getString("Leg_count_h_short"), "Duration (sec)", "Cost"), new ArrayList<>());
        departments.setReportType("organization");
        // The duration rows have one count column fewer than the department rows: no call count,
        // only the leg count.
        CostReportResponse durations = new CostReportResponse(new ArrayList<>(), new ArrayList<>(List.of(
                new ArrayList<>(List.of("0-1", 4L, "140", "3.00")), new ArrayList<>(List.of("1-3", 2L, "120", "3.00")))),
                "Distribution by duration", List.of("Call duration", bundle.getString("Leg_count_h_short"), "Duration (sec)", "Cost"), new ArrayList<>());
        durations.setReportType("duration");
        ChartReportResponse dashboard = ChartReportResponse.builder().pieChartReports(List.of(departments, durations))
                .barChartReport(new BarReportResponse()).direction(1).unitType(2).sortColumn(1).build();

        ByteArrayOutputStream out = exportDelegatorService.getExportResponse(request("excel"), dashboard, bundle, ChartReportNuxtController.class);

        try (XSSFWorkbook workbook = new XSSFWorkbook(new ByteArrayInputStream(out.toByteArray()))) {
            XSSFSheet sheet = workbook.getSheetAt(0);
            // One chart for each of the two pie reports.
            List<XSSFChart> charts = sheet.getDrawingPatriarch().getCharts();
            assertEquals(2, charts.size());
            // The duration table has no call count column: its pie counts the legs, column N.
            assertEquals(bundle.getString("Leg_count_h_short"), sheet.getRow(20).getCell(13).getStringCellValue());
            // Row index 20 is sheet row 21 and column index 13 is N, so the leg count header heads
            // column N and the two duration rows below it are N22 and N23, the range that the
            // second chart's values must end with.
            String values = charts.get(1).getChartSeries().get(0).getSeries(0).getValuesData().getDataRangeReference();
            assertTrue(values.endsWith("$N$22:$N$23"), values);
        }
    }
}
