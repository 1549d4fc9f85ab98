/*
 * Accepts a JSON list of StarlingReportLogs records posted to /starling-logs/report/get and passes
 * them to the report-logs service for insertion. The handler reads two request headers from the
 * thread-bound request and proceeds only when both equal fixed values. Unlike the other report
 * controllers, it carries no rate-limit or security annotations. A successful insert gives an
 * empty 200, a BadRequestException from the service gives a 400 with a message map, and a header
 * mismatch gives a 400 with a plain-text body.
 */
package com.evberex.communicationsuite.controllers.reports.log;

import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.reports.StarlingReportLogs;
import com.evberex.communicationsuite.services.interfaces.reports.log.IReportLogsService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@RestController
@RequestMapping("/starling-logs")
@CrossOrigin
public class StarlingLogsController
{
    private IReportLogsService reportLogsService;

    @PostMapping(value = "/report/get", consumes = "application/json", produces = "application/json; charset=utf-8")
    public ResponseEntity<?> getStarlingLogs(@RequestBody List<StarlingReportLogs> starlingReportLogs)
    {
        // The request comes from RequestContextHolder rather than a handler parameter, which
        // requires a thread bound to an active request.
        HttpServletRequest request = getHttpRequestObject();

        String userName = request.getHeader("userName");
        String password = request.getHeader("password");

        // Credentials are passed as request headers
        if("StarlingAdmin".equals(userName) && "<PASSWORD>".equals(password))
        {
            try
            {
                reportLogsService.insertStarlingLogs(starlingReportLogs);
                return ResponseEntity.ok().build();
            }
            catch (BadRequestException badRequestException)
            {
                Map<String, Object> message = new HashMap<>();
                message.put("message", badRequestException.getMessage());

                // The map is written as JSON, since the endpoint declares an application/json
                // response.
                return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(message);
            }
        }
        else
        {
            // A missing header gives null, which fails the equals check and also lands here.
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body("Invalid username or password");
        }
    }

    private HttpServletRequest getHttpRequestObject()
    {
        // currentRequestAttributes throws IllegalStateException when no request is bound to the
        // thread; the cast assumes servlet-based attributes.
        ServletRequestAttributes attr = (ServletRequestAttributes) RequestContextHolder.currentRequestAttributes();

        return attr.getRequest();
    }

    public StarlingLogsController(final IReportLogsService reportLogsService)
    {
        this.reportLogsService = reportLogsService;
    }
}
