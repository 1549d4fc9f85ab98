/*
 * Serves GET endpoints under /n/report/contact/details/company that take their filters as query
 * parameters: one returns grid data as JSON and the other streams an export file. Both map the
 * parameter map into a CallListReportNuxtRequest, filter it by organization using the HTTP
 * request, and fetch a grid response from the NUXT service under a page id. The export path also
 * checks exportability and builds the file bytes. It sets the Content-Disposition and Content-Type
 * headers from the report's meta name and the export type. BadRequestException and
 * UnprocessableEntityException become 422, and PayloadTooLargeException becomes 413, each with a
 * JSON "message" body.
 */
package com.evberex.communicationsuite.controllers.reports.grid.contact.detailed;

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
import com.evberex.communicationsuite.services.interfaces.reports.grid.contact.detailed.ICompanyDetailedContactReportNuxtService;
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
@RequestMapping(value = "/n/report/contact/details",
        produces = MediaType.APPLICATION_JSON_VALUE)
public class CompanyDetailedContactReportNuxtController {

    /**
     * Each collaborator is assigned once in the constructor and shared by both endpoints.
     */
    private MiscService miscService;
    private CallListReportRequestNUXTMapper mapper;
    private OrgRequestEditorService orgRequestEditorService;
    private ExportDelegatorService exportDelegatorService;
    private ICompanyDetailedContactReportNuxtService companyDetailedContactReportNuxtService;

    /**
     * The method returns contacts detailed call list NUXT.
     */
    @RateLimiter
    @Secured
    @GetMapping(value = "/company")
    public ResponseEntity<?> getCallList(
            @RequestParam Map<String, String> params, HttpServletRequest httpRequest,
            @RequestBody(required = false) CallListReportNuxtRequest callListReportNuxtRequest) {
        try {
            // Mapping, filtering and the service call all sit inside the try, so an error from any
            // of them of either caught type becomes a 422.
            CallListReportNuxtRequest request = mapper.map(params);
            orgRequestEditorService.filterRequest(request, httpRequest);
            // The page id is passed unchanged here, whereas the export endpoint strips its export
            // suffix first.
            return ResponseEntity.ok(companyDetailedContactReportNuxtService.getCompanyContacts(request, miscService.getPageId(httpRequest)));
        } catch (BadRequestException | UnprocessableEntityException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
    }

    /**
     * Method exports contacts detailed call list NUXT.
     *
     * @param type        Export format type.
     * @param httpRequest The HTTP request.
     *
     * @return Http response entity with object in application/file format,
     *         422 for an invalid request or 413 when the export is too large.
     */
    @RateLimiter
    @Secured
    @GetMapping(value = "/company/export/{type}")
    public ResponseEntity<?> export(@PathVariable("type") String type, @RequestParam Map<String, String> params, HttpServletRequest httpRequest,
                                    @RequestBody(required = false) CallListReportNuxtRequest callListReportNuxtRequest) {
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        CallListReportNuxtRequest request;
        GridResponse<ReportModel> gridResponse;
        JSONObject err = new JSONObject();
        try {
            // The path type is written into the query map before mapping so the mapped request
            // carries it; put replaces any exportType the client sent.
            params.put("exportType", type);
            request = mapper.map(params);
            // This two-argument form takes only the mapped request and the HTTP request.
            orgRequestEditorService.prepareRequestAndFilterOrganization(request, httpRequest);
            String pageId = miscService.getPageId(httpRequest);
            // The grid is fetched under the page id cut at its last ".export", so "a.b.export"
            // (match at index 3) becomes "a.b"; the page id must contain ".export", because
            // otherwise lastIndexOf returns -1 and substring throws
            // StringIndexOutOfBoundsException, which neither catch handles.
            gridResponse = companyDetailedContactReportNuxtService.getCompanyContacts(request, pageId.substring(0, pageId.lastIndexOf(".export")));
            // The return value is not used, so this check affects the outcome only through the
            // exceptions it throws, which the catches below map to 422 or 413.
            exportDelegatorService.isExportable(request, gridResponse, httpRequest);
        } catch (BadRequestException | UnprocessableEntityException e) {
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        } catch (PayloadTooLargeException e) {
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.PAYLOAD_TOO_LARGE).body(err.toString());
        }

        // The file is built outside the try, so exceptions from here or from the header calls
        // below are not turned into error bodies by this method.
        ByteArrayOutputStream response = exportDelegatorService.getExportResponse(request, gridResponse, bundle, getClass());
        // The download file name is derived from the grid's meta name together with the export
        // type.
        String contentDisposition = exportDelegatorService.getContentDisposition(gridResponse.getMeta().getName(), type);

        // The headers are set explicitly from the export type, so the response describes the
        // exported file rather than a JSON object.
        return ResponseEntity.ok()
                .header(HttpHeaders.CONTENT_DISPOSITION, contentDisposition)
                .header(HttpHeaders.CONTENT_TYPE, exportDelegatorService.getContentType(type))
                .body(response.toByteArray());
    }

    /**
     * @param miscService service with collection of miscellaneous methods.
     *
     * @param mapper The call list request mapper.
     *
     * @param orgRequestEditorService Organization request editor service.
     *
     * @param exportDelegatorService the export delegator.
     *
     * @param companyDetailedContactReportNuxtService Company detailed contact report service.
     */
    public CompanyDetailedContactReportNuxtController(
            final MiscService miscService,
            final CallListReportRequestNUXTMapper mapper,
            final OrgRequestEditorService orgRequestEditorService,
            final ExportDelegatorService exportDelegatorService,
            final ICompanyDetailedContactReportNuxtService companyDetailedContactReportNuxtService) {
        // Constructor injection fills the fields that both endpoints read.
        this.miscService = miscService;
        this.mapper = mapper;
        this.orgRequestEditorService = orgRequestEditorService;
        this.exportDelegatorService = exportDelegatorService;
        this.companyDetailedContactReportNuxtService = companyDetailedContactReportNuxtService;
    }
}
