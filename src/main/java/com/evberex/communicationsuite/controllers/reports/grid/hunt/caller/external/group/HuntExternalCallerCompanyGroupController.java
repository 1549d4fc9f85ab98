/*
 * Serves the hunt-group report of external callers grouped by company, both as a JSON list and as
 * an exported file. Both endpoints map the form into a CallListReportRequest, let
 * OrgRequestEditorService adjust it against the HTTP request, and query
 * IHuntExternalCallerCompanyGroupService with the user from ContextManager. The export path also
 * applies saved-report parameters and a resource bundle for the user's locale. It then hands the
 * ReportResponse to IExportReportService, which produces the bytes. Each BadRequestException
 * caught becomes a 422 whose JSON body holds only a message.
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
import com.evberex.communicationsuite.services.interfaces.reports.grid.hunt.caller.external.group.IHuntExternalCallerCompanyGroupService;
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
 * This controller shares its base path with the contact-group controller in the same package; only
 * the "/company" and "/contact" sub-paths keep their mappings apart.
 */
@RestController
@CrossOrigin
@RequestMapping(value = "report/hunt/external-caller/group", produces = MediaType.APPLICATION_JSON_VALUE)
public class HuntExternalCallerCompanyGroupController {

    private CallListReportRequestMapper mapper;

    private OrgRequestEditorService reportHelperService;

    private IHuntExternalCallerCompanyGroupService huntExternalCallerCompanyGroupService;

    private MiscService miscService;

    private IExportReportService exportReportService;

    /**
     * Spring binds every request parameter into the map, query string and form fields alike, so a
     * repeated field arrives as several values under one key.
     */
    @RateLimiter
    @Secured
    @PostMapping(value = "/company", consumes = { MediaType.APPLICATION_FORM_URLENCODED_VALUE })
    public ResponseEntity<?> getList(HttpServletRequest httpRequest,
                                     @RequestParam MultiValueMap<String, String> form) {
        User user = ContextManager.get().getUser();
        CallListReportRequest request;
        try {
            request = mapper.map(form);
        } catch (BadRequestException e) {
            // A mapping failure ends the call here with 422, so neither the filter nor the service
            // is reached.
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }

        // This runs after mapping, so it replaces any viewer id taken from the form. It runs
        // before filterRequest, so the filter and the service both see the current user's id.
        request.setViewerUserId(user.getUserId());
        reportHelperService.filterRequest(request, httpRequest);
        // There is no empty check here, unlike export: a report with no rows is still returned
        // with 200.
        return ResponseEntity.ok(huntExternalCallerCompanyGroupService.getCallList(request, user));
    }

    @RateLimiter
    @Secured
    @PostMapping(value = "/company/export/{type}", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    public ResponseEntity<?> export(@RequestBody MultiValueMap<String, String> form,
                                    @PathVariable("type") String type,
                                    HttpServletRequest httpRequest) {
        User user = ContextManager.get().getUser();
        // The user's locale string is used as the language. The bundle feeds the saved-report
        // step, the export and the empty-report message.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        CallListReportRequest request;
        try {
            request = mapper.map(form);
            // The returned request replaces the mapped one, so the organization filtering below
            // works on it. All three steps share one catch and fail with the same 422.
            request = exportReportService.defineFavouriteReportParameters(form, request, mapper, bundle);
            reportHelperService.prepareRequestAndFilterOrganization(form, request, httpRequest);
        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }

        String pageId = miscService.getPageId(httpRequest);
        ReportResponse reportResponse = huntExternalCallerCompanyGroupService.getCallList(request, user);
        // One error object serves both the export failure and the empty-report reply.
        JSONObject err = new JSONObject();
        // CollectionUtils.isEmpty is true for both null and empty data, so either case skips the
        // export and ends in the Export_Empty 422.
        if (!CollectionUtils.isEmpty(reportResponse.getData())) {
            ByteArrayOutputStream response;
            try {
                // Its result is unused, so it acts on reportResponse itself, before the export
                // reads it.
                exportReportService.removePieChartForData(reportResponse);
                response = exportReportService.getQueueableExportResponse(type, reportResponse, bundle, form, pageId, this.getClass());
            } catch (BadRequestException e) {
                err.put("message", e.getMessage());
                return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
            }
            String contentDisposition = exportReportService.getContentDisposition(reportResponse.getReportTitle(), type);
            // Content-Type is always the export service's Excel type, whatever type the path
            // named. Content-Disposition is built from the report title and that type.
            return ResponseEntity.ok()
                    .header(HttpHeaders.CONTENT_DISPOSITION, contentDisposition)
                    .header(HttpHeaders.CONTENT_TYPE, exportReportService.getExcelContentType())
                    .body(response.toByteArray());
        }
        err.put("message", bundle.getString("Export_Empty"));
        return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
    }

    /**
     * This is the sole constructor, so Spring injects all five collaborators through it; the
     * fields are assigned nowhere else.
     */
    public HuntExternalCallerCompanyGroupController(final CallListReportRequestMapper mapper,
                                                       final OrgRequestEditorService reportHelperService,
                                                       final IHuntExternalCallerCompanyGroupService huntExternalCallerCompanyGroupService,
                                                       final MiscService miscService,
                                                       final IExportReportService exportReportService) {
        this.mapper = mapper;
        this.reportHelperService = reportHelperService;
        this.huntExternalCallerCompanyGroupService = huntExternalCallerCompanyGroupService;
        this.miscService = miscService;
        this.exportReportService = exportReportService;
    }
}
