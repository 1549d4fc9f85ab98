/*
 * Serves a GET endpoint that returns country chart data for Nuxt clients from a flat
 * query-parameter map. A valid chart-token header is required first. The map is then turned into a
 * CallListReportNuxtRequest and filtered by filterDashboardChartRequest under the
 * report.chart.content key. After a unit-type presence check, the request and the current user go
 * to ICountryReportNuxtService. Mapping failures give 422, a missing unit type or a service
 * rejection gives 400 with 'error', and a failed token gives 400 with 'message'.
 */
package com.evberex.communicationsuite.controllers.dashboard.charts;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.filters.OrgRequestEditorService;
import com.evberex.communicationsuite.services.interfaces.dashboards.charts.ICountryReportNuxtService;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mapper.CallListReportRequestNUXTMapper;
import com.evberex.communicationsuite.utilities.reports.ChartReportsUtil;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@CrossOrigin
@RequestMapping("n/report/chart/country")
public class CountryReportNuxtController {

    private CallListReportRequestNUXTMapper mapper ;
    /**
     * Used only for filterDashboardChartRequest, which receives the request and permission key but
     * not the user.
     */
    private OrgRequestEditorService reportHelperService ;
    private ICountryReportNuxtService countryReportService ;
    private ChartReportsUtil chartReportsUtil;



    /**
     * Only the chart token grants access here. The unit type is checked for null only, so its
     * value is not validated before the service call.
     */
    @RateLimiter
    @Secured
    @GetMapping(value = "/get", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<?> getCountryData(@RequestParam (name = "") Map<String ,String > form, HttpServletRequest httpRequest) {
        User user = ContextManager.get().getUser();
        // Declared outside the try so it stays in scope; the catch returns, so later code runs
        // only after a successful map.
        CallListReportNuxtRequest request = null;
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        String token = httpRequest.getHeader("chart-token");
        if(chartReportsUtil.hasAuthenticated(token)){
        try {
                request = this.mapper.map(form);
        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }

        // The return value is ignored and the same request object continues; filtering runs even
        // for requests later rejected for a missing unit type.
        reportHelperService.filterDashboardChartRequest(request, "report.chart.content");

        Integer unitType = request.getUnitType();

        try {
            if (unitType == null) {
                throw new BadRequestException(bundle.getString("Unit_Type_Error"));
            }
            // A BadRequestException from getCountryData is caught below as well and becomes a 400
            // with an 'error' key.
            return ResponseEntity.ok().body(countryReportService.getCountryData(request, user));
        } catch (BadRequestException ex) {
            ex.printStackTrace();
            Map<String, String> error = new HashMap<>();
            error.put("error", ex.getMessage());
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(error);
        }
    }
    else{
        // Reached when the chart token fails; the reply is 400 with the localized
        // Token_is_missing_or_expired text.
        Map<String, String> message = new HashMap<String, String>();
          message.put("message", bundle.getString("Token_is_missing_or_expired"));
          return ResponseEntity.status(400).body(message);
    }
    }

    /**
     * Constructor injection sets all four collaborators once.
     */
    @Autowired
    public CountryReportNuxtController(CallListReportRequestNUXTMapper mapper,
                                       OrgRequestEditorService reportHelperService,
                                       ICountryReportNuxtService countryReportService, ChartReportsUtil chartReportsUtil) {
        this.mapper = mapper;
        this.reportHelperService = reportHelperService;
        this.countryReportService = countryReportService;
        this.chartReportsUtil = chartReportsUtil;
    }
}
