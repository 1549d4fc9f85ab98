/*
 * Builds a per-site call distribution report from the rows returned by the site report repository.
 * getSiteData sums call count, leg count, duration and cost over all rows, turns the first five
 * rows into table rows and labelled chart slices, and folds every later row into an "other"
 * bucket. Call count is summed, shown and chartable only when the request's unit type is not 1.
 * The sort column picks the charted measure and the direction decides whether cost is included.
 * Each shown row's company is looked up by site id, and ReportUtility builds the other slice, the
 * other and total rows and the headers of the CostReportResponse.
 */
package com.evberex.communicationsuite.services.dashboards.charts;

import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.entities.reports.grid.summary.SummarySiteCallEntity;
import com.evberex.communicationsuite.models.reports.charts.cost.CostReportResponse;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.settings.Company;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.charts.ISiteReportNuxtRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.ISettingsCompanyRepository;
import com.evberex.communicationsuite.services.interfaces.dashboards.charts.ISiteReportNuxtService;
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
public class SiteReportNuxtService implements ISiteReportNuxtService {
    /**
     * Direction codes checked against the request; only OUTGOING is ever tested, so every other
     * value, ALL included, takes the incoming path.
     */
    public static final int ALL = 0;
    private static final int OUTGOING = 1;
    private static final int INCOMING = 2;
    private ISiteReportNuxtRepository siteReportRepository;
    private ReportUtility reportUtility;
    private ISettingsCompanyRepository settingsCompanyRepository;

    public SiteReportNuxtService(ISiteReportNuxtRepository siteReportRepository, ReportUtility reportUtility, ISettingsCompanyRepository settingsCompanyRepository) {
        this.siteReportRepository = siteReportRepository;
        this.reportUtility = reportUtility;
        this.settingsCompanyRepository = settingsCompanyRepository;
    }

    /**
     * Rows are used in the order getSiteCosts returns them and nothing here sorts them. Throws
     * BadRequestException with the localized sort error when the sort column is null or not
     * callcount, callleg, duration or cost.
     */
    @Override
    public CostReportResponse getSiteData(CallListReportNuxtRequest r, User user) throws BadRequestException {
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        List<SummarySiteCallEntity> siteCostList;
        siteCostList = siteReportRepository.getSiteCosts(r);
        // unitType and direction are unboxed in the int comparisons below, so either being null
        // would throw NullPointerException.
        Integer unitType = r.getUnitType();
        Integer direction = r.getDirection();
        // get total values which is all cost, leg count, duration, call count values
        Long totalCallCount = 0L;
        Long totalLegCount = 0L;
        Long totalDuration = 0L;
        Double totalCost = 0.0;
        // Totals include the rows later folded into other, so every percentage has the same base;
        // with unit type 1 the call count total stays 0.
        for (int i = 0; i < siteCostList.size(); i++) {
            totalLegCount += siteCostList.get(i).getLegCount();
            if (unitType != 1)
                totalCallCount += siteCostList.get(i).getCallCount();
            totalDuration += siteCostList.get(i).getDuration();
            totalCost += Double.valueOf(siteCostList.get(i).getCost());
        }
        // get only top 5 results, the rest is summed up as "other"
        List<Object> tableList = new ArrayList<>();
        List<Object> chartList = new ArrayList<>();
        Long otherCallCount = 0L;
        Long otherLegCount = 0L;
        Long otherDuration = 0L;
        Double otherCost = 0.0;
        // Mapping null to the empty string lets the switches reach their default branch rather
        // than throwing NullPointerException on a null switch.
        String sortCol = r.getSortCol() != null ? r.getSortCol() : "";
        for (int i = 0; i < siteCostList.size(); i++) {
            // Positions 0 to 4 get their own entries; with seven rows, positions 5 and 6 are
            // summed into the other values.
            if (i < 5) {
                List<Object> tableArray = new ArrayList<>();
                List<Object> chartArray = new ArrayList<>();
                tableArray.add(siteCostList.get(i).getName());
                // The call count column exists only when unit type is not 1, so every later column
                // shifts by one between the two modes.
                if (unitType != 1) {
                    tableArray.add(siteCostList.get(i).getCallCount());
                }
                tableArray.add(siteCostList.get(i).getLegCount());
                tableArray.add(DateTimeUtility.setDurationOfReports(siteCostList.get(i).getDuration(), r.getDurationType(), r.getDigitsAfterFloatPoint()));
                // Cost is a column only for outgoing reports; commas are stripped and the value
                // trimmed so it reads as a plain number.
                if (r.getDirection() == OUTGOING) {
                    tableArray.add(Formatter.formatFloatingPoint(siteCostList.get(i).getCost(), r.getDigitsAfterFloatPoint()).replaceAll(",", "").trim());
                }
                Map<String, String> site = new HashMap<>();
                Map<String, String> companyInfo = new HashMap<>();
                // A company must be found for every site id, since its name and id are read
                // directly.
                Company company = settingsCompanyRepository.findCompanyBySiteId(siteCostList.get(i).getSiteId());
                // The actions map, appended as the last column, gives the client text and value
                // pairs under site and company.
                Map<String,Map<String,String>> actions = new HashMap<>();
                site.put("text", siteCostList.get(i).getName());
                site.put("value", siteCostList.get(i).getSiteId().toString());
                companyInfo.put("text", company.getName());
                companyInfo.put("value", company.getId().toString());
                actions.put("site", site);
                actions.put("company", companyInfo);
                tableArray.add(actions);

                switch (sortCol) {
                    case "callcount":
                        // With unit type 1 there is no call count, so this case leaves the slice
                        // empty and the empty list is still appended to chartList.
                        if (unitType != 1) {
                            // Share of the total, rounded: 45 calls out of 180 gives 4500 / 180.0
                            // = 25, so the label reads "name - 25%". An all-zero total gives NaN,
                            // which Math.round turns into 0.
                            chartArray.add(siteCostList.get(i).getName().concat(" - ")
                                    .concat(String.valueOf(Math.round((double) (siteCostList.get(i).getCallCount() * 100) / Double.parseDouble(totalCallCount.toString())))).concat("%"));
                            chartArray.add(siteCostList.get(i).getCallCount());
                        }
                        break;
                    case "callleg":
                        chartArray.add(siteCostList.get(i).getName().concat(" - ")
                                .concat(String.valueOf(Math.round((double) (siteCostList.get(i).getLegCount() * 100) / Double.parseDouble(totalLegCount.toString())))).concat("%"));
                        chartArray.add(siteCostList.get(i).getLegCount());
                        break;
                    case "duration":
                        chartArray.add(siteCostList.get(i).getName().concat(" - ")
                                .concat(String.valueOf(Math.round((double) (siteCostList.get(i).getDuration() * 100) / Double.parseDouble(totalDuration.toString())))).concat("%"));
                        // Null, 1 and 3 chart the duration converted with type 1 and parsed as a
                        // whole number, type 2 charts a decimal, and any other type leaves only
                        // the label.
                        if (Objects.isNull(r.getDurationType()) || r.getDurationType() == 1 || r.getDurationType() == 3)
                            chartArray.add(Long.parseLong(DateTimeUtility.setDurationOfReports(siteCostList.get(i).getDuration(), 1, r.getDigitsAfterFloatPoint())));
                        else if (r.getDurationType() == 2)
                            chartArray.add(Double.parseDouble(DateTimeUtility.setDurationOfReports(siteCostList.get(i).getDuration(), r.getDurationType(), r.getDigitsAfterFloatPoint())));
                        break;
                    case "cost":
                        // For non-outgoing reports this case adds nothing, yet the empty slice is
                        // still appended.
                        if (direction == OUTGOING) {
                            chartArray.add(siteCostList.get(i).getName().concat(" - ")
                                    .concat(String.valueOf(Math.round(Double.valueOf(siteCostList.get(i).getCost()) * 100.0 / Double.parseDouble(totalCost.toString())))).concat("%"));
                            chartArray.add(Double.parseDouble(Formatter.formatFloatingPoint(siteCostList.get(i).getCost(), r.getDigitsAfterFloatPoint()).replaceAll(",", "").trim()));
                        }
                        break;
                    default:
                        // Fires only when there is at least one row; an empty list reaches the
                        // matching check after the loop, which throws the same localized message.
                        throw new BadRequestException(bundle.getString("Sort_Col_Error"));
                }
                tableList.add(tableArray);
                chartList.add(chartArray);
            } else {
                otherLegCount += siteCostList.get(i).getLegCount();
                if (unitType != 1)
                    otherCallCount += siteCostList.get(i).getCallCount();
                otherDuration += siteCostList.get(i).getDuration();
                otherCost += Double.valueOf(siteCostList.get(i).getCost());
            }
        }
        // The other slice follows the top five for each valid case except call count under unit
        // type 1 and cost on non-outgoing reports; its measure is zero when there are five rows or
        // fewer.
        switch (sortCol) {
            case "callcount":
                if (unitType != 1)
                    chartList.add(reportUtility.createOtherCostListForChartList(user, otherCallCount, totalCallCount));
                break;
            case "callleg":
                chartList.add(reportUtility.createOtherCostListForChartList(user, otherLegCount, totalLegCount));
                break;
            case "duration":
                chartList.add(reportUtility.createOtherCostListForChartList(user, otherDuration, totalDuration));
                break;
            case "cost":
                // Other and total cost are rounded to the requested digits and re-parsed, matching
                // the precision of the shown slices.
                if (direction == OUTGOING)
                    chartList.add(reportUtility.createOtherCostListForChartList(user,
                            Double.parseDouble(Formatter.formatFloatingPoint(otherCost.toString(), r.getDigitsAfterFloatPoint()).replaceAll(",", "").trim()),
                            Double.parseDouble(Formatter.formatFloatingPoint(totalCost.toString(), r.getDigitsAfterFloatPoint()).replaceAll(",", "").trim())));
                break;
            default:
                throw new BadRequestException(bundle.getString("Sort_Col_Error"));
        }

        // Outgoing reports give the total and other rows a cost value; every other direction
        // builds them from counts and duration only. Call count is passed in both branches and is
        // 0 under unit type 1.
        if (direction == OUTGOING) {
            List<Object> tableTotal;
            tableTotal = reportUtility.fillTotalTable(user,
                    totalCallCount,
                    totalLegCount,
                    DateTimeUtility.setDurationOfReports(totalDuration, r.getDurationType(), r.getDigitsAfterFloatPoint()),
                    Formatter.formatFloatingPoint(totalCost.toString(), r.getDigitsAfterFloatPoint()).replaceAll(",", "").trim());
            List<Object> tableOther = reportUtility.fillOtherTable(user,
                    otherLegCount,
                    otherCallCount,
                    DateTimeUtility.setDurationOfReports(otherDuration, r.getDurationType(), r.getDigitsAfterFloatPoint()),
                    Formatter.formatFloatingPoint(otherCost.toString(), r.getDigitsAfterFloatPoint()).replaceAll(",", "").trim());
            List<String> tableHeaders = reportUtility.fillHeadersTable(user, "Site", r);

            // The other row is sent only when more than five rows exist, that is when the loop
            // folded at least one row into it.
            return CostReportResponse.builder()
                    .chartData(chartList)
                    .tableData(tableList)
                    .pageTitle(bundle.getString("Distribution_by_site").concat(" - ").concat(bundle.getString("Outgoing")))
                    .tableHeaders(tableHeaders)
                    .otherTable(siteCostList.size() > 5 ? tableOther : null)
                    .tableTotal(tableTotal)
                    .build();
        } else {
            List<Object> tableTotal;
            tableTotal = reportUtility.fillTotalTable(user, totalCallCount, totalLegCount, DateTimeUtility.setDurationOfReports(totalDuration, r.getDurationType(), r.getDigitsAfterFloatPoint()));
            List<Object> tableOther = reportUtility.fillOtherTable(user, otherLegCount, otherCallCount, DateTimeUtility.setDurationOfReports(otherDuration, r.getDurationType(), r.getDigitsAfterFloatPoint()));
            List<String> tableHeaders = reportUtility.fillHeadersTable(user, "Site", r);
            return CostReportResponse.builder()
                    .chartData(chartList)
                    .tableData(tableList)
                    .pageTitle(bundle.getString("Distribution_by_site").concat(" - ").concat(bundle.getString("Incoming")))
                    .tableHeaders(tableHeaders)
                    .otherTable(siteCostList.size() > 5 ? tableOther : null)
                    .tableTotal(tableTotal)
                    .build();
        }
    }
}
