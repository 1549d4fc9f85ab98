/*
 * Exposes two GET endpoints under /n/report/logs/list/person: one returns person report-log data
 * as JSON, and the other returns the same data as a downloadable file. Both build a
 * ReportLogsReportNuxtRequest from the query-string map, let OrgRequestEditorService edit it
 * against the servlet request, and then ask IPersonReportLogsNuxtService for the rows, using a
 * page id from MiscService. The export path adds an exportability check and then hands the grid
 * result to ExportDelegatorService for the bytes, file name and content type. Mapping and service
 * errors return status 422 with a {"message": ...} JSON string, and PayloadTooLargeException
 * returns 413.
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
import com.evberex.communicationsuite.services.interfaces.reports.log.IPersonReportLogsNuxtService;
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
@RequestMapping("/n/report/logs/list/person")
@CrossOrigin
public class PersonReportLogsNuxtController {

    private MiscService miscService;
    private OrgRequestEditorService reportHelperService;
    private ReportLogsRequestNuxtMapper mapper;
    private IPersonReportLogsNuxtService reportLogsNuxtService;
    private ExportDelegatorService exportDelegatorService;

    @Secured
    @RateLimiter
    @GetMapping("")
    public ResponseEntity<?> getListSite(@RequestParam Map<String, String> params,
                                         HttpServletRequest httpRequest,
                                         @RequestParam(required = false) ReportLogsReportNuxtRequest logsReportNuxtRequest) {
        try {
            // The request is built only from the query map, so every filter the client sends must
            // arrive as a query parameter.
            ReportLogsReportNuxtRequest request = mapper.map(params);
            // The edit runs before the service call, so the service queries with the adjusted
            // request rather than the freshly mapped one.
            reportHelperService.filterRequest(request, httpRequest);

            // The page id is passed whole here; the export endpoint first removes its trailing
            // .export part.
            return ResponseEntity.ok().body(reportLogsNuxtService.getReportLogs(request, miscService.getPageId(httpRequest)));

        } catch (BadRequestException | UnprocessableEntityException e) {
            // Both exception types map to 422, with the message wrapped as {"message": ...} and
            // sent as a string body.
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
        // A user must be present in the current context. Its locale string chooses the messages
        // bundle: for example, "de" loads messages_de and falls back to the base bundle if that
        // one is missing.
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        ReportLogsReportNuxtRequest request;
        GridResponse<ReportModel> gridResponse;
        JSONObject err = new JSONObject();
        try {
            // The path type is written into the query map before mapping, so the mapper receives
            // it as the exportType parameter.
            params.put("exportType", type);
            request = mapper.map(params);
            reportHelperService.prepareRequestAndFilterOrganization(request, httpRequest);
            String pageId = miscService.getPageId(httpRequest);
            // Precondition: the page id contains ".export". Everything from its last occurrence on
            // is dropped, so "x.y.export" becomes "x.y". If it is absent, lastIndexOf gives -1 and
            // substring throws an exception that the catch blocks below do not handle.
            gridResponse = reportLogsNuxtService.getReportLogs(request, pageId.substring(0, pageId.lastIndexOf(".export")));
            // This check runs after the fetch because it needs the grid result. A
            // PayloadTooLargeException from anywhere in this block becomes a 413 response.
            exportDelegatorService.isExportable(request, gridResponse, httpRequest);
        } catch (BadRequestException | UnprocessableEntityException e) {
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        } catch (PayloadTooLargeException e) {
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.PAYLOAD_TOO_LARGE).body(err.toString());
        }

        ByteArrayOutputStream response;
        // Rendering sits outside the try, so an exception from it is not turned into the JSON
        // error body.
        response = exportDelegatorService.getExportResponse(request, gridResponse, bundle, getClass());
        String contentDisposition = exportDelegatorService.getContentDisposition(gridResponse.getMeta().getName(), type);

        // The file name comes from the grid meta name plus type, and the content type also follows
        // type.
        return ResponseEntity.ok()
                .header(HttpHeaders.CONTENT_DISPOSITION, contentDisposition)
                .header(HttpHeaders.CONTENT_TYPE, exportDelegatorService.getContentType(type))
                .body(response.toByteArray());
    }

    public PersonReportLogsNuxtController(
            final MiscService miscService,
            final OrgRequestEditorService reportHelperService,
            final ReportLogsRequestNuxtMapper mapper,
            final IPersonReportLogsNuxtService reportLogsNuxtService,
            final ExportDelegatorService exportDelegatorService
    )
    {
        this.miscService = miscService;
        this.reportHelperService = reportHelperService;
        this.mapper = mapper;
        this.reportLogsNuxtService = reportLogsNuxtService;
        this.exportDelegatorService = exportDelegatorService;
    }


}
