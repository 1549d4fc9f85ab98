/*
 * Serves the department-level call direction report through query-string GET endpoints backed by
 * ICallDirectionDepartmentNuxtService. Both endpoints map the parameters into a
 * CallListReportNuxtRequest and filter it by organisation before building a grid. The data
 * endpoint returns the grid directly for the current page id. The export endpoint first injects
 * the export type, strips the export suffix from the page id and asks ExportDelegatorService to
 * approve the result. It then returns the rendered bytes, or 422 or 413 with a JSON "message"
 * field.
 */
package com.evberex.communicationsuite.controllers.reports.grid.direction;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.exceptions.PayloadTooLargeException;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.entities.reports.grid.calldirection.CallDirectionEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.MiscService;
import com.evberex.communicationsuite.services.filters.OrgRequestEditorService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.direction.ICallDirectionDepartmentNuxtService;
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
@RequestMapping(value = "n/report/call/direction/department")
public class CallDirectionDepartmentNuxtController {

    /**
     * Each collaborator is assigned only in the constructor, so no request data is kept between
     * calls.
     */
    private MiscService miscService;
    private CallListReportRequestNUXTMapper mapper;
    private OrgRequestEditorService reportHelperService;
    private ExportDelegatorService exportDelegatorService;
    private ICallDirectionDepartmentNuxtService callDirectionDepartmentNuxtService;

    /**
     * To Get Report Data
     */
    @RateLimiter
    @Secured
    @GetMapping("")
    public ResponseEntity<?> getCallList(@RequestParam Map<String, String> form, HttpServletRequest httpRequest,
                                         @RequestParam(required = false) CallDirectionEntity entity) {
        // The user is read from the request context and not from the parameters.
        User user = ContextManager.get().getUser();
        CallListReportNuxtRequest request = null;
        try {
            // Mapping and filtering share the try block, so a BadRequestException from either one
            // results in 422.
            request = mapper.map(form);
            reportHelperService.filterRequest(request, httpRequest);
            // The data endpoint passes the page id unchanged. The two false flags match those used
            // by the export endpoint.
            return ResponseEntity.ok(callDirectionDepartmentNuxtService.getDepartmentCallList(request, user, false, false, miscService.getPageId(httpRequest)));
        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        } catch (UnprocessableEntityException e) {
            // An UnprocessableEntityException is wrapped in a RuntimeException instead of being
            // turned into a 422 body.
            throw new RuntimeException(e);
        }
    }

    /**
     * To export the Report
     */
    @RateLimiter
    @Secured
    @GetMapping("/export/{type}")
    public ResponseEntity<?> export(@PathVariable("type") String type, @RequestParam Map<String, String> params,
                                    HttpServletRequest httpRequest, @RequestBody(required = false) CallListReportNuxtRequest callListReportNuxtRequest) {
        User user = ContextManager.get().getUser();
        // The bundle for the user's locale is later passed to the export renderer.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        CallListReportNuxtRequest request;
        JSONObject err = new JSONObject();
        GridResponse<ReportModel> gridResponse;
        try {
            // The path's export type is added to the parameters before mapping, so the request
            // built from them includes it.
            params.put("exportType", type);
            request = mapper.map(params);
            reportHelperService.prepareRequestAndFilterOrganization(request, httpRequest);
            String pageId = miscService.getPageId(httpRequest);
            // Everything from the last ".export" in the page id is dropped, so "a.b.export.csv"
            // yields "a.b". A page id without ".export" makes substring throw, because lastIndexOf
            // returns -1.
            gridResponse = callDirectionDepartmentNuxtService.getDepartmentCallList(request, user, false, false,
                    pageId.substring(0, pageId.lastIndexOf(".export")));
            // Refusal is signalled only by exceptions: PayloadTooLargeException maps to 413, while
            // BadRequestException and UnprocessableEntityException map to 422.
            exportDelegatorService.isExportable(request, gridResponse, httpRequest);
        } catch (BadRequestException | UnprocessableEntityException e) {
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        } catch (PayloadTooLargeException e) {
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.PAYLOAD_TOO_LARGE).body(err.toString());
        }
        // This is reached only after the grid has passed the exportability check. The request's
        // percentage flag is then set on the grid.
        gridResponse.setShowPercentages(request.getShowPercentages());
        ByteArrayOutputStream response = exportDelegatorService.getExportResponse(request, gridResponse, bundle, this.getClass());
        // The download name is taken from the grid's meta name and the export type.
        String contentDisposition = exportDelegatorService.getContentDisposition(gridResponse.getMeta().getName(), type);
        return ResponseEntity.ok().header(HttpHeaders.CONTENT_DISPOSITION, contentDisposition)
                .header(HttpHeaders.CONTENT_TYPE, exportDelegatorService.getContentType(type))
                .body(response.toByteArray());
    }

    /**
     * Spring supplies all five services through this constructor.
     */
    public CallDirectionDepartmentNuxtController(final MiscService miscService, final CallListReportRequestNUXTMapper mapper,
                                                 final OrgRequestEditorService reportHelperService, final ExportDelegatorService exportDelegatorService,
                                                 final ICallDirectionDepartmentNuxtService callDirectionDepartmentNuxtService) {
        this.miscService = miscService;
        this.mapper = mapper;
        this.reportHelperService = reportHelperService;
        this.exportDelegatorService = exportDelegatorService;
        this.callDirectionDepartmentNuxtService = callDirectionDepartmentNuxtService;
    }
}
