/*
 * Serves the call-duration chart under the "n/" prefix through a GET, taking the request fields
 * from query parameters. The steps follow the form variant: user, token check, mapping, filtering,
 * unit-type check, service call. The filter receives only the request, not the user. No exceptions
 * are caught, so a BadRequestException from mapping or from a missing unit type leaves the method.
 * Only a rejected token is answered here, with a localized 400.
 */
package com.evberex.communicationsuite.controllers.dashboard.charts;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.filters.OrgRequestEditorService;
import com.evberex.communicationsuite.services.interfaces.dashboards.charts.IDurationReportNuxtService;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mapper.CallListReportRequestNUXTMapper;
import com.evberex.communicationsuite.utilities.reports.ChartReportsUtil;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@CrossOrigin
@RequestMapping("n/report/chart/duration")
public class DurationReportNuxtController {

    /**
     * These collaborators are assigned only in the constructor.
     */
    private CallListReportRequestNUXTMapper mapper;
    private OrgRequestEditorService reportHelperService;
    private IDurationReportNuxtService durationReportService;
    private ChartReportsUtil chartReportsUtil;

    //Duration Data
    @RateLimiter
    @Secured
    @GetMapping(value = "/get", produces = "application/json")
    public ResponseEntity<?> getCallDurationData(@RequestParam Map<String, String> form,
                                                 HttpServletRequest httpRequest) throws BadRequestException {
        // The query parameters come in as a single-value map, so a repeated name keeps only its
        // first value.
        User user = ContextManager.get().getUser();
        // The localized bundle is needed before the token check because the rejection text comes
        // from it.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        String token = httpRequest.getHeader("chart-token");
        // An absent header is passed as null, and the request is rejected here before any parsing.
        if (chartReportsUtil.hasAuthenticated(token)){
            // A mapping failure throws BadRequestException out of the method, since nothing
            // catches it here.
            CallListReportNuxtRequest request = mapper.map(form);
            // This filter takes no user argument. It runs before the unit type is read, so later
            // steps see the filtered request.
            reportHelperService.filterDashboardChartRequest(request, "report.chart.content");
            Integer unitType = request.getUnitType();
            // A null unit type propagates as a BadRequestException, and the service is not called.
            if (unitType == null)
                throw new BadRequestException(bundle.getString("Unit_Type_Error"));
            return ResponseEntity.ok().body(durationReportService.getCallDurationData(request,user));
        } else {
            Map<String,String> message = new HashMap<>();
            message.put("message",bundle.getString("Token_is_missing_or_expired"));
            // The token rejection is the only response built here, with its text under "message".
            return ResponseEntity.status(400).body(message);
        }
    }

    /**
     * Spring supplies each dependency through this single constructor.
     */
    public DurationReportNuxtController(final CallListReportRequestNUXTMapper mapper,
                                        final OrgRequestEditorService reportHelperService,
                                        final IDurationReportNuxtService durationReportService,
                                        final ChartReportsUtil chartReportsUtil) {
        this.mapper = mapper;
        this.reportHelperService = reportHelperService;
        this.durationReportService = durationReportService;
        this.chartReportsUtil = chartReportsUtil;
    }
}
