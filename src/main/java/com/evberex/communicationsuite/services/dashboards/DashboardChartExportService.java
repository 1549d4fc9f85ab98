/*
 * Builds one dashboard export payload of seven pie-chart cost reports and one bar-chart report,
 * each fetched from an injected report service for the user held by ContextManager. The unit type,
 * 1 to 4, picks the person, department, site or company organization pie and the matching bar
 * service family, and the sort column picks the bar metric. A bar report is fetched on every
 * successful export, so an unknown unit type or a sort column the unit does not accept always
 * raises BadRequestException with a message from the user's locale bundle. The result also carries
 * a sort column index derived from unit type and sort column, the request direction and an
 * optional report name taken from the submitted form.
 */
package com.evberex.communicationsuite.services.dashboards;

import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.reports.charts.cost.CostReportResponse;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.reports.responses.ChartReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.interfaces.dashboards.IDashboardChartExportService;
import com.evberex.communicationsuite.services.interfaces.dashboards.bar.ICompanyBarReportService;
import com.evberex.communicationsuite.services.interfaces.dashboards.bar.IDepartmentBarReportService;
import com.evberex.communicationsuite.services.interfaces.dashboards.bar.IPersonBarReportService;
import com.evberex.communicationsuite.services.interfaces.dashboards.bar.ISiteBarReportService;
import com.evberex.communicationsuite.services.interfaces.dashboards.charts.ICallNumberReportService;
import com.evberex.communicationsuite.services.interfaces.dashboards.charts.ICallTypeReportService;
import com.evberex.communicationsuite.services.interfaces.dashboards.charts.ICityReportService;
import com.evberex.communicationsuite.services.interfaces.dashboards.charts.ICompanyReportService;
import com.evberex.communicationsuite.services.interfaces.dashboards.charts.ICountryReportService;
import com.evberex.communicationsuite.services.interfaces.dashboards.charts.IDepartmentReportService;
import com.evberex.communicationsuite.services.interfaces.dashboards.charts.IDirectionReportService;
import com.evberex.communicationsuite.services.interfaces.dashboards.charts.IDurationReportService;
import com.evberex.communicationsuite.services.interfaces.dashboards.charts.IPersonReportService;
import com.evberex.communicationsuite.services.interfaces.dashboards.charts.ISiteReportService;
import com.evberex.communicationsuite.utilities.context.ContextManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.ResourceBundle;

import org.springframework.stereotype.Service;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StringUtils;

/**
 * Registered as a Spring service bean; its fields are only set in the constructor, so each export
 * reads its inputs from the request, the form, ContextManager and the injected services.
 */
@Service
public class DashboardChartExportService implements IDashboardChartExportService {
    /**
     * Organization pie sources: exactly one is called per export, chosen by unitType 1 person, 2
     * department, 3 site, 4 company.
     */
    private ISiteReportService siteReportService;
    private IPersonReportService personReportService;
    private ICompanyReportService companyReportService;
    private IDepartmentReportService departmentReportService;

    /**
     * Called on every export that passes the unit type check.
     */
    private IDirectionReportService directionReportService;

    /**
     * These three feed the call type, call number and duration pies on every export.
     */
    private ICallTypeReportService callTypeReportService;
    private ICallNumberReportService callNumberReportService;
    private IDurationReportService durationReportService;

    /**
     * Geographic pies, fetched after the duration pie on every export.
     */
    private ICityReportService cityReportService;
    private ICountryReportService countryReportService;

    /**
     * Bar sources, picked by unitType and then by sortCol; one of them is called on every export
     * that reaches the bar step.
     */
    private ISiteBarReportService siteBarReportService;
    private IPersonBarReportService personBarReportService;
    private ICompanyBarReportService companyBarReportService;
    private IDepartmentBarReportService departmentBarReportService;

    /**
     * All eight reports are fetched one after another on the calling thread; sortCol is only
     * checked after the seven pie reports, so a bad sort column fails after that work.
     */
    @Override
    public ChartReportResponse exportBarAndCharts(CallListReportRequest request, MultiValueMap<String, String> form) throws BadRequestException {
        // The user is taken from ContextManager rather than from the request and is passed to
        // every report service; its locale also picks the error message bundle.
        User user = ContextManager.get().getUser();
        // The locale string is used as a language code, and standard ResourceBundle fallback lets
        // an unmatched locale still resolve to the default or base 'messages' file.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        Integer unitType = request.getUnitType();
        // Rejected first because unboxing a null Integer in the switch below would throw
        // NullPointerException instead of a localized BadRequestException.
        if (unitType == null) {
            throw new BadRequestException(bundle.getString("Unit_Type_Error"));
        }
        CostReportResponse organizationPieChartResponse;
        // Example: unitType 4 calls companyReportService.getCompanyData; any value outside 1 to 4
        // throws Unit_Type_Error before any report is fetched.
        switch (unitType) {
            case 1:
                organizationPieChartResponse = personReportService.getPersonData(request, user);
                break;
            case 2:
                organizationPieChartResponse = departmentReportService.getDepartmentData(request, user);
                break;
            case 3:
                organizationPieChartResponse = siteReportService.getSiteData(request, user);
                break;
            case 4:
                organizationPieChartResponse = companyReportService.getCompanyData(request, user);
                break;

            default:
                throw new BadRequestException(bundle.getString("Unit_Type_Error"));
        }

        // Each pie is tagged with a fixed reportType after it is fetched; the organization pie is
        // always "organization", whichever service built it.
        organizationPieChartResponse.setReportType("organization");
        CostReportResponse directionPieChartResponse = directionReportService.getGlobalDirectionData(request, user);
        directionPieChartResponse.setReportType("direction");
        CostReportResponse callTypePieChartResponse = callTypeReportService.getCallTypeData(request, user);
        callTypePieChartResponse.setReportType("callType");
        CostReportResponse callNumberPieChartResponse = callNumberReportService.getNumberData(request, user);
        callNumberPieChartResponse.setReportType("callNumber");
        CostReportResponse durationPieChartResponse = durationReportService.getCallDurationData(request, user);
        durationPieChartResponse.setReportType("duration");
        CostReportResponse cityPieChartResponse = cityReportService.getCityData(request, user);
        cityPieChartResponse.setReportType("city");
        CostReportResponse countryPieChartResponse = countryReportService.getCountryData(request, user);
        countryPieChartResponse.setReportType("country");

        // List order is fixed: organization, direction, callType, callNumber, duration, city,
        // country; anything reading pieChartReports by position depends on it.
        List<CostReportResponse> pieChartReports = new ArrayList<>();
        pieChartReports.add(organizationPieChartResponse);
        pieChartReports.add(directionPieChartResponse);
        pieChartReports.add(callTypePieChartResponse);
        pieChartReports.add(callNumberPieChartResponse);
        pieChartReports.add(durationPieChartResponse);
        pieChartReports.add(cityPieChartResponse);
        pieChartReports.add(countryPieChartResponse);

        BarReportResponse barReportResponse;
        // Null becomes the empty string because a switch on a null String throws
        // NullPointerException; an empty or missing sortCol then fails with Sort_Col_Error.
        String sortCol = request.getSortCol() != null ? request.getSortCol() : "";
        // Unlike the date-type-aware variant, there is no empty bar report path here, so every
        // export needs a sortCol its unit accepts.
        switch (unitType) {
            case 1:
                // The person unit has no callcount case, so unitType 1 with callcount throws
                // Sort_Col_Error, while units 2 to 4 accept it.
                switch (sortCol) {
                    case "callleg":
                        barReportResponse = personBarReportService.getPersonCountData(request, user);
                        break;
                    case "duration":
                        barReportResponse = personBarReportService.getPersonDurationData(request, user);
                        break;
                    case "cost":
                        barReportResponse = personBarReportService.getPersonCostData(request, user);
                        break;

                    default:
                        throw new BadRequestException(bundle.getString("Sort_Col_Error"));
                }
                break;

            case 2:
                switch (sortCol) {
                    case "callcount":
                        barReportResponse = departmentBarReportService.getDepartmentCallCountData(request, user);
                        break;
                    case "callleg":
                        barReportResponse = departmentBarReportService.getDepartmentCountData(request, user);
                        break;
                    case "duration":
                        barReportResponse = departmentBarReportService.getDepartmentDurationData(request, user);
                        break;
                    case "cost":
                        barReportResponse = departmentBarReportService.getDepartmentCostData(request, user);
                        break;

                    default:
                        throw new BadRequestException(bundle.getString("Sort_Col_Error"));
                }
                break;

            case 3:
                switch (sortCol) {
                    case "callcount":
                        barReportResponse = siteBarReportService.getSiteCallCountData(request, user);
                        break;
                    case "callleg":
                        barReportResponse = siteBarReportService.getSiteCountData(request, user);
                        break;
                    case "duration":
                        barReportResponse = siteBarReportService.getSiteDurationData(request, user);
                        break;
                    case "cost":
                        barReportResponse = siteBarReportService.getSiteCostData(request, user);
                        break;

                    default:
                        throw new BadRequestException(bundle.getString("Sort_Col_Error"));
                }
                break;

            case 4:
                switch (sortCol) {
                    case "callcount":
                        barReportResponse = companyBarReportService.getCompanyCallCountData(request, user);
                        break;
                    case "callleg":
                        barReportResponse = companyBarReportService.getCompanyCountData(request, user);
                        break;
                    case "duration":
                        barReportResponse = companyBarReportService.getCompanyDurationData(request, user);
                        break;
                    case "cost":
                        barReportResponse = companyBarReportService.getCompanyCostData(request, user);
                        break;

                    default:
                        throw new BadRequestException(bundle.getString("Sort_Col_Error"));
                }
                break;

            // Unreachable, since unitType is unchanged and was already limited to 1 to 4; it keeps
            // barReportResponse definitely assigned.
            default:
                throw new BadRequestException(bundle.getString("Unit_Type_Error"));
        }

        // For callleg, duration and cost the index for units 2 to 4 is one higher than for unit 1;
        // for example duration gives 2 with unitType 1 and 3 with unitType 2.
        int col;
        switch (sortCol) {
            case "callleg":
                col = request.getUnitType().equals(1) ? 1 : 2;
                break;

            case "duration":
                col = request.getUnitType().equals(1) ? 2 : 3;
                break;

            case "cost":
                col = request.getUnitType().equals(1) ? 3 : 4;
                break;

            // Only callcount with unitType 2 to 4 gets here, since every other sortCol value has
            // already thrown in the bar switch; it gives 1.
            default:
                col = 1;

        }
        // The report name comes from the form's "report_title_override": get being non-null means
        // the key is present, and isEmpty treats a null or empty first value alike, so either
        // gives null.
        return ChartReportResponse.builder()
                .pieChartReports(pieChartReports)
                .barChartReport(barReportResponse)
                .direction(request.getDirection())
                .sortColumn(col)
                .unitType(request.getUnitType())
                .favReportName(Objects.nonNull(form.get("report_title_override")) && !StringUtils.isEmpty(form.getFirst("report_title_override")) ?
                        form.getFirst("report_title_override") : null)
                .build();
    }

    /**
     * Spring fills this single constructor from matching beans; it is the only place the fourteen
     * service fields are assigned.
     */
    public DashboardChartExportService(
            final ISiteReportService siteReportService,
            final IPersonReportService personReportService,
            final ICompanyReportService companyReportService,
            final IDepartmentReportService departmentReportService,
            final IDirectionReportService directionReportService,
            final ICallTypeReportService callTypeReportService,
            final ICallNumberReportService callNumberReportService,
            final IDurationReportService durationReportService,
            final ICityReportService cityReportService,
            final ICountryReportService countryReportService,
            final ISiteBarReportService siteBarReportService,
            final IPersonBarReportService personBarReportService,
            final ICompanyBarReportService companyBarReportService,
            final IDepartmentBarReportService departmentBarReportService) {

        this.siteReportService = siteReportService;
        this.personReportService = personReportService;
        this.companyReportService = companyReportService;
        this.departmentReportService = departmentReportService;
        this.directionReportService = directionReportService;
        this.callTypeReportService = callTypeReportService;
        this.callNumberReportService = callNumberReportService;
        this.durationReportService = durationReportService;
        this.cityReportService = cityReportService;
        this.countryReportService = countryReportService;
        this.siteBarReportService = siteBarReportService;
        this.personBarReportService = personBarReportService;
        this.companyBarReportService = companyBarReportService;
        this.departmentBarReportService = departmentBarReportService;
    }
}
