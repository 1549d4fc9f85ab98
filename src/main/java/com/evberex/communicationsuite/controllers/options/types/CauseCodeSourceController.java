/*
 * Answers POST /option/type/causecode/source/list/get with the cause code source entries the
 * injected service builds for the current user's locale, each entry a string-to-string map. The
 * method reads the user from the request context and passes only its locale on.
 */
package com.evberex.communicationsuite.controllers.options.types;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.interfaces.options.ICauseCodeSourceService;
import com.evberex.communicationsuite.utilities.context.ContextManager;

import java.util.List;
import java.util.Map;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/option/type")
@CrossOrigin
public class CauseCodeSourceController {

    /**
     * Set once through the constructor; Spring injects it because this is the sole constructor.
     */
    private ICauseCodeSourceService causeCodeSourceService;

    
    @RateLimiter
    @Secured
    @PostMapping("/causecode/source/list/get")
    public ResponseEntity<List<Map<String,String>>> index() {
        User user = ContextManager.get().getUser();
        // Status 200 is returned whatever the list holds, including an empty list, which
        // serializes as an empty JSON array.
        return ResponseEntity.ok(causeCodeSourceService.list(user.getLocale()));
    }

    public CauseCodeSourceController(final ICauseCodeSourceService causeCodeSourceService) {
        this.causeCodeSourceService = causeCodeSourceService;
    }

}
