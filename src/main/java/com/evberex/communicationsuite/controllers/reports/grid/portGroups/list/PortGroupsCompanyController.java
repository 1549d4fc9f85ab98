/*
 * Exposes the "company" trunk-group list report as JSON and as a downloadable export, both at POST
 * endpoints that take URL-encoded forms. Each request is mapped from the form, narrowed by the
 * organisation filter service and answered by the company port-groups service. The export endpoint
 * also merges favourite-report parameters and loads messages for the user's locale. It then passes
 * the report, column formats and page id to the export service, which builds the bytes. Any
 * BadRequestException on either path is answered with status 422 and a JSON body holding its
 * message.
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
import com.evberex.communicationsuite.services.interfaces.reports.grid.portGroups.list.IPortGroupsCompanyService;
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
 * Mapped under the same base path as the other three trunk-group list controllers, so the
 * sub-paths company and company/export/{type} must stay unique among them.
 */
@RestController
@CrossOrigin
@RequestMapping(value = "report/grid/trunk-group/list", produces = MediaType.APPLICATION_JSON_VALUE)
public class PortGroupsCompanyController {

    private CallListReportRequestMapper mapper;
    private OrgRequestEditorService reportHelperService;
    /**
     * The one report source for both endpoints: it gives rows for the list and the export, and
     * column formats for the export.
     */
    private IPortGroupsCompanyService portGroupsCompanyService;
    private IExportReportService exportReportService;
    private MiscService miscService;

    /**
     * Returns 200 with the service's ReportResponse for POST .../list/company; unlike the export,
     * it makes no row-count check.
     */
    @Secured
    @RateLimiter
    @PostMapping(value = "/company", consumes = "application/x-www-form-urlencoded")
    public ResponseEntity<?> getTrunkList(@RequestBody MultiValueMap<String, String> form,
                                          HttpServletRequest httpRequest) {

        User user = ContextManager.get().getUser();
        CallListReportRequest request;
        try {
            request = this.mapper.map(form);
        } catch (BadRequestException ex) {
            JSONObject err = new JSONObject();
            err.put("messages", ex.getMessage());
            // The mapper's error text is sent under "messages" here, while the export endpoint
            // uses "message".
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }

        // Runs after mapping and before the query, so whatever it does to the request is what the
        // service then reads.
        this.reportHelperService.filterRequest(request, httpRequest);

        return ResponseEntity.ok(portGroupsCompanyService.getTrunkList(request, user));
    }

    @RateLimiter
    @Secured
    @PostMapping(value = "company/export/{type}", consumes = "application/x-www-form-urlencoded")
    public ResponseEntity<?> getCallListExport(@RequestBody MultiValueMap<String, String> form,
                                               @PathVariable("type") String type, HttpServletRequest httpRequest) {
        User user = ContextManager.get().getUser();
        // Messages for the 422 bodies and for the export are looked up in the "messages" bundle
        // for the user's locale string.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        CallListReportRequest request;
        try {
            request = mapper.map(form);
            // Reassigned because the favourite-parameter step may return a new request built with
            // the mapper and bundle it is given.
            request = this.exportReportService.defineFavouriteReportParameters(form, request, mapper, bundle);
            this.reportHelperService.prepareRequestAndFilterOrganization(form, request, httpRequest);
        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }

        String pageId = this.miscService.getPageIdForExports(httpRequest);

        ReportResponse reportResponse = portGroupsCompanyService.getTrunkList(request, user);
        // Applied to the full response before the emptiness check and before the column formats
        // are attached.
        exportReportService.removePieChartForData(reportResponse);

        JSONObject err = new JSONObject();
        // Only a report with at least one row is exported; an empty one gets the localised
        // "Export_Empty" text with status 422.
        if (reportResponse.getData().size() > 0) {

            ByteArrayOutputStream response;
            try {
                // The formats are derived from the request rather than the rows, and are stored on
                // the response so the export service receives them with it.
                Map<Integer,Integer> cellFormats = portGroupsCompanyService.getExcelColumnFormat(request);
                reportResponse.setExcelFormat(cellFormats);
                response = this.exportReportService.getQueueableExportResponse(type, reportResponse, bundle, form, pageId, this.getClass());
            } catch (BadRequestException e) {
                err.put("message", e.getMessage());
                return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
            }

            //Send Response
            String contentDisposition = this.exportReportService.getContentDisposition(reportResponse.getReportTitle(), type);
            // Sends 200 with a Content-Disposition built from the report title and type, and the
            // whole export stream as a byte array.
            return ResponseEntity.ok()
                    .header(HttpHeaders.CONTENT_DISPOSITION, contentDisposition)
                    .header(HttpHeaders.CONTENT_TYPE, this.exportReportService.getExcelContentType())
                    .body(response.toByteArray());
        }
        // The key has to exist in the resolved bundle, or ResourceBundle.getString throws
        // MissingResourceException instead of returning 422.
        err.put("message", bundle.getString("Export_Empty"));
        return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
    }

    /**
     * The only constructor, through which Spring supplies all five collaborators.
     */
    public PortGroupsCompanyController(final CallListReportRequestMapper mapper, final OrgRequestEditorService reportHelperService, final IPortGroupsCompanyService portGroupsCompanyService, final IExportReportService exportReportService, final MiscService miscService) {
        this.mapper = mapper;
        this.reportHelperService = reportHelperService;
        this.portGroupsCompanyService = portGroupsCompanyService;
        this.exportReportService = exportReportService;
        this.miscService = miscService;
    }
}
