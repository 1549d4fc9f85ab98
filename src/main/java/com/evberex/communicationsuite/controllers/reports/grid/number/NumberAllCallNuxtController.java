/*
 * Serves the all-calls-per-number report at n/report/call/list/number through GET endpoints that
 * read their inputs from query parameters. CallListReportRequestNUXTMapper turns the parameter map
 * into a CallListReportNuxtRequest, and the organisation editor service adjusts it.
 * INumberAllCallNuxtService then returns a grid for the page id that MiscService derives from the
 * HTTP request. Export runs the same query, lets ExportDelegatorService vet and render the result,
 * and sets the download headers. Failures in mapping, filtering or querying give 422 with the
 * message in a JSON body, and an oversized export gives 413.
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
import com.evberex.communicationsuite.services.interfaces.reports.grid.number.INumberAllCallNuxtService;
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

import static org.springframework.http.ResponseEntity.ok;
import static org.springframework.http.ResponseEntity.status;

@RestController
@CrossOrigin
@RequestMapping(value = "n/report/call/list/number", produces = MediaType.APPLICATION_JSON_VALUE)
public class NumberAllCallNuxtController {

    private MiscService miscService;
    private CallListReportRequestNUXTMapper mapper;
    /**
     * Used for both endpoints: filterRequest for the grid, prepareRequestAndFilterOrganization for
     * export.
     */
    private OrgRequestEditorService orgRequestEditorService;
    private ExportDelegatorService exportDelegatorService;
    private INumberAllCallNuxtService numberAllCallService;

    /**
     * Mapping, filtering and the service call all sit inside the try. An
     * UnprocessableEntityException from any of them therefore ends as 422, like a
     * BadRequestException.
     */
    @RateLimiter
    @Secured
    @GetMapping(value = "", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<?> getCallListDetail(@RequestParam Map<String, String> form, HttpServletRequest httpRequest,
                                               @RequestBody(required = false) CallListReportNuxtRequest callListReportNuxtRequest) {
        User user = ContextManager.get().getUser();
        CallListReportNuxtRequest request = null;
        try {
            request = mapper.map(form);
            orgRequestEditorService.filterRequest(request, httpRequest);
            // The grid query receives the page id exactly as MiscService returns it, while the
            // export endpoint trims it first.
            return ok(numberAllCallService.getAllNumberCalls(request, user, miscService.getPageId(httpRequest)));
        } catch (BadRequestException | UnprocessableEntityException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
    }

    @RateLimiter
    @Secured
    @GetMapping(value = "/export/{type}")
    public ResponseEntity<?> export(@PathVariable(name = "type") String type, @RequestParam Map<String, String> params, HttpServletRequest httpRequest,
                                    @RequestBody(required = false) CallListReportNuxtRequest callListReportNuxtRequest) {
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        JSONObject err = new JSONObject();
        CallListReportNuxtRequest request;
        GridResponse<ReportModel> gridResponse;
        try {
            // The path segment is written into the query map before mapping, so the mapper reads
            // it as the exportType parameter. An exportType sent in the query string is
            // overwritten.
            params.put("exportType", type);
            request = mapper.map(params);
            orgRequestEditorService.prepareRequestAndFilterOrganization(request, httpRequest);
            String pageId = miscService.getPageId(httpRequest);
            // The page id must contain ".export", and only the part before its last occurrence is
            // passed on. For example, "reports.list.export" becomes "reports.list".
            gridResponse = numberAllCallService.getAllNumberCalls(request, user, pageId.substring(0, pageId.lastIndexOf(".export")));
            // The outcome is read from exceptions only. PayloadTooLargeException maps to 413,
            // BadRequestException or UnprocessableEntityException to 422, and a normal return lets
            // the export proceed.
            exportDelegatorService.isExportable(request, gridResponse, httpRequest);

        } catch (BadRequestException | UnprocessableEntityException e) {
            err.put("message", e.getMessage());
            return status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        } catch (PayloadTooLargeException e) {
            err.put("message", e.getMessage());
            return status(HttpStatus.PAYLOAD_TOO_LARGE).body(err.toString());
        }

        // Rendering and header building run after the try, so exceptions they raise are not turned
        // into JSON error bodies here.
        ByteArrayOutputStream response = exportDelegatorService.getExportResponse(request, gridResponse, bundle, this.getClass());
        // The download filename is built from the grid meta's name and the type. The Content-Type
        // header is also chosen by the type.
        String contentDisposition = exportDelegatorService.getContentDisposition(gridResponse.getMeta().getName(), type);

        return ok().header("Content-Disposition", contentDisposition)
                .header("Content-Type", exportDelegatorService.getContentType(type))
                .body(response.toByteArray());
    }


    /**
     * Spring supplies the collaborators through this single constructor; they are not reassigned
     * afterwards.
     */
    public NumberAllCallNuxtController(final MiscService miscService,
                                       final CallListReportRequestNUXTMapper mapper,
                                       final OrgRequestEditorService orgRequestEditorService,
                                       final ExportDelegatorService exportDelegatorService,
                                       final INumberAllCallNuxtService numberAllCallService) {
        this.miscService = miscService;
        this.mapper = mapper;
        this.orgRequestEditorService = orgRequestEditorService;
        this.exportDelegatorService = exportDelegatorService;
        this.numberAllCallService = numberAllCallService;
    }
}
