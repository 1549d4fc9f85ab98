/*
 * Serves the URL report-logs data as JSON and as a downloadable file, both from form-encoded posts
 * under /report/logs/list/url. Each handler reads the form into a CallListReportRequest, lets the
 * organization-filtering service narrow its scope, then reads the form again into a
 * ReportLogsReportRequest that takes over that scope before the URL report-logs service runs.
 * Export also applies favourite-report parameters to both requests, removes pie-chart data,
 * refuses empty results, and has the export service produce the bytes and file name. A
 * BadRequestException caught at any step becomes a 422 with a JSON message body.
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
import com.evberex.communicationsuite.services.interfaces.reports.log.IUrlReportLogsService;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mapper.CallListReportRequestMapper;
import com.evberex.communicationsuite.utilities.mapper.ReportLogsRequestMapper;

import java.io.ByteArrayOutputStream;
import java.util.Locale;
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
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping ("/report/logs")
@CrossOrigin
public class UrlReportLogsController
{
    private MiscService miscService;
    // Produces the request sent to the URL report-logs service; the call-list mapper exists here
    // only to yield a scope the filter can edit.
    private ReportLogsRequestMapper mapper;
    private CallListReportRequestMapper callListReportRequestMapper;
    private IUrlReportLogsService urlReportLogsService;
    private IExportReportService exportReportService;
    // Edits the organization scope on the call-list request in place; afterwards the scope is read
    // back through that request's getters.
    private OrgRequestEditorService reportHelperService;

    // Returns the URL report-logs result as JSON for the posted form, limited to the filtered
    // organization scope.
    @RateLimiter
    @Secured
    @PostMapping (value = "/list/url",
            consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE,
            produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<?> show (@RequestBody MultiValueMap<String, String> form,
                                   @Context HttpServletRequest request)
    {
        // Obtained outside the try block, so an exception from it is not converted to a 422 here.
        String pageId = miscService.getPageId(request);
        try
        {
            // Filtering must finish on this call-list request before its companies, sites,
            // departments, users and viewer id are copied below.
            CallListReportRequest callListReportRequest = callListReportRequestMapper.map(form);
            reportHelperService.filterRequest(callListReportRequest, request);

            ReportLogsReportRequest reportLogsRequest = mapper.map(form);
            // Everything after the last dot of the page id becomes the tab name, e.g.
            // "reports.logs.url" gives "url"; an id without a dot is used whole, since lastIndexOf
            // gives -1.
            reportLogsRequest.setTabName(pageId.substring(pageId.lastIndexOf(".") + 1));
            // The filtered scope replaces any scope the report-logs mapper read from the form.
            reportLogsRequest.setCompanies(callListReportRequest.getCompanies());
            reportLogsRequest.setSites(callListReportRequest.getSites());
            reportLogsRequest.setDepartments(callListReportRequest.getDepartments());
            reportLogsRequest.setUsers(callListReportRequest.getUsers());
            reportLogsRequest.setViewerUserId(callListReportRequest.getViewerUserId());

            return ResponseEntity.ok().body(urlReportLogsService.getReportLogs(reportLogsRequest));
        }
        catch (BadRequestException e)
        {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            // Input errors are answered with 422 rather than 400; the body is a JSON string with a
            // single message field.
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
    }

    // Exports URL report logs in the format named by the type path segment.
    // UnprocessableEntityException is declared, not caught, so it is not turned into a JSON error
    // here.
    @RateLimiter
    @Secured
    @PostMapping (value = "/list/url/export/{type}",
            consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    public ResponseEntity<?> export (@RequestBody MultiValueMap<String, String> form,
                                     @PathVariable ("type") String type,
                                     HttpServletRequest httpRequest) throws UnprocessableEntityException
    {
        User user = ContextManager.get().getUser();
        // The locale comes from the current user; the bundle is shared by the favourite-parameter
        // step, the renderer and the empty-export message.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        CallListReportRequest request;
        try
        {
            request = callListReportRequestMapper.map(form);
            // The result replaces the mapped request, so favourite-report parameters are applied
            // before filtering.
            request = exportReportService.defineFavouriteReportParameters(form, request, callListReportRequestMapper, bundle);
            // This variant of the filter also takes the form; it must complete before the scope is
            // copied onward.
            reportHelperService.prepareRequestAndFilterOrganization(form, request, httpRequest);
        }
        catch (BadRequestException e)
        {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }

        // Feeds both the tab name and the export renderer.
        String pageId = miscService.getPageId(httpRequest);

        ReportResponse reportResponse;
        try
        {
            ReportLogsReportRequest reportLogsRequest = mapper.map(form);
            // The favourite-parameter step is applied to the report-logs request too, and its
            // returned object is kept.
            reportLogsRequest = exportReportService.defineFavouriteReportParameters(form, reportLogsRequest, mapper, bundle);
            reportLogsRequest.setTabName(pageId.substring(pageId.lastIndexOf(".") + 1));
            reportLogsRequest.setCompanies(request.getCompanies());
            reportLogsRequest.setSites(request.getSites());
            reportLogsRequest.setDepartments(request.getDepartments());
            reportLogsRequest.setUsers(request.getUsers());
            reportLogsRequest.setViewerUserId(request.getViewerUserId());

            // This result is exported rather than returned, after the scope copies above.
            reportResponse = urlReportLogsService.getReportLogs(reportLogsRequest);
        }
        catch (BadRequestException e)
        {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }

        // Pie-chart data is dropped before the emptiness check and rendering.
        exportReportService.removePieChartForData(reportResponse);
        JSONObject err = new JSONObject();
        // Zero rows give a 422 with the localized Export_Empty text instead of an empty file.
        if (reportResponse.getData().size() > 0)
        {
            ByteArrayOutputStream response;
            try
            {
                // A BadRequestException from rendering fills the err object declared just above
                // and returns 422.
                response = exportReportService.getQueueableExportResponse(type, reportResponse, bundle, form, pageId, this.getClass());
            }
            catch (BadRequestException e)
            {
                err.put("message", e.getMessage());
                return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
            }

            // The file name is built from the report title and the requested type.
            String contentDisposition = exportReportService.getContentDisposition(reportResponse.getReportTitle(), type);

            // The Excel content type is always sent, regardless of the type requested.
            return ResponseEntity.ok()
                    .header(HttpHeaders.CONTENT_DISPOSITION, contentDisposition)
                    .header(HttpHeaders.CONTENT_TYPE, exportReportService.getExcelContentType())
                    .body(response.toByteArray());
        }
        else
        {
            err.put("message", bundle.getString("Export_Empty"));
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
    }

    // All collaborators arrive through this constructor; nothing in this class reassigns them
    // later.
    public UrlReportLogsController(final MiscService miscService, final ReportLogsRequestMapper mapper,
                                    final CallListReportRequestMapper callListReportRequestMapper,
                                    final IUrlReportLogsService urlReportLogsService,
                                    final IExportReportService exportReportService,
                                    final OrgRequestEditorService reportHelperService)
    {
        this.miscService = miscService;
        this.mapper = mapper;
        this.callListReportRequestMapper = callListReportRequestMapper;
        this.urlReportLogsService = urlReportLogsService;
        this.exportReportService = exportReportService;
        this.reportHelperService = reportHelperService;
    }
}
