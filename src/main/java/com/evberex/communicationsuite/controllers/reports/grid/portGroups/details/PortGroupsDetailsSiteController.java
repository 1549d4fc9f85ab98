/*
 * Serves the trunk-group detail report broken down by site, as JSON and as a downloadable export,
 * through form-encoded POSTs under report/grid/trunk-group/details. Each handler takes the current
 * user from ContextManager, maps the form into a CallListReportRequest, lets
 * OrgRequestEditorService apply organization filtering, and asks the site service for the report.
 * The export path further merges favourite-report parameters, loads messages for the user's
 * locale, and gives non-empty data plus column formats to the export service, which returns the
 * file bytes. A BadRequestException raised during mapping or export produces a 422 response with a
 * JSON error body.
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
import com.evberex.communicationsuite.services.interfaces.reports.grid.portGroups.details.IPortGroupsDetailsSiteService;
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
 * Trunk Groups Details Site controller
 */
@RestController
@CrossOrigin
@RequestMapping(value = "report/grid/trunk-group/details", produces = "application/json")

public class PortGroupsDetailsSiteController {
    /**
     * Maps the raw form fields into a CallListReportRequest, and is also passed to
     * defineFavouriteReportParameters when exporting.
     */
    private CallListReportRequestMapper mapper;
    /**
     * Performs organization filtering: filterRequest for viewing,
     * prepareRequestAndFilterOrganization for exporting.
     */
    private OrgRequestEditorService reportHelperService;
    /**
     * Supplies the site report rows and the Excel column formats for a request.
     */
    private IPortGroupsDetailsSiteService portGroupsDetailsSiteService;
    private IExportReportService exportReportService;
    /**
     * Supplies the page id passed with each export.
     */
    private MiscService miscService;
    /***
     * POST api : report/grid/trunk-group/details/site
     * @param form to get params for the report request
     * @param httpRequest is the request
     * @return the report data
     */
    @Secured
    @RateLimiter
    @PostMapping(value = "/site",
    consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    public ResponseEntity<?> getTrunkList(@RequestBody MultiValueMap<String, String> form,
                                          HttpServletRequest httpRequest) {
        // The user is read from the per-request context instead of the form, and is passed to the
        // service along with the request.
        User user = ContextManager.get().getUser();

        // Declared before the try so the mapped request is still in scope after the catch has
        // returned.
        CallListReportRequest request;
        try {
            request = mapper.map(form);
        } catch (BadRequestException e) {
            // The error body stores the exception text under the key "messages".
            JSONObject err = new JSONObject();
            err.put("messages", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }

        // Apply organization filter to the request
        reportHelperService.filterRequest(request, httpRequest);

        // The service result is returned unchanged with 200, and an empty result is not rejected
        // here.
        return ResponseEntity
                .ok(portGroupsDetailsSiteService.getTrunkList(request, user));
    }

    /** Export : site */
    @RateLimiter
    @Secured
    @PostMapping(value = "site/export/{type}",
            consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    public ResponseEntity<?> getCallListExport(@RequestBody MultiValueMap<String, String> form,
                                               @PathVariable("type") String type,
                                               HttpServletRequest httpRequest) {

        // The user's locale string selects the "messages" bundle, which goes to the export service
        // and provides the empty-export text. ResourceBundle falls back to more general bundles
        // when no exact locale match is found.
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages",
                new Locale(user.getLocale()));
        CallListReportRequest request;
        try {
            request = mapper.map(form);
            // The returned request replaces the freshly mapped one. It comes before the
            // organization step so the filtering acts on the final request.
            request = exportReportService.defineFavouriteReportParameters(form, request, mapper, bundle);
            // Prepare request and apply organization filter
            reportHelperService.prepareRequestAndFilterOrganization(form, request, httpRequest);
        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            // Same 422 shape as the export failures below, with the text under "message".
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
        // The page id is read from the HTTP request and is only used by the export call.
        String pageId = miscService.getPageIdForExports(httpRequest);
        ReportResponse reportResponse = portGroupsDetailsSiteService.getTrunkList(request, user);
        // Runs before the emptiness check, so the rows counted are those left after this call.
        exportReportService.removePieChartForData(reportResponse);

        // Shared between the export-failure catch and the empty-data branch.
        JSONObject err = new JSONObject();
        // The export happens only with one or more rows. For example, zero rows yields 422 with
        // the localized Export_Empty text instead of a file.
        if (reportResponse.getData().size() > 0) {
            ByteArrayOutputStream response;
            try {
                // Formats are computed from the request and set on the response before the export
                // call, so they accompany the data.
                Map<Integer, Integer> cellFormats =
                        portGroupsDetailsSiteService.getExcelColumnFormat(request);
                reportResponse.setExcelFormat(cellFormats);
                // Gets the path type, the bundle, the original form, the page id and this
                // controller's class. The stream's bytes form the response body.
                response = exportReportService.getQueueableExportResponse(type, reportResponse,
                        bundle,form,pageId,getClass());
            } catch (BadRequestException e) {
                err.put("message", e.getMessage());
                return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
            }
            // The filename header is built from the report title and the requested type.
            String contentDisposition = exportReportService
                    .getContentDisposition(reportResponse.getReportTitle(), type);
            // The Content-Type is always taken from getExcelContentType, whichever type was
            // requested.
            return ResponseEntity
                    .ok()
                    .header(HttpHeaders.CONTENT_DISPOSITION, contentDisposition)
                    .header(HttpHeaders.CONTENT_TYPE, exportReportService.getExcelContentType())
                    .body(response.toByteArray());
        } else {
            // Export_Empty has to be present in the bundle, because getString throws
            // MissingResourceException for a missing key.
            err.put("message", bundle.getString("Export_Empty"));
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
    }
    /***
     * Constructor to use Dependency injection
     * @param mapper is used to prepare a request from data
     * @param reportHelperService is used to prepare report
     * @param portGroupsDetailsSiteService service for data
     */
    public PortGroupsDetailsSiteController(final CallListReportRequestMapper mapper,
                                                final OrgRequestEditorService reportHelperService,
                                                final IPortGroupsDetailsSiteService portGroupsDetailsSiteService,
                                                final IExportReportService exportReportService,
                                                final MiscService miscService) {
        // Injected once through the constructor and not reassigned afterwards.
        this.mapper = mapper;
        this.reportHelperService = reportHelperService;
        this.portGroupsDetailsSiteService = portGroupsDetailsSiteService;
        this.exportReportService = exportReportService;
        this.miscService = miscService;
    }
}
