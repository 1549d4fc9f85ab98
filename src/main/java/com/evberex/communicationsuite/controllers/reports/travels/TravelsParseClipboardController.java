/*
 * Parses a required text query parameter through TravelsParseClipboardService and returns the
 * service's map as JSON. The service reports rejection inside the map itself: a status entry equal
 * to 422 makes the response 422 with the same map as body. Every other map is returned as 200.
 */
package com.evberex.communicationsuite.controllers.reports.travels;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.services.reports.travels.TravelsParseClipboardService;

import java.util.Map;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@CrossOrigin
@RequestMapping(value = "n/report/travels/parse-clipboard/get", produces = "application/json")
public class TravelsParseClipboardController {
    private TravelsParseClipboardService travelsParseClipboardService;

    @RateLimiter
    @Secured
    @GetMapping(value = "", produces = "application/json")
    public ResponseEntity<?> parseClipboard(@RequestParam("text") String text) {
        Map<String, Object> result = travelsParseClipboardService.parseText(text);

        // The key check runs first, so a map without status never reaches the cast. For example,
        // {status=422} gives 422, while {status=200} or {} give 200.
        if (result.containsKey("status") && (int) result.get("status") == 422) {
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(result);
        }

        return ResponseEntity.ok(result);
    }

    public TravelsParseClipboardController(TravelsParseClipboardService travelsParseClipboardService) {
        this.travelsParseClipboardService = travelsParseClipboardService;
    }
}
