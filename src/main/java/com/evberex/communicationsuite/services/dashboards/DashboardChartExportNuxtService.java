/*
 * Builds one dashboard export payload of seven pie-chart cost reports and one bar-chart report,
 * each fetched from an injected report service for the user held by ContextManager. The unit type,
 * 1 to 4, picks the person, department, site or company organization pie and the matching bar
 * service family. The sort column then picks the bar metric, except when the request's date type
 * is multi-choose, where an empty bar report is used and no bar service is called. A missing or
 * unknown unit type, or a sort column the unit does not accept, raises BadRequestException with a
 * message from the user's locale bundle. The result also carries a sort column index derived from
 * unit type and sort column, the request direction and an optional favourite report name from the
 * export definition.
 */
package com.evberex.communicationsuite.services.dashboards;

import com.evberex.communicationsuite.enums.DateTypeEnums;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.reports.charts.cost.CostReportResponse;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.reports.responses.ChartReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.interfaces.dashboards.IDashboardChartExportNuxtService;
import com.evberex.communicationsuite.services.interfaces.dashboards.bar.ICompanyBarReportNuxtService;
import com.evberex.communicationsuite.services.interfaces.dashboards.bar.IDepartmentBarReportNuxtService;
import com.evberex.communicationsuite.services.interfaces.dashboards.bar.IPersonBarReportNuxtService;
import com.evberex.communicationsuite.services.interfaces.dashboards.bar.ISiteBarReportNuxtService;
import com.evberex.communicationsuite.services.interfaces.dashboards.charts.ICallNumberReportNuxtService;
import com.evberex.communicationsuite.services.interfaces.dashboards.charts.ICallTypeReportNuxtService;
import com.evberex.communicationsuite.services.interfaces.dashboards.charts.ICityReportNuxtService;
import com.evberex.communicationsuite.services.interfaces.dashboards.charts.ICompanyReportNuxtService;
import com.evberex.communicationsuite.services.interfaces.dashboards.charts.ICountryReportNuxtService;
import com.evberex.communicationsuite.services.interfaces.dashboards.charts.IDepartmentReportNuxtService;
import com.evberex.communicationsuite.services.interfaces.dashboards.charts.IDirectionReportNuxtService;
import com.evberex.communicationsuite.services.interfaces.dashboards.charts.IDurationReportNuxtService;
import com.evberex.communicationsuite.services.interfaces.dashboards.charts.IPersonReportNuxtService;
import com.evberex.communicationsuite.services.interfaces.dashboards.charts.ISiteReportNuxtService;
import com.evberex.communicationsuite.utilities.context.ContextManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;

import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * Registered as a Spring service bean; its fields are only set in the constructor, so each export
 * reads its inputs from the request, ContextManager and the injected services.
 */
@Service
public class DashboardChartExportNuxtService implements IDashboardChartExportNuxtService {
    /**
     * Organization pie sources: exactly one of these four is called per export, chosen by unitType
     * 1 person, 2 department, 3 site, 4 company.
     */
    private ISiteReportNuxtService siteReportService;
    private IPersonReportNuxtService personReportService;
    private ICompanyReportNuxtService companyReportService;
    private IDepartmentReportNuxtService departmentReportService;

    /**
     * Called on every export that gets past the unit type check, whatever the unit type.
     */
    private IDirectionReportNuxtService directionReportService;

    /**
     * These three feed the call type, call number and duration pies on every export.
     */
    private ICallTypeReportNuxtService callTypeReportService;
    private ICallNumberReportNuxtService callNumberReportService;
    private IDurationReportNuxtService durationReportService;

    /**
     * Geographic pies, fetched after the duration pie on every export.
     */
    private ICityReportNuxtService cityReportService;
    private ICountryReportNuxtService countryReportService;

    /**
     * Bar sources, picked by unitType as for the organization pies and then by sortCol for the
     * metric; none of them is called when the date type is multi-choose.
     */
    private ISiteBarReportNuxtService siteBarReportService;
    private IPersonBarReportNuxtService personBarReportService;
    private ICompanyBarReportNuxtService companyBarReportService;
    private IDepartmentBarReportNuxtService departmentBarReportService;

    /**
     * All reports are fetched one after another on the calling thread: seven pie calls, plus one
     * bar call unless the date type is multi-choose.
     */
    @Override
    public ChartReportResponse exportBarAndCharts(CallListReportNuxtRequest request, Map<String, String> form) throws BadRequestException {
        // The user is taken from ContextManager rather than from the request and is handed to
        // every report service below; its locale also picks the error message bundle.
        User user = ContextManager.get().getUser();
        // The locale string is used as a language code, and standard ResourceBundle fallback lets
        // an unmatched locale still resolve to the default or base 'messages' file.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        Integer unitType = request.getUnitType();
        // Rejected before any service call, because unboxing a null Integer in the switch below
        // would throw NullPointerException instead of a localized BadRequestException.
        if (unitType == null) {
            throw new BadRequestException(bundle.getString("Unit_Type_Error"));
        }
        CostReportResponse organizationPieChartResponse;
        // Example: unitType 2 calls departmentReportService.getDepartmentData; 0 or 5 throws
        // Unit_Type_Error before any report is fetched.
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

        // The organization pie is always tagged "organization", whichever of the four services
        // built it, so each of the seven pies carries a fixed reportType.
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
        // NullPointerException; the empty string matches no case below.
        String sortCol = request.getSortCol() != null ? request.getSortCol() : "";

        // On the multi-choose path sortCol is never checked, so any value, valid or not, gets an
        // empty bar report instead of an error.
        if (request.getDateType().equals(DateTypeEnums.MULTI_CHOOSE.getValue())) {
            barReportResponse = new BarReportResponse();
        } else {
            // The default branch cannot be reached, since unitType is unchanged and the first
            // switch already threw for anything but 1 to 4; it keeps barReportResponse definitely
            // assigned.
            switch (unitType) {
                case 1:
                    // The person unit has no callcount case, so unitType 1 with sortCol callcount
                    // throws Sort_Col_Error here, while units 2 to 4 accept it.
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

                default:
                    throw new BadRequestException(bundle.getString("Unit_Type_Error"));
            }
        }

        // For callleg, duration and cost the index for units 2 to 4 is one higher than for unit 1;
        // for example cost gives 3 with unitType 1 and 4 with unitType 3.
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

            // With unitType 1 this case is only reached on the multi-choose path, because the bar
            // switch rejects callcount for persons otherwise; units 2 to 4 get 1.
            case "callcount":
                col = request.getUnitType().equals(1) ? 2 : 1;
                break;

            // With multi-choose dates this branch is reached by any other value, including "".
            // All of these give 2, the same index that callleg gives for non-person units.
            default:
                col = 2;

        }

        // favReportName is the export definition's FName only when the definition exists and the
        // name has length; a null definition or an empty name both give null.
        return ChartReportResponse.builder()
                .pieChartReports(pieChartReports)
                .barChartReport(barReportResponse)
                .direction(request.getDirection())
                .sortColumn(col)
                .unitType(request.getUnitType())
                .favReportName(Objects.nonNull(request.getExportDefinition()) && StringUtils.hasLength(request.getExportDefinition().getFName()) ? request.getExportDefinition().getFName() : null)
                .build();
    }

    /**
     * Spring fills this single constructor from matching beans; it is the only place the fourteen
     * service fields are assigned.
     */
    public DashboardChartExportNuxtService(
            final ISiteReportNuxtService siteReportService,
            final IPersonReportNuxtService personReportService,
            final ICompanyReportNuxtService companyReportService,
            final IDepartmentReportNuxtService departmentReportService,
            final IDirectionReportNuxtService directionReportService,
            final ICallTypeReportNuxtService callTypeReportService,
            final ICallNumberReportNuxtService callNumberReportService,
            final IDurationReportNuxtService durationReportService,
            final ICityReportNuxtService cityReportService,
            final ICountryReportNuxtService countryReportService,
            final ISiteBarReportNuxtService siteBarReportService,
            final IPersonBarReportNuxtService personBarReportService,
            final ICompanyBarReportNuxtService companyBarReportService,
            final IDepartmentBarReportNuxtService departmentBarReportService) {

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
