/*
 * Builds the company-by-call-direction grid report. Each company gets a summary row with its call,
 * answer, unanswered, busy, fault, duration, personnel and cost figures, and per-direction detail
 * rows sit beneath it, with a grand-total row, column visibility, click actions and optional bar
 * and pie charts alongside. getCompanyCallList drives the flow: it reads rows from the company
 * repository, groups them by company name, filters them with applyValueFilters, sorts them, sums
 * totals over every surviving company, then formats one page of rows. For that page it calls
 * orderDetails on each company's direction rows and buildCharts once for the charts, whose helpers
 * take bar data from the company or direction bar services and pie data from the repositories.
 * Grid column indexes 0 to 23 are shared by the headers, the comparator, the value filters, the
 * visibility map and getExcelColumnFormat, so they must stay aligned.
 */
package com.evberex.communicationsuite.services.reports.grid.direction;

import com.evberex.communicationsuite.enums.CallDirection;
import com.evberex.communicationsuite.enums.ExportCellFormatEnums;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.entities.reports.grid.calldirection.CallDirectionEntity;
import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.charts.cost.CostReportResponse;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ActionRouteDetail;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.dashboard.bar.IDirectionBarReportRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.direction.ICallDirectionCompanyRepository;
import com.evberex.communicationsuite.services.interfaces.dashboards.bar.ICompanyBarReportService;
import com.evberex.communicationsuite.services.interfaces.dashboards.bar.IDirectionBarReportService;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.direction.ICallDirectionCompanyService;
import com.evberex.communicationsuite.services.interfaces.settings.IPropertiesService;
import com.evberex.communicationsuite.services.interfaces.settings.IUpdateCallTablesService;
import com.evberex.communicationsuite.utilities.Constants;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.HeaderUtility;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.reports.CallDirectionReportUtility;

import java.io.Serializable;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import org.json.JSONObject;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * Spring service bean. Lombok's all-args constructor takes every instance field below, so Spring
 * injects all collaborators through that one constructor, and adding a field adds a constructor
 * parameter.
 */
@Service
@AllArgsConstructor
public class CallDirectionCompanyService implements ICallDirectionCompanyService {
    private HeaderUtility headerUtility;
    private IPropertiesService propertiesService;
    private IReportOptionsService reportOptionsService;
    private IUpdateCallTablesService updateCallTablesService;
    private CallDirectionReportUtility callDirectionReportUtility;
    private ReportUtility reportUtility;
    private ICallDirectionCompanyRepository callDirectionCompanyRepository;
    private IDirectionBarReportRepository directionBarReportRepository;
    private ICompanyBarReportService companyBarReportService;
    private IDirectionBarReportService directionBarReportService;

    /**
     * Properties key whose values are joined into the busy cause code list that every grid request
     * carries to the repository query.
     */
    private static final String PKEY = "BusyCauseCodes";



    /**
     * Builds one request's grid response. A request length of 0 gives a totals-only result; any
     * other length also fills page rows, detail rows, visibility flags, actions and charts. The
     * request is changed in place: its length may become Integer.MAX_VALUE and its busy code
     * string is overwritten, so a caller reusing it sees those values. isExport only reaches
     * buildCharts, where it suppresses chart data.
     */
    @Override
    public ReportResponse getCompanyCallList(CallListReportRequest request, User user, boolean isExport) {
        // Filled step by step below; the executive path returns it after only counts and grand
        // totals are set.
        ReportResponse result = new ReportResponse();
        // One entry per page row, each a list of that company's formatted detail rows, in the same
        // order as the data rows.
        ArrayList<Object> details = new ArrayList<>();
        boolean isExecutive = false;
        // Length 0 marks an executive, totals-only call. Length becomes Integer.MAX_VALUE so
        // nothing is cut by length, and the method returns right after the totals, before any row
        // is formatted, so endIndex is never used on that path.
        if (request.getLength() == 0) {
            request.setLength(Integer.MAX_VALUE);
            isExecutive = true;
        }
        // Joins the configured busy cause codes with commas, so values a and b give "a,b". When
        // none are configured, the next check substitutes "-1", so the repository always receives
        // a non-empty list string.
        String busyArray = String.join(",", propertiesService.getValuesByKey(PKEY));
        if(StringUtils.isEmpty(busyArray))
            busyArray = "-1";
        request.setBusyArrayStr(busyArray);
        // Running sums over every filtered company, not just the current page. The grand-total row
        // below is built from them, so paging never changes the totals.
        Long totalCallCount = 0L;
        Long totalCallLeg = 0L;
        Long totalAnswered = 0L;
        Long totalUnanswered = 0L;
        Long totalUserUnanswered = 0L;
        Long totalShortDurationCount = 0L;
        Long totalBusyCount = 0L;
        Long totalFaultCount = 0L;
        // Double because the per-company answer10 sums are added as-is. They are truncated to long
        // only when formatted.
        Double totalAnswer10Call = 0.0;
        Long totalDuration = 0L;
        Double totalCost = 0.0;
        Long uniquePersonnelCountByCompany = 0L;
        // Holds a sum of each company's average unanswered duration, not a recomputed overall
        // average.
        Double totalAvgUnansweredDuration = 0.0;
        // Messages bundle in the user's locale. It supplies header labels, the text matched for
        // default visibility, direction names, the grand-total label and the report title;
        // ResourceBundle.getString throws MissingResourceException for any absent key.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // Hide flag taken from the where clause built for this request. It is handed to the call
        // table update and later forces column 1 hidden.
        Boolean isCallCountHide = FilterSelector.createWhereClause(request).getHideCallCount();

        // Writes the localized company label into slot 0 of the shared static header list before
        // names are prepared from it. Every call rewrites that slot with the current user's
        // locale.
        Constants.Headers.CALL_DIRECTION_DISTRIBUTION_HEADERS.set(0, bundle.getString("company"));
        // Header names localized for the request's duration type, then passed through
        // closeHeaderWithCompanyDefault with this user and report id.
        ArrayList<String> headers = headerUtility.prepareHeaderNames(Constants.Headers.CALL_DIRECTION_DISTRIBUTION_HEADERS, bundle, request.getDurationType());
        headers = headerUtility.closeHeaderWithCompanyDefault(headers, user.getUserId(), "grid-call-direction-company");

        JSONObject columnVisibility;
        // Stored per-user visibility is used only when it has one entry per header. A failed fetch
        // or a size mismatch, signalled by the thrown Exception, falls through to the defaults in
        // the catch block.
        try {

            columnVisibility = reportOptionsService.getColumnVisibility(user.getUserId(), "grid-call-direction-company");

            if (columnVisibility.length() != headers.size()) {
                throw new Exception();
            }
        } catch (Exception e) {
            // Defaults start from one flag per header. Any header containing a percent sign or one
            // of the localized labels listed is then hidden, so ratio columns and the
            // user-unanswered, short-duration, busy, fault and personnel columns start hidden.
            // Matching uses contains, so a header that merely includes one of these labels is
            // hidden too.
            columnVisibility = reportOptionsService.getDefaultVisibility(headers.size());
            for (int i = 0; i < headers.size(); i++) {
                if (headers.get(i).contains("%") || headers.get(i).contains(bundle.getString("User_unanswered_call_count")) || headers.get(i).contains(bundle.getString("Short_duration_count"))
                        || headers.get(i).contains(bundle.getString("Busy_count"))|| headers.get(i).contains(bundle.getString("Fault_counts"))
                        || headers.get(i).contains(bundle.getString("Unique_personnel_count"))|| headers.get(i).contains(bundle.getString("Avg_duration_personnel")) ) {
                    // Keys are column indexes as strings, e.g. "4", which is how the visibility
                    // loop near the end reads them back.
                    columnVisibility.put(String.valueOf(i), false);
                }
            }
        }

        // The daily call table update runs only when the login type is not "vcr", compared
        // case-insensitively. The vcr path instead blanks some headers to "-" further down.
        if(Boolean.FALSE.equals(ContextManager.get().getLoginType().equalsIgnoreCase("vcr"))) {
            updateCallTablesService.runCallTableUpdateDaily(isCallCountHide, request, columnVisibility, headers, false, bundle);
        }
        // Adjusts the page length against the request's top parameter before the repository query
        // runs.
        ReportHelper.setLengthWithTopParameter(request);
        // Each row is one company and direction combination. The code reads company-level totals
        // only from the first row of each company's group, and per-direction values from every
        // row.
        List<CallDirectionEntity> callDirectionEntities = callDirectionCompanyRepository.getCompanyCallList(request);

        // Groups rows by company name into a HashMap, so group order is arbitrary until the sort
        // below. Collectors.groupingBy throws NullPointerException for a null key, so every row
        // needs an entity name.
        Map<Object, List<CallDirectionEntity>> entityListGrouped = callDirectionEntities.stream().collect(Collectors.groupingBy(w -> w.getEntityName()));
        Set<Map.Entry<Object, List<CallDirectionEntity>>> entries = entityListGrouped.entrySet();
        // Orders company groups by grid column index. Column 0 compares names; every other index
        // compares the first row's company-level figure as a Double, and any index above 21 falls
        // to average cost. Example: with order column 3 and answered totals 40 and 25, ascending
        // order puts the 25 company first.
        Comparator<Map.Entry<Object, List<CallDirectionEntity>>> valueComparator = (e1, e2) -> {
            if (request.getOrderColumnIndex() == 0) {
                // Builds a Turkish-locale Collator on each comparison, so names sort in Turkish
                // alphabet order, e.g. Ç after C, rather than by raw code point.
                return Collator.getInstance(new Locale("tr", "TR")).compare(e1.getKey().toString(), e2.getKey().toString());
            }
            // Both sides are read from get(0), so every group must hold at least one row;
            // groupingBy never produces empty groups.
            Double v1, v2;
            if (request.getOrderColumnIndex() == 1) {
                v1 = (double) e1.getValue().get(0).getTotalCallCount();
                v2 = (double) e2.getValue().get(0).getTotalCallCount();
            }
            else if (request.getOrderColumnIndex() == 2) {
                // Boxed numbers of differing types go through their string form so every column
                // compares as a Double.
                v1 = Double.valueOf(e1.getValue().get(0).getTotalLegCount().toString());
                v2 = Double.valueOf(e2.getValue().get(0).getTotalLegCount().toString());
            }
            else if (request.getOrderColumnIndex() == 3) {
                v1 = Double.valueOf(e1.getValue().get(0).getTotalAnsweredCall().toString());
                v2 = Double.valueOf(e2.getValue().get(0).getTotalAnsweredCall().toString());
            }
            else if (request.getOrderColumnIndex() == 4) {
                v1 = Double.valueOf(e1.getValue().get(0).getSumAnsweredRatio().toString());
                v2 = Double.valueOf(e2.getValue().get(0).getSumAnsweredRatio().toString());
            }
            else if (request.getOrderColumnIndex() == 5) {
                v1 = Double.valueOf(e1.getValue().get(0).getSumAnswer10CallSum().toString());
                v2 = Double.valueOf(e2.getValue().get(0).getSumAnswer10CallSum().toString());
            }
            else if (request.getOrderColumnIndex() == 6) {
                v1 = Double.valueOf(e1.getValue().get(0).getTotalUnansweredCall().toString());
                v2 = Double.valueOf(e2.getValue().get(0).getTotalUnansweredCall().toString());
            }
            else if (request.getOrderColumnIndex() == 7) {
                v1 = Double.valueOf(e1.getValue().get(0).getSumMissedCallRatio().toString());
                v2 = Double.valueOf(e2.getValue().get(0).getSumMissedCallRatio().toString());
            }
            else if (request.getOrderColumnIndex() == 8) {
                v1 = Double.valueOf(e1.getValue().get(0).getTotalUserUnansweredCall().toString());
                v2 = Double.valueOf(e2.getValue().get(0).getTotalUserUnansweredCall().toString());
            }
            else if (request.getOrderColumnIndex() == 9) {
                v1 = Double.valueOf(e1.getValue().get(0).getSumUserMissedCallRatio().toString());
                v2 = Double.valueOf(e2.getValue().get(0).getSumUserMissedCallRatio().toString());
            }
            else if (request.getOrderColumnIndex() == 10) {
                v1 = Double.valueOf(e1.getValue().get(0).getTotalAvgUnansweredDuration().toString());
                v2 = Double.valueOf(e2.getValue().get(0).getTotalAvgUnansweredDuration().toString());
            }
            else if (request.getOrderColumnIndex() == 11) {
                v1 = Double.valueOf(e1.getValue().get(0).getTotalShortDurationCount().toString());
                v2 = Double.valueOf(e2.getValue().get(0).getTotalShortDurationCount().toString());
            }
            else if (request.getOrderColumnIndex() == 12) {
                v1 = Double.valueOf(e1.getValue().get(0).getSumShortDurationRatio().toString());
                v2 = Double.valueOf(e2.getValue().get(0).getSumShortDurationRatio().toString());
            }
            else if (request.getOrderColumnIndex() == 13) {
                v1 = Double.valueOf(e1.getValue().get(0).getTotalBusyCount().toString());
                v2 = Double.valueOf(e2.getValue().get(0).getTotalBusyCount().toString());
            }
            else if (request.getOrderColumnIndex() == 14) {
                v1 = Double.valueOf(e1.getValue().get(0).getSumBusyRatio().toString());
                v2 = Double.valueOf(e2.getValue().get(0).getSumBusyRatio().toString());
            }
            else if (request.getOrderColumnIndex() == 15) {
                v1 = Double.valueOf(e1.getValue().get(0).getTotalFaultCount().toString());
                v2 = Double.valueOf(e2.getValue().get(0).getTotalFaultCount().toString());
            }
            else if (request.getOrderColumnIndex() == 16) {
                v1 = Double.valueOf(e1.getValue().get(0).getSumFaultRatio().toString());
                v2 = Double.valueOf(e2.getValue().get(0).getSumFaultRatio().toString());
            }
            else if (request.getOrderColumnIndex() == 17) {
                v1 = Double.valueOf(e1.getValue().get(0).getTotalDuration().toString());
                v2 = Double.valueOf(e2.getValue().get(0).getTotalDuration().toString());
            }
            else if (request.getOrderColumnIndex() == 18) {
                v1 = Double.valueOf(e1.getValue().get(0).getTotalAvgDuration().toString());
                v2 = Double.valueOf(e2.getValue().get(0).getTotalAvgDuration().toString());
            }
            else if(request.getOrderColumnIndex() == 19) {
                v1 = Double.valueOf(e1.getValue().get(0).getUniquePersonnelCountByCompany().toString());
                v2 = Double.valueOf(e2.getValue().get(0).getUniquePersonnelCountByCompany().toString());
            }
            else if(request.getOrderColumnIndex() == 20) {
                // Column 20 has no stored company field, so it is recomputed as total duration per
                // unique personnel; 3600 seconds over 4 people gives 900.0.
                v1 = (double) e1.getValue().get(0).getTotalDuration() / e1.getValue().get(0).getUniquePersonnelCountByCompany();
                v2 = (double) e2.getValue().get(0).getTotalDuration() / e2.getValue().get(0).getUniquePersonnelCountByCompany();
            }
            else if(request.getOrderColumnIndex() == 21) {
                v1 = Double.valueOf(e1.getValue().get(0).getTotalCost().toString());
                v2 = Double.valueOf(e2.getValue().get(0).getTotalCost().toString());
            }
            else {
                v1 = Double.valueOf(e1.getValue().get(0).getTotalAvgCost().toString());
                v2 = Double.valueOf(e2.getValue().get(0).getTotalAvgCost().toString());
            }

            // A result of 0 for ties leaves tied companies in their post-filter order, because
            // Collections.sort is stable.
            return v1.compareTo(v2);
        };
        // Copies the entries into a list so filters can remove and the sort can reorder without
        // touching the grouped map.
        List<Map.Entry<Object, List<CallDirectionEntity>>> listOfEntries = new ArrayList<>(entries);
        // Filtering runs before sorting and before the totals, so the grand totals and record
        // counts cover only the companies that pass every value filter.
        listOfEntries = applyValueFilters(request, listOfEntries);
        // Only the exact lowercase "desc" reverses the order. Any other value, including null,
        // sorts ascending, whereas orderDetails compares the same keyword case-insensitively.
        if (Objects.nonNull(request.getOrderSortKeyword()) && request.getOrderSortKeyword().equals("desc")) {
            Collections.sort(listOfEntries, valueComparator.reversed());
        } else {
            Collections.sort(listOfEntries, valueComparator);
        }
        // LinkedHashMap keeps the sorted order for the array taken from it on the next lines.
        LinkedHashMap<Object, List<CallDirectionEntity>> sortedByValue = new LinkedHashMap<>(listOfEntries.size());
        for (Map.Entry<Object, List<CallDirectionEntity>> entry : listOfEntries) {
            sortedByValue.put(entry.getKey(), entry.getValue());
        }
        // Entries from a LinkedHashMap support setValue, which the detail loop uses to store each
        // company's sorted direction rows back into its entry.
        List valuesAsArray = Arrays.asList(sortedByValue.entrySet().toArray());
        // Page end is clamped to the company count. With start 20 and length 10, 25 companies give
        // endIndex 25 and 40 companies give 30. A start past the count leaves the row loop empty.
        Integer endIndex;
        if (request.getStart() + request.getLength() > valuesAsArray.size()) {
            endIndex = valuesAsArray.size();

        } else {
            endIndex = request.getLength() + request.getStart();
        }
        // Sums first-row totals of every filtered company regardless of paging. Each += unboxes
        // its value, so these company totals must be non-null here.
        for (int i = 0; i < valuesAsArray.size(); i++) {
            Map.Entry call = (Map.Entry) valuesAsArray.get(i);
            totalCallCount += ((List<CallDirectionEntity>) call.getValue()).get(0).getTotalCallCount();
            totalCallLeg += ((List<CallDirectionEntity>) call.getValue()).get(0).getTotalLegCount();
            totalAnswered += ((List<CallDirectionEntity>) call.getValue()).get(0).getTotalAnsweredCall();
            totalUnanswered += ((List<CallDirectionEntity>) call.getValue()).get(0).getTotalUnansweredCall();
            totalUserUnanswered += ((List<CallDirectionEntity>) call.getValue()).get(0).getTotalUserUnansweredCall();
            totalShortDurationCount += ((List<CallDirectionEntity>) call.getValue()).get(0).getTotalShortDurationCount();
            totalBusyCount += ((List<CallDirectionEntity>) call.getValue()).get(0).getTotalBusyCount();
            totalFaultCount += ((List<CallDirectionEntity>) call.getValue()).get(0).getTotalFaultCount();
            totalAnswer10Call += ((List<CallDirectionEntity>) call.getValue()).get(0).getSumAnswer10CallSum();
            totalDuration += ((List<CallDirectionEntity>) call.getValue()).get(0).getTotalDuration();
            uniquePersonnelCountByCompany += ((List<CallDirectionEntity>) call.getValue()).get(0).getUniquePersonnelCountByCompany();
            totalCost += ((List<CallDirectionEntity>) call.getValue()).get(0).getTotalCost();
            // The average is added as a float, so the total keeps float precision before being
            // truncated to a long when formatted.
            totalAvgUnansweredDuration += ((List<CallDirectionEntity>) call.getValue()).get(0).getTotalAvgUnansweredDuration().floatValue();
        }
        // Grand-total row in the same 24-column order as the data rows: the label, 22 metrics, and
        // an empty cell under the chart link column. Percent cells divide by total legs, so 30
        // answered of 40 legs gives 75 formatted with the request's digits plus "%", and every
        // percent cell shows "0" when legs are 0. Average duration divides by answered legs, 3600
        // seconds over 40 − 10 giving 120. Per-personnel duration divides by summed personnel, and
        // average cost is total cost over legs.
        ArrayList<String> grandTotals = new ArrayList<>(Arrays.asList(
                bundle.getString("Overall_total"),
                request.isShowInternalCalls() ? "0" : totalCallCount.toString(),
                totalCallLeg.toString(),
                totalAnswered.toString(),
                totalCallLeg == 0 ? "0" : Formatter.formatFloatingPointPercentage(Float.toString(((float) totalAnswered / (float) totalCallLeg ) * 100), request.getDigitsAfterFloatPoint()) + "%",
                DateTimeUtility.setDurationOfReports(totalAnswer10Call.longValue(),request.getDurationType(),request.getDigitsAfterFloatPoint()),
                totalUnanswered.toString(),
                totalCallLeg == 0 ? "0" : Formatter.formatFloatingPointPercentage(Float.toString(((float) totalUnanswered / (float) totalCallLeg ) * 100), request.getDigitsAfterFloatPoint()) + "%",
                totalUserUnanswered.toString(),
                totalCallLeg == 0 ? "0" : Formatter.formatFloatingPointPercentage(Float.toString(((float) totalUserUnanswered / (float) totalCallLeg ) * 100), request.getDigitsAfterFloatPoint()) + "%",
                DateTimeUtility.setDurationOfReports(totalAvgUnansweredDuration.longValue(),request.getDurationType(),request.getDigitsAfterFloatPoint()),
                totalShortDurationCount.toString(),
                totalCallLeg == 0 ? "0" : Formatter.formatFloatingPointPercentage(Float.toString(((float) totalShortDurationCount / (float) totalCallLeg ) * 100), request.getDigitsAfterFloatPoint()) + "%",
                totalBusyCount.toString(),
                totalCallLeg == 0 ? "0" : Formatter.formatFloatingPointPercentage(Float.toString(((float) totalBusyCount / (float) totalCallLeg ) * 100), request.getDigitsAfterFloatPoint()) + "%",
                totalFaultCount.toString(),
                totalCallLeg == 0 ? "0" : Formatter.formatFloatingPointPercentage(Float.toString(((float) totalFaultCount / (float) totalCallLeg ) * 100), request.getDigitsAfterFloatPoint()) + "%",
                DateTimeUtility.setDurationOfReports((long) (float) totalDuration.longValue(), request.getDurationType(), request.getDigitsAfterFloatPoint()),
                totalCallLeg - totalUnanswered == 0 ? "0" : DateTimeUtility.setDurationOfReports((long) (float) (totalDuration / ((double) totalCallLeg - totalUnanswered)), request.getDurationType(), request.getDigitsAfterFloatPoint()),
                uniquePersonnelCountByCompany.toString(),
                uniquePersonnelCountByCompany == 0 ? "0" : DateTimeUtility.setDurationOfReports((long) (float) ((double) totalDuration / uniquePersonnelCountByCompany ), request.getDurationType(), request.getDigitsAfterFloatPoint()),
                Formatter.formatFloatingPoint(totalCost.toString(), request.getDigitsAfterFloatPoint()),
                totalCallLeg == 0 ? "0" : Formatter.formatFloatingPoint(Double.toString(totalCost/totalCallLeg), request.getDigitsAfterFloatPoint()),
                ""));
        // Record count from the number of filtered companies combined with the top parameter.
        // Filtered and total counts get the same value, so paging controls see no separate
        // unfiltered count.
        Long counts = ReportHelper.delegateSizeOfReports(Long.parseLong(Integer.toString(valuesAsArray.size())), request.getTop());
        result.setRecordsFiltered(counts);
        result.setRecordsTotal(counts);
        // Grand totals are sent only when no top limit is set; with a top limit the field is null.
        result.setGrandTotals(request.getTop() == null ? grandTotals : null);

        // Executive return: counts and grand totals only, with no rows, headers, visibility,
        // actions or charts.
        if (isExecutive) return result;
        // Gets one entry per data row in the same order, so a clicked row's index maps to its
        // company in the action values.
        ArrayList<Map<String, Object>> actionValues = new ArrayList<>();
        ArrayList<ActionRouteDetail> action = new ArrayList<>();
        ArrayList<ArrayList<String>> data = new ArrayList<>();
        // Formats page rows start through endIndex − 1, reading the sorted entries by position.
        for (int i = request.getStart(); i < endIndex; i++) {
            Map.Entry call = (Map.Entry) valuesAsArray.get(i);
            // Main row of 24 cells whose positions match the headers, the comparator indexes and
            // the export column formats.
            ArrayList<String> entity = new ArrayList<>();
            entity.add(Objects.nonNull(call.getKey().toString()) ? call.getKey().toString() : "-");
            // With internal calls shown, the call-count cell is "0", mirroring the grand total;
            // column 1 is also hidden for that case below.
            if(!request.isShowInternalCalls())
                entity.add(Objects.nonNull(((List<CallDirectionEntity>) call.getValue()).get(0).getTotalCallCount()) ? ((List<CallDirectionEntity>) call.getValue()).get(0).getTotalCallCount().toString() : "0");
            else
                entity.add("0");
            // Count cells fall back to "0" when the company-level value is null.
            entity.add(Objects.nonNull(((List<CallDirectionEntity>) call.getValue()).get(0).getTotalLegCount()) ? (((List<CallDirectionEntity>) call.getValue()).get(0).getTotalLegCount().toString()) : "0");
            entity.add(Objects.nonNull(((List<CallDirectionEntity>) call.getValue()).get(0).getTotalAnsweredCall()) ? ((List<CallDirectionEntity>) call.getValue()).get(0).getTotalAnsweredCall().toString() : "0");
            // Ratio fields are fractions scaled by 100, so 0.625 becomes 62.5 before formatting
            // with the request's digits and a "%" suffix.
            entity.add(Formatter.formatFloatingPointPercentage(Float.toString(((List<CallDirectionEntity>) call.getValue()).get(0).getSumAnsweredRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
            // Durations are truncated to whole numbers, then formatted by DateTimeUtility for the
            // request's duration type and digits.
            entity.add(Objects.nonNull(((List<CallDirectionEntity>) call.getValue()).get(0).getSumAnswer10CallSum()) ? DateTimeUtility.setDurationOfReports(((List<CallDirectionEntity>) call.getValue()).get(0).getSumAnswer10CallSum().longValue(),request.getDurationType(),request.getDigitsAfterFloatPoint()) : "0");
            entity.add(Objects.nonNull(((List<CallDirectionEntity>) call.getValue()).get(0).getTotalUnansweredCall()) ? ((List<CallDirectionEntity>) call.getValue()).get(0).getTotalUnansweredCall().toString() : "0");
            entity.add(Formatter.formatFloatingPointPercentage(Float.toString(((List<CallDirectionEntity>) call.getValue()).get(0).getSumMissedCallRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
            entity.add(Objects.nonNull(((List<CallDirectionEntity>) call.getValue()).get(0).getTotalUserUnansweredCall()) ? ((List<CallDirectionEntity>) call.getValue()).get(0).getTotalUserUnansweredCall().toString() : "0");
            entity.add(Formatter.formatFloatingPointPercentage(Float.toString(((List<CallDirectionEntity>) call.getValue()).get(0).getSumUserMissedCallRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
            // The float average is cast to long, so 12.9 becomes 12 before formatting.
            entity.add(Objects.nonNull(((List<CallDirectionEntity>) call.getValue()).get(0).getTotalAvgUnansweredDuration()) ? DateTimeUtility.setDurationOfReports((long) ((List<CallDirectionEntity>) call.getValue()).get(0).getTotalAvgUnansweredDuration().floatValue(),request.getDurationType(),request.getDigitsAfterFloatPoint()) : "0");
            entity.add(Objects.nonNull(((List<CallDirectionEntity>) call.getValue()).get(0).getTotalShortDurationCount()) ? ((List<CallDirectionEntity>) call.getValue()).get(0).getTotalShortDurationCount().toString() : "0");
            entity.add(Formatter.formatFloatingPointPercentage(Float.toString(((List<CallDirectionEntity>) call.getValue()).get(0).getSumShortDurationRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
            entity.add(Objects.nonNull(((List<CallDirectionEntity>) call.getValue()).get(0).getTotalBusyCount()) ? ((List<CallDirectionEntity>) call.getValue()).get(0).getTotalBusyCount().toString() : "0");
            entity.add(Formatter.formatFloatingPointPercentage(Float.toString(((List<CallDirectionEntity>) call.getValue()).get(0).getSumBusyRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
            entity.add(Objects.nonNull(((List<CallDirectionEntity>) call.getValue()).get(0).getTotalFaultCount()) ? ((List<CallDirectionEntity>) call.getValue()).get(0).getTotalFaultCount().toString() : "0");
            entity.add(Formatter.formatFloatingPointPercentage(Float.toString(((List<CallDirectionEntity>) call.getValue()).get(0).getSumFaultRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
            // Company duration total formatted like the other durations.
            entity.add(Objects.nonNull(((List<CallDirectionEntity>) call.getValue()).get(0).getTotalDuration()) ? DateTimeUtility.setDurationOfReports(((List<CallDirectionEntity>) call.getValue()).get(0).getTotalDuration(),request.getDurationType(),request.getDigitsAfterFloatPoint()) : "0");
            entity.add(Objects.nonNull(((List<CallDirectionEntity>) call.getValue()).get(0).getTotalAvgDuration()) ? DateTimeUtility.setDurationOfReports(((List<CallDirectionEntity>) call.getValue()).get(0).getTotalAvgDuration().longValue(),request.getDurationType(),request.getDigitsAfterFloatPoint()) : "0");
            entity.add(Objects.nonNull(((List<CallDirectionEntity>) call.getValue()).get(0).getUniquePersonnelCountByCompany()) ?   ((List<CallDirectionEntity>) call.getValue()).get(0).getUniquePersonnelCountByCompany().toString(): "0");
            // Per-personnel duration uses integer division of the two longs, so 3600 over 7 gives
            // 514. The cell is "0" when there are no personnel.
            entity.add(((List<CallDirectionEntity>) call.getValue()).get(0).getUniquePersonnelCountByCompany() != 0 ? DateTimeUtility.setDurationOfReports(((List<CallDirectionEntity>) call.getValue()).get(0).getTotalDuration()/ ((List<CallDirectionEntity>) call.getValue()).get(0).getUniquePersonnelCountByCompany(), request.getDurationType(), request.getDigitsAfterFloatPoint()) : "0");
            // Costs are formatted as plain numbers with the request's digits, without any duration
            // conversion.
            entity.add(Objects.nonNull(((List<CallDirectionEntity>) call.getValue()).get(0).getTotalCost()) ? Formatter.formatFloatingPoint(((List<CallDirectionEntity>) call.getValue()).get(0).getTotalCost().toString(), request.getDigitsAfterFloatPoint()) : "0");
            entity.add(Objects.nonNull(((List<CallDirectionEntity>) call.getValue()).get(0).getTotalAvgCost()) ? Formatter.formatFloatingPoint(((List<CallDirectionEntity>) call.getValue()).get(0).getTotalAvgCost().toString(), request.getDigitsAfterFloatPoint()) : "0");

            // Last cell is an HTML pie-chart icon link. It sits at column 23, the column the chart
            // action below points at.
            entity.add("<a href=\"#\"><i class='fas fa-chart-pie'></i></a>");

            data.add(entity);

            // Row action payload: company name as text ("-" when null) and entity id as value. The
            // id is converted with toString, so it must be non-null.
            Map<String, Object> company = new HashMap<>();
            company.put("text", Objects.nonNull(((List<CallDirectionEntity>) call.getValue()).get(0).getEntityName()) ? ((List<CallDirectionEntity>) call.getValue()).get(0).getEntityName() : "-");
            company.put("value", ((List<CallDirectionEntity>) call.getValue()).get(0).getEntityId().toString());
            Map<String, Object> mainRowAction = new HashMap<>();
            mainRowAction.put("company", company);
            actionValues.add(mainRowAction);
            ArrayList<ArrayList<String>> entityDetail = new ArrayList<>();
            // Sorts this company's direction rows by the same column and keyword. setValue writes
            // the sorted list back into the entry, so every call.getValue() in the loop below
            // reads that order.
            List<CallDirectionEntity> callEntity = orderDetails(call, request.getOrderColumnIndex(), request.getOrderSortKeyword());
            call.setValue(callEntity);
            // One detail row per direction row, 24 cells laid out like the main row: label, call
            // count, 21 metric cells and an empty trailing cell.
            for (int j = 0; j < callEntity.size(); j++) {
                ArrayList<String> detail = new ArrayList<>();

                // A null direction gives a null label cell rather than a text placeholder.
                if (Objects.isNull(((List<CallDirectionEntity>) call.getValue()).get(j).getCallDirection())) {
                    detail.add(null);
                } else {
                    // In showDetails mode 2 the direction string holds a numeric code, a space,
                    // then a bundle key. Codes 0 to 5 join the localized key with the localized
                    // CallDirection label for that code, so "3 X" yields localized X, a space and
                    // the MOBILE label. Codes 0 to 5 need that second token, since index 1 of the
                    // split is read.
                    if (Objects.nonNull(request.getShowDetails()) && request.getShowDetails() == 2) {
                        String[] callDirection = ((List<CallDirectionEntity>) call.getValue()).get(j).getCallDirection().split(" ");
                        switch (callDirection[0].trim()) {
                            case "0":
                                detail.add(bundle.getString(callDirection[1]) + " " + bundle.getString(CallDirection.UNKNOWN.getValue()));
                                break;
                            case "1":
                                detail.add(bundle.getString(callDirection[1]) + " " + bundle.getString(CallDirection.SHORT_DISTANCE.getValue()));
                                break;
                            case "2":
                                detail.add(bundle.getString(callDirection[1]) + " " + bundle.getString(CallDirection.LONG_DISTANCE.getValue()));
                                break;
                            case "3":
                                detail.add(bundle.getString(callDirection[1]) + " " + bundle.getString(CallDirection.MOBILE.getValue()));
                                break;
                            case "4":
                                detail.add(bundle.getString(callDirection[1]) + " " + bundle.getString(CallDirection.INTERNATIONAL.getValue()));
                                break;
                            case "5":
                                detail.add(bundle.getString(callDirection[1]) + " " + bundle.getString(CallDirection.SERVICE.getValue()));
                                break;
                            case "6":
                                // Codes 6 and 7 ignore the second token and use fixed
                                // internal-direction labels.
                                detail.add(bundle.getString("Outgoing_Internal"));
                                break;
                            case "7":
                                detail.add(bundle.getString("Incoming_Internal"));
                                break;
                            default:
                                // Any other code is labelled Other with a count. The count is the
                                // distinct entity count minus (row − 1), or minus 4 when row is
                                // null. With 12 distinct entities and row 5 this gives "Other
                                // (8)", the same as with row null.
                                detail.add(bundle.getString("Other") + " (" + (((List<CallDirectionEntity>) call.getValue()).get(j).getDistinctEntityCount() - (Objects.nonNull(request.getRow()) ? request.getRow() - 1 : 4)) + ")");
                        }
                    }else {
                        // Outside mode 2 the whole direction string is used as one bundle key.
                        detail.add(bundle.getString(((List<CallDirectionEntity>) call.getValue()).get(j).getCallDirection()));
                    }
                }

                // The call-count cell takes four forms. With internal calls shown it is "0". With
                // percentages mode 1 and no internal calls it is "n (p%)", p being the direction's
                // count over the company call count, so 5 of 20 gives "5 (25%)". Any other
                // non-null percentage mode gives "0". With percentages null and no internal calls
                // it is the plain count.
                if (request.isShowInternalCalls() || Objects.nonNull(request.getShowPercentages())) {
                    if(!request.isShowInternalCalls() && request.getShowPercentages() == 1)
                        detail.add(Objects.nonNull(((List<CallDirectionEntity>) call.getValue()).get(j).getCallCount()) && ((List<CallDirectionEntity>) call.getValue()).get(j).getTotalLegCount() != 0  ?
                                (((List<CallDirectionEntity>) call.getValue()).get(j).getCallCount()) + " (" + Formatter.formatFloatingPointPercentage(Float.toString(((float) ((List<CallDirectionEntity>) call.getValue()).get(j).getCallCount() / (float) ((List<CallDirectionEntity>) call.getValue()).get(j).getTotalCallCount()) * 100), request.getDigitsAfterFloatPoint()).concat("%") + ")": "0");
                    else
                        detail.add("0");
                    }
                else detail.add(Objects.nonNull(((List<CallDirectionEntity>) call.getValue()).get(j).getCallCount()) ? ((List<CallDirectionEntity>) call.getValue()).get(j).getCallCount().toString() : "0");
                // In percentage mode each count cell shows the direction's share of its company
                // total, so 8 legs of 40 gives "8 (20%)". The cell is "0" when the count is null
                // or the company total is 0. Ratio, average, personnel and cost cells are
                // formatted the same way as in plain mode.
                if (Objects.nonNull(request.getShowPercentages()) && request.getShowPercentages() == 1) {
                    detail.add(Objects.nonNull(((List<CallDirectionEntity>) call.getValue()).get(j).getLegCount()) && ((List<CallDirectionEntity>) call.getValue()).get(j).getTotalLegCount() != 0  ? ((List<CallDirectionEntity>) call.getValue()).get(j).getLegCount() + " (" + Formatter.formatFloatingPointPercentage(Float.toString(((float) ((List<CallDirectionEntity>) call.getValue()).get(j).getLegCount() / (float) ((List<CallDirectionEntity>) call.getValue()).get(j).getTotalLegCount()) * 100), request.getDigitsAfterFloatPoint()).concat("%") + ")" : "0");
                    detail.add(Objects.nonNull(((List<CallDirectionEntity>) call.getValue()).get(j).getAnsweredCall()) && ((List<CallDirectionEntity>) call.getValue()).get(j).getTotalAnsweredCall() != 0  ? ((List<CallDirectionEntity>) call.getValue()).get(j).getAnsweredCall() + " (" + Formatter.formatFloatingPointPercentage(Float.toString(((float) ((List<CallDirectionEntity>) call.getValue()).get(j).getAnsweredCall() / (float) ((List<CallDirectionEntity>) call.getValue()).get(j).getTotalAnsweredCall()) * 100), request.getDigitsAfterFloatPoint()).concat("%") + ")" : "0");
                    // Ratio cells are not shares: the direction's own ratio scaled by 100 with a
                    // "%" suffix.
                    detail.add(Formatter.formatFloatingPointPercentage(Float.toString(((List<CallDirectionEntity>) call.getValue()).get(j).getAnsweredRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
                    detail.add(Objects.nonNull(((List<CallDirectionEntity>) call.getValue()).get(j).getAnswer10CallSum()) ? DateTimeUtility.setDurationOfReports(((List<CallDirectionEntity>) call.getValue()).get(j).getAnswer10CallSum().longValue(),request.getDurationType(),request.getDigitsAfterFloatPoint()) : "0");
                    detail.add(Objects.nonNull(((List<CallDirectionEntity>) call.getValue()).get(j).getUnansweredCall()) && ((List<CallDirectionEntity>) call.getValue()).get(j).getTotalUnansweredCall() != 0  ? ((List<CallDirectionEntity>) call.getValue()).get(j).getUnansweredCall() + " (" + Formatter.formatFloatingPointPercentage(Float.toString(((float) ((List<CallDirectionEntity>) call.getValue()).get(j).getUnansweredCall() / ((List<CallDirectionEntity>) call.getValue()).get(j).getTotalUnansweredCall()) * 100), request.getDigitsAfterFloatPoint()).concat("%") + ")" : "0");
                    detail.add(Formatter.formatFloatingPointPercentage(Float.toString(((List<CallDirectionEntity>) call.getValue()).get(j).getMissedCallRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
                    detail.add(Objects.nonNull(((List<CallDirectionEntity>) call.getValue()).get(j).getUserUnansweredCall()) && ((List<CallDirectionEntity>) call.getValue()).get(j).getTotalUserUnansweredCall() != 0  ? ((List<CallDirectionEntity>) call.getValue()).get(j).getUserUnansweredCall() + " (" + Formatter.formatFloatingPointPercentage(Float.toString(((float) ((List<CallDirectionEntity>) call.getValue()).get(j).getUserUnansweredCall() / (float) ((List<CallDirectionEntity>) call.getValue()).get(j).getTotalUserUnansweredCall()) * 100), request.getDigitsAfterFloatPoint()).concat("%") + ")" : "0");
                    detail.add(Formatter.formatFloatingPointPercentage(Float.toString(((List<CallDirectionEntity>) call.getValue()).get(j).getUserMissedCallRatio().floatValue() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
                    detail.add(Objects.nonNull(((List<CallDirectionEntity>) call.getValue()).get(j).getAvgUnansweredDuration()) ? DateTimeUtility.setDurationOfReports((long) ((List<CallDirectionEntity>) call.getValue()).get(j).getAvgUnansweredDuration().floatValue(),request.getDurationType(),request.getDigitsAfterFloatPoint()) : "0");
                    detail.add(Objects.nonNull(((List<CallDirectionEntity>) call.getValue()).get(j).getShortDurationCount()) && ((List<CallDirectionEntity>) call.getValue()).get(j).getTotalShortDurationCount() != 0  ? ((List<CallDirectionEntity>) call.getValue()).get(j).getShortDurationCount() + " (" + Formatter.formatFloatingPointPercentage(Float.toString(((float) ((List<CallDirectionEntity>) call.getValue()).get(j).getShortDurationCount() / (float) ((List<CallDirectionEntity>) call.getValue()).get(j).getTotalShortDurationCount()) * 100), request.getDigitsAfterFloatPoint()).concat("%") + ")" : "0");
                    detail.add(Formatter.formatFloatingPointPercentage(Float.toString(((List<CallDirectionEntity>) call.getValue()).get(j).getShortDurationRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
                    detail.add(Objects.nonNull(((List<CallDirectionEntity>) call.getValue()).get(j).getBusyCount()) && ((List<CallDirectionEntity>) call.getValue()).get(j).getTotalBusyCount() != 0  ? ((List<CallDirectionEntity>) call.getValue()).get(j).getBusyCount() + " (" + Formatter.formatFloatingPointPercentage(Float.toString(((float) ((List<CallDirectionEntity>) call.getValue()).get(j).getBusyCount() / (float) ((List<CallDirectionEntity>) call.getValue()).get(j).getTotalBusyCount()) * 100), request.getDigitsAfterFloatPoint()).concat("%") + ")" : "0");
                    detail.add(Formatter.formatFloatingPointPercentage(Float.toString(((List<CallDirectionEntity>) call.getValue()).get(j).getBusyRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
                    detail.add(Objects.nonNull(((List<CallDirectionEntity>) call.getValue()).get(j).getFaultCount()) && ((List<CallDirectionEntity>) call.getValue()).get(j).getTotalFaultCount() != 0  ? ((List<CallDirectionEntity>) call.getValue()).get(j).getFaultCount() + " (" + Formatter.formatFloatingPointPercentage(Float.toString(((float) ((List<CallDirectionEntity>) call.getValue()).get(j).getFaultCount() / (float) ((List<CallDirectionEntity>) call.getValue()).get(j).getTotalFaultCount()) * 100), request.getDigitsAfterFloatPoint()).concat("%") + ")" : "0");
                    detail.add(Formatter.formatFloatingPointPercentage(Float.toString(((List<CallDirectionEntity>) call.getValue()).get(j).getFaultRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
                    // Duration cell shows the formatted duration plus its share of the company's
                    // total duration. The share is computed on raw seconds before formatting, so
                    // 600 of 2400 seconds gives 25%.
                    detail.add(Objects.nonNull(((List<CallDirectionEntity>) call.getValue()).get(j).getDuration()) && ((List<CallDirectionEntity>) call.getValue()).get(j).getTotalDuration() != 0  ? (DateTimeUtility.setDurationOfReports(((List<CallDirectionEntity>) call.getValue()).get(j).getDuration(),request.getDurationType(),request.getDigitsAfterFloatPoint())) + " (" + Formatter.formatFloatingPointPercentage(Float.toString(((float) ((List<CallDirectionEntity>) call.getValue()).get(j).getDuration() / (float) ((List<CallDirectionEntity>) call.getValue()).get(j).getTotalDuration()) * 100), request.getDigitsAfterFloatPoint()).concat("%") + ")" : "0");
                    detail.add(Objects.nonNull(((List<CallDirectionEntity>) call.getValue()).get(j).getAverageDuration()) ? DateTimeUtility.setDurationOfReports(((List<CallDirectionEntity>) call.getValue()).get(j).getAverageDuration().longValue(),request.getDurationType(),request.getDigitsAfterFloatPoint()) : "0");
                    detail.add(Objects.nonNull(((List<CallDirectionEntity>) call.getValue()).get(j).getUniquePersonnelCount()) ? ((List<CallDirectionEntity>) call.getValue()).get(j).getUniquePersonnelCount().toString() : "0");
                    // Per-personnel duration here comes from a stored per-direction field, unlike
                    // the main row, which divides company totals.
                    detail.add(Objects.nonNull(((List<CallDirectionEntity>) call.getValue()).get(j).getAvgDurationPerPersonnel()) ? DateTimeUtility.setDurationOfReports(((List<CallDirectionEntity>) call.getValue()).get(j).getAvgDurationPerPersonnel().longValue(),request.getDurationType(),request.getDigitsAfterFloatPoint()) : "0");
                    detail.add(Objects.nonNull(((List<CallDirectionEntity>) call.getValue()).get(j).getCost()) ? Formatter.formatFloatingPoint(((List<CallDirectionEntity>) call.getValue()).get(j).getCost().toString(), request.getDigitsAfterFloatPoint()) : "0");
                    detail.add(Objects.nonNull(((List<CallDirectionEntity>) call.getValue()).get(j).getAverageCost()) ? Formatter.formatFloatingPoint(((List<CallDirectionEntity>) call.getValue()).get(j).getAverageCost().toString(), request.getDigitsAfterFloatPoint()) : "0");

                    // Empty cell under the chart link column keeps detail rows at the main row's
                    // width.
                    detail.add("");
                } else {
                    // Plain mode: raw counts with "0" for nulls. Ratios are still scaled by 100
                    // with a "%" suffix.
                    detail.add(Objects.nonNull(((List<CallDirectionEntity>) call.getValue()).get(j).getLegCount()) ? ((List<CallDirectionEntity>) call.getValue()).get(j).getLegCount().toString() : "0");
                    detail.add(Objects.nonNull(((List<CallDirectionEntity>) call.getValue()).get(j).getAnsweredCall()) ? ((List<CallDirectionEntity>) call.getValue()).get(j).getAnsweredCall().toString() : "0");
                    detail.add(Formatter.formatFloatingPointPercentage(Float.toString(((List<CallDirectionEntity>) call.getValue()).get(j).getAnsweredRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
                    detail.add(Objects.nonNull(((List<CallDirectionEntity>) call.getValue()).get(j).getAnswer10CallSum()) ? DateTimeUtility.setDurationOfReports(((List<CallDirectionEntity>) call.getValue()).get(j).getAnswer10CallSum().longValue(),request.getDurationType(),request.getDigitsAfterFloatPoint()) : "0");
                    detail.add(Objects.nonNull(((List<CallDirectionEntity>) call.getValue()).get(j).getUnansweredCall()) ? ((List<CallDirectionEntity>) call.getValue()).get(j).getUnansweredCall().toString() : "0");
                    detail.add(Formatter.formatFloatingPointPercentage(Float.toString(((List<CallDirectionEntity>) call.getValue()).get(j).getMissedCallRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
                    detail.add(Objects.nonNull(((List<CallDirectionEntity>) call.getValue()).get(j).getUserUnansweredCall()) ? ((List<CallDirectionEntity>) call.getValue()).get(j).getUserUnansweredCall().toString() : "0");
                    // floatValue is used before scaling, so the ratio is multiplied as a float
                    // like the other ratio cells.
                    detail.add(Formatter.formatFloatingPointPercentage(Float.toString(((List<CallDirectionEntity>) call.getValue()).get(j).getUserMissedCallRatio().floatValue() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
                    detail.add(Objects.nonNull(((List<CallDirectionEntity>) call.getValue()).get(j).getAvgUnansweredDuration()) ? DateTimeUtility.setDurationOfReports((long) ((List<CallDirectionEntity>) call.getValue()).get(j).getAvgUnansweredDuration().floatValue(),request.getDurationType(),request.getDigitsAfterFloatPoint()) : "0");
                    detail.add(Objects.nonNull(((List<CallDirectionEntity>) call.getValue()).get(j).getShortDurationCount()) ? ((List<CallDirectionEntity>) call.getValue()).get(j).getShortDurationCount().toString() : "0");
                    detail.add(Formatter.formatFloatingPointPercentage(Float.toString(((List<CallDirectionEntity>) call.getValue()).get(j).getShortDurationRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
                    detail.add(Objects.nonNull(((List<CallDirectionEntity>) call.getValue()).get(j).getBusyCount()) ? ((List<CallDirectionEntity>) call.getValue()).get(j).getBusyCount().toString() : "0");
                    detail.add(Formatter.formatFloatingPointPercentage(Float.toString(((List<CallDirectionEntity>) call.getValue()).get(j).getBusyRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
                    detail.add(Objects.nonNull(((List<CallDirectionEntity>) call.getValue()).get(j).getFaultCount()) ? ((List<CallDirectionEntity>) call.getValue()).get(j).getFaultCount().toString() : "0");
                    detail.add(Formatter.formatFloatingPointPercentage(Float.toString(((List<CallDirectionEntity>) call.getValue()).get(j).getFaultRatio() * 100), request.getDigitsAfterFloatPoint()).concat("%"));
                    detail.add(Objects.nonNull(((List<CallDirectionEntity>) call.getValue()).get(j).getDuration()) ? DateTimeUtility.setDurationOfReports(((List<CallDirectionEntity>) call.getValue()).get(j).getDuration(),request.getDurationType(),request.getDigitsAfterFloatPoint()) : "0");
                    detail.add(Objects.nonNull(((List<CallDirectionEntity>) call.getValue()).get(j).getAverageDuration()) ? DateTimeUtility.setDurationOfReports(((List<CallDirectionEntity>) call.getValue()).get(j).getAverageDuration().longValue(),request.getDurationType(),request.getDigitsAfterFloatPoint()) : "0");
                    detail.add(Objects.nonNull(((List<CallDirectionEntity>) call.getValue()).get(j).getUniquePersonnelCount()) ? ((List<CallDirectionEntity>) call.getValue()).get(j).getUniquePersonnelCount().toString() : "0");
                    detail.add(Objects.nonNull(((List<CallDirectionEntity>) call.getValue()).get(j).getAvgDurationPerPersonnel()) ? DateTimeUtility.setDurationOfReports(((List<CallDirectionEntity>) call.getValue()).get(j).getAvgDurationPerPersonnel().longValue(),request.getDurationType(),request.getDigitsAfterFloatPoint()) : "0");
                    detail.add(Objects.nonNull(((List<CallDirectionEntity>) call.getValue()).get(j).getCost()) ? Formatter.formatFloatingPoint(((List<CallDirectionEntity>) call.getValue()).get(j).getCost().toString(), request.getDigitsAfterFloatPoint()) : "0");
                    detail.add(Objects.nonNull(((List<CallDirectionEntity>) call.getValue()).get(j).getAverageCost()) ? Formatter.formatFloatingPoint(((List<CallDirectionEntity>) call.getValue()).get(j).getAverageCost().toString(), request.getDigitsAfterFloatPoint()) : "0");

                    detail.add("");
                }
                entityDetail.add(detail);
            }
            // Receives this company's complete detail list only after every direction row has been
            // added, with the flag false.
            callDirectionReportUtility.fillEmptyCallDirection(request, bundle, entityDetail,false);

            // details stays index-aligned with data, one detail list per page row.
            details.add(entityDetail);
        }

        // The internal-call view hides the call-count column. For vcr logins its header also
        // becomes "-", which the visibility loop always treats as hidden.
        if(request.isShowInternalCalls()) {
            columnVisibility.put("1", false);
            headers.set(1, ContextManager.get().getLoginType().equalsIgnoreCase("vcr") ? "-" : headers.get(1));
        }
        // The hide flag from the where clause hides call count whatever the stored visibility
        // says.
        if (isCallCountHide){
            columnVisibility.put("1", false);
        }
        // Cost columns 21 and 22 stay visible only for direction 1 without internal calls; for vcr
        // logins their headers become "-" as well.
        if (request.getDirection() != 1 || request.isShowInternalCalls()) {
            columnVisibility.put("21", false);
            columnVisibility.put("22", false);
            headers.set(21, ContextManager.get().getLoginType().equalsIgnoreCase("vcr") ? "-" : headers.get(21));
            headers.set(22, ContextManager.get().getLoginType().equalsIgnoreCase("vcr") ? "-" : headers.get(22));
        }
        // Chart link column 23 is hidden for direction 0 or internal calls. These are the cases
        // where no chart action is added below.
        if (request.isShowInternalCalls() || request.getDirection() == 0) {
            columnVisibility.put("23", false);
            headers.set(23, ContextManager.get().getLoginType().equalsIgnoreCase("vcr") ? "-" : headers.get(23));
        }
        // Final visibility list, one flag per header. Headers equal to "-" are always hidden; all
        // others copy the JSON flag.
        ArrayList<Boolean> visibility = new ArrayList<>();
        for(int i = 0; i < headers.size(); i++){
            if(headers.get(i).equals("-"))
                visibility.add(false);
            else {
                // Reads the flag by string index. JSONObject.get throws JSONException when a key
                // is missing, so the visibility object must hold every index from 0 to
                // headers.size() − 1.
                visibility.add(Boolean.parseBoolean(columnVisibility.get("" + i).toString()));
            }
        }

        // Row-click action that redirects to this same report. Its column comes from the user's
        // stored column order for column 0.
        ActionRouteDetail routeDetail = new ActionRouteDetail();
        routeDetail.setAction("redirect");
        routeDetail.setTarget("grid-call-direction-company");
        routeDetail.setColumn(reportOptionsService.getOrderColumn(user, "grid-call-direction-company", 0));
        routeDetail.setValues(actionValues);
        ActionRouteDetail actionChart = new ActionRouteDetail();
        // Chart action only for directions 1 and 2 without internal calls. Direction 1 targets the
        // outgoing site dashboard and direction 2 the incoming one. It is added to the list before
        // the row action, so it comes first.
        if ((request.getDirection().equals(1) || request.getDirection().equals(2)) && !request.isShowInternalCalls()) {
            actionChart.setAction("redirect-chart");
            // Column position is looked up from the user's stored order for grid column 23, where
            // the pie icon sits.
            actionChart.setColumn(reportOptionsService.getOrderColumn(user, "grid-call-direction-company", 23));
            if (request.getDirection() == 1) {
                actionChart.setTarget("dashboard-outgoing-site");
            } else {
                actionChart.setTarget("dashboard-incoming-site");
            }
            actionChart.setValues(actionValues);
            action.add(actionChart);
        }
        action.add(routeDetail);
        // Charts are built even when the page has no rows. In that case, or when the chart map is
        // empty, the response gets an empty list instead.
        Map<String, Object> charts = buildCharts(request, user, headers, isExport);
        result.setChart((CollectionUtils.isEmpty(data) || charts.isEmpty()) ? new ArrayList<>() : charts);
        result.setReportTitle(bundle.getString("Call_Direction_Company_call"));
        result.setData(data);
        result.setHeaders(headers);
        result.setActions(action);
        result.setDraw(0);
        result.setReportId("grid-call-direction-company");
        // One fixed column on each side: the company name on the left and the chart link on the
        // right.
        result.setFixedColumnsLeft(1);
        result.setFixedColumnsRight(1);
        result.setNumberOfDigitsAfterFloatPoint(request.getDigitsAfterFloatPoint());
        result.setVisibility(visibility);
        // Row details are omitted only when row is exactly 0; a null row still sends them.
        if ((Objects.nonNull(request.getRow()) && request.getRow() != 0) || Objects.isNull(request.getRow()))
            result.setRowDetail(new ArrayList<>(details));
        // The " | " suffix lets the start and end dates display side by side as one range.
        result.setStartDate(ReportHelper.getLocalizedDateTime(request.getDateStart(), new Locale(user.getLocale()))+" | ");
        result.setEndDate(ReportHelper.getLocalizedDateTime(request.getDateEnd(), new Locale(user.getLocale())));
        return result;
    }

    /**
     * Builds an External versus Internal pie from the first two rows, so the list needs at least
     * two rows, external first. The metric follows the order column: ratio columns share their
     * count column (3 and 4 answered, 6 and 7 unanswered, 8 and 9 user unanswered, 11 and 12
     * short, 13 and 14 busy, 15 and 16 fault), 17 and 18 use duration, 19 and 20 cost, and all
     * other columns leg count. Data stays empty when the user's showGraph is not 1.
     */
    private Map<String,Object> getPieChartInternal(CallListReportRequest request, ResourceBundle bundle, List<CallDirectionEntity> e, User user){
        ArrayList<Object> internalPie = new ArrayList<>();
        Integer showGraph = user.getShowGraph();
        if (Objects.nonNull(showGraph) && showGraph == 1) {
            switch (request.getOrderColumnIndex()) {
                case 1: internalPie.add(new ArrayList<Serializable>(Arrays.asList(bundle.getString("External"), e.get(0).getCallCount())));
                    internalPie.add(new ArrayList<Serializable>(Arrays.asList(bundle.getString("Internal"), e.get(1).getCallCount())));
                    break;
                case 3:
                case 4: internalPie.add(new ArrayList<Serializable>(Arrays.asList(bundle.getString("External"), e.get(0).getAnsweredCall())));
                    internalPie.add(new ArrayList<Serializable>(Arrays.asList(bundle.getString("Internal"), e.get(1).getAnsweredCall())));
                    break;
                case 6:
                case 7: internalPie.add(new ArrayList<Serializable>(Arrays.asList(bundle.getString("External"), e.get(0).getUnansweredCall())));
                    internalPie.add(new ArrayList<Serializable>(Arrays.asList(bundle.getString("Internal"), e.get(1).getUnansweredCall())));
                    break;
                case 8:
                case 9: internalPie.add(new ArrayList<Serializable>(Arrays.asList(bundle.getString("External"), e.get(0).getUserUnansweredCall())));
                    internalPie.add(new ArrayList<Serializable>(Arrays.asList(bundle.getString("Internal"), e.get(1).getUserUnansweredCall())));
                    break;
                case 11:
                case 12: internalPie.add(new ArrayList<Serializable>(Arrays.asList(bundle.getString("External"), e.get(0).getShortDurationCount())));
                    internalPie.add(new ArrayList<Serializable>(Arrays.asList(bundle.getString("Internal"), e.get(1).getShortDurationCount())));
                    break;
                case 13:
                case 14: internalPie.add(new ArrayList<Serializable>(Arrays.asList(bundle.getString("External"), e.get(0).getBusyCount())));
                    internalPie.add(new ArrayList<Serializable>(Arrays.asList(bundle.getString("Internal"), e.get(1).getBusyCount())));
                    break;
                case 15:
                case 16: internalPie.add(new ArrayList<Serializable>(Arrays.asList(bundle.getString("External"), e.get(0).getFaultCount())));
                    internalPie.add(new ArrayList<Serializable>(Arrays.asList(bundle.getString("Internal"), e.get(1).getFaultCount())));
                    break;
                case 17:
                case 18: internalPie.add(new ArrayList<Serializable>(Arrays.asList(bundle.getString("External"), e.get(0).getDuration())));
                    internalPie.add(new ArrayList<Serializable>(Arrays.asList(bundle.getString("Internal"), e.get(1).getDuration())));
                    break;
                case 19:
                case 20: internalPie.add(new ArrayList<Serializable>(Arrays.asList(bundle.getString("External"), e.get(0).getCost())));
                    internalPie.add(new ArrayList<Serializable>(Arrays.asList(bundle.getString("Internal"), e.get(1).getCost())));
                    break;
                default: internalPie.add(new ArrayList<Serializable>(Arrays.asList(bundle.getString("External"), e.get(0).getLegCount())));
                    internalPie.add(new ArrayList<Serializable>(Arrays.asList(bundle.getString("Internal"), e.get(1).getLegCount())));
                    break;
            }
        }
        // Result shape {"data_chart": [[label, value], ...]}, the shape all three pie helpers
        // return.
        Map<String, Object> pieChart = new HashMap<>();
        pieChart.put("data_chart", internalPie);
        return pieChart;
    }

    /**
     * Personnel pie by company. It sorts the given list in place by unique personnel count,
     * descending; the first five rows become named slices and the rest are summed into one
     * localized Other slice, added only when that sum is positive. Counts 9, 8, 7, 6, 5, 3, 2 give
     * five slices plus Other 5. Comparator.comparing throws NullPointerException on a null count.
     */
    private Map<String,Object> getPersonnelPieChart(List<CallDirectionEntity> e, User user){
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        ArrayList<Object> companyPieData = new ArrayList<>();
        Integer showGraph = user.getShowGraph();
        if (Objects.nonNull(showGraph) && showGraph == 1) {
            e.sort(Comparator.comparing(CallDirectionEntity::getUniquePersonnelCountByCompany).reversed());
            // An int accumulator, so each compound += narrows the Long count to int.
            int otherCount = 0;
            for (int i = 0; i < e.size(); i++) {
                CallDirectionEntity entity = e.get(i);
                if (i < 5) {
                    companyPieData.add(new ArrayList<Serializable>(Arrays.asList(entity.getEntityName(), entity.getUniquePersonnelCountByCompany())));
                } else {
                    otherCount += entity.getUniquePersonnelCountByCompany();
                }
            }
            if(otherCount > 0)
                companyPieData.add(new ArrayList<Serializable>(Arrays.asList(bundle.getString("Other"), otherCount)));
        }
        Map<String, Object> pieChart = new HashMap<>();
        pieChart.put("data_chart", companyPieData);
        return pieChart;
    }

    /**
     * Personnel pie by direction: one slice per row in repository order. Each slice is labelled
     * with the raw call direction string, not a localized label, and valued by the unique
     * personnel count.
     */
    private Map<String,Object> getPersonnelPieChartDirection(List<CallDirectionEntity> e, User user){
        ArrayList<Object> companyPieData = new ArrayList<>();
        Integer showGraph = user.getShowGraph();
        if (Objects.nonNull(showGraph) && showGraph == 1) {
            for (CallDirectionEntity entity : e) {
                companyPieData.add(new ArrayList<Serializable>(Arrays.asList(entity.getCallDirection(), entity.getUniquePersonnelCountByCompany())));
            }
        }
        Map<String, Object> pieChart = new HashMap<>();
        pieChart.put("data_chart", companyPieData);
        return pieChart;
    }

    /**
     * Returns an empty map for exports or when the user's showGraph is not 1, and the caller then
     * sends an empty chart list. Otherwise the map holds the bar chart response, a list of pie
     * charts and a title.
     */
    private Map<String, Object> buildCharts(CallListReportRequest request, User user, ArrayList<String> headers, boolean isExport) {
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Map<String, Object> charts = new HashMap<>();
        ArrayList<Object> chartList = new ArrayList<>();
        String title = null;
        Integer showGraph = user.getShowGraph();
        if (!isExport && (Objects.nonNull(showGraph) && showGraph == 1)) {
            BarReportResponse barReportResponse = null;

            // Each case pairs a count column with its ratio column. Direction 0 without details
            // uses the direction bar service; other directions without details use the company bar
            // service; showDetails 1 or 2 uses the direction service for any direction.
            switch (request.getOrderColumnIndex()) {
                case 1:
                    if (request.getDirection().equals(0) && (Objects.isNull(request.getShowDetails()) || request.getShowDetails().equals(0))) {
                        barReportResponse = directionBarReportService.getDirectionCallCountData(request, user);
                        // Title is the already-localized header text of the chosen column.
                        title = headers.get(1);
                    } else if (!request.getDirection().equals(0) && (Objects.isNull(request.getShowDetails()) || request.getShowDetails().equals(0))) {
                        barReportResponse = companyBarReportService.getCompanyCallCountData(request, user);
                        title = headers.get(1);
                    } else if (request.getShowDetails().equals(2) || request.getShowDetails().equals(1)) {
                        barReportResponse = directionBarReportService.getDirectionCallCountData(request, user);
                        title = headers.get(1);
                    }
                    break;
                case 3:
                case 4:
                    if (request.getDirection().equals(0) && (Objects.isNull(request.getShowDetails()) || request.getShowDetails().equals(0))) {
                        barReportResponse = directionBarReportService.getDirectionAnsweredCountData(request, user);
                        title = headers.get(3);
                    } else if (!request.getDirection().equals(0) && (Objects.isNull(request.getShowDetails()) || request.getShowDetails().equals(0))) {
                        barReportResponse = companyBarReportService.getCompanyAnsweredCountData(request, user);
                        title = headers.get(3);
                    } else if (request.getShowDetails().equals(2) || request.getShowDetails().equals(1)) {
                        barReportResponse = directionBarReportService.getDirectionAnsweredCountData(request, user);
                        title = headers.get(3);
                    }
                    break;
                case 6:
                case 7:
                    if (request.getDirection().equals(0) && (Objects.isNull(request.getShowDetails()) || request.getShowDetails().equals(0))) {
                        barReportResponse = directionBarReportService.getDirectionUnansweredCountData(request, user);
                        title = headers.get(6);
                    } else if (!request.getDirection().equals(0) && (Objects.isNull(request.getShowDetails()) || request.getShowDetails().equals(0))) {
                        barReportResponse = companyBarReportService.getCompanyUnansweredCountData(request, user);
                        title = headers.get(6);
                    } else if (request.getShowDetails().equals(2) || request.getShowDetails().equals(1)) {
                        barReportResponse = directionBarReportService.getDirectionUnansweredCountData(request, user);
                        title = headers.get(6);
                    }
                    break;
                case 8:
                case 9:
                    if (request.getDirection().equals(0) && (Objects.isNull(request.getShowDetails()) || request.getShowDetails().equals(0))) {
                        barReportResponse = directionBarReportService.getDirectionMissedCountData(request, user);
                        title = headers.get(8);
                    } else if (!request.getDirection().equals(0) && (Objects.isNull(request.getShowDetails()) || request.getShowDetails().equals(0))) {
                        barReportResponse = companyBarReportService.getCompanyMissedCountData(request, user);
                        title = headers.get(8);
                    } else if (request.getShowDetails().equals(2) || request.getShowDetails().equals(1)) {
                        barReportResponse = directionBarReportService.getDirectionMissedCountData(request, user);
                        title = headers.get(8);
                    }
                    break;
                case 11:
                case 12:
                    if (request.getDirection().equals(0) && (Objects.isNull(request.getShowDetails()) || request.getShowDetails().equals(0))) {
                        barReportResponse = directionBarReportService.getDirectionShortAnsweredCountData(request, user);
                        title = headers.get(11);
                    } else if (!request.getDirection().equals(0) && (Objects.isNull(request.getShowDetails()) || request.getShowDetails().equals(0))) {
                        barReportResponse = companyBarReportService.getCompanyShortAnsweredCountData(request, user);
                        title = headers.get(11);
                    } else if (request.getShowDetails().equals(2) || request.getShowDetails().equals(1)) {
                        barReportResponse = directionBarReportService.getDirectionShortAnsweredCountData(request, user);
                        title = headers.get(11);
                    }
                    break;
                case 13:
                case 14:
                    if (request.getDirection().equals(0) && (Objects.isNull(request.getShowDetails()) || request.getShowDetails().equals(0))) {
                        barReportResponse = directionBarReportService.getDirectionBusyCountData(request, user);
                        title = headers.get(13);
                    } else if (!request.getDirection().equals(0) && (Objects.isNull(request.getShowDetails()) || request.getShowDetails().equals(0))) {
                        barReportResponse = companyBarReportService.getCompanyBusyCountData(request, user);
                        title = headers.get(13);
                    } else if (request.getShowDetails().equals(2) || request.getShowDetails().equals(1)) {
                        barReportResponse = directionBarReportService.getDirectionBusyCountData(request, user);
                        title = headers.get(13);
                    }
                    break;
                case 15:
                case 16:
                    if (request.getDirection().equals(0) && (Objects.isNull(request.getShowDetails()) || request.getShowDetails().equals(0))) {
                        barReportResponse = directionBarReportService.getDirectionFaultCountData(request, user);
                        title = headers.get(15);
                    } else if (!request.getDirection().equals(0) && (Objects.isNull(request.getShowDetails()) || request.getShowDetails().equals(0))) {
                        barReportResponse = companyBarReportService.getCompanyFaultCountData(request, user);
                        title = headers.get(15);
                    } else if (request.getShowDetails().equals(2) || request.getShowDetails().equals(1)) {
                        barReportResponse = directionBarReportService.getDirectionFaultCountData(request, user);
                        title = headers.get(15);
                    }
                    break;
                case 17:
                case 18:
                    if (request.getDirection().equals(0) && (Objects.isNull(request.getShowDetails()) || request.getShowDetails().equals(0))) {
                        barReportResponse = directionBarReportService.getDirectionDurationData(request, user);
                        title = headers.get(17);
                    } else if (!request.getDirection().equals(0) && (Objects.isNull(request.getShowDetails()) || request.getShowDetails().equals(0))) {
                        barReportResponse = companyBarReportService.getCompanyDurationData(request, user);
                        title = headers.get(17);
                    } else if (request.getShowDetails().equals(2) || request.getShowDetails().equals(1)) {
                        barReportResponse = directionBarReportService.getDirectionDurationData(request, user);
                        title = headers.get(17);
                    }
                    break;
                case 19:
                case 20:
                    if (request.getDirection().equals(0) && (Objects.isNull(request.getShowDetails()) || request.getShowDetails().equals(0))){
                        barReportResponse = directionBarReportService.getPersonnelData(request,user);
                        title = headers.get(19);
                    }
                    else if (!request.getDirection().equals(0) && (Objects.isNull(request.getShowDetails()) || request.getShowDetails().equals(0))){
                        barReportResponse = companyBarReportService.getCompanyPersonnalData(request,user);
                        title = headers.get(19);
                    }
                    else if (request.getShowDetails().equals(2) || request.getShowDetails().equals(1)) {
                        barReportResponse = directionBarReportService.getPersonnelData(request, user);
                        title = headers.get(19);
                    }
                    break;
                case 21:
                case 22:
                    if (request.getDirection().equals(0) && (Objects.isNull(request.getShowDetails()) || request.getShowDetails().equals(0))){
                        barReportResponse = directionBarReportService.getDirectionCostData(request,user);
                        title = headers.get(19);
                    }
                    else if (!request.getDirection().equals(0) && (Objects.isNull(request.getShowDetails()) || request.getShowDetails().equals(0))){
                        barReportResponse = companyBarReportService.getCompanyCostData(request,user);
                        title = headers.get(19);
                    }
                    else if (request.getShowDetails().equals(2) || request.getShowDetails().equals(1)) {
                        barReportResponse = directionBarReportService.getDirectionCostData(request, user);
                        title = headers.get(19);
                    }
                    break;
                // Covers columns 0, 2, 5, 10 and any index no case lists, charting leg count data
                // under header 2.
                default:
                    if ((request.getDirection().equals(0) || (request.getDirection().equals(0) && request.isShowInternalCalls())) && (Objects.isNull(request.getShowDetails()) || request.getShowDetails().equals(0))) {
                        barReportResponse = directionBarReportService.getDirectionCountData(request, user);
                        title = headers.get(2);
                    } else if (!request.getDirection().equals(0) && (Objects.isNull(request.getShowDetails()) || request.getShowDetails().equals(0))) {
                        barReportResponse = companyBarReportService.getCompanyCountData(request, user);
                        title = headers.get(2);
                    } else if (request.getShowDetails().equals(2) || request.getShowDetails().equals(1)) {
                        barReportResponse = directionBarReportService.getDirectionCountData(request, user);
                        title = headers.get(2);
                    }
                    break;
            }
            // Turns each bar series into a [name, values] pair for the series pie, using "-" for
            // an empty name. It reads barReportResponse, so one of the branches above must have
            // assigned it.
            for (BarChartSeriesEntity entity : barReportResponse.getSeries()) {
                ArrayList<Object> chartEntityValues = new ArrayList<>();
                chartEntityValues.add(StringUtils.hasLength(entity.getName()) ? entity.getName() : "-");
                chartEntityValues.add(ReportUtility.cleanAndCombineSeriesValues(entity.getData()));
                chartList.add(chartEntityValues);
            }
            ArrayList<Object> pieChart = new ArrayList<>();
            // Personnel columns 19 and 20 get a personnel pie instead of the series pie: grouped
            // by company for non-zero directions and by direction for direction 0.
            if ((request.getOrderColumnIndex().equals(19) || request.getOrderColumnIndex().equals(20)) && !request.getDirection().equals(0)) {
                List<CallDirectionEntity> personnelEntities = callDirectionCompanyRepository.getPersonnelPieChart(request);
                Map<String,Object> pieChartPersonnel = getPersonnelPieChart(personnelEntities, user);
                pieChart.add(pieChartPersonnel);
            }
            else if((request.getOrderColumnIndex().equals(19) || request.getOrderColumnIndex().equals(20)) && request.getDirection().equals(0)){
                List<CallDirectionEntity> personnelEntities = directionBarReportRepository.getPersonnelPieChart(request);
                Map<String,Object> pieChartPersonnel = getPersonnelPieChartDirection(personnelEntities, user);
                pieChart.add(pieChartPersonnel);
            } else {
                // Other columns reuse the bar series as the first pie. A second, External versus
                // Internal pie is added when internal calls are shown with showDetails 2, or with
                // showDetails 1 and direction 0.
                pieChart.add(CostReportResponse.builder().chartData(chartList).build());
                if (((Objects.equals(request.getShowDetails(), 1) && request.getDirection().equals(0)) || Objects.equals(request.getShowDetails(), 2)) && request.isShowInternalCalls()) {
                    List<CallDirectionEntity> callDirectionEntities = callDirectionCompanyRepository.getInternalPieChart(request);
                    Map<String, Object> pieChartInternal = getPieChartInternal(request, bundle, callDirectionEntities, user);
                    pieChart.add(pieChartInternal);
                }
            }
            // The caller reads these three keys; the pie list always has at least one entry here.
            charts.put("pieChart", pieChart);
            charts.put("barChart", barReportResponse);
            charts.put("report_title" ,title);
        }
        return charts;
    }

    /**
     * Returns one company's direction rows sorted by grid column and keyword, compared
     * case-insensitively. Column 0 sorts the entry's own list in place by natural order, which
     * needs CallDirectionEntity to be Comparable or Collections.sort throws ClassCastException.
     * Columns 1 to 22 return a new sorted list. A null column or keyword, or a column outside 0 to
     * 22, leaves the result empty, so the detail loop builds no rows for that company.
     * Comparator.comparing throws NullPointerException when a compared field is null.
     */
    private List<CallDirectionEntity> orderDetails(Map.Entry entry, Integer orderColumn, String orderKey) {
        List<CallDirectionEntity> result = new ArrayList<>();

        if (Objects.nonNull(orderColumn) && Objects.nonNull(orderKey)) {
            switch (orderColumn) {
                case 0:
                    if (orderKey.equalsIgnoreCase("desc")) Collections.sort((List) entry.getValue(), Collections.reverseOrder());
                    else Collections.sort((List) entry.getValue());
                    // The in-place sorted list itself is returned, so the caller's setValue stores
                    // the same list object.
                    result = (List<CallDirectionEntity>) entry.getValue();
                    break;
                case 1:
                    // Descending uses reversed() on the natural-order comparator; ascending keeps
                    // natural order.
                    if (orderKey.equalsIgnoreCase("desc")) result = (List<CallDirectionEntity>) ((List) entry.getValue()).stream().sorted(Comparator.comparing(CallDirectionEntity::getCallCount).reversed()).collect(Collectors.toList());
                    else result = (List<CallDirectionEntity>) ((List) entry.getValue()).stream().sorted(Comparator.comparing(CallDirectionEntity::getCallCount)).collect(Collectors.toList());

                    break;
                case 2:
                    if (orderKey.equalsIgnoreCase("desc")) result = (List<CallDirectionEntity>) ((List) entry.getValue()).stream().sorted(Comparator.comparing(CallDirectionEntity::getTotalLegCount).reversed()).collect(Collectors.toList());
                    else result = (List<CallDirectionEntity>) ((List) entry.getValue()).stream().sorted(Comparator.comparing(CallDirectionEntity::getTotalLegCount)).collect(Collectors.toList());
                    break;
                case 3:
                    if (orderKey.equalsIgnoreCase("desc")) result = (List<CallDirectionEntity>) ((List) entry.getValue()).stream().sorted(Comparator.comparing(CallDirectionEntity::getAnsweredCall).reversed()).collect(Collectors.toList());
                    else result = (List<CallDirectionEntity>) ((List) entry.getValue()).stream().sorted(Comparator.comparing(CallDirectionEntity::getAnsweredCall)).collect(Collectors.toList());
                    break;
                case 4:
                    if (orderKey.equalsIgnoreCase("desc")) result = (List<CallDirectionEntity>) ((List) entry.getValue()).stream().sorted(Comparator.comparing(CallDirectionEntity::getAnsweredRatio).reversed()).collect(Collectors.toList());
                    else result = (List<CallDirectionEntity>) ((List) entry.getValue()).stream().sorted(Comparator.comparing(CallDirectionEntity::getAnsweredRatio)).collect(Collectors.toList());
                    break;
                case 5:
                    if (orderKey.equalsIgnoreCase("desc")) result = (List<CallDirectionEntity>) ((List) entry.getValue()).stream().sorted(Comparator.comparing(CallDirectionEntity::getAnswer10CallSum).reversed()).collect(Collectors.toList());
                    else result = (List<CallDirectionEntity>) ((List) entry.getValue()).stream().sorted(Comparator.comparing(CallDirectionEntity::getAnswer10CallSum)).collect(Collectors.toList());
                    break;
                case 6:
                    if (orderKey.equalsIgnoreCase("desc")) result = (List<CallDirectionEntity>) ((List) entry.getValue()).stream().sorted(Comparator.comparing(CallDirectionEntity::getUnansweredCall).reversed()).collect(Collectors.toList());
                    else result = (List<CallDirectionEntity>) ((List) entry.getValue()).stream().sorted(Comparator.comparing(CallDirectionEntity::getUnansweredCall)).collect(Collectors.toList());
                    break;
                case 7:
                    if (orderKey.equalsIgnoreCase("desc")) result = (List<CallDirectionEntity>) ((List) entry.getValue()).stream().sorted(Comparator.comparing(CallDirectionEntity::getMissedCallRatio).reversed()).collect(Collectors.toList());
                    else result = (List<CallDirectionEntity>) ((List) entry.getValue()).stream().sorted(Comparator.comparing(CallDirectionEntity::getMissedCallRatio)).collect(Collectors.toList());
                    break;
                case 8:
                    if (orderKey.equalsIgnoreCase("desc")) result = (List<CallDirectionEntity>) ((List) entry.getValue()).stream().sorted(Comparator.comparing(CallDirectionEntity::getUserUnansweredCall).reversed()).collect(Collectors.toList());
                    else result = (List<CallDirectionEntity>) ((List) entry.getValue()).stream().sorted(Comparator.comparing(CallDirectionEntity::getUserUnansweredCall)).collect(Collectors.toList());
                    break;
                case 9:
                    if (orderKey.equalsIgnoreCase("desc")) result = (List<CallDirectionEntity>) ((List) entry.getValue()).stream().sorted(Comparator.comparing(CallDirectionEntity::getUserMissedCallRatio).reversed()).collect(Collectors.toList());
                    else result = (List<CallDirectionEntity>) ((List) entry.getValue()).stream().sorted(Comparator.comparing(CallDirectionEntity::getUserMissedCallRatio)).collect(Collectors.toList());
                    break;
                case 10:
                    if (orderKey.equalsIgnoreCase("desc")) result = (List<CallDirectionEntity>) ((List) entry.getValue()).stream().sorted(Comparator.comparing(CallDirectionEntity::getAvgUnansweredDuration).reversed()).collect(Collectors.toList());
                    else result = (List<CallDirectionEntity>) ((List) entry.getValue()).stream().sorted(Comparator.comparing(CallDirectionEntity::getAvgUnansweredDuration)).collect(Collectors.toList());
                    break;
                case 11:
                    if (orderKey.equalsIgnoreCase("desc")) result = (List<CallDirectionEntity>) ((List) entry.getValue()).stream().sorted(Comparator.comparing(CallDirectionEntity::getShortDurationCount).reversed()).collect(Collectors.toList());
                    else result = (List<CallDirectionEntity>) ((List) entry.getValue()).stream().sorted(Comparator.comparing(CallDirectionEntity::getShortDurationCount)).collect(Collectors.toList());
                    break;
                case 12:
                    if (orderKey.equalsIgnoreCase("desc")) result = (List<CallDirectionEntity>) ((List) entry.getValue()).stream().sorted(Comparator.comparing(CallDirectionEntity::getShortDurationRatio).reversed()).collect(Collectors.toList());
                    else result = (List<CallDirectionEntity>) ((List) entry.getValue()).stream().sorted(Comparator.comparing(CallDirectionEntity::getShortDurationRatio)).collect(Collectors.toList());
                    break;
                case 13:
                    if (orderKey.equalsIgnoreCase("desc")) result = (List<CallDirectionEntity>) ((List) entry.getValue()).stream().sorted(Comparator.comparing(CallDirectionEntity::getBusyCount).reversed()).collect(Collectors.toList());
                    else result = (List<CallDirectionEntity>) ((List) entry.getValue()).stream().sorted(Comparator.comparing(CallDirectionEntity::getBusyCount)).collect(Collectors.toList());
                    break;
                case 14:
                    if (orderKey.equalsIgnoreCase("desc")) result = (List<CallDirectionEntity>) ((List) entry.getValue()).stream().sorted(Comparator.comparing(CallDirectionEntity::getBusyRatio).reversed()).collect(Collectors.toList());
                    else result = (List<CallDirectionEntity>) ((List) entry.getValue()).stream().sorted(Comparator.comparing(CallDirectionEntity::getBusyRatio)).collect(Collectors.toList());
                    break;
                case 15:
                    if (orderKey.equalsIgnoreCase("desc")) result = (List<CallDirectionEntity>) ((List) entry.getValue()).stream().sorted(Comparator.comparing(CallDirectionEntity::getFaultCount).reversed()).collect(Collectors.toList());
                    else result = (List<CallDirectionEntity>) ((List) entry.getValue()).stream().sorted(Comparator.comparing(CallDirectionEntity::getFaultCount)).collect(Collectors.toList());
                    break;
                case 16:
                    if (orderKey.equalsIgnoreCase("desc")) result = (List<CallDirectionEntity>) ((List) entry.getValue()).stream().sorted(Comparator.comparing(CallDirectionEntity::getFaultRatio).reversed()).collect(Collectors.toList());
                    else result = (List<CallDirectionEntity>) ((List) entry.getValue()).stream().sorted(Comparator.comparing(CallDirectionEntity::getFaultRatio)).collect(Collectors.toList());
                    break;
                case 17:
                    if (orderKey.equalsIgnoreCase("desc")) result = (List<CallDirectionEntity>) ((List) entry.getValue()).stream().sorted(Comparator.comparing(CallDirectionEntity::getTotalDuration).reversed()).collect(Collectors.toList());
                    else result = (List<CallDirectionEntity>) ((List) entry.getValue()).stream().sorted(Comparator.comparing(CallDirectionEntity::getTotalDuration)).collect(Collectors.toList());
                    break;
                case 18:
                    if (orderKey.equalsIgnoreCase("desc")) result = (List<CallDirectionEntity>) ((List) entry.getValue()).stream().sorted(Comparator.comparing(CallDirectionEntity::getTotalAvgDuration).reversed()).collect(Collectors.toList());
                    else result = (List<CallDirectionEntity>) ((List) entry.getValue()).stream().sorted(Comparator.comparing(CallDirectionEntity::getTotalAvgDuration)).collect(Collectors.toList());
                    break;
                case 19:
                    if (orderKey.equalsIgnoreCase("desc")) result = (List<CallDirectionEntity>) ((List) entry.getValue()).stream().sorted(Comparator.comparing(CallDirectionEntity::getUniquePersonnelCount ).reversed()).collect(Collectors.toList());
                    else result = (List<CallDirectionEntity>) ((List) entry.getValue()).stream().sorted(Comparator.comparing(CallDirectionEntity::getUniquePersonnelCount)).collect(Collectors.toList());
                    break;
                case 20:
                    if(orderKey.equalsIgnoreCase("desc")) result = (List<CallDirectionEntity>) ((List) entry.getValue()).stream().sorted(Comparator.comparing(CallDirectionEntity::getAvgDurationPerPersonnel).reversed()).collect(Collectors.toList());
                    else result = (List<CallDirectionEntity>) ((List) entry.getValue()).stream().sorted(Comparator.comparing(CallDirectionEntity::getAvgDurationPerPersonnel)).collect(Collectors.toList());
                    break;
                case 21:
                    if(orderKey.equalsIgnoreCase("desc")) result = (List<CallDirectionEntity>) ((List) entry.getValue()).stream().sorted(Comparator.comparing(CallDirectionEntity::getCost).reversed()).collect(Collectors.toList());
                    else result = (List<CallDirectionEntity>) ((List) entry.getValue()).stream().sorted(Comparator.comparing(CallDirectionEntity::getCost)).collect(Collectors.toList());
                    break;
                case 22:
                    if(orderKey.equalsIgnoreCase("desc")) result = (List<CallDirectionEntity>) ((List) entry.getValue()).stream().sorted(Comparator.comparing(CallDirectionEntity::getAverageCost).reversed()).collect(Collectors.toList());
                    else result = (List<CallDirectionEntity>) ((List) entry.getValue()).stream().sorted(Comparator.comparing(CallDirectionEntity::getAverageCost)).collect(Collectors.toList());
                    break;
            }
        }
        // move the "DIGER" entry to the end of the list
        for(int i = 0; i < result.size(); i++){
            // Name comparison is case-sensitive and needs a non-null entity name on every row.
            if (result.get(i).getEntityName().equals("DIGER") ) {
                result.add(result.get(i));
                result.remove(i);
            }

        }
        // Rows reach the detail loop in this order, which also sets the order of the detail cells
        // shown under each company.
        return result;
    }

    /**
     * Removes, in place through the iterator, every company whose first-row figure falls outside
     * an inclusive [min, max] range. Filter ids match grid column indexes, and several filters
     * combine as AND. Ratio ids 4, 7, 9, 12, 14 and 16 compare percentages: with min 50 and max
     * 80, ratio 0.75 (75) stays and 0.9 (90) is removed. Unknown ids are ignored, and a null
     * filter list returns the input unchanged.
     */
    private List<Map.Entry<Object, List<CallDirectionEntity>>> applyValueFilters(CallListReportRequest request, List<Map.Entry<Object, List<CallDirectionEntity>>> listOfEntries) {
        if(request.getValueFilters() != null) {
            Iterator<Map.Entry<Object, List<CallDirectionEntity>>> it;
            Map.Entry<Object, List<CallDirectionEntity>> tmp;
            for (int i = 0; i < request.getValueFilters().size(); i++){
                if (request.getValueFilters().get(i).getId() == 1){
                    it = listOfEntries.iterator();
                    while(it.hasNext()) {
                        tmp = it.next();
                        // Id 1 parses its bounds as Long; every other id parses as Integer. A
                        // non-numeric or out-of-range string throws NumberFormatException, and
                        // bounds are re-parsed for each company.
                        if(tmp.getValue().get(0).getTotalCallCount() > Long.parseLong(request.getValueFilters().get(i).getMax()) || tmp.getValue().get(0).getTotalCallCount() < Long.parseLong(request.getValueFilters().get(i).getMin())){
                            it.remove();
                        }
                    }
                }else if (request.getValueFilters().get(i).getId() == 2){
                    it = listOfEntries.iterator();
                    while(it.hasNext()) {
                        tmp = it.next();
                        if(tmp.getValue().get(0).getTotalLegCount() > Integer.parseInt(request.getValueFilters().get(i).getMax()) || tmp.getValue().get(0).getTotalLegCount() < Integer.parseInt(request.getValueFilters().get(i).getMin())){
                            it.remove();
                        }
                    }
                }else if (request.getValueFilters().get(i).getId() == 3){
                    it = listOfEntries.iterator();
                    while(it.hasNext()) {
                        tmp = it.next();
                        if(tmp.getValue().get(0).getTotalAnsweredCall() > Integer.parseInt(request.getValueFilters().get(i).getMax()) || tmp.getValue().get(0).getTotalAnsweredCall() < Integer.parseInt(request.getValueFilters().get(i).getMin())){
                            it.remove();
                        }
                    }
                }else if (request.getValueFilters().get(i).getId() == 4){
                    it = listOfEntries.iterator();
                    while(it.hasNext()) {
                        tmp = it.next();
                        if(tmp.getValue().get(0).getSumAnsweredRatio() * 100 > Integer.parseInt(request.getValueFilters().get(i).getMax()) || tmp.getValue().get(0).getSumAnsweredRatio() * 100 < Integer.parseInt(request.getValueFilters().get(i).getMin())){
                            it.remove();
                        }
                    }
                }else if (request.getValueFilters().get(i).getId() == 5){
                    it = listOfEntries.iterator();
                    while(it.hasNext()) {
                        tmp = it.next();
                        if(tmp.getValue().get(0).getSumAnswer10CallSum() > Integer.parseInt(request.getValueFilters().get(i).getMax()) || tmp.getValue().get(0).getSumAnswer10CallSum() < Integer.parseInt(request.getValueFilters().get(i).getMin())){
                            it.remove();
                        }
                    }
                }else if (request.getValueFilters().get(i).getId() == 6){
                    it = listOfEntries.iterator();
                    while(it.hasNext()) {
                        tmp = it.next();
                        if(tmp.getValue().get(0).getTotalUnansweredCall() > Integer.parseInt(request.getValueFilters().get(i).getMax()) || tmp.getValue().get(0).getTotalUnansweredCall() < Integer.parseInt(request.getValueFilters().get(i).getMin())){
                            it.remove();
                        }
                    }
                }else if (request.getValueFilters().get(i).getId() == 7){
                    it = listOfEntries.iterator();
                    while(it.hasNext()) {
                        tmp = it.next();
                        if(tmp.getValue().get(0).getSumMissedCallRatio() * 100 > Integer.parseInt(request.getValueFilters().get(i).getMax()) || tmp.getValue().get(0).getSumMissedCallRatio() * 100 < Integer.parseInt(request.getValueFilters().get(i).getMin())){
                            it.remove();
                        }
                    }
                }else if (request.getValueFilters().get(i).getId() == 8){
                    it = listOfEntries.iterator();
                    while(it.hasNext()) {
                        tmp = it.next();
                        if(tmp.getValue().get(0).getTotalUserUnansweredCall() > Integer.parseInt(request.getValueFilters().get(i).getMax()) || tmp.getValue().get(0).getTotalUserUnansweredCall() < Integer.parseInt(request.getValueFilters().get(i).getMin())){
                            it.remove();
                        }
                    }
                }else if (request.getValueFilters().get(i).getId() == 9){
                    it = listOfEntries.iterator();
                    while(it.hasNext()) {
                        tmp = it.next();
                        if(tmp.getValue().get(0).getSumUserMissedCallRatio() * 100 > Integer.parseInt(request.getValueFilters().get(i).getMax()) || tmp.getValue().get(0).getSumUserMissedCallRatio() * 100 < Integer.parseInt(request.getValueFilters().get(i).getMin())){
                            it.remove();
                        }
                    }
                }else if (request.getValueFilters().get(i).getId() == 10){
                    it = listOfEntries.iterator();
                    while(it.hasNext()) {
                        tmp = it.next();
                        if(tmp.getValue().get(0).getTotalAvgUnansweredDuration() > Integer.parseInt(request.getValueFilters().get(i).getMax()) || tmp.getValue().get(0).getTotalAvgUnansweredDuration() < Integer.parseInt(request.getValueFilters().get(i).getMin())){
                            it.remove();
                        }
                    }
                }else if (request.getValueFilters().get(i).getId() == 11){
                    it = listOfEntries.iterator();
                    while(it.hasNext()) {
                        tmp = it.next();
                        if(tmp.getValue().get(0).getTotalShortDurationCount() > Integer.parseInt(request.getValueFilters().get(i).getMax()) || tmp.getValue().get(0).getTotalShortDurationCount() < Integer.parseInt(request.getValueFilters().get(i).getMin())){
                            it.remove();
                        }
                    }
                }else if (request.getValueFilters().get(i).getId() == 12){
                    it = listOfEntries.iterator();
                    while(it.hasNext()) {
                        tmp = it.next();
                        if(tmp.getValue().get(0).getSumShortDurationRatio() * 100 > Integer.parseInt(request.getValueFilters().get(i).getMax()) || tmp.getValue().get(0).getSumShortDurationRatio() * 100 < Integer.parseInt(request.getValueFilters().get(i).getMin())){
                            it.remove();
                        }
                    }
                }else if (request.getValueFilters().get(i).getId() == 13){
                    it = listOfEntries.iterator();
                    while(it.hasNext()) {
                        tmp = it.next();
                        if(tmp.getValue().get(0).getTotalBusyCount() > Integer.parseInt(request.getValueFilters().get(i).getMax()) || tmp.getValue().get(0).getTotalBusyCount() < Integer.parseInt(request.getValueFilters().get(i).getMin())){
                            it.remove();
                        }
                    }
                }else if (request.getValueFilters().get(i).getId() == 14){
                    it = listOfEntries.iterator();
                    while(it.hasNext()) {
                        tmp = it.next();
                        if(tmp.getValue().get(0).getSumBusyRatio() * 100 > Integer.parseInt(request.getValueFilters().get(i).getMax()) || tmp.getValue().get(0).getSumBusyRatio() * 100 < Integer.parseInt(request.getValueFilters().get(i).getMin())){
                            it.remove();
                        }
                    }
                }else if (request.getValueFilters().get(i).getId() == 15){
                    it = listOfEntries.iterator();
                    while(it.hasNext()) {
                        tmp = it.next();
                        if(tmp.getValue().get(0).getTotalFaultCount() > Integer.parseInt(request.getValueFilters().get(i).getMax()) || tmp.getValue().get(0).getTotalFaultCount() < Integer.parseInt(request.getValueFilters().get(i).getMin())){
                            it.remove();
                        }
                    }
                }else if (request.getValueFilters().get(i).getId() == 16){
                    it = listOfEntries.iterator();
                    while(it.hasNext()) {
                        tmp = it.next();
                        if(tmp.getValue().get(0).getSumFaultRatio() * 100 > Integer.parseInt(request.getValueFilters().get(i).getMax()) || tmp.getValue().get(0).getSumFaultRatio() * 100 < Integer.parseInt(request.getValueFilters().get(i).getMin())){
                            it.remove();
                        }
                    }
                }else if (request.getValueFilters().get(i).getId() == 17){
                    it = listOfEntries.iterator();
                    while(it.hasNext()) {
                        tmp = it.next();
                        if(tmp.getValue().get(0).getTotalDuration() > Integer.parseInt(request.getValueFilters().get(i).getMax()) || tmp.getValue().get(0).getTotalDuration() < Integer.parseInt(request.getValueFilters().get(i).getMin())){
                            it.remove();
                        }
                    }
                }else if (request.getValueFilters().get(i).getId() == 18){
                    it = listOfEntries.iterator();
                    while(it.hasNext()) {
                        tmp = it.next();
                        if(tmp.getValue().get(0).getTotalAvgDuration() > Integer.parseInt(request.getValueFilters().get(i).getMax()) || tmp.getValue().get(0).getTotalAvgDuration() < Integer.parseInt(request.getValueFilters().get(i).getMin())){
                            it.remove();
                        }
                    }
                }else if (request.getValueFilters().get(i).getId() == 19){
                    it = listOfEntries.iterator();
                    while(it.hasNext()) {
                        tmp = it.next();
                        if(tmp.getValue().get(0).getUniquePersonnelCountByCompany() > Integer.parseInt(request.getValueFilters().get(i).getMax()) || tmp.getValue().get(0).getUniquePersonnelCountByCompany() < Integer.parseInt(request.getValueFilters().get(i).getMin())){
                            it.remove();
                        }
                    }
                }else if (request.getValueFilters().get(i).getId() == 20){
                    it = listOfEntries.iterator();
                    while(it.hasNext()) {
                        tmp = it.next();
                        // Id 20 recomputes per-personnel duration with long division, 0 when there
                        // are no personnel, so 3600 seconds over 7 people gives 514. The
                        // comparator computes the same column with double division.
                        long avgDurationPerPersonnel = tmp.getValue().get(0).getUniquePersonnelCountByCompany() != 0 ? tmp.getValue().get(0).getTotalDuration() / tmp.getValue().get(0).getUniquePersonnelCountByCompany() : 0;
                        if(avgDurationPerPersonnel > Integer.parseInt(request.getValueFilters().get(i).getMax()) || avgDurationPerPersonnel < Integer.parseInt(request.getValueFilters().get(i).getMin())){
                            it.remove();
                        }
                    }
                }else if (request.getValueFilters().get(i).getId() == 21){
                    it = listOfEntries.iterator();
                    while(it.hasNext()) {
                        tmp = it.next();
                        // Cost bounds are whole numbers compared against double totals, so max 100
                        // keeps a company at 100.0 and removes one at 100.5.
                        if(tmp.getValue().get(0).getTotalCost() > Integer.parseInt(request.getValueFilters().get(i).getMax()) || tmp.getValue().get(0).getTotalCost() < Integer.parseInt(request.getValueFilters().get(i).getMin())){
                            it.remove();
                        }
                    }
                }else if (request.getValueFilters().get(i).getId() == 22){
                    it = listOfEntries.iterator();
                    while(it.hasNext()) {
                        tmp = it.next();
                        if(tmp.getValue().get(0).getTotalAvgCost() > Integer.parseInt(request.getValueFilters().get(i).getMax()) || tmp.getValue().get(0).getTotalAvgCost() < Integer.parseInt(request.getValueFilters().get(i).getMin())){
                            it.remove();
                        }
                    }
                }
            }
        }
        // The same list object passed in, now shortened, is returned.
        return listOfEntries;
    }

    /**
     * Maps grid column indexes to export cell format codes, with one layout for percentage mode 1
     * and another for all other cases. Duration columns follow the duration type: 2 gives FLOAT, 3
     * gives a seconds-to-HH:MM:SS format, and any other value or null gives INTEGER. Columns
     * without an entry get no explicit format.
     */
    @Override
    public Map<Integer, Integer> getExcelColumnFormat(CallListReportRequest request) {
        HashMap<Integer, Integer> excelFormat = new HashMap<>();
        // In percentage mode 1 the count columns 1 to 3, 6, 8, 11, 13, 15 and the duration column
        // 17 get no entry. In that mode their detail cells are built as "n (p%)" text. Personnel
        // column 19 stays INTEGER and cost columns 21 and 22 stay FLOAT.
        if (Objects.nonNull(request.getShowPercentages()) && request.getShowPercentages() == 1){
            excelFormat.put(4, ExportCellFormatEnums.PERCENTAGE.getValue());
            excelFormat.put(7, ExportCellFormatEnums.PERCENTAGE.getValue());
            excelFormat.put(9, ExportCellFormatEnums.PERCENTAGE.getValue());
            excelFormat.put(12, ExportCellFormatEnums.PERCENTAGE.getValue());
            excelFormat.put(14, ExportCellFormatEnums.PERCENTAGE.getValue());
            excelFormat.put(16, ExportCellFormatEnums.PERCENTAGE.getValue());
            excelFormat.put(19, ExportCellFormatEnums.INTEGER.getValue());
            excelFormat.put(21, ExportCellFormatEnums.FLOAT.getValue());
            excelFormat.put(22, ExportCellFormatEnums.FLOAT.getValue());

            // Duration columns 5, 10, 18 and 20 take the duration-type format below; a null type
            // falls to INTEGER like any unlisted type.
            if (Objects.nonNull(request.getDurationType())) {
                if (request.getDurationType().equals(2)) {
                    excelFormat.put(5, ExportCellFormatEnums.FLOAT.getValue());
                    excelFormat.put(10, ExportCellFormatEnums.FLOAT.getValue());
                    excelFormat.put(18, ExportCellFormatEnums.FLOAT.getValue());
                    excelFormat.put(20, ExportCellFormatEnums.FLOAT.getValue());

                } else if (request.getDurationType().equals(3)) {
                    excelFormat.put(5, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
                    excelFormat.put(10, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
                    excelFormat.put(18, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
                    excelFormat.put(20, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
                } else {
                    excelFormat.put(5, ExportCellFormatEnums.INTEGER.getValue());
                    excelFormat.put(10, ExportCellFormatEnums.INTEGER.getValue());
                    excelFormat.put(18, ExportCellFormatEnums.INTEGER.getValue());
                    excelFormat.put(20, ExportCellFormatEnums.INTEGER.getValue());
                }
            }else{
                excelFormat.put(5, ExportCellFormatEnums.INTEGER.getValue());
                excelFormat.put(10, ExportCellFormatEnums.INTEGER.getValue());
                excelFormat.put(18, ExportCellFormatEnums.INTEGER.getValue());
                excelFormat.put(20, ExportCellFormatEnums.INTEGER.getValue());
            }
        }else{
            // Plain mode: every count column is INTEGER and every ratio column PERCENTAGE.
            // Duration column 17 joins the duration-type group here.
            excelFormat.put(1, ExportCellFormatEnums.INTEGER.getValue());
            excelFormat.put(2, ExportCellFormatEnums.INTEGER.getValue());
            excelFormat.put(3, ExportCellFormatEnums.INTEGER.getValue());
            excelFormat.put(4, ExportCellFormatEnums.PERCENTAGE.getValue());
            excelFormat.put(6, ExportCellFormatEnums.INTEGER.getValue());
            excelFormat.put(7, ExportCellFormatEnums.PERCENTAGE.getValue());
            excelFormat.put(8, ExportCellFormatEnums.INTEGER.getValue());
            excelFormat.put(9, ExportCellFormatEnums.PERCENTAGE.getValue());
            excelFormat.put(11, ExportCellFormatEnums.INTEGER.getValue());
            excelFormat.put(12, ExportCellFormatEnums.PERCENTAGE.getValue());
            excelFormat.put(13, ExportCellFormatEnums.INTEGER.getValue());
            excelFormat.put(14, ExportCellFormatEnums.PERCENTAGE.getValue());
            excelFormat.put(15, ExportCellFormatEnums.INTEGER.getValue());
            excelFormat.put(16, ExportCellFormatEnums.PERCENTAGE.getValue());
            excelFormat.put(19, ExportCellFormatEnums.INTEGER.getValue());
            excelFormat.put(21, ExportCellFormatEnums.FLOAT.getValue());
            excelFormat.put(22, ExportCellFormatEnums.FLOAT.getValue());

            // Same duration-type choice as percentage mode, applied to columns 5, 10, 17, 18 and
            // 20.
            if (Objects.nonNull(request.getDurationType())) {
                if (request.getDurationType().equals(2)) {
                    excelFormat.put(5, ExportCellFormatEnums.FLOAT.getValue());
                    excelFormat.put(10, ExportCellFormatEnums.FLOAT.getValue());
                    excelFormat.put(17, ExportCellFormatEnums.FLOAT.getValue());
                    excelFormat.put(18, ExportCellFormatEnums.FLOAT.getValue());
                    excelFormat.put(20, ExportCellFormatEnums.FLOAT.getValue());

                } else if (request.getDurationType().equals(3)) {
                    excelFormat.put(5, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
                    excelFormat.put(10, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
                    excelFormat.put(17, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
                    excelFormat.put(18, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
                    excelFormat.put(20, ExportCellFormatEnums.DURATION_SEC_TO_HH_MM_SS.getValue());
                } else {
                    excelFormat.put(5, ExportCellFormatEnums.INTEGER.getValue());
                    excelFormat.put(10, ExportCellFormatEnums.INTEGER.getValue());
                    excelFormat.put(17, ExportCellFormatEnums.INTEGER.getValue());
                    excelFormat.put(18, ExportCellFormatEnums.INTEGER.getValue());
                    excelFormat.put(20, ExportCellFormatEnums.INTEGER.getValue());
                }
            }else{
                excelFormat.put(5, ExportCellFormatEnums.INTEGER.getValue());
                excelFormat.put(10, ExportCellFormatEnums.INTEGER.getValue());
                excelFormat.put(17, ExportCellFormatEnums.INTEGER.getValue());
                excelFormat.put(18, ExportCellFormatEnums.INTEGER.getValue());
                excelFormat.put(20, ExportCellFormatEnums.INTEGER.getValue());
            }
        }
        // A new HashMap on each call, so callers may change it without affecting later requests.
        return excelFormat;
    }
}
