/*
 * Serves a form-encoded POST that returns call-number chart data for the current user. The handler
 * takes the user from ContextManager and checks the chart-token header with ChartReportsUtil. It
 * then maps the form into a CallListReportRequest, narrows it with
 * OrgRequestEditorService.filterRequest, and passes it with the user to ICallNumberReportService.
 * A mapping failure answers 422 with a JSON message, a missing unit type or a service
 * BadRequestException answers 400 with an error map, and a rejected token answers 400 with no
 * body.
 */
package com.evberex.communicationsuite.controllers.dashboard.charts;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.filters.OrgRequestEditorService;
import com.evberex.communicationsuite.services.interfaces.dashboards.charts.ICallNumberReportService;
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
@RequestMapping("report/chart/call/number")
public class CallNumberReportController {

    /**
     * Each collaborator is set once by the constructor and is not reassigned anywhere in this
     * class.
     */
    private CallListReportRequestMapper mapper;
    private OrgRequestEditorService reportHelperService;
    private ICallNumberReportService callNumberReportService;
    private ChartReportsUtil chartReportsUtil;

    public CallNumberReportController(final CallListReportRequestMapper mapper,
                                      final OrgRequestEditorService reportHelperService,
                                      final ICallNumberReportService callNumberReportService,
                                      final ChartReportsUtil chartReportsUtil) {
        this.mapper = mapper;
        this.reportHelperService = reportHelperService;
        this.callNumberReportService = callNumberReportService;
        this.chartReportsUtil = chartReportsUtil;
    }

    @RateLimiter
    @Secured
    @PostMapping(value = "/get", consumes = "application/x-www-form-urlencoded", produces = "application/json")
    public ResponseEntity<?> getNumberData(@RequestBody MultiValueMap<String, String> form,
                                                 HttpServletRequest httpRequest) {
        // A user must already be present in the context, because its locale is read straight away
        // to load the messages bundle.
        User user = ContextManager.get().getUser();
        CallListReportRequest request = null;
        // The bundle supplies the localized Unit_Type_Error text for the 400 response below.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // The token is read from a custom request header, not from the form. No mapping or
        // filtering happens until ChartReportsUtil accepts it.
        String token = httpRequest.getHeader("chart-token");

        if (chartReportsUtil.hasAuthenticated(token)) {
            try {
                // Mapping has to come first because filterRequest and the unit-type check both
                // work on the mapped object. A BadRequestException from the mapper ends the call
                // with 422 and a body such as {"message":"..."}.
                request = mapper.map(form);
            } catch (BadRequestException e) {
                JSONObject err = new JSONObject();
                err.put("message", e.getMessage());
                return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
            }

            // Filtering uses the user and the permission key "report.chart.content". It runs
            // before the unit-type check, so it also sees requests that still have no unit type.
            reportHelperService.filterRequest(user, request, "report.chart.content");

            // A unit type is required even though this service is not chosen by it. A null value
            // is raised as a BadRequestException so it shares the 400 path with errors from the
            // service.
            Integer unitType = request.getUnitType();
            try {
                if (unitType == null)
                    throw new BadRequestException(bundle.getString("Unit_Type_Error"));
                else {
                    // The service result is returned as the 200 body exactly as the service built
                    // it.
                    return ResponseEntity.ok()
                            .body(callNumberReportService.getNumberData(request, user));
                }
            } catch (BadRequestException e) {
                e.printStackTrace();
                // This error body uses the key "error", while the 422 responses use "message", so
                // clients must handle both shapes.
                Map<String, String> error = new HashMap<>();
                error.put("error", e.getMessage());
                return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(error);
            }
        }

        // Reached only when the chart-token check fails.
        Map<String, String> message = new HashMap<>();
        message.put("message", bundle.getString("Token_is_missing_or_expired"));
        return ResponseEntity.status(HttpStatus.BAD_REQUEST).build();
    }
}
