/*
 * Serves GET /n/dashboard/internal, which returns the internal call list as JSON from query
 * parameters instead of a form body. The parameters arrive as a flat map, so when a name repeats
 * only its first value is seen. CallListReportRequestNUXTMapper turns that map into a
 * CallListReportNuxtRequest. The page id from MiscService is read once and shared by the
 * permission filter and the report service, which takes it as an extra argument. Mapping,
 * filtering and querying sit in one try, so a BadRequestException or UnprocessableEntityException
 * from any of them becomes a JSON error body.
 */
package com.evberex.communicationsuite.controllers.reports.grid.internal;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.MiscService;
import com.evberex.communicationsuite.services.filters.OrgRequestEditorService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.internal.IInternalCallReportNuxtService;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mapper.CallListReportRequestNUXTMapper;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@CrossOrigin
@RequestMapping(
        value = "/n/dashboard/internal",
        produces = MediaType.APPLICATION_JSON_VALUE
)
public class InternalCallReportNuxtController {

    private final MiscService miscService;

    private final CallListReportRequestNUXTMapper mapper;

    /**
     * Edits the mapped request before it reaches the report service; it is the same helper the
     * form-based internal controller uses.
     */
    private final OrgRequestEditorService orgRequestEditorService;

    private final IInternalCallReportNuxtService internalCallReportService;

    @RateLimiter
    @Secured
    @GetMapping
    public ResponseEntity<?> getCallList(@RequestParam Map<String, String> form, HttpServletRequest httpRequest) {
        User user = ContextManager.get().getUser();
        // A BadRequestException here yields 400, while the form-based controller maps the same
        // exception to 422. Only UnprocessableEntityException yields 422, and any other exception
        // type is not caught.
        try {
            CallListReportNuxtRequest request = mapper.map(form);
            // Kept in a local so that the filter and the service receive the identical page id.
            String pageId = miscService.getPageId(httpRequest);
            // Must run before the service call; its return value is not used, so any effect lands
            // on the request object.
            orgRequestEditorService.organizationFilterByPermission(user, request, pageId);
            return ResponseEntity.ok(internalCallReportService.getCallList(request, user, pageId));
        } catch (BadRequestException exception) {
            JSONObject err = new JSONObject();
            err.put("message", exception.getMessage());
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(err.toString());
        } catch (UnprocessableEntityException unpException) {
            JSONObject err = new JSONObject();
            err.put("message", unpException.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
    }

    /**
     * Spring passes in all four final collaborators through this single constructor.
     */
    public InternalCallReportNuxtController(final MiscService miscService, final CallListReportRequestNUXTMapper mapper, final OrgRequestEditorService orgRequestEditorService, final IInternalCallReportNuxtService internalCallReportService) {
        this.miscService = miscService;
        this.mapper = mapper;
        this.orgRequestEditorService = orgRequestEditorService;
        this.internalCallReportService = internalCallReportService;
    }
}
