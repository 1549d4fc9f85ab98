/*
 * Serves a company-grouped job order report, either as JSON or as a downloadable export. Both
 * endpoints build a JobOrderReportRequest from the query parameters through the mapper and let the
 * org request editor service adjust it against the HTTP request. They then ask the summary service
 * for the grouped grid, passing a page id and a flag that is false for the JSON view and true for
 * exports. The export path also runs the exportability check, renders bytes with a message bundle
 * chosen by the user's locale, and sets download headers. Service exceptions become 422 or 413
 * responses whose JSON body carries the exception message.
 */
package com.evberex.communicationsuite.controllers.joborders;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.exceptions.PayloadTooLargeException;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.reports.requests.JobOrderReportRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.MiscService;
import com.evberex.communicationsuite.services.filters.OrgRequestEditorService;
import com.evberex.communicationsuite.services.joborders.SummaryCompanyJobOrderService;
import com.evberex.communicationsuite.services.reports.ExportDelegatorService;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mapper.JobOrderReportRequestMapper;

import java.io.ByteArrayOutputStream;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * This controller is used for Reports Page -> Company Job Order Summary
 *
 */

@RestController
@RequestMapping(value = "n/report/job-orders/list/company")
@CrossOrigin
public class SummaryCompanyJobOrderController {

    private MiscService miscService;

    private JobOrderReportRequestMapper mapper;

    private ExportDelegatorService exportDelegatorService;

    private SummaryCompanyJobOrderService jobOrderService;

    private OrgRequestEditorService orgRequestEditorService;

    /**
     * The JSON view is built only from the query parameters; its page id comes from
     * getPageIdForExports rather than from the trimmed page id that the export endpoint uses.
     */
    @RateLimiter
    @Secured
    @GetMapping(produces="application/json", consumes="application/json")
    public ResponseEntity<?> getJobOrdersGroupByCompany(@RequestParam Map<String, String> params, HttpServletRequest httpRequest, @RequestBody(required = false) JobOrderReportRequest jobOrderReportRequest) {

        try {

            JobOrderReportRequest request = mapper.map(params);
            // This runs before the service call, so the service only receives the request after
            // the editor service has handled it for this HTTP request.
            orgRequestEditorService.filterRequest(request, httpRequest);

            return ResponseEntity.ok(jobOrderService.getJobOrdersGroupByCompany(request, miscService.getPageIdForExports(httpRequest), false));
        } catch (BadRequestException | UnprocessableEntityException e) {
            // Both BadRequestException and UnprocessableEntityException end here and answer 422,
            // not 400, with a body such as {"message":"..."}.
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
    }

    @RateLimiter
    @Secured
    @GetMapping(value = "/export/{type}")
    public ResponseEntity<?> export(@PathVariable("type") String type, @RequestParam Map<String, String> params, HttpServletRequest httpRequest, @RequestBody(required = false) JobOrderReportRequest jobOrderReportRequest) {

        // The user comes from the request context, and its locale string selects the "messages"
        // bundle that is handed to the export renderer.
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        JSONObject err = new JSONObject();

        try {

            // This writes into the same parameter map the mapper reads, so the mapped request
            // carries the export type taken from the path.
            params.put("exportType", type);

            JobOrderReportRequest request = mapper.map(params);
            // Exports use prepareRequestAndFilterOrganization, whereas the JSON endpoint uses
            // filterRequest.
            orgRequestEditorService.prepareRequestAndFilterOrganization(request, httpRequest);

            String pageId = miscService.getPageId(httpRequest);

            // The page id is cut before its last ".export", so "reports.company.export" becomes
            // "reports.company". If the id lacks ".export", lastIndexOf gives -1 and substring
            // throws, which none of the catches below handle.
            GridResponse<ReportModel> gridResponse = jobOrderService.getJobOrdersGroupByCompany(request, pageId.substring(0, pageId.lastIndexOf(".export")), true);

            // This check runs before anything is rendered, so any exception it throws and the
            // catches handle ends the export before bytes are built.
            exportDelegatorService.isExportable(request, gridResponse, httpRequest);
            ByteArrayOutputStream response = exportDelegatorService.getExportResponse(request, gridResponse, bundle, this.getClass());

            // The download file name is derived from the grid's meta name together with the
            // requested type.
            String contentDisposition = exportDelegatorService.getContentDisposition(gridResponse.getMeta().getName(), type);

            return ResponseEntity.ok()
                    .header("Content-Disposition", contentDisposition)
                    .header("Content-Type", exportDelegatorService.getContentType(type))
                    .body(response.toByteArray());
        } catch (BadRequestException | UnprocessableEntityException e) {
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        } catch (PayloadTooLargeException e) {
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.PAYLOAD_TOO_LARGE).body(err.toString());
        }
    }

    /**
     * All collaborators arrive through the constructor, and the fields are set only here.
     */
    public SummaryCompanyJobOrderController(final MiscService miscService, final JobOrderReportRequestMapper mapper, final ExportDelegatorService exportDelegatorService, final SummaryCompanyJobOrderService jobOrderService, final OrgRequestEditorService orgRequestEditorService) {
        this.miscService = miscService;
        this.mapper = mapper;
        this.exportDelegatorService = exportDelegatorService;
        this.jobOrderService = jobOrderService;
        this.orgRequestEditorService = orgRequestEditorService;
    }
}
