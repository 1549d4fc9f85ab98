/*
 * Answers POST /option/time/range/list/get with the time ranges the injected service builds for
 * the current user's locale, each entry a map of string keys to string values. It shares the
 * /option/time prefix with the date endpoint, so the two sub-paths must stay distinct.
 */
package com.evberex.communicationsuite.controllers.options.time;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.interfaces.options.ITimeRangeService;
import com.evberex.communicationsuite.utilities.context.ContextManager;

import java.util.List;
import java.util.Map;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/option/time")
@CrossOrigin
public class TimeRangeController {

    private ITimeRangeService timeRangeService;
    
    @RateLimiter
    @Secured
    @PostMapping(value = "/range/list/get")
    public ResponseEntity<List<Map<String,String>>> index() {
        // The user is read from the request context, so a user must be set there before this runs;
        // a null user would make getLocale throw NullPointerException.
        User user = ContextManager.get().getUser();
        return ResponseEntity.ok(timeRangeService.list(user.getLocale()));
    }

    public TimeRangeController(final ITimeRangeService timeRangeService) {
        this.timeRangeService = timeRangeService;
    }

}
