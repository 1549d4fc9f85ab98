/*
 * Serves the company performance report for GET requests, mapping query parameters into a
 * CallListReportNuxtRequest and returning a grid response or an exported file. Mapping, filtering
 * and report loading share one try per endpoint, so a BadRequestException or
 * UnprocessableEntityException becomes a 422 JSON message. The export endpoint puts the type into
 * the parameters, prepares and organization-filters the request, and picks one of two service
 * calls depending on whether the request carries recipients and does not come from the email
 * sender. The delegator's exportability check can end the request with a 413 on
 * PayloadTooLargeException. Otherwise the file is rendered with headers based on the grid's name
 * and the export type.
 */
package com.evberex.communicationsuite.controllers.reports.grid.performance;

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
import com.evberex.communicationsuite.services.interfaces.reports.grid.performance.ICompanyPerformanceReportNuxtService;
import com.evberex.communicationsuite.services.reports.ExportDelegatorService;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mapper.CallListReportRequestNUXTMapper;

import java.io.ByteArrayOutputStream;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.util.CollectionUtils;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;

/**
 * Lives under the n/ path and uses the NUXT mapper and export delegator instead of the form-based
 * mapper and export service.
 */
@RestController
@CrossOrigin
@RequestMapping(value = "/n/report/performance/company", produces = APPLICATION_JSON_VALUE)
public class CompanyPerformanceReportNuxtController {
    private MiscService miscService;

    private CallListReportRequestNUXTMapper mapper;

    /**
     * Plays the same role that the other controllers keep in a field named reportHelperService.
     */
    private OrgRequestEditorService orgRequestEditorService;

    private ExportDelegatorService exportDelegatorService;

    private ICompanyPerformanceReportNuxtService companyPerformanceReportNuxtService;

    @RateLimiter
    @Secured
    @GetMapping(value = "")
    public ResponseEntity<?> getCallList(@RequestParam Map<String, String> params, HttpServletRequest httpRequest, @RequestBody(required = false) CallListReportNuxtRequest callListReportNuxtRequest) {
        User user = ContextManager.get().getUser();
            try {
                CallListReportNuxtRequest request = mapper.map(params);
                // The request is filtered in place before it reaches the service, and failures
                // here share the 422 path with mapping failures.
                orgRequestEditorService.filterRequest(request, httpRequest);
                // Both the servlet request and the unmodified page id go to the service; only the
                // export endpoint strips the suffix from the page id.
                return ResponseEntity.ok(companyPerformanceReportNuxtService.getCompanyPerformance(httpRequest, request, user, miscService.getPageId(httpRequest)));
            } catch (BadRequestException | UnprocessableEntityException e) {
                JSONObject err = new JSONObject();
                err.put("message", e.getMessage());
                return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
            }

    }

    @RateLimiter
    @Secured
    @GetMapping("/export/{type}")
    public ResponseEntity<?> export(@PathVariable("type") String type, @RequestParam Map<String, String> params, HttpServletRequest httpRequest, @RequestBody(required = false) CallListReportNuxtRequest callListReportNuxtRequest) {
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        JSONObject err = new JSONObject();
        CallListReportNuxtRequest request;
        GridResponse<ReportModel> gridResponse;
            try {
                // Adding the type to the bound query map makes it visible to the mapper and
                // overwrites any exportType the client supplied.
                params.put("exportType", type);
                request = mapper.map(params);
                // Preparation and organization filtering must happen before the export definition
                // is inspected below.
                orgRequestEditorService.prepareRequestAndFilterOrganization(request, httpRequest);
                String pageId = miscService.getPageId(httpRequest);
                // CollectionUtils.isEmpty is true for null or empty, so this branch needs a
                // non-null export definition with at least one recipient, and the request must not
                // come from the email sender. The nonNull check comes first so getUsersToSend is
                // never called on a missing definition.
                if (!exportDelegatorService.isEmailSender(httpRequest) && Objects.nonNull(request.getExportDefinition()) && !CollectionUtils.isEmpty(request.getExportDefinition().getUsersToSend())) {
                    // Takes no servlet request, unlike getCompanyPerformance. Both branches strip
                    // the page id at its last ".export", so site.export becomes site, and an id
                    // without that suffix makes substring throw StringIndexOutOfBoundsException.
                    gridResponse = companyPerformanceReportNuxtService.getReportModelGridResponse(request, user, pageId.substring(0, pageId.lastIndexOf(".export")));
                } else {
                    gridResponse = companyPerformanceReportNuxtService.getCompanyPerformance(httpRequest, request, user, pageId.substring(0, pageId.lastIndexOf(".export")));
                }
                // The return value is ignored, so the export is blocked only when this throws one
                // of the exceptions caught below.
                exportDelegatorService.isExportable(request, gridResponse, httpRequest);
            } catch (BadRequestException | UnprocessableEntityException e) {
                err.put("message", e.getMessage());
                return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
            } catch (PayloadTooLargeException e) {
                err.put("message", e.getMessage());
                return ResponseEntity.status(HttpStatus.PAYLOAD_TOO_LARGE).body(err.toString());
            }
        // Rendering happens outside the try, so its exceptions propagate rather than becoming JSON
        // errors.
        ByteArrayOutputStream response = exportDelegatorService.getExportResponse(request, gridResponse, bundle, this.getClass());
        // The download name comes from the grid's meta name, and the content type below is chosen
        // by the export type.
        String contentDisposition = exportDelegatorService.getContentDisposition(gridResponse.getMeta().getName(), type);
        return ResponseEntity
                    .ok()
                    .header(HttpHeaders.CONTENT_DISPOSITION, contentDisposition)
                    .header(HttpHeaders.CONTENT_TYPE, exportDelegatorService.getContentType(type))
                    .body(response.toByteArray());
    }

    public CompanyPerformanceReportNuxtController(final MiscService miscService, final CallListReportRequestNUXTMapper mapper, final OrgRequestEditorService orgRequestEditorService, final ExportDelegatorService exportDelegatorService, final ICompanyPerformanceReportNuxtService companyPerformanceReportNuxtService) {
        this.miscService = miscService;
        this.mapper = mapper;
        this.orgRequestEditorService = orgRequestEditorService;
        this.exportDelegatorService = exportDelegatorService;
        this.companyPerformanceReportNuxtService = companyPerformanceReportNuxtService;
    }
}
