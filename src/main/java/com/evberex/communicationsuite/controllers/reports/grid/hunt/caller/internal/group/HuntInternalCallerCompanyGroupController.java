/*
 * Serves the hunt-group report of internal callers grouped by company, both as a JSON list and as
 * an exported file. Each endpoint builds a CallListReportRequest from the form with
 * CallListReportRequestMapper and has OrgRequestEditorService adjust it against the HTTP request.
 * It then fetches rows from IHuntInternalCallerCompanyGroupService for the ContextManager user.
 * The export endpoint additionally applies saved-report parameters, uses a bundle for the user's
 * locale, and delegates rendering of the ReportResponse to IExportReportService. Caught
 * BadRequestExceptions turn into 422 replies with a JSON message body.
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
import com.evberex.communicationsuite.services.interfaces.reports.grid.hunt.caller.internal.group.IHuntInternalCallerCompanyGroupService;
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
 * The base path is shared with the all-group controller next to it; "/company" versus "/all" is
 * what separates their mappings.
 */
@RestController
@CrossOrigin
@RequestMapping(value = "report/hunt/internal-caller/group", produces = MediaType.APPLICATION_JSON_VALUE)
public class HuntInternalCallerCompanyGroupController {

    private CallListReportRequestMapper mapper;

    private OrgRequestEditorService reportHelperService;

    private IHuntInternalCallerCompanyGroupService huntInternalCallerCompanyGroupService;

    private MiscService miscService;

    private IExportReportService exportReportService;

    /**
     * The map holds every request parameter, from the query string and the form alike, and a key
     * sent twice keeps both values.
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
            // When mapping fails, the method answers 422 and neither filterRequest nor the service
            // is called.
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }

        // Setting the id after mapping overrides any viewer id from the form. Setting it before
        // filterRequest means the filter and the service both get the current user's id.
        request.setViewerUserId(user.getUserId());
        reportHelperService.filterRequest(request, httpRequest);
        // A report without rows is still a 200 here; only the export path rejects empty data.
        return ResponseEntity.ok(huntInternalCallerCompanyGroupService.getCallList(request, user));
    }

    @RateLimiter
    @Secured
    @PostMapping(value = "/company/export/{type}", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    public ResponseEntity<?> export(@RequestBody MultiValueMap<String, String> form,
                                    @PathVariable("type") String type,
                                    HttpServletRequest httpRequest) {
        User user = ContextManager.get().getUser();
        // The locale string of the user is taken as the language. The bundle is then used for
        // saved-report parameters, the export, and the Export_Empty message.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        CallListReportRequest request;
        try {
            request = mapper.map(form);
            // The result replaces the mapped request, so the organization step that follows edits
            // that object. The shared catch gives all three calls the same 422 response.
            request = exportReportService.defineFavouriteReportParameters(form, request, mapper, bundle);
            reportHelperService.prepareRequestAndFilterOrganization(form, request, httpRequest);
        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }

        String pageId = miscService.getPageId(httpRequest);
        ReportResponse reportResponse = huntInternalCallerCompanyGroupService.getCallList(request, user);
        // Both the export failure and the empty-report reply write into this single error object.
        JSONObject err = new JSONObject();
        // Because CollectionUtils.isEmpty is true for null as well as for an empty collection,
        // either outcome bypasses the export and returns the Export_Empty 422.
        if (!CollectionUtils.isEmpty(reportResponse.getData())) {
            ByteArrayOutputStream response;
            try {
                // Its return value is discarded, so it alters reportResponse itself before the
                // export builds from it.
                exportReportService.removePieChartForData(reportResponse);
                response = exportReportService.getQueueableExportResponse(type, reportResponse, bundle, form, pageId, this.getClass());
            } catch (BadRequestException e) {
                err.put("message", e.getMessage());
                return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
            }
            String contentDisposition = exportReportService.getContentDisposition(reportResponse.getReportTitle(), type);
            // The content type is always the export service's Excel type, independent of the type
            // in the path. The file name header derives from the report title and type.
            return ResponseEntity.ok()
                    .header(HttpHeaders.CONTENT_DISPOSITION, contentDisposition)
                    .header(HttpHeaders.CONTENT_TYPE, exportReportService.getExcelContentType())
                    .body(response.toByteArray());
        }
        err.put("message", bundle.getString("Export_Empty"));
        return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
    }

    /**
     * Spring injects through this single constructor, and nothing else assigns the five fields.
     */
    public HuntInternalCallerCompanyGroupController(final CallListReportRequestMapper mapper,
                                                   final OrgRequestEditorService reportHelperService,
                                                   final IHuntInternalCallerCompanyGroupService huntInternalCallerCompanyGroupService,
                                                   final MiscService miscService,
                                                   final IExportReportService exportReportService) {
        this.mapper = mapper;
        this.reportHelperService = reportHelperService;
        this.huntInternalCallerCompanyGroupService = huntInternalCallerCompanyGroupService;
        this.miscService = miscService;
        this.exportReportService = exportReportService;
    }
}
