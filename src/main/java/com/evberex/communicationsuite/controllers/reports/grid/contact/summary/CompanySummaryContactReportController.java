/*
 * Serves the company-level summary contact report from form-encoded POST bodies, either as report
 * data or as an export file of a chosen type. Each form is mapped into a CallListReportRequest,
 * passed through OrgRequestEditorService, and queried through the company summary service along
 * with the current user from ContextManager. The export path also applies favourite-report
 * parameters, sets the viewer user id, resets paging for UI-originated requests, and hands
 * non-empty results to the export service; an empty result is refused with a localised message.
 * Each BadRequestException caught here becomes a 422 with a JSON message field.
 */
package com.evberex.communicationsuite.controllers.reports.grid.contact.summary;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.MiscService;
import com.evberex.communicationsuite.services.filters.OrgRequestEditorService;
import com.evberex.communicationsuite.services.interfaces.reports.IExportReportService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.contact.summary.ICompanySummaryContactReportService;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mapper.CallListReportRequestMapper;

import java.io.ByteArrayOutputStream;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Shares the /report/contact/summary prefix with DepartmentSummaryContactReportController, so only
 * the /company subpaths belong to this class.
 */
@RestController
@CrossOrigin
@RequestMapping(value = "/report/contact/summary", produces = MediaType.APPLICATION_JSON_VALUE)
public class CompanySummaryContactReportController {
    private MiscService miscService;

    private CallListReportRequestMapper mapper;

    /**
     * Applies favourite-report parameters, tells UI-originated forms apart, and produces export
     * bytes.
     */
    private IExportReportService exportReportService;

    private OrgRequestEditorService orgRequestEditorService;

    private ICompanySummaryContactReportService companySummaryContactReportService;

    /**
     * Returns the company summary as JSON for a form-encoded POST.
     */
    @RateLimiter
    @Secured
    @PostMapping(value = "/company", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    public ResponseEntity<?> getCallList(@RequestBody MultiValueMap<String, String> form, HttpServletRequest httpRequest) {
        User user = ContextManager.get().getUser();

        // Stays null until mapping succeeds; the early return in the catch keeps a null request
        // from reaching filterRequest.
        CallListReportRequest request = null;
        try
        {
            request = mapper.map(form);
        }
        catch(BadRequestException e){
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }

        // This call is outside the try block, so exceptions from it are not turned into 422 by
        // this method.
        orgRequestEditorService.filterRequest(request, httpRequest);

        // The user goes to the service as a separate argument; this endpoint sets no viewer user
        // id on the request.
        return ResponseEntity.ok(companySummaryContactReportService.getCompanyContacts(request, user));
    }

    /**
     * Exports the company summary; the mapping steps must keep their order, because each later
     * step works on the request the earlier one produced.
     */
    @RateLimiter
    @Secured
    @PostMapping(value = "/company/export/{type}", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    public ResponseEntity<?> getCompanyCallList(@RequestBody MultiValueMap<String, String> form, @PathVariable("type") String type, HttpServletRequest httpRequest) {
        User user = ContextManager.get().getUser();
        // The user's locale picks the messages bundle, which supplies both export labels and the
        // Export_Empty text.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        CallListReportRequest request;
        try
        {
            request = mapper.map(form);
            // May hand back a different request object, and that object replaces the mapped one
            // for every later step.
            request = exportReportService.defineFavouriteReportParameters(form, request, mapper, bundle);
            // Receives the raw form as well as the request, so the editor can read fields the
            // mapper did not carry over.
            orgRequestEditorService.prepareRequestAndFilterOrganization(form, request, httpRequest);
        }
        catch(BadRequestException e){
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }

        // Records the current user as viewer on the request that the query will use.
        request.setViewerUserId(user.getUserId());
        // For UI-originated forms the paging is replaced by start 0 and a length of top, e.g. top
        // 250 asks for rows 0 to 249, while a null top gives Integer.MAX_VALUE and so asks for
        // every row.
        if (exportReportService.isFromUI(form)) {
            request.setStart(0);
            request.setLength(request.getTop() == null ? Integer.MAX_VALUE : request.getTop());
        }

        // The page id is read unchanged and forwarded to the export service.
        String pageId = miscService.getPageId(httpRequest);

        ReportResponse reportResponse = companySummaryContactReportService.getCompanyContacts(request, user);

        JSONObject err = new JSONObject();
        ByteArrayOutputStream response;
        // An empty result never reaches the export service and is answered with 422 instead.
        if (reportResponse.getData().size() > 0) {
            try {
                // The export service receives the form and page id as well as the data, type,
                // bundle and this controller's class.
                response = exportReportService.getQueueableExportResponse(type, reportResponse, bundle, form, pageId, getClass());
            } catch (BadRequestException e) {
                err.put("message", e.getMessage());
                return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
            }

            // The bytes are returned with status 200, and this method sets no file headers.
            return ResponseEntity.ok(response.toByteArray());
        } else {
            // bundle.getString throws MissingResourceException if Export_Empty is absent from the
            // user's bundle chain.
            err.put("message", bundle.getString("Export_Empty"));
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
    }

    /**
     * Spring injects all five collaborators through this single constructor.
     */
    public CompanySummaryContactReportController(final MiscService miscService,
                                                 final CallListReportRequestMapper mapper,
                                                 final IExportReportService exportReportService,
                                                 final OrgRequestEditorService orgRequestEditorService,
                                                 final ICompanySummaryContactReportService companySummaryContactReportService) {
        this.miscService = miscService;

        this.mapper = mapper;

        this.exportReportService = exportReportService;

        this.orgRequestEditorService = orgRequestEditorService;

        this.companySummaryContactReportService = companySummaryContactReportService;
    }
}
