/*
 * Serves the company variant of the concurrent-usage report to GET clients that send filters as
 * query parameters, returning a GridResponse as JSON or as a downloadable file. Both handlers map
 * the parameters into a CallListReportNuxtRequest, filter organizations by the user's permissions
 * and call the Nuxt company service with a page id. Errors return a JSON body holding the
 * exception message. Collaborators are set once by the constructor and shared.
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
import com.evberex.communicationsuite.services.interfaces.reports.grid.concurrentlyUsage.IConcurrentlyUsageCompanyReportNuxtService;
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
 * Relative base path, a sibling of the all-records Nuxt controller's path ending in /all.
 */
@RestController
@CrossOrigin
@RequestMapping(value = "n/report/call/concurrent/company", produces = "application/json")
public class ConcurrentlyUsageCompanyNuxtController {

    private CallListReportRequestNUXTMapper mapper;
    private MiscService miscService;
    private OrgRequestEditorService reportHelperService;
    private ExportDelegatorService exportDelegatorService;
    /**
     * Typed as the Nuxt company service interface; both handlers call getCompanyListData on it
     * with a page id.
     */
    private IConcurrentlyUsageCompanyReportNuxtService concurrentlyUsageCompanyReportService;

    @RateLimiter
    @Secured
    @GetMapping(value = "", produces = "application/json")
    public ResponseEntity<?> getCompanyListData(@RequestParam Map<String, String> form, HttpServletRequest httpRequest,@RequestBody(required = false) CallListReportNuxtRequest callListReportNuxtRequest) {

        User user = ContextManager.get().getUser();
        CallListReportNuxtRequest request = null;

        try {

            // A flat Map binding keeps one value per query key; mapping, filtering and the service
            // call all run inside the try.
            request = mapper.map(form);
            request.setViewerUserId(user.getUserId());
            String pageId = miscService.getPageId(httpRequest);
            reportHelperService.organizationFilterByPermission(user, request, pageId);
            // Set after filtering, as in the other list endpoints; the id matches the one the
            // form-based company controller uses.
            request.setReportId("concurrent-report-company");
            return ResponseEntity.ok(concurrentlyUsageCompanyReportService.getCompanyListData(request,user,pageId));

        } catch (BadRequestException | UnprocessableEntityException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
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
            // The path type overwrites any exportType query value, so the mapper carries it into
            // the request.
            params.put("exportType",type);
            request = mapper.map(params);

            // Viewer and report ids are not set explicitly here; preparation is done by
            // prepareRequestAndFilterOrganization with the request and HTTP request.
            reportHelperService.prepareRequestAndFilterOrganization(request,httpRequest);
            String pageId = miscService.getPageId(httpRequest);
            // The page id must contain .export; data is fetched under the part before its last
            // occurrence, so x.y.export gives x.y, and a missing marker makes substring throw on
            // index -1.
            gridResponse =  concurrentlyUsageCompanyReportService.getCompanyListData(request, user, pageId.substring(0, pageId.lastIndexOf(".export")));
            // Must return normally for the export to go on; a PayloadTooLargeException from this
            // block gives 413, the other two types 422.
            exportDelegatorService.isExportable(request,gridResponse,httpRequest);
        } catch (BadRequestException | UnprocessableEntityException e) {
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        } catch (PayloadTooLargeException e) {
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.PAYLOAD_TOO_LARGE).body(err.toString());
        }

        // Outside the try, so failures while rendering are not turned into JSON errors;
        // gridResponse is whatever the service returned.
        ByteArrayOutputStream response = exportDelegatorService.getExportResponse(request,gridResponse, messages,this.getClass());
        // Content-Disposition is built from the grid's meta name and the type, and Content-Type
        // from the type alone.
        String contentDisposition = exportDelegatorService.getContentDisposition(gridResponse.getMeta().getName(), type);
        return ResponseEntity.ok().header("Content-Disposition",contentDisposition).header("Content-Type",exportDelegatorService.getContentType(type)).body(response.toByteArray());
    }

    public ConcurrentlyUsageCompanyNuxtController(final CallListReportRequestNUXTMapper mapper, final MiscService miscService,
                                                  final OrgRequestEditorService reportHelperService, final ExportDelegatorService exportDelegatorService,
                                                  final IConcurrentlyUsageCompanyReportNuxtService concurrentlyUsageCompanyReportService) {
        this.mapper = mapper;
        this.miscService = miscService;
        this.reportHelperService = reportHelperService;
        this.exportDelegatorService = exportDelegatorService;
        this.concurrentlyUsageCompanyReportService = concurrentlyUsageCompanyReportService;
    }

}
