/*
 * Serves the department detailed contact report over GET, both as a JSON grid and as a
 * downloadable file. Both endpoints turn the query parameters into a CallListReportNuxtRequest
 * with the mapper and let the organisation request editor adjust it against the HTTP request. They
 * then fetch rows from the department report service, keyed by the page id that MiscService reads
 * from the request. The export endpoint also checks that the result may be exported, renders it
 * through the export delegator and adds download headers. Mapping and validation exceptions become
 * 422 responses with a JSON message, and an oversized export becomes 413.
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
import com.evberex.communicationsuite.services.interfaces.reports.grid.contact.detailed.IDepartmentDetailedContactReportNuxtService;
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
 * Uses the same base path as the person Nuxt controller; the /department and /person sub-paths are
 * what separate the two.
 */
@RestController
@CrossOrigin
@RequestMapping(value = "/n/report/contact/details",
        produces = APPLICATION_JSON_VALUE)
public class DepartmentDetailedContactReportNuxtController {
    /**
     * Each collaborator is set once by the constructor, and no method reassigns it.
     */
    private MiscService miscService;
    private CallListReportRequestNUXTMapper mapper;
    private OrgRequestEditorService orgRequestEditorService;
    private ExportDelegatorService exportDelegatorService;

    private IDepartmentDetailedContactReportNuxtService departmentDetailedContactReportNuxtService;

    /**
     * Returns the service's grid as the 200 body; the same service call also feeds the export
     * endpoint below.
     */
    @RateLimiter
    @Secured
    @GetMapping(value = "/department")
    public ResponseEntity<?> getCallList(
            @RequestParam Map<String, String> params,
            HttpServletRequest httpRequest,
            @RequestBody(required = false) CallListReportNuxtRequest callListReportNuxtRequest
    ){
        CallListReportNuxtRequest request;
        try {
            // Any BadRequestException or UnprocessableEntityException thrown between here and the
            // service call is turned into a 422 by the catch below.
            request = mapper.map(params);

            // The return value is ignored, so whatever the filter changes must be changed on this
            // request object itself.
            orgRequestEditorService.filterRequest(request, httpRequest);

            // The page id is passed as read here; the export endpoint trims a suffix from it first
            // so that both endpoints query with the same key.
            return ResponseEntity.ok(departmentDetailedContactReportNuxtService.getDepartmentContacts(request, miscService.getPageId(httpRequest)));
        } catch (BadRequestException | UnprocessableEntityException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
    }

    @RateLimiter
    @Secured
    @GetMapping(value = "/department/export/{type}")
    public ResponseEntity<?> export(
            @PathVariable("type") String type,
            @RequestParam Map<String, String> params,
            HttpServletRequest httpRequest,
            @RequestBody(required = false) CallListReportNuxtRequest callListReportNuxtRequest
    ){

        User user = ContextManager.get().getUser();
        // Export labels come from the "messages" bundle in the current user's locale, so the
        // file's wording follows the user rather than the server.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        CallListReportNuxtRequest request;
        GridResponse<ReportModel> gridResponse;

        // A single error object serves both catch blocks; each sets its message and returns at
        // once.
        JSONObject err = new JSONObject();

        try {
            // The export type is written into the bound parameter map before mapping, so the
            // mapper reads it like any other query parameter.
            params.put("exportType", type);
            request = mapper.map(params);

            // Export uses prepareRequestAndFilterOrganization instead of the plain filterRequest
            // used by the grid endpoint.
            orgRequestEditorService.prepareRequestAndFilterOrganization(request, httpRequest);

            final String pageId = miscService.getPageId(httpRequest);

            // Cuts the page id at its last ".export", so "a.b.export" becomes "a.b" and matches
            // the grid endpoint's key. If ".export" is absent, lastIndexOf returns -1 and
            // substring throws StringIndexOutOfBoundsException, which neither catch block handles.
            gridResponse = departmentDetailedContactReportNuxtService.getDepartmentContacts(request, pageId.substring(0, pageId.lastIndexOf(".export")));

            // Acts only by throwing: a PayloadTooLargeException becomes 413 and the other two
            // exception types become 422.
            exportDelegatorService.isExportable(request, gridResponse, httpRequest);
        } catch (BadRequestException | UnprocessableEntityException e) {
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        } catch (PayloadTooLargeException e) {
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.PAYLOAD_TOO_LARGE).body(err.toString());
        }

        // Runs after the try block, so rendering errors are not turned into JSON error bodies;
        // request and gridResponse are always assigned here because both catch blocks return.
        ByteArrayOutputStream response = exportDelegatorService.getExportResponse(request, gridResponse, bundle, this.getClass());
        // The download file name is built from the grid's meta name and the requested type.
        String contentDisposition = exportDelegatorService.getContentDisposition(gridResponse.getMeta().getName(), type);

        // The Content-Type header is chosen from the export type, so the file's bytes are not
        // labelled with the class-level JSON type.
        return ResponseEntity.ok()
                .header("Content-Disposition", contentDisposition)
                .header("Content-Type", exportDelegatorService.getContentType(type))
                .body(response.toByteArray());
    }

    /**
     * Receives all five collaborators, which is how Spring can build the controller through a
     * single constructor.
     */
    public DepartmentDetailedContactReportNuxtController(final MiscService miscService, final CallListReportRequestNUXTMapper mapper,
                                                         final OrgRequestEditorService orgRequestEditorService, final ExportDelegatorService exportDelegatorService,
                                                         final IDepartmentDetailedContactReportNuxtService departmentDetailedContactReportNuxtService) {
        super();
        this.miscService = miscService;
        this.mapper = mapper;
        this.orgRequestEditorService = orgRequestEditorService;
        this.exportDelegatorService = exportDelegatorService;
        this.departmentDetailedContactReportNuxtService = departmentDetailedContactReportNuxtService;
    }
}
