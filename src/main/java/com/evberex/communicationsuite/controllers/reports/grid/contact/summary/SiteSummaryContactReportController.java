/*
 * Serves the site contact summary from form-encoded POST bodies, either as report data or as an
 * export file. Both endpoints map the form with CallListReportRequestMapper and fetch rows from
 * the site summary service for the current user taken from ContextManager. The data endpoint
 * filters the request against the HTTP request, while the export endpoint applies favourite report
 * parameters, prepares organizations, stamps the viewer id and, for UI requests, widens paging.
 * Non-empty results are rendered by IExportReportService; an empty result returns the localized
 * Export_Empty message with 422.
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
import com.evberex.communicationsuite.services.interfaces.reports.grid.contact.summary.ISiteSummaryContactReportService;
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
public class SiteSummaryContactReportController {

    private MiscService miscService;
    private CallListReportRequestMapper mapper;
    private IExportReportService exportReportService;
    private OrgRequestEditorService orgRequestEditorService;
    private ISiteSummaryContactReportService siteSummaryContactReportService;

    /**
     * Returns site contact data; only mapping failures become 422 here, and later exceptions
     * propagate.
     */
    @RateLimiter
    @Secured
    @PostMapping(value = "/site", consumes = "application/x-www-form-urlencoded")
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

        // Filtering uses the HTTP request and, unlike the person endpoint, sets no viewer id
        // before the service call.
        orgRequestEditorService.filterRequest(request, httpRequest);
        return ResponseEntity.ok(siteSummaryContactReportService.getSiteContacts(request, user));
    }

    @RateLimiter
    @Secured
    @PostMapping(value = "/site/export/{type}", consumes = "application/x-www-form-urlencoded")
    public ResponseEntity<?> getSiteCallList(@RequestBody MultiValueMap<String, String> form,
                                            @PathVariable("type") String type, HttpServletRequest httpRequest) {
        User user = ContextManager.get().getUser();
        // The messages bundle in the user's locale provides error text and is passed to favourite
        // handling and rendering.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        CallListReportRequest request;
        try {
            request = mapper.map(form);
            // The returned request replaces the mapped one, so later steps operate on whatever
            // object comes back.
            request = exportReportService.defineFavouriteReportParameters(form, request, mapper, bundle);
            orgRequestEditorService.prepareRequestAndFilterOrganization(form, request, httpRequest);
        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
        // The viewer id is set after preparation, so it takes effect regardless of what that step
        // did to the request.
        request.setViewerUserId(user.getUserId());
        // For UI exports paging restarts at row 0 and length becomes top, so top 50 gives 50 rows,
        // and a null top gives Integer.MAX_VALUE, 2147483647.
        if (exportReportService.isFromUI(form)) {
            request.setStart(0);
            request.setLength(request.getTop() == null ? Integer.MAX_VALUE : request.getTop());
        }
        // The page id is passed to the export renderer whole, with no suffix removed.
        String pageId = miscService.getPageId(httpRequest);
        ReportResponse reportResponse = siteSummaryContactReportService.getSiteContacts(request, user);
        JSONObject err = new JSONObject();
        // Zero rows skip rendering and fall through to the Export_Empty reply below.
        if (reportResponse.getData().size() > 0) {
            ByteArrayOutputStream response;
            try {
                // A BadRequestException from rendering becomes 422 with its message, using the
                // error object created above.
                response = exportReportService.getQueueableExportResponse(type, reportResponse,
                        bundle, form, pageId, getClass());
            } catch (BadRequestException e) {
                err.put("message", e.getMessage());
                return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
            }
            // The bytes go back with status 200 and no explicit file name or content type header.
            return ResponseEntity.ok(response.toByteArray());
        }
        // bundle.getString throws MissingResourceException if the key is absent from the user's
        // bundle.
        err.put("message", bundle.getString("Export_Empty"));
        return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
    }

    /**
     * The only constructor, so Spring injects all five collaborators through it.
     */
    public SiteSummaryContactReportController(final MiscService miscService, final CallListReportRequestMapper mapper,
                                                final IExportReportService exportReportService,
                                                final OrgRequestEditorService orgRequestEditorService,
                                                final ISiteSummaryContactReportService siteSummaryContactReportService) {
        this.miscService = miscService;
        this.mapper = mapper;
        this.exportReportService = exportReportService;
        this.orgRequestEditorService = orgRequestEditorService;
        this.siteSummaryContactReportService = siteSummaryContactReportService;
    }

}
