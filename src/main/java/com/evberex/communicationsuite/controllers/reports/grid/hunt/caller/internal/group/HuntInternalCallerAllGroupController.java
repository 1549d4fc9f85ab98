/*
 * Serves the hunt-group report of internal callers across all groups, both as a JSON list and as
 * an exported file. Both handlers map the form to a CallListReportRequest and pass it through
 * OrgRequestEditorService with the HTTP request. They then query
 * IHuntInternalCallerAllGroupService using the user held by ContextManager. The export handler
 * also folds in saved-report parameters and a resource bundle for the user's locale.
 * IExportReportService then converts the ReportResponse into bytes. Any BadRequestException is
 * returned as 422 with a JSON body containing only the message.
 */
package com.evberex.communicationsuite.controllers.reports.grid.hunt.caller.internal.group;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.MiscService;
import com.evberex.communicationsuite.services.filters.OrgRequestEditorService;
import com.evberex.communicationsuite.services.interfaces.reports.IExportReportService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.hunt.caller.internal.group.IHuntInternalCallerAllGroupService;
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
 * This controller shares "report/hunt/internal-caller/group" with the company-group controller in
 * the same package; "/all" and "/company" keep the two sets of routes from clashing.
 */
@RestController
@CrossOrigin
@RequestMapping(value = "report/hunt/internal-caller/group", produces = MediaType.APPLICATION_JSON_VALUE)
public class HuntInternalCallerAllGroupController {

    private CallListReportRequestMapper mapper;

    private OrgRequestEditorService reportHelperService;

    private IHuntInternalCallerAllGroupService huntInternalCallerAllGroupService;

    private MiscService miscService;

    private IExportReportService exportReportService;

    /**
     * Spring collects every request parameter into this map, form fields and query string
     * together, with repeated names kept as multiple values.
     */
    @RateLimiter
    @Secured
    @PostMapping(value = "/all", consumes = { MediaType.APPLICATION_FORM_URLENCODED_VALUE })
    public ResponseEntity<?> getList(HttpServletRequest httpRequest,
                                     @RequestParam MultiValueMap<String, String> form) {
        User user = ContextManager.get().getUser();
        CallListReportRequest request;
        try {
            request = mapper.map(form);
        } catch (BadRequestException e) {
            // Mapping errors stop the request here with 422 before any filtering or query runs.
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }

        // Placed after mapping so that any form-supplied viewer id is overwritten, and before
        // filterRequest so the filter works with the current user's id.
        request.setViewerUserId(user.getUserId());
        reportHelperService.filterRequest(request, httpRequest);
        // Empty results still return 200 here; the empty-data rejection applies only to export.
        return ResponseEntity.ok(huntInternalCallerAllGroupService.getCallList(request, user));
    }

    @RateLimiter
    @Secured
    @PostMapping(value = "/all/export/{type}", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    public ResponseEntity<?> export(@RequestBody MultiValueMap<String, String> form,
                                    @PathVariable("type") String type,
                                    HttpServletRequest httpRequest) {
        User user = ContextManager.get().getUser();
        // The bundle is loaded for the user's locale string taken as a language. It then serves
        // the saved-report step, the export, and the empty message.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        CallListReportRequest request;
        try {
            request = mapper.map(form);
            // Its result supersedes the mapped request, and the organization filter below then
            // adjusts that object. A failure in any of the three calls gives the same 422.
            request = exportReportService.defineFavouriteReportParameters(form, request, mapper, bundle);
            reportHelperService.prepareRequestAndFilterOrganization(form, request, httpRequest);
        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
        
        String pageId = miscService.getPageId(httpRequest);
        ReportResponse reportResponse = huntInternalCallerAllGroupService.getCallList(request, user);
        // The same error object is used for the export failure and for the no-data reply.
        JSONObject err = new JSONObject();
        // Null data counts as empty for CollectionUtils.isEmpty, so both null and empty lists end
        // in the Export_Empty 422 without building a file.
        if (!CollectionUtils.isEmpty(reportResponse.getData())) {
            ByteArrayOutputStream response;
            try {
                // The call's result is not used, so it changes reportResponse directly, and it
                // runs before the export consumes that response.
                exportReportService.removePieChartForData(reportResponse);
                response = exportReportService.getQueueableExportResponse(type, reportResponse, bundle, form, pageId, this.getClass());
            } catch (BadRequestException e) {
                err.put("message", e.getMessage());
                return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
            }
            String contentDisposition = exportReportService.getContentDisposition(reportResponse.getReportTitle(), type);
            // Content-Type is fixed to the Excel type from the export service for every path type.
            // Content-Disposition uses the report title and the type.
            return ResponseEntity.ok()
                    .header(HttpHeaders.CONTENT_DISPOSITION, contentDisposition)
                    .header(HttpHeaders.CONTENT_TYPE, exportReportService.getExcelContentType())
                    .body(response.toByteArray());
        }
        err.put("message", bundle.getString("Export_Empty"));
        return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
    }

    /**
     * Being the only constructor, it receives all five collaborators from Spring; no other code
     * assigns these fields.
     */
    public HuntInternalCallerAllGroupController(final CallListReportRequestMapper mapper,
                                                 final OrgRequestEditorService reportHelperService,
                                                 final IHuntInternalCallerAllGroupService huntInternalCallerAllGroupService,
                                                 final MiscService miscService,
                                                 final IExportReportService exportReportService) {
        this.mapper = mapper;
        this.reportHelperService = reportHelperService;
        this.huntInternalCallerAllGroupService = huntInternalCallerAllGroupService;
        this.miscService = miscService;
        this.exportReportService = exportReportService;
    }
}
