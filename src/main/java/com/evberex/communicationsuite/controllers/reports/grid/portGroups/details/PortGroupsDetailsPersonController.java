/*
 * Serves the trunk-group detail report broken down by person, as JSON and as a downloadable
 * export, through form-encoded POSTs under report/grid/trunk-group/details. Each handler takes the
 * current user from ContextManager, maps the form into a CallListReportRequest, has
 * OrgRequestEditorService apply organization filtering, and asks the person service for the
 * report. The export path also merges favourite-report parameters, loads messages for the user's
 * locale, and sends non-empty data with its column formats to the export service, which returns
 * the file bytes. A BadRequestException during mapping or export is answered with 422 and a JSON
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
import com.evberex.communicationsuite.services.interfaces.reports.grid.portGroups.details.IPortGroupsDetailsPersonService;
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
 * Trunk Groups Details Person controller
 */
@RestController
@CrossOrigin
@RequestMapping(value = "report/grid/trunk-group/details", produces = "application/json")

public class PortGroupsDetailsPersonController {
    /**
     * Converts the raw form fields into a CallListReportRequest, and is also passed to
     * defineFavouriteReportParameters when exporting.
     */
    private CallListReportRequestMapper mapper;
    /**
     * Used for filterRequest on the view path and prepareRequestAndFilterOrganization on the
     * export path.
     */
    private OrgRequestEditorService reportHelperService;
    /**
     * Provides both the person report rows and the Excel column formats for a given request.
     */
    private IPortGroupsDetailsPersonService portGroupsDetailsPersonService;
    private IExportReportService exportReportService;
    /**
     * Provides the page id sent with each export call.
     */
    private MiscService miscService;
    /***
     * POST api : report/grid/trunk-group/details/person
     * @param form to get params for the report request
     * @param httpRequest is the request
     * @return the report data
     */
    @Secured
    @RateLimiter
    @PostMapping(value = "/person",
    consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    public ResponseEntity<?> getTrunkList(@RequestBody MultiValueMap<String, String> form,
                                          HttpServletRequest httpRequest) {
        // The user is taken from the per-request context, not the form, and goes to the service
        // with the request.
        User user = ContextManager.get().getUser();

        // Declared before the try so the mapped value is usable after the catch, which always
        // returns.
        CallListReportRequest request;
        try {
            request = mapper.map(form);
        } catch (BadRequestException e) {
            // The error body holds the exception text under the key "messages".
            JSONObject err = new JSONObject();
            err.put("messages", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }

        // Apply organization filter to the request
        reportHelperService.filterRequest(request, httpRequest);

        // The service result is returned as-is with status 200. Unlike the export, an empty result
        // is not rejected here.
        return ResponseEntity
                .ok(portGroupsDetailsPersonService.getTrunkList(request, user));
    }

    /** Export : person */
    @RateLimiter
    @Secured
    @PostMapping(value = "person/export/{type}",
            consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    public ResponseEntity<?> getCallListExport(@RequestBody MultiValueMap<String, String> form,
                                               @PathVariable("type") String type,
                                               HttpServletRequest httpRequest) {

        // The user's locale string picks the "messages" bundle, which is handed to the export
        // service and provides the empty-export text. ResourceBundle falls back to more general
        // bundles when no exact locale match exists.
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages",
                new Locale(user.getLocale()));
        CallListReportRequest request;
        try {
            request = mapper.map(form);
            // The returned request replaces the freshly mapped one. It runs before the
            // organization step so that the filtering sees the final request.
            request = exportReportService.defineFavouriteReportParameters(form, request, mapper, bundle);
            // Prepare request and apply organization filter
            reportHelperService.prepareRequestAndFilterOrganization(form, request, httpRequest);
        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            // Same 422 shape as the export failures below, with the text under "message".
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
        // The page id is read from the HTTP request and used only by the export call.
        String pageId = miscService.getPageIdForExports(httpRequest);
        ReportResponse reportResponse = portGroupsDetailsPersonService.getTrunkList(request, user);
        // Called before the emptiness check, so the check sees the rows remaining after it.
        exportReportService.removePieChartForData(reportResponse);

        // Shared by the export-failure catch and the empty-data branch.
        JSONObject err = new JSONObject();
        // The export runs only with one or more rows. For example, zero rows returns 422 with the
        // localized Export_Empty text instead of a file.
        if (reportResponse.getData().size() > 0) {
            ByteArrayOutputStream response;
            try {
                // Formats are computed from the request and set on the response first, so the
                // export call receives them with the data.
                Map<Integer, Integer> cellFormats =
                        portGroupsDetailsPersonService.getExcelColumnFormat(request);
                reportResponse.setExcelFormat(cellFormats);
                // Gets the path type, the bundle, the original form, the page id and this
                // controller's class. The resulting stream's bytes form the response body.
                response = exportReportService.getQueueableExportResponse(type, reportResponse,
                        bundle,form,pageId,getClass());
            } catch (BadRequestException e) {
                err.put("message", e.getMessage());
                return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
            }
            // The filename header is built from the report title and the requested type.
            String contentDisposition = exportReportService
                    .getContentDisposition(reportResponse.getReportTitle(), type);
            // The Content-Type is always getExcelContentType, regardless of the type path segment.
            return ResponseEntity
                    .ok()
                    .header(HttpHeaders.CONTENT_DISPOSITION, contentDisposition)
                    .header(HttpHeaders.CONTENT_TYPE, exportReportService.getExcelContentType())
                    .body(response.toByteArray());
        } else {
            // Requires an Export_Empty key in the bundle, since getString throws
            // MissingResourceException when it is absent.
            err.put("message", bundle.getString("Export_Empty"));
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
    }
    /***
     * Constructor to use Dependency injection
     * @param mapper is used to prepare a request from data
     * @param reportHelperService is used to prepare report
     * @param portGroupsDetailsPersonService service for data
     */
    public PortGroupsDetailsPersonController(final CallListReportRequestMapper mapper,
                                                final OrgRequestEditorService reportHelperService,
                                                final IPortGroupsDetailsPersonService portGroupsDetailsPersonService,
                                                final IExportReportService exportReportService,
                                                final MiscService miscService) {
        // Assigned once by constructor injection and never reassigned.
        this.mapper = mapper;
        this.reportHelperService = reportHelperService;
        this.portGroupsDetailsPersonService = portGroupsDetailsPersonService;
        this.exportReportService = exportReportService;
        this.miscService = miscService;
    }
}
