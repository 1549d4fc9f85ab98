/*
 * Answers POST /option/time/date/list/get with a list of date entries from the injected service.
 * The entries are built for the locale of the user held in the current request context and for an
 * optional type value passed through as given. The cross-origin setting lets browsers cache the
 * preflight answer for 3600 seconds.
 */
package com.evberex.communicationsuite.controllers.options.time;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.interfaces.options.IDateService;
import com.evberex.communicationsuite.utilities.context.ContextManager;

import java.util.List;
import java.util.Map;

import javax.ws.rs.QueryParam;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/option/time")
@CrossOrigin(maxAge=3600)
public class DateController {

    private IDateService dateService;

    @RateLimiter
    @Secured
    @PostMapping(value = "/date/list/get")
    public ResponseEntity<List<Map<String,Object>>> index(@QueryParam("type") String type) {
        // The locale comes from the user stored in the request context, not from request headers
        // or parameters.
        User user = ContextManager.get().getUser();
        // type may be null when the caller omits it, and it is forwarded to the service without
        // any check.
        return ResponseEntity.ok(dateService.list(user.getLocale(), type));
    }

    public DateController(final IDateService dateService) {
        this.dateService = dateService;
    }

}
