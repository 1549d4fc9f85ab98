/*
 * Serves the same bar-chart data as a GET whose query parameters carry the report options. The
 * handler follows the POST handler's sequence: context user, chart-token check through
 * ChartReportsUtil, mapping into a CallListReportNuxtRequest, filtering, then a two-level dispatch
 * on unitType and sortCol. It differs in three ways: it uses the Nuxt mapper and services, it
 * filters with filterDashboardChartRequest without passing the user, and it answers a multi-choose
 * date type with an empty BarReportResponse before any service runs.
 */
package com.evberex.communicationsuite.controllers.dashboard.bar;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.enums.DateTypeEnums;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.filters.OrgRequestEditorService;
import com.evberex.communicationsuite.services.interfaces.dashboards.bar.ICompanyBarReportNuxtService;
import com.evberex.communicationsuite.services.interfaces.dashboards.bar.IDepartmentBarReportNuxtService;
import com.evberex.communicationsuite.services.interfaces.dashboards.bar.IPersonBarReportNuxtService;
import com.evberex.communicationsuite.services.interfaces.dashboards.bar.ISiteBarReportNuxtService;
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
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * The n prefix places this endpoint at n/report/chart/bar/date/get, a different path from the
 * form-encoded POST handler at report/chart/bar/date/get.
 */
@RestController
@CrossOrigin
@RequestMapping(value = "n/report/chart/bar")
public class BarReportNuxtController {

    /**
     * These fields are set only through the constructor by Spring injection. The services receive
     * the CallListReportNuxtRequest built by this mapper.
     */
    private CallListReportRequestNUXTMapper mapper;
    private OrgRequestEditorService reportHelperService;
    private ISiteBarReportNuxtService siteBarReportService;
    private IPersonBarReportNuxtService personBarReportService;
    private ICompanyBarReportNuxtService companyBarReportService;
    private IDepartmentBarReportNuxtService departmentBarReportService;
    private ChartReportsUtil chartReportsUtil;

    public BarReportNuxtController(final CallListReportRequestNUXTMapper mapper, final OrgRequestEditorService reportHelperService,
                                   final ISiteBarReportNuxtService siteBarReportService,
                                   final IPersonBarReportNuxtService personBarReportService,
                                   final ICompanyBarReportNuxtService companyBarReportService,
                                   final IDepartmentBarReportNuxtService departmentBarReportService,
                                   final ChartReportsUtil chartReportsUtil) {

        this.mapper = mapper;
        this.reportHelperService = reportHelperService;
        this.siteBarReportService = siteBarReportService;
        this.personBarReportService = personBarReportService;
        this.companyBarReportService = companyBarReportService;
        this.departmentBarReportService = departmentBarReportService;
        this.chartReportsUtil = chartReportsUtil;
    }


    @RateLimiter
    @Secured
    @GetMapping(value = "/date/get", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<?> getData(@RequestParam Map<String, String> form,
                                     final HttpServletRequest httpRequest) {

        // It is left unassigned here. The final return still compiles because each switch branch
        // assigns it or throws, and every other path returns earlier.
        BarReportResponse data;
        User user = ContextManager.get().getUser();
        // The bundle is loaded before the token check because the token-failure reply is localized
        // too. The user's locale string becomes the Locale language, and a missing message key
        // throws MissingResourceException, which is not caught below.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        CallListReportNuxtRequest request = null;
        final String token = httpRequest.getHeader("chart-token");
        // Mapping and dispatch run only when ChartReportsUtil accepts the header value, which is
        // null when the chart-token header is absent.
        if (chartReportsUtil.hasAuthenticated(token)) {
            try {
                request = mapper.map(form);
            } catch (BadRequestException ex) {
                JSONObject err = new JSONObject();
                err.put("message", ex.getMessage());
                // Mapping failures reply 422 with a JSON string body, whereas unit or column
                // problems below reply 400 with a map body.
                return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
            }
            // Unlike the POST handler, this filter gets no user. It runs before unitType, sortCol
            // and dateType are read, so changes it makes to them steer the branches below.
            reportHelperService.filterDashboardChartRequest(request, "report.chart.content");
            Integer unitType = request.getUnitType();
            // Null becomes the empty string so that the String switch does not throw
            // NullPointerException; the empty string falls to the default and yields
            // Sort_Col_Error.
            String sortCol = request.getSortCol() != null ? request.getSortCol() : "";

            try {
                // This is needed because switching on a null Integer would throw
                // NullPointerException while unboxing instead of the localized error.
                if (unitType == null)
                    throw new BadRequestException(bundle.getString("Unit_Type_Error"));
                // The multi-choose check runs after the null unitType check but before either
                // switch. So such a request returns 200 with an empty BarReportResponse even when
                // unitType is 9 or sortCol is unknown.
                if (request.getDateType().equals(DateTypeEnums.MULTI_CHOOSE.getValue()))
                    return ResponseEntity.ok(new BarReportResponse());
                // Unit type 1 is person, 2 department, 3 site and 4 company, and anything else
                // gets Unit_Type_Error. For example, unitType 3 with sortCol "duration" calls
                // getSiteDurationData.
                switch (unitType) {
                    // The person unit has no "callcount" case, so unitType 1 with sortCol
                    // "callcount" returns 400 with Sort_Col_Error, while units 2 to 4 accept it.
                    case 1:
                        //person
                        switch (sortCol) {
                            case "callleg":
                                data = personBarReportService.getPersonCountData(request, user);
                                break;
                            case "duration":
                                data = personBarReportService.getPersonDurationData(request, user);
                                break;
                            case "cost":
                                data = personBarReportService.getPersonCostData(request, user);
                                break;
                            default:
                                throw new BadRequestException(bundle.getString("Sort_Col_Error"));
                        }
                        break;
                    case 2:
                        //department
                        switch (sortCol) {
                            case "callcount":
                                data = departmentBarReportService.getDepartmentCallCountData(request, user);
                                break;
                            case "callleg":
                                data = departmentBarReportService.getDepartmentCountData(request, user);
                                break;
                            case "duration":
                                data = departmentBarReportService.getDepartmentDurationData(request, user);
                                break;
                            case "cost":
                                data = departmentBarReportService.getDepartmentCostData(request, user);
                                break;
                            default:
                                throw new BadRequestException(bundle.getString("Sort_Col_Error"));
                        }
                        break;
                    case 3:
                        //site
                        switch (sortCol) {
                            case "callcount":
                                data = siteBarReportService.getSiteCallCountData(request, user);
                                break;
                            case "callleg":
                                data = siteBarReportService.getSiteCountData(request, user);
                                break;
                            case "duration":
                                data = siteBarReportService.getSiteDurationData(request, user);
                                break;
                            case "cost":
                                data = siteBarReportService.getSiteCostData(request, user);
                                break;
                            default:
                                throw new BadRequestException(bundle.getString("Sort_Col_Error"));
                        }
                        break;
                    case 4:
                        //company
                        switch (sortCol) {
                            case "callcount":
                                data = companyBarReportService.getCompanyCallCountData(request, user);
                                break;
                            case "callleg":
                                data = companyBarReportService.getCompanyCountData(request, user);
                                break;
                            case "duration":
                                data = companyBarReportService.getCompanyDurationData(request, user);
                                break;
                            case "cost":
                                data = companyBarReportService.getCompanyCostData(request, user);
                                break;
                            default:
                                throw new BadRequestException(bundle.getString("Sort_Col_Error"));
                        }
                        break;
                    default:
                        throw new BadRequestException(bundle.getString("Unit_Type_Error"));
                }
            } catch (BadRequestException ex) {
                // Only BadRequestException is handled; the stack trace goes to standard error, and
                // other exceptions from the services propagate out of the method.
                ex.printStackTrace();
                Map<String, String> error = new HashMap<>();
                error.put("error", ex.getMessage());
                // Spring serialises the map as the body, so the client receives an object with a
                // single error key holding the localized text.
                return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(error);
            }
        } else {
            Map<String, String> message = new HashMap<>();
            message.put("message", bundle.getString("Token_is_missing_or_expired"));
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(message);
        }
        // This is reached only after a branch has assigned data; the service's result, null
        // included, is returned with status 200.
        return ResponseEntity.ok(data);
    }
}
