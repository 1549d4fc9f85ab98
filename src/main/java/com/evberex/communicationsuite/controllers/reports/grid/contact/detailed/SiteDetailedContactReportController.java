/*
 * Serves the site detailed contact report through form-encoded POST requests, both as a grid and
 * as an export. Both endpoints map the form to a CallListReportRequest and pass it, together with
 * the current user, to the site report service. The export endpoint also applies favourite-report
 * parameters and organisation preparation, sets the viewer id and, for requests made from the UI,
 * removes paging limits before querying. Non-empty results are rendered by the export report
 * service. Mapping errors, export errors and empty results return 422 with a JSON message.
 */
package com.evberex.communicationsuite.controllers.reports.grid.contact.detailed;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.MiscService;
import com.evberex.communicationsuite.services.filters.OrgRequestEditorService;
import com.evberex.communicationsuite.services.interfaces.reports.IExportReportService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.contact.detailed.ISiteDetailedContactReportService;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mapper.CallListReportRequestMapper;

import java.io.ByteArrayOutputStream;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import static org.springframework.http.MediaType.APPLICATION_FORM_URLENCODED_VALUE;
import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;

/**
 * Uses the same base path as the person form controller; the /site sub-path is what makes its
 * routes distinct.
 */
@RestController
@CrossOrigin
@RequestMapping(value = "/report/contact/details",
        produces = APPLICATION_JSON_VALUE)
public class SiteDetailedContactReportController {

    /**
     * Assigned only by the constructor.
     */
    private MiscService miscService;
    private CallListReportRequestMapper mapper;
    private IExportReportService exportReportService;
    private OrgRequestEditorService orgRequestEditorService;

    private ISiteDetailedContactReportService siteDetailedContactReportService;

    /**
     * Only the mapping is inside the try, so exceptions from filtering or from the service are not
     * turned into JSON error bodies.
     */
    @RateLimiter
    @Secured
    @PostMapping(value = "/site", consumes = APPLICATION_FORM_URLENCODED_VALUE)
    public ResponseEntity<?> getCallList(
            @RequestBody MultiValueMap<String, String> form,
            HttpServletRequest httpRequest
    ){
        // The user is taken from the request context and passed to the site service.
        User user = ContextManager.get().getUser();
        CallListReportRequest request = null;

        try {
            request = mapper.map(form);
        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }

        // The request cannot be null here, because a mapping failure returns early.
        orgRequestEditorService.filterRequest(request, httpRequest);

        return ResponseEntity.ok(siteDetailedContactReportService.getSiteContacts(request, user));
    }

    /**
     * An empty report is answered with 422 and a localized message, and the export service runs
     * only when there are rows.
     */
    @RateLimiter
    @Secured
    @PostMapping(value = "/site/export/{type}", consumes = APPLICATION_FORM_URLENCODED_VALUE)
    public ResponseEntity<?> getSiteCallList(
            @RequestBody MultiValueMap<String, String> form,
            @PathVariable("type") String type,
            HttpServletRequest httpRequest
    ){
        User user = ContextManager.get().getUser();
        // Messages and file labels are read from the "messages" bundle in the user's locale.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        CallListReportRequest request = null;

        try {
            request = mapper.map(form);
            // The favourite step's return value replaces the request, so later steps use the
            // object it returns.
            request = exportReportService.defineFavouriteReportParameters(form, request, mapper, bundle);
            // Receives the raw form along with the request, whereas the grid endpoint's
            // filterRequest receives only the request.
            orgRequestEditorService.prepareRequestAndFilterOrganization(form, request, httpRequest);
        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }

        // Applied to the request produced by the steps above, so the viewer id is kept even if
        // those steps return a new object.
        request.setViewerUserId(user.getUserId());

        // UI exports start at row 0 and take top rows: top=200 gives rows 0 to 199, and a null top
        // gives Integer.MAX_VALUE, meaning every row.
        if (exportReportService.isFromUI(form)) {
            request.setStart(0);
            request.setLength(request.getTop() == null ? Integer.MAX_VALUE : request.getTop());
        }

        // The page id is passed to the export service as read, without any suffix trimmed.
        String pageId = miscService.getPageId(httpRequest);
        ReportResponse reportResponse = siteDetailedContactReportService.getSiteContacts(request, user);
        JSONObject err = new JSONObject();

        if (reportResponse.getData().size() > 0) {
            ByteArrayOutputStream response;
            try {
                // A BadRequestException from the export service becomes a 422 with its message.
                response = exportReportService.getQueueableExportResponse(type, reportResponse, bundle, form, pageId, this.getClass());
            } catch (BadRequestException e) {
                err.put("message", e.getMessage());
                return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
            }
            // Returns the raw bytes without setting download or content-type headers.
            return ResponseEntity.ok(response.toByteArray());
        }

        // Reached only when no rows came back; the text is the bundle entry Export_Empty.
        err.put("message", bundle.getString("Export_Empty"));
        return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
    }

    /**
     * Spring injects the five collaborators here, and they are not replaced afterwards.
     */
    public SiteDetailedContactReportController(final MiscService miscService, final CallListReportRequestMapper mapper,
                                               final IExportReportService exportReportService, final OrgRequestEditorService orgRequestEditorService,
                                                final ISiteDetailedContactReportService siteDetailedContactReportService) {
        this.miscService = miscService;
        this.mapper = mapper;
        this.exportReportService = exportReportService;
        this.orgRequestEditorService = orgRequestEditorService;
        this.siteDetailedContactReportService = siteDetailedContactReportService;
    }
}
