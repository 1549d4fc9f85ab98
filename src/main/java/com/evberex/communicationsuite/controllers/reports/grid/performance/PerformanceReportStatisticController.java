/*
 * Serves performance statistics from a form-encoded POST request. The form is mapped into a
 * CallListReportRequest, which is stamped with the current user's id as viewer. The request is
 * then restricted by organization permission for the page taken from the HTTP request, and finally
 * passed to the statistic service's getRelatedCalls. A form the mapper rejects yields HTTP 422
 * with a JSON {"message": ...} body.
 */
package com.evberex.communicationsuite.controllers.reports.grid.performance;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.MiscService;
import com.evberex.communicationsuite.services.filters.OrgRequestEditorService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.performance.IPerformanceReportStatisticService;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mapper.CallListReportRequestMapper;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@CrossOrigin
@RequestMapping(value = "/report",
        produces = "application/json")
public class PerformanceReportStatisticController {

    /**
     * All four collaborators are set only by the constructor.
     */
    private MiscService miscService;
    private CallListReportRequestMapper mapper;
    private OrgRequestEditorService reportHelperService;
    private IPerformanceReportStatisticService performanceReportStatisticService;

    /**
     * Returns the related-call statistics with status 200. Only mapping errors are turned into 422
     * here.
     */
    @RateLimiter
    @Secured
    @PostMapping(value = "/performance",
            consumes = "application/x-www-form-urlencoded")
    public ResponseEntity<?> getCallList(@RequestBody MultiValueMap<String, String> form,
                                         HttpServletRequest httpRequest) {
        User user = ContextManager.get().getUser();
        CallListReportRequest request = null;
        try {
            request = this.mapper.map(form);
        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
        // The viewer id always comes from the current user, replacing whatever the mapped form
        // set. This must happen before the permission filter below, which receives this request.
        request.setViewerUserId(user.getUserId());
        // The page id is read from the HTTP request so the permission filter can apply the rules
        // for this page.
        String pageId = this.miscService.getPageId(httpRequest);
        // This filter receives the user, the request and the page id explicitly instead of the
        // HTTP request, unlike filterRequest in the other report controllers.
        this.reportHelperService.organizationFilterByPermission(user, request, pageId);
        // The service receives the prepared request and the user, but not the HTTP request.
        return ResponseEntity.ok(this.performanceReportStatisticService.getRelatedCalls(request, user));
    }

    /**
     * Spring supplies the four collaborators through this single constructor.
     */
    public PerformanceReportStatisticController(final MiscService miscService,
                                                final CallListReportRequestMapper mapper,
                                                final OrgRequestEditorService reportHelperService,
                                                final IPerformanceReportStatisticService performanceReportStatisticService) {
        this.miscService = miscService;
        this.mapper = mapper;
        this.reportHelperService = reportHelperService;
        this.performanceReportStatisticService = performanceReportStatisticService;
    }

}
