/*
 * Serves the person contact summary as JSON grid data and as a downloadable export, both built
 * from query parameters. A request is mapped from the parameters, adjusted by
 * OrgRequestEditorService using the HTTP request, and passed with a page id to the person summary
 * service. For export, ExportDelegatorService checks the grid result, renders it, and derives the
 * Content-Disposition and Content-Type headers from the report name and requested type.
 * BadRequestException and UnprocessableEntityException become 422 with a JSON message;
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
import com.evberex.communicationsuite.services.interfaces.reports.grid.contact.summary.IPersonSummaryContactReportNuxtService;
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
 * Shares its base path with the department NUXT controller; only the person and department
 * sub-paths tell them apart.
 */
@CrossOrigin
@RestController
@RequestMapping(value = "/n/report/contact/summary", produces = "application/json")
public class PersonSummaryContactReportNuxtController {

    /**
     * Each collaborator is set once by the constructor and never reassigned.
     */
    private MiscService miscService;
    private CallListReportRequestNUXTMapper mapper;
    private OrgRequestEditorService orgRequestEditorService;
    private ExportDelegatorService exportDelegatorService;
    private IPersonSummaryContactReportNuxtService personSummaryContactReportNuxtService;


    /**
     * Returns the person grid for the current query string; the page id is passed whole, while
     * export strips its export suffix.
     */
    @RateLimiter
    @Secured
    @GetMapping("/person")
    public ResponseEntity<?> getCallList(@RequestParam Map<String, String> params,
                                         HttpServletRequest httpRequest,
                                         @RequestBody(required = false) CallListReportNuxtRequest callListReportNuxtRequest) {
        try {
            // Mapping comes first because filtering works on the mapped request; any return value
            // of filterRequest is ignored, so its changes must be made on request itself.
            CallListReportNuxtRequest request = mapper.map(params);
            orgRequestEditorService.filterRequest(request, httpRequest);

            return ResponseEntity.ok(personSummaryContactReportNuxtService.getPersonContacts(request, miscService.getPageId(httpRequest)));
        } catch (BadRequestException | UnprocessableEntityException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
    }

    @RateLimiter
    @Secured
    @GetMapping("/person/export/{type}")
    public ResponseEntity<?> export(@PathVariable("type") String type,
                                    @RequestParam Map<String, String> params,
                                    HttpServletRequest httpRequest,
                                    @RequestBody(required = false) CallListReportNuxtRequest callListReportNuxtRequest) {
        // The user and bundle are read outside the try, so any failure here escapes as an ordinary
        // exception rather than a JSON error.
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // The single error object is filled by whichever catch block runs.
        JSONObject err = new JSONObject();
        // Declared before the try so the rendering below can use them; every catch returns, so
        // both are assigned when rendering runs.
        CallListReportNuxtRequest request;
        GridResponse<ReportModel> gridResponse;
        try {
            // The path type is written into the bound params map under exportType, letting the
            // mapper treat it as a normal query parameter.
            params.put("exportType", type);
            request = mapper.map(params);
            // Export uses prepareRequestAndFilterOrganization, while the grid endpoint uses
            // filterRequest.
            orgRequestEditorService.prepareRequestAndFilterOrganization(request, httpRequest);
            String pageId = miscService.getPageId(httpRequest);
            // The page id must contain ".export": it is cut at the last occurrence, so
            // "p.export.pdf" becomes "p"; otherwise substring gets -1 and throws
            // StringIndexOutOfBoundsException, which is not caught.
            gridResponse = personSummaryContactReportNuxtService.getPersonContacts(request, pageId.substring(0, pageId.lastIndexOf(".export")));
            // The return value is ignored, so only an exception thrown here can block the export.
            exportDelegatorService.isExportable(request, gridResponse, httpRequest);
        } catch (BadRequestException | UnprocessableEntityException e) {
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        } catch (PayloadTooLargeException e) {
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.PAYLOAD_TOO_LARGE).body(err.toString());
        }

        // Rendering and header building sit outside the try, so their exceptions are not turned
        // into JSON errors.
        ByteArrayOutputStream response = exportDelegatorService.getExportResponse(request, gridResponse, bundle, getClass());
        String contentDisposition = exportDelegatorService.getContentDisposition(gridResponse.getMeta().getName(), type);
        // A 200 response carrying the raw bytes, with file name and content type headers both
        // chosen from the requested type.
        return ResponseEntity.ok()
                .header(HttpHeaders.CONTENT_DISPOSITION, contentDisposition)
                .header(HttpHeaders.CONTENT_TYPE, exportDelegatorService.getContentType(type))
                .body(response.toByteArray());
    }


    /**
     * The only constructor, so Spring injects all five collaborators through it.
     */
    public PersonSummaryContactReportNuxtController(final MiscService miscService,
                                                    final CallListReportRequestNUXTMapper mapper,
                                                    final OrgRequestEditorService orgRequestEditorService,
                                                    final ExportDelegatorService exportDelegatorService,
                                                    final IPersonSummaryContactReportNuxtService personSummaryContactReportNuxtService) {
        this.miscService = miscService;
        this.mapper = mapper;
        this.orgRequestEditorService = orgRequestEditorService;
        this.exportDelegatorService = exportDelegatorService;
        this.personSummaryContactReportNuxtService = personSummaryContactReportNuxtService;
    }
}
