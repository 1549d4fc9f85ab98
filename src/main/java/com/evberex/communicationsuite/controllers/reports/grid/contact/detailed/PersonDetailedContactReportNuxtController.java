/*
 * Serves the person detailed contact report over GET as a JSON grid or a downloadable file. Query
 * parameters are mapped into a CallListReportNuxtRequest and filtered by organisation, then the
 * person report service is queried with a page id taken from the HTTP request. The export endpoint
 * also checks exportability, renders the grid through the export delegator and sets the file name
 * and content type from the export type. Mapping and validation exceptions return 422 with a JSON
 * message, and an oversized export returns 413.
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
import com.evberex.communicationsuite.services.interfaces.reports.grid.contact.detailed.IPersonDetailedContactReportNuxtService;
import com.evberex.communicationsuite.services.reports.ExportDelegatorService;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mapper.CallListReportRequestNUXTMapper;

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

import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;

/**
 * Uses the same base path as the department Nuxt controller; only the /person and /department
 * sub-paths differ.
 */
@RestController
@CrossOrigin
@RequestMapping(value = "/n/report/contact/details",
        produces = APPLICATION_JSON_VALUE)
public class PersonDetailedContactReportNuxtController {
    /**
     * Collaborators are injected once through the constructor and never reassigned.
     */
    private MiscService miscService;
    private CallListReportRequestNUXTMapper mapper;
    private OrgRequestEditorService orgRequestEditorService;
    private ExportDelegatorService exportDelegatorService;

    private IPersonDetailedContactReportNuxtService personDetailedContactReportNuxtService;

    /**
     * Returns the person grid as the 200 body; the export endpoint calls the same service method.
     */
    @RateLimiter
    @Secured
    @GetMapping(value = "/person")
    public ResponseEntity<?> getCallList(
            @RequestParam Map<String, String> params,
            HttpServletRequest httpRequest,
            @RequestBody(required = false) CallListReportNuxtRequest callListReportNuxtRequest
    ){
        CallListReportNuxtRequest request;
        try {
            // Everything from mapping through the service call sits inside the try, so either
            // exception type from any of these steps becomes 422.
            request = mapper.map(params);

            // The result of filterRequest is not used, so its effect has to land on this request
            // object.
            orgRequestEditorService.filterRequest(request, httpRequest);

            // The page id is passed as is; the export endpoint trims its ".export" suffix so that
            // both endpoints query with the same key.
            return ResponseEntity.ok(personDetailedContactReportNuxtService.getPersonContacts(request, miscService.getPageId(httpRequest)));
        } catch (BadRequestException | UnprocessableEntityException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
    }

    @RateLimiter
    @Secured
    @GetMapping(value = "/person/export/{type}")
    public ResponseEntity<?> export(
            @PathVariable("type") String type,
            @RequestParam Map<String, String> params,
            HttpServletRequest httpRequest,
            @RequestBody(required = false) CallListReportNuxtRequest callListReportNuxtRequest
    ){

        User user = ContextManager.get().getUser();
        // The bundle follows the current user's locale, so the export's labels and messages are
        // localized per user.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        CallListReportNuxtRequest request;
        GridResponse<ReportModel> gridResponse;

        // Both catch blocks fill in and return this one error object.
        JSONObject err = new JSONObject();

        try {
            // Adds the path's export type to the bound query map so that the mapper picks it up
            // along with the other parameters.
            params.put("exportType", type);
            request = mapper.map(params);

            // Export uses the fuller prepareRequestAndFilterOrganization step instead of
            // filterRequest.
            orgRequestEditorService.prepareRequestAndFilterOrganization(request, httpRequest);

            final String pageId = miscService.getPageId(httpRequest);

            // Trims the page id at its last ".export", so "x.y.export" becomes "x.y". Without that
            // substring, lastIndexOf gives -1 and substring throws
            // StringIndexOutOfBoundsException, which is not caught here.
            gridResponse = personDetailedContactReportNuxtService.getPersonContacts(request, pageId.substring(0, pageId.lastIndexOf(".export")));

            // The outcome is signalled only by exceptions: PayloadTooLargeException leads to 413,
            // and the other two lead to 422.
            exportDelegatorService.isExportable(request, gridResponse, httpRequest);
        } catch (BadRequestException | UnprocessableEntityException e) {
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        } catch (PayloadTooLargeException e) {
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.PAYLOAD_TOO_LARGE).body(err.toString());
        }

        // Outside the try block, so rendering failures propagate; request and gridResponse are
        // always assigned, because every catch block returns.
        ByteArrayOutputStream response = exportDelegatorService.getExportResponse(request, gridResponse, bundle, this.getClass());
        // The file name comes from the grid's meta name together with the export type.
        String contentDisposition = exportDelegatorService.getContentDisposition(gridResponse.getMeta().getName(), type);

        // Sets Content-Type from the export type, so the response is not labelled with the class's
        // JSON media type.
        return ResponseEntity.ok()
                .header("Content-Disposition", contentDisposition)
                .header("Content-Type", exportDelegatorService.getContentType(type))
                .body(response.toByteArray());
    }

    /**
     * Spring supplies the five collaborators through this constructor.
     */
    public PersonDetailedContactReportNuxtController(final MiscService miscService, final CallListReportRequestNUXTMapper mapper,
                                                         final OrgRequestEditorService orgRequestEditorService, final ExportDelegatorService exportDelegatorService,
                                                         final IPersonDetailedContactReportNuxtService personDetailedContactReportNuxtService) {
        super();
        this.miscService = miscService;
        this.mapper = mapper;
        this.orgRequestEditorService = orgRequestEditorService;
        this.exportDelegatorService = exportDelegatorService;
        this.personDetailedContactReportNuxtService = personDetailedContactReportNuxtService;
    }
}
