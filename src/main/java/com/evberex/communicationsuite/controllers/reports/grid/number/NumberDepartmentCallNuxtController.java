/*
 * Serves the department number call grid under "n/report/grid/number/department" from GET query
 * parameters, either as JSON or as an exported file. Query parameters are mapped into a
 * CallListReportNuxtRequest, narrowed by organization and passed with a page id to the department
 * service, which returns a GridResponse. Export first writes the path type into the parameters as
 * "exportType", cuts the ".export" suffix off the page id, checks exportability through
 * ExportDelegatorService and lets it build the bytes, file name and content type. Validation
 * failures answer 422 and oversized exports 413, both as JSON with one "message" field.
 */
package com.evberex.communicationsuite.controllers.reports.grid.number;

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
import com.evberex.communicationsuite.services.interfaces.reports.grid.number.INumberDepartmentCallNuxtService;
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
@RequestMapping(value = "n/report/grid/number/department", produces = MediaType.APPLICATION_JSON_VALUE)
public class NumberDepartmentCallNuxtController {
    /**
     * Assigned only in the constructor; no field changes from one request to the next.
     */
    private MiscService miscService;
    private CallListReportRequestNUXTMapper mapper;
    private OrgRequestEditorService reportHelperService;
    private ExportDelegatorService exportDelegatorService;
    private INumberDepartmentCallNuxtService numberDepartmentCallService;

    /**
     * Mapping, filtering and the service call share one try, so a BadRequestException or
     * UnprocessableEntityException from any of them becomes 422 with a JSON message.
     */
    @RateLimiter
    @Secured
    @GetMapping(value = "", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<?> getCallListDetail(@RequestParam Map<String, String> form, HttpServletRequest httpRequest, @RequestBody(required = false) CallListReportNuxtRequest callListReportNuxtRequest) {
        User user = ContextManager.get().getUser();

        CallListReportNuxtRequest request = null;
        try {
            request = mapper.map(form);
            reportHelperService.filterRequest(request, httpRequest);
            // The page id goes to the service unchanged here, whereas export strips its ".export"
            // suffix first.
            return ResponseEntity.ok(numberDepartmentCallService.getDepartmentNumberCalls(request, user, miscService.getPageId(httpRequest)));
        } catch (BadRequestException | UnprocessableEntityException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
    }

    @RateLimiter
    @Secured
    @GetMapping(value = "/export/{type}")
    public ResponseEntity<?> export(@PathVariable("type") String type, @RequestParam Map<String, String> params, HttpServletRequest httpRequest, @RequestBody(required = false) CallListReportNuxtRequest callListReportNuxtRequest) {
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        // Created before the try so both catch blocks fill the same object.
        JSONObject err = new JSONObject();
        CallListReportNuxtRequest request;
        GridResponse<ReportModel> gridResponse;
        try {
            // Writes the path type into the query parameter map before mapping, so /export/xlsx
            // makes the mapper see exportType=xlsx, replacing any exportType the client sent.
            params.put("exportType", type);
            request = mapper.map(params);
            // Unlike the form-based controllers, only the mapped request and the servlet request
            // are passed here.
            reportHelperService.prepareRequestAndFilterOrganization(request, httpRequest);
            String pageId = miscService.getPageId(httpRequest);
            // The export page id loses everything from its last ".export", so "grid.export"
            // becomes "grid" and the service sees the grid page's id; without that suffix
            // lastIndexOf returns -1 and substring throws StringIndexOutOfBoundsException, which
            // no catch here handles.
            gridResponse = numberDepartmentCallService.getDepartmentNumberCalls(request, user, pageId.substring(0, pageId.lastIndexOf(".export")));
            // Its result is not read, so a refusal can only act through the exceptions caught
            // below; PayloadTooLargeException answers 413 rather than 422.
            exportDelegatorService.isExportable(request, gridResponse, httpRequest);
        } catch (BadRequestException | UnprocessableEntityException e) {
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        } catch (PayloadTooLargeException e) {
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.PAYLOAD_TOO_LARGE).body(err.toString());
        }

        // Runs after the try, so failures while building the file are not turned into JSON errors;
        // Content-Type here follows the requested type.
        ByteArrayOutputStream response = exportDelegatorService.getExportResponse(request, gridResponse, bundle, getClass());
        String contentDisposition = exportDelegatorService.getContentDisposition(gridResponse.getMeta().getName(), type);
        return ResponseEntity
                .ok()
                .header("Content-Disposition", contentDisposition)
                .header("Content-Type", exportDelegatorService.getContentType(type))
                .body(response.toByteArray());
    }

    /**
     * Spring injects the five collaborators through this sole constructor.
     */
    public NumberDepartmentCallNuxtController(final MiscService miscService,
                                              final CallListReportRequestNUXTMapper mapper,
                                              final OrgRequestEditorService reportHelperService,
                                              final ExportDelegatorService exportDelegatorService,
                                              final INumberDepartmentCallNuxtService numberDepartmentCallService) {
        this.miscService = miscService;
        this.mapper = mapper;
        this.reportHelperService = reportHelperService;
        this.exportDelegatorService = exportDelegatorService;
        this.numberDepartmentCallService = numberDepartmentCallService;
    }
}
