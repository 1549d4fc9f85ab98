/*
 * Serves the sent-favourite report grouped by person status, as a JSON list and as a downloadable
 * export. Each endpoint reads the current user from ContextManager, maps the posted form into a
 * CallListReportRequest and narrows it by organization through OrgRequestEditorService before
 * querying. Listing calls getPersonList with false; exporting calls it with true unless the type
 * is "excel", which switches to the favourite export service instead. Caught BadRequestExceptions
 * turn into 422 responses with a JSON body carrying only "message", and an export with no data
 * rows is refused with a localized message.
 */
package com.evberex.communicationsuite.controllers.reports.favourite.sent.status;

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
import com.evberex.communicationsuite.services.interfaces.reports.favourite.sent.status.ISentFavouriteReportPersonStatusService;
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

/**
 * Shares the "report/favourite/sent" prefix with the department controller; only the "person"
 * segment separates their routes.
 */
@RestController
@SuppressWarnings("Duplicates")
@CrossOrigin
@RequestMapping(value = "report/favourite/sent", produces = MediaType.APPLICATION_JSON_VALUE)
public class SentFavouriteReportPersonStatusController {

    /**
     * Collaborators are all set once by the constructor and never reassigned.
     */
    private CallListReportRequestMapper mapper;
    private MiscService miscService;
    /**
     * Provides filterRequest for listing and prepareRequestAndFilterOrganization for exporting.
     */
    private OrgRequestEditorService reportHelperService;
    private IExportReportService exportReportService;
    /**
     * Used only when the export type equals "excel".
     */
    private ISentFavouriteReportExportService sentFavouriteReportExportService;
    /**
     * Serves the list endpoint and every export type other than "excel".
     */
    private ISentFavouriteReportPersonStatusService sentFavouriteReportPersonStatusService;

    /**
     * Returns person status rows for the form's filters as the 200 body.
     */
    @RateLimiter
    @Secured
    @PostMapping(value = "status/person", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    public ResponseEntity<?> getStatusPersonList(HttpServletRequest httpRequest, @RequestParam MultiValueMap<String, String> form) {
        User user = ContextManager.get().getUser();

        CallListReportRequest request;
        try {
            // A mapping failure yields 422 immediately; nothing later in the method is guarded.
            request = mapper.map(form);
        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
        // The viewer id is taken from the authenticated user rather than the form, then
        // filterRequest applies the organization filter.
        request.setViewerUserId(user.getUserId());
        reportHelperService.filterRequest(request, httpRequest);

        // false marks list mode, while the non-excel export path passes true.
        return ResponseEntity
                .ok(sentFavouriteReportPersonStatusService.getPersonList(request, user, false));
    }

    /**
     * Produces a person status export; the form is read from the body and {type} selects both the
     * data source and the output format.
     */
    @RateLimiter
    @Secured
    @PostMapping(value = "status/person/export/{type}", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    public ResponseEntity<?> getPersonExport(@RequestBody MultiValueMap<String, String> form, @PathVariable(value = "type") String type, HttpServletRequest httpRequest) {
        User user = ContextManager.get().getUser();
        // The bundle follows the user's locale and feeds report parameters, rendering and the
        // empty-export message.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        CallListReportRequest request = null;

        try {
            request = mapper.map(form);
            // The favourite report parameters yield a new request that replaces the mapped one for
            // all later steps.
            request = exportReportService.defineFavouriteReportParameters(form, request, mapper, bundle);

            // This filter receives the raw form too, unlike the list endpoint's filterRequest.
            reportHelperService.prepareRequestAndFilterOrganization(form, request, httpRequest);
        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
        // The page id is passed to the queueable export call.
        String pageId = miscService.getPageId(httpRequest);

        ReportResponse reportResponse;
        Map<Integer, Integer> excelFormat;
        // Exact, case-sensitive match: "excel" goes to the generic favourite export service; any
        // other string, including "EXCEL", uses the person list built with true.
        if (type.equals("excel")) {
            reportResponse = sentFavouriteReportExportService.getList(request, user, this.getClass());
            excelFormat = sentFavouriteReportExportService.getExcelColumnFormat(request);
        } else {
            reportResponse = sentFavouriteReportPersonStatusService.getPersonList(request, user, true);
            excelFormat = sentFavouriteReportPersonStatusService.getExcelColumnFormat(request);
        }

        // The column format must be set before rendering, since the same response object is passed
        // on.
        reportResponse.setExcelFormat(excelFormat);
        // The pie chart is dropped from the response before it is checked for data and rendered.
        exportReportService.removePieChartForData(reportResponse);

        JSONObject err = new JSONObject();
        // An empty data list skips rendering entirely and ends in the 422 below.
        if (!reportResponse.getData().isEmpty()) {
            ByteArrayOutputStream response;
            try {
                // The export service may still reject the request with a BadRequestException,
                // answered with 422.
                response = exportReportService.getQueueableExportResponse(type, reportResponse, bundle, form, pageId, this.getClass());
            } catch (BadRequestException e) {
                err.put("message", e.getMessage());
                return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
            }
            // The file name combines the report title with the requested type.
            final String contentDisposition = exportReportService.getContentDisposition(reportResponse.getReportTitle(), type);
            return ResponseEntity
                    .ok()
                    .header(HttpHeaders.CONTENT_DISPOSITION, contentDisposition)
                    .header(HttpHeaders.CONTENT_TYPE, exportReportService.getExcelContentType())
                    .body(response.toByteArray());
        }
        // Only reached when there are no data rows; the message is the bundle's "Export_Empty"
        // text.
        err.put("message", bundle.getString("Export_Empty"));
        return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
    }

    /**
     * Single constructor, so Spring injects every collaborator through it.
     */
    public SentFavouriteReportPersonStatusController(final CallListReportRequestMapper mapper,
                                                    final MiscService miscService,
                                                    final OrgRequestEditorService reportHelperService,
                                                    final IExportReportService exportReportService,
                                                    final ISentFavouriteReportExportService sentFavouriteReportExportService,
                                                    final ISentFavouriteReportPersonStatusService sentFavouriteReportPersonStatusService) {
        this.mapper = mapper;
        this.miscService = miscService;
        this.reportHelperService = reportHelperService;
        this.exportReportService = exportReportService;
        this.sentFavouriteReportExportService = sentFavouriteReportExportService;
        this.sentFavouriteReportPersonStatusService = sentFavouriteReportPersonStatusService;
    }
}
