/*
 * Answers POST /option/type/call/direction/list/get with the call direction entries the injected
 * service builds for the locale of the user in the current request context. The controller adds no
 * filtering or checks of its own and returns the service's list with status 200.
 */
package com.evberex.communicationsuite.controllers.options.types;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.interfaces.options.ICallDirectionService;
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
public class CallDirectionController {

    private ICallDirectionService callDirectionService;

    @RateLimiter
    @Secured
    @PostMapping("/call/direction/list/get")
    public ResponseEntity<List<Map<String,Object>>> index() {
        // The locale is the only input; nothing from the request body or parameters is read.
        User user = ContextManager.get().getUser();
        return ResponseEntity.ok(callDirectionService.list(user.getLocale()));
    }

    public CallDirectionController(final ICallDirectionService callDirectionService) {
        this.callDirectionService = callDirectionService;
    }

}
