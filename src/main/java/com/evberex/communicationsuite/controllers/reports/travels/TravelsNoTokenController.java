/*
 * Exposes a two-step flow under form/travels. A POST maps a JSON body into a TravelsNoTokenEntity
 * and passes it to addTravels, and a GET sends a token query parameter to confirm. Both endpoints
 * are limited with RateLimiter2 at capacity 5, refillTokens 1 and refillPeriod 10. Neither carries
 * the Secured annotation that the report controllers in this package use. Results are wrapped
 * under a message key, and failures become 400, except that a CreatedException during confirmation
 * becomes 201.
 */
package com.evberex.communicationsuite.controllers.reports.travels;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter2;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.exceptions.services.CreatedException;
import com.evberex.communicationsuite.exceptions.services.RequestErrorResponse;
import com.evberex.communicationsuite.models.entities.reports.TravelsNoTokenEntity;
import com.evberex.communicationsuite.services.interfaces.ITravelsNoTokenService;
import com.evberex.communicationsuite.utilities.mapper.TravelsNoTokenRequestMapper;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("form/travels")
@CrossOrigin
public class TravelsNoTokenController {
    private TravelsNoTokenRequestMapper mapper;
    private ITravelsNoTokenService travelsNoTokenService;

    @RateLimiter2(capacity = 5, refillTokens = 1, refillPeriod = 10)
    @PostMapping(value = "", produces = "application/json")
    public ResponseEntity<?> addTravels(@RequestBody Map<String, Object> params, HttpServletRequest httpRequest) {
        // The success path and the BadRequestException path both use this map, so both answer with
        // a single message key.
        Map<String, Object> res = new HashMap<>();
        try {
            // Either mapping or saving can end in one of the two caught exceptions. Anything else
            // propagates.
            TravelsNoTokenEntity request = mapper.map(params);
            // Whatever addTravels returns becomes the message value of a 200 response.
            res.put("message", travelsNoTokenService.addTravels(request));
            return ResponseEntity.ok(res);
        } catch (RequestErrorResponse e) {
            // The exception provides its own error map, which is sent as the 400 body without the
            // message wrapper.
            return ResponseEntity.badRequest().body(e.getErrorAsMap());
        } catch (BadRequestException e) {
            res.put("message", e.getMessage());
            return ResponseEntity.badRequest().body(res);
        }
    }

    @RateLimiter2(capacity = 5, refillTokens = 1, refillPeriod = 10)
    @GetMapping(value = "", produces = "application/json")
    public ResponseEntity<?> confirmTravels(@RequestParam Map<String, Object> params, HttpServletRequest httpRequest) {
        // The map holds String values, because both the confirm result and exception messages are
        // stored here as text.
        Map<String, String> res = new HashMap<>();
        try {
            // The token is read from the query map and converted with toString before confirm
            // receives it.
            res.put("message", travelsNoTokenService.confirm(params.get("token").toString()));
            return ResponseEntity.ok(res);
        } catch (BadRequestException e) {
            res.put("message", e.getMessage());
            return ResponseEntity.badRequest().body(res);
        } catch (CreatedException e) {
            // A CreatedException counts as an outcome rather than a failure, so its message is
            // returned with 201 instead of 400.
            res.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.CREATED).body(res);
        }
    }

    /**
     * Spring injects both collaborators through this single constructor.
     */
    public TravelsNoTokenController(final TravelsNoTokenRequestMapper mapper,
                                    final ITravelsNoTokenService travelsNoTokenService) {
        this.mapper = mapper;
        this.travelsNoTokenService = travelsNoTokenService;
    }
}
