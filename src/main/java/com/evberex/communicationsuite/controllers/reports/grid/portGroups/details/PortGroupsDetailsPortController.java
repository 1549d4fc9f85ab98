/*
 * Serves the trunk-group detail report broken down by trunk, as JSON and as a downloadable export,
 * through form-encoded POSTs under report/grid/trunk-group/details. Both handlers read the current
 * user from ContextManager, map the form into a CallListReportRequest, apply organization
 * filtering through OrgRequestEditorService, and ask the port service for the report. The export
 * path also merges favourite-report parameters, resolves messages for the user's locale, and
 * passes non-empty data with its column formats to the export service to obtain the file bytes. A
 * BadRequestException from mapping or export turns into a 422 response carrying a JSON error body.
 */
package com.evberex.communicationsuite.controllers.reports.grid.portGroups.details;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.MiscService;
import com.evberex.communicationsuite.services.filters.OrgRequestEditorService;
import com.evberex.communicationsuite.services.interfaces.reports.IExportReportService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.portGroups.details.IPortGroupsDetailsPortService;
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

/***
 * Trunk Groups Details Port controller
 */
@RestController
@CrossOrigin
@RequestMapping(value = "report/grid/trunk-group/details", produces = "application/json")

public class PortGroupsDetailsPortController {
    /**
     * Turns the raw form fields into a CallListReportRequest, and is also handed to
     * defineFavouriteReportParameters during export.
     */
    private CallListReportRequestMapper mapper;
    /**
     * Applies organization filtering: filterRequest when viewing,
     * prepareRequestAndFilterOrganization when exporting.
     */
    private OrgRequestEditorService reportHelperService;
    /**
     * Provides the trunk report rows and the Excel column formats for the same request.
     */
    private IPortGroupsDetailsPortService portGroupsDetailsPortService;
    private IExportReportService exportReportService;
    /**
     * Provides the page id included in each export call.
     */
    private MiscService miscService;
    /***
     * POST api : report/grid/trunk-group/details/trunk
     * @param form to get params for the report request
     * @param httpRequest is the request
     * @return the report data
     */
    @Secured
    @RateLimiter
    @PostMapping(value = "/trunk",
    consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    public ResponseEntity<?> getTrunkList(@RequestBody MultiValueMap<String, String> form,
                                          HttpServletRequest httpRequest) {
        // The user comes from the per-request context rather than the form, and is handed to the
        // service with the request.
        User user = ContextManager.get().getUser();

        // Declared outside the try so the mapped request remains in scope once the catch has
        // returned.
        CallListReportRequest request;
        try {
            request = mapper.map(form);
        } catch (BadRequestException e) {
            // The error body places the exception text under the key "messages".
            JSONObject err = new JSONObject();
            err.put("messages", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }

        // Apply organization filter to the request
        reportHelperService.filterRequest(request, httpRequest);

        // The service result is returned unchanged with 200, and no empty-data check applies on
        // this path.
        return ResponseEntity
                .ok(portGroupsDetailsPortService.getTrunkList(request, user));
    }

    /** Export : trunk */
    @RateLimiter
    @Secured
    @PostMapping(value = "trunk/export/{type}",
            consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    public ResponseEntity<?> getCallListExport(@RequestBody MultiValueMap<String, String> form,
                                               @PathVariable("type") String type,
                                               HttpServletRequest httpRequest) {

        // The user's locale string chooses the "messages" bundle, which is handed to the export
        // service and gives the empty-export text. ResourceBundle falls back to more general
        // bundles if no exact locale match exists.
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages",
                new Locale(user.getLocale()));
        CallListReportRequest request;
        try {
            request = mapper.map(form);
            // The returned request replaces the freshly mapped one. Doing this before the
            // organization step means the filtering applies to the final request.
            request = exportReportService.defineFavouriteReportParameters(form, request, mapper, bundle);
            // Prepare request and apply organization filter
            reportHelperService.prepareRequestAndFilterOrganization(form, request, httpRequest);
        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            // Same 422 shape as the export failures below, with the text under "message".
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
        // The page id is taken from the HTTP request and used only in the export call.
        String pageId = miscService.getPageIdForExports(httpRequest);
        ReportResponse reportResponse = portGroupsDetailsPortService.getTrunkList(request, user);
        // Runs before the emptiness check, so the check counts rows remaining after this call.
        exportReportService.removePieChartForData(reportResponse);

        // A single error object serves the export-failure catch and the empty-data branch.
        JSONObject err = new JSONObject();
        // The export proceeds only with at least one row. For example, zero rows returns 422 with
        // the localized Export_Empty text instead of an empty file.
        if (reportResponse.getData().size() > 0) {
            ByteArrayOutputStream response;
            try {
                // Formats are derived from the request and attached before the export call, so
                // they travel with the data.
                Map<Integer, Integer> cellFormats =
                        portGroupsDetailsPortService.getExcelColumnFormat(request);
                reportResponse.setExcelFormat(cellFormats);
                // Gets the path type, the bundle, the original form, the page id and this
                // controller's class. The returned stream's bytes become the body.
                response = exportReportService.getQueueableExportResponse(type, reportResponse,
                        bundle,form,pageId,getClass());
            } catch (BadRequestException e) {
                err.put("message", e.getMessage());
                return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
            }
            // The filename header is derived from the report title and the requested type.
            String contentDisposition = exportReportService
                    .getContentDisposition(reportResponse.getReportTitle(), type);
            // The Content-Type comes from getExcelContentType for every type value.
            return ResponseEntity
                    .ok()
                    .header(HttpHeaders.CONTENT_DISPOSITION, contentDisposition)
                    .header(HttpHeaders.CONTENT_TYPE, exportReportService.getExcelContentType())
                    .body(response.toByteArray());
        } else {
            // The bundle must define Export_Empty, otherwise getString throws
            // MissingResourceException.
            err.put("message", bundle.getString("Export_Empty"));
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
    }
    /***
     * Constructor to use Dependency injection
     * @param mapper is used to prepare a request from data
     * @param reportHelperService is used to prepare report
     * @param portGroupsDetailsPortService service for data
     */
    public PortGroupsDetailsPortController(final CallListReportRequestMapper mapper,
                                                final OrgRequestEditorService reportHelperService,
                                                final IPortGroupsDetailsPortService portGroupsDetailsPortService,
                                                final IExportReportService exportReportService,
                                                final MiscService miscService) {
        // Set once through constructor injection and not changed afterwards.
        this.mapper = mapper;
        this.reportHelperService = reportHelperService;
        this.portGroupsDetailsPortService = portGroupsDetailsPortService;
        this.exportReportService = exportReportService;
        this.miscService = miscService;
    }
}
