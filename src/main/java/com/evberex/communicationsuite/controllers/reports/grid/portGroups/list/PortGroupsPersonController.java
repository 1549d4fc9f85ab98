/*
 * Serves the per-person list of the trunk-group grid report through two form-encoded POST
 * endpoints: one answers with JSON rows, the other with a rendered file. Both read the user from
 * ContextManager, map the form into a CallListReportRequest and let OrgRequestEditorService apply
 * organization filtering. They then ask IPortGroupsPersonService for the rows, and the export path
 * hands those rows to IExportReportService for bytes and headers. Rejected input and empty exports
 * get 422 with a JSON body.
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
import com.evberex.communicationsuite.services.interfaces.reports.grid.portGroups.list.IPortGroupsPersonService;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mapper.CallListReportRequestMapper;

import java.io.ByteArrayOutputStream;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import static org.springframework.http.MediaType.APPLICATION_FORM_URLENCODED_VALUE;
import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;

@RestController
@CrossOrigin
@RequestMapping(value = "report/grid/trunk-group/list", produces = APPLICATION_JSON_VALUE)
public class PortGroupsPersonController {

    /**
     * All five collaborators are set only by the constructor and never reassigned afterwards, so
     * one instance serves every request.
     */
    private CallListReportRequestMapper mapper;

    private OrgRequestEditorService reportHelperService;

    private IPortGroupsPersonService portGroupsPersonService;

    private IExportReportService exportReportService;

    private MiscService miscService;

    /**
     * Returns the person rows as JSON with status 200. A form that the mapper rejects gets 422,
     * with its message under the key "messages".
     */
    @Secured
    @RateLimiter
    @PostMapping(value = "/person", consumes = APPLICATION_FORM_URLENCODED_VALUE)
    public ResponseEntity<?> getTrunkList(@RequestBody MultiValueMap<String, String> form, HttpServletRequest httpRequest) {
        User user = ContextManager.get().getUser();

        CallListReportRequest request;
        try {
            request = this.mapper.map(form);
        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();
            err.put("messages", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }

        // The mapped request is changed in place here, so the service below receives the filtered
        // request rather than the raw form values.
        this.reportHelperService.filterRequest(request, httpRequest);

        return ResponseEntity.ok(this.portGroupsPersonService.getTrunkList(request, user));
    }

    /**
     * Renders the report in the format named by the {type} path segment. The steps run in a fixed
     * order: map, apply favourite-report parameters, filter by organization, load rows, drop
     * pie-chart data, attach column formats, render. Any BadRequestException on the way ends in
     * 422 with {"message": text}.
     */
    @RateLimiter
    @Secured
    @PostMapping(value = "person/export/{type}", consumes = APPLICATION_FORM_URLENCODED_VALUE)
    public ResponseEntity<?> getCallListExport(@RequestBody MultiValueMap<String, String> form,
                                               @PathVariable(value = "type") String type, HttpServletRequest httpRequest) {
        User user = ContextManager.get().getUser();
        // The bundle follows the user's locale string: "de", for example, loads messages_de if
        // present and otherwise falls back along the usual ResourceBundle chain. It localizes both
        // the export and the empty-export message.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        CallListReportRequest request;
        try {
            request = this.mapper.map(form);
            // The returned request replaces the mapped one, so the organization filter on the next
            // line acts on the favourite-adjusted request.
            request = this.exportReportService.defineFavouriteReportParameters(form, request, this.mapper, bundle);
            this.reportHelperService.prepareRequestAndFilterOrganization(form, request, httpRequest);
        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }

        String pageId = this.miscService.getPageIdForExports(httpRequest);
        ReportResponse reportResponse = this.portGroupsPersonService.getTrunkList(request, user);

        // Pie-chart data is stripped before the row check and rendering, so the renderer does not
        // receive it.
        this.exportReportService.removePieChartForData(reportResponse);

        JSONObject err = new JSONObject();
        // A result with zero rows skips rendering and falls through to the localized Export_Empty
        // message with 422.
        if (reportResponse.getData().size() > 0) {
            ByteArrayOutputStream response;
            try {
                // Column formats are computed from the same request and stored on the response
                // before it goes to the renderer. The renderer also gets the form, the page id and
                // this controller's class.
                Map<Integer, Integer> cellFormats = this.portGroupsPersonService.getExcelColumnFormat(request);

                reportResponse.setExcelFormat(cellFormats);
                response = this.exportReportService.getQueueableExportResponse(type, reportResponse, bundle, form, pageId, this.getClass());

            } catch (BadRequestException e) {
                err.put("message", e.getMessage());
                return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
            }
            // The file name comes from the report title and export type. The Content-Type header
            // is the export service's Excel content type.
            String contentDisposition = this.exportReportService.getContentDisposition(reportResponse.getReportTitle(), type);
            return ResponseEntity.ok()
                    .header("Content-Disposition", contentDisposition)
                    .header("Content-Type", this.exportReportService.getExcelContentType())
                    .body(response.toByteArray());
        }
        err.put("message", bundle.getString("Export_Empty"));
        return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
    }

    public PortGroupsPersonController(final CallListReportRequestMapper mapper, final OrgRequestEditorService reportHelperService,
                                      final IPortGroupsPersonService portGroupsPersonService, final IExportReportService exportReportService, final MiscService miscService) {
        this.mapper = mapper;
        this.reportHelperService = reportHelperService;
        this.portGroupsPersonService = portGroupsPersonService;
        this.exportReportService = exportReportService;
        this.miscService = miscService;
    }

}
