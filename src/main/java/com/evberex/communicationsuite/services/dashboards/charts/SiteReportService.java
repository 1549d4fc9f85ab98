/*
 * Builds the site distribution report. Per-site call rows from the repository are summed, the
 * first five sites in repository order become their own table rows and chart slices, and the rest
 * are folded into one "other" row and slice. The request's sort column chooses the measure the
 * chart shows, its unit type decides whether call counts appear, and its direction decides whether
 * cost columns and the outgoing or incoming title are used. Each listed site also triggers a
 * company lookup so its row can carry site and company links.
 */
package com.evberex.communicationsuite.services.dashboards.charts;

import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.entities.reports.grid.summary.SummarySiteCallEntity;
import com.evberex.communicationsuite.models.reports.charts.cost.CostReportResponse;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.settings.Company;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.charts.ISiteReportRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.ISettingsCompanyRepository;
import com.evberex.communicationsuite.services.interfaces.dashboards.charts.ISiteReportService;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.ReportUtility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;

import org.springframework.stereotype.Service;

@Service
public class SiteReportService implements ISiteReportService {

    /**
     * Set once by the constructor: the site repository supplies the rows, the company repository
     * resolves each listed site's company, and ReportUtility builds the header, total and other
     * rows.
     */
    private ISiteReportRepository siteReportRepository;
    private ReportUtility reportUtility;
    private ISettingsCompanyRepository settingsCompanyRepository;

    /**
     * Makes two passes over the same list. The first gathers grand totals, which the second needs
     * to turn each top site's value into a percentage label.
     */
    @Override
    public CostReportResponse getSiteData(CallListReportRequest request, User user) throws BadRequestException {

        final ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        final List<SummarySiteCallEntity> siteCostList = siteReportRepository.getSiteCosts(request); //for getting site distribution
        final Integer unitType = request.getUnitType();
        final Integer direction = request.getDirection();

        // Call count is only summed when unitType is not 1, so in that mode it stays 0 and the
        // call-count column and chart are left out everywhere below.
        Long totalCallCount = 0L, totalLegCount = 0L, totalDuration = 0L;
        Double totalCost = 0D;
        for (int i = 0; i < siteCostList.size(); i++) {
            totalLegCount = totalLegCount + siteCostList.get(i).getLegCount();
            if (unitType != 1) {
                totalCallCount = totalCallCount + siteCostList.get(i).getCallCount();
            }
            totalDuration = totalDuration + siteCostList.get(i).getDuration();
            totalCost = totalCost + Double.valueOf(siteCostList.get(i).getCost());
        }
        final List<Object> tableList = new ArrayList<>();
        final List<Object> chartList = new ArrayList<>();
        Long otherCallCount = 0L, otherLegCount = 0L, otherDuration = 0L;
        Double otherCost = 0.0;


        // A missing sort column becomes an empty string, which no case matches, so the request
        // fails with the localized sort-column error rather than a NullPointerException from
        // switching on null.
        String sortCol = request.getSortCol() != null ? request.getSortCol() : "";
        // the first five sites are listed individually, the rest are summed into "other"
        for (int i = 0; i < siteCostList.size(); i++) {
            // Indexes 0 to 4 get their own row and slice. With seven sites, indexes 5 and 6 fall
            // to the else branch and only add to the other counters.
            if (i < 5) {
                final List<Object> tableArray = new ArrayList();
                final List<Object> chartArray = new ArrayList();
                // Row cells in order: name, call count (unless unitType is 1), leg count,
                // formatted duration, cost (direction 1 only), then the actions map.
                tableArray.add(siteCostList.get(i).getName());
                if (unitType != 1) {
                    tableArray.add(siteCostList.get(i).getCallCount());
                }
                tableArray.add(siteCostList.get(i).getLegCount());
                tableArray.add(DateTimeUtility.setDurationOfReports(siteCostList.get(i).getDuration(), request.getDurationType(), request.getDigitsAfterFloatPoint()));
                if (request.getDirection() == OUTGOING) {
                    tableArray.add(Formatter.formatFloatingPoint(siteCostList.get(i).getCost(), request.getDigitsAfterFloatPoint()).replaceAll(",", "").trim());
                }
                final Map<String, String> site = new HashMap();
                final Map<String, String> companyInfo = new HashMap<>();
                // One company lookup per listed site, so at most five per request. The site and
                // company text/value pairs become the row's last cell under "site" and "company".
                final Company company = settingsCompanyRepository.findCompanyBySiteId(siteCostList.get(i).getSiteId());
                final Map<String, Map<String, String>> actions = new HashMap<>();

                site.put("text", siteCostList.get(i).getName());
                site.put("value", siteCostList.get(i).getSiteId().toString());

                companyInfo.put("text", company.getName());
                companyInfo.put("value", company.getId().toString());

                actions.put("site", site);
                actions.put("company", companyInfo);
                tableArray.add(actions);

                // Each chart entry is a label "name - N%" followed by the raw measure. For
                // example, 30 legs out of 120 gives 30*100/120.0 = 25.0, labelled "name - 25%".
                // The divisor is a double, so a zero total gives 0*100/0.0, which is NaN, and
                // Math.round turns that into 0.
                switch (sortCol) {
                    case "callcount":
                        // With unitType 1 the slice is left empty, since call counts were not
                        // collected.
                        if (unitType != 1) {
                            chartArray.add(siteCostList.get(i).getName().concat(" - ")
                            .concat(String.valueOf(Math.round(siteCostList.get(i).getCallCount() * 100L / Double.parseDouble(totalCallCount.toString()))))
                            .concat("%"));
                            chartArray.add(siteCostList.get(i).getCallCount());
                        }
                        break;
                    case "callleg":
                        chartArray.add(siteCostList.get(i).getName().concat(" - ")
                        .concat(String.valueOf(Math.round(siteCostList.get(i).getLegCount() * 100L / Double.parseDouble(totalLegCount.toString()))))
                        .concat("%"));
                        chartArray.add(siteCostList.get(i).getLegCount());
                        break;
                    case "duration":
                        chartArray.add(siteCostList.get(i).getName().concat(" - ")
                        .concat(String.valueOf(Math.round(siteCostList.get(i).getDuration() * 100L / Double.parseDouble(totalDuration.toString()))))
                        .concat("%"));

                        // The chart value's type depends on durationType. Null, 1 or 3 format the
                        // duration with type 1 and parse it as a long. Type 2 keeps that format
                        // and parses it as a double. Any other type adds only the label.
                        if (!Objects.isNull(request.getDurationType())
                                && request.getDurationType() != 1
                                && request.getDurationType() != 3) {
                            if (request.getDurationType() == 2) {
                                chartArray.add(Double.parseDouble(DateTimeUtility.setDurationOfReports(siteCostList.get(i).getDuration(), request.getDurationType(), request.getDigitsAfterFloatPoint())));
                            }
                        } else {
                            chartArray.add(Long.parseLong(DateTimeUtility.setDurationOfReports(siteCostList.get(i).getDuration(), Integer.valueOf(1), request.getDigitsAfterFloatPoint())));
                        }
                        break;
                    case "cost":
                        if (direction == OUTGOING) {
                            chartArray.add(siteCostList.get(i).getName().concat(" - ")
                            .concat(String.valueOf(Math.round(Double.valueOf(siteCostList.get(i).getCost()) * 100 / Double.parseDouble(totalCost.toString()))))
                            .concat("%"));
                            // The cost is rounded to the requested digits by the formatter and
                            // stripped of commas so Double.valueOf can parse it.
                            chartArray.add(Double.valueOf(Formatter.formatFloatingPoint(siteCostList.get(i).getCost(),
                                    request.getDigitsAfterFloatPoint()).replaceAll(",", "").trim()));
                        }
                        break;
                    default:
                        throw new BadRequestException(bundle.getString("Sort_Col_Error"));
                }
                tableList.add(tableArray);
                chartList.add(chartArray);
            } else {
                otherLegCount = otherLegCount + siteCostList.get(i).getLegCount();
                if (unitType != 1) {
                    otherCallCount = otherCallCount + siteCostList.get(i).getCallCount();
                }
                otherDuration = otherDuration + siteCostList.get(i).getDuration();
                otherCost = otherCost + Double.valueOf(siteCostList.get(i).getCost());
            }
        }


        // Appends the single other slice for the chosen measure from the remainder and the grand
        // total. This switch runs even when there are no sites, so an unknown sort column still
        // throws here.
        switch (sortCol) {
            case "callcount":
                if (unitType != 1) {
                    chartList.add(reportUtility.createOtherCostListForChartList(user, otherCallCount, totalCallCount));
                }
                break;
            case "callleg":
                chartList.add(reportUtility.createOtherCostListForChartList(user, otherLegCount, totalLegCount));
                break;
            case "duration":
                chartList.add(reportUtility.createOtherCostListForChartList(user, otherDuration, totalDuration));
                break;
            case "cost":
                if (direction == OUTGOING) {
                    // Remainder and total cost are rounded to the requested digits the same way as
                    // the per-site costs before the other slice is built.
                    chartList.add(reportUtility.createOtherCostListForChartList(user, Double.valueOf(Formatter.formatFloatingPoint(otherCost.toString(), request.getDigitsAfterFloatPoint()).replaceAll(",", "").trim()), Double.valueOf(Formatter.formatFloatingPoint(totalCost.toString(), request.getDigitsAfterFloatPoint()).replaceAll(",", "").trim())));
                }
                break;
            default:
                throw new BadRequestException(bundle.getString("Sort_Col_Error"));
        }

        // Only direction 1 adds cost to the total and other rows and uses the Outgoing title.
        // Every other value, including ALL and INCOMING, takes the branch below.
        if (direction == OUTGOING) {
            final List<Object> tableTotal = reportUtility.fillTotalTable(user, totalCallCount, totalLegCount, DateTimeUtility.setDurationOfReports(totalDuration, request.getDurationType(), request.getDigitsAfterFloatPoint()), Formatter.formatFloatingPoint(totalCost.toString(), request.getDigitsAfterFloatPoint()).replaceAll(",", "").trim());
            final List<Object> tableOther = reportUtility.fillOtherTable(user, otherLegCount, otherCallCount, DateTimeUtility.setDurationOfReports(otherDuration, request.getDurationType(), request.getDigitsAfterFloatPoint()), Formatter.formatFloatingPoint(otherCost.toString(), request.getDigitsAfterFloatPoint()).replaceAll(",", "").trim());
            final List<String> tableHeaders = reportUtility.fillHeadersTable(user, "Site", request);

            // The other row is sent only when there are more than five sites; otherwise it is
            // null.
            return CostReportResponse.builder().chartData(chartList).tableData(tableList).pageTitle(bundle.getString("Distribution_by_site").concat(" - ").concat(bundle.getString("Outgoing"))).tableHeaders(tableHeaders).otherTable(siteCostList.size() > 5 ? tableOther : null).tableTotal(tableTotal).build();
        }

        final List<Object> tableTotal = reportUtility.fillTotalTable(user, totalCallCount, totalLegCount, DateTimeUtility.setDurationOfReports(totalDuration, request.getDurationType(), request.getDigitsAfterFloatPoint()));
        final List<Object> tableOther = reportUtility.fillOtherTable(user, otherLegCount, otherCallCount, DateTimeUtility.setDurationOfReports(otherDuration, request.getDurationType(), request.getDigitsAfterFloatPoint()));
        final List<String> tableHeaders = reportUtility.fillHeadersTable(user, "Site", request);
        return CostReportResponse.builder().chartData(chartList).tableData(tableList).pageTitle(bundle.getString("Distribution_by_site").concat(" - ").concat(bundle.getString("Incoming"))).tableHeaders(tableHeaders).otherTable(siteCostList.size() > 5 ? tableOther : null).tableTotal(tableTotal).build();
    }

    public SiteReportService(final ISiteReportRepository siteReportRepository, final ReportUtility reportUtility, final ISettingsCompanyRepository settingsCompanyRepository) {
        super();
        this.siteReportRepository = siteReportRepository;
        this.reportUtility = reportUtility;
        this.settingsCompanyRepository = settingsCompanyRepository;
    }

    /**
     * Direction codes compared with the request's direction; only OUTGOING is tested in this
     * class.
     */
    public static final int ALL = 0;
    private static final int OUTGOING = 1;
    private static final int INCOMING = 2;

}
