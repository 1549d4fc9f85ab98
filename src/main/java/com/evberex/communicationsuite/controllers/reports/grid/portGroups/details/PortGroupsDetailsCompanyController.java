/*
 * Handles the "company" variant of the trunk-group details report under the shared base path,
 * returning either grid JSON or an export file. A form-encoded body becomes a
 * CallListReportRequest, OrgRequestEditorService adjusts it for the HTTP request, and
 * IPortGroupsDetailsCompanyService queries it for the user held in ContextManager. For exports,
 * IExportReportService also applies favourite parameters, strips pie chart data and renders the
 * file from the response with Excel column formats attached. Validation failures and empty results
 * are reported as HTTP 422 with a JSON message.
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
import com.evberex.communicationsuite.services.interfaces.reports.grid.portGroups.details.IPortGroupsDetailsCompanyService;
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

import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;

@RestController
@CrossOrigin
@RequestMapping(value = "report/grid/trunk-group/details", produces = APPLICATION_JSON_VALUE)
public class PortGroupsDetailsCompanyController {

   private CallListReportRequestMapper mapper;
   private OrgRequestEditorService reportHelperService;
   private IPortGroupsDetailsCompanyService portGroupsDetailsCompanyService;
   private IExportReportService exportReportService;
   private MiscService miscService;

    /**
     * Grid endpoint for the company variant. It needs a form-encoded body and relies on
     * ContextManager.get() holding a user.
     */
    @Secured
    @RateLimiter
    @PostMapping(
            value = "/company",
            consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE
    )
    public ResponseEntity<?> getTrunkList(@RequestBody MultiValueMap<String, String> form,
                                          HttpServletRequest httpRequest) {
        User user = ContextManager.get().getUser();

        CallListReportRequest request;
        try {
            request = mapper.map(form);
        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();
            err.put("messages", e.getMessage());
            return new ResponseEntity<>(err.toString(), HttpStatus.UNPROCESSABLE_ENTITY);
        }
        // Filtering and the service call come after the try, so an exception from either is not
        // converted into a 422 here.
        reportHelperService.filterRequest(request, httpRequest);
        return ResponseEntity.ok(this.portGroupsDetailsCompanyService.getTrunkList(request, user));
    }

    /**
     * Export endpoint. The path {type} selects the output for the renderer and names the file,
     * while the Content-Type header always comes from getExcelContentType.
     */
    @RateLimiter
    @Secured
    @PostMapping(
            value = "company/export/{type}",
            consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE
    )
    public ResponseEntity<?> getCallListExport(@RequestBody MultiValueMap<String, String> form,
                                               @PathVariable("type") String type,
                                               HttpServletRequest httpRequest) {
        User user = ContextManager.get().getUser();
        // The bundle follows the user's locale and is needed both for rendering and for the
        // Export_Empty text on an empty result.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        CallListReportRequest request;
        try {
            request = mapper.map(form);
            /*
             here we check if the favourite param exists
             if so, then we update request's params
             according to favourite report's parameters
             */
            request = exportReportService.defineFavouriteReportParameters(form, request, mapper, bundle);
            // Organization handling gets the raw form as well as the request that may have been
            // replaced by the favourite step. That favourite step must run first.
            reportHelperService.prepareRequestAndFilterOrganization(form, request, httpRequest);
        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return new ResponseEntity<>(err.toString(), HttpStatus.UNPROCESSABLE_ENTITY);
        }
        // The export-specific page id is forwarded with the form to getQueueableExportResponse.
        var pageId = miscService.getPageIdForExports(httpRequest);
        ReportResponse reportResponse = portGroupsDetailsCompanyService.getTrunkList(request, user);
        // The pie chart data is dropped before the row count is checked, so the check applies to
        // the stripped response.
        exportReportService.removePieChartForData(reportResponse);
        Map<Integer, Integer> cellFormats;
        ByteArrayOutputStream response;
        JSONObject err = new JSONObject();
        // An empty data list skips rendering entirely and returns 422 with the localized
        // Export_Empty text. One or more rows continue to the file response.
        if (reportResponse.getData().size() > 0) {
            try {
                // Formats come from the request, not the data, and are stored on the response
                // before it is rendered.
                cellFormats = this.portGroupsDetailsCompanyService.getExcelColumnFormat(request);
                reportResponse.setExcelFormat(cellFormats);
                response = exportReportService.getQueueableExportResponse(type, reportResponse, bundle, form, pageId, this.getClass());
            } catch (BadRequestException e) {
                err.put("message", e.getMessage());
                return new ResponseEntity<>(err.toString(), HttpStatus.UNPROCESSABLE_ENTITY);
            }
            // The report title and the type together determine the Content-Disposition value.
            String contentDisposition = exportReportService.getContentDisposition(reportResponse.getReportTitle(), type);
            return ResponseEntity.ok()
                    .header(HttpHeaders.CONTENT_DISPOSITION, contentDisposition)
                    .header(HttpHeaders.CONTENT_TYPE, exportReportService.getExcelContentType())
                    .body(response.toByteArray());
        } else {
            err.put("message", bundle.getString("Export_Empty"));
            return new ResponseEntity<>(err.toString(), HttpStatus.UNPROCESSABLE_ENTITY);
        }
    }

    public PortGroupsDetailsCompanyController(final CallListReportRequestMapper mapper, final OrgRequestEditorService reportHelperService, final IPortGroupsDetailsCompanyService portGroupsDetailsCompanyService, final IExportReportService exportReportService, final MiscService miscService) {
        this.mapper = mapper;
        this.reportHelperService = reportHelperService;
        this.portGroupsDetailsCompanyService = portGroupsDetailsCompanyService;
        this.exportReportService = exportReportService;
        this.miscService = miscService;
    }

}
