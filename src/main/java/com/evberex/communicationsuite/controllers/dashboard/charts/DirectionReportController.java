/*
 * Serves the call-direction chart through a form-encoded POST. It takes the user from the request
 * context, checks the chart-token header, maps the form to a report request, narrows that request
 * for the user and passes it to the direction service. The token check comes first, so a rejected
 * caller gets a localized 400 before any form is parsed. Errors come back in three shapes: 422
 * with a JSON text under "message" for a form that cannot be mapped, 400 with "error" when no unit
 * type is given, and 400 with "message" for a bad token.
 */
package com.evberex.communicationsuite.controllers.dashboard.charts;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.filters.OrgRequestEditorService;
import com.evberex.communicationsuite.services.interfaces.dashboards.charts.IDirectionReportService;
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
@RequestMapping("report/chart/direction")
public class DirectionReportController {

    /**
     * These four collaborators are set only in the constructor and never reassigned, so every
     * request uses the same instances.
     */
    private CallListReportRequestMapper mapper;
    private OrgRequestEditorService reportHelperService;
    private IDirectionReportService directionReportService;
    private ChartReportsUtil chartReportsUtil;

    //Get Call Direction Counts
    @RateLimiter
    @Secured
    @PostMapping(value = "/get", consumes = "application/x-www-form-urlencoded", produces = "application/json")
    public ResponseEntity<?> getGlobalDirectionData(@RequestBody MultiValueMap<String, String> form,
                                                    HttpServletRequest httpRequest) {
        User user = ContextManager.get().getUser();
        // The bundle is loaded before the token check because the token-failure reply also needs
        // localized text. The user's locale string is used as a language code.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        CallListReportRequest request = null;
        String token = httpRequest.getHeader("chart-token");
        // A missing header reaches this check as null. Only a token accepted here leads to mapping
        // and data lookup.
        if (chartReportsUtil.hasAuthenticated(token)){
            try {
                request = mapper.map(form);
            }catch (BadRequestException e) {
                // This body is JSON text built by hand, while the later bodies are maps, and it
                // uses the key "message" where the unit-type failure uses "error".
                JSONObject err = new JSONObject();
                err.put("message", e.getMessage());
                return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
            }
            // This runs before the unit type is read, so both the null check and the service see
            // the request as the filter left it.
            reportHelperService.filterRequest(user, request, "report.chart.content");
            Integer unitType = request.getUnitType();
            try {
                // A null unit type stops the request before the service is called and becomes 400
                // with {"error": the localized Unit_Type_Error text}.
                if (unitType == null)
                    throw new BadRequestException(bundle.getString("Unit_Type_Error"));
                // If the service call throws BadRequestException, it lands in the same catch and
                // also becomes a 400 with "error".
                return ResponseEntity.ok().body(directionReportService.getGlobalDirectionData(request,user));
            } catch (BadRequestException ex) {
                ex.printStackTrace();
                Map<String,String> error = new HashMap<>();
                error.put("error", ex.getMessage());
                return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(error);
            }
        } else {
            // The token failure uses the same status 400 as the unit-type failure, so a caller can
            // tell them apart only by the "message" key.
            Map<String,String> message = new HashMap<>();
            message.put("message",bundle.getString("Token_is_missing_or_expired"));
            return ResponseEntity.status(400).body(message);
        }
    }

    /**
     * Spring creates the controller through this single constructor and supplies each dependency.
     * None of them is checked for null here.
     */
    public DirectionReportController(final CallListReportRequestMapper mapper,
                                     final OrgRequestEditorService reportHelperService,
                                     final IDirectionReportService directionReportService,
                                     final ChartReportsUtil chartReportsUtil) {
        this.mapper = mapper;
        this.reportHelperService = reportHelperService;
        this.directionReportService = directionReportService;
        this.chartReportsUtil = chartReportsUtil;
    }
}
