/*
 * Serves the hunt-group report of external callers grouped by contact, both as a JSON list and as
 * a downloadable export. Each endpoint turns the form into a CallListReportRequest through
 * CallListReportRequestMapper and lets OrgRequestEditorService adjust it with the HTTP request. It
 * then asks IHuntExternalCallerContactGroupService for the rows on behalf of the ContextManager
 * user. Export additionally merges saved-report parameters, loads a bundle for the user's locale,
 * and has IExportReportService render the ReportResponse. Every caught BadRequestException is
 * answered with 422 and a JSON body carrying just its message.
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
import com.evberex.communicationsuite.services.interfaces.reports.grid.hunt.caller.external.group.IHuntExternalCallerContactGroupService;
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
 * This controller uses the same base path as the company-group controller beside it; the
 * "/contact" and "/company" sub-paths are what keep the routes distinct.
 */
@RestController
@CrossOrigin
@RequestMapping(value = "report/hunt/external-caller/group", produces = MediaType.APPLICATION_JSON_VALUE)
public class HuntExternalCallerContactGroupController {

    private CallListReportRequestMapper mapper;

    private OrgRequestEditorService reportHelperService;

    private IHuntExternalCallerContactGroupService huntExternalCallerContactGroupService;

    private MiscService miscService;

    private IExportReportService exportReportService;

    /**
     * All request parameters, from the query string or the form body, land in one multi-valued
     * map, with repeated keys kept as lists.
     */
    @RateLimiter
    @Secured
    @PostMapping(value = "/contact", consumes = { MediaType.APPLICATION_FORM_URLENCODED_VALUE })
    public ResponseEntity<?> getList(HttpServletRequest httpRequest,
                                     @RequestParam MultiValueMap<String, String> form) {
        User user = ContextManager.get().getUser();
        CallListReportRequest request;
        try {
            request = mapper.map(form);
        } catch (BadRequestException e) {
            // If the form cannot be mapped, the reply is 422 and no filtering or query takes
            // place.
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }

        // The id is set after mapping, so the context user's id overwrites any value from the
        // form. It is set before filterRequest, which therefore already sees it.
        request.setViewerUserId(user.getUserId());
        reportHelperService.filterRequest(request, httpRequest);
        // The service result is sent with 200 even when it holds no rows; only export treats empty
        // data as an error.
        return ResponseEntity.ok(huntExternalCallerContactGroupService.getCallList(request, user));
    }

    @RateLimiter
    @Secured
    @PostMapping(value = "/contact/export/{type}", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    public ResponseEntity<?> export(@RequestBody MultiValueMap<String, String> form,
                                    @PathVariable("type") String type,
                                    HttpServletRequest httpRequest) {
        User user = ContextManager.get().getUser();
        // The locale string from the user becomes the language code. The bundle is used for
        // saved-report parameters, the export, and the Export_Empty text.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        CallListReportRequest request;
        try {
            request = mapper.map(form);
            // The request returned here replaces the mapped one, so organization filtering
            // operates on it. One catch covers all three calls and gives the same 422 shape.
            request = exportReportService.defineFavouriteReportParameters(form, request, mapper, bundle);
            reportHelperService.prepareRequestAndFilterOrganization(form, request, httpRequest);
        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }

        String pageId = miscService.getPageId(httpRequest);
        ReportResponse reportResponse = huntExternalCallerContactGroupService.getCallList(request, user);
        // This error object is shared by the export failure branch and the empty-report branch.
        JSONObject err = new JSONObject();
        // CollectionUtils.isEmpty treats null and empty alike, so both skip file building and fall
        // through to the Export_Empty reply.
        if (!CollectionUtils.isEmpty(reportResponse.getData())) {
            ByteArrayOutputStream response;
            try {
                // The return value is ignored, so the call works on reportResponse in place before
                // getQueueableExportResponse reads it.
                exportReportService.removePieChartForData(reportResponse);
                response = exportReportService.getQueueableExportResponse(type, reportResponse, bundle, form, pageId, this.getClass());
            } catch (BadRequestException e) {
                err.put("message", e.getMessage());
                return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
            }
            String contentDisposition = exportReportService.getContentDisposition(reportResponse.getReportTitle(), type);
            // The Excel content type is sent regardless of the type in the path. The attachment
            // header comes from the report title and that type.
            return ResponseEntity.ok()
                    .header(HttpHeaders.CONTENT_DISPOSITION, contentDisposition)
                    .header(HttpHeaders.CONTENT_TYPE, exportReportService.getExcelContentType())
                    .body(response.toByteArray());
        }
        err.put("message", bundle.getString("Export_Empty"));
        return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
    }

    /**
     * As the only constructor, it is the one Spring uses for injection, and the fields are written
     * nowhere else.
     */
    public HuntExternalCallerContactGroupController(final CallListReportRequestMapper mapper,
                                                       final OrgRequestEditorService reportHelperService,
                                                       final IHuntExternalCallerContactGroupService huntExternalCallerContactGroupService,
                                                       final MiscService miscService,
                                                       final IExportReportService exportReportService) {
        this.mapper = mapper;
        this.reportHelperService = reportHelperService;
        this.huntExternalCallerContactGroupService = huntExternalCallerContactGroupService;
        this.miscService = miscService;
        this.exportReportService = exportReportService;
    }
}
