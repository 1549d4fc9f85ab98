/*
 * Serves the department report logs for the "/n" routes, reading filters from query parameters
 * instead of a form. Both endpoints map the parameters into one Nuxt logs request, narrow it by
 * organization and ask the logs service for a grid response keyed by the page id. Export then
 * checks whether the grid may be exported, renders it through the export delegator and returns the
 * bytes with a type-specific content type. Bad or unprocessable input becomes a 422 with a JSON
 * message, and an oversized export becomes a 413.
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
import com.evberex.communicationsuite.services.interfaces.reports.log.IDepartmentReportLogsNuxtService;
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

@RestController
@RequestMapping(value = "/n/report/logs/list/department")
@CrossOrigin
public class DepartmentReportLogsNuxtController {

    /**
     * Set by the constructor; a single mapper and service pair covers both the list and the
     * export.
     */
    private MiscService miscService;
    private OrgRequestEditorService reportHelperService;
    private ReportLogsRequestNuxtMapper mapper;
    private IDepartmentReportLogsNuxtService reportLogsNuxtService;
    private ExportDelegatorService exportDelegatorService;

    @Secured
    @RateLimiter
    @GetMapping("")
    public ResponseEntity<?> getListDepartment(@RequestParam Map<String, String> params,
                                               HttpServletRequest httpRequest,
                                               @RequestParam(required = false) ReportLogsReportNuxtRequest logsReportNuxtRequest) {
        try {
            // The filter runs on the mapped request before the lookup, so the service only sees
            // the narrowed scope.
            ReportLogsReportNuxtRequest request = mapper.map(params);
            reportHelperService.filterRequest(request, httpRequest);
            // The full page id is passed through unchanged here, while export trims it before the
            // same call.
            return ResponseEntity.ok().body(reportLogsNuxtService.getReportLogs(request, miscService.getPageId(httpRequest)));
        } catch (BadRequestException | UnprocessableEntityException e) {
            // Both exception types collapse into one 422 response carrying the exception message.
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
    }


    @RateLimiter
    @Secured
    @GetMapping(value = "/export/{type}")
    public ResponseEntity<?> export(@PathVariable("type") String type,
                                    @RequestParam Map<String, String> params,
                                    HttpServletRequest httpRequest,
                                    @RequestBody(required = false) ReportLogsReportNuxtRequest reportLogsReportNuxtRequest) {
        // The bundle's language comes from the current user's locale and is only used when
        // rendering the export.
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // One error object is shared by both catch branches below.
        JSONObject err = new JSONObject();
        ReportLogsReportNuxtRequest request;
        GridResponse<ReportModel> gridResponse;
        try {
            // The path type is written into the query map before mapping, so the request itself
            // carries the export type the delegator later reads.
            params.put("exportType", type);
            request = mapper.map(params);
            // This preparation step runs instead of filterRequest, on the request alone.
            reportHelperService.prepareRequestAndFilterOrganization(request, httpRequest);
            String pageId = miscService.getPageId(httpRequest);
            // Drops the text from the last ".export" on, so a page id "p.list.export" looks up the
            // logs as "p.list".
            gridResponse = reportLogsNuxtService.getReportLogs(request, pageId.substring(0, pageId.lastIndexOf(".export")));
            // Runs after the lookup because it judges the actual grid; it may raise
            // PayloadTooLargeException, mapped to 413 below.
            exportDelegatorService.isExportable(request, gridResponse, httpRequest);
        } catch (BadRequestException | UnprocessableEntityException e) {
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        } catch (PayloadTooLargeException e) {
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.PAYLOAD_TOO_LARGE).body(err.toString());
        }

        // Rendering sits outside the try, so only the steps above are turned into 422 or 413
        // responses.
        final ByteArrayOutputStream response = exportDelegatorService.getExportResponse(request, gridResponse, bundle, this.getClass());

        // The file name comes from the grid's meta name and the requested type.
        String contentDisposition = exportDelegatorService.getContentDisposition(gridResponse.getMeta().getName(), type);

        return ResponseEntity
                .ok()
                .header("Content-Disposition", contentDisposition)
                .header("Content-Type", exportDelegatorService.getContentType(type))
                .body(response.toByteArray());
    }

    /**
     * Spring injects every dependency through this sole constructor.
     */
    public DepartmentReportLogsNuxtController(final MiscService miscService,
                                             final OrgRequestEditorService reportHelperService,
                                             final ReportLogsRequestNuxtMapper mapper,
                                             final IDepartmentReportLogsNuxtService reportLogsNuxtService,
                                             final ExportDelegatorService exportDelegatorService) {
        this.miscService = miscService;
        this.reportHelperService = reportHelperService;
        this.mapper = mapper;
        this.reportLogsNuxtService = reportLogsNuxtService;
        this.exportDelegatorService = exportDelegatorService;
    }
}
