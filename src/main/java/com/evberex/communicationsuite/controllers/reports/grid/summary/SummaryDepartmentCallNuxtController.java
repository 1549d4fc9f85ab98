/*
 * Serves a department-level call summary as a JSON grid and as a downloadable export, both scoped
 * to the user held by ContextManager. Each endpoint turns its query parameters into a
 * CallListReportNuxtRequest through the mapper. It then lets OrgRequestEditorService adjust that
 * request using the HTTP request, and asks the department service for data under a page id taken
 * from MiscService. The export path also lets ExportDelegatorService vet the result, render it to
 * bytes and name the file. Request failures are answered with a JSON body holding only a message,
 * with a status chosen by exception type.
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
import com.evberex.communicationsuite.services.interfaces.reports.grid.summary.ISummaryDepartmentCallNuxtService;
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
@RequestMapping(value = "n/report/call/list/department", produces = MediaType.APPLICATION_JSON_VALUE)
public class SummaryDepartmentCallNuxtController {

    /**
     * The collaborators are kept only in these fields. The constructor sets them once, and both
     * endpoints share them.
     */
    private MiscService miscService;

    private CallListReportRequestNUXTMapper mapper;

    private OrgRequestEditorService orgRequestEditorService;

    private ISummaryDepartmentCallNuxtService summaryDepartmentCallNuxtService;

    private ExportDelegatorService exportDelegatorService;

    /**
     * The service result becomes the response body as it is returned. The two false flags and the
     * page id are passed to the service unchanged, and the service decides what they mean.
     */
    @RateLimiter
    @Secured
    @GetMapping(value = "")
    public ResponseEntity<?> getCallList (@RequestParam Map<String, String> form,
                                          HttpServletRequest httpRequest) {
        // The user is read before the try block, so a failure here is not turned into a message
        // response.
        User user = ContextManager.get().getUser();
        CallListReportNuxtRequest request = null;
        try {
            request = mapper.map(form);
            orgRequestEditorService.filterRequest(request, httpRequest);
            return ResponseEntity.ok(summaryDepartmentCallNuxtService
                    .getDepartmentCalls(request, user, false, false, miscService.getPageId(httpRequest)));

        } catch (BadRequestException | UnprocessableEntityException e) {
            // Both request exception types collapse to 422 here, whereas the export endpoint
            // answers a BadRequestException with 400.
            JSONObject err = new JSONObject();
            err.put("message",e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
    }

    /**
     * The type path segment drives three things: the exportType parameter given to the mapper, the
     * download file name and the Content-Type header. The optional request body is bound, but the
     * request is built from query parameters only.
     */
    @RateLimiter
    @Secured
    @GetMapping(value = "/export/{type}")
    public ResponseEntity<?> export (@PathVariable("type") String type,
                                     @RequestParam Map<String, String> params,
                                     HttpServletRequest httpRequest,
                                     @RequestBody (required = false) CallListReportNuxtRequest callListReportNuxtRequest) {
        User user = ContextManager.get().getUser();
        // Localized export texts come from the messages bundle for the user's locale string, with
        // the usual ResourceBundle fallback when no matching bundle exists.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        JSONObject err = new JSONObject();
        CallListReportNuxtRequest request;
        GridResponse<ReportModel> gridResponse;
        try {
            // exportType is written into the bound parameter map before mapping, so the mapper
            // sees it like any other query parameter, and a client-sent exportType is overwritten
            // by the path value.
            params.put("exportType", type);
            request = mapper.map(params);
            // The export prepares the request with prepareRequestAndFilterOrganization instead of
            // the filterRequest call used by the grid endpoint.
            orgRequestEditorService.prepareRequestAndFilterOrganization(request, httpRequest);

            String pageId = miscService.getPageId(httpRequest);

            // The page id must contain ".export", because everything from its last occurrence
            // onward is cut off. For example, "calls.department.export" has ".export" at index 16
            // and becomes "calls.department", so the service is queried under the grid's page id,
            // with the second flag true.
            gridResponse = summaryDepartmentCallNuxtService.getDepartmentCalls(request, user, false, true, pageId.substring(0, pageId.lastIndexOf(".export")));
            // Any return value is discarded, so only an exception thrown here stops the export,
            // for instance a PayloadTooLargeException mapped to 413 below.
            exportDelegatorService.isExportable(request, gridResponse, httpRequest);
        } catch (BadRequestException e) {
            // Each exception type maps to its own status: BadRequestException to 400,
            // UnprocessableEntityException to 422 and PayloadTooLargeException to 413, each with
            // its message.
            err.put("message",e.getMessage());
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(err.toString());
        } catch (UnprocessableEntityException e) {
            err.put("message",e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        } catch (PayloadTooLargeException e) {
            err.put("message",e.getMessage());
            return ResponseEntity.status(HttpStatus.PAYLOAD_TOO_LARGE).body(err.toString());
        }

        // Rendering runs outside the try block, so an exception while building the file or its
        // headers leaves the method instead of becoming a message response.
        ByteArrayOutputStream response = exportDelegatorService.getExportResponse(request, gridResponse, bundle, getClass());
        // The delegator builds the download name from the grid meta name and the export type.
        String contentDisposition = exportDelegatorService.getContentDisposition(gridResponse.getMeta().getName(), type);
        return ResponseEntity.ok()
                .header("Content-Disposition", contentDisposition)
                .header("Content-Type", exportDelegatorService.getContentType(type))
                .body(response.toByteArray());
    }

    /**
     * This is the only constructor, so Spring supplies all five services through it.
     */
    public SummaryDepartmentCallNuxtController(final MiscService miscService,
                                               final CallListReportRequestNUXTMapper mapper,
                                               final OrgRequestEditorService orgRequestEditorService,
                                               final ISummaryDepartmentCallNuxtService summaryDepartmentCallNuxtService,
                                               final ExportDelegatorService exportDelegatorService) {
        this.miscService = miscService;
        this.mapper = mapper;
        this.orgRequestEditorService = orgRequestEditorService;
        this.summaryDepartmentCallNuxtService = summaryDepartmentCallNuxtService;
        this.exportDelegatorService = exportDelegatorService;
    }
}
