/*
 * Returns all cause codes as the service's map of named lists from a GET at
 * /settings/cause-codes/get. The handler takes no input and carries the RateLimiter and Secured
 * annotations.
 */
package com.evberex.communicationsuite.controllers.options.settings;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.models.options.CauseCode;
import com.evberex.communicationsuite.services.interfaces.options.ICauseCodeService;

import java.util.List;
import java.util.Map;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/settings")
@CrossOrigin
public class CauseCodeController {

    private ICauseCodeService causeCodeService;

    @RateLimiter
    @Secured
    @GetMapping("/cause-codes/get")
    public ResponseEntity<Map<String, List<CauseCode>>> index() {
        // The map goes out unchanged with status 200, and any exception from findAll goes on to
        // Spring's error handling instead of being turned into a response here.
        return ResponseEntity.ok(causeCodeService.findAll());
    }

    /**
     * The cause code service is set only through this constructor.
     */
    public CauseCodeController(final ICauseCodeService causeCodeService) {
        this.causeCodeService = causeCodeService;
    }
}
