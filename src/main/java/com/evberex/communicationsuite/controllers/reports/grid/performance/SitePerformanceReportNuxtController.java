/*
 * Serves the site performance report over GET endpoints under /n/report/performance/site, reading
 * options from query parameters into a CallListReportNuxtRequest. The plain endpoint returns the
 * grid as JSON. The export endpoint builds a file and returns it with Content-Disposition and
 * Content-Type headers derived from the requested type. Both map the parameters, let
 * OrgRequestEditorService adjust the request against the HTTP request, and call the site
 * performance service with the page id. BadRequestException and UnprocessableEntityException give
 * 422, and the export also turns PayloadTooLargeException into 413, each with a JSON message body.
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
import com.evberex.communicationsuite.services.interfaces.reports.grid.performance.ISitePerformanceReportNuxtService;
import com.evberex.communicationsuite.services.reports.ExportDelegatorService;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mapper.CallListReportRequestNUXTMapper;

import java.io.ByteArrayOutputStream;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import lombok.AllArgsConstructor;
import org.json.JSONObject;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.CollectionUtils;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Lombok generates the single constructor Spring injects through. The /n prefix separates these
 * routes from the form-based /report/performance/site endpoints.
 */
@AllArgsConstructor
@CrossOrigin
@RestController
@RequestMapping(value = "/n/report/performance/site", produces = MediaType.APPLICATION_JSON_VALUE)
public class SitePerformanceReportNuxtController {
    private MiscService miscService;
    private CallListReportRequestNUXTMapper mapper;
    private OrgRequestEditorService orgRequestEditorService;
    private ExportDelegatorService exportDelegatorService;
    private ISitePerformanceReportNuxtService sitePerformanceReportNuxtService;

    /**
     * Query parameters are bound into a flat Map<String, String>, so a parameter repeated in the
     * URL reaches the mapper with one value only.
     */
    @RateLimiter
    @Secured
    @GetMapping
    public ResponseEntity<?> getCallList(@RequestParam Map<String, String> params,
                                         HttpServletRequest httpRequest,
                                         @RequestBody(required = false) CallListReportNuxtRequest callListReportNuxtRequest) {
        User user = ContextManager.get().getUser();
        try {
            // Mapping, filtering and the query share one try, so an exception of either listed
            // type from any of them gives 422.
            CallListReportNuxtRequest request = mapper.map(params);
            orgRequestEditorService.filterRequest(request, httpRequest);
            // The full page id is passed here, whereas the export cuts it at the last ".export".
            return ResponseEntity.ok(sitePerformanceReportNuxtService.getSitePerformance(httpRequest, request, user, miscService.getPageId(httpRequest)));
        } catch (BadRequestException | UnprocessableEntityException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
    }


    /**
     * The request and gridResponse variables are assigned only in the try. Each catch returns, so
     * both are set when the file is built afterwards.
     */
    @RateLimiter
    @Secured
    @GetMapping(value = "/export/{type}")
    public ResponseEntity<?> export(
            @PathVariable(value = "type") String type,
            @RequestParam Map<String, String> params,
            HttpServletRequest httpRequest,
            @RequestBody(required = false) CallListReportNuxtRequest callListReportNuxtRequest) {

        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        CallListReportNuxtRequest request;
        JSONObject err = new JSONObject();
        GridResponse<ReportModel> gridResponse;

        try {
            // The path segment is written into the parameters before mapping and replaces any
            // exportType query value, so the path decides the format.
            params.put("exportType", type);
            request = mapper.map(params);
            // This overload takes no form, unlike the call in the form-based controller.
            orgRequestEditorService.prepareRequestAndFilterOrganization(request, httpRequest);
            String pageId = miscService.getPageId(httpRequest);

            // The report-model query is used only when the call is not from the email sender, an
            // export definition exists and its recipient list is non-empty. A null definition or
            // an empty list falls back to the regular site query. The nonNull check must come
            // before getUsersToSend so that it is never called on null.
            if (!exportDelegatorService.isEmailSender(httpRequest) && Objects.nonNull(request.getExportDefinition()) && !CollectionUtils.isEmpty(request.getExportDefinition().getUsersToSend())) {
                // pageId must contain ".export". Otherwise lastIndexOf gives -1 and substring(0,
                // -1) throws StringIndexOutOfBoundsException, which no catch here handles. For
                // example, "a.export.b" becomes "a".
                gridResponse = sitePerformanceReportNuxtService.getReportModelGridResponse(request, user, pageId.substring(0,pageId.lastIndexOf(".export")));
            } else {
                gridResponse = sitePerformanceReportNuxtService.getSitePerformance(httpRequest, request, user, pageId.substring(0,pageId.lastIndexOf(".export")));
            }
            // Kept inside the try so a PayloadTooLargeException from it becomes 413 and the other
            // two types become 422. Its result is not used.
            exportDelegatorService.isExportable(request, gridResponse, httpRequest);

        } catch (BadRequestException| UnprocessableEntityException e) {
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        } catch (PayloadTooLargeException e) {
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.PAYLOAD_TOO_LARGE).body(err.toString());
        }
        // Outside the try, so errors while building the file are not converted to 422 or 413 by
        // this method.
        ByteArrayOutputStream response  = exportDelegatorService.getExportResponse(request, gridResponse, bundle, this.getClass());
        // The file name is derived from the grid's meta name and the type, and the Content-Type
        // from the type alone. getMeta() must not return null.
        String contentDisposition = exportDelegatorService.getContentDisposition(gridResponse.getMeta().getName(), type);
        return ResponseEntity.ok().header(HttpHeaders.CONTENT_DISPOSITION, contentDisposition)
                .header(HttpHeaders.CONTENT_TYPE, exportDelegatorService.getContentType(type))
                .body(response.toByteArray());
    }
}
