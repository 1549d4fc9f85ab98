/*
 * Serves the detailed list of all calls to clients that send query parameters, as a JSON grid or
 * as an exported file. Both GET endpoints map the parameter map into a CallListReportNuxtRequest,
 * have OrgRequestEditorService adjust it from the HTTP request, and fetch a GridResponse from
 * IDetailedAllCallNuxtService using a page id from MiscService. The export path adds the type to
 * the parameters, runs an exportability check through ExportDelegatorService and returns the bytes
 * with download headers. BadRequestException and UnprocessableEntityException become 422, and on
 * export PayloadTooLargeException becomes 413, each with a JSON "message" body.
 */
package com.evberex.communicationsuite.controllers.reports.grid.detailed;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.exceptions.PayloadTooLargeException;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.entities.reports.grid.detailed.DetailedAllCallEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.MiscService;
import com.evberex.communicationsuite.services.filters.OrgRequestEditorService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.detailed.IDetailedAllCallNuxtService;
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

/**
 * The endpoints resolve to n/report/call/details/all and n/report/call/details/all/export/{type}.
 */
@RestController
@CrossOrigin
@RequestMapping(value = "n/report/call/details/all", produces = MediaType.APPLICATION_JSON_VALUE)
public class DetailedAllCallNuxtController {

    private MiscService miscService;
    private CallListReportRequestNUXTMapper mapper;
    private OrgRequestEditorService orgRequestEditorService;
    private ExportDelegatorService exportDelegatorService;
    private IDetailedAllCallNuxtService detailedAllCallNuxtService;

    /**
     * Mapping, filtering and the service call all sit in one try, so an error from any of them
     * becomes a 422 JSON message.
     */
    @RateLimiter
    @Secured
    @GetMapping("")
    public ResponseEntity<?> getCallListDetail(@RequestParam Map<String, String> form,
                                               HttpServletRequest httpRequest , @RequestParam(required = false) DetailedAllCallEntity  entity) {
        User user = ContextManager.get().getUser();
        CallListReportNuxtRequest request = null;
        try {
            request = mapper.map(form);
            orgRequestEditorService.filterRequest(request, httpRequest);
            // The list call passes false and the full page id, while the export passes true and a
            // shortened id.
            return ResponseEntity.ok(detailedAllCallNuxtService.getAllDetailCalls(request, user, false, miscService.getPageId(httpRequest)));
        } catch (BadRequestException | UnprocessableEntityException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
    }

    /**
     * Exports the grid as a file; 422 covers bad or unprocessable input, and 413 covers a
     * PayloadTooLargeException from the exportability check.
     */
    @RateLimiter
    @Secured
    @GetMapping("/export/{type}")
    public ResponseEntity<?> export(@PathVariable("type") String type,
                                    @RequestParam Map<String, String> params,
                                    HttpServletRequest httpRequest,
                                    @RequestBody(required = false) CallListReportNuxtRequest callListReportNuxtRequest) {

        User user = ContextManager.get().getUser();
        // The bundle for the user's locale is used only when rendering the export file.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        JSONObject err = new JSONObject();
        CallListReportNuxtRequest request;
        GridResponse<ReportModel> gridResponse;
        try {
            // The path type is stored in the parameters under "exportType" before mapping, so the
            // mapped request carries it.
            params.put("exportType", type);
            request = mapper.map(params);
            // This organisation step takes the mapped request and the HTTP request, and its
            // failures are caught below.
            orgRequestEditorService.prepareRequestAndFilterOrganization(request, httpRequest);
            String pageId = miscService.getPageId(httpRequest);
            // The page id is cut before its last ".export", for example "calls.all.export.xlsx"
            // becomes "calls.all".
            gridResponse = detailedAllCallNuxtService.getAllDetailCalls(request, user, true, pageId.substring(0, pageId.lastIndexOf(".export")));
            // The return value is not read, so a failed check reaches the response through the
            // exceptions caught below.
            exportDelegatorService.isExportable(request, gridResponse, httpRequest);
        } catch (BadRequestException | UnprocessableEntityException e) {
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        } catch (PayloadTooLargeException e) {
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.PAYLOAD_TOO_LARGE).body(err.toString());
        }
        // The percentage display setting is copied from the request onto the grid before
        // rendering.
        gridResponse.setShowPercentages(request.getShowPercentages());
        // Rendering and header building are outside the try, so their exceptions are not turned
        // into 422 or 413.
        ByteArrayOutputStream response = exportDelegatorService.getExportResponse(request, gridResponse, bundle, getClass());
        // The download file name is built from the grid's meta name and the export type.
        String contentDisposition = exportDelegatorService.getContentDisposition(gridResponse.getMeta().getName(), type);

        return ResponseEntity
            .ok()
            .header("Content-Disposition", contentDisposition)
            .header("Content-Type", exportDelegatorService.getContentType(type))
            .body(response.toByteArray());
    }

    /**
     * Spring injects the five collaborators through this constructor.
     */
    public DetailedAllCallNuxtController(final MiscService miscService,
                                         final CallListReportRequestNUXTMapper mapper,
                                         final OrgRequestEditorService orgRequestEditorService,
                                         final ExportDelegatorService exportDelegatorService,
                                         final IDetailedAllCallNuxtService detailedAllCallNuxtService) {
        this.miscService = miscService;
        this.mapper = mapper;
        this.orgRequestEditorService = orgRequestEditorService;
        this.exportDelegatorService = exportDelegatorService;
        this.detailedAllCallNuxtService = detailedAllCallNuxtService;
    }
}
