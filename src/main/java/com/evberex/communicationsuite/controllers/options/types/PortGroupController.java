/*
 * Answers POST /option/type/port-group/list/get with all port groups from the injected service, as
 * PortGroup models. No user, locale or request parameter is involved, so every caller gets the
 * same list.
 */
package com.evberex.communicationsuite.controllers.options.types;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.models.options.PortGroup;
import com.evberex.communicationsuite.services.interfaces.options.IPortGroupService;

import java.util.List;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/option/type")
@CrossOrigin
public class PortGroupController {

    /**
     * Assigned once in the constructor, the only one, which Spring uses for injection.
     */
    private IPortGroupService portGroupService;

    
    @RateLimiter
    @Secured
    @PostMapping("/port-group/list/get")
    public ResponseEntity<List<PortGroup>> index() {
        // An empty result still returns 200 with an empty array.
        return ResponseEntity.ok(portGroupService.findAll());
    }

    public PortGroupController(final IPortGroupService portGroupService) {
        this.portGroupService = portGroupService;
    }

}
