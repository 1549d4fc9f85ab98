/*
 * Serves the person report logs as JSON and as a downloadable export from form-encoded POST
 * bodies. The form is parsed twice: a call-list request passes through the organization filter,
 * and its narrowed companies, sites, departments, users and viewer id are copied into a logs
 * request along with a tab name taken from the page id. Export first applies saved favourite
 * parameters to both requests, then fetches the logs, strips the pie chart and renders the rows
 * only when there is at least one. BadRequestException from mapping, filtering, lookup or
 * rendering, and an empty export, come back as 422 with a JSON message.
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
import com.evberex.communicationsuite.services.interfaces.reports.log.IPersonReportLogsService;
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
public class PersonReportLogsController {
    /**
     * Assigned once by the constructor; both endpoints share these collaborators.
     */
    private MiscService miscService;
    private ReportLogsRequestMapper mapper;
    private CallListReportRequestMapper callListReportRequestMapper;
    private IPersonReportLogsService personReportLogsService;
    private IExportReportService exportReportService;
    private OrgRequestEditorService reportHelperService;

    @RateLimiter
    @Secured
    @PostMapping(value = "/list/person",
            consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE,
            produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<?>
    show(@RequestBody MultiValueMap<String, String> form, @Context HttpServletRequest request) {
        // Computed first so the tab suffix is available inside the try.
        String uri = miscService.getPageId(request);

        try {
            // Only used as a carrier for the organization filter; filterRequest must run before
            // its scope getters are read.
            CallListReportRequest callListReportRequest = callListReportRequestMapper.map(form);
            reportHelperService.filterRequest(callListReportRequest, request);

            ReportLogsReportRequest reportLogsRequest = mapper.map(form);
            // The tab is everything after the last dot of the page id, e.g. "x.y.summary" gives
            // "summary"; an id without a dot is used whole.
            reportLogsRequest.setTabName(uri.substring(uri.lastIndexOf(".") + 1));
            // These five values are the only organization scope the logs service is given, because
            // the logs mapper does not filter.
            reportLogsRequest.setCompanies(callListReportRequest.getCompanies());
            reportLogsRequest.setSites(callListReportRequest.getSites());
            reportLogsRequest.setDepartments(callListReportRequest.getDepartments());
            reportLogsRequest.setUsers(callListReportRequest.getUsers());
            reportLogsRequest.setViewerUserId(callListReportRequest.getViewerUserId());
            return ResponseEntity.ok().body(personReportLogsService.getReportLogs(reportLogsRequest));
        } catch (BadRequestException e) {
            // Mapping or filtering failures skip the lookup and return 422 with the exception
            // message.
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
    }

    @RateLimiter
    @Secured
    @PostMapping(value = "/list/person/export/{type}",
            consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    public ResponseEntity<?>
    export(@RequestBody MultiValueMap<String, String> form,
           @PathVariable("type") String type,
           HttpServletRequest httpRequest) throws UnprocessableEntityException {
        // The user's locale string selects the language of the "messages" bundle for export texts
        // and the empty-result message.
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        CallListReportRequest request;
        try {
            request = callListReportRequestMapper.map(form);
            // Reassigned because the favourite step returns the request to continue with, which
            // may not be the mapped one.
            request = exportReportService.defineFavouriteReportParameters(form, request, callListReportRequestMapper, bundle);
            // Takes the form as well as the request, then narrows the scope that is copied into
            // the logs request below.
            reportHelperService.prepareRequestAndFilterOrganization(form, request, httpRequest);
        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }

        // Fetched after organization preparation succeeds; used for the tab name and passed on to
        // the export builder.
        String uri = miscService.getPageId(httpRequest);

        ReportResponse reportResponse;
        try {
            ReportLogsReportRequest reportLogsRequest = mapper.map(form);
            // The same favourite parameters are applied to the logs request, keeping it in line
            // with the call-list request.
            reportLogsRequest = exportReportService.defineFavouriteReportParameters(form, reportLogsRequest, mapper, bundle);
            reportLogsRequest.setTabName(uri.substring(uri.lastIndexOf(".") + 1));
            reportLogsRequest.setCompanies(request.getCompanies());
            reportLogsRequest.setSites(request.getSites());
            reportLogsRequest.setDepartments(request.getDepartments());
            reportLogsRequest.setUsers(request.getUsers());
            reportLogsRequest.setViewerUserId(request.getViewerUserId());
            // Any failure here ends the request before export work begins.
            reportResponse = personReportLogsService.getReportLogs(reportLogsRequest);
        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }

        // Removing the pie chart first leaves only the row data to be checked and rendered.
        exportReportService.removePieChartForData(reportResponse);

        JSONObject err = new JSONObject();
        // No rows means nothing is rendered; control drops to the "Export_Empty" 422 at the end.
        if (reportResponse.getData().size() > 0) {
            final ByteArrayOutputStream response;
            try {
                // The builder receives the form, page id and this class besides the report, so
                // queuing and rendering can depend on the caller.
                response = exportReportService.getQueueableExportResponse(type, reportResponse, bundle, form, uri, this.getClass());
            } catch (BadRequestException e) {
                err.put("message", e.getMessage());
                return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
            }

            // The file name is derived from the report title and the requested type.
            String contentDisposition = exportReportService.getContentDisposition(reportResponse.getReportTitle(), type);

            // The body is the rendered bytes; the content type comes from getExcelContentType
            // whatever the type.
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
     * Spring injects all collaborators through this only constructor.
     */
    public PersonReportLogsController(final MiscService miscService,
                                      final ReportLogsRequestMapper mapper,
                                      final CallListReportRequestMapper callListReportRequestMapper,
                                      final IPersonReportLogsService personReportLogsService,
                                      final IExportReportService exportReportService,
                                      final OrgRequestEditorService reportHelperService) {
        this.miscService = miscService;
        this.mapper = mapper;
        this.callListReportRequestMapper = callListReportRequestMapper;
        this.personReportLogsService = personReportLogsService;
        this.exportReportService = exportReportService;
        this.reportHelperService = reportHelperService;
    }
}
