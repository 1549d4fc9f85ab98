/*
 * Serves GET endpoints under /n/report/logs/list/all: the base path returns report-log data as
 * JSON, and /export/{type} returns that data as a file. Each call maps the query-string map to a
 * ReportLogsReportNuxtRequest and lets OrgRequestEditorService edit it against the servlet
 * request. It then asks IReportLogsNuxtService for the rows, using a page id from MiscService.
 * Exports then go through ExportDelegatorService, which checks exportability and produces the
 * bytes, file name and content type. Handled request and processing errors answer 422 with a
 * {"message": ...} JSON string, and PayloadTooLargeException answers 413.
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
import com.evberex.communicationsuite.services.interfaces.reports.log.IReportLogsNuxtService;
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
@RequestMapping("/n/report/logs/list/all")
@CrossOrigin
public class ReportLogsNuxtController {

    private MiscService miscService;
    private OrgRequestEditorService orgRequestEditorService;
    private ReportLogsRequestNuxtMapper mapper;
    private IReportLogsNuxtService reportLogsNuxtService;
    private ExportDelegatorService exportDelegatorService;

    @Secured
    @RateLimiter
    @GetMapping
    public ResponseEntity<?> getListSite(@RequestParam Map<String, String> params,
                                         HttpServletRequest httpRequest,
                                         @RequestParam(required = false) ReportLogsReportNuxtRequest logsReportNuxtRequest) {
        try {
            // Only the query map feeds the request, so every filter must arrive as a query
            // parameter.
            ReportLogsReportNuxtRequest request = mapper.map(params);
            // The request is edited before the service call, so the service sees the adjusted
            // request.
            orgRequestEditorService.filterRequest(request, httpRequest);

            // The page id goes through whole here; the export endpoint removes its trailing
            // .export part first.
            return ResponseEntity.ok().body(reportLogsNuxtService.getReportLogs(request, miscService.getPageId(httpRequest)));

        } catch (BadRequestException | UnprocessableEntityException e) {
            // Either exception becomes 422, with the message sent as {"message": ...}.
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
    }

    @RateLimiter
    @Secured
    @GetMapping("/export/{type}")
    public ResponseEntity<?> export (@PathVariable("type") String type,
                                     @RequestParam Map<String, String> params,
                                               HttpServletRequest httpRequest, @RequestBody(required = false) ReportLogsReportNuxtRequest reportLogsReportNuxtRequest)
    {
        // A user must be present in the current context; its locale string selects the messages
        // bundle passed to the renderer.
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        ReportLogsReportNuxtRequest request;
        GridResponse<ReportModel> gridResponse;
        // This object is shared by both catch branches; only one of them can run for a request.
        JSONObject err = new JSONObject();
        try {
            // The export type from the path is put into the query map so the mapper reads it like
            // any other parameter.
            params.put("exportType", type);
            request = mapper.map(params);
            // The export path uses prepareRequestAndFilterOrganization, whereas the listing uses
            // filterRequest.
            orgRequestEditorService.prepareRequestAndFilterOrganization(request, httpRequest);
            String pageId = miscService.getPageId(httpRequest);
            // The page id must contain ".export", and everything from its last occurrence is cut,
            // so "p.q.export" becomes "p.q". Without it, substring gets -1 and throws.
            gridResponse = reportLogsNuxtService.getReportLogs(request, pageId.substring(0, pageId.lastIndexOf(".export")));
            // This needs the fetched grid, so it runs last in the block. A
            // PayloadTooLargeException from the block gives 413.
            exportDelegatorService.isExportable(request, gridResponse, httpRequest);
        } catch (BadRequestException | UnprocessableEntityException e) {
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        } catch (PayloadTooLargeException e) {
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.PAYLOAD_TOO_LARGE).body(err.toString());
        }

        ByteArrayOutputStream response;
        // Rendering sits outside the try, so failures while rendering bypass the JSON error
        // responses.
        response = exportDelegatorService.getExportResponse(request, gridResponse, bundle, getClass());
        String contentDisposition = exportDelegatorService.getContentDisposition(gridResponse.getMeta().getName(), type);

        // Both headers derive from type and the grid meta name, so this one endpoint serves every
        // type the delegator handles.
        return ResponseEntity.ok()
                .header(HttpHeaders.CONTENT_DISPOSITION, contentDisposition)
                .header(HttpHeaders.CONTENT_TYPE, exportDelegatorService.getContentType(type))
                .body(response.toByteArray());
    }

    public ReportLogsNuxtController(
        final MiscService miscService,
        final OrgRequestEditorService orgRequestEditorService,
        final ReportLogsRequestNuxtMapper mapper,
        final IReportLogsNuxtService reportLogsNuxtService,
        final ExportDelegatorService exportDelegatorService
    )
    {
        this.miscService = miscService;
        this.orgRequestEditorService = orgRequestEditorService;
        this.mapper = mapper;
        this.reportLogsNuxtService = reportLogsNuxtService;
        this.exportDelegatorService = exportDelegatorService;
    }


}
