/*
 * Answers the "department" trunk-group list report at two POST endpoints: a plain JSON listing and
 * a file export of the same data. Both start by mapping the URL-encoded form into a
 * CallListReportRequest, then let the organisation filter service adjust it before the department
 * port-groups service runs the query. The export adds favourite-report parameters, a
 * locale-specific message bundle, a page id and column formats, and the export service turns these
 * into the file bytes. A failed mapping, filter or export step, or a report with no rows, ends in
 * a 422 reply carrying a JSON message.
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
import com.evberex.communicationsuite.services.interfaces.reports.grid.portGroups.list.IPortGroupsDepartmentService;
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
 * Lives under the same base path as the all, company and direction controllers, which is why each
 * one maps a distinct sub-path.
 */
@RestController
@CrossOrigin
@RequestMapping(value = "report/grid/trunk-group/list", produces = MediaType.APPLICATION_JSON_VALUE)
public class PortGroupsDepartmentController {

    private CallListReportRequestMapper mapper;
    private OrgRequestEditorService reportHelperService;
    /**
     * Used for both endpoints, so list and export rows come from the same getTrunkList query for a
     * given request.
     */
    private IPortGroupsDepartmentService portGroupsDepartmentService;
    private IExportReportService exportReportService;
    private MiscService miscService;

    /**
     * POST .../list/department replies with status 200 and the ReportResponse as JSON, whatever
     * number of rows it holds.
     */
    @Secured
    @RateLimiter
    @PostMapping(value = "/department", consumes = "application/x-www-form-urlencoded")
    public ResponseEntity<?> getTrunkList(@RequestBody MultiValueMap<String, String> form,
                                          HttpServletRequest httpRequest) {

        User user = ContextManager.get().getUser();
        CallListReportRequest request;
        try {
            // If the form cannot be mapped, the BadRequestException stops the call with 422 and
            // puts its text under "messages".
            request = this.mapper.map(form);
        } catch (BadRequestException ex) {
            JSONObject err = new JSONObject();
            err.put("messages", ex.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }

        // The filter is applied to the request in place, since nothing it returns is kept, and
        // this must happen before the query.
        this.reportHelperService.filterRequest(request, httpRequest);

        return ResponseEntity.ok(portGroupsDepartmentService.getTrunkList(request, user));
    }

    @RateLimiter
    @Secured
    @PostMapping(value = "department/export/{type}", consumes = "application/x-www-form-urlencoded")
    public ResponseEntity<?> getCallListExport(@RequestBody MultiValueMap<String, String> form,
                                               @PathVariable("type") String type, HttpServletRequest httpRequest) {
        User user = ContextManager.get().getUser();
        // The user's locale string is taken as the language code; when no bundle matches,
        // ResourceBundle falls back to a broader one.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        CallListReportRequest request;
        try {
            request = mapper.map(form);
            // The returned request replaces the mapped one, because favourite-report parameters
            // may yield a new object.
            request = this.exportReportService.defineFavouriteReportParameters(form, request, mapper, bundle);
            // Failures here, in the mapper or in the favourite step all reach the handler below
            // and give 422 with the text under "message".
            this.reportHelperService.prepareRequestAndFilterOrganization(form, request, httpRequest);
        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }

        // The page id is read from the HTTP request and only passed on to the export call.
        String pageId = this.miscService.getPageIdForExports(httpRequest);

        ReportResponse reportResponse = portGroupsDepartmentService.getTrunkList(request, user);
        exportReportService.removePieChartForData(reportResponse);

        JSONObject err = new JSONObject();
        // Checked after the pie-chart removal, so a report whose data list is empty produces no
        // file, only the "Export_Empty" 422 reply.
        if (reportResponse.getData().size() > 0) {

            ByteArrayOutputStream response;
            try {
                Map<Integer,Integer> cellFormats = portGroupsDepartmentService.getExcelColumnFormat(request);
                reportResponse.setExcelFormat(cellFormats);
                // Besides the report and its formats, the export service gets the type, bundle,
                // original form, page id and this class; its BadRequestException becomes 422.
                response = this.exportReportService.getQueueableExportResponse(type, reportResponse, bundle, form, pageId, this.getClass());
            } catch (BadRequestException e) {
                err.put("message", e.getMessage());
                return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
            }

            //Send Response
            String contentDisposition = this.exportReportService.getContentDisposition(reportResponse.getReportTitle(), type);
            // On success the reply is 200 with the filename header from the title and type, and
            // the body is the complete byte array of the stream.
            return ResponseEntity.ok()
                    .header(HttpHeaders.CONTENT_DISPOSITION, contentDisposition)
                    .header(HttpHeaders.CONTENT_TYPE, this.exportReportService.getExcelContentType())
                    .body(response.toByteArray());
        }
        // The "Export_Empty" key must be present in the resolved messages bundle, or getString
        // throws MissingResourceException.
        err.put("message", bundle.getString("Export_Empty"));
        return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
    }

    /**
     * Spring wires the five dependencies through this single constructor.
     */
    public PortGroupsDepartmentController(final CallListReportRequestMapper mapper, final OrgRequestEditorService reportHelperService, final IPortGroupsDepartmentService portGroupsDepartmentService, final IExportReportService exportReportService, final MiscService miscService) {
        this.mapper = mapper;
        this.reportHelperService = reportHelperService;
        this.portGroupsDepartmentService = portGroupsDepartmentService;
        this.exportReportService = exportReportService;
        this.miscService = miscService;
    }
}
