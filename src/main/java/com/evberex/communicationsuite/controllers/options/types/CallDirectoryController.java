/*
 * Answers POST /option/type/call/list/get with the call directory list the injected service builds
 * for the current user's locale. Unlike the basic directory endpoint, it takes no page_id. Its
 * cross-origin setting lets browsers cache the preflight answer for 3600 seconds.
 */
package com.evberex.communicationsuite.controllers.options.types;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.interfaces.options.ICallDirectoryService;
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
@CrossOrigin(maxAge=3600)
public class CallDirectoryController {

    private ICallDirectoryService callDirectoryService;

    @RateLimiter
    @Secured
    @PostMapping("/call/list/get")
    public ResponseEntity<List<Map<String,Object>>> index() {
        // The user comes from the request context rather than from a parameter, so two users
        // calling the same path can get lists built for different locales.
        User user = ContextManager.get().getUser();
        return ResponseEntity.ok(callDirectoryService.list(user.getLocale()));
    }

    public CallDirectoryController(final ICallDirectoryService callDirectoryService) {
        this.callDirectoryService = callDirectoryService;
    }

}
