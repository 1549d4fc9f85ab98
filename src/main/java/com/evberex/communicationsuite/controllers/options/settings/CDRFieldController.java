/*
 * Returns every CDR field, grouped in the service's map of named lists, from one GET endpoint at
 * /settings/cdrfields/list/get. The handler carries the RateLimiter and Secured annotations and
 * takes no input.
 */
package com.evberex.communicationsuite.controllers.options.settings;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.models.options.CDRField;
import com.evberex.communicationsuite.services.interfaces.options.ICDRFieldService;

import java.util.List;
import java.util.Map;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/settings/cdrfields")
@CrossOrigin
public class CDRFieldController {

    private ICDRFieldService cdrFieldService;

    @RateLimiter
    @Secured
    @GetMapping("/list/get")
    public ResponseEntity<Map<String, List<CDRField>>> index() {
        // The service map is passed through unchanged with status 200; exceptions from findAll are
        // not caught and go to Spring's error handling.
        return ResponseEntity.ok(this.cdrFieldService.findAll());
    }

    /**
     * The service is set once through the constructor.
     */
    public CDRFieldController(final ICDRFieldService cdrFieldService) {
        this.cdrFieldService = cdrFieldService;
    }
}
