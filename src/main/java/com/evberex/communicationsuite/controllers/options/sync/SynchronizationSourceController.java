/*
 * Serves the list of synchronization sources over an HTTP GET at /option/sync/list/get. It hands
 * back whatever map the injected service builds, unchanged, with status 200.
 */
package com.evberex.communicationsuite.controllers.options.sync;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.services.interfaces.options.ISynchronizationSourceService;

import java.util.Map;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/option/sync")
@CrossOrigin
public class SynchronizationSourceController {
    /**
     * Set once by the constructor, which Spring uses for injection because it is the class's only
     * constructor.
     */
    private ISynchronizationSourceService synchronizationSourceService;

    @RateLimiter
    @Secured
    @GetMapping("/list/get")
    public ResponseEntity<Map<Object, Object>> index() {
        // No locale, parameter or body is passed to the service, so every caller receives the same
        // map in this code.
        return ResponseEntity.ok(synchronizationSourceService.getSyncSources());
    }

    public SynchronizationSourceController(final ISynchronizationSourceService synchronizationSourceService) {
        this.synchronizationSourceService = synchronizationSourceService;
    }

}
