/*
 * Serves a GET that returns call-number chart data, taking its filters as query parameters instead
 * of a form body. The flow is: chart-token header check with ChartReportsUtil, then
 * CallListReportRequestNUXTMapper produces a CallListReportNuxtRequest. Next,
 * OrgRequestEditorService.filterDashboardChartRequest adjusts it, and ICallNumberReportNuxtService
 * computes the result for the current user. Responses are 422 with a JSON message for mapping
 * errors, 400 with an error map for a missing unit type or a service BadRequestException, and 400
 * with no body for a rejected token.
 */
package com.evberex.communicationsuite.controllers.dashboard.charts;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.filters.OrgRequestEditorService;
import com.evberex.communicationsuite.services.interfaces.dashboards.charts.ICallNumberReportNuxtService;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mapper.CallListReportRequestNUXTMapper;
import com.evberex.communicationsuite.utilities.reports.ChartReportsUtil;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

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
@CrossOrigin
@RequestMapping("n/report/chart/call/number")
public class CallNumberReportNuxtController {

    /**
     * These dependencies are injected through the constructor and then only read.
     */
    private CallListReportRequestNUXTMapper mapper;
    private OrgRequestEditorService reportHelperService;
    private ICallNumberReportNuxtService callNumberReportService;
    private ChartReportsUtil chartReportsUtil;

    public CallNumberReportNuxtController(final CallListReportRequestNUXTMapper mapper,
                                          final OrgRequestEditorService reportHelperService,
                                          final ICallNumberReportNuxtService callNumberReportService,
                                          final ChartReportsUtil chartReportsUtil) {
        this.mapper = mapper;
        this.reportHelperService = reportHelperService;
        this.callNumberReportService = callNumberReportService;
        this.chartReportsUtil = chartReportsUtil;
    }

    @RateLimiter
    @Secured
    @GetMapping(value = "/get", produces = "application/json")
    public ResponseEntity<?> getNumberData(@RequestParam Map<String, String> form,
                                                 HttpServletRequest httpRequest) {
        // The context user's locale picks the messages bundle, so a user must be set before this
        // runs.
        User user = ContextManager.get().getUser();
        CallListReportNuxtRequest request = null;
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // The request is mapped only after ChartReportsUtil accepts this header value.
        String token = httpRequest.getHeader("chart-token");

        if (chartReportsUtil.hasAuthenticated(token)) {
            try {
                // Query parameters arrive as a single-valued Map, not a MultiValueMap, so the NUXT
                // mapper is used. Its BadRequestException returns 422 with the message in a JSON
                // object.
                request = mapper.map(form);
            } catch (BadRequestException e) {
                JSONObject err = new JSONObject();
                err.put("message", e.getMessage());
                return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
            }

            // Unlike the form-based controller, this filter call receives no user, only the
            // request and the "report.chart.content" key.
            reportHelperService.filterDashboardChartRequest(request, "report.chart.content");

            // A null unit type is turned into a BadRequestException carrying the localized
            // Unit_Type_Error text, which the catch below answers with 400.
            Integer unitType = request.getUnitType();
            try {
                if (unitType == null)
                    throw new BadRequestException(bundle.getString("Unit_Type_Error"));
                else {
                    // A successful service call is returned unchanged as the 200 body.
                    return ResponseEntity.ok()
                            .body(callNumberReportService.getNumberData(request, user));
                }
            } catch (BadRequestException e) {
                e.printStackTrace();
                // Errors here are reported under "error", unlike the "message" key of the 422
                // path.
                Map<String, String> error = new HashMap<>();
                error.put("error", e.getMessage());
                return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(error);
            }
        }

        // Only the path where the chart token was not accepted reaches this point.
        Map<String, String> message = new HashMap<>();
        message.put("message", bundle.getString("Token_is_missing_or_expired"));
        return ResponseEntity.status(HttpStatus.BAD_REQUEST).build();
    }
}
