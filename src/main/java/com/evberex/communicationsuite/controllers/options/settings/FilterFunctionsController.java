/*
 * Returns filter functions for a GET at /settings/filter-functions/list/get, but only when the
 * query string has a detail parameter. In that case the whole parameter map goes to the filter
 * functions service and its result is sent with status 200. Otherwise the answer is 422 with an
 * empty body.
 */
package com.evberex.communicationsuite.controllers.options.settings;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.services.interfaces.settings.IFilterFunctionsService;

import java.util.Map;
import java.util.Objects;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@CrossOrigin
@RequestMapping("/settings")
public class FilterFunctionsController {

    private IFilterFunctionsService filterFunctionsService;

    @RateLimiter
    @Secured
    @GetMapping(value = "filter-functions/list/get", produces = "application/json")
    public ResponseEntity<?> getFilterFunctions(@RequestParam Map<String, String> form) {
        // Only the presence of detail is checked, so ?detail= with an empty value still passes;
        // for example ?detail=x reaches the service, while ?other=y falls through to 422.
        if ((Objects.nonNull(form))
                && (Objects.nonNull(form.get("detail"))))
            return ResponseEntity.ok(filterFunctionsService.getFilterFunctions(form));

        // No message body is built, so a client sees only the 422 status.
        return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).build();
    }

    /**
     * The filter functions service is set once through the constructor.
     */
    public FilterFunctionsController(final IFilterFunctionsService filterFunctionsService) {
        this.filterFunctionsService = filterFunctionsService;
    }
}
