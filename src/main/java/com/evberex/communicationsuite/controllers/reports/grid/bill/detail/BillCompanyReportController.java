/*
 * Serves a company-level bill detail report over HTTP, both as a JSON grid and as a downloadable
 * export. Both endpoints first map the query parameters into a BillListReportRequest. They then
 * pass that request to the organization editor service and to the favourite-report filter, and
 * finally give it with a page id to the company report service. The export path also writes the
 * export type into the parameters, checks the grid result with the export delegator, and asks that
 * delegator for the file bytes, the file name header and the content type. Validation failures
 * become a JSON body with a single message field instead of an exception.
 */
package com.evberex.communicationsuite.controllers.reports.grid.bill.detail;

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
import com.evberex.communicationsuite.services.interfaces.reports.grid.bill.detail.IBillCompanyReportService;
import com.evberex.communicationsuite.services.reports.ExportDelegatorService;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mapper.BillListReportRequestMapper;
import com.evberex.communicationsuite.utilities.reports.BillReportsNestedReportFilterUtility;

import java.io.ByteArrayOutputStream;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@CrossOrigin
@RequestMapping(value = "n/report/bill/details/company", produces = "application/json")
public class BillCompanyReportController {

    /**
     * Derives the page id from the incoming HTTP request; that id is passed to the report service.
     */
    private MiscService miscService;
    /**
     * Builds the BillListReportRequest from the flat query-parameter map; both handlers work only
     * on the object it returns.
     */
    private BillListReportRequestMapper mapper;
    private ExportDelegatorService exportDelegatorService;
    /**
     * Applies organization filtering to the mapped request; the list handler and the export
     * handler call different methods on it.
     */
    private OrgRequestEditorService orgRequestEditorService;

    private IBillCompanyReportService billCompanyReportService;

    private BillReportsNestedReportFilterUtility billReportsNestedReportFilterUtility;

    /**
     * A BadRequestException or UnprocessableEntityException from any step becomes status 422 with
     * a body such as {"message":"..."}, while any other exception propagates unchanged.
     */
    @RateLimiter @Secured
    @GetMapping
    public ResponseEntity<?> getListDetail(@RequestParam Map<String, String> params,
                                           HttpServletRequest httpRequest,
                                           @RequestBody(required = false) BillListReportRequest billListReportRequest){
        try {
            BillListReportRequest request = this.mapper.map(params);
            // Receives the mapped request, so it must run after the mapper and before the report
            // service is queried.
            orgRequestEditorService.filterRequest(request, httpRequest);
            // The favourite report ids are read from the request itself and passed back in
            // together with that same request.
            billReportsNestedReportFilterUtility.filterReportByFavParam(request.getGsmReportsFavReportIds(), request);
            // Passes the page id as returned, unlike the export handler, which cuts off the
            // ".export" part first.
            return ResponseEntity.ok(this.billCompanyReportService.getBillCompanyReport(request, miscService.getPageId(httpRequest)));
        }catch(BadRequestException | UnprocessableEntityException e){
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
    }

    @RateLimiter @Secured
    @GetMapping(value = "/export/{type}")
    public ResponseEntity<?> export(@PathVariable("type") String type, @RequestParam Map<String, String> params,
                                    HttpServletRequest httpRequest,
                                    @RequestBody(required = false) BillListReportRequest billListReportRequest) {
        // The user and locale are read before the try, so any failure here is outside the 422/413
        // handling below.
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        JSONObject err = new JSONObject();
        // Declared outside the try so they can be used after it; every catch clause returns, so
        // both are definitely assigned at that point.
        BillListReportRequest request;
        GridResponse<ReportModel> gridResponse;
        try {
            // Adds the path type to the parameter map under exportType before mapping, so the
            // mapper sees it like any other query parameter.
            params.put("exportType", type);
            request = this.mapper.map(params);
            // Calls prepareRequestAndFilterOrganization here, where the list handler calls
            // filterRequest.
            orgRequestEditorService.prepareRequestAndFilterOrganization(request, httpRequest);
            String pageId = this.miscService.getPageId(httpRequest);
            billReportsNestedReportFilterUtility.filterReportByFavParam(request.getGsmReportsFavReportIds(), request);
            // Keeps the page id up to its last ".export", so "a.b.export" becomes "a.b". If there
            // is no ".export", lastIndexOf gives -1 and substring throws
            // StringIndexOutOfBoundsException, which no catch clause here handles.
            gridResponse  = this.billCompanyReportService.getBillCompanyReport(request, pageId.substring(0, pageId.lastIndexOf(".export")));
            // Only exceptions from this call affect the flow; a PayloadTooLargeException becomes
            // status 413.
            exportDelegatorService.isExportable(request, gridResponse, httpRequest);
        } catch (BadRequestException | UnprocessableEntityException e) {
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        } catch (PayloadTooLargeException e) {
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.PAYLOAD_TOO_LARGE).body(err.toString());
        }

        // Reached only after every check above has passed; the user's resource bundle and this
        // controller's class are handed to the export builder.
        ByteArrayOutputStream response = exportDelegatorService.getExportResponse(request, gridResponse, bundle, this.getClass());
        // The download name is built from the grid metadata name and the requested type.
        String contentDisposition = exportDelegatorService.getContentDisposition(gridResponse.getMeta().getName(), type);
        return ResponseEntity.ok()
                .header(HttpHeaders.CONTENT_DISPOSITION, contentDisposition)
                .header(HttpHeaders.CONTENT_TYPE, exportDelegatorService.getContentType(type))
                .body(response.toByteArray());
    }

    /**
     * Constructor injection stores the six collaborators as given, without null checks.
     */
    public BillCompanyReportController(final MiscService miscService, final BillListReportRequestMapper mapper,
                                       final ExportDelegatorService exportDelegatorService,
                                       final OrgRequestEditorService orgRequestEditorService,
                                       final IBillCompanyReportService billCompanyReportService,
                                       final BillReportsNestedReportFilterUtility billReportsNestedReportFilterUtility) {
        this.miscService = miscService;
        this.mapper = mapper;
        this.exportDelegatorService = exportDelegatorService;
        this.orgRequestEditorService = orgRequestEditorService;

        this.billCompanyReportService = billCompanyReportService;
        this.billReportsNestedReportFilterUtility = billReportsNestedReportFilterUtility;
    }


}
