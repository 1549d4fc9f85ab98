/*
 * Serves the external-caller report with one row per call type, at /calltype for JSON and
 * /calltype/export/{type} for a file, under the same base path as the all-groups controller in
 * this package. Both handlers map the form into a CallListReportRequest, scope it with
 * OrgRequestEditorService and query IHuntExternalCallerCallTypeGroupService.getCallList. Export
 * also merges saved-report parameters, removes pie-chart content and returns bytes built by
 * IExportReportService. Input failures surfaced as BadRequestException return 422 with a JSON
 * message, and an empty result set on export returns 422 with a localised message.
 */
package com.evberex.communicationsuite.controllers.reports.grid.hunt.caller.external.group;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.MiscService;
import com.evberex.communicationsuite.services.filters.OrgRequestEditorService;
import com.evberex.communicationsuite.services.interfaces.reports.IExportReportService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.hunt.caller.external.group.IHuntExternalCallerCallTypeGroupService;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mapper.CallListReportRequestMapper;

import java.io.ByteArrayOutputStream;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.CollectionUtils;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * EXTERNAL CALLER BY CALL TYPE
 *
 */
@RestController
@CrossOrigin
@RequestMapping(value = "report/hunt/external-caller/group", produces = MediaType.APPLICATION_JSON_VALUE)
public class HuntExternalCallerCallTypeGroupController {
    /**
     * Builds the CallListReportRequest from the form; each handler depends on it succeeding before
     * it does anything else.
     */
    private CallListReportRequestMapper mapper;
    private OrgRequestEditorService reportHelperService;
    /**
     * Returns the rows grouped by call type for both endpoints.
     */
    private IHuntExternalCallerCallTypeGroupService huntExternalCallerCallTypeGroupService;
    private MiscService miscService;
    private IExportReportService exportReportService;

    /**
     * Constructor injection supplies every collaborator; no field changes after construction.
     */
    public HuntExternalCallerCallTypeGroupController(final CallListReportRequestMapper mapper,
            final OrgRequestEditorService reportHelperService,
            final IHuntExternalCallerCallTypeGroupService huntExternalCallerCallTypeGroupService,
            final MiscService miscService, final IExportReportService exportReportService) {
        this.mapper=mapper;
        this.reportHelperService = reportHelperService;
        this.huntExternalCallerCallTypeGroupService = huntExternalCallerCallTypeGroupService;
        this.miscService = miscService;
        this.exportReportService = exportReportService;
    }

    /**
     * External Caller Summary Report, Row per call type
     *
     * @param httpRequest
     * @param form
     * @return ResponseEntity TOPList
     */
    @RateLimiter
    @Secured
    @PostMapping(value = "/calltype", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    public ResponseEntity<?> getList(HttpServletRequest httpRequest, @RequestParam MultiValueMap<String, String> form) {
        // Identity comes from the request context, which sets the viewer id and the export locale.
        User user = ContextManager.get().getUser();

        CallListReportRequest request;
        try {
            // A mapping failure short-circuits with 422 and a JSON message holding the exception
            // text.
            request = this.mapper.map(form);
        } catch (BadRequestException e) {
            // Build the error response structure here
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity
                    .status(HttpStatus.UNPROCESSABLE_ENTITY)
                    .body(err.toString());
        }

        // Add the viewer ID to the request
        request.setViewerUserId(user.getUserId());
        // Called once the viewer id is on the request; the filter's result is ignored, so it
        // changes the request in place.
        this.reportHelperService.filterRequest(request, httpRequest);

        // The per-call-type report is returned with 200 as JSON.
        return ResponseEntity.ok(huntExternalCallerCallTypeGroupService.getCallList(request,user));
    }

    /**
     * Export URL for the queueable report, Per Call Type
     *
     * @param httpRequest
     * @param form
     * @param type
     * @return Response entity
     */
    @RateLimiter
    @Secured
    @PostMapping(value = "/calltype/export/{type}", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    public ResponseEntity<?> export(@RequestBody MultiValueMap<String, String> form, @PathVariable("type") String type, HttpServletRequest httpRequest) {
        User user = ContextManager.get().getUser();
        // The messages bundle is chosen by the user's locale for the empty-export text and the
        // export service.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        CallListReportRequest request;

        try {
            // Mapping, saved-report parameters and organisation filtering run in one try; the
            // request returned by defineFavouriteReportParameters is the one used afterwards, and
            // any BadRequestException yields 422.
            request = this.mapper.map(form);
            request = this.exportReportService.defineFavouriteReportParameters( form,  request, this.mapper, bundle);
            this.reportHelperService.prepareRequestAndFilterOrganization(form, request, httpRequest);
        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity
                    .status(HttpStatus.UNPROCESSABLE_ENTITY)
                    .body(err.toString());
        }

        String pageId = this.miscService.getPageId(httpRequest);
        // The prepared request is queried; pageId from the HTTP request is passed to the export
        // service.
        ReportResponse reportResponse = huntExternalCallerCallTypeGroupService.getCallList(request,user);

        JSONObject err = new JSONObject();
        ByteArrayOutputStream response;
        // When the data is null or has zero rows, the Export_Empty message is returned with 422
        // and no file is built.
        if (CollectionUtils.isEmpty(reportResponse.getData())) {
            err.put("message", bundle.getString("Export_Empty"));
            return ResponseEntity
                    .status(HttpStatus.UNPROCESSABLE_ENTITY)
                    .body(err.toString());
        }

        try {
            // Pie-chart content is stripped before export; like the all-groups controller, this
            // one sets no column formats.
            this.exportReportService.removePieChartForData(reportResponse);
            // The type segment, the data, the bundle, the form, the page id and this class go to
            // the export service, and its BadRequestException maps to 422.
            response = this.exportReportService.getQueueableExportResponse(type, reportResponse, bundle, form, pageId, this.getClass());
        } catch(BadRequestException e) {
            err.put("message", e.getMessage());
            return ResponseEntity
                    .status(HttpStatus.UNPROCESSABLE_ENTITY)
                    .body(err.toString());
        }

        // The header is built from the report title and the type.
        String contentDisposition = this.exportReportService.getContentDisposition(reportResponse.getReportTitle(), type);

        // A successful export returns the bytes with 200, a download disposition and the content
        // type from getExcelContentType.
        return ResponseEntity.ok()
                .header(HttpHeaders.CONTENT_DISPOSITION, contentDisposition)
                .header(HttpHeaders.CONTENT_TYPE, this.exportReportService.getExcelContentType())
                .body(response.toByteArray());
    }
}
