/*
 * Serves the "department" variant of the trunk-group details report at the shared base path, as
 * grid JSON or as an export file. Form-encoded input is mapped into a CallListReportRequest and
 * adjusted by OrgRequestEditorService using the HTTP request. It is then run through
 * IPortGroupsDetailsDepartmentService for the user in ContextManager. The export path also applies
 * favourite parameters and removes pie chart data, then adds Excel column formats and lets
 * IExportReportService produce the bytes and headers. Bad input and empty results come back as
 * HTTP 422 with a JSON message.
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
import com.evberex.communicationsuite.services.interfaces.reports.grid.portGroups.details.IPortGroupsDetailsDepartmentService;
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
public class PortGroupsDetailsDepartmentController {

    private CallListReportRequestMapper mapper;
    private OrgRequestEditorService reportHelperService;
    private IPortGroupsDetailsDepartmentService portGroupsDetailsDepartmentService;
    private IExportReportService exportReportService;
    private MiscService miscService;

    /**
     * Grid endpoint for the department variant. It accepts only a form-encoded body and relies on
     * ContextManager.get() returning a context with a user.
     */
    @Secured
    @RateLimiter
    @PostMapping(
            value = "/department",
            consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE
    )
    public ResponseEntity<?> getTrunkList(@RequestBody MultiValueMap<String, String> form, HttpServletRequest httpRequest) {
        User user = ContextManager.get().getUser();

        CallListReportRequest request;
        try {
            request = mapper.map(form);
        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();
            err.put("messages", e.getMessage());
            return new ResponseEntity<>(err.toString(), HttpStatus.UNPROCESSABLE_ENTITY);
        }
        // Not guarded by the try above, so an exception from the filter or the query escapes the
        // handler unconverted.
        reportHelperService.filterRequest(request, httpRequest);
        return ResponseEntity.ok(this.portGroupsDetailsDepartmentService.getTrunkList(request, user));
    }

    /**
     * Export endpoint. {type} is passed to the renderer and the file-name helper, while the
     * Content-Type header is always the Excel type.
     */
    @RateLimiter
    @Secured
    @PostMapping(
            value = "department/export/{type}",
            consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE
    )
    public ResponseEntity<?> getCallListExport(@RequestBody MultiValueMap<String, String> form,
                                               @PathVariable("type") String type,
                                               HttpServletRequest httpRequest) {
        User user = ContextManager.get().getUser();
        // Localized bundle for rendering, for the favourite step and for the Export_Empty message.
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
            // Runs after the favourite step, so it sees the reassigned request. It also receives
            // the raw form.
            reportHelperService.prepareRequestAndFilterOrganization(form, request, httpRequest);
        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return new ResponseEntity<>(err.toString(), HttpStatus.UNPROCESSABLE_ENTITY);
        }
        // The export page id comes from getPageIdForExports and travels with the form to the
        // renderer.
        var pageId = miscService.getPageIdForExports(httpRequest);
        ReportResponse reportResponse = portGroupsDetailsDepartmentService.getTrunkList(request, user);
        // Pie chart data is removed from the response before the empty check and before rendering.
        exportReportService.removePieChartForData(reportResponse);
        Map<Integer, Integer> cellFormats;
        ByteArrayOutputStream response;
        JSONObject err = new JSONObject();
        // Zero data rows means no rendering: the handler answers 422 with the localized
        // Export_Empty text instead of sending a file.
        if (reportResponse.getData().size() > 0) {
            try {
                // Per-column formats are derived from the request and set on the response just
                // before it is rendered.
                cellFormats = this.portGroupsDetailsDepartmentService.getExcelColumnFormat(request);
                reportResponse.setExcelFormat(cellFormats);
                response = exportReportService.getQueueableExportResponse(type, reportResponse, bundle, form, pageId, this.getClass());
            } catch (BadRequestException e) {
                err.put("message", e.getMessage());
                return new ResponseEntity<>(err.toString(), HttpStatus.UNPROCESSABLE_ENTITY);
            }
            // Content-Disposition is built from the report title and the requested type.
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

    public PortGroupsDetailsDepartmentController(final CallListReportRequestMapper mapper, final OrgRequestEditorService reportHelperService, final IPortGroupsDetailsDepartmentService portGroupsDetailsDepartmentService, final IExportReportService exportReportService, final MiscService miscService) {
        this.mapper = mapper;
        this.reportHelperService = reportHelperService;
        this.portGroupsDetailsDepartmentService = portGroupsDetailsDepartmentService;
        this.exportReportService = exportReportService;
        this.miscService = miscService;
    }

}
