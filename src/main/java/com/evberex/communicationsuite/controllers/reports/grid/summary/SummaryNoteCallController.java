/*
 * Serves call notes as a JSON grid and as a downloadable export for the user held by
 * ContextManager. Both endpoints map query parameters into a CallListReportNuxtRequest, let
 * OrgRequestEditorService adjust it using the HTTP request, and fetch data from the note call
 * service under a page id from MiscService. The export then lets ExportDelegatorService check the
 * result, render bytes and supply file headers. Errors carry only the exception message, as a Map
 * on the grid endpoint and as a JSON string on the export endpoint.
 */
package com.evberex.communicationsuite.controllers.reports.grid.summary;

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
import com.evberex.communicationsuite.services.interfaces.reports.grid.summary.ISummaryNoteCallService;
import com.evberex.communicationsuite.services.reports.ExportDelegatorService;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mapper.CallListReportRequestNUXTMapper;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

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
@RequestMapping(value = "n/report/call/list/notes", produces = MediaType.APPLICATION_JSON_VALUE)
public class SummaryNoteCallController {

    private MiscService miscService;

    private CallListReportRequestNUXTMapper mapper;

    /**
     * Despite its name, this holds the OrgRequestEditorService that adjusts each mapped request
     * using the HTTP request.
     */
    private OrgRequestEditorService reportHelperService;

    private ExportDelegatorService exportDelegatorService;

    private ISummaryNoteCallService noteCallService;

    /**
     * The constructor takes all five collaborators, and each is stored once for both endpoints.
     */
    public SummaryNoteCallController(
            final MiscService miscService,
            final CallListReportRequestNUXTMapper mapper,
            final OrgRequestEditorService reportHelperService,
            final ExportDelegatorService exportDelegatorService,
            final ISummaryNoteCallService noteCallService) {
        this.miscService = miscService;
        this.mapper = mapper;
        this.reportHelperService = reportHelperService;
        this.exportDelegatorService = exportDelegatorService;
        this.noteCallService = noteCallService;
    }

    /**
     * The optional request body is bound, but the request is built only from the query parameter
     * map.
     */
    @RateLimiter
    @Secured
    @GetMapping(value = "", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<?> getCallNotesList(@RequestParam Map<String, String> form,
                                              HttpServletRequest httpRequest,
                                              @RequestBody(required = false) CallListReportNuxtRequest callListReportNuxtRequest) {
        User user = ContextManager.get().getUser();
        CallListReportNuxtRequest request = null;
        try {
            request = mapper.map(form);
            reportHelperService.filterRequest(request, httpRequest);
            // The note service takes the page id before its boolean flag, an order unlike the
            // department and person services; false marks the grid call.
            return ResponseEntity.ok(noteCallService.getNoteCalls(request, user, miscService.getPageId(httpRequest), false));
        } catch (UnprocessableEntityException e) {
            // The error is returned as a Map, which Spring serializes to JSON, with 422 for
            // unprocessable input and 400 for a bad request below.
            Map<String, String> error = new HashMap<>();
            error.put("message",e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(error);
        } catch (BadRequestException e) {
            Map<String, String> error = new HashMap<>();
            error.put("message",e.getMessage());
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(error);
        }
    }

    /**
     * The type path segment is used three times: as the mapper's exportType, in the file name and
     * in the Content-Type header.
     */
    @RateLimiter
    @Secured
    @GetMapping(value = "/export/{type}")
    public ResponseEntity<?> export (@PathVariable("type") String type,
                                     @RequestParam Map<String, String> params,
                                     HttpServletRequest httpRequest,
                                     @RequestBody(required = false) CallListReportNuxtRequest callListReportNuxtRequest) {
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        JSONObject err = new JSONObject();
        CallListReportNuxtRequest request;
        GridResponse<ReportModel> gridResponse;
        try {
            // exportType is added to the parameter map before mapping so the mapper builds an
            // export request, and it replaces any exportType the client sent.
            params.put("exportType", type);
            request = mapper.map(params);
            // The export uses the preparing variant of organization filtering instead of
            // filterRequest.
            reportHelperService.prepareRequestAndFilterOrganization(request, httpRequest);

            String pageId = miscService.getPageId(httpRequest);

            // The page id is cut at its last ".export", so "notes.export" becomes "notes" and a
            // page id without ".export" is not accepted here. The trailing true marks this as an
            // export fetch.
            gridResponse = noteCallService.getNoteCalls(request, user, pageId.substring(0, pageId.lastIndexOf(".export")), true);
            // The result of this check is ignored; only its exceptions, caught below, stop the
            // export.
            exportDelegatorService.isExportable(request, gridResponse, httpRequest);
        } catch (BadRequestException e) {
            // The export status mapping is 400 for bad requests, 422 for unprocessable ones and
            // 413 when the data is too large.
            err.put("message",e.getMessage());
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(err.toString());
        } catch (UnprocessableEntityException e) {
            err.put("message",e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        } catch (PayloadTooLargeException e) {
            err.put("message",e.getMessage());
            return ResponseEntity.status(HttpStatus.PAYLOAD_TOO_LARGE).body(err.toString());
        }

        // Rendering and the header lookups run after the try block, so their exceptions are not
        // turned into message responses.
        ByteArrayOutputStream response = exportDelegatorService.getExportResponse(request, gridResponse, bundle, getClass());
        String contentDisposition = exportDelegatorService.getContentDisposition(gridResponse.getMeta().getName(), type);
        return ResponseEntity.ok()
                .header("Content-Disposition", contentDisposition)
                .header("Content-Type", exportDelegatorService.getContentType(type))
                .body(response.toByteArray());
    }
}
