/*
 * Serves three operations on the same /dashboard/items/series/{id} path, told apart by HTTP verb:
 * DELETE removes a series, PUT clears its last month of data, and POST clears all of its data.
 * Each handler hands the id to the series service and returns that service's map with status 202,
 * whatever the map contains. Only deletion also reads the current user from the context and passes
 * the user's id along with the series id.
 */
package com.evberex.communicationsuite.controllers.dashboard;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.interfaces.dashboards.IDashboardSeriesService;
import com.evberex.communicationsuite.utilities.context.ContextManager;

import java.util.Map;

import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@CrossOrigin
@RequestMapping("/dashboard/items/series")
public class DashboardSeriesController {

    /**
     * The only collaborator, set in the constructor and read by all three handlers.
     */
    private IDashboardSeriesService dashboardSeriesService;

    /**
     * Deletes single series
     *
     * @param id series ID
     * @return ResponseEntity Response Entity
     */
    @RateLimiter
    @Secured
    @DeleteMapping(value = "/{id}", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Map<String, Boolean>> delete(@PathVariable("id") Long id) {
        // The user comes from the context of the current request. deleteItemSerial takes the user
        // id first and the series id second, so the argument order matters.
        User user = ContextManager.get().getUser();
        Map<String, Boolean> result = this.dashboardSeriesService.deleteItemSerial(user.getUserId(), id);
        return ResponseEntity.accepted().body(result);
    }

    /**
     * Resets series data of the last month only
     *
     * @param id                  Long Series ID
     * @return ResponseEntity Response Entity
     */
    @RateLimiter
    @Secured
    @PutMapping(value = "/{id}", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Map<String, Boolean>> resetSeriesLastMonthData(@PathVariable("id") Long id) {
        // PUT is mapped to the last-month reset, not to a general update.
        Map<String, Boolean> result = this.dashboardSeriesService.deleteLastMonthData(id);
        return ResponseEntity.accepted().body(result);
    }

    /**
     * Resets series data completely
     *
     * @param id Long Series ID
     * @return ResponseEntity Response Entity
     */
    @RateLimiter
    @Secured
    @PostMapping(value = "/{id}", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Map<String, Boolean>> resetSeriesData(@PathVariable("id") Long id) {
        // POST on the same path clears all data, so a client that sends POST where it meant PUT
        // wipes everything instead of only the last month.
        Map<String, Boolean> result = this.dashboardSeriesService.deleteData(id);
        return ResponseEntity.accepted().body(result);
    }

    /**
     * Controller
     *
     * @param dashboardSeriesService Series Service
     */
    public DashboardSeriesController(final IDashboardSeriesService dashboardSeriesService) {
        // Constructor injection. A null service would fail on the first request.
        this.dashboardSeriesService = dashboardSeriesService;
    }
}
