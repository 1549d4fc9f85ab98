/*
 * Serves the department contact summary as JSON grid data and as a downloadable export, both built
 * from query parameters. Each endpoint maps the parameters into a CallListReportNuxtRequest, lets
 * OrgRequestEditorService adjust it against the HTTP request, and asks the department summary
 * service for rows under a page id from MiscService. The export path then has
 * ExportDelegatorService check the result, render it to bytes and supply the file name and content
 * type headers. Mapping and filtering failures become 422 responses with a JSON message, and a
 * PayloadTooLargeException during export becomes 413.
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
import com.evberex.communicationsuite.services.interfaces.reports.grid.contact.summary.IDepartmentSummaryContactReportNuxtService;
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

/**
 * Shares its base path with the person NUXT controller; the two are told apart only by the
 * department and person sub-paths.
 */
@CrossOrigin
@RestController
@RequestMapping(value = "/n/report/contact/summary", produces = "application/json")
public class DepartmentSummaryContactReportNuxtController {

    /**
     * Each collaborator is set once by the constructor and never reassigned.
     */
    private MiscService miscService;
    private CallListReportRequestNUXTMapper mapper;
    private OrgRequestEditorService orgRequestEditorService;
    private ExportDelegatorService exportDelegatorService;
    private IDepartmentSummaryContactReportNuxtService departmentSummaryContactReportNuxtService;

    /**
     * Returns the department grid for the current query string, passing the page id exactly as
     * MiscService reports it, whereas export strips an export suffix first.
     */
    @RateLimiter
    @Secured
    @GetMapping("/department")
    public ResponseEntity<?> getCallList(@RequestParam Map<String, String> params,
                                         HttpServletRequest httpRequest,
                                         @RequestBody(required = false) CallListReportNuxtRequest callListReportNuxtRequest) {
        try {
            // Filtering must follow mapping because it works on the mapped request; any return
            // value of filterRequest is ignored, so its effect has to land on request itself.
            CallListReportNuxtRequest request = mapper.map(params);
            orgRequestEditorService.filterRequest(request, httpRequest);

            return ResponseEntity.ok(departmentSummaryContactReportNuxtService.getDepartmentContacts(request, miscService.getPageId(httpRequest)));
        } catch (BadRequestException | UnprocessableEntityException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
    }

    @RateLimiter
    @Secured
    @GetMapping("/department/export/{type}")
    public ResponseEntity<?> export(@PathVariable("type") String type,
                                    @RequestParam Map<String, String> params,
                                    HttpServletRequest httpRequest,
                                    @RequestBody(required = false) CallListReportNuxtRequest callListReportNuxtRequest) {
        // These lines run outside the try, so nothing they throw is turned into a JSON error; the
        // messages bundle in the user's locale is later handed to the export renderer.
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // One error object is shared by both catch blocks, each filling its message before
        // returning.
        JSONObject err = new JSONObject();
        // Declared outside the try so the rendering code below can use them; every catch returns,
        // so both are assigned whenever that code runs.
        CallListReportNuxtRequest request;
        GridResponse<ReportModel> gridResponse;
        try {
            // The path type is written into the bound params map under exportType before mapping,
            // so the mapper reads it like any other query parameter.
            params.put("exportType", type);
            request = mapper.map(params);
            orgRequestEditorService.prepareRequestAndFilterOrganization(request, httpRequest);
            String pageId = miscService.getPageId(httpRequest);
            // The page id must contain ".export": everything from its last occurrence is cut off,
            // so "x.export.csv" becomes "x"; without it lastIndexOf gives -1 and substring throws
            // StringIndexOutOfBoundsException, which is not caught here.
            gridResponse = departmentSummaryContactReportNuxtService.getDepartmentContacts(request, pageId.substring(0, pageId.lastIndexOf(".export")));
            // Its return value is ignored, so only an exception from it can stop the export.
            exportDelegatorService.isExportable(request, gridResponse, httpRequest);
        } catch (BadRequestException | UnprocessableEntityException e) {
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        } catch (PayloadTooLargeException e) {
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.PAYLOAD_TOO_LARGE).body(err.toString());
        }

        // Rendering and header building happen after the try, so exceptions from them are not
        // mapped to a JSON error.
        ByteArrayOutputStream response = exportDelegatorService.getExportResponse(request, gridResponse, bundle, getClass());
        String contentDisposition = exportDelegatorService.getContentDisposition(gridResponse.getMeta().getName(), type);
        // Success is a 200 carrying the raw export bytes, with Content-Disposition and
        // Content-Type both derived from the requested type.
        return ResponseEntity.ok()
                .header(HttpHeaders.CONTENT_DISPOSITION, contentDisposition)
                .header(HttpHeaders.CONTENT_TYPE, exportDelegatorService.getContentType(type))
                .body(response.toByteArray());
    }


    /**
     * The only constructor, so Spring supplies all five collaborators through it.
     */
    public DepartmentSummaryContactReportNuxtController(final MiscService miscService,
                                                        final CallListReportRequestNUXTMapper mapper,
                                                        final OrgRequestEditorService orgRequestEditorService,
                                                        final ExportDelegatorService exportDelegatorService,
                                                        final IDepartmentSummaryContactReportNuxtService departmentSummaryContactReportNuxtService) {
        this.miscService = miscService;
        this.mapper = mapper;
        this.orgRequestEditorService = orgRequestEditorService;
        this.exportDelegatorService = exportDelegatorService;
        this.departmentSummaryContactReportNuxtService = departmentSummaryContactReportNuxtService;
    }
}
