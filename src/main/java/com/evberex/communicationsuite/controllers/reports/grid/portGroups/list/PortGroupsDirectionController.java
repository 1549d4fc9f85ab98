/*
 * Provides the "direction" trunk-group list report both as JSON and as an exported file, each
 * through a POST endpoint that takes a URL-encoded form. The shared flow maps the form into a
 * request, lets the organisation filter service adjust it and asks the direction port-groups
 * service for the report. For exports, favourite-report parameters are merged first. After the
 * query, the pie chart is dropped, column formats are attached and the export service writes the
 * file using a locale-specific bundle and page id. Mapping, filtering and export failures, and
 * empty reports, all return 422 with a small JSON message.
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
import com.evberex.communicationsuite.services.interfaces.reports.grid.portGroups.list.IPortGroupsDirectionService;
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
 * Uses the base path shared with the all, company and department controllers, so the direction
 * sub-paths are what route requests here.
 */
@RestController
@CrossOrigin
@RequestMapping(value = "report/grid/trunk-group/list", produces = MediaType.APPLICATION_JSON_VALUE)
public class PortGroupsDirectionController {

    private CallListReportRequestMapper mapper;
    private OrgRequestEditorService reportHelperService;
    /**
     * Gives both endpoints their rows through getTrunkList, and gives the export its column
     * formats.
     */
    private IPortGroupsDirectionService portGroupsDirectionService;
    private IExportReportService exportReportService;
    private MiscService miscService;

    /**
     * POST .../list/direction returns the ReportResponse with status 200; an empty report is a
     * normal reply here.
     */
    @Secured
    @RateLimiter
    @PostMapping(value = "/direction", consumes = "application/x-www-form-urlencoded")
    public ResponseEntity<?> getTrunkList(@RequestBody MultiValueMap<String, String> form,
                                          HttpServletRequest httpRequest) {

        User user = ContextManager.get().getUser();
        CallListReportRequest request;
        try {
            // Any BadRequestException from mapping stops the call with 422, with the error text
            // under "messages" and no query run.
            request = this.mapper.map(form);
        } catch (BadRequestException ex) {
            JSONObject err = new JSONObject();
            err.put("messages", ex.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }

        // Must come after mapping and before the query; its return value is not used, so it acts
        // on the request object itself.
        this.reportHelperService.filterRequest(request, httpRequest);

        return ResponseEntity.ok(portGroupsDirectionService.getTrunkList(request, user));
    }

    @RateLimiter
    @Secured
    @PostMapping(value = "direction/export/{type}", consumes = "application/x-www-form-urlencoded")
    public ResponseEntity<?> getCallListExport(@RequestBody MultiValueMap<String, String> form,
                                               @PathVariable("type") String type, HttpServletRequest httpRequest) {
        User user = ContextManager.get().getUser();
        // Builds the message bundle from the user's locale string, used for the empty-export text
        // and passed to the favourite step and the export.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        CallListReportRequest request;
        try {
            request = mapper.map(form);
            // May return a request other than the mapped one, so the variable is reassigned before
            // the organisation filter runs.
            request = this.exportReportService.defineFavouriteReportParameters(form, request, mapper, bundle);
            // Errors from mapping, favourites or this filter are caught together and answered with
            // 422, the text under "message".
            this.reportHelperService.prepareRequestAndFilterOrganization(form, request, httpRequest);
        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }

        String pageId = this.miscService.getPageIdForExports(httpRequest);

        ReportResponse reportResponse = portGroupsDirectionService.getTrunkList(request, user);
        // Done before counting rows and before setting formats, so both later steps work on the
        // report as trimmed here.
        exportReportService.removePieChartForData(reportResponse);

        JSONObject err = new JSONObject();
        // One or more rows are needed for a file; with none, the reply is the localised
        // "Export_Empty" message and status 422.
        if (reportResponse.getData().size() > 0) {

            ByteArrayOutputStream response;
            try {
                // Column formats come from the request, not from the rows, and are set on the
                // response before it goes to the export service.
                Map<Integer,Integer> cellFormats = portGroupsDirectionService.getExcelColumnFormat(request);
                reportResponse.setExcelFormat(cellFormats);
                response = this.exportReportService.getQueueableExportResponse(type, reportResponse, bundle, form, pageId, this.getClass());
            } catch (BadRequestException e) {
                err.put("message", e.getMessage());
                return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
            }

            //Send Response
            String contentDisposition = this.exportReportService.getContentDisposition(reportResponse.getReportTitle(), type);
            // Replies 200 with a Content-Disposition from the report title and type, and the
            // export stream's bytes as the body.
            return ResponseEntity.ok()
                    .header(HttpHeaders.CONTENT_DISPOSITION, contentDisposition)
                    .header(HttpHeaders.CONTENT_TYPE, this.exportReportService.getExcelContentType())
                    .body(response.toByteArray());
        }
        // ResourceBundle.getString throws MissingResourceException if "Export_Empty" is missing
        // from the bundle chain.
        err.put("message", bundle.getString("Export_Empty"));
        return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
    }

    /**
     * The single constructor, through which Spring provides all five services.
     */
    public PortGroupsDirectionController(final CallListReportRequestMapper mapper, final OrgRequestEditorService reportHelperService, final IPortGroupsDirectionService portGroupsDirectionService, final IExportReportService exportReportService, final MiscService miscService) {
        this.mapper = mapper;
        this.reportHelperService = reportHelperService;
        this.portGroupsDirectionService = portGroupsDirectionService;
        this.exportReportService = exportReportService;
        this.miscService = miscService;
    }
}
