/*
 * Serves the sent-favourite site/subject report as JSON and as a downloadable export, both through
 * form-encoded POSTs. Each handler takes the user from ContextManager, maps the form into a
 * CallListReportRequest, narrows it through the org request editor, and then asks a report service
 * for data. A BadRequestException raised while building the request becomes a 422 response whose
 * JSON body holds only a "message". The export path also picks its data source by type, removes
 * pie-chart data, and refuses empty results before it turns the report into bytes.
 */
package com.evberex.communicationsuite.controllers.reports.favourite.sent.subject;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.MiscService;
import com.evberex.communicationsuite.services.filters.OrgRequestEditorService;
import com.evberex.communicationsuite.services.interfaces.reports.IExportReportService;
import com.evberex.communicationsuite.services.interfaces.reports.favourite.sent.export.ISentFavouriteReportExportService;
import com.evberex.communicationsuite.services.interfaces.reports.favourite.sent.subject.ISentFavouriteReportSiteSubjectService;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mapper.CallListReportRequestMapper;

import java.io.ByteArrayOutputStream;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@CrossOrigin
@RequestMapping(value = "report/favourite/sent", produces = "application/json")
public class SentFavouriteReportSiteSubjectController {
    private CallListReportRequestMapper mapper;
    private MiscService miscService;
    /**
     * Edits report requests against the caller's organisation: filterRequest is used for the list
     * and prepareRequestAndFilterOrganization for exports.
     */
    private OrgRequestEditorService reportHelperService;
    private IExportReportService exportReportService;
    private ISentFavouriteReportSiteSubjectService sentFavouriteReportSiteService;
    private ISentFavouriteReportExportService sentFavouriteReportExportService;

    @RateLimiter
    @Secured
    @PostMapping(value = "subject/site", consumes = { MediaType.APPLICATION_FORM_URLENCODED_VALUE })
    public ResponseEntity<?> getSiteList(HttpServletRequest httpRequest, @RequestParam MultiValueMap<String, String> form) {
        // The user comes from the request context, not the form, so the viewer id set below
        // replaces any value the mapper read from the form.
        User user = ContextManager.get().getUser();
        CallListReportRequest request;
        try {
            request = this.mapper.map(form);
        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            // Mapping failures end the request here, before any permission filtering or query
            // runs.
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }

        // Permissions
        request.setViewerUserId(user.getUserId());
        // Runs after the viewer id is set and before the query, so the site list is built from the
        // filtered request.
        this.reportHelperService.filterRequest(request, httpRequest);

        // Get site list response
        return ResponseEntity.ok(this.sentFavouriteReportSiteService.getSiteList(request, user));
    }

    @RateLimiter
    @Secured
    @PostMapping(value = "subject/site/export/{type}", consumes = {MediaType.APPLICATION_FORM_URLENCODED_VALUE})
    public ResponseEntity<?> getSiteExport(@RequestBody MultiValueMap<String, String> form, @PathVariable("type") String type, HttpServletRequest httpRequest) {
        User user = ContextManager.get().getUser();
        // The bundle follows the user's locale string and supplies both the messages used while
        // defining export parameters and the "Export_Empty" text below.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        CallListReportRequest request = null;
        ReportResponse reportResponse;
        Map<Integer, Integer> excelFormat;

        try {
            request = this.mapper.map(form);
            // The service returns the request to use from here on, so the result is assigned back
            // rather than relying on the mapped object being changed in place.
            request = this.exportReportService.defineFavouriteReportParameters(form, request, this.mapper, bundle);
            this.reportHelperService.prepareRequestAndFilterOrganization(form, request, httpRequest);
        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }

        // Get page id
        String pageId = this.miscService.getPageId(httpRequest);

        // Only the exact, case-sensitive value "excel" uses the export service's list and column
        // format; any other type reuses the on-screen site list and its column format.
        if (type.equals("excel")) {
            reportResponse = this.sentFavouriteReportExportService.getList(request, user, this.getClass());
            excelFormat = this.sentFavouriteReportExportService.getExcelColumnFormat(request);
        } else {
            reportResponse = this.sentFavouriteReportSiteService.getSiteList(request, user);
            excelFormat = this.sentFavouriteReportSiteService.getExcelColumnFormat(request);
        }
        // The column format travels inside the response so the exporter can read it together with
        // the data.
        reportResponse.setExcelFormat(excelFormat);

        // Pie chart
        this.exportReportService.removePieChartForData(reportResponse);

        // One error object serves both failure branches below, and each branch fills it with a
        // single message.
        JSONObject err = new JSONObject();
        // Check size
        if (reportResponse.getData().size() > 0) {
            ByteArrayOutputStream response;

            try {
                // The page id and the raw form are passed on with the data; a BadRequestException
                // from the exporter is reported the same way as a mapping error.
                response = this.exportReportService.getQueueableExportResponse(type, reportResponse, bundle, form, pageId, this.getClass());
            } catch (BadRequestException e) {
                err.put("message", e.getMessage());
                return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
            }

            String contentDisposition = this.exportReportService.getContentDisposition(reportResponse.getReportTitle(), type);
            // The report title, together with the type, sets the download name in the
            // Content-Disposition header, and the body is the whole export buffered in memory.
            return ResponseEntity.ok()
                    .header(HttpHeaders.CONTENT_DISPOSITION, contentDisposition)
                    .header(HttpHeaders.CONTENT_TYPE, this.exportReportService.getExcelContentType())
                    .body(response.toByteArray());
        } else {
            err.put("message", bundle.getString("Export_Empty"));
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
    }

    /**
     * All collaborators come in through the constructor, and no handler replaces them afterwards.
     */
    public SentFavouriteReportSiteSubjectController(final CallListReportRequestMapper mapper,
                                              final MiscService miscService,
                                              final OrgRequestEditorService reportHelperService,
                                              final IExportReportService exportReportService,
                                              final ISentFavouriteReportSiteSubjectService sentFavouriteReportSiteService,
                                              final ISentFavouriteReportExportService sentFavouriteReportExportService) {
        this.mapper = mapper;
        this.miscService = miscService;
        this.reportHelperService = reportHelperService;
        this.exportReportService = exportReportService;
        this.sentFavouriteReportSiteService = sentFavouriteReportSiteService;
        this.sentFavouriteReportExportService = sentFavouriteReportExportService;
    }
}
