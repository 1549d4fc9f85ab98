/*
 * Serves the trunk-group detail report broken down by direction, as JSON and as a downloadable
 * export, through form-encoded POSTs under report/grid/trunk-group/details. Each handler reads the
 * current user from ContextManager, turns the form into a CallListReportRequest with the mapper,
 * lets OrgRequestEditorService apply organization filtering, and asks the direction service for
 * the report. The export path also merges favourite-report parameters, looks up messages for the
 * user's locale, and hands non-empty data plus column formats to the export service to build the
 * file bytes. A BadRequestException from mapping or export becomes a 422 response with a JSON
 * error body.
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
import com.evberex.communicationsuite.services.interfaces.reports.grid.portGroups.details.IPortGroupsDetailsDirectionService;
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
 * Trunk Groups Details Direction controller
 */
@RestController
@CrossOrigin
@RequestMapping(value = "report/grid/trunk-group/details", produces = "application/json")

public class PortGroupsDetailsDirectionController {
    /**
     * Converts the raw form fields into a CallListReportRequest, and is also passed to
     * defineFavouriteReportParameters on the export path.
     */
    private CallListReportRequestMapper mapper;
    /**
     * Applies organization filtering: filterRequest on the view path,
     * prepareRequestAndFilterOrganization on the export path.
     */
    private OrgRequestEditorService reportHelperService;
    /**
     * Supplies both the direction report rows and the Excel column formats for the same request.
     */
    private IPortGroupsDetailsDirectionService portGroupsDetailsDirectionService;
    private IExportReportService exportReportService;
    /**
     * Supplies the page id that goes with each export call.
     */
    private MiscService miscService;
    /***
     * POST api : report/grid/trunk-group/details/direction
     * @param form to get params for the report request
     * @param httpRequest is the request
     * @return the report data
     */
    @Secured
    @RateLimiter
    @PostMapping(value = "/direction",
    consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    public ResponseEntity<?> getTrunkList(@RequestBody MultiValueMap<String, String> form,
                                          HttpServletRequest httpRequest) {
        // The user comes from the per-request context, not the form, and is passed to the service
        // together with the request.
        User user = ContextManager.get().getUser();

        // Declared outside the try so the mapped request stays in scope after the catch returns
        // early.
        CallListReportRequest request;
        try {
            request = mapper.map(form);
        } catch (BadRequestException e) {
            // The error body carries the exception text under the key "messages".
            JSONObject err = new JSONObject();
            err.put("messages", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }

        // Apply organization filter to the request
        reportHelperService.filterRequest(request, httpRequest);

        // The service result is returned unchanged with status 200, and no emptiness check is made
        // on this path.
        return ResponseEntity
                .ok(portGroupsDetailsDirectionService.getTrunkList(request, user));
    }

    /** Export : direction */
    @RateLimiter
    @Secured
    @PostMapping(value = "direction/export/{type}",
            consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    public ResponseEntity<?> getCallListExport(@RequestBody MultiValueMap<String, String> form,
                                               @PathVariable("type") String type,
                                               HttpServletRequest httpRequest) {

        // The user's locale string selects the "messages" bundle, which is handed to the export
        // service and supplies the empty-export text. ResourceBundle falls back to more general
        // bundles when no exact locale match exists.
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages",
                new Locale(user.getLocale()));
        CallListReportRequest request;
        try {
            request = mapper.map(form);
            // The request returned by defineFavouriteReportParameters replaces the freshly mapped
            // one. It runs before the organization step so that step works on the final request.
            request = exportReportService.defineFavouriteReportParameters(form, request, mapper, bundle);
            // Prepare request and apply organization filter
            reportHelperService.prepareRequestAndFilterOrganization(form, request, httpRequest);
        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            // Same 422 shape as the export failures below, with the text under "message".
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
        // The page id is read from the HTTP request before the report is built, and is only used
        // in the export call.
        String pageId = miscService.getPageIdForExports(httpRequest);
        ReportResponse reportResponse = portGroupsDetailsDirectionService.getTrunkList(request, user);
        // Runs before the emptiness check, so that check counts the rows left after this call.
        exportReportService.removePieChartForData(reportResponse);

        // One error object serves both the export-failure catch and the empty-data branch.
        JSONObject err = new JSONObject();
        // The export goes ahead only when at least one row exists. For example, zero rows gives a
        // 422 with the localized Export_Empty text instead of an empty file.
        if (reportResponse.getData().size() > 0) {
            ByteArrayOutputStream response;
            try {
                // The formats depend on the request and are attached to the response before
                // export, so getQueueableExportResponse receives them with the data.
                Map<Integer, Integer> cellFormats =
                        portGroupsDetailsDirectionService.getExcelColumnFormat(request);
                reportResponse.setExcelFormat(cellFormats);
                // Gets the path type, the bundle, the original form, the page id and this
                // controller's class. The returned stream's bytes become the response body.
                response = exportReportService.getQueueableExportResponse(type, reportResponse,
                        bundle,form,pageId,getClass());
            } catch (BadRequestException e) {
                err.put("message", e.getMessage());
                return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
            }
            // The download filename header is derived from the report title and the requested
            // type.
            String contentDisposition = exportReportService
                    .getContentDisposition(reportResponse.getReportTitle(), type);
            // The Content-Type comes from getExcelContentType whatever the type path segment
            // holds.
            return ResponseEntity
                    .ok()
                    .header(HttpHeaders.CONTENT_DISPOSITION, contentDisposition)
                    .header(HttpHeaders.CONTENT_TYPE, exportReportService.getExcelContentType())
                    .body(response.toByteArray());
        } else {
            // Export_Empty must exist in the messages bundle, because getString throws
            // MissingResourceException for a missing key.
            err.put("message", bundle.getString("Export_Empty"));
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
    }
    /***
     * Constructor to use Dependency injection
     * @param mapper is used to prepare a request from data
     * @param reportHelperService is used to prepare report
     * @param portGroupsDetailsDirectionService service for data
     */
    public PortGroupsDetailsDirectionController(final CallListReportRequestMapper mapper,
                                                final OrgRequestEditorService reportHelperService,
                                                final IPortGroupsDetailsDirectionService portGroupsDetailsDirectionService,
                                                final IExportReportService exportReportService,
                                                final MiscService miscService) {
        // Dependencies are set once here by constructor injection and are not reassigned
        // afterwards.
        this.mapper = mapper;
        this.reportHelperService = reportHelperService;
        this.portGroupsDetailsDirectionService = portGroupsDetailsDirectionService;
        this.exportReportService = exportReportService;
        this.miscService = miscService;
    }
}
