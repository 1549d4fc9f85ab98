/*
 * Serves a GET that returns call-type chart data from query parameters. The handler first checks
 * the chart-token header with ChartReportsUtil. It then maps the parameters into a
 * CallListReportNuxtRequest, adjusts it with OrgRequestEditorService.filterDashboardChartRequest,
 * and asks ICallTypeReportNuxtService for the data of the current user. A mapping error answers
 * 422 with a JSON message, a missing unit type or a service BadRequestException answers 400 with
 * an error map, and a rejected token answers 400 with no body.
 */
package com.evberex.communicationsuite.controllers.dashboard.charts;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.filters.OrgRequestEditorService;
import com.evberex.communicationsuite.services.interfaces.dashboards.charts.ICallTypeReportNuxtService;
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
@RequestMapping("n/report/chart/call/type")
public class CallTypeReportNuxtController {

    /**
     * The constructor sets each dependency once, and this class does not replace them later.
     */
    private CallListReportRequestNUXTMapper mapper;
    private OrgRequestEditorService reportHelperService;
    private ICallTypeReportNuxtService callTypeReportService;
    private ChartReportsUtil chartReportsUtil;

    public CallTypeReportNuxtController(final CallListReportRequestNUXTMapper mapper,
                                        final OrgRequestEditorService reportHelperService,
                                        final ICallTypeReportNuxtService callTypeReportService,
                                        final ChartReportsUtil chartReportsUtil) {
        this.mapper = mapper;
        this.reportHelperService = reportHelperService;
        this.callTypeReportService = callTypeReportService;
        this.chartReportsUtil = chartReportsUtil;
    }

    @RateLimiter
    @Secured
    @GetMapping(value = "/get", produces = "application/json")
    public ResponseEntity<?> getCallCostData(@RequestParam Map<String, String> form, HttpServletRequest httpRequest) {
        // A context user is required because its locale is used immediately and it is passed to
        // the service.
        User user = ContextManager.get().getUser();

        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        String token = httpRequest.getHeader("chart-token");

        if (chartReportsUtil.hasAuthenticated(token)) {
            // The request is declared inside the token branch because it is used only after the
            // token check succeeds.
            CallListReportNuxtRequest request;
            try {
                // A mapper BadRequestException becomes 422 with the message wrapped in a JSON
                // object.
                request = mapper.map(form);
            } catch (BadRequestException e) {
                JSONObject err = new JSONObject();
                err.put("message", e.getMessage());
                return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
            }

            // This filter receives the request and the "report.chart.content" key but not the
            // user.
            reportHelperService.filterDashboardChartRequest(request, "report.chart.content");

            // A null unit type raises the localized Unit_Type_Error. Any other value is passed
            // through unchanged.
            Integer unitType = request.getUnitType();
            try {
                if (unitType == null)
                    throw new BadRequestException(bundle.getString("Unit_Type_Error"));
                else {
                    // The service result is returned as the 200 body.
                    return ResponseEntity.ok()
                            .body(callTypeReportService.getCallTypeData(request, user));
                }
            } catch (BadRequestException e) {
                e.printStackTrace();
                // Failures are returned under the "error" key with status 400.
                Map<String, String> error = new HashMap<>();
                error.put("error", e.getMessage());
                return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(error);
            }
        }

        // Only requests whose chart token was not accepted arrive here.
        Map<String, String> message = new HashMap<>();
        message.put("message", bundle.getString("Token_is_missing_or_expired"));
        return ResponseEntity.status(HttpStatus.BAD_REQUEST).build();
    }
}
