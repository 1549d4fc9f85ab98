/*
 * Serves the same call-direction chart under the "n/" prefix through a GET, reading the request
 * fields from query parameters instead of a form body. The order of steps is the same: resolve the
 * user, check the chart-token header, map the parameters, filter the request, check the unit type,
 * then call the direction service. Unlike the form variant, the filter step receives only the
 * request, not the user, while the service still gets both. Failures map to 422 for unmappable
 * parameters, 400 with "error" for a missing unit type, and 400 with "message" for a rejected
 * token.
 */
package com.evberex.communicationsuite.controllers.dashboard.charts;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.filters.OrgRequestEditorService;
import com.evberex.communicationsuite.services.interfaces.dashboards.charts.IDirectionReportNuxtService;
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
@RequestMapping("n/report/chart/direction")
public class DirectionReportNuxtController {

    /**
     * These four collaborators are assigned only once, in the constructor.
     */
    private CallListReportRequestNUXTMapper mapper;
    private OrgRequestEditorService reportHelperService;
    private IDirectionReportNuxtService directionReportService;
    private ChartReportsUtil chartReportsUtil;

    //Get Call Direction Counts
    @RateLimiter
    @Secured
    @GetMapping(value = "/get", produces = "application/json")
    public ResponseEntity<?> getGlobalDirectionData(@RequestParam Map<String, String> form,
                                                    HttpServletRequest httpRequest) {
        // The query parameters arrive as a map with one value per name, so a parameter given twice
        // keeps only its first value.
        User user = ContextManager.get().getUser();
        // The bundle is built before the token check because the rejection message is also
        // localized.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        CallListReportNuxtRequest request = null;
        String token = httpRequest.getHeader("chart-token");
        // An absent chart-token header is passed as null, and the request is rejected at this
        // check before any mapping.
        if (chartReportsUtil.hasAuthenticated(token)){
            try {
                request = mapper.map(form);
            }catch (BadRequestException e) {
                // The 422 body is serialized JSON text under "message", unlike the map bodies
                // returned by the other failure branches.
                JSONObject err = new JSONObject();
                err.put("message", e.getMessage());
                return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
            }
            // The user is not passed to this filter, unlike the form-based controller, which
            // passes the user to filterRequest.
            reportHelperService.filterDashboardChartRequest(request, "report.chart.content");
            Integer unitType = request.getUnitType();
            try {
                // For example, a query with no unit value that the mapper leaves null returns 400
                // with {"error": the localized Unit_Type_Error text} and never reaches the
                // service.
                if (unitType == null)
                    throw new BadRequestException(bundle.getString("Unit_Type_Error"));
                return ResponseEntity.ok().body(directionReportService.getGlobalDirectionData(request,user));
            } catch (BadRequestException ex) {
                // A BadRequestException from the service call is caught here as well and answered
                // the same way.
                ex.printStackTrace();
                Map<String,String> error = new HashMap<>();
                error.put("error", ex.getMessage());
                return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(error);
            }
        } else {
            // Status 400 is shared with the unit-type failure, so callers must check the "message"
            // key to recognize a token problem.
            Map<String,String> message = new HashMap<>();
            message.put("message",bundle.getString("Token_is_missing_or_expired"));
            return ResponseEntity.status(400).body(message);
        }
    }

    /**
     * Spring supplies all four dependencies through this single constructor.
     */
    public DirectionReportNuxtController(final CallListReportRequestNUXTMapper mapper,
                                         final OrgRequestEditorService reportHelperService,
                                         final IDirectionReportNuxtService directionReportService,
                                         final ChartReportsUtil chartReportsUtil) {
        this.mapper = mapper;
        this.reportHelperService = reportHelperService;
        this.directionReportService = directionReportService;
        this.chartReportsUtil = chartReportsUtil;
    }
}
