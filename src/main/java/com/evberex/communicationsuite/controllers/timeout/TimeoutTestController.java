/*
 * Provides an endpoint that holds the request thread for a client-chosen number of seconds and
 * then answers 200 with no body, for exercising request timeouts.
 */
package com.evberex.communicationsuite.controllers.timeout;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("timeout")
@CrossOrigin
public class TimeoutTestController {
    public TimeoutTestController() {
    }

    @RateLimiter
    @Secured
    @PostMapping(value = "/test/{seconds}")
    public ResponseEntity<?> getColumnList(@PathVariable(value = "seconds") Integer secondsToSleep) {
        try {
            // The path value is in seconds and sleep takes milliseconds, so 5 becomes 5000 ms.
            Thread.sleep(secondsToSleep * 1000);
        } catch (InterruptedException ie) {
            // Restoring the interrupt flag lets code further up the thread see the interruption;
            // the response is still 200.
            Thread.currentThread().interrupt();
        }

        return ResponseEntity.ok().build();
    }
}
