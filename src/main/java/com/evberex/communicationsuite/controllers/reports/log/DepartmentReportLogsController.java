/*
 * Serves the department report logs as JSON and as a downloadable export, both from form-encoded
 * POST bodies. Each endpoint maps the same form twice: once into a call-list request that the
 * organization filter narrows to what the caller may see, and once into a logs request. The logs
 * request then receives the narrowed companies, sites, departments, users and viewer id, plus a
 * tab name cut from the page id. The export path also applies saved favourite-report parameters to
 * both requests, strips the pie chart and renders the rows into bytes. A BadRequestException from
 * mapping, filtering, lookup or rendering becomes a 422 with a JSON message, as does an empty
 * export.
 */
package com.evberex.communicationsuite.controllers.reports.log;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.requests.ReportLogsReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.MiscService;
import com.evberex.communicationsuite.services.filters.OrgRequestEditorService;
import com.evberex.communicationsuite.services.interfaces.reports.IExportReportService;
import com.evberex.communicationsuite.services.interfaces.reports.log.IDepartmentReportLogsService;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mapper.CallListReportRequestMapper;
import com.evberex.communicationsuite.utilities.mapper.ReportLogsRequestMapper;

import java.io.ByteArrayOutputStream;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Context;

import org.json.JSONObject;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/report/logs")
@CrossOrigin
public class DepartmentReportLogsController {

    /**
     * Set once by the constructor and only read afterwards; the two mappers parse the same form
     * into two different request types.
     */
    private MiscService miscService;
    private ReportLogsRequestMapper mapper;
    private CallListReportRequestMapper callListReportRequestMapper;
    private IDepartmentReportLogsService departmentReportLogsService;
    private IExportReportService exportReportService;
    private OrgRequestEditorService reportHelperService;

    @RateLimiter
    @Secured
    @PostMapping(value = "/list/department",
            consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE,
            produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<?>
    show(@RequestBody MultiValueMap<String, String> form, @Context HttpServletRequest request) {
        // The page id is read before the try, so its tab suffix is ready when the logs request is
        // built.
        String uri = miscService.getPageId(request);

        try {
            // This request exists only to run the organization filter; its narrowed lists are
            // copied below, so filterRequest must finish before any of the getters are read.
            CallListReportRequest callListReportRequest = callListReportRequestMapper.map(form);
            reportHelperService.filterRequest(callListReportRequest, request);

            ReportLogsReportRequest reportLogsRequest = mapper.map(form);
            // Keeps the text after the last dot, so a page id "a.b.c" gives tab "c"; with no dot,
            // lastIndexOf is -1 and the whole id is kept.
            reportLogsRequest.setTabName(uri.substring(uri.lastIndexOf(".") + 1));
            // The logs mapper does not apply the organization filter itself, so these five values
            // are the only scope the service receives.
            reportLogsRequest.setCompanies(callListReportRequest.getCompanies());
            reportLogsRequest.setSites(callListReportRequest.getSites());
            reportLogsRequest.setDepartments(callListReportRequest.getDepartments());
            reportLogsRequest.setUsers(callListReportRequest.getUsers());
            reportLogsRequest.setViewerUserId(callListReportRequest.getViewerUserId());
            return ResponseEntity.ok().body(departmentReportLogsService.getReportLogs(reportLogsRequest));
        } catch (BadRequestException e) {
            // A mapping or filter failure is reported as 422 with {"message": ...} rather than
            // 400, and no report is fetched.
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
    }

    @RateLimiter
    @Secured
    @PostMapping(value = "/list/department/export/{type}",
            consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    public ResponseEntity<?>
    export(@RequestBody MultiValueMap<String, String> form,
           @PathVariable("type") String type,
           HttpServletRequest httpRequest) throws UnprocessableEntityException {
        // The user comes from the request context; the user's locale string is used as the
        // language for the "messages" bundle that localizes export texts and errors.
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        CallListReportRequest request;
        try {
            request = callListReportRequestMapper.map(form);
            // The result is reassigned because the favourite lookup may return a request other
            // than the one it was given.
            request = exportReportService.defineFavouriteReportParameters(form, request, callListReportRequestMapper, bundle);
            // Unlike the list endpoint, this variant also takes the form and works on the
            // call-list request before its scope is copied below.
            reportHelperService.prepareRequestAndFilterOrganization(form, request, httpRequest);
        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }

        // Read only after the organization step succeeds; it feeds both the tab name and the
        // export builder.
        String uri = miscService.getPageId(httpRequest);

        ReportResponse reportResponse;
        try {
            ReportLogsReportRequest reportLogsRequest = mapper.map(form);
            // Favourite parameters are applied to the logs request as well, so both requests
            // reflect the same saved report.
            reportLogsRequest = exportReportService.defineFavouriteReportParameters(form, reportLogsRequest, mapper, bundle);
            reportLogsRequest.setTabName(uri.substring(uri.lastIndexOf(".") + 1));
            reportLogsRequest.setCompanies(request.getCompanies());
            reportLogsRequest.setSites(request.getSites());
            reportLogsRequest.setDepartments(request.getDepartments());
            reportLogsRequest.setUsers(request.getUsers());
            reportLogsRequest.setViewerUserId(request.getViewerUserId());
            // Failures here return before any export work starts.
            reportResponse = departmentReportLogsService.getReportLogs(reportLogsRequest);
        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }

        // The pie chart is removed before the data is checked and rendered, so the export holds
        // only the tabular report.
        exportReportService.removePieChartForData(reportResponse);

        JSONObject err = new JSONObject();
        // A result with zero rows skips rendering and falls through to the localized
        // "Export_Empty" 422 at the end.
        if (reportResponse.getData().size() > 0) {
            final ByteArrayOutputStream response;
            try {
                // The builder gets the raw form, the page id and this controller's class besides
                // the report, so it can decide how to queue or render this export.
                response = exportReportService.getQueueableExportResponse(type, reportResponse, bundle, form, uri, this.getClass());
            } catch (BadRequestException e) {
                err.put("message", e.getMessage());
                return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
            }

            // The download file name is built from the report title and the requested type.
            String contentDisposition = exportReportService.getContentDisposition(reportResponse.getReportTitle(), type);

            // The type only shapes the bytes and file name; the content type always comes from
            // getExcelContentType.
            return ResponseEntity
                    .ok()
                    .header("Content-Disposition", contentDisposition)
                    .header("Content-Type", exportReportService.getExcelContentType())
                    .body(response.toByteArray());
        }

        err.put("message", bundle.getString("Export_Empty"));
        return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
    }

    /**
     * Spring supplies every collaborator through this sole constructor; none is replaced after
     * construction.
     */
    public DepartmentReportLogsController(final MiscService miscService,
                                          final ReportLogsRequestMapper mapper,
                                          final CallListReportRequestMapper callListReportRequestMapper,
                                          final IDepartmentReportLogsService departmentReportLogsService,
                                          final IExportReportService exportReportService,
                                          final OrgRequestEditorService reportHelperService) {
        this.miscService = miscService;
        this.mapper = mapper;
        this.callListReportRequestMapper = callListReportRequestMapper;
        this.departmentReportLogsService = departmentReportLogsService;
        this.exportReportService = exportReportService;
        this.reportHelperService = reportHelperService;
    }
}
