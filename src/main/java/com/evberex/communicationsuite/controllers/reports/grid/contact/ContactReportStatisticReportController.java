/*
 * Serves a form-encoded POST that returns a call list for one group named in the path. The handler
 * reads the current user from ContextManager and maps the form into a CallListReportRequest. It
 * then stamps the request with the viewer's user id and narrows it by organization permissions for
 * the page id taken from the HTTP request. Finally it passes the request, the user and the group
 * id to the statistic service, whose result becomes the 200 body. A mapping failure ends the call
 * early with a 422 JSON body that carries the exception message.
 */
package com.evberex.communicationsuite.controllers.reports.grid.contact;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.MiscService;
import com.evberex.communicationsuite.services.filters.OrgRequestEditorService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.contact.IContactReportStatisticReportService;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mapper.CallListReportRequestMapper;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@CrossOrigin
@RequestMapping(value = "/report/call/list/person",
        produces = MediaType.APPLICATION_JSON_VALUE)
public class ContactReportStatisticReportController {

    /**
     * All four collaborators are assigned only in the single constructor, through which Spring
     * supplies them.
     */
    private MiscService miscService;
    private CallListReportRequestMapper mapper;
    private OrgRequestEditorService reportHelperService;
    private IContactReportStatisticReportService contactReportStatisticReportService;

    /**
     * The method returns contacts call list for the given modal.
     * @param form from request
     * @param groupId modal type name
     * @param httpRequest HTTP request
     * @return 422 with an error message if the form cannot be mapped into
     *          {@link CallListReportRequest} model.
     */
    @RateLimiter
    @Secured
    @PostMapping(value = "/modal/{group_id}", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    public ResponseEntity<?> getCallList(@RequestBody MultiValueMap<String, String> form, HttpServletRequest httpRequest, @PathVariable("group_id") String groupId) {
        User user = ContextManager.get().getUser();
        // Starts as null so that it is definitely assigned after the try; the catch always
        // returns, so the code below runs only with a mapped request.
        CallListReportRequest request = null;
        try {
            request = mapper.map(form);
        } catch (BadRequestException e) {
            // The error body is a JSON object with a single "message" key holding the exception
            // text, serialized to a string.
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY)
                    .body(err.toString());
        }
        // The viewer id is set before the permission filter and the service call, and both of them
        // receive this request.
        request.setViewerUserId(user.getUserId());

        // The page id is read from the HTTP request and passed to the permission filter together
        // with the user.
        String pageId = miscService.getPageId(httpRequest);
        // Any return value is ignored, so the filter's effect reaches the service only through
        // changes made to request in place.
        reportHelperService.organizationFilterByPermission(user, request, pageId);
        return ResponseEntity.ok(contactReportStatisticReportService.getCallList(request, user, groupId));
    }

    /**
     * @param miscService service with collection of miscellaneous methods.
     *
     * @param mapper The call list request mapper.
     *
     * @param reportHelperService Organization request editor service.
     *
     * @param contactReportStatisticReportService Contact report statistic service.
     */
    public ContactReportStatisticReportController(
            final MiscService miscService,
            final CallListReportRequestMapper mapper,
            final OrgRequestEditorService reportHelperService,
            final IContactReportStatisticReportService contactReportStatisticReportService) {
        this.miscService = miscService;
        this.mapper = mapper;
        this.reportHelperService = reportHelperService;
        this.contactReportStatisticReportService = contactReportStatisticReportService;
    }

}
