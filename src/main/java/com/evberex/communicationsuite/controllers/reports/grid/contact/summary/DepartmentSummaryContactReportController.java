/*
 * Serves the department-level summary contact report from form-encoded POST bodies, as report data
 * or as an export file of a chosen type. Each form is mapped into a CallListReportRequest, passed
 * through OrgRequestEditorService, and queried through the department summary service with the
 * current user from ContextManager. The export path also applies favourite-report parameters, then
 * sends non-empty results to the export service together with the page id, while an empty result
 * gets a localised refusal. Each BadRequestException caught here becomes a 422 with a JSON message
 * field.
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
import com.evberex.communicationsuite.services.interfaces.reports.grid.contact.summary.IDepartmentSummaryContactReportService;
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
 * Shares the /report/contact/summary prefix with CompanySummaryContactReportController; this class
 * owns only the /department subpaths.
 */
@RestController
@CrossOrigin
@RequestMapping(value = "/report/contact/summary", produces = MediaType.APPLICATION_JSON_VALUE)
public class DepartmentSummaryContactReportController {
    private MiscService miscService;

    private CallListReportRequestMapper mapper;

    /**
     * Applies favourite-report parameters and produces export bytes.
     */
    private IExportReportService exportReportService;

    private OrgRequestEditorService orgRequestEditorService;

    private IDepartmentSummaryContactReportService departmentContactReportService;

    /**
     * Returns the department summary as JSON for a form-encoded POST.
     */
    @RateLimiter
    @Secured
    @PostMapping(value = "/department", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    public ResponseEntity<?> getCallList(@RequestBody MultiValueMap<String, String> form, HttpServletRequest httpRequest) {
        User user = ContextManager.get().getUser();

        // Left null until mapping succeeds; the catch returns early, so the lines below never see
        // a null request.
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
        // Set before filterRequest, so the request already carries the viewer when the editor
        // runs.
        request.setViewerUserId(user.getUserId());

        // Outside the try block, so exceptions from this call are not turned into 422 by this
        // method.
        orgRequestEditorService.filterRequest(request, httpRequest);

        return ResponseEntity.ok(departmentContactReportService.getDepartmentContacts(request, user));
    }

    /**
     * Exports the department summary; this path sets no viewer user id and keeps the form's
     * paging, so the query runs on the request exactly as the favourite and filter steps left it.
     */
    @RateLimiter
    @Secured
    @PostMapping(value = "/department/export/{type}", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    public ResponseEntity<?> getDepartmentCallList(@RequestBody MultiValueMap<String, String> form, @PathVariable("type") String type, HttpServletRequest httpRequest) {
        User user = ContextManager.get().getUser();
        // The user's locale selects the messages bundle used for export labels and the
        // Export_Empty text.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        CallListReportRequest request;
        try
        {
            request = mapper.map(form);
            // Takes the freshly mapped request plus the mapper and may return another request,
            // which replaces the original before filtering.
            request = exportReportService.defineFavouriteReportParameters(form, request, mapper, bundle);
            // Receives the raw form alongside the request, so it can use fields the mapper did not
            // carry over.
            orgRequestEditorService.prepareRequestAndFilterOrganization(form, request, httpRequest);
        }
        catch(BadRequestException e){
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }

        // Read unchanged and passed on to the export service.
        String pageId = miscService.getPageId(httpRequest);

        ReportResponse reportResponse = departmentContactReportService.getDepartmentContacts(request, user);

        JSONObject err = new JSONObject();
        ByteArrayOutputStream response;
        // Only a non-empty result reaches the export service; an empty one is answered with 422.
        if (reportResponse.getData().size() > 0) {
            try {
                // The export service gets the type, data, bundle, raw form, page id and this
                // controller's class.
                response = exportReportService.getQueueableExportResponse(type, reportResponse, bundle, form, pageId, getClass());
            } catch (BadRequestException e) {
                err.put("message", e.getMessage());
                return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
            }

            // Returns the bytes with status 200; this method sets no file headers.
            return ResponseEntity.ok(response.toByteArray());
        } else {
            // bundle.getString throws MissingResourceException if Export_Empty is missing from the
            // user's bundle chain.
            err.put("message", bundle.getString("Export_Empty"));
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
    }

    /**
     * Spring injects all five collaborators through this single constructor.
     */
    public DepartmentSummaryContactReportController(final MiscService miscService,
                                                    final CallListReportRequestMapper mapper,
                                                    final IExportReportService exportReportService,
                                                    final OrgRequestEditorService orgRequestEditorService,
                                                    final IDepartmentSummaryContactReportService departmentContactReportService) {
        this.miscService = miscService;

        this.mapper = mapper;

        this.exportReportService = exportReportService;

        this.orgRequestEditorService = orgRequestEditorService;

        this.departmentContactReportService = departmentContactReportService;
    }
}
