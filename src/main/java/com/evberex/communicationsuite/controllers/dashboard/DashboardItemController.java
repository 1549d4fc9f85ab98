/*
 * Exposes dashboard items over HTTP under /dashboard/items, with handlers to list, read, create,
 * validate, update and delete them. Each handler hands its path, query or form input to the
 * injected item service and wraps what it returns in a 200 response. Writes and deletes return a
 * map keyed by the shared result key. Validation turns two service exception types into a false
 * result with a message rather than an error status, so callers must read the body to tell success
 * from failure.
 */
package com.evberex.communicationsuite.controllers.dashboard;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.dashboards.DashboardItemsResponse;
import com.evberex.communicationsuite.services.interfaces.dashboards.IDashboardItemService;

import java.util.HashMap;
import java.util.Map;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@CrossOrigin
@RequestMapping("/dashboard/items")
public class DashboardItemController {

    /**
     * Set once by the constructor, which Spring uses to inject the service; every handler
     * delegates to it.
     */
    private IDashboardItemService dashboardItemService;

    /**
     * Shared map key, so every JSON body that reports an outcome uses the same result field name.
     */
    private static String result = "result";


    /**
     * Retrieves All Dashboard Items
     *
     * @param dateType     Integer
     * @return ResponseEntity
     */
    @RateLimiter
    @Secured
    @GetMapping(value = "/{date_type}",
            produces = MediaType.APPLICATION_JSON_VALUE
    )
    public ResponseEntity<DashboardItemsResponse> index(@PathVariable("date_type") Integer dateType) {
        // The date type goes to the service as given, and the controller does no range check of
        // its own.
        DashboardItemsResponse response = this.dashboardItemService.getItems(dateType);
        return ResponseEntity
                .ok()
                .body(response);
    }

    /**
     * Retrieves Single Dashboard Item with Date or without Date
     *
     * @param dateType     Integer
     * @param itemID       Integer
     * @param startDate    String
     * @return ResponseEntity
     */
    @RateLimiter
    @Secured
    @GetMapping(value = "get/{date_type}", //get/{date_type}?item_id={item_id}&start_date={start_date}
            produces = MediaType.APPLICATION_JSON_VALUE
    )
    public ResponseEntity<DashboardItemsResponse> index(@PathVariable("date_type") Integer dateType, @RequestParam("item_id") Integer itemID, @RequestParam(value = "start_date", required = false) String startDate) {
        // The start date is optional and arrives as null when absent, while item_id is required,
        // so Spring rejects a request without it before this line runs.
        DashboardItemsResponse response = this.dashboardItemService.getItem(dateType, itemID, startDate);
        return ResponseEntity.ok().body(response);
    }

    /**
     * Creates Dashboard Items
     *
     * @param form                MultiValueMap<String, String>
     * @return ResponseEntity
     */
    @RateLimiter
    @Secured
    @PostMapping(
            value = "",
            consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE,
            produces = MediaType.APPLICATION_JSON_VALUE
    )
    public ResponseEntity<Map<String, Boolean>> create(@RequestBody MultiValueMap<String, String> form) {
        // A MultiValueMap keeps every value of a repeated form key, and the service receives the
        // whole map to build the item list from.
        Map<String, Boolean> response = this.dashboardItemService.saveItemList(form);
        // Only this endpoint sets these extra response headers, including a fixed Server value;
        // the other handlers return bodies without them.
        return ResponseEntity
                .ok()
                .header("Server", "Acme Web Server")
                .header("X-XSS-Protection", "1; mode=block")
                .header("X-Frame-Options", "DENY")
                .body(response);
    }

    /**
     * Validates SQL Query
     *
     * @param form                MultiValueMap<String, String>
     * @return ResponseEntity
     */
    @RateLimiter
    @Secured
    @PostMapping(
            value = "/validate",
            consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE,
            produces = MediaType.APPLICATION_JSON_VALUE
    )
    public ResponseEntity<Map<String, Object>> validate(@RequestBody MultiValueMap<String, String> form) {

        Map<String, Object> response = new HashMap<>();

        // Only the two exception types below are caught; any other exception from validation
        // leaves this method and is not turned into a result body.
        try {
            this.dashboardItemService.validateSQLQuery(form);
        } catch (BadRequestException badRequest) {
            // A failure gives a body such as {"message": "<service text>", "result": false} with
            // status 200, not 400.
            response.put("message", badRequest.getMessage());
            response.put(result, false);
            return ResponseEntity.status(HttpStatus.OK).body(response);
        } catch (UnprocessableEntityException unprocessable) {
            // Handled the same way as the bad-request case, so clients cannot tell the two failure
            // kinds apart by status or by body shape.
            response.put("message", unprocessable.getMessage());
            response.put(result, false);
            return ResponseEntity.status(HttpStatus.OK).body(response);
        }

        // On success the body holds only result set to true, with no message key.
        response.put(result, true);
        return ResponseEntity.status(HttpStatus.OK).body(response);
    }

    /**
     * Updates Dashboard Items
     *
     * @param form                MultiValueMap<String, String>
     * @param id                  Long
     * @return ResponseEntity Response Entity Response
     */
    @RateLimiter
    @Secured
    @PutMapping(value = "/{id}", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Map<String, Object>> update(@RequestBody MultiValueMap<String, String> form, @PathVariable("id") Long id) {
        Map<String, Object> response = new HashMap<>();
        // The service's return value is placed under the result key as it is, so its type decides
        // the JSON value clients see.
        response.put(result, this.dashboardItemService.updateDashboardItem(form, id));
        return ResponseEntity.ok().body(response);
    }

    /**
     * Deletes Dashboard Item
     *
     * @param id                  Long
     * @return ResponseEntity Response Entity Response
     */
    @RateLimiter
    @Secured
    @DeleteMapping(value = "/{id}", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Map<String, Object>> delete(@PathVariable("id") Long id) {
        Map<String, Object> response = new HashMap<>();
        // Removes the item with this id, and the result field carries whatever the service reports
        // for that deletion.
        response.put(result, this.dashboardItemService.deleteDashboardItem(id));
        return ResponseEntity.ok().body(response);
    }

    /**
     * Deletes Dashboard Items Series Data
     *
     * @param id                  Long
     * @return ResponseEntity Response Entity Response
     */
    @RateLimiter
    @Secured
    @DeleteMapping(value = "/data/{id}", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Map<String, Object>> deleteSeries(@PathVariable("id") Long id) {
        Map<String, Object> response = new HashMap<>();
        // Unlike the delete above, this targets the item's series data through a separate service
        // call and a /data path.
        response.put(result, this.dashboardItemService.deleteDashboardItemSeriesData(id));
        return ResponseEntity.ok().body(response);
    }

    /**
     * Construct DashboardItemController
     *
     * @param dashboardItemService      Services
     */
    public DashboardItemController(final IDashboardItemService dashboardItemService) {
        // Constructor injection leaves the field set before any request reaches a handler.
        this.dashboardItemService = dashboardItemService;
    }
}
