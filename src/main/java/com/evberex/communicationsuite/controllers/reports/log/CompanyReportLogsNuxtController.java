/*
 * Serves company report logs over GET, either as JSON or as an export file. Both handlers map the
 * query parameters into one ReportLogsReportNuxtRequest, filter it by organization through
 * OrgRequestEditorService, and pass it with a page id to ICompanyReportLogsNuxtService. Unlike the
 * form-based logs controller, the request is mapped once and filtered directly, without a second
 * call list request. The export takes its size check, output bytes and headers from
 * ExportDelegatorService, in the same order as the call transfer export.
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
import com.evberex.communicationsuite.services.interfaces.reports.log.ICompanyReportLogsNuxtService;
import com.evberex.communicationsuite.services.reports.ExportDelegatorService;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mapper.ReportLogsRequestNuxtMapper;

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
 * Routes sit under /n/report/logs/list/company.
 */
@RestController
@RequestMapping("/n/report/logs/list/company")
@CrossOrigin
public class CompanyReportLogsNuxtController {

    /* ------------------------------------------- SERVICES -------------------------------------*/
    private MiscService miscService;
    private OrgRequestEditorService reportHelperService;
    private ReportLogsRequestNuxtMapper mapper;
    private ICompanyReportLogsNuxtService reportLogsNuxtService;
    private ExportDelegatorService exportDelegatorService;


    /**
     * BadRequestException and UnprocessableEntityException both give 422 here, whereas the call
     * transfer list answers a bad request with 400.
     */
    @Secured
    @RateLimiter
    @GetMapping("")
    public ResponseEntity<?> getListCompany(@RequestParam Map<String, String> params, HttpServletRequest httpRequest, @RequestParam(required = false)
            ReportLogsReportNuxtRequest logsReportNuxtRequest) {

        try {

            ReportLogsReportNuxtRequest request = mapper.map(params);
            // Filtering runs after mapping and before the service, so the organization limits
            // shape the query.
            reportHelperService.filterRequest(request, httpRequest);
            return ResponseEntity.ok()
                    .body(reportLogsNuxtService.getReportLogs(request, miscService.getPageId(httpRequest)));

        } catch (BadRequestException | UnprocessableEntityException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
    }

    /**
     * Errors from mapping, filtering, the service or the export check give 422;
     * PayloadTooLargeException gives 413.
     */
    @RateLimiter
    @Secured
    @GetMapping("/export/{type}")
    public ResponseEntity<?> export(@PathVariable("type") String type, @RequestParam Map<String, String> params, HttpServletRequest httpRequest,
                                    @RequestBody(required = false) ReportLogsReportNuxtRequest reportLogsReportNuxtRequest) {
        final User user = ContextManager.get().getUser();
        final ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        JSONObject err = new JSONObject();
        ReportLogsReportNuxtRequest request;
        GridResponse<ReportModel> gridResponse;

        try {
            // Adds the path's type to the bound parameter map so the mapper sets the export type
            // on the request.
            params.put("exportType", type);
            request = mapper.map(params);
            reportHelperService.prepareRequestAndFilterOrganization(request, httpRequest);
            String pageId = miscService.getPageId(httpRequest);

            // The page id is cut before its last ".export", so "a.b.export" becomes "a.b". Without
            // ".export", substring receives -1 and throws.
            gridResponse =
                    reportLogsNuxtService.getReportLogs(request,
                            pageId.substring(0, pageId.lastIndexOf(".export")));
            // Called for the exceptions it throws, such as PayloadTooLargeException; any result is
            // not used.
            exportDelegatorService.isExportable(request, gridResponse, httpRequest);

        } catch (BadRequestException | UnprocessableEntityException e) {
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        } catch (PayloadTooLargeException e) {
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.PAYLOAD_TOO_LARGE).body(err.toString());
        }

        // Runs after the try, so it only receives a request and grid that passed the checks, and
        // its exceptions are not mapped here.
        ByteArrayOutputStream response = exportDelegatorService.getExportResponse(request, gridResponse, bundle, this.getClass());

        // The file header comes from the grid's meta name and the type, and the Content-Type
        // header also follows type.
        String contentDisposition = exportDelegatorService.getContentDisposition(gridResponse.getMeta().getName(), type);
        return ResponseEntity.ok()
                .header("Content-Disposition", contentDisposition)
                .header("Content-Type", exportDelegatorService.getContentType(type))
                .body(response.toByteArray());


    }

    /**
     * Spring injects all five collaborators through this single constructor.
     */
    public CompanyReportLogsNuxtController(MiscService miscService, OrgRequestEditorService reportHelperService, ReportLogsRequestNuxtMapper mapper, ICompanyReportLogsNuxtService reportLogsNuxtService, ExportDelegatorService exportDelegatorService) {
        this.miscService = miscService;
        this.reportHelperService = reportHelperService;
        this.mapper = mapper;
        this.reportLogsNuxtService = reportLogsNuxtService;
        this.exportDelegatorService = exportDelegatorService;
    }
}
