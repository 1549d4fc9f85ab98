/*
 * Serves the external-caller summary report across all groups under
 * report/hunt/external-caller/group, at /summary for JSON and /all/export/{type} for a file. The
 * call-type controller in this package uses the same base path, so these subpaths must stay
 * distinct from its /calltype ones. Each handler maps the form to a CallListReportRequest, scopes
 * it with OrgRequestEditorService and fetches rows from
 * IHuntExternalCallerAllGroupService.getCallList. Export then uses IExportReportService for
 * saved-report parameters and file output, and unlike the callee controllers it attaches no Excel
 * column formats. A BadRequestException at any step is answered with 422 and a JSON message.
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
import com.evberex.communicationsuite.services.interfaces.reports.grid.hunt.caller.external.group.IHuntExternalCallerAllGroupService;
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
 * EXTERNAL CALLER ALL GROUP
 *
 */
@RestController
@CrossOrigin
@RequestMapping(value = "report/hunt/external-caller/group", produces = MediaType.APPLICATION_JSON_VALUE)
public class HuntExternalCallerAllGroupController {
    /**
     * Turns form fields into a CallListReportRequest; a BadRequestException from it is answered
     * with 422.
     */
    private CallListReportRequestMapper mapper;
    private OrgRequestEditorService reportHelperService;
    /**
     * Supplies the all-groups rows for both the JSON summary and the export.
     */
    private IHuntExternalCallerAllGroupService huntExternalCallerAllGroupService;
    private MiscService miscService;
    private IExportReportService exportReportService;

    /**
     * All dependencies are passed through this constructor and kept for the life of the
     * controller.
     */
    public HuntExternalCallerAllGroupController(final CallListReportRequestMapper mapper, final OrgRequestEditorService reportHelperService, final IHuntExternalCallerAllGroupService huntExternalCallerAllGroupService, final MiscService miscService, final IExportReportService exportReportService) {
        this.mapper=mapper;
        this.reportHelperService = reportHelperService;
        this.huntExternalCallerAllGroupService = huntExternalCallerAllGroupService;
        this.miscService = miscService;
        this.exportReportService = exportReportService;
    }

    /**
     * External Caller Summary Report, All Groups
     *
     * @param httpRequest
     * @param form
     * @return ResponseEntity TOPList
     */
    @RateLimiter
    @Secured
    @PostMapping(value = "/summary", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    public ResponseEntity<?> getList(HttpServletRequest httpRequest, @RequestParam MultiValueMap<String, String> form) {
        // The user taken from the context provides the viewer id, so the id is not read from the
        // form.
        User user = ContextManager.get().getUser();

        CallListReportRequest request;
        try {
            // The catch below turns a mapping error into 422 with the exception message, before
            // any service call.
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
        // The request carries the viewer id by this point, and the filter modifies it in place.
        this.reportHelperService.filterRequest(request, httpRequest);

        // The service result becomes the 200 JSON body.
        return ResponseEntity.ok(huntExternalCallerAllGroupService.getCallList(request,user));
    }

    /**
     * Export URL for the queueable report, All Groups
     *
     * @param httpRequest
     * @param form
     * @param type
     * @return Response entity
     */
    @RateLimiter
    @Secured
    @PostMapping(value = "/all/export/{type}", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    public ResponseEntity<?> export(@RequestBody MultiValueMap<String, String> form, @PathVariable("type") String type, HttpServletRequest httpRequest) {
        User user = ContextManager.get().getUser();
        // The bundle uses the user's locale and serves both the Export_Empty lookup and the export
        // service.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        CallListReportRequest request;

        try {
            // Each of these three steps may throw BadRequestException, which ends the export with
            // 422; the request returned by defineFavouriteReportParameters is the one that is then
            // filtered and queried.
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
        // The rows are fetched with the prepared request; the page id read just above is passed on
        // to the export service.
        ReportResponse reportResponse = huntExternalCallerAllGroupService.getCallList(request,user);

        JSONObject err = new JSONObject();
        ByteArrayOutputStream response;
        // A null or empty data collection returns 422 with the localised Export_Empty text rather
        // than building a file with no rows.
        if (CollectionUtils.isEmpty(reportResponse.getData())) {
            err.put("message", bundle.getString("Export_Empty"));
            return ResponseEntity
                    .status(HttpStatus.UNPROCESSABLE_ENTITY)
                    .body(err.toString());
        }

        try {
            // Pie-chart content is removed before export; no column formats are set in this
            // controller.
            this.exportReportService.removePieChartForData(reportResponse);
            // The export service receives the type, the data, the bundle, the form, the page id
            // and this class; a BadRequestException here is answered with 422 using err.
            response = this.exportReportService.getQueueableExportResponse(type, reportResponse, bundle, form, pageId, this.getClass());
        } catch(BadRequestException e) {
            err.put("message", e.getMessage());
            return ResponseEntity
                    .status(HttpStatus.UNPROCESSABLE_ENTITY)
                    .body(err.toString());
        }

        // The Content-Disposition value comes from the report title and type.
        String contentDisposition = this.exportReportService.getContentDisposition(reportResponse.getReportTitle(), type);

        // The bytes are sent with 200 and the content type from getExcelContentType.
        return ResponseEntity.ok()
                .header(HttpHeaders.CONTENT_DISPOSITION, contentDisposition)
                .header(HttpHeaders.CONTENT_TYPE, this.exportReportService.getExcelContentType())
                .body(response.toByteArray());
    }
}
