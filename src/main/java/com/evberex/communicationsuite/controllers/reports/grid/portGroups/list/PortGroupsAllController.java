/*
 * Serves the "all" variant of the trunk-group list report through two POST endpoints: one returns
 * the report as JSON, the other turns it into a downloadable file. Both parse the URL-encoded form
 * with the mapper, pass the request through the organisation filter service and ask the
 * port-groups service for rows. Only the export path applies favourite-report parameters, reads a
 * locale-specific message bundle and attaches column formats before handing the report to the
 * export service. Parsing, filtering and export errors come back as 422 with a one-field JSON
 * body.
 */
package com.evberex.communicationsuite.controllers.reports.grid.portGroups.list;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.MiscService;
import com.evberex.communicationsuite.services.filters.OrgRequestEditorService;
import com.evberex.communicationsuite.services.interfaces.reports.IExportReportService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.portGroups.list.IPortGroupsAllService;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mapper.CallListReportRequestMapper;

import java.io.ByteArrayOutputStream;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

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

/**
 * Shares its base path with the company, department and direction controllers, and only the
 * sub-path after it tells the four apart.
 */
@RestController
@CrossOrigin
@RequestMapping(value = "report/grid/trunk-group/list", produces = MediaType.APPLICATION_JSON_VALUE)
public class PortGroupsAllController {

    private CallListReportRequestMapper mapper;
    private OrgRequestEditorService reportHelperService;
    private IPortGroupsAllService summaryPortGroupsAllService;
    private IExportReportService exportReportService;
    private MiscService miscService;


    /**
     * Handles POST report/grid/trunk-group/list/all and returns the service's ReportResponse as
     * the JSON body with status 200, even when it holds no rows.
     */
    @Secured
    @RateLimiter
    @PostMapping(value = "/all", consumes = "application/x-www-form-urlencoded")
    public ResponseEntity<?> getCallList(@RequestBody MultiValueMap<String, String> form,
                                         HttpServletRequest httpRequest) {

        User user = ContextManager.get().getUser();
        CallListReportRequest request;
        try {
            // A BadRequestException from the mapper ends the call before any filtering or query
            // runs, and the reply is 422 with the text under the key "messages".
            request = this.mapper.map(form);
        } catch (BadRequestException ex) {
            JSONObject err = new JSONObject();
            err.put("messages", ex.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }

        // Its result is not kept, so any change it makes has to be made on the request object
        // itself, before the query below reads it.
        this.reportHelperService.filterRequest(request, httpRequest);

        return ResponseEntity.ok(summaryPortGroupsAllService.getTrunkList(request, user));
    }

    @RateLimiter
    @Secured
    @PostMapping(value = "all/export/{type}", consumes = "application/x-www-form-urlencoded")
    public ResponseEntity<?> getCallListExport(@RequestBody MultiValueMap<String, String> form,
                                               @PathVariable("type") String type, HttpServletRequest httpRequest) {
        User user = ContextManager.get().getUser();
        // The user's locale string becomes the Locale's language, and ResourceBundle falls back
        // through less specific bundles when no exact match exists.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        CallListReportRequest request;
        try {
            request = mapper.map(form);
            // The favourite-parameter step can hand back a different request object, which then
            // replaces the mapped one before the organisation filter sees it.
            request = this.exportReportService.defineFavouriteReportParameters(form, request, mapper, bundle);
            // A BadRequestException from any of these three steps yields 422 with the text under
            // "message", and no query is run.
            this.reportHelperService.prepareRequestAndFilterOrganization(form, request, httpRequest);
        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }

        String pageId = this.miscService.getPageIdForExports(httpRequest);

        ReportResponse reportResponse = summaryPortGroupsAllService.getTrunkList(request, user);
        // Runs before the row count is checked, so the emptiness test sees the report as this call
        // leaves it.
        exportReportService.removePieChartForData(reportResponse);

        JSONObject err = new JSONObject();
        // A report with zero rows skips the export entirely and falls through to the localised
        // "Export_Empty" message with status 422.
        if (reportResponse.getData().size() > 0) {

            ByteArrayOutputStream response;
            try {
                Map<Integer,Integer> cellFormats = summaryPortGroupsAllService.getExcelColumnFormat(request);
                reportResponse.setExcelFormat(cellFormats);
                // Gets the column formats attached just above, plus the page id, the original form
                // and this controller class; its BadRequestException also becomes 422.
                response = this.exportReportService.getQueueableExportResponse(type, reportResponse, bundle, form, pageId, this.getClass());
            } catch (BadRequestException e) {
                err.put("message", e.getMessage());
                return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
            }

            //Send Response
            String contentDisposition = this.exportReportService.getContentDisposition(reportResponse.getReportTitle(), type);
            return ResponseEntity.ok()
                    .header(HttpHeaders.CONTENT_DISPOSITION, contentDisposition)
                    .header(HttpHeaders.CONTENT_TYPE, this.exportReportService.getExcelContentType())
                    .body(response.toByteArray());
        }
        // ResourceBundle.getString throws MissingResourceException when the key is absent, so the
        // resolved bundle chain must contain "Export_Empty".
        err.put("message", bundle.getString("Export_Empty"));
        return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
    }

    /**
     * Spring injects all five collaborators through this constructor, and the fields are assigned
     * nowhere else.
     */
    public PortGroupsAllController(final CallListReportRequestMapper mapper, final OrgRequestEditorService reportHelperService, final IPortGroupsAllService summaryPortGroupsAllService, final IExportReportService exportReportService, final MiscService miscService) {
        this.mapper = mapper;
        this.reportHelperService = reportHelperService;
        this.summaryPortGroupsAllService = summaryPortGroupsAllService;
        this.exportReportService = exportReportService;
        this.miscService = miscService;
    }
}
