/*
 * Serves the call-duration chart through a form-encoded POST. It resolves the user, checks the
 * chart-token header, maps the form to a report request, filters it for the user and returns the
 * duration service's data. Unlike the direction controllers, it catches no exceptions: a
 * BadRequestException from the mapper or from the unit-type check leaves the method through its
 * throws clause. Only the token rejection is answered here, as a localized 400.
 */
package com.evberex.communicationsuite.controllers.dashboard.charts;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.filters.OrgRequestEditorService;
import com.evberex.communicationsuite.services.interfaces.dashboards.charts.IDurationReportService;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mapper.CallListReportRequestMapper;
import com.evberex.communicationsuite.utilities.reports.ChartReportsUtil;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import org.springframework.http.ResponseEntity;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@CrossOrigin
@RequestMapping("report/chart/duration")
public class DurationReportController {

    /**
     * These collaborators are set once by the constructor and shared by every request.
     */
    private CallListReportRequestMapper mapper;
    private OrgRequestEditorService reportHelperService;
    private IDurationReportService durationReportService;
    private ChartReportsUtil chartReportsUtil;

    //Duration Data
    @RateLimiter
    @Secured
    @PostMapping(value = "/get", consumes = "application/x-www-form-urlencoded", produces = "application/json")
    public ResponseEntity<?> getCallDurationData(@RequestBody MultiValueMap<String, String> form,
                                                 HttpServletRequest httpRequest) throws BadRequestException {
        User user = ContextManager.get().getUser();
        // The bundle is loaded up front because the token-failure branch needs localized text.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        String token = httpRequest.getHeader("chart-token");
        // A missing header reaches this check as null. Only an accepted token leads to mapping.
        if (chartReportsUtil.hasAuthenticated(token)){
            // A BadRequestException from mapping is not caught here and propagates to the caller
            // of this method.
            CallListReportRequest request = mapper.map(form);
            // The filter runs before the unit type is read, so the check and the service both see
            // the filtered request.
            reportHelperService.filterRequest(user, request, "report.chart.content");
            Integer unitType = request.getUnitType();
            // A null unit type throws out of the method instead of building a response.
            if (unitType == null)
                throw new BadRequestException(bundle.getString("Unit_Type_Error"));
            return ResponseEntity.ok().body(durationReportService.getCallDurationData(request,user));
        } else {
            Map<String,String> message = new HashMap<>();
            message.put("message",bundle.getString("Token_is_missing_or_expired"));
            // Only this failure is answered with a body built here, and its key is "message".
            return ResponseEntity.status(400).body(message);
        }
    }

    /**
     * Spring injects all four dependencies through this single constructor.
     */
    public DurationReportController(final CallListReportRequestMapper mapper,
                                    final OrgRequestEditorService reportHelperService,
                                    final IDurationReportService durationReportService,
                                    final ChartReportsUtil chartReportsUtil) {
        this.mapper = mapper;
        this.reportHelperService = reportHelperService;
        this.durationReportService = durationReportService;
        this.chartReportsUtil = chartReportsUtil;
    }
}
