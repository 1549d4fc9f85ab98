/*
 * Serves URL report logs either as grid data or as a downloadable export file. Both endpoints turn
 * the query parameters into a ReportLogsReportNuxtRequest through the mapper, let
 * OrgRequestEditorService edit it using the HTTP request, and then fetch the logs for a page id
 * obtained from MiscService. The export path also passes the result through
 * ExportDelegatorService, which checks it and produces the file bytes, file name and content type.
 * Validation exceptions become a JSON body of the form {"message": ...}.
 */
package com.evberex.communicationsuite.controllers.reports.log;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.exceptions.PayloadTooLargeException;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.reports.requests.ReportLogsReportNuxtRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.MiscService;
import com.evberex.communicationsuite.services.filters.OrgRequestEditorService;
import com.evberex.communicationsuite.services.interfaces.reports.log.IUrlReportLogsNuxtService;
import com.evberex.communicationsuite.services.reports.ExportDelegatorService;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mapper.ReportLogsRequestNuxtMapper;

import java.io.ByteArrayOutputStream;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/n/report/logs/list/url")
@CrossOrigin
public class UrlReportLogsNuxtController {
    /**
     * The collaborators are assigned only in the constructor, and each one is shared by both
     * endpoints.
     */
    private MiscService miscService;
    private OrgRequestEditorService reportHelperService;
    private ReportLogsRequestNuxtMapper mapper;
    private IUrlReportLogsNuxtService reportLogsNuxtService;
    private ExportDelegatorService exportDelegatorService;

    @Secured
    @RateLimiter
    @GetMapping(value = "")
    public ResponseEntity<?> getListSite(@RequestParam Map<String, String> params,
            HttpServletRequest httpRequest,
            @RequestParam(required = false) ReportLogsReportNuxtRequest logsReportNuxtRequest) {
        try {
            // The request is built only from the query-parameter map, so every filter has to
            // arrive as a query parameter.
            ReportLogsReportNuxtRequest request = mapper.map(params);
            // The filter must run before the service call so that the service sees the edited
            // request.
            reportHelperService.filterRequest(request, httpRequest);
            return ResponseEntity.ok().body(reportLogsNuxtService.getReportLogs(request, miscService.getPageId(httpRequest)));
        } catch (BadRequestException | UnprocessableEntityException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            // Both exception types map to 422 rather than 400, and the body is sent as a
            // serialized JSON string.
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
    }

    @RateLimiter
    @com.evberex.communicationsuite.aspect.interfaces.Secured
    @GetMapping(value = "/export/{type}")
    public ResponseEntity<?> export(@PathVariable("type") String type, @RequestParam Map<String, String> params,
            HttpServletRequest httpRequest,
            @RequestBody(required=false) ReportLogsReportNuxtRequest reportLogsReportNuxtRequest
    ) {
        User user = ContextManager.get().getUser();
        // The user's locale string selects the "messages" bundle that is later handed to the
        // export renderer.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        JSONObject err = new JSONObject();
        ReportLogsReportNuxtRequest request ;
        GridResponse<ReportModel> gridResponse;
        try {
            // The export type is written into the parameter map before mapping so that the mapper
            // receives it as an ordinary parameter.
            params.put("exportType", type);
            request = mapper.map(params);
            reportHelperService.prepareRequestAndFilterOrganization(request, httpRequest);
            String pageId = miscService.getPageId(httpRequest);
            // The page id must contain ".export": lastIndexOf would otherwise return -1 and
            // substring would throw. For example, "a.b.export" becomes "a.b", so the data is
            // looked up under the same page id as the grid endpoint.
            gridResponse = reportLogsNuxtService.getReportLogs(request, pageId.substring(0, pageId.lastIndexOf(".export")));
            // The return value is ignored, so this call works only through what it throws. A
            // PayloadTooLargeException from the try block becomes a 413 response.
            exportDelegatorService.isExportable(request, gridResponse, httpRequest);
        } catch (BadRequestException | UnprocessableEntityException e) {
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }catch (PayloadTooLargeException e){
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.PAYLOAD_TOO_LARGE).body(err.toString());
        }

        // This runs outside the try, so its exceptions are not turned into JSON errors. Every
        // catch returns, so request and gridResponse are always assigned by the time this line is
        // reached.
        ByteArrayOutputStream response = exportDelegatorService.getExportResponse(request, gridResponse, bundle, this.getClass());
        // The download name comes from the grid metadata name together with the export type.
        String contentDisposition = exportDelegatorService.getContentDisposition(gridResponse.getMeta().getName(), type);
        return ResponseEntity.ok()
            .header(HttpHeaders.CONTENT_DISPOSITION, contentDisposition)
            .header(HttpHeaders.CONTENT_TYPE,exportDelegatorService.getContentType(type))
            .body(response.toByteArray());
    }

    public UrlReportLogsNuxtController(
        final MiscService miscService,
        final OrgRequestEditorService reportHelperService,
        final ReportLogsRequestNuxtMapper mapper,
        final IUrlReportLogsNuxtService reportLogsNuxtService,
        final ExportDelegatorService exportDelegatorService
    ) {
        this.miscService = miscService;
        this.reportHelperService = reportHelperService;
        this.mapper = mapper;
        this.reportLogsNuxtService = reportLogsNuxtService;
        this.exportDelegatorService = exportDelegatorService;
    }
}
