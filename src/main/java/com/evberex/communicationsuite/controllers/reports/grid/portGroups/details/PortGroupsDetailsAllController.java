/*
 * Answers the "all" variant of the trunk-group details report, as a grid and as an export file,
 * under a base path it shares with the company and department controllers. Form-encoded POST
 * bodies are mapped into a CallListReportRequest and adjusted by OrgRequestEditorService against
 * the HTTP request. They are then queried through IPortGroupsDetailsAllService, with the user
 * taken from ContextManager. The export path also applies favourite-report handling, removes pie
 * chart data, attaches per-column Excel formats and lets IExportReportService render the file and
 * headers. A result with no rows is answered with a localized 422 instead of a file.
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
import com.evberex.communicationsuite.services.interfaces.reports.grid.portGroups.details.IPortGroupsDetailsAllService;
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
public class PortGroupsDetailsAllController {

    private CallListReportRequestMapper mapper;
    private OrgRequestEditorService reportHelperService;
    private IPortGroupsDetailsAllService portGroupsDetailsAllService;
    private IExportReportService exportReportService;
    private MiscService miscService;

    @Secured
    @RateLimiter
    @PostMapping(
            value = "/all",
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
        // This call runs outside the try, so exceptions from the filter or the service query are
        // not turned into an error body here.
        reportHelperService.filterRequest(request, httpRequest);
        return ResponseEntity.ok(this.portGroupsDetailsAllService.getTrunkList(request, user));
    }

    /**
     * Export of the same data. {type} goes to the renderer and the file-name helper, but
     * Content-Type is always the value of getExcelContentType.
     */
    @RateLimiter
    @Secured
    @PostMapping(
            value = "all/export/{type}",
            consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE
    )
    public ResponseEntity<?> getCallListExport(@RequestBody MultiValueMap<String, String> form,
                                               @PathVariable("type") String type,
                                               HttpServletRequest httpRequest) {
        User user = ContextManager.get().getUser();
        // Bundle in the user's locale, used by the favourite lookup and the renderer, and as the
        // source of the Export_Empty text.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        CallListReportRequest request;
        try {
            request = mapper.map(form);
            // The request is replaced by whatever this returns, built from the form, the mapped
            // request, the mapper and the bundle. Every later step uses the returned object.
            request = exportReportService.defineFavouriteReportParameters(form, request, mapper, bundle);
            // This overload also takes the raw form, and its BadRequestException is caught by the
            // same 422 branch.
            reportHelperService.prepareRequestAndFilterOrganization(form, request, httpRequest);
        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return new ResponseEntity<>(err.toString(), HttpStatus.UNPROCESSABLE_ENTITY);
        }
        // The page id comes from the export-specific helper and is passed, with the raw form, to
        // the renderer.
        var pageId = miscService.getPageIdForExports(httpRequest);
        ReportResponse reportResponse = portGroupsDetailsAllService.getTrunkList(request, user);
        // Pie chart data is removed before the row check and before rendering.
        exportReportService.removePieChartForData(reportResponse);
        Map<Integer, Integer> cellFormats;
        ByteArrayOutputStream response;
        JSONObject err = new JSONObject();
        // Only a result with at least one data row is rendered. Zero rows return 422 with the
        // localized Export_Empty message, so this endpoint never sends an empty file.
        if (reportResponse.getData().size() > 0) {
            try {
                // Column formats, an Integer-to-Integer map, are set on the response before it is
                // handed to the renderer.
                cellFormats = this.portGroupsDetailsAllService.getExcelColumnFormat(request);
                reportResponse.setExcelFormat(cellFormats);
                response = exportReportService.getQueueableExportResponse(type, reportResponse, bundle, form, pageId, this.getClass());
            } catch (BadRequestException e) {
                err.put("message", e.getMessage());
                return new ResponseEntity<>(err.toString(), HttpStatus.UNPROCESSABLE_ENTITY);
            }
            // The download name is derived from the report title and the requested type.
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

    public PortGroupsDetailsAllController(final CallListReportRequestMapper mapper, final OrgRequestEditorService reportHelperService, final IPortGroupsDetailsAllService portGroupsDetailsAllService, final IExportReportService exportReportService, final MiscService miscService) {
        this.mapper = mapper;
        this.reportHelperService = reportHelperService;
        this.portGroupsDetailsAllService = portGroupsDetailsAllService;
        this.exportReportService = exportReportService;
        this.miscService = miscService;
    }
}
