/*
 * Serves the person contact summary from form-encoded POST bodies, either as report data or as an
 * export file. Both endpoints turn the form into a CallListReportRequest with
 * CallListReportRequestMapper and take the current user from ContextManager. The data endpoint
 * stamps the viewer id and narrows organizations by the user's permissions for the page, while the
 * export endpoint first applies favourite report parameters and organization preparation. Export
 * hands non-empty results to IExportReportService for rendering and answers an empty result with
 * the localized Export_Empty message.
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
import com.evberex.communicationsuite.services.interfaces.reports.grid.contact.summary.IPersonSummaryContactReportService;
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

@CrossOrigin
@RestController
@RequestMapping(value = "/report/contact/summary", produces = "application/json")
public class PersonSummaryContactReportController {

    private MiscService miscService;
    private CallListReportRequestMapper mapper;
    private IExportReportService exportReportService;
    private OrgRequestEditorService orgRequestEditorService;
    private IPersonSummaryContactReportService personContactReportService;

    /**
     * Returns person contact data for the form; only a mapping failure is turned into a 422 here,
     * later exceptions propagate.
     */
    @RateLimiter
    @Secured
    @PostMapping(value = "/person", consumes = "application/x-www-form-urlencoded")
    public ResponseEntity<?> getCallList(@RequestBody MultiValueMap<String, String> form, HttpServletRequest httpRequest) {
        User user = ContextManager.get().getUser();

        CallListReportRequest request = null;
        try {
            request = mapper.map(form);
        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
        // The viewer id is set before the permission filter runs, so that filter and the service
        // both see it.
        request.setViewerUserId(user.getUserId());

        String pageId = miscService.getPageId(httpRequest);
        // Organizations are narrowed using the user and the page id, not the HTTP request
        // directly.
        orgRequestEditorService.organizationFilterByPermission(user, request, pageId);
        return ResponseEntity.ok(personContactReportService.getPersonContacts(request, user));
    }

    @RateLimiter
    @Secured
    @PostMapping(value = "/person/export/{type}", consumes = "application/x-www-form-urlencoded")
    public ResponseEntity<?> getPersonCallList(@RequestBody MultiValueMap<String, String> form,
                                            @PathVariable("type") String type, HttpServletRequest httpRequest) {
        // The messages bundle in the user's locale supplies error text and is passed to favourite
        // parameter handling and rendering.
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        CallListReportRequest request;
        try {
            request = mapper.map(form);
            // The returned request replaces the mapped one, so every later step uses whatever
            // object this call hands back.
            request = exportReportService.defineFavouriteReportParameters(form, request, mapper, bundle);
            // Unlike the data endpoint, preparation here also receives the raw form.
            orgRequestEditorService.prepareRequestAndFilterOrganization(form, request, httpRequest);
        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
        // The page id goes to the export renderer as MiscService returns it, with no suffix
        // removed.
        String pageId = miscService.getPageId(httpRequest);
        ReportResponse reportResponse = personContactReportService.getPersonContacts(request, user);
        JSONObject err = new JSONObject();
        // Only a result with at least one row is rendered; zero rows skip rendering and fall
        // through to the Export_Empty reply.
        if (reportResponse.getData().size() > 0) {
            ByteArrayOutputStream response;
            try {
                // A BadRequestException from rendering is reported as 422 with its message, using
                // the error object created above.
                response = exportReportService.getQueueableExportResponse(type, reportResponse,
                        bundle, form, pageId, getClass());
            } catch (BadRequestException e) {
                err.put("message", e.getMessage());
                return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
            }
            // The bytes are returned with status 200 and no explicit file name or content type
            // header.
            return ResponseEntity.ok(response.toByteArray());
        }
        // bundle.getString throws MissingResourceException if the key is absent from the user's
        // bundle.
        err.put("message", bundle.getString("Export_Empty"));
        return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
    }

    /**
     * The only constructor, so Spring supplies all five collaborators through it.
     */
    public PersonSummaryContactReportController(final MiscService miscService,
                                                final CallListReportRequestMapper mapper,
                                                final IExportReportService exportReportService,
                                                final OrgRequestEditorService orgRequestEditorService,
                                                final IPersonSummaryContactReportService personContactReportService) {
        this.miscService = miscService;
        this.mapper = mapper;
        this.exportReportService = exportReportService;
        this.orgRequestEditorService = orgRequestEditorService;
        this.personContactReportService = personContactReportService;
    }

}
