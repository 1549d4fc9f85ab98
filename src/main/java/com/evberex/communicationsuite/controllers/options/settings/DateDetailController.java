/*
 * Answers GET /settings/date-detail/list/get with date detail values for a report request. All
 * query parameters go through the call list report mapper into a BaseReportRequest, and the date
 * detail service computes the values from it. A BadRequestException from either step becomes a 400
 * whose body is a JSON object with a message key. Other exceptions are not handled here.
 */
package com.evberex.communicationsuite.controllers.options.settings;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.reports.requests.BaseReportRequest;
import com.evberex.communicationsuite.services.interfaces.settings.IDateDetailService;
import com.evberex.communicationsuite.utilities.mapper.CallListReportRequestNUXTMapper;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/settings/date-detail")
@CrossOrigin
public class DateDetailController {

    private CallListReportRequestNUXTMapper mapper;

    private IDateDetailService dateDetailService;

    @RateLimiter
    @Secured
    @GetMapping("/list/get")
    public ResponseEntity<?> getDetails(HttpServletRequest httpRequest, @RequestParam Map<String, String> form) {
        try {
            // The mapping and the service call share one try block, so a BadRequestException from
            // either becomes the same 400 response.
            BaseReportRequest request = mapper.map(form);
            return ResponseEntity.ok(dateDetailService.getDetailValues(request));
        } catch (BadRequestException e) {
            // org.json drops a key that is put with a null value, so an exception with no message
            // produces the body {} instead of a message field.
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            // The body is a JSON string, not an object, so Spring writes the text as it is.
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(err.toString());
        }
    }

    /**
     * The mapper and service are injected here and never reassigned.
     */
    public DateDetailController(
            final CallListReportRequestNUXTMapper mapper,
            final IDateDetailService dateDetailService) {
        this.mapper = mapper;
        this.dateDetailService = dateDetailService;
    }
}
