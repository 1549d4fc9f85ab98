/*
 * Exposes the person-level bill list report both as a JSON grid and as an export download. Each
 * handler maps the query string to a BillListReportRequest, applies the organization filter and
 * then the favourite-report filter to it, and calls IBillPersonListReportService.getBillReport
 * with a page id. The export path adds an exportability check before ExportDelegatorService turns
 * the grid into bytes and supplies the download headers. Known validation errors are answered as
 * JSON with a status code rather than thrown.
 */
package com.evberex.communicationsuite.controllers.reports.grid.bill.list;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.exceptions.PayloadTooLargeException;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.MiscService;
import com.evberex.communicationsuite.services.filters.OrgRequestEditorService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.bill.list.IBillPersonListReportService;
import com.evberex.communicationsuite.services.reports.ExportDelegatorService;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mapper.BillListReportRequestMapper;
import com.evberex.communicationsuite.utilities.reports.BillReportsNestedReportFilterUtility;

import java.io.ByteArrayOutputStream;
import java.security.InvalidParameterException;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import lombok.AllArgsConstructor;
import org.json.JSONObject;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Lombok's generated constructor takes every field in declaration order, and Spring injects
 * through it.
 */
@RestController
@CrossOrigin
@RequestMapping(value = "n/report/bill/list/person", produces = MediaType.APPLICATION_JSON_VALUE)
@AllArgsConstructor
public class BillPersonListReportController {

    private MiscService miscService;
    private BillListReportRequestMapper mapper;
    private ExportDelegatorService exportDelegatorService;
    private OrgRequestEditorService orgRequestEditorService;
    private IBillPersonListReportService billPersonListReportService;
    private BillReportsNestedReportFilterUtility billReportsNestedReportFilterUtility;

    @RateLimiter
    @Secured
    @GetMapping
    public ResponseEntity<?> getListDetail(@RequestParam Map<String, String> params, HttpServletRequest httpRequest,
                                           @RequestBody(required = false) BillListReportRequest billListReportRequest) {
        try {
            // The mapper gets all query parameters; the page id is read from the servlet request
            // separately.
            BillListReportRequest request = mapper.map(params);
            // The filter edits the request object in place, so it must precede the favourite
            // filter and the service call.
            orgRequestEditorService.filterRequest(request, httpRequest);
            // Passes the filter the favourite-report ids along with the request that holds them.
            billReportsNestedReportFilterUtility.filterReportByFavParam(request.getGsmReportsFavReportIds(), request);
            return ResponseEntity.ok(billPersonListReportService.getBillReport(request, miscService.getPageId(httpRequest)));
        } catch (final BadRequestException | UnprocessableEntityException | InvalidParameterException e) {
            // The error is a one-key JSON object, returned as its string form.
            final JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
    }

    /**
     * The type path value decides the rendering, the file name and the Content-Type. The steps
     * inside the try have mapped error responses; the rendering after it does not.
     */
    @RateLimiter
    @Secured
    @GetMapping(value = "/export/{type}")
    public ResponseEntity<?> export(@PathVariable("type") String type, @RequestParam Map<String, String> params,
                                    HttpServletRequest httpRequest,
                                    @RequestBody(required = false) BillListReportRequest billListReportRequest) {
        // Requires a user in ContextManager; the user's locale chooses the "messages" bundle for
        // the exported text.
        final User user = ContextManager.get().getUser();
        final ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        BillListReportRequest request;
        GridResponse<ReportModel> gridResponse;
        JSONObject err = new JSONObject();
        try {
            // Adds the export type to the parameter map before mapping, so the request carries it
            // like any other parameter.
            params.put("exportType", type);
            request = mapper.map(params);
            // The export path prepares and filters the organization instead of calling
            // filterRequest.
            orgRequestEditorService.prepareRequestAndFilterOrganization(request, httpRequest);
            String pageId = miscService.getPageId(httpRequest);
            billReportsNestedReportFilterUtility.filterReportByFavParam(request.getGsmReportsFavReportIds(), request);
            // The page id is trimmed at its last ".export", so "p.list.export" becomes "p.list".
            // If ".export" is missing, substring(0, -1) throws StringIndexOutOfBoundsException,
            // which is not caught here.
            gridResponse = billPersonListReportService.getBillReport(request, pageId.substring(0, pageId.lastIndexOf(".export")));
            // A PayloadTooLargeException from this check is answered with 413 below.
            exportDelegatorService.isExportable(request, gridResponse, httpRequest);
        } catch (BadRequestException | UnprocessableEntityException e) {
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        } catch (PayloadTooLargeException e) {
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.PAYLOAD_TOO_LARGE).body(err.toString());
        }
        // Both locals are set by now because each catch branch returns; the renderer also receives
        // this controller's class.
        ByteArrayOutputStream response = exportDelegatorService.getExportResponse(request, gridResponse, bundle, getClass());
        final String contentDisposition = exportDelegatorService.getContentDisposition(gridResponse.getMeta().getName(), type);
        // Sends the raw export bytes with explicit Content-Disposition and Content-Type headers.
        return ResponseEntity
                .ok()
                .header(HttpHeaders.CONTENT_DISPOSITION, contentDisposition)
                .header(HttpHeaders.CONTENT_TYPE, exportDelegatorService.getContentType(type))
                .body(response.toByteArray());
    }

}
