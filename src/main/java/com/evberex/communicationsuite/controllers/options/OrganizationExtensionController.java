/*
 * Answers GET /organization/extension/list/get with organization extensions for the current user.
 * Query parameters are mapped to an OrganizationExtensionRequest. A permission filter from
 * OrgRequestEditorService is then applied to that same request, using its page id and a write
 * flag. ISettingsExtensionService then runs the lookup with the request and the user from
 * ContextManager. A BadRequestException raised at any of these steps becomes a 422 response
 * carrying a JSON message.
 */
package com.evberex.communicationsuite.controllers.options;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.settings.requests.OrganizationExtensionRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.MiscService;
import com.evberex.communicationsuite.services.filters.OrgRequestEditorService;
import com.evberex.communicationsuite.services.interfaces.settings.organization.ISettingsExtensionService;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mapper.OrganizationExtensionRequestMapper;

import java.util.Map;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("organization")
@CrossOrigin
public class OrganizationExtensionController {

    private MiscService miscService;
    private OrganizationExtensionRequestMapper mapper;
    private ISettingsExtensionService extensionService;
    private OrgRequestEditorService reportHelperService;

    @RateLimiter
    @Secured
    @GetMapping(value = "/extension/list/get", produces = "application/json")
    public ResponseEntity<?> getExtension(@RequestParam Map<String, String> params, HttpServletRequest httpRequest) {
        User user = ContextManager.get().getUser();
        try {
            OrganizationExtensionRequest request = mapper.map(params);
            // Write mode applies only when pwrite is present and equals 1: pwrite=1 gives true,
            // while pwrite=0 or no pwrite gives false. The null check keeps intValue from being
            // called on a missing value.
            Boolean isWrite = (Objects.nonNull(request.getPwrite()) && request.getPwrite().intValue() == 1);
            // Must run before the service call, since the request object it receives is the one
            // passed to getOrganizationExtension.
            reportHelperService.organizationFilterByPermission(request, request.getPageId(), isWrite);

            return ResponseEntity.ok(extensionService.getOrganizationExtension(request, user));
        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());

            // Body is the JSON text {"message": ...} with status 422, not the 400 used by the
            // notification handlers.
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
    }

    public OrganizationExtensionController(final MiscService miscService,
                                           final OrganizationExtensionRequestMapper mapper,
                                           final ISettingsExtensionService extensionService,
                                           final OrgRequestEditorService reportHelperService) {
        this.miscService = miscService;
        this.mapper = mapper;
        this.extensionService = extensionService;
        this.reportHelperService = reportHelperService;
    }

}
