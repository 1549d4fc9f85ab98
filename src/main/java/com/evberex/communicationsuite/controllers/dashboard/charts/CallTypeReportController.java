/*
 * Serves a form-encoded POST that returns call-type chart data for the current user. The sequence
 * is: check the chart-token header with ChartReportsUtil, then map the form into a
 * CallListReportRequest. Next, narrow the request with OrgRequestEditorService.filterRequest and
 * pass it with the user to ICallTypeReportService.getCallTypeData. A mapping failure gives 422
 * with a JSON message, a missing unit type or a service BadRequestException gives 400 with an
 * error map, and a rejected token gives 400 with no body.
 */
package com.evberex.communicationsuite.controllers.dashboard.charts;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.filters.OrgRequestEditorService;
import com.evberex.communicationsuite.services.interfaces.dashboards.charts.ICallTypeReportService;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mapper.CallListReportRequestMapper;
import com.evberex.communicationsuite.utilities.reports.ChartReportsUtil;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@CrossOrigin
@RequestMapping("report/chart/call/type")
public class CallTypeReportController {

    /**
     * All four collaborators come in through the constructor and are only read afterwards.
     */
    private CallListReportRequestMapper mapper;
    private OrgRequestEditorService reportHelperService;
    private ICallTypeReportService callTypeReportService;
    private ChartReportsUtil chartReportsUtil;

    public CallTypeReportController(final CallListReportRequestMapper mapper,
                                    final OrgRequestEditorService reportHelperService,
                                    final ICallTypeReportService callTypeReportService,
                                    final ChartReportsUtil chartReportsUtil) {
        this.mapper = mapper;
        this.reportHelperService = reportHelperService;
        this.callTypeReportService = callTypeReportService;
        this.chartReportsUtil = chartReportsUtil;
    }

    @RateLimiter
    @Secured
    @PostMapping(value = "/get", consumes = "application/x-www-form-urlencoded", produces = "application/json")
    public ResponseEntity<?> getCallCostData(@RequestBody MultiValueMap<String, String> form,
                                                  HttpServletRequest httpRequest) {
        // The user from the context supplies both the locale for messages and the identity passed
        // to the filter and the service.
        User user = ContextManager.get().getUser();
        CallListReportRequest request = null;
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // The chart-token header gates everything below. Without an accepted token, the form is
        // never mapped.
        String token = httpRequest.getHeader("chart-token");

        if (chartReportsUtil.hasAuthenticated(token)) {
            try {
                // A BadRequestException from mapping ends the call with 422 and a {"message":...}
                // JSON string. Filtering is never reached in that case.
                request = mapper.map(form);
            } catch (BadRequestException e) {
                JSONObject err = new JSONObject();
                err.put("message", e.getMessage());
                return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
            }

            // The "report.chart.content" key is passed with the user so the filter can work on the
            // mapped request before it reaches the service.
            reportHelperService.filterRequest(user, request, "report.chart.content");

            // The unit type only has to be present. Any non-null value, for example 3, goes
            // straight to the service here.
            Integer unitType = request.getUnitType();
            try {
                if (unitType == null)
                    throw new BadRequestException(bundle.getString("Unit_Type_Error"));
                else {
                    // The 200 body is whatever getCallTypeData returns. A BadRequestException from
                    // it is caught below as a 400.
                    return ResponseEntity.ok()
                            .body(callTypeReportService.getCallTypeData(request, user));
                }
            } catch (BadRequestException e) {
                e.printStackTrace();
                // The 400 body is a map with the single key "error" holding the exception message.
                Map<String, String> error = new HashMap<>();
                error.put("error", e.getMessage());
                return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(error);
            }
        }

        // Executed only when the chart token was not accepted.
        Map<String, String> message = new HashMap<>();
        message.put("message", bundle.getString("Token_is_missing_or_expired"));
        return ResponseEntity.status(HttpStatus.BAD_REQUEST).build();
    }
}
