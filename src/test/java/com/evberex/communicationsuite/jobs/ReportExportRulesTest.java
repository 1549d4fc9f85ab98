/*
 * Checks ExportDelegatorService against the test database that JobTestSupport supplies: whether a
 * request is exported at once, queued for mailing or refused; how many header columns count as
 * visible; that a PDF export renders the grid's rows; and how BulkSectionPlanner sizes columns.
 * The export-decision tests sign in a user, build a request with request(page) and a grid with
 * grid(total), and pass the shared mock HTTP request, whose servlet path the queued export keeps
 * as its URL. Before each test the ExportLimit property is reset to 5000, a threshold that
 * grid(60L) stays under and grid(7000L) exceeds.
 */
package com.evberex.communicationsuite.jobs;

import com.evberex.communicationsuite.JobTestSupport;
import com.evberex.communicationsuite.controllers.reports.favourite.sent.list.SentFavouriteReportAllNuxtController;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.exceptions.PayloadTooLargeException;
import com.evberex.communicationsuite.export.pdf.PdfExportContext;
import com.evberex.communicationsuite.export.pdf.bulk.BulkSectionPlanner;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.dto.Meta;
import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.entities.reports.Attribute;
import com.evberex.communicationsuite.models.entities.reports.ReportMetaDataEntity;
import com.evberex.communicationsuite.models.reports.ExportDefinition;
import com.evberex.communicationsuite.models.reports.SentFavouriteReport;
import com.evberex.communicationsuite.models.reports.requests.BaseReportRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.reports.ExportDelegatorService;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletRequest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The rules that decide whether a report is exported at once, queued for mailing or
 * refused, and how many columns the exporter lays out.
 */
class ReportExportRulesTest extends JobTestSupport {

    @Autowired
    private ExportDelegatorService exportDelegatorService;

    /**
     * Shared by every test; the servlet path set in exportLimit, without its leading slash, is
     * what the queued export is expected to store as its URL.
     */
    private final MockHttpServletRequest httpRequest = new MockHttpServletRequest("GET", "/n/report/favourite/sent/list/all/export/excel");

    @BeforeEach
    void exportLimit() {
        // Deleting before inserting leaves exactly one ExportLimit row, whatever earlier tests
        // left behind, and 5000 lies between the 60 and 7000 totals the tests pass.
        jdbcTemplate.update("DELETE FROM Properties WHERE PKEY = 'ExportLimit'");
        jdbcTemplate.update("INSERT INTO Properties (PKEY, PVALUE) VALUES ('ExportLimit', '5000')");
        // The constructor only sets the request URI, so the servlet path is set here on each run.
        httpRequest.setServletPath("/n/report/favourite/sent/list/all/export/excel");
    }

    @Test
    void exportsAtOnceUnderTheLimitAndRefusesAPageBeyondTheData() throws Exception {
        signIn("export_rules_small", 3801);

        // A total of 60 is under the limit of 5000, and page 1 at 50 per page covers rows 1 to 50,
        // so the export may run at once.
        assertTrue(exportDelegatorService.isExportable(request(1), grid(60L), httpRequest));
        // Page 3 at 50 per page would start after row 100, past the 60 rows the grid reports, so
        // the request is refused as empty rather than exported.
        BadRequestException empty = assertThrows(BadRequestException.class, () -> exportDelegatorService.isExportable(request(3), grid(60L), httpRequest));
        assertEquals("Export empty", empty.getMessage());
    }

    @Test
    void queuesAnExportAboveTheLimitOnceADay() {
        User user = signIn("export_rules_big", 3802);

        // A total of 7000 exceeds the limit of 5000, so instead of exporting, the service is
        // expected to queue the job and signal that with PayloadTooLargeException, whose message
        // names the signed-in user's mail address.
        PayloadTooLargeException queued = assertThrows(PayloadTooLargeException.class, () -> exportDelegatorService.isExportable(request(1), grid(7000L), httpRequest));

        assertEquals("Processing message: export_rules_big@company.example", queued.getMessage());
        // The queued row is found by the exporting user's id.
        Map<String, Object> export = jdbcTemplate.queryForMap("SELECT URL, PARAMETERS, REPORTTYPE, APPLICATION FROM ReportExport WHERE EXPORTUSERID = ?", user.getUserId());
        // URL is the servlet path without its leading slash.
        assertEquals("report/favourite/sent/list/all/export/excel", export.get("URL"));
        // PARAMETERS keeps the request query set in request(), and REPORTTYPE keeps its
        // exportTypeValue 2.
        assertEquals("direction=1", export.get("PARAMETERS"));
        assertEquals(2, export.get("REPORTTYPE"));
        // The mail queued with the export takes its subject from the name in the grid's meta.
        assertEquals("Sent reports", jdbcTemplate.queryForObject("SELECT SUBJECT FROM EmailQueue WHERE USERID = ? AND REPORTEXPORTID IS NOT NULL", String.class, user.getUserId()));
        // A second export of the page is refused while the first waits in the queue.
        BadRequestException again = assertThrows(BadRequestException.class, () -> exportDelegatorService.isExportable(request(1), grid(7000L), httpRequest));
        assertTrue(again.getMessage().startsWith("Export already queued: "), again.getMessage());
        // The refused second attempt must not add a row.
        assertEquals(1, jdbcTemplate.queryForObject("SELECT COUNT(*) FROM ReportExport WHERE EXPORTUSERID = ?", Integer.class, user.getUserId()));
    }

    @Test
    void countsOnlyTheColumnsShownInTheExport() {
        GridResponse<ReportModel> grid = grid(1L);
        // grid() passes one ArrayList as both the meta's attributes and the headers, so these
        // additions reach both.
        List<Attribute> attributes = grid.getMeta().getReportMetaDataEntity().getAttributes();
        attributes.add(Attribute.builder().value("siteName").visible(2).build());
        attributes.add(Attribute.builder().value("profileName").visible(3).build());
        attributes.add(Attribute.builder().value("title").visible(4).build());
        // Visible 1 would count, but excludeVisibility takes this column out.
        attributes.add(Attribute.builder().value("recordNo").visible(1).excludeVisibility(true).build());

        // reportName and userName (1), siteName (2); email (0), 3, 4 and the excluded one are not shown.
        assertEquals(3, exportDelegatorService.getVisibleHeaderSize(grid));
    }

    /**
     * Builds a page request of 50 rows with query direction=1 and an Excel export definition,
     * whose type value 2 is what the queued row's REPORTTYPE is expected to hold.
     */
    private BaseReportRequest request(int page) {
        BaseReportRequest request = new BaseReportRequest();
        request.setPage(page);
        request.setPerPage(50);
        request.setRequestQuery("direction=1");
        request.setExportDefinition(ExportDefinition.builder().exportType("excel").exportTypeValue(2).build());
        return request;
    }

    /**
     * Builds a grid of two SentFavouriteReport rows and three attributes, one of them with visible
     * 0. The total is set apart from the data, so the export decisions see the reported total
     * rather than the two rows held.
     */
    private GridResponse<ReportModel> grid(long total) {
        List<Attribute> attributes = new ArrayList<>(List.of(
                Attribute.builder().value("reportName").text("Subject").visible(1).build(),
                Attribute.builder().value("userName").text("User").visible(1).build(),
                Attribute.builder().value("email").text("Email").visible(0).build()));
        return (GridResponse<ReportModel>) GridResponse.<ReportModel>builder()
                .data(new ArrayList<>(List.of(SentFavouriteReport.builder().reportName("Daily calls").build(),
                        SentFavouriteReport.builder().reportName("Weekly costs").build())))
                .meta(Meta.builder().type(SentFavouriteReport.class).name("Sent reports")
                        .reportMetaDataEntity(ReportMetaDataEntity.builder().attributes(attributes).build())
                        .total(total).build())
                .headers(attributes)
                .build();
    }

    @Test
    void exportsASentFavouriteGridToPdfThroughTheHtmlPipeline() throws Exception {
        signIn("export_rules_pdf", 3803);
        BaseReportRequest request = request(1);
        // Only the export type changes from request(); the rest of the definition, including type
        // value 2, stays.
        request.getExportDefinition().setExportType("pdf");

        // The English messages bundle and the controller class are passed along with the two-row
        // grid, and the whole PDF comes back in memory.
        ByteArrayOutputStream out = exportDelegatorService.getExportResponse(request, grid(2L), ResourceBundle.getBundle("messages", Locale.ENGLISH), SentFavouriteReportAllNuxtController.class);

        // PDFBox loads the bytes, and try-with-resources closes the document; finding the second
        // row's name in the extracted text shows that rows past the first were written.
        try (PDDocument document = PDDocument.load(out.toByteArray())) {
            assertTrue(new PDFTextStripper().getText(document).contains("Weekly costs"));
        }
    }

    @Test
    void keepsTheBulkPdfColumnsWithinThePageWidth() throws Exception {
        // A 298pt numeric column, and text columns of 410pt and 122pt that must share 229pt.
        PdfExportContext.TableSectionViewModel section = PdfExportContext.TableSectionViewModel.builder()
                .columns(List.of(PdfExportContext.ColumnViewModel.builder().label("N").numeric(true).build(),
                        PdfExportContext.ColumnViewModel.builder().label("A").build(),
                        PdfExportContext.ColumnViewModel.builder().label("B").build()))
                .rows(List.of(PdfExportContext.RowViewModel.builder().cells(List.of(
                        PdfExportContext.CellViewModel.builder().value("9".repeat(60)).build(),
                        PdfExportContext.CellViewModel.builder().value("x".repeat(100)).build(),
                        PdfExportContext.CellViewModel.builder().value("x".repeat(28)).build())).build()))
                .build();

        // The planner is given three font and size pairs and the width of 527pt that the column
        // widths must add up to, as the last assert checks.
        List<BulkSectionPlanner.PlannedSection> planned = BulkSectionPlanner.plan(section, PDType1Font.HELVETICA_BOLD, 7.5f,
                PDType1Font.HELVETICA, 8f, PDType1Font.COURIER, 8f, 527f, 5f);

        float[] widths = planned.get(0).getWidths();
        // A single planned section means the three columns were not split across sections.
        assertEquals(1, planned.size());
        // With the numeric column at 298pt, B's 80pt leaves 149pt of the shared 229pt for A.
        assertEquals(80f, widths[2], 0.01f);
        assertEquals(527f, widths[0] + widths[1] + widths[2], 0.01f);
    }
}
