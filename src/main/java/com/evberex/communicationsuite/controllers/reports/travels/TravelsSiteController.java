/*
 * Serves the site-level travels report over GET. The query map becomes an OrganizationGsm request,
 * OrgRequestEditorService processes it using the servlet request, and the site report service
 * builds the result with a page id from MiscService. The dependencies are set once through the
 * constructor. The three caught exception types are turned into 422 responses carrying a JSON
 * message.
 */
package com.evberex.communicationsuite.controllers.reports.travels;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.settings.OrganizationGsm;
import com.evberex.communicationsuite.services.MiscService;
import com.evberex.communicationsuite.services.filters.OrgRequestEditorService;
import com.evberex.communicationsuite.services.interfaces.reports.travels.ITravelsSiteService;
import com.evberex.communicationsuite.utilities.mapper.TravelsReportRequestMapper;

import java.security.InvalidParameterException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@CrossOrigin
@RequestMapping(value = "n/report/travels/site", produces = "application/json")
public class TravelsSiteController {
    private TravelsReportRequestMapper mapper;
    /**
     * This holds the OrgRequestEditorService that prepares each mapped request before the site
     * service sees it.
     */
    private OrgRequestEditorService reportHelperService;
    private MiscService miscService;
    private ITravelsSiteService travelsSiteService;

    @RateLimiter
    @Secured
    @GetMapping
    public ResponseEntity<?> getListDetail(@RequestParam Map<String, String> params, HttpServletRequest httpRequest, @RequestBody(required = false) OrganizationGsm organizationGsm) {
        try {
            // Filters come only from the query-string map. A mapping failure of a caught type ends
            // in the 422 branch.
            OrganizationGsm request = mapper.map(params);
            // The call's result is discarded, so it can act only by mutating request or by
            // throwing. It must run before the report is built.
            reportHelperService.filterRequest(request, httpRequest);
            // The page id comes from the servlet request, separate from the mapped filters. The
            // site service result is sent with status 200.
            return ResponseEntity.ok(travelsSiteService.getTravelsReport(request, miscService.getPageId(httpRequest)));
        } catch (BadRequestException | UnprocessableEntityException | InvalidParameterException e) {
            // The error is serialized to JSON text under message. All three caught types give 422,
            // and other exceptions propagate.
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
    }

    /**
     * Spring injects the four dependencies through this single constructor.
     */
    public TravelsSiteController(final TravelsReportRequestMapper mapper,
                                 final OrgRequestEditorService reportHelperService,
                                 final MiscService miscService,
                                 final ITravelsSiteService travelsSiteService) {
        this.mapper = mapper;
        this.reportHelperService = reportHelperService;
        this.miscService = miscService;
        this.travelsSiteService = travelsSiteService;
    }
}
