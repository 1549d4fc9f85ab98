/*
 * Answers POST /option/type/port/list/get with the ports for the port group ids sent in the
 * port_group[] parameter, returned exactly as the injected service gives them.
 */
package com.evberex.communicationsuite.controllers.options.types;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.models.options.GenericFilterModal;
import com.evberex.communicationsuite.services.interfaces.options.IPortService;

import java.util.List;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/option/type")
@CrossOrigin
public class PortController {

    private IPortService portService;

    @RateLimiter
    @Secured
    @PostMapping("/port/list/get")
    public ResponseEntity<List<GenericFilterModal>> index(@RequestParam(value = "port_group[]") final List<Integer> list) {
        return ResponseEntity.ok(portService.getPorts(list));
    }

    public PortController(final IPortService portService) {
        this.portService = portService;
    }

}
