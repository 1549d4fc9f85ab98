/*
 * Answers POST /organization/user/list/get with organization users that match a form-encoded
 * filter. The form is mapped to an OrganizationFilterRequest, and its page id is split into a bare
 * id and a read or write mode. OrgRequestEditorService then applies a permission filter to the
 * request. Only after that does ISettingsUserService list users for the current user and that
 * request. Any exception from the permission step yields a 400 with a JSON message.
 */
package com.evberex.communicationsuite.controllers.options;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.models.options.settings.OrganizationFilterRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.filters.OrgRequestEditorService;
import com.evberex.communicationsuite.services.interfaces.settings.organization.ISettingsUserService;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mapper.OrganizationFilterMapper;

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
@RequestMapping("organization")
@CrossOrigin
public class OrganizationUserController {

    private OrganizationFilterMapper mapper;
    private ISettingsUserService userService;
    private OrgRequestEditorService orgRequestEditorService;

    @RateLimiter
    @Secured
    @PostMapping(value = "/user/list/get", produces = "application/json")
    public ResponseEntity<?> index(HttpServletRequest httpRequest, @RequestBody MultiValueMap<String, String> form) {

        OrganizationFilterRequest request = mapper.map(form);
        User user = ContextManager.get().getUser();

        String pageId = request.getPageId();
        // A page id like write:users becomes users; substring(6) drops the first six characters,
        // the length of the write: prefix.
        if (pageId.contains("write:")) {
            pageId = pageId.substring(6);
        }

        // Tested on the original page id, not the stripped one: write:users gives isRead false,
        // and users gives true.
        boolean isRead = false == request.getPageId().contains("write");

        try {
            // The filter gets the stripped id and the mode, and works on the same request object
            // later passed to getUserListByFilter, so it must come first.
            orgRequestEditorService.organizationFilterByPermissionFilter(request, pageId, isRead);
        } catch (Exception e) {
            JSONObject errorMessage = new JSONObject();

            errorMessage.put("message", e.getMessage());

            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(errorMessage.toString());
        }
        return ResponseEntity.ok(userService.getUserListByFilter(user, request));
    }

    public OrganizationUserController(final OrganizationFilterMapper mapper,
                                      final ISettingsUserService userService,
                                      final OrgRequestEditorService orgRequestEditorService) {
        this.mapper = mapper;
        this.userService = userService;
        this.orgRequestEditorService = orgRequestEditorService;
    }
}
