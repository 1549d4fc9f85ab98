/*
 * Serves the person-level travels report over GET. Query parameters are mapped into an
 * OrganizationGsm request, which OrgRequestEditorService processes against the servlet request
 * before the person report service builds the result with a page id from MiscService. The
 * collaborators are fixed by the constructor. Errors of the three caught types produce 422 with a
 * JSON message, and other exceptions propagate to the framework.
 */
package com.evberex.communicationsuite.controllers.reports.travels;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.settings.OrganizationGsm;
import com.evberex.communicationsuite.services.MiscService;
import com.evberex.communicationsuite.services.filters.OrgRequestEditorService;
import com.evberex.communicationsuite.services.interfaces.reports.travels.ITravelsPersonService;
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
@RequestMapping(value = "n/report/travels/person", produces = "application/json")
public class TravelsPersonController {
    private TravelsReportRequestMapper mapper;
    /**
     * This holds the OrgRequestEditorService used to prepare each mapped request before the report
     * is built.
     */
    private OrgRequestEditorService reportHelperService;
    private ITravelsPersonService travelsPersonService;
    private MiscService miscService;

    @RateLimiter
    @Secured
    @GetMapping
    public ResponseEntity<?> getListDetail(@RequestParam Map<String, String> params, HttpServletRequest httpRequest, @RequestBody(required = false) OrganizationGsm organizationGsm) {
        try {
            // The report request comes only from the query-string map. Mapping failures of the
            // caught types lead to the 422 branch.
            OrganizationGsm request = mapper.map(params);
            // Its return value is ignored, so it can influence the report only by altering request
            // or by throwing. That is why it precedes the report call.
            reportHelperService.filterRequest(request, httpRequest);
            // The page id is taken from the servlet request and passed alongside the filtered
            // request. The result is returned as 200.
            return ResponseEntity.ok(travelsPersonService.getTravelsReport(request, miscService.getPageId(httpRequest)));
        } catch (BadRequestException | UnprocessableEntityException | InvalidParameterException e) {
            // The body is JSON text with one message key, and BadRequestException also maps to 422
            // here.
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
    }

    /**
     * Spring wires all four dependencies through this single constructor.
     */
    public TravelsPersonController(final TravelsReportRequestMapper mapper,
                                   final OrgRequestEditorService reportHelperService,
                                   final ITravelsPersonService travelsPersonService,
                                   final MiscService miscService) {
        this.mapper = mapper;
        this.reportHelperService = reportHelperService;
        this.travelsPersonService = travelsPersonService;
        this.miscService = miscService;
    }
}
