/*
 * Serves the site-level bill list report as JSON, or as a downloadable export, with both routes
 * driven by query parameters. Each endpoint maps the parameters into a BillListReportRequest and
 * lets OrgRequestEditorService narrow it by organisation using the servlet request. It then
 * applies the favourite-report filter and asks IBillSiteListReportService for the grid under a
 * page id. The export route also hands the grid to ExportDelegatorService, which checks that it
 * can be exported and supplies the file bytes, the filename header and the content type. Known
 * request failures become a JSON body {"message": ...} with a matching HTTP status.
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
import com.evberex.communicationsuite.services.interfaces.reports.grid.bill.list.IBillSiteListReportService;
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

@RestController
@CrossOrigin
@RequestMapping(value = "n/report/bill/list/site", produces = MediaType.APPLICATION_JSON_VALUE)

@AllArgsConstructor
public class BillSiteListReportController {

    private MiscService miscService;
    private BillListReportRequestMapper mapper;
    private ExportDelegatorService exportDelegatorService;
    private OrgRequestEditorService orgRequestEditorService;
    private IBillSiteListReportService billSiteListReportService;
    private BillReportsNestedReportFilterUtility billReportsNestedReportFilterUtility;


    @RateLimiter
    @Secured
    @GetMapping
    public ResponseEntity<?> getListDetail(@RequestParam Map<String, String> params, HttpServletRequest httpRequest, @RequestBody(required = false) BillListReportRequest billListReportRequest) {

        // The organisation filter and the favourite filter edit the mapped request in place, since
        // their results are not assigned. They must therefore run after mapper.map and before
        // getBillReport reads the request.
        try {
            BillListReportRequest request = mapper.map(params);
            orgRequestEditorService.filterRequest(request, httpRequest);
            billReportsNestedReportFilterUtility.filterReportByFavParam(request.getGsmReportsFavReportIds(), request);
            return ResponseEntity.ok(billSiteListReportService.getBillReport(request, miscService.getPageId(httpRequest)));
        } catch (BadRequestException | UnprocessableEntityException | InvalidParameterException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }

    }

    @RateLimiter
    @Secured
    @GetMapping("/export/{type}")
    public ResponseEntity<?> export(@PathVariable(value = "type") String type, @RequestParam Map<String, String> params, HttpServletRequest httpRequest, @RequestBody(required = false) BillListReportRequest billListReportRequest) {

        // The user's locale selects the messages bundle that is later handed to the export
        // builder.
        User user = ContextManager.get().getUser();

        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        // These are declared outside the try so the steps after it can use them; because every
        // catch returns, request and gridResponse are always assigned when control reaches the
        // export code.
        JSONObject err = new JSONObject();
        BillListReportRequest request;
        GridResponse<ReportModel> gridResponse;

        try {
            // Adding exportType before mapping lets the mapper see the format from the path; for
            // example, /export/xlsx adds exportType=xlsx alongside the query parameters.
            params.put("exportType", type);
            request = mapper.map(params);
            orgRequestEditorService.prepareRequestAndFilterOrganization(request, httpRequest);
            String pageId = miscService.getPageId(httpRequest);
            billReportsNestedReportFilterUtility.filterReportByFavParam(request.getGsmReportsFavReportIds(), request);
            // The page id is cut at its last ".export"; for example, "bill.site.export.xlsx"
            // becomes "bill.site", so the report is fetched under the id without the export
            // suffix.
            gridResponse = billSiteListReportService.getBillReport(request, pageId.substring(0, pageId.lastIndexOf(".export")));
            // The check runs after the grid is built because it receives both the request and the
            // result; a PayloadTooLargeException thrown anywhere in the try is answered with 413.
            exportDelegatorService.isExportable(request, gridResponse, httpRequest);
        } catch (BadRequestException | UnprocessableEntityException e) {
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        } catch (PayloadTooLargeException e) {
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.PAYLOAD_TOO_LARGE).body(err.toString());
        }

        // File building runs outside the try, so its failures are not turned into JSON errors; the
        // filename comes from the grid's meta name and the content type comes from the path type.
        ByteArrayOutputStream response = exportDelegatorService.getExportResponse(request, gridResponse, bundle, getClass());
        String contentDisposition = exportDelegatorService.getContentDisposition(gridResponse.getMeta().getName(), type);
        return ResponseEntity.ok().header("Content-Disposition", contentDisposition).header("Content-Type", exportDelegatorService.getContentType(type)).body(response.toByteArray());
    }
}
