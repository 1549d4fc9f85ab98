/*
 * Serves bar-chart data for dashboard reports from a form-encoded POST. The handler loads the
 * current user from ContextManager and checks the chart-token header through ChartReportsUtil. It
 * then maps the form into a CallListReportRequest and lets OrgRequestEditorService adjust it for
 * that user. Finally it picks one of four unit services by unitType and one of that service's
 * methods by sortCol. Each failure stage replies with its own status and body shape, and only a
 * fully dispatched request reaches the 200 reply carrying the service's BarReportResponse.
 */
package com.evberex.communicationsuite.controllers.dashboard.bar;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.filters.OrgRequestEditorService;
import com.evberex.communicationsuite.services.interfaces.dashboards.bar.ICompanyBarReportService;
import com.evberex.communicationsuite.services.interfaces.dashboards.bar.IDepartmentBarReportService;
import com.evberex.communicationsuite.services.interfaces.dashboards.bar.IPersonBarReportService;
import com.evberex.communicationsuite.services.interfaces.dashboards.bar.ISiteBarReportService;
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
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * An argument-less CrossOrigin lets Spring accept cross-origin calls to this controller's handlers
 * from any origin.
 */
@RestController
@CrossOrigin
@RequestMapping(value = "report/chart/bar")
public class BarReportController {

    /**
     * These fields are set only in the constructor, which Spring uses for injection because it is
     * the only constructor; nothing reassigns them later.
     */
    private CallListReportRequestMapper mapper;
    private OrgRequestEditorService reportHelperService;
    private ISiteBarReportService siteBarReportService;
    private IPersonBarReportService personBarReportService;
    private ICompanyBarReportService companyBarReportService;
    private IDepartmentBarReportService departmentBarReportService;
    private ChartReportsUtil chartReportsUtil;

    public BarReportController(final CallListReportRequestMapper mapper, final OrgRequestEditorService reportHelperService,
                               final ISiteBarReportService siteBarReportService,
                               final IPersonBarReportService personBarReportService,
                               final ICompanyBarReportService companyBarReportService,
                               final IDepartmentBarReportService departmentBarReportService,
                               final ChartReportsUtil chartReportsUtil) {

        this.mapper = mapper;
        this.reportHelperService = reportHelperService;
        this.siteBarReportService = siteBarReportService;
        this.personBarReportService = personBarReportService;
        this.companyBarReportService = companyBarReportService;
        this.departmentBarReportService = departmentBarReportService;
        this.chartReportsUtil = chartReportsUtil;
    }


    /**
     * Three exits come before any data is fetched. A failed token check returns 400 with a
     * "message" key. A mapping BadRequestException returns 422 with a "message" key. An invalid
     * unitType or sortCol returns 400 with an "error" key.
     */
    @RateLimiter
    @Secured
    @PostMapping(value = "/date/get", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<?> getDatas(@RequestBody MultiValueMap<String, String> form,
                                      final HttpServletRequest httpRequest) {

        // It is left unassigned here. The final return still compiles because every switch branch
        // either assigns it or throws, and every failure path returns earlier.
        BarReportResponse data;
        User user = ContextManager.get().getUser();
        // The bundle is loaded before the token check because the token-failure reply also needs
        // localized text. The user's locale string becomes the Locale language. A missing key
        // makes getString throw MissingResourceException, which no catch below handles.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        CallListReportRequest request = null;
        final String token = httpRequest.getHeader("chart-token");
        // Everything that reads the form runs only when ChartReportsUtil accepts the raw header
        // value, which getHeader returns as null when the header is absent.
        if (chartReportsUtil.hasAuthenticated(token)) {
            try {
                request = mapper.map(form);
            } catch (BadRequestException ex) {
                JSONObject err = new JSONObject();
                err.put("message", ex.getMessage());
                // Mapping errors use 422 with a JSON string body, unlike the 400 map bodies below.
                // Clients therefore see a different status for malformed form input than for an
                // unsupported unit or column.
                return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
            }
            // The filter runs on the mapped request before unitType and sortCol are read, so any
            // change it makes to those fields decides the dispatch.
            reportHelperService.filterRequest(user, request, "report.chart.content");
            Integer unitType = request.getUnitType();
            // A null sortCol is replaced by the empty string because a String switch on null
            // throws NullPointerException. The empty string matches no case and ends in
            // Sort_Col_Error instead.
            String sortCol = request.getSortCol() != null ? request.getSortCol() : "";

            try {
                // This is checked explicitly because switching on a null Integer would throw
                // NullPointerException during unboxing, not a localized BadRequestException.
                if (unitType == null)
                    throw new BadRequestException(bundle.getString("Unit_Type_Error"));

                // Unit type 1 is person, 2 department, 3 site and 4 company; any other value
                // reaches the default and gets Unit_Type_Error. For example, unitType 2 with
                // sortCol "cost" calls getDepartmentCostData.
                switch (unitType) {
                    // The person unit has no "callcount" case. So unitType 1 with sortCol
                    // "callcount" falls to the default and returns 400 with Sort_Col_Error, while
                    // the other three units accept it.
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
                // Only BadRequestException is caught here; any other exception from a service
                // propagates out of this method.
                ex.printStackTrace();
                Map<String, String> error = new HashMap<>();
                error.put("error", ex.getMessage());
                // The map is returned as the body and Spring's message converters serialise it,
                // giving an object with a single error key.
                return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(error);
            }
        } else {
            Map<String, String> message = new HashMap<>();
            message.put("message", bundle.getString("Token_is_missing_or_expired"));
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(message);
        }
        // This is reached only after a branch has assigned data; whatever the service returned,
        // null included, is sent with 200.
        return ResponseEntity.ok(data);
    }
}
