/*
 * Serves the site contact summary grid as JSON and as a downloadable export, with both built from
 * query parameters. Each handler maps the parameter map into a CallListReportNuxtRequest, narrows
 * it by organization through OrgRequestEditorService, and asks the site summary service for a
 * GridResponse for the caller's page id. Mapping and service errors return 422 with a JSON body
 * holding only a message, and the export path adds a 413 for payload-too-large. When the checks
 * pass, ExportDelegatorService turns the grid into bytes and supplies the file name and content
 * type headers.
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
import com.evberex.communicationsuite.services.interfaces.reports.grid.contact.summary.ISiteSummaryContactReportNuxtService;
import com.evberex.communicationsuite.services.reports.ExportDelegatorService;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mapper.CallListReportRequestNUXTMapper;

import java.io.ByteArrayOutputStream;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import lombok.AllArgsConstructor;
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
 * This controller is used for get call list (supports export)
 */

@RestController
@CrossOrigin
@RequestMapping(value = "/n/report/contact/summary", produces = "application/json")
@AllArgsConstructor
public class SiteSummaryContactReportNuxtController {

    /**
     * Filled through the Lombok all-args constructor, which Spring uses for injection.
     */
    private MiscService miscService;
    private CallListReportRequestNUXTMapper mapper;
    private OrgRequestEditorService orgRequestEditorService;
    private ExportDelegatorService exportDelegatorService;
    private ISiteSummaryContactReportNuxtService siteSummaryContactReportNuxtService;

    /**
     * GET /n/report/contact/summary/site returns one grid, and the request is built from the
     * query-string map params.
     */
    @RateLimiter
    @Secured
    @GetMapping(value = "/site")
    public ResponseEntity<?> getCallList(@RequestParam Map<String, String> params,
                                         HttpServletRequest httpRequest,
                                         @RequestBody(required = false) CallListReportNuxtRequest callListReportNuxtRequest) {

        CallListReportNuxtRequest request;
        GridResponse<ReportModel> gridResponse;
        try {
            // If mapping, filtering or the service throws BadRequestException or
            // UnprocessableEntityException, the handler answers 422 rather than letting the
            // exception escape.
            request = mapper.map(params);
            // Filtering edits the mapped request, so it must run after mapping and before the
            // service reads the request.
            orgRequestEditorService.filterRequest(request, httpRequest);
            // The page id is passed unchanged here, while the export handler strips its ".export"
            // suffix first.
            gridResponse = siteSummaryContactReportNuxtService.getSiteContacts(request, miscService.getPageId(httpRequest));
        } catch (BadRequestException | UnprocessableEntityException e) {
            // Both exception types produce the same body, {"message": text}, with status 422, and
            // other exceptions are not caught.
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
        return ResponseEntity.ok(gridResponse);
    }


    /**
     * Export variant: the path segment type chooses the output format and is also fed into the
     * request parameters.
     */
    @RateLimiter
    @Secured
    @GetMapping(value = "/site/export/{type}")
    public ResponseEntity<?> export(@PathVariable("type") String type,
                                               @RequestParam Map<String, String> params,
                                               HttpServletRequest httpRequest,
                                               @RequestBody(required = false) CallListReportNuxtRequest callListReportNuxtRequest) {
        CallListReportNuxtRequest request;
        GridResponse<ReportModel> gridResponse;

        // The locale string of the current user picks the messages bundle. A tag such as "de" uses
        // a messages_de bundle if one exists, and ResourceBundle falls back to the base bundle
        // otherwise.
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        // One error object serves both catch blocks below.
        JSONObject err = new JSONObject();
        try {
            // exportType is added before mapping so the mapper can carry the format into the
            // request.
            params.put("exportType", type);
            request = mapper.map(params);
            // Export uses prepareRequestAndFilterOrganization, while the grid handler uses
            // filterRequest.
            orgRequestEditorService.prepareRequestAndFilterOrganization(request, httpRequest);

            String pageId = miscService.getPageId(httpRequest);
            // Data is fetched under the grid page's id: everything from the last ".export" on is
            // cut, so "a.site.export" becomes "a.site". The page id must contain ".export",
            // because lastIndexOf would otherwise give -1, which substring rejects.
            gridResponse = siteSummaryContactReportNuxtService.getSiteContacts(request, pageId.substring(0,pageId.lastIndexOf(".export")));

            // Runs after the fetch so the check can see both the request and the fetched grid, and
            // any value it returns is not used.
            exportDelegatorService.isExportable(request, gridResponse, httpRequest);
        } catch (BadRequestException | UnprocessableEntityException e) {
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());

        }
        catch (PayloadTooLargeException e){
            // A payload-too-large exception maps to 413 with the same message body.
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.PAYLOAD_TOO_LARGE).body(err.toString());
        }

        // Export building sits outside the try, so exceptions from here on are not turned into
        // JSON errors.
        final ByteArrayOutputStream response = exportDelegatorService.getExportResponse(request, gridResponse, bundle, getClass());
        // The download file name is derived from the grid's meta name and the export type.
        String contentDisposition = exportDelegatorService.getContentDisposition(gridResponse.getMeta().getName(), type);

        // The body is the raw bytes of the export stream, with a Content-Type chosen for the
        // requested type.
        return ResponseEntity.ok().header("Content-Disposition", contentDisposition)
                .header("Content-Type", exportDelegatorService.getContentType(type))
                .body(response.toByteArray());
    }

}
