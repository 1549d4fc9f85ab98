/*
 * Exposes GET /option/travel_status/list/get and returns the injected service's travel status
 * result as the 200 response body. The wildcard return type leaves the body's shape entirely to
 * the service.
 */
package com.evberex.communicationsuite.controllers.options.travel;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.services.interfaces.options.IOptionTravelService;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/option")
@CrossOrigin
public class OptionTravelController {
    private IOptionTravelService optionTravelService;

    @RateLimiter
    @Secured
    @GetMapping("/travel_status/list/get")
    public ResponseEntity<?> getTravelStatus() {
        // No request data or user locale is used, so the result does not vary by caller in this
        // code.
        return ResponseEntity.ok().body(optionTravelService.getTravelStatus());
    }

    public OptionTravelController(final IOptionTravelService optionTravelService) {
        this.optionTravelService = optionTravelService;
    }
}
