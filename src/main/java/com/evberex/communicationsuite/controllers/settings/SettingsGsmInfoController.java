/*
 * Returns GSM information for organizations through ISettingsGsmInfoService. Query parameters are
 * mapped into an OrganizationGsm request, which is narrowed by organization permissions and then
 * passed to the service together with the current user. The class path ends in a slash and the
 * method path has none, so Spring combines them into /settings/gsm-info/get.
 */
package com.evberex.communicationsuite.controllers.settings;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.settings.OrganizationGsm;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.filters.OrgRequestEditorService;
import com.evberex.communicationsuite.services.interfaces.settings.ISettingsGsmInfoService;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mapper.OrganizationGsmRequestMapper;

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
@RequestMapping("/settings/gsm-info/")
@CrossOrigin
public class SettingsGsmInfoController {

    private ISettingsGsmInfoService gsmInfoService;
    private OrganizationGsmRequestMapper mapper;
    private OrgRequestEditorService orgRequestEditorService;

    @RateLimiter
    @Secured
    @GetMapping(value = "get", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<?> getGsmInfo(@RequestParam Map<String, Object> params, HttpServletRequest httpRequest) {
        // The user is read before the try block. A failure to obtain it is therefore not converted
        // into a 422.
        User user = ContextManager.get().getUser();
        try {
            OrganizationGsm request = mapper.map(params);
            // The mapped request is filtered in place, with permission key "report.travels.all"
            // and false, before the service sees it.
            orgRequestEditorService.organizationFilterByPermission(request, "report.travels.all", false);
            return ResponseEntity.ok(gsmInfoService.getGsmInfo(request, user));
        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
    }

    public SettingsGsmInfoController(final ISettingsGsmInfoService gsmInfoService,
                                     final OrganizationGsmRequestMapper mapper,
                                     final OrgRequestEditorService orgRequestEditorService) {
        this.gsmInfoService = gsmInfoService;
        this.mapper = mapper;
        this.orgRequestEditorService = orgRequestEditorService;
    }
}
