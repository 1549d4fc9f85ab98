/*
 * Serves the all-records concurrent-usage report to GET clients that send filters as query
 * parameters: one endpoint returns a GridResponse as JSON, the other renders it as a downloadable
 * file. Both handlers map the parameters into a CallListReportNuxtRequest, apply organization
 * filtering and call the Nuxt report service with a page id. Failures become JSON bodies holding
 * just the message, with the status chosen by exception type. Collaborators are set once by the
 * constructor and shared by both handlers.
 */
package com.evberex.communicationsuite.controllers.reports.grid.concurrentlyUsage;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.exceptions.PayloadTooLargeException;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.MiscService;
import com.evberex.communicationsuite.services.filters.OrgRequestEditorService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.concurrentlyUsage.IConcurrentlyUsageAllNuxtService;
import com.evberex.communicationsuite.services.reports.ExportDelegatorService;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mapper.CallListReportRequestNUXTMapper;

import java.io.ByteArrayOutputStream;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * The base path has no leading slash; the company counterpart uses the sibling path ending in
 * /company.
 */
@RestController
@CrossOrigin
@RequestMapping(value = "n/report/call/concurrent/all", produces = "application/json")
public class ConcurrentlyUsageAllNuxtController {

    private CallListReportRequestNUXTMapper mapper;
    private MiscService miscService;
    private OrgRequestEditorService reportHelperService;
    private ExportDelegatorService exportDelegatorService;
    private IConcurrentlyUsageAllNuxtService concurrentlyUsageAllNuxtService;

    @RateLimiter
    @Secured
    @GetMapping(value = "", produces = "application/json")
    public ResponseEntity<?> getCompanyListData(@RequestParam Map<String, String> form, HttpServletRequest httpRequest,@RequestBody(required = false) CallListReportNuxtRequest callListReportNuxtRequest) {

        User user = ContextManager.get().getUser();
        CallListReportNuxtRequest request = null;

        try {

            // A flat Map binding keeps only the first value of a query key sent more than once.
            request = mapper.map(form);

            request.setViewerUserId(user.getUserId());
            String pageId = miscService.getPageId(httpRequest);
            reportHelperService.organizationFilterByPermission(user, request, pageId);
            // Set after filtering, matching the form-based list endpoint.
            request.setReportId("concurrent-report-all");

            // Unlike the form-based service, this one also receives the page id; the grid is
            // returned straight from inside the try.
            return ResponseEntity.ok(concurrentlyUsageAllNuxtService.getAllListData(request,user,pageId));


        } catch (UnprocessableEntityException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(err.toString());
        }

    }
    @RateLimiter
    @Secured
    @GetMapping(value = "/export/{type}")
    public ResponseEntity<?> export(@PathVariable("type") String type,@RequestParam Map<String, String> params, HttpServletRequest httpRequest,@RequestBody(required = false) CallListReportNuxtRequest callListReportNuxtRequest) {

        User user = ContextManager.get().getUser();
        ResourceBundle messages = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        GridResponse<ReportModel> gridResponse = null;
        JSONObject err = new JSONObject();
        CallListReportNuxtRequest request;

        try {
            // The path type is written into the parameter map before mapping, so the mapper sees
            // it as exportType and any query value of that name is overwritten.
            params.put("exportType",type);
            request = mapper.map(params);

            // Unlike the list endpoint, viewer and report ids are not set here; preparing the
            // request is left entirely to prepareRequestAndFilterOrganization.
            reportHelperService.prepareRequestAndFilterOrganization(request,httpRequest);
            String pageId = miscService.getPageId(httpRequest);
            // The page id must contain .export: the substring keeps what precedes its last
            // occurrence, so a.b.export becomes a.b; without the marker lastIndexOf yields -1 and
            // substring throws.
            gridResponse =  concurrentlyUsageAllNuxtService.getAllListData(request, user, pageId.substring(0, pageId.lastIndexOf(".export")));
            // Export goes on only if this check returns normally; a PayloadTooLargeException from
            // the block gives 413, the other two exception types 422.
            exportDelegatorService.isExportable(request,gridResponse,httpRequest);
        } catch (BadRequestException | UnprocessableEntityException e) {
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        } catch (PayloadTooLargeException e) {
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.PAYLOAD_TOO_LARGE).body(err.toString());
        }

        // Runs outside the try, so exceptions raised while building the file are not turned into
        // the JSON error form.
        ByteArrayOutputStream response = exportDelegatorService.getExportResponse(request,gridResponse, messages,this.getClass());
        // The file name comes from the grid's meta name plus the type, and the content type from
        // the type alone.
        String contentDisposition = exportDelegatorService.getContentDisposition(gridResponse.getMeta().getName(), type);
        return ResponseEntity.ok().header("Content-Disposition",contentDisposition).header("Content-Type",exportDelegatorService.getContentType(type)).body(response.toByteArray());
    }

    public ConcurrentlyUsageAllNuxtController(final CallListReportRequestNUXTMapper mapper, final MiscService miscService,
                                              final OrgRequestEditorService reportHelperService, final ExportDelegatorService exportDelegatorService,
                                              final IConcurrentlyUsageAllNuxtService concurrentlyUsageAllNuxtService) {
        this.mapper = mapper;
        this.miscService = miscService;
        this.reportHelperService = reportHelperService;
        this.exportDelegatorService = exportDelegatorService;
        this.concurrentlyUsageAllNuxtService = concurrentlyUsageAllNuxtService;
    }

}
