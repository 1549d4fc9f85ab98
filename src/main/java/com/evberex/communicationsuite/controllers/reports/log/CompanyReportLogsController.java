/*
 * Serves company report logs from form-encoded POSTs, either as JSON or as an export file. Each
 * handler parses the form twice: first into a CallListReportRequest that OrgRequestEditorService
 * filters by organization, then into a ReportLogsReportRequest. The logs request copies the
 * companies, sites, departments, users and viewer id from the filtered call list request. It also
 * gets a tab name cut from the page id before ICompanyReportLogsService runs it. The export
 * handler applies favourite report parameters to both requests, removes pie chart data, and
 * refuses an empty result with a localized message.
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
import com.evberex.communicationsuite.services.interfaces.reports.log.ICompanyReportLogsService;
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
import org.springframework.http.ResponseEntity;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Both routes are POSTs under /report/logs that consume form-encoded bodies.
 */
@RestController
@RequestMapping("/report/logs")
@CrossOrigin
public class CompanyReportLogsController {
    /* ----- SERVICES ---- */
    private MiscService miscService;
    /**
     * Builds the logs request, whose organization fields are then overwritten from the call list
     * request.
     */
    private ReportLogsRequestMapper mapper;
    /**
     * Its filtered request is the source of the organization values that are copied onto the logs
     * request.
     */
    private CallListReportRequestMapper callListReportRequestMapper;
    private ICompanyReportLogsService companyReportLogsService;
    private IExportReportService exportReportService;
    private OrgRequestEditorService reportHelperService;


    /**
     * Every BadRequestException, whether from mapping, filtering or the service, is answered with
     * 422 and a JSON message; other exceptions are not caught.
     */
    @RateLimiter
    @Secured
    @PostMapping(value = "/list/company", consumes = "application/x-www-form-urlencoded",
            produces = "application/json")
    public ResponseEntity<?> show(@RequestBody MultiValueMap<String, String> form, @Context HttpServletRequest request) {
        // Read before the try because the tab name below is derived from it.
        String pageId = miscService.getPageId(request);

        try {
            CallListReportRequest callListReportRequest = callListReportRequestMapper.map(form);
            // Filtering happens on the call list request, not the logs request, so only the copied
            // fields below carry its effect.
            reportHelperService.filterRequest(callListReportRequest, request);

            ReportLogsReportRequest logsRequest = mapper.map(form);
            // The tab name is the text after the last dot, so "x.y.company" gives "company". With
            // no dot, lastIndexOf returns -1 and the whole page id is used.
            logsRequest.setTabName(pageId.substring(pageId.lastIndexOf(".") + 1));

            // organization filters taken from the call list request
            logsRequest.setCompanies(callListReportRequest.getCompanies());
            logsRequest.setSites(callListReportRequest.getSites());
            logsRequest.setDepartments(callListReportRequest.getDepartments());
            logsRequest.setUsers(callListReportRequest.getUsers());
            // The viewer user id is copied as well, so the service sees the value the filter left
            // on the call list request.
            logsRequest.setViewerUserId(callListReportRequest.getViewerUserId());
            return ResponseEntity.ok().body(companyReportLogsService.getReportLogs(logsRequest));
        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
    }

    /**
     * Declares UnprocessableEntityException, so any such exception reaching this method passes out
     * of it rather than becoming a response here.
     */
    @RateLimiter
    @Secured
    @PostMapping(value = "/list/company/export/{type}", consumes = "application/x-www-form-urlencoded")
    public ResponseEntity<?> export(@RequestBody MultiValueMap<String, String> form, @PathVariable("type") String type,
                                    HttpServletRequest httpRequest)
            throws UnprocessableEntityException {
        final User user = ContextManager.get().getUser();
        final ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        CallListReportRequest request;

        try {
            request = callListReportRequestMapper.map(form);
            // Returns the request to use, which replaces the mapped one, and it runs before
            // organization filtering so that filtering sees the final parameters.
            request = exportReportService.defineFavouriteReportParameters(form, request, callListReportRequestMapper,
                    bundle);
            // This overload also takes the raw form, unlike the single-request calls in the Nuxt
            // handlers.
            reportHelperService.prepareRequestAndFilterOrganization(form, request, httpRequest);
        } catch (BadRequestException e) {
            final JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }

        // Read after the first try, because the logs request needs it for its tab name.
        String pageId = miscService.getPageId(httpRequest);
        ReportResponse reportResponse;

        try {
            ReportLogsReportRequest logsRequest = mapper.map(form);
            // The favourite parameters are applied a second time to the logs request, using its
            // own mapper.
            logsRequest = exportReportService.defineFavouriteReportParameters(form, logsRequest, mapper,
                    bundle);
            logsRequest.setTabName(pageId.substring(pageId.lastIndexOf(".") + 1));

            // organization filters taken from the call list request
            logsRequest.setCompanies(request.getCompanies());
            logsRequest.setSites(request.getSites());
            logsRequest.setDepartments(request.getDepartments());
            logsRequest.setUsers(request.getUsers());
            logsRequest.setViewerUserId(request.getViewerUserId());
            reportResponse = companyReportLogsService.getReportLogs(logsRequest);

        } catch (BadRequestException e) {
            final JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }

        // Pie chart data is removed before the emptiness check, so the export works on the reduced
        // response.
        exportReportService.removePieChartForData(reportResponse);
        ByteArrayOutputStream response;
        JSONObject err = new JSONObject();
        // Only a response with at least one data row is exported; a size of 0 falls to the
        // Export_Empty branch and returns 422.
        if (reportResponse.getData().size() > 0) {
            try {
                // The type, bundle, form and page id are all passed along, and a
                // BadRequestException from the export becomes 422.
                response =
                        exportReportService.getQueueableExportResponse(type, reportResponse, bundle, form, pageId, this.getClass());
            } catch (BadRequestException e) {
                err.put("message", e.getMessage());
                return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
            }
            String contentDisposition = exportReportService.getContentDisposition(reportResponse.getReportTitle(),
                    type);
            return ResponseEntity.ok()
                    .header("Content-Disposition", contentDisposition)
                    .header("Content-Type", exportReportService.getExcelContentType())
                    .body(response.toByteArray());
        } else {
            // bundle.getString throws MissingResourceException if the bundle chain lacks
            // Export_Empty.
            err.put("message", bundle.getString("Export_Empty"));
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }

    }

    /**
     * Spring injects all six collaborators through this constructor.
     */
    public CompanyReportLogsController(final MiscService miscService, final ReportLogsRequestMapper mapper,
                                       final CallListReportRequestMapper callListReportRequestMapper,
                                       final ICompanyReportLogsService companyReportLogsService,
                                       final IExportReportService exportReportService,
                                       final OrgRequestEditorService reportHelperService) {
        this.miscService = miscService;
        this.mapper = mapper;
        this.callListReportRequestMapper = callListReportRequestMapper;
        this.companyReportLogsService = companyReportLogsService;
        this.exportReportService = exportReportService;
        this.reportHelperService = reportHelperService;
    }
}
