/*
 * Serves the cause-code list on the n/ routes through GET query parameters, returning either JSON
 * or an export file. Parameters are mapped into a CauseCodeReportRequest and narrowed by
 * OrgRequestEditorService using the servlet request. They are then passed, with the current user
 * and a page id, to IAllCauseCodeReportNuxtService, whose boolean argument is false for the list
 * and true for the export. For exports, ExportDelegatorService checks the resulting grid and
 * renders it. BadRequestException maps to 400 and UnprocessableEntityException to 422, and on
 * export a PayloadTooLargeException gives 413.
 */
package com.evberex.communicationsuite.controllers.reports.grid.causecode;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.exceptions.PayloadTooLargeException;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.reports.requests.CauseCodeReportRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.MiscService;
import com.evberex.communicationsuite.services.filters.OrgRequestEditorService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.cousecode.IAllCauseCodeReportNuxtService;
import com.evberex.communicationsuite.services.reports.ExportDelegatorService;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mapper.CauseCodeReportRequestMapper;

import java.io.ByteArrayOutputStream;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import lombok.AllArgsConstructor;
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
@RequestMapping(value = "n/report/grid/ccodes/list/all", produces = MediaType.APPLICATION_JSON_VALUE)

@AllArgsConstructor
public class AllCauseCodeReportNuxtController {

    private final MiscService miscService;
    private final CauseCodeReportRequestMapper mapper;
    private final ExportDelegatorService exportDelegatorService;
    private final OrgRequestEditorService orgRequestEditorService;
    private final IAllCauseCodeReportNuxtService allCauseCodeReportService;

    @RateLimiter
    @Secured
    @GetMapping({""})
    public ResponseEntity<?> getCauseCodeList(@RequestParam Map<String, String> form, HttpServletRequest httpRequest, @RequestBody(required = false) CauseCodeReportRequest causeCodeReportRequest) {

        // The user is read before the try because the service call needs it; the JSON list has no
        // use for a locale bundle.
        User user = ContextManager.get().getUser();

        // Mapping, filtering and fetching all sit inside the try, so the two known exception types
        // from any step become JSON errors; a bad request gets 400 here rather than 422.
        try {
            CauseCodeReportRequest request = mapper.map(form);
            orgRequestEditorService.filterRequest(request, httpRequest);
            return ResponseEntity.ok(allCauseCodeReportService.getAllCalls(request, user, miscService.getPageId(httpRequest), false));
        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(err.toString());
        } catch (UnprocessableEntityException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
    }

    @RateLimiter
    @Secured
    @GetMapping("/export/{type}")
    public ResponseEntity<?> export(@PathVariable(value = "type") String type, @RequestParam Map<String, String> params, HttpServletRequest httpRequest, @RequestBody(required = false) CauseCodeReportRequest causeCodeReportRequest) {

        User user = ContextManager.get().getUser();

        // The locale bundle is built before the try and is used only by the export builder once
        // the grid is ready.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        JSONObject err = new JSONObject();
        CauseCodeReportRequest request;
        GridResponse<ReportModel> gridResponse;

        try {
            // Adding exportType before mapping lets the mapper see the format from the path, for
            // example exportType=csv for /export/csv.
            params.put("exportType", type);
            request = mapper.map(params);
            // Export uses prepareRequestAndFilterOrganization, whereas the list route uses
            // filterRequest.
            orgRequestEditorService.prepareRequestAndFilterOrganization(request, httpRequest);
            String pageId = miscService.getPageId(httpRequest);
            // The page id is cut at its last ".export"; for example, "ccodes.all.export.xlsx"
            // becomes "ccodes.all", and true marks this call as an export.
            gridResponse = allCauseCodeReportService.getAllCalls(request, user, pageId.substring(0, pageId.lastIndexOf(".export")), true);
            // The check receives both the request and the finished grid, so it must run after
            // getAllCalls; a PayloadTooLargeException from the try is answered with 413.
            exportDelegatorService.isExportable(request, gridResponse, httpRequest);
        } catch (UnprocessableEntityException e) {
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        } catch (BadRequestException e) {
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(err.toString());
        } catch (PayloadTooLargeException e) {
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.PAYLOAD_TOO_LARGE).body(err.toString());
        }

        // File building happens outside the try, so its failures are not mapped to JSON; the
        // filename comes from the grid's meta name and the content type comes from the path type.
        ByteArrayOutputStream response = exportDelegatorService.getExportResponse(request, gridResponse, bundle, getClass());
        String contentDisposition = exportDelegatorService.getContentDisposition(gridResponse.getMeta().getName(), type);
        return ResponseEntity.ok().header("Content-Disposition", contentDisposition).header("Content-Type", exportDelegatorService.getContentType(type)).body(response.toByteArray());
    }
}
