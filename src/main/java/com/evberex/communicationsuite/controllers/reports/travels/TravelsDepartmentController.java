/*
 * Serves the department-level travels report over GET, following the same steps as the other
 * report controllers in this package. The query map becomes an OrganizationGsm request,
 * OrgRequestEditorService works on it against the servlet request, and the department service
 * builds the report using a page id from MiscService. Failures of the three caught exception types
 * are answered with 422 and a JSON message. Other exceptions propagate.
 */
package com.evberex.communicationsuite.controllers.reports.travels;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.settings.OrganizationGsm;
import com.evberex.communicationsuite.services.MiscService;
import com.evberex.communicationsuite.services.filters.OrgRequestEditorService;
import com.evberex.communicationsuite.services.interfaces.reports.travels.ITravelsDepartmentService;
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
@RequestMapping(value = "n/report/travels/department", produces = "application/json")
public class TravelsDepartmentController {
    private TravelsReportRequestMapper mapper;
    /**
     * Despite its name, this holds the OrgRequestEditorService whose filterRequest prepares each
     * request before it reaches the report service.
     */
    private OrgRequestEditorService reportHelperService;
    private MiscService miscService;
    private ITravelsDepartmentService travelsDepartmentService;

    @RateLimiter
    @Secured
    @GetMapping
    public ResponseEntity<?> getListDetail(@RequestParam Map<String, String> params, HttpServletRequest httpRequest, @RequestBody(required = false) OrganizationGsm organizationGsm) {
        try {
            // Only the query parameters feed the mapped request. Mapping errors of the caught
            // types end in the 422 branch below.
            OrganizationGsm request = mapper.map(params);
            // The result is discarded, so this step matters only through changes to request or
            // through an exception. Moving it after the report call would drop its effect.
            reportHelperService.filterRequest(request, httpRequest);
            // The page id is derived from the servlet request, separately from the mapped filters.
            // The service result is returned with status 200.
            return ResponseEntity.ok(travelsDepartmentService.getTravelsReport(request, miscService.getPageId(httpRequest)));
        } catch (BadRequestException | UnprocessableEntityException | InvalidParameterException e) {
            // The error body is serialized to JSON text with a single message key. All three
            // exception types share status 422.
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
    }

    /**
     * Spring supplies the dependencies through this single constructor, and nothing reassigns them
     * later.
     */
    public TravelsDepartmentController(final TravelsReportRequestMapper mapper,
                                       final OrgRequestEditorService reportHelperService,
                                       final MiscService miscService,
                                       final ITravelsDepartmentService travelsDepartmentService) {
        this.mapper = mapper;
        this.reportHelperService = reportHelperService;
        this.miscService = miscService;
        this.travelsDepartmentService = travelsDepartmentService;
    }
}
