/*
 * Serves country and city option lists through ILocationService, all as POST endpoints whose full
 * paths are given per method because the class mapping is empty. The two country endpoints differ
 * only in the flag passed to findCountries and in their guards: the first uses RateLimiter and
 * Secured, and the v2 one uses RateLimiter2 without Secured. The city endpoint resolves the
 * requested countries to City objects before the service turns them into maps.
 */
package com.evberex.communicationsuite.controllers.options;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.RateLimiter2;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.models.options.City;
import com.evberex.communicationsuite.services.interfaces.options.ILocationService;

import java.util.HashMap;
import java.util.List;

import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("")
@CrossOrigin
public class LocationController {

    private ILocationService locationService;

    @RateLimiter
    @Secured
    @PostMapping("/option/location/country/list/get")
    public ResponseEntity<List<HashMap<String, Object>>> index() {
        List<HashMap<String, Object>> countryList = locationService.findCountries(false);
        return ResponseEntity.ok().body(countryList);
    }

    /**
     * Limits set here are capacity 10, refillTokens 1 and refillPeriod 10; unlike the other
     * handlers, it carries no Secured annotation.
     */
    @RateLimiter2(capacity = 10, refillTokens = 1, refillPeriod = 10)
    @PostMapping("v2/option/location/country/list/get")
    public ResponseEntity<List<HashMap<String, Object>>> index2() {
        List<HashMap<String, Object>> countryList = locationService.findCountries(true);
        return ResponseEntity.ok().body(countryList);
    }

    @RateLimiter
    @Secured
    @PostMapping(value = "/option/location/city/list/get", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    public ResponseEntity<List<HashMap<String, Object>>> index(@RequestParam("country") final List<String> list) {
        // Two steps: the country values are first resolved to City objects, then findCities builds
        // the response maps from them.
        List<City> countries = locationService.getCityList(list);
        List<HashMap<String, Object>> cityList = locationService.findCities(countries);
        return ResponseEntity.ok().body(cityList);
    }


    public LocationController(final ILocationService locationService) {
        this.locationService = locationService;
    }

}
