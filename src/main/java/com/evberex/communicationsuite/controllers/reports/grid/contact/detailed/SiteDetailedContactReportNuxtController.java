/*
 * Serves the site-level detailed contact report from query parameters, either as JSON grid data or
 * as a downloadable file. Both endpoints map the parameter map into a CallListReportNuxtRequest,
 * pass it through OrgRequestEditorService, and query the site report service with a page id read
 * from the HTTP request. The export endpoint runs the same query and then hands the result to
 * ExportDelegatorService, which checks it, renders it to bytes and supplies the file headers.
 * Mapping and query failures come back as a JSON object with a single message field.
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
import com.evberex.communicationsuite.services.interfaces.reports.grid.contact.detailed.ISiteDetailedContactReportNuxtService;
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
@RequestMapping(value = "/n/report/contact/details", produces = MediaType.APPLICATION_JSON_VALUE)
public class SiteDetailedContactReportNuxtController {
    /**
     * All collaborators are set once by the constructor and never reassigned; miscService supplies
     * the page id taken from the HTTP request.
     */
    private MiscService miscService;

    /**
     * Turns the flat query-parameter map into a CallListReportNuxtRequest.
     */
    private CallListReportRequestNUXTMapper mapper;

    private OrgRequestEditorService orgRequestEditorService;
    /**
     * Judges whether a result may be exported, renders it, and produces the Content-Disposition
     * and Content-Type values for an export type.
     */
    private ExportDelegatorService exportDelegatorService;

    private ISiteDetailedContactReportNuxtService siteDetailedContactReportNuxtService;

    /**
     * Returns one grid of site contacts as JSON; a BadRequestException or
     * UnprocessableEntityException raised while mapping, filtering or querying becomes a 422
     * response.
     */
    @RateLimiter
    @Secured
    @GetMapping("/site")
    public ResponseEntity<?> getCallList(@RequestParam Map<String, String> params, HttpServletRequest httpRequest,
                                         @RequestBody(required = false) CallListReportNuxtRequest callListReportNuxtRequest) {
        try {
            // Query values arrive as one string per key, so a key repeated in the URL reaches the
            // mapper with only one value.
            CallListReportNuxtRequest request = mapper.map(params);
            // Runs after mapping and before the query, so the service receives the request as
            // edited for this HTTP request.
            orgRequestEditorService.filterRequest(request, httpRequest);
            // The page id is passed as read; the export endpoint passes the same kind of id with
            // its trailing .export part removed.
            return ResponseEntity.ok(siteDetailedContactReportNuxtService.getSiteContacts(request, miscService.getPageId(httpRequest)));
        } catch (BadRequestException | UnprocessableEntityException e) {
            // The error body is a JSON string such as {"message":"..."} built with org.json.
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
    }

    /**
     * Sends the site contact report as a file of the requested type; mapping and query errors give
     * 422, and PayloadTooLargeException gives 413.
     */
    @RateLimiter
    @Secured
    @GetMapping("/site/export/{type}")
    public ResponseEntity<?> export(@PathVariable("type") String type, @RequestParam Map<String, String> params, HttpServletRequest httpRequest,
                                    @RequestBody(required = false) CallListReportNuxtRequest callListReportNuxtRequest) {
        // new Locale(user.getLocale()) selects the messages bundle; ResourceBundle falls back to
        // the base bundle when no locale-specific one exists.
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        CallListReportNuxtRequest request;
        GridResponse<ReportModel> gridResponse;
        // Created before the try so that both catch blocks fill the same error object.
        JSONObject err = new JSONObject();
        try {
            // The path variable is copied into the query map before mapping, so the mapper sees
            // exportType like any other parameter; adding it after map would leave the request
            // without it.
            params.put("exportType", type);
            request = mapper.map(params);
            // The export path uses prepareRequestAndFilterOrganization rather than the
            // filterRequest call used by the grid endpoint.
            orgRequestEditorService.prepareRequestAndFilterOrganization(request, httpRequest);
            String pageId = miscService.getPageId(httpRequest);
            // Cuts the id at its last .export, e.g. a.site.export becomes a.site; an id without
            // .export makes lastIndexOf return -1, and substring then throws
            // StringIndexOutOfBoundsException, which no catch here handles.
            gridResponse = siteDetailedContactReportNuxtService.getSiteContacts(request, pageId.substring(0, pageId.lastIndexOf(".export")));
            // Runs after the query so it sees the real result; nothing here reads its return
            // value, so only an exception it raises stops the export.
            exportDelegatorService.isExportable(request, gridResponse, httpRequest);
        } catch (BadRequestException | UnprocessableEntityException e) {
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        } catch (PayloadTooLargeException e) {
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.PAYLOAD_TOO_LARGE).body(err.toString());
        }

        // Outside the try, so any runtime exception from rendering propagates out of the method;
        // getClass() gives the delegator this controller's class.
        ByteArrayOutputStream response = exportDelegatorService.getExportResponse(request, gridResponse, bundle, getClass());
        // The download name comes from the grid's meta name together with the export type, and the
        // same type picks the Content-Type header below.
        String contentDisposition = exportDelegatorService.getContentDisposition(gridResponse.getMeta().getName(), type);
        return ResponseEntity.ok()
                .header(HttpHeaders.CONTENT_DISPOSITION, contentDisposition)
                .header(HttpHeaders.CONTENT_TYPE, exportDelegatorService.getContentType(type))
                .body(response.toByteArray());
    }

    /**
     * Spring injects all five collaborators through this single constructor.
     */
    public SiteDetailedContactReportNuxtController(final MiscService miscService,
                                                   final CallListReportRequestNUXTMapper mapper,
                                                   final OrgRequestEditorService orgRequestEditorService,
                                                   final ExportDelegatorService exportDelegatorService,
                                                   final ISiteDetailedContactReportNuxtService siteDetailedContactReportNuxtService) {
        this.miscService = miscService;

        this.mapper = mapper;

        this.orgRequestEditorService = orgRequestEditorService;
        this.exportDelegatorService = exportDelegatorService;

        this.siteDetailedContactReportNuxtService = siteDetailedContactReportNuxtService;
    }
}
