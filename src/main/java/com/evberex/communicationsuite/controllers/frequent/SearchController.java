/*
 * Exposes a rate-limited, secured POST endpoint under /frequent. It takes a URL-encoded form and
 * returns the list of search results that the injected report search service builds from it. The
 * controller keeps no state of its own beyond that service, and it passes the form through without
 * changing it.
 */
package com.evberex.communicationsuite.controllers.frequent;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.models.frequent.SearchResponse;
import com.evberex.communicationsuite.services.interfaces.frequent.IReportSearchService;

import java.util.List;

import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@CrossOrigin
@RequestMapping("/frequent")
public class SearchController {

    /**
     * Set once through the constructor; every search request is delegated to this service.
     */
    private IReportSearchService reportSearchService;


    @RateLimiter
    @Secured
    @PostMapping(
            value = "/search/get",
            consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE,
            produces = MediaType.APPLICATION_JSON_VALUE
    )
    public ResponseEntity<List<SearchResponse>> search(@RequestBody MultiValueMap<String, String> form) {
        // The whole form goes to the service, with any repeated keys kept as value lists by the
        // MultiValueMap. A normal return from the service is wrapped in a 200 response.
        return ResponseEntity.ok().body(this.reportSearchService.search(form));
    }

    public SearchController(final IReportSearchService reportSearchService) {
        this.reportSearchService = reportSearchService;
    }
}
