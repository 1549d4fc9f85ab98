/*
 * Handles order-tracking requests: a lookup from a data query parameter, an update from a JSON
 * body, and a status lookup by tracking code. Each delegates to JobOrderTrackingService and
 * replies with a flat string map. Lookup failures become 400 with the exception message. During an
 * update, a BadRequestException gives 400 with its message, and any other exception gives 422 with
 * an empty map.
 */
package com.evberex.communicationsuite.controllers.joborders;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.settings.GsmLogs;
import com.evberex.communicationsuite.services.joborders.JobOrderService;
import com.evberex.communicationsuite.services.joborders.JobOrderTrackingService;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("")
@CrossOrigin
public class JobOrderTrackingController {
    private JobOrderService jobOrderService;

    private JobOrderTrackingService jobOrderTrackingService;

    @RateLimiter
    @Secured
    @GetMapping(value = "tracking", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<?> getJobOrders(
            @RequestParam Map<String, String> params,
            HttpServletRequest httpRequest,
            @RequestBody(required = false) GsmLogs gsmLogs) {
        // Only the data parameter is read; when it is missing, null is passed to track.
        String data = params.get("data");
        Map<String, String> res = new HashMap<>();
        try {
            // On success the service's map replaces the empty one. Any exception instead yields
            // 400 with its message.
            res = this.jobOrderTrackingService.track(data);
        } catch (Exception e) {
            res.put("message", e.getMessage());
            return ResponseEntity.badRequest().body(res);
        }
        return ResponseEntity.ok(res);
    }

    @RateLimiter
    @Secured
    @PutMapping(value = "tracking", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<?> updateJobOrders(
            @RequestBody Map<String, Object> body,
            HttpServletRequest httpRequest,
            @RequestBody(required = false) GsmLogs gsmLogs) {
        Map<String, String> res = new HashMap<>();
        try {
            // A body with neither tracking_code nor status goes to updateOrder, and that call's
            // returned text becomes the message. A body with either key, such as one holding only
            // "status", goes to updateOrderForCromeExtension, and the reply is an empty map.
            if (!body.containsKey("tracking_code") && !body.containsKey("status")) {
                String response = this.jobOrderTrackingService.updateOrder(body);
                res.put("message", response);
            } else {
                jobOrderTrackingService.updateOrderForCromeExtension(body);
            }
        } catch (BadRequestException e) {
            res.put("message", e.getMessage());
            return ResponseEntity.badRequest().body(res);
        } catch (Exception e) {
            // Any exception other than BadRequestException returns 422 with the map still empty,
            // so no message reaches the client.
            return ResponseEntity.unprocessableEntity().body(res);
        }
        return ResponseEntity.ok(res);
    }

    @RateLimiter
    @Secured
    @GetMapping(value = "tracking/get", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<?> getJobStatus(
            @RequestParam Map<String, String> params) {
        // A missing tracking_code passes null to the service. The status it returns is sent under
        // the "status" key.
        String trackingCode = params.get("tracking_code");
        Map<String, String> response = new HashMap<>();
        try {
            String status = this.jobOrderTrackingService.getOrderStatus(trackingCode);
            response.put("status", status);
        } catch (Exception e) {
            response.put("message", e.getMessage());
            return ResponseEntity.badRequest().body(response);
        }
        return ResponseEntity.ok(response);
    }

    /**
     * Both services are supplied here by Spring and are not reassigned afterwards.
     */
    public JobOrderTrackingController(final JobOrderService jobOrderService,
                                      final JobOrderTrackingService jobOrderTrackingService) {
        this.jobOrderService = jobOrderService;
        this.jobOrderTrackingService = jobOrderTrackingService;
    }
}
