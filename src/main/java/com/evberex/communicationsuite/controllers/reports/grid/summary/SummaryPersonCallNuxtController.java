/*
 * Serves a per-person call summary as a JSON grid and as a downloadable export for the user from
 * ContextManager. Both endpoints map query parameters into a CallListReportNuxtRequest and let
 * OrgRequestEditorService adjust it using the HTTP request. They then call the person service with
 * two flags and a page id from MiscService. The export additionally passes the result to
 * ExportDelegatorService to check it, render bytes and build the file headers. Failures return a
 * JSON string holding only the exception message.
 */
package com.evberex.communicationsuite.controllers.reports.grid.summary;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.exceptions.PayloadTooLargeException;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.entities.reports.grid.summary.SummaryPersonCallEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.MiscService;
import com.evberex.communicationsuite.services.filters.OrgRequestEditorService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.summary.ISummaryPersonCallNuxtService;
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
@RequestMapping(value = "n/report/call/list/person", produces = MediaType.APPLICATION_JSON_VALUE)
public class SummaryPersonCallNuxtController {

    /**
     * The fields are assigned once by the constructor at the end of the class and used by both
     * endpoints.
     */
    private MiscService miscService;

    private CallListReportRequestNUXTMapper mapper;

    private OrgRequestEditorService orgRequestEditorService;

    private ISummaryPersonCallNuxtService summaryPersonCallNuxtService;

    private ExportDelegatorService exportDelegatorService;

    /**
     * The grid result is returned unchanged, with both flags false and the page id exactly as
     * MiscService reports it.
     */
    @RateLimiter
    @Secured
    @GetMapping(value = "")
    public ResponseEntity<?> getCallList (@RequestParam Map<String, String> form,
                                          HttpServletRequest httpRequest,
                                          @RequestParam(required = false) SummaryPersonCallEntity entity) {
        User user = ContextManager.get().getUser();
        CallListReportNuxtRequest request = null;
        try {
            request = mapper.map(form);
            orgRequestEditorService.filterRequest(request, httpRequest);
            return ResponseEntity.ok(summaryPersonCallNuxtService
                    .getPersonCalls(request, user, false, false, miscService.getPageId(httpRequest)));
        } catch (BadRequestException | UnprocessableEntityException e) {
            // BadRequestException and UnprocessableEntityException both become 422 here, while the
            // export endpoint separates them into 400 and 422.
            JSONObject err = new JSONObject();
            err.put("message",e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
    }

    /**
     * The type path segment feeds the mapper as exportType and also selects the file name and the
     * Content-Type header.
     */
    @RateLimiter
    @Secured
    @GetMapping(value = "/export/{type}")
    public ResponseEntity<?> export (@PathVariable("type") String type,
                                     @RequestParam Map<String, String> params,
                                     HttpServletRequest httpRequest,
                                     @RequestBody(required = false) CallListReportNuxtRequest callListReportNuxtRequest) {
        User user = ContextManager.get().getUser();
        // Export texts come from the messages bundle for the user's locale string.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        JSONObject err = new JSONObject();
        CallListReportNuxtRequest request;
        GridResponse<ReportModel> gridResponse;
        try {
            // Writing exportType into the bound map before mapping lets the mapper see it, and it
            // overrides any exportType sent as a query parameter.
            params.put("exportType", type);
            request = mapper.map(params);
            // The export uses prepareRequestAndFilterOrganization, not the filterRequest used by
            // the grid.
            orgRequestEditorService.prepareRequestAndFilterOrganization(request, httpRequest);

            String pageId = miscService.getPageId(httpRequest);

            // The page id is truncated at its last ".export" so the service sees the grid's page
            // id; for example, "calls.person.export" becomes "calls.person". The second flag is
            // true for this export fetch.
            gridResponse = summaryPersonCallNuxtService.getPersonCalls(request, user, false, true, pageId.substring(0, pageId.lastIndexOf(".export")));
            // The return value is not used, so only an exception from this check can abort the
            // export.
            exportDelegatorService.isExportable(request, gridResponse, httpRequest);
        } catch (BadRequestException e) {
            // Status follows the exception type: 400 for bad requests, 422 for unprocessable ones
            // and 413 for oversized exports.
            err.put("message",e.getMessage());
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(err.toString());
        } catch (UnprocessableEntityException e) {
            err.put("message",e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        } catch (PayloadTooLargeException e) {
            err.put("message",e.getMessage());
            return ResponseEntity.status(HttpStatus.PAYLOAD_TOO_LARGE).body(err.toString());
        }

        // Rendering happens after the try block, so its exceptions propagate instead of producing
        // a message body.
        ByteArrayOutputStream response = exportDelegatorService.getExportResponse(request, gridResponse, bundle, getClass());
        // The file name comes from the grid meta name and the export type.
        String contentDisposition = exportDelegatorService.getContentDisposition(gridResponse.getMeta().getName(), type);
        return ResponseEntity.ok()
                .header("Content-Disposition", contentDisposition)
                .header("Content-Type", exportDelegatorService.getContentType(type))
                .body(response.toByteArray());
    }

    /**
     * This is the single constructor, through which Spring injects all five collaborators.
     */
    public SummaryPersonCallNuxtController(final MiscService miscService,
                                           final CallListReportRequestNUXTMapper mapper,
                                           final OrgRequestEditorService orgRequestEditorService,
                                           final ISummaryPersonCallNuxtService summaryPersonCallNuxtService,
                                           final ExportDelegatorService exportDelegatorService) {
        this.miscService = miscService;
        this.mapper = mapper;
        this.orgRequestEditorService = orgRequestEditorService;
        this.summaryPersonCallNuxtService = summaryPersonCallNuxtService;
        this.exportDelegatorService = exportDelegatorService;
    }
}
