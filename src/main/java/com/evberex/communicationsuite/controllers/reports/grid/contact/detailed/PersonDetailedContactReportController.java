/*
 * Serves the person detailed contact report through form-encoded POST requests, both as a grid and
 * as an export. The grid endpoint maps the form to a CallListReportRequest, filters it by
 * organisation and passes it, together with the current user, to the person report service. The
 * export endpoint applies favourite-report parameters and organisation preparation, sets the
 * viewer id and, for requests made from the UI, widens paging before querying. Non-empty results
 * are rendered by the export report service. Mapping errors, export errors and empty results
 * return 422 with a JSON message.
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
import com.evberex.communicationsuite.services.interfaces.reports.grid.contact.detailed.IPersonDetailedContactReportService;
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
 * Uses the same base path as the site controller; the /person and /site sub-paths tell them apart.
 */
@RestController
@CrossOrigin
@RequestMapping(value = "/report/contact/details",
        produces = APPLICATION_JSON_VALUE)
public class PersonDetailedContactReportController {

    /**
     * Each collaborator is assigned only in the constructor.
     */
    private MiscService miscService;
    private CallListReportRequestMapper mapper;
    private IExportReportService exportReportService;
    private OrgRequestEditorService orgRequestEditorService;

    private IPersonDetailedContactReportService personDetailedContactReportService;

    /**
     * Only the mapping step is guarded, so exceptions from the filter or the service are not
     * turned into 422 here.
     */
    @RateLimiter
    @Secured
    @PostMapping(value = "/person", consumes = APPLICATION_FORM_URLENCODED_VALUE)
    public ResponseEntity<?> getCallList(
            @RequestBody MultiValueMap<String, String> form,
            HttpServletRequest httpRequest
    ){
        // The user comes from the per-request context and is handed to the service together with
        // the request.
        User user = ContextManager.get().getUser();
        CallListReportRequest request = null;

        try {
            request = mapper.map(form);
        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }

        // The request is non-null at this point because the catch block above returns.
        orgRequestEditorService.filterRequest(request, httpRequest);

        return ResponseEntity.ok(personDetailedContactReportService.getPersonContacts(request, user));
    }
    
    /**
     * Before calling the export service, checks that at least one row exists, so an empty report
     * gives 422 with a localized message instead of an empty file.
     */
    @RateLimiter
    @Secured
    @PostMapping(value = "/person/export/{type}", consumes = APPLICATION_FORM_URLENCODED_VALUE)
    public ResponseEntity<?> getPersonCallList(
            @RequestBody MultiValueMap<String, String> form,
            @PathVariable("type") String type,
            HttpServletRequest httpRequest
    ){
        User user = ContextManager.get().getUser();
        // Messages and export labels come from the "messages" bundle in the user's locale.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        CallListReportRequest request = null;

        try {
            request = mapper.map(form);
            // The returned object replaces the mapped one, so every later step works on whatever
            // the favourite-parameter step returns.
            request = exportReportService.defineFavouriteReportParameters(form, request, mapper, bundle);
            // Unlike the grid endpoint, this call also receives the raw form as well as the
            // request.
            orgRequestEditorService.prepareRequestAndFilterOrganization(form, request, httpRequest);
        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }

        // Set on the request returned by the favourite and organisation steps, so the viewer id is
        // not lost if those steps swap the object.
        request.setViewerUserId(user.getUserId());

        // UI exports ignore the grid's paging: start becomes 0 and length becomes top. For
        // example, top=500 returns rows 0 to 499, and a null top gives Integer.MAX_VALUE, which
        // means no effective cap.
        if (exportReportService.isFromUI(form)) {
            request.setStart(0);
            request.setLength(request.getTop() == null ? Integer.MAX_VALUE : request.getTop());
        }

        // Here the page id is used as read, unlike the Nuxt controllers, which strip ".export"
        // from it.
        String pageId = miscService.getPageId(httpRequest);
        ReportResponse reportResponse = personDetailedContactReportService.getPersonContacts(request, user);
        JSONObject err = new JSONObject();

        if (reportResponse.getData().size() > 0) {
            ByteArrayOutputStream response;
            try {
                // A BadRequestException while building the export becomes a 422.
                response = exportReportService.getQueueableExportResponse(type, reportResponse, bundle, form, pageId, this.getClass());
            } catch (BadRequestException e) {
                err.put("message", e.getMessage());
                return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
            }
            // The bytes are returned without explicit Content-Type or Content-Disposition headers.
            return ResponseEntity.ok(response.toByteArray());
        }

        // Reached only when the report has no rows; the message text comes from the bundle key
        // Export_Empty.
        err.put("message", bundle.getString("Export_Empty"));
        return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
    }

    /**
     * Constructor injection of the five collaborators; no method replaces them later.
     */
    public PersonDetailedContactReportController(final MiscService miscService, final CallListReportRequestMapper mapper,
                                                final IExportReportService exportReportService, final OrgRequestEditorService orgRequestEditorService,
                                                final IPersonDetailedContactReportService personDetailedContactReportService) {
        this.miscService = miscService;
        this.mapper = mapper;
        this.exportReportService = exportReportService;
        this.orgRequestEditorService = orgRequestEditorService;
        this.personDetailedContactReportService = personDetailedContactReportService;
    }
}
