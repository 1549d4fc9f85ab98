/*
 * Serves a form-encoded POST to /dashboard/internal that returns the internal call list as JSON
 * for the user held in ContextManager. The handler maps the form into a CallListReportRequest.
 * OrgRequestEditorService then narrows it by the user's permissions for the page id that
 * MiscService reads from the servlet request, and IInternalCallReportService runs the narrowed
 * request. The four collaborators are assigned only in the constructor.
 */
package com.evberex.communicationsuite.controllers.reports.grid.internal;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.MiscService;
import com.evberex.communicationsuite.services.filters.OrgRequestEditorService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.internal.IInternalCallReportService;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mapper.CallListReportRequestMapper;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@CrossOrigin
@RequestMapping(
        value = "/dashboard/internal",
        produces = MediaType.APPLICATION_JSON_VALUE
)
public class InternalCallReportController {

    private MiscService miscService;

    private CallListReportRequestMapper mapper;

    /**
     * Named reportHelperService although its type is OrgRequestEditorService. The handler ignores
     * any value its filter call returns, so the filtering has to act on the request object passed
     * in.
     */
    private OrgRequestEditorService reportHelperService;

    private IInternalCallReportService internalCallReportService;

    @RateLimiter
    @Secured
    @PostMapping(
            value = "",
            consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE
    )
    public ResponseEntity<?> getCallList(@RequestBody MultiValueMap<String, String> form, HttpServletRequest httpRequest) {
        // Read once and used by both the permission filter and the report query, so both see the
        // same user.
        User user = ContextManager.get().getUser();
        CallListReportRequest request;
        // Only the mapping sits in the try. A BadRequestException from it becomes a 422 with a
        // body like {"message":"..."}; anything the filter or the report service throws is not
        // caught here.
        try {
            request = mapper.map(form);
        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
        // Must run before the report call, because the service receives this same request object
        // and would otherwise see the unfiltered criteria.
        reportHelperService.organizationFilterByPermission(user, request, miscService.getPageId(httpRequest));
        return ResponseEntity.ok(internalCallReportService.getCallList(request, user));
    }

    /**
     * Spring passes in all four collaborators through this single constructor.
     */
    public InternalCallReportController(final MiscService miscService, final CallListReportRequestMapper mapper, final OrgRequestEditorService reportHelperService, final IInternalCallReportService internalCallReportService) {
        this.miscService = miscService;
        this.mapper = mapper;
        this.reportHelperService = reportHelperService;
        this.internalCallReportService = internalCallReportService;
    }
}
