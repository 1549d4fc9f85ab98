/*
 * Serves the detailed per-site call report to GET clients, taking its filters from query
 * parameters. getCallList maps them to a CallListReportNuxtRequest, applies organisation filtering
 * and returns the site-call grid for the request's page id. export adds the path's type to the
 * parameters, prepares the request, fetches the grid under the page id with ".export" removed and
 * has the export delegator approve it. The delegator then builds the file bytes, the download file
 * name and the content type. Client-side problems become 422 JSON messages, and an oversized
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
import com.evberex.communicationsuite.services.interfaces.reports.grid.detailed.IDetailedSiteCallNuxtService;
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
@RequestMapping(value = "n/report/call/details/site", produces = MediaType.APPLICATION_JSON_VALUE)
public class DetailedSiteCallNuxtController {
    private MiscService miscService;
    private CallListReportRequestNUXTMapper mapper;
    private OrgRequestEditorService orgRequestEditorService;
    private ExportDelegatorService exportDelegatorService;
    private IDetailedSiteCallNuxtService detailedSiteCallNuxtService;

    /**
     * Mapping, filtering and fetching share one try block, so a BadRequestException or
     * UnprocessableEntityException from any of them yields the same 422 JSON body.
     */
    @RateLimiter
    @Secured
    @GetMapping(
            value = ""
    )
    public ResponseEntity<?> getCallList(@RequestParam Map<String, String> form, HttpServletRequest httpRequest) {
        User user = ContextManager.get().getUser();
        // The null initialiser is never read; the try either returns the grid or the catch returns
        // an error.
        CallListReportNuxtRequest request = null;
        try {
            request = mapper.map(form);
            orgRequestEditorService.filterRequest(request, httpRequest);
            // The service receives the request's page id unchanged, with the flag false.
            return ResponseEntity.ok(detailedSiteCallNuxtService.getSiteCalls(request, user, false, miscService.getPageId(httpRequest)));
        } catch (BadRequestException | UnprocessableEntityException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
    }

    /**
     * Exports the site grid: map, prepare and fetch inside the error-handling block, then build
     * the file and headers outside it.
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
            // Putting "exportType" into the bound query map before mapping makes the export type
            // part of the mapped request; the caller's map is modified.
            params.put("exportType", type);
            request = mapper.map(params);
            orgRequestEditorService.prepareRequestAndFilterOrganization(request, httpRequest);
            // The page id must contain ".export" or the substring call below throws; for example
            // "calls.site.export" yields the grid page id "calls.site".
            String pageId = miscService.getPageId(httpRequest);
            // the grid's page id is the export page id without its ".export" suffix
            gridResponse = detailedSiteCallNuxtService.getSiteCalls(request, user, false, pageId.substring(0, pageId.lastIndexOf(".export")));
            // The check's outcome is not used as a value, so it can stop the export only by
            // throwing one of the exceptions handled below.
            exportDelegatorService.isExportable(request, gridResponse, httpRequest);
        } catch (BadRequestException | UnprocessableEntityException e) {
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        } catch (PayloadTooLargeException e) {
            err.put("message", e.getMessage());
            // Exports judged too large get 413 rather than the 422 used for other rejections.
            return ResponseEntity.status(HttpStatus.PAYLOAD_TOO_LARGE).body(err.toString());
        }

        // The grid takes the request's percentage setting before the file is built; failures from
        // here on are not caught in this method.
        gridResponse.setShowPercentages(request.getShowPercentages());
        ByteArrayOutputStream response = exportDelegatorService.getExportResponse(request, gridResponse, bundle, getClass());
        // The file name for the download is derived from the grid meta name together with the
        // export type.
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
    public DetailedSiteCallNuxtController(final MiscService miscService, final CallListReportRequestNUXTMapper mapper, final OrgRequestEditorService orgRequestEditorService, final ExportDelegatorService exportDelegatorService, final IDetailedSiteCallNuxtService detailedSiteCallNuxtService) {
        this.miscService = miscService;
        this.mapper = mapper;
        this.orgRequestEditorService = orgRequestEditorService;
        this.exportDelegatorService = exportDelegatorService;
        this.detailedSiteCallNuxtService = detailedSiteCallNuxtService;
    }
}
