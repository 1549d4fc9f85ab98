/*
 * Answers a form-encoded POST at /settings/valuefilter/list/get with filter values grouped as
 * lists of GenericFilterModal. The first page_id value, trimmed, is taken out as the page id. The
 * whole form, page_id included, goes with it to the value filter service. An
 * UnprocessableEntityException from the service is declared and propagates uncaught.
 */
package com.evberex.communicationsuite.controllers.options.settings;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.options.GenericFilterModal;
import com.evberex.communicationsuite.services.interfaces.settings.IValueFilterService;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

import org.springframework.http.ResponseEntity;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/settings/valuefilter")
@CrossOrigin
public class ValueFilterController {

    private IValueFilterService valueFilterService;

    @RateLimiter
    @Secured
    @PostMapping(value = "/list/get",
            consumes = "application/x-www-form-urlencoded",
            produces = "application/json")
    public ResponseEntity<Map<String, List<GenericFilterModal>>> getCompanies(
            HttpServletRequest httpRequest,
            @RequestBody MultiValueMap<String, String> form) throws UnprocessableEntityException {
        // pageId remains null unless the form carries a page_id value, and the service receives
        // that null.
        String pageId = null;
        // The key must exist and its first value must be non-null; only that first value is used,
        // so page_id= calls &page_id=x gives calls.
        if (Objects.nonNull(form.get("page_id")) && Objects.nonNull(form.get("page_id").get(0))) {
            pageId = form.get("page_id").get(0).trim();
        }

        // The form is passed whole, so the service still sees page_id among the other fields.
        return ResponseEntity.ok(valueFilterService.getFilterValues(form, pageId));
    }

    /**
     * The value filter service is injected once through this constructor.
     */
    public ValueFilterController(final IValueFilterService valueFilterService) {
        this.valueFilterService = valueFilterService;
    }
}
