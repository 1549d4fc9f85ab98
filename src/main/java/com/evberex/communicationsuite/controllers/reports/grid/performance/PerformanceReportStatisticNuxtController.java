/*
 * Serves performance statistics to GET requests whose query parameters arrive as a map. The NUXT
 * mapper builds a CallListReportNuxtRequest, which is stamped with the current user's id as
 * viewer. The request is then limited by organization permission for the page id read from the
 * HTTP request, and finally passed with the HTTP request and the user to getRelatedCalls. A
 * BadRequestException during these steps becomes HTTP 422 with a JSON {"message": ...} body.
 */
package com.evberex.communicationsuite.controllers.reports.grid.performance;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.MiscService;
import com.evberex.communicationsuite.services.filters.OrgRequestEditorService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.performance.IPerformanceReportStatisticNuxtService;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mapper.CallListReportRequestNUXTMapper;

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
@RequestMapping(value = "/n/report",
        produces = "application/json")
public class PerformanceReportStatisticNuxtController {

    /**
     * These collaborators are assigned only in the constructor.
     */
    private MiscService miscService;
    private CallListReportRequestNUXTMapper mapper;
    private OrgRequestEditorService orgRequestEditorService;
    private IPerformanceReportStatisticNuxtService performanceReportStatisticService;

    /**
     * Returns the related-call statistics with status 200. The optional request body is accepted
     * by the signature but not read; all input comes from the query parameters.
     */
    @RateLimiter
    @Secured
    @GetMapping(value = "/performance")
    public ResponseEntity<?> getCallList(@RequestParam Map<String, String> params,
                                         HttpServletRequest httpRequest,
                                         @RequestBody(required = false) CallListReportNuxtRequest callListReportNuxtRequest) {
        User user = ContextManager.get().getUser();
        // Every step sits inside this try block, so a BadRequestException from mapping, filtering
        // or the service becomes a 422 response. Other exceptions are not handled here.
        try {
            CallListReportNuxtRequest request = this.mapper.map(params);
            // The viewer id is overwritten with the current user's id before permission filtering,
            // so the filter and the service both work with this user as viewer.
            request.setViewerUserId(user.getUserId());
            String pageId = this.miscService.getPageId(httpRequest);
            // Permission filtering uses the page id read just above, together with the user and
            // the already stamped request.
            this.orgRequestEditorService.organizationFilterByPermission(user, request, pageId);
            // Unlike the form-based statistics endpoint, this service call also receives the raw
            // HTTP request.
            return ResponseEntity.ok(this.performanceReportStatisticService.getRelatedCalls(httpRequest, request, user));
        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
    }

    /**
     * Spring injects the four collaborators through this single constructor.
     */
    public PerformanceReportStatisticNuxtController(final MiscService miscService,
                                                    final CallListReportRequestNUXTMapper mapper,
                                                    final OrgRequestEditorService orgRequestEditorService,
                                                    final IPerformanceReportStatisticNuxtService performanceReportStatisticService) {
        this.miscService = miscService;
        this.mapper = mapper;
        this.orgRequestEditorService = orgRequestEditorService;
        this.performanceReportStatisticService = performanceReportStatisticService;
    }

}
