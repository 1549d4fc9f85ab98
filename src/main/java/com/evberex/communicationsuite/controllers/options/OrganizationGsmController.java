/*
 * Answers GET /organization/gsm/list/get with organization GSM settings. The query parameters,
 * kept as objects, are mapped to an OrganizationGsm. That object is passed, together with the
 * current user from ContextManager, to IGsmService, whose result is returned with status 200.
 */
package com.evberex.communicationsuite.controllers.options;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.settings.OrganizationGsm;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.interfaces.options.IGsmService;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mapper.OrganizationGsmRequestMapper;

import java.util.Map;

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
public class OrganizationGsmController {

    private OrganizationGsmRequestMapper mapper;
    private IGsmService settingsGsmService;

    @RateLimiter
    @Secured
    @GetMapping(value = "/gsm/list/get", produces = "application/json")
    public ResponseEntity<?> getOrganizationGsm(@RequestParam Map<String, Object> params, HttpServletRequest httpRequest) {
        // Read before the try block, so the user lookup lies outside the error handling below.
        User user = ContextManager.get().getUser();
        try {
            // The mapping and the service call share one catch for BadRequestException.
            OrganizationGsm request = mapper.map(params);
            return ResponseEntity.ok(settingsGsmService.getOrganizationGsm(request, user));
        }catch (BadRequestException e){
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());

            // On failure, returns status 422 with the body {"message": ...} as a JSON string.
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
    }


    /**
     * Spring supplies the mapper and the service through this constructor.
     */
    public OrganizationGsmController(final OrganizationGsmRequestMapper mapper, final IGsmService settingsGsmService) {
        this.mapper = mapper;
        this.settingsGsmService = settingsGsmService;
    }
}
