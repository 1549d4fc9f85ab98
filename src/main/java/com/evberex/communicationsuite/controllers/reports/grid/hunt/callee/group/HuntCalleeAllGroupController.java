package com.evberex.communicationsuite.controllers.reports.grid.hunt.callee.group;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.MiscService;
import com.evberex.communicationsuite.services.filters.OrgRequestEditorService;
import com.evberex.communicationsuite.services.interfaces.reports.IExportReportService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.hunt.callee.group.IHuntCalleeAllGroupService;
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
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * This class is controller class for Hunt Callee Report : Hunt Details tab : Group
 * type : All. It acts as a middle layer between UI views and Service layer.
 */
@CrossOrigin
@RestController
@RequestMapping(value = "report/hunt/callee/group", produces = MediaType.APPLICATION_JSON_VALUE)
public class HuntCalleeAllGroupController {

    /**
     * Class variables
     */
    private MiscService miscService;
    /**
     * Only the mapper, the organization filter and the service are used by the listing endpoint
     * below.
     */
    private CallListReportRequestMapper mapper;
    private OrgRequestEditorService reportHelperService;
    private IExportReportService exportReportService;
    private IHuntCalleeAllGroupService huntCalleeAllGroupService;

    /**
     * Get list for Hunt Analysis : Hunt Callee Report
     *
     * @param form
     * @param httpRequest
     * @return
     */
    @RateLimiter
    @Secured
    @PostMapping( value = "/summary" )
    public ResponseEntity<?> getList( @RequestParam MultiValueMap< String, String> form, HttpServletRequest httpRequest){

        //	Get logged in user object from Context Holder
        final User user = ContextManager.get().getUser();
        // Assigned only when mapping succeeds. The catch block returns, so the lines after it
        // always see a mapped request.
        CallListReportRequest request;

        // Map form data to call log report request object
        try {
            // Only mapping failures are caught here. A rejected form becomes a 422 response with
            // the exception message under "message", not a 400. Exceptions from the filter or the
            // service are not caught and propagate.
            request = mapper.map(form);
        } catch (BadRequestException exception) {
            JSONObject err =new JSONObject();
            err.put("message",exception.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }

        // assign user Id
        request.setViewerUserId(user.getUserId());

        // filter organization for user
        reportHelperService.filterRequest(request,httpRequest);

        // fetch result set
        Object result = huntCalleeAllGroupService.getCallList(request, user);

        // The service result is returned unchanged with status 200, so the service decides the
        // body's shape.
        return ResponseEntity.ok(result);

    }

    /**
     * Constructor for Appropriate Dependencies Injection
     *
     * @param miscService
     * @param mapper
     * @param reportHelperService
     * @param exportReportService
     * @param huntCalleeAllGroupService
     */
    public HuntCalleeAllGroupController(final MiscService miscService, final CallListReportRequestMapper mapper, final OrgRequestEditorService reportHelperService, final IExportReportService exportReportService, final IHuntCalleeAllGroupService huntCalleeAllGroupService) {
        // All collaborators are supplied once through this constructor and are not reassigned
        // afterwards.
        this.miscService = miscService;
        this.mapper = mapper;
        this.reportHelperService = reportHelperService;
        this.exportReportService = exportReportService;
        this.huntCalleeAllGroupService = huntCalleeAllGroupService;
    }
}
