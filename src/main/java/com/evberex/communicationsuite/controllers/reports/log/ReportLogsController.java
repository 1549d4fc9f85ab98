/*
 * Serves form-posted report-log endpoints under /report: a JSON listing, a spreadsheet export, and
 * lookups of stored parameters and responses by report id. Listing and export both parse the same
 * form twice. The first parse gives a CallListReportRequest, which OrgRequestEditorService edits.
 * The second gives a ReportLogsReportRequest, which receives the edited request's companies,
 * sites, departments, users and viewer id, plus a tab name cut from the page id, before it goes to
 * IReportLogsService. Export also applies saved favourite-report parameters to both requests and
 * sets Excel column formats. It then passes the result to IExportReportService, and handled
 * exceptions become a 422 JSON message.
 */
package com.evberex.communicationsuite.controllers.reports.log;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.enums.ExportCellFormatEnums;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.requests.ReportLogsReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.MiscService;
import com.evberex.communicationsuite.services.filters.OrgRequestEditorService;
import com.evberex.communicationsuite.services.interfaces.reports.IExportReportService;
import com.evberex.communicationsuite.services.interfaces.reports.log.IReportLogsService;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mapper.CallListReportRequestMapper;
import com.evberex.communicationsuite.utilities.mapper.ReportLogsRequestMapper;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Context;

import org.json.JSONObject;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/report")
@CrossOrigin
public class ReportLogsController {
    /**
     * Two mappers parse the same form. mapper yields a CallListReportRequest, which this class
     * reads only for companies, sites, departments, users and viewer id. reportLogsRequestMapper
     * yields the request that reaches the service.
     */
    private MiscService miscService;
    private CallListReportRequestMapper mapper;
    private IReportLogsService reportLogsService;
    private OrgRequestEditorService reportHelperService;
    private IExportReportService exportReportService;
    private ReportLogsRequestMapper reportLogsRequestMapper;

    @RateLimiter
    @Secured
    @PostMapping(value = "/logs/list/all", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<?> show(@RequestBody MultiValueMap<String, String> form,
                                  @Context HttpServletRequest request) {
        // The page id is read before parsing so the tab name can be cut from it below.
        String pageId = miscService.getPageId(request);
        try {
            //List Company, Site, Department is fetched from Call list to Complete Request
            CallListReportRequest callListReportRequest = mapper.map(form);
            // This must run before the copies below, because the values copied into
            // reportLogsRequest are read from this request after the edit.
            reportHelperService.filterRequest(callListReportRequest, request);
            //Mapping the request from UI and map organization from CallListRequest
            ReportLogsReportRequest reportLogsRequest = reportLogsRequestMapper.map(form);
            // The tab name is the text after the last dot of the page id, so "a.logs.all" gives
            // "all". With no dot, lastIndexOf returns -1 and the whole id is used.
            reportLogsRequest.setTabName(pageId.substring(pageId.lastIndexOf(".") + 1));
            // Only these five values come from the edited call-list request; every other field
            // keeps what was parsed from the form.
            reportLogsRequest.setCompanies(callListReportRequest.getCompanies());
            reportLogsRequest.setSites(callListReportRequest.getSites());
            reportLogsRequest.setDepartments(callListReportRequest.getDepartments());
            reportLogsRequest.setUsers(callListReportRequest.getUsers());
            reportLogsRequest.setViewerUserId(callListReportRequest.getViewerUserId());
            return ResponseEntity.ok().body(reportLogsService.getReportLogs(reportLogsRequest));
        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        } catch (UnprocessableEntityException ex) {
            JSONObject err = new JSONObject();
            err.put("message", ex.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
    }

    @RateLimiter
    @Secured
    @PostMapping(value = "/logs/list/all/export/{type}", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    public ResponseEntity<?> export(@RequestBody MultiValueMap<String, String> form, @PathVariable("type") String type, HttpServletRequest httpRequest)
            throws UnprocessableEntityException {
        // The user's locale picks the bundle used both for rendering the export and for the
        // Export_Empty message below.
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        //List Company, Site, Department is fetched from Call list to Complete Request
        CallListReportRequest request;
        try {
            request = mapper.map(form);
            // Saved favourite-report parameters are applied before the edit, and the returned
            // request replaces the freshly mapped one.
            request = exportReportService.defineFavouriteReportParameters(form, request, mapper, bundle);
            // Unlike filterRequest in show, this call also receives the raw form.
            reportHelperService.prepareRequestAndFilterOrganization(form, request, httpRequest);
        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
        // The page id is read after the edit; the same id is also passed to the export service
        // below.
        String pageId = miscService.getPageId(httpRequest);
        // Every path that gets past the next try has assigned this, since both catch branches
        // return.
        ReportResponse reportResponse = null;

        try {
            //Mapping the request from UI but get organization from CallListRequest
            ReportLogsReportRequest reportLogsRequest = reportLogsRequestMapper.map(form);
            // get saved favourite report parameters
            reportLogsRequest = exportReportService.defineFavouriteReportParameters(form, reportLogsRequest, reportLogsRequestMapper, bundle);
            // The same tab-name rule applies as in show: the text after the last dot of the page
            // id.
            reportLogsRequest.setTabName(pageId.substring(pageId.lastIndexOf(".") + 1));
            reportLogsRequest.setCompanies(request.getCompanies());
            reportLogsRequest.setSites(request.getSites());
            reportLogsRequest.setDepartments(request.getDepartments());
            reportLogsRequest.setUsers(request.getUsers());
            reportLogsRequest.setViewerUserId(request.getViewerUserId());
            reportResponse = reportLogsService.getReportLogs(reportLogsRequest);
        } catch (BadRequestException | UnprocessableEntityException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
        exportReportService.removePieChartForData(reportResponse);
        // Each entry maps a column index to an ExportCellFormatEnums value: column 7 is written as
        // an integer and column 4 as a date-time.
        HashMap<Integer, Integer> excelFormat = new HashMap<>();
        excelFormat.put(7, ExportCellFormatEnums.INTEGER.getValue());
        excelFormat.put(4, ExportCellFormatEnums.DATE_TIME.getValue());
        reportResponse.setExcelFormat(excelFormat);
        JSONObject err = new JSONObject();
        // An empty data list returns 422 with the localized Export_Empty text instead of producing
        // an empty file.
        if (reportResponse.getData().size() > 0) {
            ByteArrayOutputStream response;
            try {
                // The export service also receives the type, the raw form, the page id and this
                // class. A BadRequestException from it gives 422.
                response = exportReportService.getQueueableExportResponse(type, reportResponse, bundle, form, pageId, getClass());
            } catch (BadRequestException e) {
                err.put("message", e.getMessage());
                return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
            }

            // The file name comes from the report title and the requested type.
            String contentDisposition = exportReportService.getContentDisposition(reportResponse.getReportTitle(), type);

            return ResponseEntity.ok()
                    .header(HttpHeaders.CONTENT_DISPOSITION, contentDisposition)
                    .header(HttpHeaders.CONTENT_TYPE, exportReportService.getExcelContentType())
                    .body(response.toByteArray());
        } else {
            err.put("message", bundle.getString("Export_Empty"));
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
    }

    @RateLimiter
    @Secured
    @GetMapping(value = "/logs/parameters/get/{reportId}", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Map<String, Object>> getParameters(@PathVariable String reportId) {

        // reportId is passed to the service as the raw path text, and the returned map is sent
        // unchanged as JSON.
        return ResponseEntity.ok().body(reportLogsService.getParameters(reportId));
    }

    @RateLimiter
    @Secured
    @GetMapping(value = "/logs/response/get/{reportId}", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<?> getResponse(@PathVariable String reportId) {
        // The service result is converted with toString, so the body is that string while the
        // response is declared as JSON.
        return ResponseEntity.ok().body(reportLogsService.getResponse(reportId).toString());
    }

    /**
     * Spring supplies all six collaborators through this single constructor; none of them is
     * checked for null.
     */
    public ReportLogsController(
            final MiscService miscService,
            final CallListReportRequestMapper mapper,
            final IReportLogsService reportLogsService,
            final OrgRequestEditorService reportHelperService,
            final IExportReportService exportReportService,
            final ReportLogsRequestMapper reportLogsRequestMapper
    ) {
        this.miscService = miscService;
        this.mapper = mapper;
        this.reportLogsService = reportLogsService;
        this.reportHelperService = reportHelperService;
        this.exportReportService = exportReportService;
        this.reportLogsRequestMapper = reportLogsRequestMapper;
    }
}
