/*
 * Serves one POST endpoint that returns the concurrent-usage report across all hunt groups for
 * callees. The form body is mapped into a CallListReportRequest and stamped with the signed-in
 * user's id. The request is then narrowed to the organizations that user may see under a fixed
 * permission key, tagged with a report id and passed to the report service, whose ReportResponse
 * becomes the JSON body. A mapping failure ends the request early with a 422 reply carrying the
 * exception message.
 */
package com.evberex.communicationsuite.controllers.reports.grid.concurrentlyUsage;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.filters.OrgRequestEditorService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.concurrentlyUsage.IConcurrentlyUsageHuntCalleeAllService;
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

@RestController
@CrossOrigin
@RequestMapping(value = "/report/hunt/callee/concurrent", produces = MediaType.APPLICATION_JSON_VALUE)
public class ConcurrentlyUsageHuntCalleeAllController {
    /**
     * call list report request mapper.
     */
    private CallListReportRequestMapper mapper;
    /**
     * org request editor service.
     */
    private OrgRequestEditorService reportHelperService;

    /**
     * Concurrently usage hunt callee all service interface.
     */
    private IConcurrentlyUsageHuntCalleeAllService concurrentlyUsageHuntCalleeAllService;

    /**
     * Retrieve Concurrent hunt for All hunt.
     *
     * @param httpRequest http request
     * @param form        request form
     * @return Concurrent report data
     * @throws BadRequestException bad request exception
     */
    public @RateLimiter @Secured
    @PostMapping(value = "/summary", consumes = "application/x-www-form-urlencoded", produces = "application/json; charset=utf-8")
    ResponseEntity<?> getConcurrentHuntData(final HttpServletRequest httpRequest,
                                            final @RequestParam MultiValueMap<String, String> form) throws BadRequestException {
        // The user comes from the request context, not from the form, so the viewer id and the
        // organization filter below follow the signed-in user.
        final User user = ContextManager.get().getUser();

        CallListReportRequest request;
        // Only a BadRequestException from the mapper is caught here. It becomes a 422 whose body
        // has the form {"message":"..."}, so the service is never called with an unmapped request.
        try {
            request = mapper.map(form);
        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
        // Overwrites any viewer id that mapping produced with the id of the signed-in user.
        request.setViewerUserId(user.getUserId());
        // The permission key is a fixed string here rather than a page id derived from the servlet
        // request, so changing the URL mapping does not change which permission gates the
        // organization filter.
        reportHelperService.organizationFilterByPermission(user, request, "report.hunt.callee.concurrent");
        request.setReportId("concurrently-hunt-group-all");

        // A BadRequestException thrown by the service is not caught by the try above and leaves
        // this method through its throws clause.
        ReportResponse data = concurrentlyUsageHuntCalleeAllService.getConcurrentHuntData(request, user);
        return ResponseEntity.ok().body(data);
    }

    /**
     * Ctr.
     *
     * @param callListReportRequestMapper              call list report request mapper
     * @param orgRequestEditorService                  org request editor service
     * @param iConcurrentlyUsageHuntCalleeAllService concurrently usage hunt callee all service
     */
    public ConcurrentlyUsageHuntCalleeAllController(final CallListReportRequestMapper callListReportRequestMapper,
                                                    final OrgRequestEditorService orgRequestEditorService,
                                                    final IConcurrentlyUsageHuntCalleeAllService iConcurrentlyUsageHuntCalleeAllService) {
        // The dependencies are assigned once in the constructor and only read by the handler
        // afterwards, so the controller keeps no per-request state in fields.
        this.mapper = callListReportRequestMapper;
        this.reportHelperService = orgRequestEditorService;
        this.concurrentlyUsageHuntCalleeAllService = iConcurrentlyUsageHuntCalleeAllService;
    }
}
