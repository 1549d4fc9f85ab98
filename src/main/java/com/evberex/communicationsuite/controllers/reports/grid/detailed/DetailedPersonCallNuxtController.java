/*
 * Serves the detailed per-person call report to GET clients, reading filters from query parameters
 * instead of a form body. getCallList maps the parameters to a CallListReportNuxtRequest, filters
 * it against the HTTP request and returns the person-call grid for the current page id. export
 * maps the same parameters with the export type added, derives the grid's page id from the export
 * page id, asks the export delegator to approve the export and then streams the file with
 * Content-Disposition and Content-Type headers chosen by type. BadRequestException or
 * UnprocessableEntityException becomes a 422 JSON message, and PayloadTooLargeException during
 * export becomes a 413.
 */
package com.evberex.communicationsuite.controllers.reports.grid.detailed;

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
import com.evberex.communicationsuite.services.interfaces.reports.grid.detailed.IDetailedPersonCallNuxtService;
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
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@CrossOrigin
@RequestMapping(value = "n/report/call/details/person", produces = MediaType.APPLICATION_JSON_VALUE)
public class DetailedPersonCallNuxtController {
    private MiscService miscService;
    private CallListReportRequestNUXTMapper mapper;
    private OrgRequestEditorService orgRequestEditorService;
    private IDetailedPersonCallNuxtService detailedPersonCallNuxtService;
    private ExportDelegatorService exportDelegatorService;

    /**
     * Mapping, filtering and the service call all sit inside one try block, so a failure in any of
     * them yields the same 422 response.
     */
    @RateLimiter
    @Secured
    @RequestMapping(
            value = "",
            method = RequestMethod.GET
    )
    public ResponseEntity<?> getCallList(@RequestParam Map<String, String> form, HttpServletRequest httpServletRequest) {
        User user = ContextManager.get().getUser();
        // The null initialiser is never read; every path either assigns the request or returns
        // from the catch block.
        CallListReportNuxtRequest request = null;
        try {
            request = mapper.map(form);
            orgRequestEditorService.filterRequest(request, httpServletRequest);
            // The page id passed here is the plain page id of the request, unlike the export path,
            // which trims it first.
            return ResponseEntity.ok(detailedPersonCallNuxtService.getPersonCalls(request, user, false, miscService.getPageId(httpServletRequest)));
        } catch (BadRequestException | UnprocessableEntityException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
    }

    /**
     * Exports the person grid: map and prepare the request, fetch the grid, let the delegator
     * approve it, then build the file and its download headers.
     */
    @RateLimiter
    @Secured
    @GetMapping(
            value = "/export/{type}"
    )
    public ResponseEntity<?> export(@PathVariable("type") String type,
                                    @RequestParam Map<String, String> params,
                                    HttpServletRequest httpRequest,
                                    @RequestBody(required = false) CallListReportNuxtRequest callListReportNuxtRequest) {
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        CallListReportNuxtRequest request;
        GridResponse<ReportModel> gridResponse;
        JSONObject err = new JSONObject();
        try {
            // The type from the path is added to the bound query map under "exportType" before
            // mapping, so the mapped request carries it; this changes the caller's params map.
            params.put("exportType", type);
            request = mapper.map(params);
            orgRequestEditorService.prepareRequestAndFilterOrganization(request, httpRequest);

            // The page id must contain ".export", otherwise lastIndexOf gives -1 and substring
            // throws; for example "calls.person.export" becomes "calls.person".
            String pageId = miscService.getPageId(httpRequest);
            // the grid's page id is the export page id without its ".export" suffix
            gridResponse = detailedPersonCallNuxtService.getPersonCalls(request, user, false, pageId.substring(0, pageId.lastIndexOf(".export")));
            // Any result of the check is ignored, so a refusal can only take effect by throwing
            // one of the exceptions caught below.
            exportDelegatorService.isExportable(request, gridResponse, httpRequest);

        } catch (BadRequestException | UnprocessableEntityException e) {
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        } catch (PayloadTooLargeException e) {
            err.put("message", e.getMessage());
            // An export judged too large is answered with 413 rather than 422, still as a JSON
            // message.
            return ResponseEntity.status(HttpStatus.PAYLOAD_TOO_LARGE).body(err.toString());
        }

        // The percentage setting is copied from the request onto the grid before export; this line
        // and the calls below run outside the try, so their exceptions are not turned into JSON
        // errors.
        gridResponse.setShowPercentages(request.getShowPercentages());
        ByteArrayOutputStream response = exportDelegatorService.getExportResponse(request, gridResponse, bundle, getClass());
        // The download file name is built from the grid's meta name and the export type.
        String contentDisposition = exportDelegatorService.getContentDisposition(gridResponse.getMeta().getName(), type);
        return ResponseEntity
                .ok()
                .header(HttpHeaders.CONTENT_DISPOSITION, contentDisposition)
                .header(HttpHeaders.CONTENT_TYPE, exportDelegatorService.getContentType(type))
                .body(response.toByteArray());
    }

    /**
     * All five collaborators are supplied through the constructor and stored unchanged.
     */
    public DetailedPersonCallNuxtController(final MiscService miscService, final CallListReportRequestNUXTMapper mapper, final OrgRequestEditorService orgRequestEditorService, final IDetailedPersonCallNuxtService detailedPersonCallNuxtService, final ExportDelegatorService exportDelegatorService) {
        this.miscService = miscService;
        this.mapper = mapper;
        this.orgRequestEditorService = orgRequestEditorService;
        this.detailedPersonCallNuxtService = detailedPersonCallNuxtService;
        this.exportDelegatorService = exportDelegatorService;
    }
}
