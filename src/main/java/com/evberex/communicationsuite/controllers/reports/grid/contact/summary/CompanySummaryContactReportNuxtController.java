/*
 * Serves the company-level summary contact report from query parameters, as JSON grid data or as a
 * file of a requested type. Both endpoints map the parameter map into a CallListReportNuxtRequest,
 * pass it through OrgRequestEditorService, and call the company summary service with a page id
 * read from the HTTP request. For exports the page id loses its .export suffix before the query,
 * and ExportDelegatorService then checks the result, renders the bytes and builds the download
 * headers. Mapping and query errors return 422 and oversized exports return 413, each as a JSON
 * object with a message field.
 */
package com.evberex.communicationsuite.controllers.reports.grid.contact.summary;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.exceptions.PayloadTooLargeException;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.MiscService;
import com.evberex.communicationsuite.services.filters.OrgRequestEditorService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.contact.summary.ICompanySummaryContactReportNuxtService;
import com.evberex.communicationsuite.services.reports.ExportDelegatorService;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mapper.CallListReportRequestNUXTMapper;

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
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@CrossOrigin
@RequestMapping(value = "/n/report/contact/summary", produces = MediaType.APPLICATION_JSON_VALUE)
public class CompanySummaryContactReportNuxtController {
    /**
     * Supplies the page id that the report service receives on both endpoints.
     */
    private MiscService miscService;

    /**
     * Builds a CallListReportNuxtRequest from the flat map of query values.
     */
    private CallListReportRequestNUXTMapper mapper;

    private OrgRequestEditorService orgRequestEditorService;
    /**
     * Checks, renders and names exports; every step after the query in the export endpoint goes
     * through it.
     */
    private ExportDelegatorService exportDelegatorService;

    private ICompanySummaryContactReportNuxtService companySummaryContactReportNuxtService;

    /**
     * Returns the company summary grid as JSON; the try covers mapping, filtering and the query,
     * so an exception of either caught type from any of them becomes 422.
     */
    @RateLimiter
    @Secured
    @GetMapping("/company")
    public ResponseEntity<?> getCallList(@RequestParam Map<String, String> params, HttpServletRequest httpRequest,
                                         @RequestBody(required = false) CallListReportNuxtRequest callListReportNuxtRequest) {
        try {
            // Each query key carries a single string, so repeated keys reach the mapper with only
            // one value.
            CallListReportNuxtRequest request = mapper.map(params);
            // Edits the mapped request for this HTTP request before the service sees it.
            orgRequestEditorService.filterRequest(request, httpRequest);
            // The page id is passed as read here, whereas the export endpoint trims its .export
            // part first.
            return ResponseEntity.ok(companySummaryContactReportNuxtService.getCompanyContacts(request, miscService.getPageId(httpRequest)));
        } catch (BadRequestException | UnprocessableEntityException e) {
            // Builds a JSON string such as {"message":"..."} as the 422 body.
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
    }

    /**
     * Streams the company summary as a file; the try block holds every step that can be refused,
     * so rendering starts only after mapping, filtering, the query and the export check have all
     * passed.
     */
    @RateLimiter
    @Secured
    @GetMapping("/company/export/{type}")
    public ResponseEntity<?> export(@PathVariable("type") String type, @RequestParam Map<String, String> params, HttpServletRequest httpRequest,
                                    @RequestBody(required = false) CallListReportNuxtRequest callListReportNuxtRequest) {
        // The user comes from ContextManager, and its locale string chooses the messages bundle;
        // missing locale variants fall back to the base bundle.
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        CallListReportNuxtRequest request;
        GridResponse<ReportModel> gridResponse;
        // Declared before the try so both catch blocks fill the same object.
        JSONObject err = new JSONObject();
        try {
            // The export type must enter the map before mapper.map runs, otherwise the mapped
            // request would not carry exportType.
            params.put("exportType", type);
            request = mapper.map(params);
            // The export path calls prepareRequestAndFilterOrganization, not the filterRequest
            // used by the grid endpoint.
            orgRequestEditorService.prepareRequestAndFilterOrganization(request, httpRequest);
            String pageId = miscService.getPageId(httpRequest);
            // Takes the id up to its last .export, e.g. x.company.export gives x.company; with no
            // .export present, lastIndexOf yields -1 and substring throws
            // StringIndexOutOfBoundsException, which escapes this method.
            gridResponse = companySummaryContactReportNuxtService.getCompanyContacts(request, pageId.substring(0, pageId.lastIndexOf(".export")));
            // Judged against the actual query result; its return value is not read, so only an
            // exception from it stops the export.
            exportDelegatorService.isExportable(request, gridResponse, httpRequest);
        } catch (BadRequestException | UnprocessableEntityException e) {
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        } catch (PayloadTooLargeException e) {
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.PAYLOAD_TOO_LARGE).body(err.toString());
        }

        // No catch covers rendering, so a runtime exception here propagates; getClass() passes
        // this controller's class to the delegator.
        ByteArrayOutputStream response = exportDelegatorService.getExportResponse(request, gridResponse, bundle, getClass());
        // The download name is built from the grid's meta name and the export type, and
        // getContentType maps the same type to the Content-Type header.
        String contentDisposition = exportDelegatorService.getContentDisposition(gridResponse.getMeta().getName(), type);
        return ResponseEntity.ok()
                .header(HttpHeaders.CONTENT_DISPOSITION, contentDisposition)
                .header(HttpHeaders.CONTENT_TYPE, exportDelegatorService.getContentType(type))
                .body(response.toByteArray());
    }

    /**
     * Spring injects all five collaborators through this single constructor.
     */
    public CompanySummaryContactReportNuxtController(final MiscService miscService,
                                                     final CallListReportRequestNUXTMapper mapper,
                                                     final OrgRequestEditorService orgRequestEditorService,
                                                     final ExportDelegatorService exportDelegatorService,
                                                     final ICompanySummaryContactReportNuxtService companySummaryContactReportNuxtService) {
        this.miscService = miscService;

        this.mapper = mapper;

        this.orgRequestEditorService = orgRequestEditorService;
        this.exportDelegatorService = exportDelegatorService;

        this.companySummaryContactReportNuxtService = companySummaryContactReportNuxtService;
    }
}
