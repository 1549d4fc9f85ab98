/*
 * Spring service of report helpers: it fills localized header, total and "Other" rows, builds
 * duration chart labels, switches call queries to archive views, converts between maps and query
 * strings, turns chart series into percentages, trims zero edges of bar charts and assembles
 * drill-down filter maps. Its largest path turns user formulas into SQL. A custom column or value
 * filter is checked by isValidColumnFormulaInput or isValidRangeInput. Its first min/max call is
 * rewritten by transformMinMaxToSql, bracketed keys become SQL through
 * replaceColumnValueWithSQLColumn, and resolveDataType picks its type. getReportMetaDataEntity
 * applies organizationVisibilityOverride before favoriteReportVisibilityOverride, and only
 * instance methods use the injected services.
 */
package com.evberex.communicationsuite.utilities;

import com.evberex.communicationsuite.enums.DateTypeEnums;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.entities.reports.Attribute;
import com.evberex.communicationsuite.models.entities.reports.PageOptions;
import com.evberex.communicationsuite.models.entities.reports.ReportColumnPropertyEntity;
import com.evberex.communicationsuite.models.entities.reports.ReportMetaDataEntity;
import com.evberex.communicationsuite.models.entities.reports.ReportOptionEntity;
import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.reports.CustomColumnDefinition;
import com.evberex.communicationsuite.models.reports.CustomColumnMeta;
import com.evberex.communicationsuite.models.reports.DateRange;
import com.evberex.communicationsuite.models.reports.ValueFilters;
import com.evberex.communicationsuite.models.reports.charts.cost.DurationCost;
import com.evberex.communicationsuite.models.reports.requests.BaseReportRequest;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.settings.OrganizationGsm;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.settings.IPropertiesRepository;
import com.evberex.communicationsuite.services.interfaces.reports.IReportMetaDataService;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.reports.BillDiscountAuditUtility;
import com.evberex.communicationsuite.utilities.reports.BillReportsUtility;

import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.tuple.Triple;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StringUtils;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * The type Report utility.
 */
@Service
public class ReportUtility {

    /**
     * Set once by the constructor. reportOptionsService feeds the column visibility overrides,
     * reportMetaDataService the default metadata, numberUtility the rounded chart value and
     * propertiesRepository the ArchiveDate setting; static methods never touch these fields.
     */
    private IReportOptionsService reportOptionsService;
    private IReportMetaDataService reportMetaDataService;
    private NumberUtility numberUtility;
    private IPropertiesRepository propertiesRepository;
    /**
     * Data type tags shared by resolveDataType and the peek steps of the custom column builders; a
     * definition tagged BYTE_COLUMN has every number in its final formula rescaled by
     * replaceAndModifyBytes.
     */
    public static final String DOUBLE_COLUMN = "double";
    public static final String DURATION_COLUMN = "duration";
    public static final String BYTE_COLUMN = "byte";
    public static final String INTEGER_COLUMN = "integer";


    /**
     * Sum array list elements int.
     *
     * @param list the list
     * @return the int
     */
    public static int sumArrayListElements(List<Object> list) {
        // Starts at 0, so an empty list sums to 0. Each element is cast to Integer, so any other
        // type throws ClassCastException and a null element throws NullPointerException on
        // unboxing; the int total wraps around on overflow.
        int sum = 0;
        for (Object i : list) {
            sum += (Integer) i;
        }
        return sum;
    }

    /**
     * Fill total table list.
     *
     * @param user      the user
     * @param count     the count
     * @param callCount the call count
     * @param duration  the duration
     * @param cost      the cost
     * @return the list
     */
    public List<Object> fillTotalTable(User user, Long count, Long callCount, String duration, String cost) {
        // Loads the "messages" bundle for the user's locale string, and a missing "Total" key
        // throws MissingResourceException. Cells are positional, so the add order here (label,
        // count, callCount, duration, cost) is the column order of the row.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        List<Object> tableTotal = new ArrayList<>();
        tableTotal.add(bundle.getString("Total"));
        tableTotal.add(count);
        tableTotal.add(callCount);
        tableTotal.add(duration);
        tableTotal.add(cost);

        return tableTotal;
    }

    /**
     * Fill total table list.
     *
     * @param user      the user
     * @param count     the count
     * @param callCount the call count
     * @param duration  the duration
     * @return the list
     */
    public List<Object> fillTotalTable(User user, Long count, Long callCount, String duration) {
        // Same row as the five-cell overload but without the cost cell.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        List<Object> tableTotal = new ArrayList<>();
        tableTotal.add(bundle.getString("Total"));
        tableTotal.add(count);
        tableTotal.add(callCount);
        tableTotal.add(duration);
        return tableTotal;
    }


    /**
     * Fill total table list.
     *
     * @param user     the user
     * @param count    the count
     * @param duration the duration
     * @param cost     the cost
     * @return the list
     */
    public List<Object> fillTotalTable(User user, Long count, String duration, String cost) {
        // Row of label, count, duration and cost, with no call count cell.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        List<Object> tableTotal = new ArrayList<>();
        tableTotal.add(bundle.getString("Total"));
        tableTotal.add(count);
        tableTotal.add(duration);
        tableTotal.add(cost);
        return tableTotal;
    }

    /**
     * Fill total table list.
     *
     * @param user     the user
     * @param count    the count
     * @param duration the duration
     * @return the list
     */
    public List<Object> fillTotalTable(User user, Long count, String duration) {
        // Shortest total row: label, count and duration only.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        List<Object> tableTotal = new ArrayList<>();
        tableTotal.add(bundle.getString("Total"));
        tableTotal.add(count);
        tableTotal.add(duration);
        return tableTotal;
    }

    /**
     * Fill headers table list.
     *
     * @param user    the user
     * @param report  the report
     * @param request the request
     * @return the list
     */
    public List<String> fillHeadersTable(User user, String report, CallListReportNuxtRequest request) {
        // The report argument is both the bundle key of the first header and, when it equals
        // "Call_Duration", the switch that drops the call count header.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        List<String> tableHeaders = new ArrayList<>();
        tableHeaders.add(bundle.getString(report));
        // The call count header is skipped when unitType is 1 or the report is "Call_Duration";
        // the leg count header is always added after it.
        if ((request.getUnitType() != 1) && (!"Call_Duration".equals(report)))
            tableHeaders.add(bundle.getString("Call_count_h_short"));
        tableHeaders.add(bundle.getString("Leg_count_h_short"));

        // A null durationType is treated like 1 and picks the seconds header, 2 picks the minutes
        // header, and any other value gets the plain "Duration" header.
        if ((Objects.nonNull(request.getDurationType()) && request.getDurationType() == 1) || (Objects.isNull(request.getDurationType())))
            tableHeaders.add(bundle.getString("Duration_sec"));
        else if (Objects.nonNull(request.getDurationType()) && request.getDurationType() == 2) {
            tableHeaders.add(bundle.getString("Duration_min"));
        } else
            tableHeaders.add(bundle.getString("Duration"));

        // The cost header appears only when direction equals 1, so rows built for other directions
        // must leave out the cost cell as well.
        if ((request.getDirection() == 1))
            tableHeaders.add(bundle.getString("Cost"));

        return tableHeaders;
    }


    /**
     * Fill headers table list.
     *
     * @param user    the user
     * @param report  the report
     * @param request the request
     * @return the list
     */
    public List<String> fillHeadersTable(User user, String report, CallListReportRequest request) {
        // Same header rules as the CallListReportNuxtRequest overload; the two differ only in
        // request type and any change must be made in both.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        List<String> tableHeaders = new ArrayList<>();
        tableHeaders.add(bundle.getString(report));
        if ((request.getUnitType() != 1) && (!"Call_Duration".equals(report)))
            tableHeaders.add(bundle.getString("Call_count_h_short"));
        tableHeaders.add(bundle.getString("Leg_count_h_short"));

        if ((Objects.nonNull(request.getDurationType()) && request.getDurationType() == 1) || (Objects.isNull(request.getDurationType())))
            tableHeaders.add(bundle.getString("Duration_sec"));
        else if (Objects.nonNull(request.getDurationType()) && request.getDurationType() == 2) {
            tableHeaders.add(bundle.getString("Duration_min"));
        } else
            tableHeaders.add(bundle.getString("Duration"));


        if ((request.getDirection() == 1))
            tableHeaders.add(bundle.getString("Cost"));

        return tableHeaders;
    }


    /**
     * Fill other table list.
     *
     * @param user          the user
     * @param otherCount    the other count
     * @param otherCallCount the other call count
     * @param otherDuration  the other duration
     * @param otherCost      the other cost
     * @return the list
     */
    public List<Object> fillOtherTable(User user, Long otherCount, Long otherCallCount, String otherDuration, String otherCost) {
        // Loads the bundle as fillTotalTable does; the cells follow the order label,
        // otherCallCount, otherCount, duration, cost.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        List<Object> tableOther = new ArrayList<>();
        tableOther.add(bundle.getString("Other"));
        tableOther.add(otherCallCount);
        tableOther.add(otherCount);
        tableOther.add(otherDuration);
        tableOther.add(otherCost);
        return tableOther;
    }

    /**
     * Fill other table list.
     *
     * @param user          the user
     * @param otherCount    the other count
     * @param otherCallCount the other call count
     * @param otherDuration  the other duration
     * @return the list
     */
    public List<Object> fillOtherTable(User user, Long otherCount, Long otherCallCount, String otherDuration) {
        // Label, otherCallCount, otherCount and duration, with no cost cell.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        List<Object> tableOther = new ArrayList<>();
        tableOther.add(bundle.getString("Other"));
        tableOther.add(otherCallCount);
        tableOther.add(otherCount);
        tableOther.add(otherDuration);

        return tableOther;
    }

    /**
     * Fill other table list.
     *
     * @param user          the user
     * @param otherCount    the other count
     * @param otherDuration the other duration
     * @param otherCost     the other cost
     * @return the list
     */
    public List<Object> fillOtherTable(User user, Long otherCount, String otherDuration, String otherCost) {
        // Label, otherCount, duration and cost, with no call count cell.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        List<Object> tableOther = new ArrayList<>();
        tableOther.add(bundle.getString("Other"));
        tableOther.add(otherCount);
        tableOther.add(otherDuration);
        tableOther.add(otherCost);
        return tableOther;
    }

    /**
     * Fill other table list.
     *
     * @param user          the user
     * @param otherCount    the other count
     * @param otherDuration the other duration
     * @return the list
     */
    public List<Object> fillOtherTable(User user, Long otherCount, String otherDuration) {
        // Label, otherCount and duration only.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        List<Object> tableOther = new ArrayList<>();
        tableOther.add(bundle.getString("Other"));
        tableOther.add(otherCount);
        tableOther.add(otherDuration);
        return tableOther;
    }


    /**
     * Create other cost list for chart list.
     *
     * @param user       the user
     * @param otherCost  the other cost
     * @param totalCost  the total cost
     * @return the list
     */
    public List<Object> createOtherCostListForChartList(User user, Double otherCost, Double totalCost) {
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        List<Object> chartArray = new ArrayList<>();
        // The label reads "Other - N%", where N is otherCost * 100 / totalCost rounded with
        // Math.round; for otherCost 25.0 and totalCost 200.0 that is 12.5, rounded to 13, giving
        // "Other - 13%".
        chartArray.add(bundle.getString("Other").concat(" - ").concat(String.valueOf(Math.round((Double.valueOf(otherCost * 100) / Double.parseDouble(totalCost.toString())))).concat("%")));

        // The value cell goes through numberUtility.roundNumber and back to Double, so the chart
        // value and the percent label are rounded separately.
        chartArray.add(Double.valueOf(numberUtility.roundNumber(otherCost)));

        return chartArray;
    }

    /**
     * Create other cost list for chart list.
     *
     * @param user       the user
     * @param otherCost  the other cost
     * @param totalCost  the total cost
     * @return the list
     */
    public List<Object> createOtherCostListForChartList(User user, Long otherCost, Long totalCost) {
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        List<Object> chartArray = new ArrayList<>();
        // otherCost * 100 is computed in long arithmetic before dividing by the total as a double;
        // for 3 out of 40 that is 300 / 40.0 = 7.5, rounded to 8, giving "Other - 8%". The value
        // cell keeps the raw Long.
        chartArray.add(bundle.getString("Other").concat(" - ").concat(String.valueOf(Math.round(Double.valueOf(otherCost * 100) / Double.parseDouble(totalCost.toString()))).concat("%")));
        chartArray.add(otherCost);

        return chartArray;
    }


    /**
     * Remove company name string.
     *
     * @param name the name
     * @return the string
     */
    public String removeCompanyName(String name) {
        // A null name is returned as null.
        String rs = name;
        if (name != null) {
            // The limit of 2 splits only at the first ", ", so "A, B, C" yields "B, C"; a name
            // without the separator comes back whole.
            String rtn[] = name.split(", ", 2);
            rs = rtn[rtn.length - 1];
        }
        return rs;
    }

    /**
     * Builds the x-axis labels for the duration chart from the minute buckets in list, bounded by
     * the request's optional minimum and maximum. Durations are compared in seconds and labels are
     * written in minutes, so each minute value is multiplied by 60 on the way in and divided by 60
     * on the way out.
     */
    public List<String> prepareLabelArray(CallListReportNuxtRequest request, List<DurationCost> list, ResourceBundle bundle) {
        ArrayList<String> labels = new ArrayList<>();
        Integer partitionLength = 0;
        Integer minDuration = Integer.MAX_VALUE;
        Integer maxDuration = 0;
        boolean missedFlag = false;
        boolean hasPlusFlag = false;
        // One pass finds the smallest and largest bucket in seconds and flags whether any bucket
        // has an answer code other than 10. An empty list leaves minDuration at Integer.MAX_VALUE
        // and maxDuration at 0.
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getAnswerCode() != 10) {
                missedFlag = true;
            }
            if (list.get(i).getMinute() * 60 > maxDuration) {
                maxDuration = list.get(i).getMinute() * 60;
            }
            if (list.get(i).getMinute() * 60 < minDuration) {
                minDuration = list.get(i).getMinute() * 60;
            }
        }

        // Request bounds replace the scanned ones and are parsed as whole numbers on the same
        // seconds scale; a non-numeric bound throws NumberFormatException.
        if (request.getCallDurationMin() != null) {
            minDuration = Integer.parseInt(request.getCallDurationMin());
        }

        if (request.getCallDurationMax() != null) {
            maxDuration = Integer.parseInt(request.getCallDurationMax());
        }

        // Five partitions are used when the call status filter contains 10, or when a minimum is
        // given and no bucket has another answer code. Otherwise a "Missed" label comes first and
        // only four partitions follow, so at most five labels come back either way.
        if ((request.getCallStatus() != null && request.getCallStatus().contains(10)) || (request.getCallDurationMin() != null && !missedFlag)) {
            partitionLength = 5;
        } else {
            labels.add(bundle.getString("Missed"));
            partitionLength = 4;
        }


        // Partitions are 1 minute wide when the range fits into partitionLength minutes, otherwise 3 minutes
        Integer partitionSize;
        // Trace: buckets of 0, 2 and 7 minutes, no bounds, no status filter. "Missed" is added and
        // partitionLength is 4; the range 420 - 0 exceeds 4 * 60 = 240 seconds, so partitionSize
        // is 3.
        if (maxDuration - minDuration <= partitionLength * 60) {
            partitionSize = 1;
        } else {
            partitionSize = 3;
        }

        // The last label becomes open-ended ("n+") when the range exceeds all partitions
        if ((maxDuration / 60) > partitionLength * partitionSize + (minDuration / 60)) {
            // Continuing the trace, 420 / 60 = 7 is not above 4 * 3 + 0 = 12, so this flag stays
            // false; a 20-minute bucket would exceed 12 and turn the fourth label into "9+".
            hasPlusFlag = true;
        }

        // Each label starts at minDuration / 60 + i * partitionSize minutes. In the trace the loop
        // adds "0-3", "3-6" and "6-9", then stops at i = 3 because 9 * 60 = 540 exceeds 420,
        // giving Missed, 0-3, 3-6, 6-9.
        for (int i = 0; i < partitionLength; i++) {
            if (((partitionLength) - 1 == i) && hasPlusFlag) {
                labels.add((minDuration / 60 + (i * partitionSize)) + "+");
            } else {
                // The early return stops before a partition that starts past maxDuration, so fewer
                // labels than partitionLength can come back. With an empty list and no bounds the
                // first start is already past 0, leaving only "Missed" or no label at all.
                if ((minDuration / 60 + (i * partitionSize)) * 60 > maxDuration) {
                    return labels;
                }
                labels.add((minDuration / 60 + (i * partitionSize)) + "-" + (minDuration / 60 + (i * partitionSize) + partitionSize));
            }
        }

        return labels;

    }

    /**
     * Same label algorithm for CallListReportRequest; any change must be made in both overloads.
     */
    public List<String> prepareLabelArray(CallListReportRequest request, List<DurationCost> list, ResourceBundle bundle) {
        ArrayList<String> labels = new ArrayList<>();
        Integer partitionLength = 0;
        Integer minDuration = Integer.MAX_VALUE;
        Integer maxDuration = 0;
        boolean missedFlag = false;
        boolean hasPlusFlag = false;
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getAnswerCode() != 10) {
                missedFlag = true;
            }
            if (list.get(i).getMinute() * 60 > maxDuration) {
                maxDuration = list.get(i).getMinute() * 60;
            }
            if (list.get(i).getMinute() * 60 < minDuration) {
                minDuration = list.get(i).getMinute() * 60;
            }
        }

        if (request.getCallDurationMin() != null) {
            minDuration = Integer.parseInt(request.getCallDurationMin());
        }

        if (request.getCallDurationMax() != null) {
            maxDuration = Integer.parseInt(request.getCallDurationMax());
        }

        if ((request.getCallStatus() != null && request.getCallStatus().contains(10)) || (request.getCallDurationMin() != null && !missedFlag)) {
            partitionLength = 5;
        } else {
            labels.add(bundle.getString("Missed"));
            partitionLength = 4;
        }


        // Partitions are 1 minute wide when the range fits into partitionLength minutes, otherwise 3 minutes
        Integer partitionSize;
        if (maxDuration - minDuration <= partitionLength * 60) {
            partitionSize = 1;
        } else {
            partitionSize = 3;
        }

        // The last label becomes open-ended ("n+") when the range exceeds all partitions
        if ((maxDuration / 60) > partitionLength * partitionSize + (minDuration / 60)) {
            hasPlusFlag = true;
        }

        for (int i = 0; i < partitionLength; i++) {
            if (((partitionLength) - 1 == i) && hasPlusFlag) {
                labels.add((minDuration / 60 + (i * partitionSize)) + "+");
            } else {
                if ((minDuration / 60 + (i * partitionSize)) * 60 > maxDuration) {
                    return labels;
                }
                labels.add((minDuration / 60 + (i * partitionSize)) + "-" + (minDuration / 60 + (i * partitionSize) + partitionSize));
            }
        }

        return labels;

    }

    /**
     * Joins the values with commas, each wrapped in single quotes.
     *
     * @param namesList the names list
     * @return the string
     */
    public static String separatedCommaValueInListStringWithQuates(List<String> namesList) {
        // Each value is wrapped in single quotes and the results are joined by commas: ["a", "b"]
        // gives "'a','b'", and an empty list gives an empty string.
        return String.join(",", namesList.stream().map(name -> ("'" + name + "'"))
                .collect(Collectors.toList()));
    }

    public static String separatedCommaValueInListStringWithoutQuates(List<String> namesList) {
        // Plain comma join without quotes: ["a", "b"] gives "a,b".
        return String.join(",", new ArrayList<String>(namesList));
    }

    /**
     * Builds a chain of "like" conditions joined with "or", turning '*' and '?' wildcards into SQL ones.
     *
     * @param list        the values
     * @param braceString the compared column expression
     * @return the string
     */
    public static String separatedCommaValueInListLikeString(List<String> list, String braceString) {

        // User wildcards become SQL LIKE wildcards: '*' turns into '%' and '?' into '_'.
        List<String> replacedList = new ArrayList<>();
        list.forEach(row -> {
            replacedList.add(row.replace("*", "%").replace("?", "_"));
        });

        // For ["ab*", "c?d"] and braceString "t.name" the result is "t.name like 'ab%' or t.name
        // like  'c_d'". An empty list leaves "t.name like " with no operand, so at least one value
        // is needed.
        return braceString + " like " + String.join(" or " + braceString + "  like  ", replacedList.stream().map(name -> ("'" + name + "'"))
                .collect(Collectors.toList()));
    }

    /**
     * Separated comma value in list int string.
     *
     * @param list the list
     * @return the string
     */
    public static String separatedCommaValueInListInt(List<Integer> list) {
        // [1, 2, 3] gives "1,2,3"; an empty list gives an empty string.
        return list.stream().map(String::valueOf)
                .collect(Collectors.joining(","));
    }


    /**
     * Checks whether any requested date is on or before the archive date, so archived tables are needed.
     *
     * @param request the request
     * @return boolean
     */
    public boolean includeArchive(CallListReportRequest request) {

        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        // The ArchiveDate property must hold a yyyy-MM-dd value, since " 00:00:00" is appended and
        // the whole text is parsed with this pattern; other shapes throw DateTimeParseException.
        // findByKey returning null would fail here, which is why turnQueryIntoArchive checks the
        // property first.
        LocalDateTime archiveDate = LocalDateTime.parse(propertiesRepository.findByKey("ArchiveDate").getValue().concat(" 00:00:00"), dtf);

        // With dateType 9 and a list of ranges, one range starting at or before archive midnight
        // is enough; every start checked must use the same pattern.
        if (request.getDateType() == 9 && Objects.nonNull(request.getDateRanges())) {
            for (int i = 0; i < request.getDateRanges().size(); i++) {
                LocalDateTime rangeStart = LocalDateTime.parse(request.getDateRanges().get(i).getStartDate(), dtf);
                if (rangeStart.isBefore(archiveDate) || rangeStart.isEqual(archiveDate)) {
                    return true;
                }
            }
        }

        // dateType 8 always needs the archive, though dateStart is still parsed first and must be
        // valid; dateType 9 without ranges compares dateStart instead. Every other date type
        // returns false.
        if (request.getDateType() == 8 || (request.getDateType() == 9 && Objects.isNull(request.getDateRanges()))) {
            LocalDateTime start = LocalDateTime.parse(request.getDateStart(), dtf);

            if (request.getDateType() == 8 || start.isBefore(archiveDate) || start.isEqual(archiveDate)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same archive test for CallListReportNuxtRequest; keep both overloads in step.
     */
    public boolean includeArchive(CallListReportNuxtRequest request) {

        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        LocalDateTime archiveDate = LocalDateTime.parse(propertiesRepository.findByKey("ArchiveDate").getValue().concat(" 00:00:00"), dtf);

        if (request.getDateType() == 9 && Objects.nonNull(request.getDateRanges())) {
            for (int i = 0; i < request.getDateRanges().size(); i++) {
                LocalDateTime rangeStart = LocalDateTime.parse(request.getDateRanges().get(i).getStartDate(), dtf);
                if (rangeStart.isBefore(archiveDate) || rangeStart.isEqual(archiveDate)) {
                    return true;
                }
            }
        }

        if (request.getDateType() == 8 || (request.getDateType() == 9 && Objects.isNull(request.getDateRanges()))) {
            LocalDateTime start = LocalDateTime.parse(request.getDateStart(), dtf);

            if (request.getDateType() == 8 || start.isBefore(archiveDate) || start.isEqual(archiveDate)) {
                return true;
            }
        }
        return false;
    }

    /**
     * StringBuilder input turns plain tables into view tables
     *
     * @param query   the query
     * @param request the request
     * @return string string builder
     */
    public StringBuilder turnQueryIntoArchive(StringBuilder query, CallListReportRequest request) {
        //if there's an archive date bring view tables.
        if (Objects.nonNull(propertiesRepository.findByKey("ArchiveDate")) && includeArchive(request)) {
            // Every occurrence of each table name in the text is replaced and a new builder is
            // returned, leaving the input builder unmodified. When no archive is needed the same
            // builder instance comes back, so callers should use the return value either way.
            return new StringBuilder(query.toString()
                    .replace("Incomingcalls", "Incomingcalls_view")
                    .replace("Outgoingcalls", "Outgoingcalls_view")
                    .replace("Internalcalls", "Internalcalls_view"));
        }
        return query;
    }

    public StringBuilder turnQueryIntoArchive(StringBuilder query, CallListReportNuxtRequest request) {
        //if there's an archive date bring view tables.
        if (Objects.nonNull(propertiesRepository.findByKey("ArchiveDate")) && includeArchive(request)) {
            // Same swap to the _view tables for CallListReportNuxtRequest.
            return new StringBuilder(query.toString()
                    .replace("Incomingcalls", "Incomingcalls_view")
                    .replace("Outgoingcalls", "Outgoingcalls_view")
                    .replace("Internalcalls", "Internalcalls_view"));
        }
        return query;
    }

    /**
     * Extract numeric value from string integer.
     *
     * @param value the value
     * @return the integer
     */
    public Integer extractNumericValueFromString(String value) {
        // Null or empty input gives 0 without parsing.
        if (!StringUtils.hasLength(value)) {
            return 0;
        }
        try {
            // Everything but digits and dots is removed, so "12 min" becomes "12" and parses to
            // 12. A value that keeps a dot, such as "1.5", or that overflows int fails parseInt,
            // and the catch below returns 0.
            String decimalValue = value.replaceAll("[^0-9\\.]", "");
            decimalValue = decimalValue.replace(" ", "");
            return Integer.parseInt(decimalValue);
        } catch (Exception empty) {
        }
        return 0;
    }

    /**
     * Gets value.
     *
     * @param key the key
     * @return the value
     * @throws JSONException the json exception
     */
    public JSONObject getValue(String key) throws JSONException {
        // Parses the key text itself as a JSON object; text that is not a JSON object throws
        // JSONException.
        return new JSONObject(key);
    }

    /**
     * Encode the filter map key and value
     *
     * @param value the value
     * @return the string
     */
    public static String encode(String value) {
        // Form encoding in UTF-8: a space becomes '+' and '&' becomes "%26", so "a b&c" is encoded
        // as "a+b%26c".
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }


    /**
     * Decode the filter map key and value
     *
     * @param value the value
     * @return the string
     */
    public static String decode(String value) {
        // Reverses encode, including '+' back to a space; a malformed percent sequence throws
        // IllegalArgumentException.
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }


    /**
     * Convert map to query string.
     *
     * @param requestMap the request map
     * @return the string
     */
    public static String convertMapToQuery(Map<String, String> requestMap) {
        // Keys and values are both encoded before the pairs are joined with '&'; pair order
        // follows the map's iteration order, and a null key or value throws NullPointerException
        // inside URLEncoder.
        return requestMap
                .entrySet()
                .stream()
                .map(entry -> encode(entry.getKey()) + "=" + encode(entry.getValue()))
                .collect(Collectors.joining("&"));
    }


    /**
     * Convert map to plain text string.
     *
     * @param requestMap the request map
     * @return the string
     */
    public static String convertMapToPlainText(Map<String, String> requestMap) {
        // Unlike convertMapToQuery, values go into the query unencoded because the builder is
        // built without an encode step, so {a: "x y"} yields "a=x y".
        UriComponentsBuilder builder = UriComponentsBuilder.newInstance();
        Objects.requireNonNull(builder);
        requestMap.forEach((key, value) -> builder.queryParam(key, value));
        return builder.build().getQuery();
    }

    /**
     * Convert query param to map map.
     *
     * @param queryParams the query params
     * @return the map
     */
    public static Map<String, String> convertQueryParamToMap(String queryParams) {
        // Pairs are split on '&' and then '='; only pairs with exactly two parts are kept, so
        // "a=", "b" and "c=1=2" are skipped. Values are URL-decoded but keys are not, an empty
        // input yields an empty map, and a repeated key keeps its last value.
        Map<String, String> paramMap = new HashMap<>();
        String[] paramPairs = queryParams.split("&");
        for (String paramPair : paramPairs) {
            String[] keyValue = paramPair.split("=");
            if (keyValue.length == 2) {
                String key = keyValue[0];
                String value = keyValue[1];
                paramMap.put(key, decode(value));
            }
        }
        return paramMap;
    }

    /**
     * Convert query param to multi valued map multi value map.
     *
     * @param queryParams the query params
     * @return the multi value map
     */
    public static MultiValueMap<String, String> convertQueryParamToMultiValuedMap(String queryParams) {
        // Same splitting as convertQueryParamToMap, but values stay encoded and a repeated key
        // keeps every value in arrival order.
        MultiValueMap<String, String> paramMap = new LinkedMultiValueMap<>();
        String[] paramPairs = queryParams.split("&");
        for (String paramPair : paramPairs) {
            String[] keyValue = paramPair.split("=");
            if (keyValue.length == 2) {
                String key = keyValue[0];
                String value = keyValue[1];
                paramMap.add(key, value);
            }
        }
        return paramMap;
    }

    /**
     * Convert multi valued map to query param string.
     *
     * @param paramMap the param map
     * @return the string
     */
    public static String convertMultiValuedMapToQueryParam(MultiValueMap<String, String> paramMap) {
        // Keys are written as they are and only values are URL-encoded, with '&' between pairs, so
        // {k: ["a b", "c"]} becomes "k=a+b&k=c" and an empty map gives an empty string.
        StringBuilder queryString = new StringBuilder();

        for (String key : paramMap.keySet()) {
            List<String> values = paramMap.get(key);
            for (String value : values) {
                if (queryString.length() > 0) {
                    queryString.append("&");
                }
                queryString.append(key).append("=").append(URLEncoder.encode(value, StandardCharsets.UTF_8));
            }
        }

        return queryString.toString();
    }

    /**
     * Pie percentage calculate string.
     *
     * @param totalValue             the total value
     * @param entityTimeDistribution the entity time distribution this equal chart series values
     * @return the string
     */
    public String piePercentageCalculator(String totalValue, ArrayList<Object> entityTimeDistribution) {
        // Returns a two-decimal percentage of the series sum over the total, or "0%" when either
        // is empty or the total is not positive or cannot be parsed.
        if (StringUtils.hasLength(totalValue)
                && !CollectionUtils.isEmpty(entityTimeDistribution)) {

            // Commas become dots so a total like "12,5" can parse; an hh:mm:ss total goes to
            // ReportHelper.hhMmSsDurationToSeconds instead of number parsing.
            String total = totalValue.trim().replace(",",".");
            Long t;
            if (!total.matches("^\\d*\\d:[0-5]\\d:[0-5]\\d$")){
                try {
                    // A whole number parses directly; a decimal total is truncated to long, so
                    // "99.9" counts as 99.
                    try {
                         t = Long.parseLong(total);
                    } catch (NumberFormatException e) {
                         t = Double.valueOf(Double.parseDouble(total)).longValue();
                    }
                    if (t <= 0)
                        return "0%";
                } catch (NumberFormatException e){
                    return "0%";
                }
            }else {
                t= ReportHelper.hhMmSsDurationToSeconds(total);
                if (Objects.isNull(t) || t <= 0)
                    return "0%";
            }

            // The English locale keeps the dot as decimal separator; with two fraction digits a
            // share of 40 percent prints as "40.00", and values of 1000 or more gain a comma
            // grouping separator.
            NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.ENGLISH);
            numberFormat.setMinimumFractionDigits(2);
            numberFormat.setMaximumFractionDigits(2);
            // The series is summed by cleanAndCombineSeriesValues, which always returns a Double,
            // so its text carries a dot.
            String seriesValue = cleanAndCombineSeriesValues(entityTimeDistribution).toString();
            if (seriesValue.contains(".")) {
                // For total "200" and series ["50", "30"], 80.0 / 200 * 100 gives "40.00%". For an
                // hh:mm:ss total the series sum is multiplied by 60 first: a sum of 5 with t of
                // 600 gives 5 * 60 / 600 * 100 = "50.00%".
                if (total.matches("^\\d*\\d:[0-5]\\d:[0-5]\\d$"))
                    return numberFormat.format((Double.parseDouble(seriesValue) * 60 / t.floatValue()) * 100).concat("%");
                else return numberFormat.format((Double.parseDouble(seriesValue) / t.floatValue()) * 100).concat("%");
            } else {
                if (total.matches("^\\d*\\d:[0-5]\\d:[0-5]\\d$"))
                    return numberFormat.format((Long.parseLong(seriesValue) * 60 / t.floatValue()) * 100).concat("%");
                else return numberFormat.format((Long.parseLong(seriesValue) / t.floatValue()) * 100).concat("%");// dont multiply with 60 if it is not duration row
            }
        }
        return "0%";
    }

    /**
     * For "last x time unit" requests, removes the first and/or last data point of every bar series
     * when it is zero in all series, together with the category at the same index. This keeps
     * categories and data points synchronized.
     */
    public static void trimZeroEdges(BarReportResponse response, BaseReportRequest baseReportRequest) {
        if (response == null || response.getSeries() == null) {
            return; // No series, nothing to trim
        }


        // Returns without change for an empty series list, a null request or date type, or any
        // date type other than DateTypeEnums.LAST_X_TIME_UNIT.
        if (response.getSeries().isEmpty() || Objects.isNull(baseReportRequest) || Objects.isNull(baseReportRequest.getDateType()) || !baseReportRequest.getDateType().equals(DateTypeEnums.LAST_X_TIME_UNIT.getValue())) {
            return;
        }

        List<BarChartSeriesEntity> seriesList = response.getSeries();
        List<String> categories = response.getCategories();

        // The first series sets the expected length; a series of another length stops all trimming
        // with a warning.
        int dataSize = seriesList.get(0).getData().size();

        if (dataSize == 0) {
            return; // Nothing to trim
        }

        // Determine if ALL series start and/or end with 0
        boolean removeFirst = true;
        boolean removeLast = true;

        for (BarChartSeriesEntity series : seriesList) {
            List<Object> data = series.getData();

            if (data.size() != dataSize) {
                LoggerSupport.getLogger("ReportUtility").warn("All series must have equal data length");
                removeFirst = false;
                removeLast = false;
                break;
            }


            // Values are read through Number, so non-numeric data throws ClassCastException. For
            // series [0, 5, 0] and [0, 3, 0] both flags stay true; one non-zero edge in any series
            // clears that flag, and the loop stops early once both are false.
            double firstValue = ((Number) data.get(0)).doubleValue();
            double lastValue = ((Number) data.get(dataSize - 1)).doubleValue();

            if (firstValue != 0d) {
                removeFirst = false;
            }

            if (lastValue != 0d) {
                removeLast = false;
            }

            if (!removeFirst && !removeLast) {
                break;
            }
        }

        // Remove the last element from data and the matching category
        if (removeLast && dataSize > 0) {
            // The last point is removed before the first so that dataSize - 1 still indexes the
            // original last point; the series lists must be mutable. In the example the data
            // become [0, 5] and [0, 3], and categories c1, c2, c3 lose c3.
            for (BarChartSeriesEntity series : seriesList) {
                series.getData().remove(dataSize - 1);
            }
            // Remove the matching category label at the same index
            if (categories != null && categories.size() >= dataSize) {
                // The category is removed only when the list is long enough to hold that index.
                categories.remove(dataSize - 1);
            }
            // Shrinking dataSize keeps a single-point series [0] from being trimmed twice: after
            // the last point goes, dataSize is 0 and the first-point step is skipped.
            dataSize--;
        }

        // Finishing the example, the series become [5] and [3] and the categories keep only c2. At
        // most one point is removed from each end per call.
        if (removeFirst && dataSize > 0) {
            for (BarChartSeriesEntity series : seriesList) {
                series.getData().remove(0);
            }
            if (categories != null && categories.size() > 0) {
                categories.remove(0);
            }
        }
    }

    /**
     * Sums the series values, accepting integers, decimals and hh:mm:ss durations (as seconds).
     *
     * @param entityTimeDistribution the entity time distribution
     * @return the object
     */
    public static Object cleanAndCombineSeriesValues(ArrayList<Object> entityTimeDistribution) {
        // Whole numbers and hh:mm:ss durations add into v, decimals into d, and blank or
        // unparsable entries are skipped.
        Long v = 0L;
        Double d = 0D;
        // NumberFormat is not a thread safe so always create a new one

        NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.ENGLISH);
        numberFormat.setMinimumFractionDigits(2);
        numberFormat.setMaximumFractionDigits(2);
        for (Object entityValue : entityTimeDistribution) {
            if (Objects.nonNull(entityValue) && StringUtils.hasLength(entityValue.toString().trim()) ) {
                // Commas are read as decimal points, so "1,5" adds 1.5; the hh:mm:ss test runs on
                // the text before that change.
                String value = entityValue.toString().trim().replace(",",".");
                if (entityValue.toString().trim().matches("^\\d*\\d:[0-5]\\d:[0-5]\\d$")) {
                   // A null result from the duration helper is skipped rather than added.
                   Long longValue = ReportHelper.hhMmSsDurationToSeconds(value);
                   if (Objects.nonNull(longValue))
                         v = v + longValue;
                } else {
                    try {
                        v = v + Long.parseLong(value);
                    } catch (NumberFormatException e) {
                        try {
                            d = d + Double.parseDouble(value);
                        } catch (NumberFormatException f) {
                        v = v + 0L;
                        }
                    }
                }
            }
        }

        // For ["10", "2.5", "x", null], v is 10 and d is 2.5. The sum is formatted to "12.50" with
        // English digits, grouping commas are stripped so that "1,234.50" stays parsable, and the
        // text is parsed back to 12.5.
        return  Double.parseDouble(numberFormat.format(v + d).replace(",", ""));
    }

    /**
     * Builds an actionable filter value with a text selection.
     *
     * @param id          the id
     * @param filterType  the filter type
     * @param filterName  the filter name
     * @return the map
     */
    public static Map<String, Object> buildActionableDataValue(String id, String filterType, String filterName) {
        // Result shape: {id, value: {filterType: {text: filterName}}}.
        Map<String, Object> filterSelected = new HashMap<>();
        filterSelected.put("text", filterName);

        Map<String, Object> actionValues = new HashMap<>();
        actionValues.put("id", id);


        Map<String, Object> filterValueObj = new HashMap<>();
        filterValueObj.put(filterType, filterSelected);

        actionValues.put("value", filterValueObj);

        return actionValues;
    }


    /**
     * Builds an actionable value pointing to a PBX call.
     *
     * @param pbxCallId the pbx call id
     * @return the map
     */
    public static Map<String, Object> buildPbxCallActionableData(String pbxCallId) {

        // Fixed shape {id: "source-pbx-call", value: {...}} where only pbxCallId varies; a HashMap
        // is used because source, communicationType and specialCommunicationType hold null, which
        // Map.of would reject.
        Map<String, Object> actionValues = new HashMap<>();
        actionValues.put("id", "source-pbx-call");

        Map<String, Object> innerValue = new HashMap<>();
        innerValue.put("source", null);
        innerValue.put("pbxCallId", pbxCallId);
        innerValue.put("communicationType", null);
        innerValue.put("specialCommunicationType", null);
        innerValue.put("causeCodeSource", "-1");
        actionValues.put("value", innerValue);

        return actionValues;
    }

    /**
     * Builds an actionable filter value with a plain value.
     *
     * @param id          the id
     * @param filterType  the filter type
     * @param filterValue the filter value
     * @return the map
     */
    public static Map<String, Object> buildActionableDataValue(String id, String filterType, Long filterValue) {
        // Shape {id, value: {filterType: "<filterValue>"}}: the number is stored as text, and a
        // null filterValue throws NullPointerException.
        Map<String, Object> actionValues = new HashMap<>();
        actionValues.put("id", id);

        Map<String, Object> filterValueObj = new HashMap<>();
        filterValueObj.put(filterType, filterValue.toString());

        actionValues.put("value", filterValueObj);

        return actionValues;
    }

    /**
     * Builds an actionable filter value with a single selected value.
     *
     * @param id          the id
     * @param filterType  the filter type
     * @param filterValue the filter value
     * @return the map
     */
    public static Map<String, Object> buildActionableDataValue(String id, String filterType, Integer filterValue) {
        // Shape {id, value: {filterType: {selected: [filterValue]}}}. List.of rejects a null
        // value, and copying it into an ArrayList leaves the selection mutable.
        Map<String, Object> filterTypeTmp = new HashMap<>();
        filterTypeTmp.put("selected", new ArrayList<>(List.of(filterValue)));

        Map<String, Object> actionValues = new HashMap<>();
        actionValues.put("id", id);

        Map<String, Object> filterValueObj = new HashMap<>();
        filterValueObj.put(filterType, filterTypeTmp);

        actionValues.put("value", filterValueObj);

        return actionValues;
    }

    /**
     * Builds an actionable value with several filter types, each with one selected value.
     *
     * @param id           the id
     * @param filterTypes  the filter types
     * @param filterValues the filter values
     * @return the map
     */
    public static Map<String, Object> buildActionableDataValue(String id, List<String> filterTypes, List<Integer> filterValues) {
        // Types and values are paired by index, so filterValues must be at least as long as
        // filterTypes, and a repeated type keeps only its last value. For types ["a", "b"] and
        // values [1, 2] the value is {a: {selected: [1]}, b: {selected: [2]}}.
        Map<String, Object> actionValues = new HashMap<>();
        actionValues.put("id", id);

        Map<String, Object> filterValueObj = new HashMap<>();

        for (int i = 0; i < filterTypes.size(); i++) {
            String filterType = filterTypes.get(i);
            Integer filterValue = filterValues.get(i);

            Map<String, Object> filterTypeTmp = new HashMap<>();
            filterTypeTmp.put("selected", new ArrayList<>(List.of(filterValue)));
            filterValueObj.put(filterType, filterTypeTmp);
        }

        actionValues.put("value", filterValueObj);

        return actionValues;
    }


    /**
     * Builds an actionable filter value with one selected text/value entry.
     *
     * @param id          the id
     * @param filterType  the filter type
     * @param filterName  the filter name
     * @param filterValue the filter value
     * @return the map
     */
    public static Map<String, Object> buildActionableDataValue(String id, String filterType, String filterName, Long filterValue) {

        // Shape {id, value: {filterType: {selected: [{text: filterName, value: filterValue}]}}};
        // the inner HashMap allows a null name or value.
        Map<String, Object> filterSelected = new HashMap<>();
        filterSelected.put("text", filterName);
        filterSelected.put("value", filterValue);


        Map<String, Object> filterTypeTmp = new HashMap<>();
        filterTypeTmp.put("selected", new ArrayList<>(List.of(filterSelected)));

        Map<String, Object> actionValues = new HashMap<>();
        actionValues.put("id", id);

        Map<String, Object> filterValueObj = new HashMap<>();
        filterValueObj.put(filterType, filterTypeTmp);

        actionValues.put("value", filterValueObj);

        return actionValues;
    }


    /**
     * Builds an actionable value whose filter type maps directly to a list of text/value entries.
     *
     * @param id          the id
     * @param filterType  the filter type
     * @param filterName  the filter name
     * @param filterValue the filter value
     * @return the map
     */
    public static Map<String, Object> buildActionableDataValues(String id, String filterType, String filterName, Long filterValue) {

        // Unlike buildActionableDataValue with the same parameters, the list of {text, value}
        // entries sits directly under filterType, without a "selected" key.
        Map<String, Object> filterSelected = new HashMap<>();
        filterSelected.put("text", filterName);
        filterSelected.put("value", filterValue);


        Map<String, Object> filterTypeTmp = new HashMap<>();

        List<Map<String, Object>> selectedList = new ArrayList<>();
        selectedList.add(filterSelected);

        filterTypeTmp.put(filterType, selectedList);

        Map<String, Object> actionValues = new HashMap<>();
        actionValues.put("id", id);

        actionValues.put("value", filterTypeTmp);

        return actionValues;
    }


    /**
     * Builds an actionable value with a text entry and an action flag.
     *
     * @param id        the id
     * @param value     the text value
     * @param isAction  the action flag
     * @param valueType the value type
     * @return the map
     */
    public static Map<String, Object> buildActionableDataValue(String id, String value, boolean isAction, String valueType) {
        // isAction sits beside id at the top level, and the text goes under {valueType: {text:
        // value}}.
        Map<String, Object> actionValues = new HashMap<>();
        actionValues.put("id", id);
        actionValues.put("isAction", isAction);


        Map<String, Object> valueObj = new HashMap<>();
        valueObj.put("text", value);

        Map<String, Object> valueTypeObj = new HashMap<>();
        valueTypeObj.put(valueType, valueObj);

        actionValues.put("value", valueTypeObj);

        return actionValues;
    }

    /**
     * Builds a custom date range value for the bill date followed by a filter value.
     *
     * @param id          the id
     * @param filterType  the filter type
     * @param filterName  the filter name
     * @param filterValue the filter value
     * @param billDate    the bill date
     * @return the list
     */
    public static List<Map<String, Object>> buildMultipleActionableDataValueWithCustomRange(String id, String filterType, String filterName, Long filterValue, String billDate) {
        // The date range entry always comes first, followed by the filter entry.
        List<Map<String, Object>> values = new ArrayList<>();
        values.add(buildCustomRangeActionableDataValue(billDate));
        values.add(buildActionableDataValue(id, filterType, filterName, filterValue));

        return values;
    }

    /**
     * Builds a custom date range value for the bill date followed by a text filter value.
     *
     * @param id         the id
     * @param filterType the filter type
     * @param filterName the filter name
     * @param billDate   the bill date
     * @return the list
     */
    public static List<Map<String, Object>> buildMultipleActionableDataValueWithCustomRange(String id, String filterType, String filterName, String billDate) {
        // Same order as the other overload: the date range entry, then a text filter entry.
        List<Map<String, Object>> values = new ArrayList<>();
        values.add(buildCustomRangeActionableDataValue(billDate));
        values.add(buildActionableDataValue(id, filterType, filterName));

        return values;
    }

    /**
     * Single filter type for Job Order t2 type.
     *
     * @param t2Type       the t 2 type
     * @return the list
     */
    public static List<Map<String, Object>> buildSingleActionableJobOrderT2Filter(Integer t2Type) {
        Map<String, Object> sPayload = new HashMap<>();
        // Map.of and List.of build immutable structures and reject null values, so a null t2Type
        // throws NullPointerException and the result cannot be modified.
        return List.of(
                Map.of(
                        "removable", false,
                        "id", "date",
                        "value", Map.of(
                                "t2Type", t2Type
                        )
                )
        );
    }

    /**
     * Multi filter type for Job Order t2 type and company.
     *
     * @param t2Type       the t 2 type
     * @param companyName  the company name
     * @param companyId    the company id
     * @return the list
     */
    public static List<Map<String, Object>> buildMultiActionableCompanyJobOrder(Integer t2Type, String companyName, Long companyId) {
        // The company entry is a HashMap, so a null name or id is allowed, while the surrounding
        // Map.of entries still need a non-null t2Type.
        Map<String, Object> companyData = new HashMap<>();
        companyData.put("text",companyName);
        companyData.put("value", companyId);
        return List.of(
                Map.of(
                        "removable", false,
                        "id", "date",
                        "value", Map.of(
                                "t2Type", t2Type
                        )
                ),

                Map.of(
                        "id", "organization",
                        "value", Map.of(
                                "company", Map.of(
                                        "selected", List.of(companyData)
                                )
                        )
                )
        );
    }

    /**
     * Builds a non-removable custom date range value for the bill date.
     *
     * @param billDate the bill date
     * @return the object
     */
    private static Map<String, Object> buildCustomRangeActionableDataValue(String billDate) {
        // Shape {id: "date", removable: false, value: {dateSelect: {date: 9, dateRanges: [{start,
        // end}]}}}, where 9 is the same dateType value that includeArchive reads together with
        // dateRanges.
        Map<String, Object> dateObject = new HashMap<>();
        Map<String, Object> dateValue = new HashMap<>();
        Map<String, Object> dateSelect = new HashMap<>();

        List<Map<String, String>> dateRanges = getDateRanges(billDate);

        dateSelect.put("date", 9);
        dateSelect.put("dateRanges", dateRanges);

        dateValue.put("dateSelect", dateSelect);

        dateObject.put("id", "date");
        dateObject.put("value", dateValue);
        dateObject.put("removable", false);

        return dateObject;
    }


    /**
     * Gets date ranges.
     *
     * @param billDate the bill date
     * @return the date ranges
     */
    private static List<Map<String, String>> getDateRanges(String billDate) {
        List<Map<String, String>> dateRanges = new ArrayList<>();
        Map<String, String> dateRange = new HashMap<>();

        // Parse and reformat the billDate to "yyyy-MM" if it matches "yyyy-MM-dd"
        SimpleDateFormat defaultDateFormatter = new SimpleDateFormat("yyyy-MM-dd");
        String formattedBillDate;
        try {
            // SimpleDateFormat.parse reads from the start of the text, so a yyyy-MM-dd value is
            // cut down to yyyy-MM. A value already in yyyy-MM form fails to parse and is kept
            // unchanged, as is any other unparsable text.
            Date defaultDate = defaultDateFormatter.parse(billDate);
            SimpleDateFormat yearMonthFormatter = new SimpleDateFormat("yyyy-MM");
            formattedBillDate = yearMonthFormatter.format(defaultDate);
        } catch (ParseException parseException) {
            formattedBillDate = billDate;
        }

        // Start and end are equal, so the range covers a single value.
        dateRange.put("start", formattedBillDate);
        dateRange.put("end", formattedBillDate);
        dateRanges.add(dateRange);
        return dateRanges;
    }

    /**
     * Set value filters string.
     *
     * @param text     the text
     * @param endpoint the endpoint url from which it came
     * @param isReport the is report
     * @return the string
     */
    public static String setValueFilters(String text, String endpoint, boolean isReport) {
        // Rewrites the numbered placeholders [1], [2] and so on in a value filter text into SQL
        // column expressions for the given endpoint. Null or empty text is returned unchanged, an
        // unknown endpoint leaves the text as it is, and the endpoint must not be null since it is
        // compared ignoring case.
        if(!StringUtils.hasLength(text))
            return text;


        // Placeholders are matched as literal text through replaceAll; "[1]" can never match
        // inside "[10]" because the closing bracket must directly follow the 1, so the replacement
        // order does not matter. For most endpoints isReport picks alias-prefixed columns and the
        // other mode bare or tmp. names.
        if(endpoint.equalsIgnoreCase("report/call/list/company")){
            if (isReport) {
                text = text.replaceAll("\\[1]", "c.CALLCOUNT");
                text = text.replaceAll("\\[2]", "c.LEGCOUNT");
                text = text.replaceAll("\\[3]", "c.duration");
                text = text.replaceAll("\\[4]", "c.cost");
            } else {
                text = text.replaceAll("\\[1]", "CALLCOUNT");
                text = text.replaceAll("\\[2]", "COUNT");
                text = text.replaceAll("\\[3]", "duration");
                text = text.replaceAll("\\[4]", "cost");
            }
        }

        // Same four-column mapping as the company list endpoint, with the sites. alias in report
        // mode.
        if(endpoint.equalsIgnoreCase("report/call/list/site")){
            if (isReport) {
                text = text.replaceAll("\\[1]", "sites.CALLCOUNT");
                text = text.replaceAll("\\[2]", "sites.LEGCOUNT");
                text = text.replaceAll("\\[3]", "sites.duration");
                text = text.replaceAll("\\[4]", "sites.cost");
            } else {
                text = text.replaceAll("\\[1]", "CALLCOUNT");
                text = text.replaceAll("\\[2]", "COUNT");
                text = text.replaceAll("\\[3]", "duration");
                text = text.replaceAll("\\[4]", "cost");
            }
        }

        // Same four-column mapping again, with the deps. alias in report mode.
        if(endpoint.equalsIgnoreCase("report/call/list/department")){
            if (isReport) {
                text = text.replaceAll("\\[1]", "deps.CALLCOUNT");
                text = text.replaceAll("\\[2]", "deps.LEGCOUNT");
                text = text.replaceAll("\\[3]", "deps.duration");
                text = text.replaceAll("\\[4]", "deps.cost");
            } else {
                text = text.replaceAll("\\[1]", "CALLCOUNT");
                text = text.replaceAll("\\[2]", "COUNT");
                text = text.replaceAll("\\[3]", "duration");
                text = text.replaceAll("\\[4]", "cost");
            }
        }

        // This endpoint has only three placeholders, and both branches map them the same way.
        if(endpoint.equalsIgnoreCase("report/call/list/person")){
            if (isReport) {
                text = text.replaceAll("\\[1]", "COUNT");
                text = text.replaceAll("\\[2]", "duration");
                text = text.replaceAll("\\[3]", "cost");
            } else {
                text = text.replaceAll("\\[1]", "COUNT");
                text = text.replaceAll("\\[2]", "duration");
                text = text.replaceAll("\\[3]", "cost");
            }
        }

        // Report mode reads columns through alias c., the other mode through tmp.
        if(endpoint.equalsIgnoreCase("report/grid/city/list/all")){
            if (isReport) {
                text = text.replaceAll("\\[1]", "c.legorder");
                text = text.replaceAll("\\[2]", "c.COUNT");
                text = text.replaceAll("\\[3]", "c.unansweredcalls");
                text = text.replaceAll("\\[4]", "c.duration");
                text = text.replaceAll("\\[5]", "c.cost");
            } else {
                text = text.replaceAll("\\[1]", "tmp.legorder");
                text = text.replaceAll("\\[2]", "tmp.COUNT");
                text = text.replaceAll("\\[3]", "tmp.unansweredcalls");
                text = text.replaceAll("\\[4]", "tmp.duration");
                text = text.replaceAll("\\[5]", "tmp.cost");
            }
        }


        // Report mode uses ratio columns already stored per site and multiplies them by 100. The
        // other mode computes each ratio inline as CAST(count AS float) / NULLIF(total, 0) * 100,
        // where NULLIF turns a zero total into NULL so the division yields NULL instead of
        // failing.
        if(endpoint.equalsIgnoreCase("report/call/details/site")){
            if (isReport) {
                text = text.replaceAll("\\[1]", "sites.CALLCOUNT");
                text = text.replaceAll("\\[2]", "sites.LEGCOUNT");
                text = text.replaceAll("\\[3]", "sites.answeredcount");
                text = text.replaceAll("\\[4]", "(sites.answeredcallratio*100)");
                text = text.replaceAll("\\[5]", "sites.CALLCOUNT");
                text = text.replaceAll("\\[6]", "sites.missedcount");
                text = text.replaceAll("\\[7]", "(sites.missedcallratio*100)");
                text = text.replaceAll("\\[8]", "sites.usermissedcount");
                text = text.replaceAll("\\[9]", "sites.usermissedcallratio*100");
                text = text.replaceAll("\\[10]", "sites.NOTANSWER10CALLSUM");
                text = text.replaceAll("\\[11]", "sites.shortAnsweredCount");
                text = text.replaceAll("\\[12]", "sites.shortdurationcount");
                text = text.replaceAll("\\[13]", "sites.busycount");
                text = text.replaceAll("\\[14]", "(sites.busyratio*100)");
                text = text.replaceAll("\\[15]", "sites.faultcount");
                text = text.replaceAll("\\[16]", "(sites.faultratio*100)");
                text = text.replaceAll("\\[17]", "sites.duration");
                text = text.replaceAll("\\[18]", "sites.avgduration");
                text = text.replaceAll("\\[19]", "sites.uniquePersonnelCount");
                text = text.replaceAll("\\[20]", "sites.avgDurationPersonnel");
                text = text.replaceAll("\\[21]", "sites.cost");
                text = text.replaceAll("\\[22]", "sites.avgcost");
            } else {
                text = text.replaceAll("\\[1]", "tmp.CALLCOUNT");
                text = text.replaceAll("\\[2]", "tmp.COUNT");
                text = text.replaceAll("\\[3]", "tmp.answeredcount");
                text = text.replaceAll("\\[4]", " (CAST(tmp.answeredcount AS float)/NULLIF(tmp.COUNT,0) * 100) ");
                text = text.replaceAll("\\[5]", "tmp.ANSWER10CALLSUM");
                text = text.replaceAll("\\[6]", "tmp.missedcount");
                text = text.replaceAll("\\[7]", " (CAST(tmp.missedcount AS float)/NULLIF(tmp.COUNT,0) * 100) ");
                text = text.replaceAll("\\[8]", "tmp.usermissedcount");
                text = text.replaceAll("\\[9]", " (CAST(tmp.usermissedcount AS float)/NULLIF(tmp.COUNT,0) * 100)");
                text = text.replaceAll("\\[10]", "tmp.NOTANSWER10CALLSUM");
                text = text.replaceAll("\\[11]", "tmp.shortAnsweredCount");
                text = text.replaceAll("\\[12]", " (CAST(tmp.shortdurationcount AS float)/NULLIF(tmp.COUNT,0) * 100)");
                text = text.replaceAll("\\[13]", "tmp.busycount");
                text = text.replaceAll("\\[14]", " (CAST(tmp.busycount AS float)/NULLIF(tmp.COUNT,0) * 100)");
                text = text.replaceAll("\\[15]", "tmp.faultcount");
                text = text.replaceAll("\\[16]", " (CAST(tmp.busycount AS float)/NULLIF(tmp.COUNT,0) * 100)");
                text = text.replaceAll("\\[17]", "tmp.duration");
                text = text.replaceAll("\\[18]", "CAST(tmp.duration AS float)/NULLIF(tmp.COUNT-tmp.missedcount,0)");
                text = text.replaceAll("\\[19]", "tmp.uniquePersonnelCount");
                text = text.replaceAll("\\[20]", "tmp.duration/NULLIF(tmp.uniquePersonnelCount,0) ");
                text = text.replaceAll("\\[21]", "tmp.cost");
                text = text.replaceAll("\\[22]", "CAST(tmp.cost AS float)/NULLIF(tmp.COUNT,0) ");

            }
        }

        // Person endpoints number their placeholders from [6]; lower placeholders are left in the
        // text.
        if(endpoint.equalsIgnoreCase("report/call/details/person")){
            if (isReport) {
                text = text.replaceAll("\\[6]", "person.COUNT");
                text = text.replaceAll("\\[7]", "person.answeredcount");
                text = text.replaceAll("\\[8]", "(person.answeredcallratio*100)");
                text = text.replaceAll("\\[9]", "person.ANSWER10CALLSUM");
                text = text.replaceAll("\\[10]", "person.missedcount");
                text = text.replaceAll("\\[11]", "(person.missedcallratio*100)");
                text = text.replaceAll("\\[12]", "person.usermissedcount");
                text = text.replaceAll("\\[13]", "(person.usermissedcallratio*100)");
                text = text.replaceAll("\\[14]", "person.NOTANSWER10CALLSUM ");
                text = text.replaceAll("\\[15]", "person.shortdurationcount");
                text = text.replaceAll("\\[16]", "(person.shortdurationratio*100)");
                text = text.replaceAll("\\[17]", "person.busycount");
                text = text.replaceAll("\\[18]", "(person.busyratio*100)");
                text = text.replaceAll("\\[19]", "person.faultcount");
                text = text.replaceAll("\\[20]", "(person.faultratio*100)");
                text = text.replaceAll("\\[21]", "person.duration");
                text = text.replaceAll("\\[22]", "person.avgduration");
                text = text.replaceAll("\\[23]", "person.cost");
                text = text.replaceAll("\\[24]", "person.avgcost");

            } else {
                text = text.replaceAll("\\[6]", "tmp.COUNT");
                text = text.replaceAll("\\[7]", "tmp.answeredcount");
                text = text.replaceAll("\\[8]", " (CAST(tmp.answeredcount AS float)/NULLIF(tmp.COUNT,0) * 100) ");
                text = text.replaceAll("\\[9]", "tmp.ANSWER10CALLSUM");
                text = text.replaceAll("\\[10]", "tmp.missedcount");
                text = text.replaceAll("\\[11]", " (CAST(tmp.missedcount AS float)/NULLIF(tmp.COUNT,0) * 100)");
                text = text.replaceAll("\\[12]", "tmp.usermissedcount");
                text = text.replaceAll("\\[13]", " (CAST(tmp.usermissedcount AS float)/NULLIF(tmp.COUNT,0) * 100)");
                text = text.replaceAll("\\[14]", "tmp.NOTANSWER10CALLSUM");
                text = text.replaceAll("\\[15]", "tmp.shortdurationcount");
                text = text.replaceAll("\\[16]", " (CAST(tmp.shortdurationcount AS float)/NULLIF(tmp.COUNT,0) * 100)");
                text = text.replaceAll("\\[17]", "tmp.busycount");
                text = text.replaceAll("\\[18]", "(CAST(tmp.busycount AS float)/NULLIF(tmp.COUNT-tmp.missedcount,0) * 100)");
                text = text.replaceAll("\\[19]", "tmp.faultcount");
                text = text.replaceAll("\\[20]", " (CAST(tmp.busycount AS float)/NULLIF(tmp.COUNT,0) * 100) ");
                text = text.replaceAll("\\[21]", "CAST(tmp.duration AS float)/NULLIF(tmp.COUNT,0) ");
                text = text.replaceAll("\\[22]", "CAST(tmp.duration AS float)/NULLIF(tmp.COUNT-tmp.missedcount,0) ");
                text = text.replaceAll("\\[23]", "tmp.cost ");
                text = text.replaceAll("\\[24]", "CAST(tmp.cost AS float)/NULLIF(tmp.COUNT,0)  ");
            }
        }


        // Same placeholder layout as the site details endpoint, with the deps. alias in report
        // mode.
        if(endpoint.equalsIgnoreCase("report/call/details/department")){
            if (isReport) {
                text = text.replaceAll("\\[1]", "deps.CALLCOUNT");
                text = text.replaceAll("\\[2]", "deps.LEGCOUNT");
                text = text.replaceAll("\\[3]", "deps.answeredcount");
                text = text.replaceAll("\\[4]", "(deps.answeredcallratio*100)");
                text = text.replaceAll("\\[5]", "deps.CALLCOUNT");
                text = text.replaceAll("\\[6]", "deps.missedcount");
                text = text.replaceAll("\\[7]", "(deps.missedcallratio*100)");
                text = text.replaceAll("\\[8]", "deps.usermissedcount");
                text = text.replaceAll("\\[9]", "(deps.usermissedcallratio*100)");
                text = text.replaceAll("\\[10]", "deps.NOTANSWER10CALLSUM");
                text = text.replaceAll("\\[11]", "deps.shortAnsweredCount");
                text = text.replaceAll("\\[12]", "deps.shortdurationcount");
                text = text.replaceAll("\\[13]", "deps.busycount");
                text = text.replaceAll("\\[14]", "(deps.busyratio*100)");
                text = text.replaceAll("\\[15]", "deps.faultcount");
                text = text.replaceAll("\\[16]", "(deps.faultratio*100)");
                text = text.replaceAll("\\[17]", "deps.duration");
                text = text.replaceAll("\\[18]", "deps.avgduration");
                text = text.replaceAll("\\[19]", "deps.uniquePersonnelCount");
                text = text.replaceAll("\\[20]", "deps.avgDurationPersonnel");
                text = text.replaceAll("\\[21]", "deps.cost");
                text = text.replaceAll("\\[22]", "deps.avgcost");
            } else {
                text = text.replaceAll("\\[1]", "tmp.CALLCOUNT");
                text = text.replaceAll("\\[2]", "tmp.COUNT");
                text = text.replaceAll("\\[3]", "tmp.answeredcount");
                text = text.replaceAll("\\[4]", " (CAST(tmp.answeredcount AS float)/NULLIF(tmp.COUNT,0) * 100) ");
                text = text.replaceAll("\\[5]", "tmp.ANSWER10CALLSUM");
                text = text.replaceAll("\\[6]", "tmp.missedcount");
                text = text.replaceAll("\\[7]", " (CAST(tmp.missedcount AS float)/NULLIF(tmp.COUNT,0) * 100) ");
                text = text.replaceAll("\\[8]", "tmp.usermissedcount");
                text = text.replaceAll("\\[9]", " (CAST(tmp.usermissedcount AS float)/NULLIF(tmp.COUNT,0) * 100)");
                text = text.replaceAll("\\[10]", "tmp.NOTANSWER10CALLSUM");
                text = text.replaceAll("\\[11]", "tmp.shortdurationcount");
                text = text.replaceAll("\\[12]", " (CAST(tmp.shortdurationcount AS float)/NULLIF(tmp.COUNT,0) * 100)");
                text = text.replaceAll("\\[13]", "tmp.busycount");
                text = text.replaceAll("\\[14]", " (CAST(tmp.busycount AS float)/NULLIF(tmp.COUNT,0) * 100)");
                text = text.replaceAll("\\[15]", "tmp.faultcount");
                text = text.replaceAll("\\[16]", " (CAST(tmp.busycount AS float)/NULLIF(tmp.COUNT,0) * 100)");
                text = text.replaceAll("\\[17]", "tmp.duration");
                text = text.replaceAll("\\[18]", "CAST(tmp.duration AS float)/NULLIF(tmp.COUNT-tmp.missedcount,0)");
                text = text.replaceAll("\\[19]", "tmp.uniquePersonnelCount");
                text = text.replaceAll("\\[20]", "tmp.duration/NULLIF(tmp.uniquePersonnelCount,0) ");
                text = text.replaceAll("\\[21]", "tmp.cost");
                text = text.replaceAll("\\[22]", "CAST(tmp.cost AS float)/NULLIF(tmp.COUNT,0) ");
            }
        }

        // Same layout with the comp. alias in report mode.
        if(endpoint.equalsIgnoreCase("report/call/details/company")){
            if (isReport) {
                text = text.replaceAll("\\[1]", "comp.CALLCOUNT");
                text = text.replaceAll("\\[2]", "comp.LEGCOUNT");
                text = text.replaceAll("\\[3]", "comp.answeredcount");
                text = text.replaceAll("\\[4]", "(comp.answeredcallratio*100)");
                text = text.replaceAll("\\[5]", "comp.CALLCOUNT");
                text = text.replaceAll("\\[6]", "comp.missedcount");
                text = text.replaceAll("\\[7]", "(comp.missedcallratio*100)");
                text = text.replaceAll("\\[8]", "comp.usermissedcount");
                text = text.replaceAll("\\[9]", "comp.usermissedcallratio*100");
                text = text.replaceAll("\\[10]", "comp.NOTANSWER10CALLSUM");
                text = text.replaceAll("\\[11]", "comp.shortAnsweredCount");
                text = text.replaceAll("\\[12]", "comp.shortAnsweredRatio");
                text = text.replaceAll("\\[13]", "comp.busycount");
                text = text.replaceAll("\\[14]", "(comp.busyratio*100)");
                text = text.replaceAll("\\[15]", "comp.faultcount");
                text = text.replaceAll("\\[16]", "(comp.faultratio*100)");
                text = text.replaceAll("\\[17]", "comp.duration");
                text = text.replaceAll("\\[18]", "comp.avgduration");
                text = text.replaceAll("\\[19]", "comp.uniquePersonnelCount");
                text = text.replaceAll("\\[20]", "comp.avgDurationPersonnel");
                text = text.replaceAll("\\[21]", "comp.cost");
                text = text.replaceAll("\\[22]", "comp.avgcost");
            } else {
                text = text.replaceAll("\\[1]", "tmp.CALLCOUNT");
                text = text.replaceAll("\\[2]", "tmp.COUNT");
                text = text.replaceAll("\\[3]", "tmp.answeredcount");
                text = text.replaceAll("\\[4]", " (CAST(tmp.answeredcount AS float)/NULLIF(tmp.COUNT,0) * 100) ");
                text = text.replaceAll("\\[5]", "tmp.ANSWER10CALLSUM");
                text = text.replaceAll("\\[6]", "tmp.missedcount");
                text = text.replaceAll("\\[7]", " (CAST(tmp.missedcount AS float)/NULLIF(tmp.COUNT,0) * 100) ");
                text = text.replaceAll("\\[8]", "tmp.usermissedcount");
                text = text.replaceAll("\\[9]", " (CAST(tmp.usermissedcount AS float)/NULLIF(tmp.COUNT,0) * 100)");
                text = text.replaceAll("\\[10]", "tmp.NOTANSWER10CALLSUM");
                text = text.replaceAll("\\[11]", "tmp.shortAnsweredCount");
                text = text.replaceAll("\\[12]", "(CAST(tmp.shortAnsweredCount AS float)/NULLIF(tmp.COUNT,0) * 100)");
                text = text.replaceAll("\\[13]", "tmp.busycount");
                text = text.replaceAll("\\[14]", " (CAST(tmp.busycount AS float)/NULLIF(tmp.COUNT,0) * 100)");
                text = text.replaceAll("\\[15]", "tmp.faultcount");
                text = text.replaceAll("\\[16]", " (CAST(tmp.busycount AS float)/NULLIF(tmp.COUNT,0) * 100)");
                text = text.replaceAll("\\[17]", "tmp.duration");
                text = text.replaceAll("\\[18]", "CAST(tmp.duration AS float)/NULLIF(tmp.COUNT-tmp.missedcount,0)");
                text = text.replaceAll("\\[19]", "tmp.uniquePersonnelCount");
                text = text.replaceAll("\\[20]", "tmp.duration/NULLIF(tmp.uniquePersonnelCount,0) ");
                text = text.replaceAll("\\[21]", "tmp.cost");
                text = text.replaceAll("\\[22]", "CAST(tmp.cost AS float)/NULLIF(tmp.COUNT,0) ");
            }
        }

        // Only report mode is mapped here; in the other mode the placeholders stay as they are.
        if(endpoint.equalsIgnoreCase("report/favourite/sent/list/xxx")){
            if (isReport) {
                text = text.replaceAll("\\[1]", "SUMOFTOTALPENDING");
                text = text.replaceAll("\\[2]", "SUMOFTOTALSENDING");
                text = text.replaceAll("\\[3]", "SUMOFTOTALTRYAGAINLATER");
                text = text.replaceAll("\\[4]", "SUMOFTOTALSUCCESSFUL");
                text = text.replaceAll("\\[5]", "SUMOFTOTALNODATA");
                text = text.replaceAll("\\[6]", "SUMOFTOTALFILETOOBIG");
                text = text.replaceAll("\\[7]", "SUMOFTOTALERROR");
                text = text.replaceAll("\\[8]", "SUMOFTOTAL");
            }
        }

        // Report mode derives averages and ratios from the summed columns inline; the other mode
        // maps only [1].
        if(endpoint.equalsIgnoreCase("report/call/xxx/xxx")){
            if (isReport) {
                text = text.replaceAll("\\[1]", "countsum");
                text = text.replaceAll("\\[2]", "callcountsum");
                text = text.replaceAll("\\[3]", "answeredsum");
                text = text.replaceAll("\\[4]", "(CAST(answeredsum AS float)/NULLIF(countsum,0) * 100)");
                text = text.replaceAll("\\[5]", "CAST(answeredindurationsum AS float)/NULLIF(answeredsum,0)");
                text = text.replaceAll("\\[6]", "unansweredcountsum");
                text = text.replaceAll("\\[7]", "(CAST(unansweredcountsum AS float)/NULLIF(countsum,0) * 100)");
                text = text.replaceAll("\\[8]", "missedcountsum");
                text = text.replaceAll("\\[9]", "(CAST(missedcountsum AS float)/NULLIF(countsum,0) * 100)");
                text = text.replaceAll("\\[10]", "CAST(unansweredindurationsum AS float)/NULLIF(notansweredcountsum,0)");
                text = text.replaceAll("\\[11]", "shortansweredcountsum");
                text = text.replaceAll("\\[12]", "(CAST(shortansweredcountsum AS float)/NULLIF(countsum,0) * 100)");
                text = text.replaceAll("\\[13]", "bcountsum");
                text = text.replaceAll("\\[14]", "(CAST(bcountsum AS float)/NULLIF(countsum,0) * 100)");
                text = text.replaceAll("\\[15]", "isfaultsum");
                text = text.replaceAll("\\[16]", "(CAST(isfaultsum AS float)/NULLIF(countsum,0) * 100)");
                text = text.replaceAll("\\[17]", "durationsum");
                text = text.replaceAll("\\[18]", "CAST(durationsum AS float)/NULLIF(countsum-missedcountsum,0)");
                text = text.replaceAll("\\[19]", "UNIQUEPERSONCOUNTBYORGANIZATION");
                text = text.replaceAll("\\[20]", "CAST(durationsum AS float)/NULLIF(UNIQUEPERSONCOUNTBYORGANIZATION,0)");
                text = text.replaceAll("\\[21]", "costsum");
                text = text.replaceAll("\\[22]", "CAST(costsum AS float)/NULLIF(countsum,0)");
            } else {
                text = text.replaceAll("\\[1]", "countsum");
            }
        }

        // Numbering starts at [6] like the person details endpoint; the other mode maps only [6].
        if(endpoint.equalsIgnoreCase("report/call/xxx/person")){
            if (isReport) {
                text = text.replaceAll("\\[6]", "countsum");
                text = text.replaceAll("\\[7]", "answeredsum");
                text = text.replaceAll("\\[8]", "(CAST(answeredsum AS float)/NULLIF(countsum,0) * 100)");
                text = text.replaceAll("\\[9]", "CAST(answeredindurationsum AS float)/NULLIF(answeredsum,0)");
                text = text.replaceAll("\\[10]", "unansweredcountsum");
                text = text.replaceAll("\\[11]", "(CAST(unansweredcountsum AS float)/NULLIF(countsum,0) * 100)");
                text = text.replaceAll("\\[12]", "missedcountsum");
                text = text.replaceAll("\\[13]", "(CAST(missedcountsum AS float)/NULLIF(countsum,0) * 100)");
                text = text.replaceAll("\\[14]", "CAST(unansweredindurationsum AS float)/NULLIF(notansweredcountsum,0)");
                text = text.replaceAll("\\[15]", "shortansweredcountsum");
                text = text.replaceAll("\\[16]", "(CAST(shortansweredcountsum AS float)/NULLIF(countsum,0) * 100)");
                text = text.replaceAll("\\[17]", "bcountsum");
                text = text.replaceAll("\\[18]", "(CAST(bcountsum AS float)/NULLIF(countsum,0) * 100)");
                text = text.replaceAll("\\[19]", "isfaultsum");
                text = text.replaceAll("\\[20]", "(CAST(isfaultsum AS float)/NULLIF(countsum,0) * 100)");
                text = text.replaceAll("\\[21]", "durationsum");
                text = text.replaceAll("\\[22]", "CAST(durationsum AS float)/NULLIF(countsum-unansweredcountsum,0) ");
                text = text.replaceAll("\\[23]", "costsum");
                text = text.replaceAll("\\[24]", "CAST(costsum AS float)/NULLIF(countsum,0) ");

            } else {
                text = text.replaceAll("\\[6]", "countsum");
            }
        }

        return text;
    }


    /**
     * Read from Bytes to MB or GB.
     *
     * @param data        the data
     * @param dataUnit    the data unit to define for end result
     * @param decimalPart the decimal part
     * @return the string
     */
    public static String readableInternetSize(Double data, String dataUnit, Integer decimalPart) {
        // Scales in steps of 1024, formats with Formatter.getFormatter(decimalPart) and strips
        // commas so no grouping separator is left. A null unit and "GB" both divide by 1048576,
        // "MB" divides by 1024, and any other unit formats the value unscaled; 2097152 with a null
        // unit becomes 2 before formatting.
        if (dataUnit == null) {
            data = data / (1024.0 * 1024.0);
            return Formatter.getFormatter(decimalPart).format(data).replace(",", "");
        } else if ("MB".equals(dataUnit)) {
            data = data / (1024.0);
            return Formatter.getFormatter(decimalPart).format(data).replace(",", "");
        } else if ("GB".equals(dataUnit)) {
            data = data / (1024.0 * 1024.0);
            return Formatter.getFormatter(decimalPart).format(data).replace(",", "");
        }

        return Formatter.getFormatter(decimalPart).format(data).replace(",", "");
    }


    /**
     * Read from MB to KB / MB (default) or GB
     *
     * @param data        the data
     * @param dataUnit    the data unit to define for end result
     * @param decimalPart the decimal part
     * @return the string
     */
    public static String readableInternetSizeForMbDefault(Double data, String dataUnit, Integer decimalPart) {
        // The input is already in MB: a null unit keeps it, "KB" multiplies by 1024 and "GB"
        // divides by 1024, so 2048 with "GB" becomes 2 before formatting.
        if (dataUnit == null) {
            return Formatter.getFormatter(decimalPart).format(data).replace(",", "");
        } else if ("KB".equals(dataUnit)) {
            data = data * (1024);
            return Formatter.getFormatter(decimalPart).format(data).replace(",", "");
        } else if ("GB".equals(dataUnit)) {
            data = data / (1024);
            return Formatter.getFormatter(decimalPart).format(data).replace(",", "");
        }

        return Formatter.getFormatter(decimalPart).format(data).replace(",", "");
    }

    /**
     * Read from MB
     *
     * @param data        the data
     * @param dataUnit    the data unit to define for end result
     * @param decimalPart the decimal part
     * @return the string
     */
    public static String readableInternetSizeValueFilter(Double data, String dataUnit, Integer decimalPart) {
        // Multiplies instead of dividing: a null unit and "GB" scale by 1048576 and "MB" by 1024,
        // so 1.5 with "MB" becomes 1536 before formatting; any other unit formats unscaled.
        if (dataUnit == null) {
            data = data * (1024.0 * 1024.0);
            return Formatter.getFormatter(decimalPart).format(data).replace(",", "");
        } else if ("MB".equals(dataUnit)) {
            data = data * (1024);
            return Formatter.getFormatter(decimalPart).format(data).replace(",", "");
        } else if ("GB".equals(dataUnit)) {
            data = data * (1024.0 * 1024.0);
            return Formatter.getFormatter(decimalPart).format(data).replace(",", "");
        }

        return Formatter.getFormatter(decimalPart).format(data).replace(",", "");
    }


    /**
     * Used for numbers inside byte custom column formulas
     *
     * @param data        the data
     * @param dataUnit    the data unit to define for end result
     * @param decimalPart the decimal part
     * @return the string
     */
    public static String modifiedByteSizeFilters(Double data, String dataUnit, Integer decimalPart) {
        // Same scaling as readableInternetSizeValueFilter; replaceAndModifyBytes calls it for each
        // number inside a byte custom column formula.
        if (dataUnit == null) {
            data = data * (1024.0 * 1024.0);
            return Formatter.getFormatter(decimalPart).format(data).replace(",", "");
        } else if ("MB".equals(dataUnit)) {
            data = data * (1024);
            return Formatter.getFormatter(decimalPart).format(data).replace(",", "");
        } else if ("GB".equals(dataUnit)) {
            data = data * (1024.0 * 1024.0);
            return Formatter.getFormatter(decimalPart).format(data).replace(",", "");
        }

        return Formatter.getFormatter(decimalPart).format(data).replace(",", "");
    }


    public static String formatMbToReadable(BaseReportRequest request, Object value) {
        // Only Integer values and numeric strings are converted; a null value returns null, and
        // any other type, including Long and Double, returns its toString unchanged.
        if (value == null) return null;

        Double mb;
        if (value instanceof Integer) {
            mb = Double.valueOf((Integer) value);
        } else if (value instanceof String) {
            try {
                mb = Double.parseDouble(value.toString());
            } catch (Exception e) {
                return value.toString();
            }
        } else {
            return value.toString();
        }

        // At 1024 MB or more the value is divided by 1024 and labelled GB, so 1536 becomes 1.5
        // before formatting with the request's digits after the point; smaller values stay in MB.
        if (mb >= 1024) {
            return readableInternetSizeForMbDefault(mb, "GB", request.getDigitsAfterFloatPoint()) + " GB";
        } else {
            return readableInternetSizeForMbDefault(mb, "MB", request.getDigitsAfterFloatPoint()) + " MB";
        }
    }

    public static void setInternetFormatEmbeddedMail(BaseReportRequest request, ReportModel object, Class<?> classToReflect, List<String> columnNames) {
        // Does nothing unless the request has a row limit.
        if (request.getRowLimit() == null) return;

        for (String columnName : columnNames) {
            try {
                // getDeclaredField finds only fields declared in classToReflect itself, not
                // inherited ones. The formatted String is written back into the same field, so a
                // field whose type cannot hold a String fails; any failure is logged and the loop
                // moves on to the next column.
                Field field = classToReflect.getDeclaredField(columnName);
                field.setAccessible(true);
                Object rawValue = field.get(object);
                String formatted = formatMbToReadable(request, rawValue);
                field.set(object, formatted);
            } catch (Exception e) {
                LoggerSupport.getLogger(classToReflect.getName()).error("Reflection error on field '{}': {}", columnName, e.getMessage());
            }
        }
    }


    /**
     * Validate request's Column definitions
     *
     * @param request the report request
     * @return the valid customColumnDefinitions
     */
    public static List<CustomColumnDefinition> getCustomColumnDefinitions(BaseReportRequest request) {

        // Returns an empty list when the request has no definitions.
        if (CollectionUtils.isEmpty(request.getCustomColumnDefinitions()))
            return new ArrayList<>();
        // Counts only valid definitions, so the placeholders optional1, optional2 and so on stay
        // consecutive across valid columns while invalid ones get none; AtomicInteger gives the
        // lambda a counter it can change.
        AtomicInteger i = new AtomicInteger(0);
        return request.getCustomColumnDefinitions().stream()
                .map(customColumnDefinition -> {
                    // A null formula is read as an empty string, which then fails validation.
                    String formula = Objects.nonNull(customColumnDefinition.getColumnFormula()) ? customColumnDefinition.getColumnFormula().strip() : "";
                    boolean isValidColumnFormulaInput = isValidColumnFormulaInput(request.getCustomColumnMeta().getCustomColumnSqlNames(),
                            customColumnDefinition, formula);

                    if (isValidColumnFormulaInput) {
                        i.getAndIncrement();
                        // When a detail is set, the detail formula uses the detail SQL names and
                        // the total formula the regular names; without a detail both maps are
                        // empty and those formulas stay null. The grand total map is chosen by the
                        // same detail test.
                        Map<String, String> detailSqlColumns = Objects.nonNull(request.getDetail()) ? request.getCustomColumnMeta().getDetailCustomColumnSqlNames() : new HashMap<>();
                        Map<String, String> totalSqlColumns = Objects.nonNull(request.getDetail()) ? request.getCustomColumnMeta().getCustomColumnSqlNames() : new HashMap<>();
                        Map<String, String> grandTotalSqlColumns =
                                Objects.nonNull(request.getDetail()) ? request.getCustomColumnMeta().getDetailGrandTotalCustomColumnSqlNames() : request.getCustomColumnMeta().getGrandTotalCustomColumnSqlNames();

                        // transformMinMaxToSql returns the formula unchanged when it has no min or
                        // max call. The equality test passed on as controlDiv lets divisions be
                        // wrapped only when that step has not already done it.
                        String funcLessFormula = transformMinMaxToSql(formula,
                                request.getCustomColumnMeta().getCustomColumnSqlNames(), false);

                        String funcLessDetailFormula = Objects.nonNull(request.getDetail())
                                ? transformMinMaxToSql(formula, detailSqlColumns, false) : "";

                        String funcLessTotalFormula = Objects.nonNull(request.getDetail())
                                ? transformMinMaxToSql(formula, totalSqlColumns, false) : "";


                        // indexOf uses equals, so two equal definitions both read the custom total
                        // type of the first; customTotals must hold an entry at every index.
                        int mapIndex = request.getCustomColumnDefinitions().indexOf(customColumnDefinition);

                        List<String> baseColumns = getBaseColumnValues(formula);
                        String dataType = resolveDataType(request, customColumnDefinition, formula, baseColumns);
                        // Names longer than 30 characters are cut to 30 plus "..." and get width
                        // 200 instead of 120, while the full name goes to the tooltip.
                        String columnName = customColumnDefinition.getColumnName().length() > 30
                                ? customColumnDefinition.getColumnName().substring(0, 30) + "..."
                                : customColumnDefinition.getColumnName();
                        int columnWidth = customColumnDefinition.getColumnName().length() > 30 ? 200 : 120;

                        // The grand total formula receives the placeholder name, so a total type
                        // of 1 sums the computed column itself rather than re-evaluating the
                        // formula.
                        return CustomColumnDefinition.builder()
                                .columnName(columnName)
                                .columnTooltip(customColumnDefinition.getColumnName())
                                .columnPlaceholderName("optional" + i)
                                .columnFormula(replaceColumnValueWithSQLColumn(request.getCustomColumnMeta().getCustomColumnSqlNames(), funcLessFormula, (formula.equals(funcLessFormula))))
                                .baseColumnDataType(dataType)
                                .baseColumns(baseColumns)
                                .customColumnWidth(columnWidth)
                                .columnDetailFormula(Objects.nonNull(request.getDetail())
                                        ? replaceColumnValueWithSQLColumn(detailSqlColumns, funcLessDetailFormula, (formula.equals(funcLessDetailFormula))) : null)
                                .totalColumnFormula(Objects.nonNull(request.getDetail())
                                        ? replaceColumnValueWithSQLColumn(totalSqlColumns, funcLessTotalFormula, (formula.equals(funcLessTotalFormula))) : null)
                                .grandTotalColumnFormula(createGrandTotalColumnFormula(formula, grandTotalSqlColumns, request.getCustomColumnMeta().getCustomColumnSqlNames(), request.getCustomTotals().get(mapIndex), "optional" + i, request.getCustomColumnMeta().isCountQuerySeparate()))
                                .customTotalType(request.getCustomTotals().get(mapIndex))
                                .build();
                    } else
                        return CustomColumnDefinition.builder()
                                .columnFormula(formula)
                                .isInvalid(true)
                                .build();
                })
                .filter(Objects::nonNull)
                .peek(customColumnDefinition -> {
                    // For byte columns every number in the final formula is rescaled to the
                    // request's data unit by replaceAndModifyBytes; invalid definitions have no
                    // data type and are left alone.
                    if (Objects.nonNull(customColumnDefinition.getBaseColumnDataType()) && customColumnDefinition.getBaseColumnDataType().equals(BYTE_COLUMN))
                        customColumnDefinition.setColumnFormula(replaceAndModifyBytes(request,
                                customColumnDefinition.getColumnFormula()));
                })
                .collect(Collectors.toCollection(ArrayList::new));
    }


    /**
     * Validate bill request's Column definitions
     *
     * @param request the report request
     * @return the valid customColumnDefinitions
     */
    public static List<CustomColumnDefinition> getCustomColumnDefinitions(BillListReportRequest request, Map<String, String> customColumnDataType,
                                                                          Map<String, String> definedCustomColumnsSqlNames,
                                                                          boolean isBill) {
        // Bill variant: the SQL name and data type maps come from the caller, and the total and
        // grand total maps from getTotalFilterColumns and getGrandTotalFilterColumns.
        if (CollectionUtils.isEmpty(request.getCustomColumnDefinitions()))
            return new ArrayList<>();
        AtomicInteger i = new AtomicInteger(0);
        return request.getCustomColumnDefinitions().stream()
                .map(customColumnDefinition -> {
                    String formula = Objects.nonNull(customColumnDefinition.getColumnFormula()) ? customColumnDefinition.getColumnFormula().strip() : "";
                    boolean isValidColumnFormulaInput = isValidColumnFormulaInput(definedCustomColumnsSqlNames,
                            customColumnDefinition, formula);

                    if (isValidColumnFormulaInput) {
                        i.getAndIncrement();
                        Map<String, String> totalSqlColumns = Objects.nonNull(request.getDetail())
                                ? getTotalFilterColumns(request) : new HashMap<>();
                        Map<String, String> grandTotalSqlColumns = getGrandTotalFilterColumns(request, isBill);

                        String funcLessFormula = transformMinMaxToSql(formula, definedCustomColumnsSqlNames, false);


                        String funcLessTotalFormula = Objects.nonNull(request.getDetail()) ? transformMinMaxToSql(formula, totalSqlColumns, false) : "";

                        int mapIndex = request.getCustomColumnDefinitions().indexOf(customColumnDefinition);

                        List<String> baseColumns = getBaseColumnValues(formula);
                        // Replaces the request's custom column metadata with one holding only the
                        // given data types. This must happen before resolveDataType, which reads
                        // the types from the request, and the new metadata stays on the request
                        // after this call.
                        request.setCustomColumnMeta(CustomColumnMeta.builder()
                                .customColumnDataTypes(customColumnDataType).build());

                        String dataType = resolveDataType(request, customColumnDefinition, formula, baseColumns);
                        String columnName = customColumnDefinition.getColumnName().length() > 30
                                ? customColumnDefinition.getColumnName().substring(0, 30) + "..."
                                : customColumnDefinition.getColumnName();
                        int columnWidth = customColumnDefinition.getColumnName().length() > 30 ? 200 : 120;

                        // Grand totals here are always built with isCountQuerySeparate false, so a
                        // sum total is windowed with OVER ().
                        return CustomColumnDefinition.builder()
                                .columnName(columnName)
                                .columnTooltip(customColumnDefinition.getColumnName())
                                .columnPlaceholderName("optional" + i)
                                .columnFormula(replaceColumnValueWithSQLColumn(definedCustomColumnsSqlNames, funcLessFormula, (formula.equals(funcLessFormula))))
                                .baseColumnDataType(dataType)
                                .baseColumns(baseColumns)
                                .customColumnWidth(columnWidth)
                                .totalColumnFormula(Objects.nonNull(request.getDetail()) ? replaceColumnValueWithSQLColumn(totalSqlColumns, funcLessTotalFormula, (formula.equals(funcLessTotalFormula))) : null)
                                .grandTotalColumnFormula(createGrandTotalColumnFormula(formula, grandTotalSqlColumns, definedCustomColumnsSqlNames, request.getCustomTotals().get(mapIndex), "optional" + i, false))
                                .build();
                    } else
                        return CustomColumnDefinition.builder()
                                .columnFormula(formula)
                                .isInvalid(true)
                                .build();
                })
                .filter(Objects::nonNull)
                .peek(customColumnDefinition -> {
                    if (Objects.nonNull(customColumnDefinition.getBaseColumnDataType()) && customColumnDefinition.getBaseColumnDataType().equals(BYTE_COLUMN))
                        customColumnDefinition.setColumnFormula(replaceAndModifyBytes(request,
                                customColumnDefinition.getColumnFormula()));
                })
                .collect(Collectors.toCollection(ArrayList::new));
    }


    private static String createGrandTotalColumnFormula(String formula, Map<String, String> grandTotalSqlColumns,
                                                        Map<String, String> definedCustomColumnsSqlNames,
                                                        Integer grandTotalCalculationType,
                                                        String columnPlaceholderName, boolean isCountQuerySeparate) {

        // A total type of 1 sums the placeholder column: for optional2 it gives "ISNULL
        // (SUM(optional2)  OVER () , 0) ", or the same without OVER () when the count query is
        // separate. The type must not be null, as == unboxes it.
        if (grandTotalCalculationType == 1)
            return "ISNULL (SUM(" + columnPlaceholderName + ") " + (isCountQuerySeparate ? "" : " OVER () ") + ", 0) ";

        // A total type of 0 makes transformMinMaxToSql return " NULL ", so no grand total is
        // computed. Any other type maps the text around a min/max call with the defined names and
        // the keys left inside it with the grand total names.
        return replaceColumnValueWithSQLColumn(grandTotalSqlColumns, transformMinMaxToSql(formula, definedCustomColumnsSqlNames,
                grandTotalCalculationType.equals(0)));
    }


    /**
     * Validate Organization Monthly Report Column definitions
     *
     * @param request the report request
     * @return the valid customColumnDefinitions
     */
    public static List<CustomColumnDefinition> getCustomColumnDefinition(OrganizationGsm request, Map<String, String> customColumnDataType,
                                                                         Map<String, String> definedCustomColumnsSqlNames,
                                                                         boolean isSummary, boolean isAll) {
        // Organization variant: with isSummary every definition is marked invalid, and with isAll
        // no grand total formula is built.
        if (CollectionUtils.isEmpty(request.getCustomColumnDefinitions()))
            return new ArrayList<>();
        AtomicInteger i = new AtomicInteger(0);
        return request.getCustomColumnDefinitions().stream()
                .map(customColumnDefinition -> {
                    String formula = Objects.nonNull(customColumnDefinition.getColumnFormula()) ? customColumnDefinition.getColumnFormula().strip() : "";
                    boolean isValidColumnFormulaInput = !isSummary && isValidColumnFormulaInput(definedCustomColumnsSqlNames,
                            customColumnDefinition, formula);

                    // Computed before the validity check, with the same equals-based lookup as the
                    // other builders.
                    int mapIndex = request.getCustomColumnDefinitions().indexOf(customColumnDefinition);
                    if (isValidColumnFormulaInput) {
                        // customTotals may be null only when isAll is set, because otherwise it is
                        // read at mapIndex below.
                        boolean isCustomTotals = Objects.nonNull(request.getCustomTotals());
                        i.getAndIncrement();
                        String funcLessFormula = transformMinMaxToSql(formula, definedCustomColumnsSqlNames, false);
                        List<String> baseColumns = getBaseColumnValues(formula);
                        request.setCustomColumnMeta(CustomColumnMeta.builder()
                                .customColumnDataTypes(customColumnDataType).build());
                        String dataType = resolveDataType(request, customColumnDefinition, formula, baseColumns);

                        String columnName = customColumnDefinition.getColumnName().length() > 30
                                ? customColumnDefinition.getColumnName().substring(0, 30) + "..."
                                : customColumnDefinition.getColumnName();
                        int columnWidth = customColumnDefinition.getColumnName().length() > 30 ? 200 : 120;
                        CustomColumnDefinition.CustomColumnDefinitionBuilder builder = CustomColumnDefinition.builder()
                                .columnName(columnName)
                                .columnTooltip(customColumnDefinition.getColumnName())
                                .columnPlaceholderName("optional" + i)
                                .columnFormula(replaceColumnValueWithSQLColumn(definedCustomColumnsSqlNames, funcLessFormula, (formula.equals(funcLessFormula))))
                                .baseColumnDataType(dataType)
                                .baseColumns(baseColumns)
                                .customColumnWidth(columnWidth);
                        if (!isAll) {
                            builder.grandTotalColumnFormula(createGrandTotalColumnFormulaForTravel(formula, definedCustomColumnsSqlNames, request.getCustomTotals().get(mapIndex), "optional" + i, isCustomTotals));
                        }
                        return builder.build();
                    } else
                        return CustomColumnDefinition.builder()
                                .columnFormula(formula)
                                .isInvalid(true)
                                .build();
                })
                .filter(Objects::nonNull)
                .peek(customColumnDefinition -> {
                    if (Objects.nonNull(customColumnDefinition.getBaseColumnDataType()) && customColumnDefinition.getBaseColumnDataType().equals(BYTE_COLUMN))
                        customColumnDefinition.setColumnFormula(replaceAndModifyBytes(request,
                                customColumnDefinition.getColumnFormula()));
                })
                .collect(Collectors.toCollection(ArrayList::new));
    }

    /**
     * A total type of 1 sums the placeholder column without OVER (); other types map the formula
     * through replaceColumnValueWithSQLColumnTravel, and 0 yields " NULL " as in
     * createGrandTotalColumnFormula.
     */
    private static String createGrandTotalColumnFormulaForTravel(String formula, Map<String, String> definedCustomColumnsSqlNames, Integer grandTotalCalculationType, String columnPlaceholderName, Boolean isCustomTotals) {

        if (grandTotalCalculationType == 1)
            return "ISNULL (SUM(" + columnPlaceholderName + "), 0) ";

        return replaceColumnValueWithSQLColumnTravel(definedCustomColumnsSqlNames, transformMinMaxToSql(formula, definedCustomColumnsSqlNames,
                grandTotalCalculationType.equals(0)), isCustomTotals);

    }


    /**
     * This provides sql columns for filter based on order
     *
     * @param request the bill report request
     * @return the map
     */
    private static Map<String, String> getTotalFilterColumns(BillListReportRequest request) {
        // Copies the static total map so entries added here never leak into it for later requests.
        Map<String, String> totalSqlColumnMap = new HashMap<>(BillReportsUtility.BILL_ROW_DETAILS_ORG_CUSTOM_COLUMN_TOTAL_KEY_SQL_COLUMN_NAME_MAP);
        if (request.getBillItemTypeFilter() != null) {
            // Aliases, total aliases and aggregations are parallel lists read by index; indexOf
            // returns the first match, so a repeated aggregation text reuses the first position.
            // computeIfAbsent leaves keys already in the static map untouched.
            List<String> aliases = request.getBillItemTypeFilter().getAliases();
            List<String> totalAliases = request.getBillItemTypeFilter().getTotalAliases();
            List<String> aggregates = request.getBillItemTypeFilter().getAggregations();

            aggregates.forEach(agg -> {
                totalSqlColumnMap.computeIfAbsent(aliases.get(aggregates.indexOf(agg)), f -> {
                    // Aggregations mentioning itemBillCount map to their total alias; the rest are
                    // windowed per detail group, with the literal :detail text kept in the SQL.
                    if (agg.contains("itemBillCount")) {
                        return totalAliases.get(aggregates.indexOf(agg));
                    }
                    return agg + " OVER (PARTITION BY :detail) ";
                });
            });
        }
        return totalSqlColumnMap;
    }

    /**
     * This provides sql columns for filter based on order
     *
     * @param request the bill report request
     * @return the map
     */
    private static Map<String, String> getGrandTotalFilterColumns(BillListReportRequest request, boolean isBill) {
        Map<String, String> grandTotalSqlColumnMap = new HashMap<>();
        // Each raw date column except null or the text "null" becomes " SUM([name]) OVER () ";
        // Collectors.toMap throws IllegalStateException if a name appears twice.
        if (Objects.nonNull(request.getCustomRawDateColumnList())) {
            List<String> customRawDate = request.getCustomRawDateColumnList();
            grandTotalSqlColumnMap.putAll(customRawDate.stream()
                    .filter(s -> (s != null && !"null".equals(s)))
                    .collect(Collectors.toMap(s -> s, s -> " SUM([" + s + "]) OVER () ")));
        }
        // The static map is added after the raw dates, so a key present in both keeps the static
        // SQL. isBill selects the bill map, otherwise the discount audit map is used.
        grandTotalSqlColumnMap
                .putAll(!isBill ? BillDiscountAuditUtility.BILL_AUDIT_CUSTOM_COLUMN_GRAND_TOTAL_KEY_SQL_COLUMN_NAME_MAP
                        : BillReportsUtility.BILL_ORG_CUSTOM_COLUMN_GRAND_TOTAL_KEY_SQL_COLUMN_NAME_MAP);

        // With isBill and a detail, the map built so far is dropped and a copy of the row details
        // grand total map is returned instead.
        if (isBill && !Objects.isNull(request.getDetail())) {
            Map<String, String> rowDetailedGrandTotalSqlColumnMap = new HashMap<>(BillReportsUtility.BILL_ROW_DETAILS_ORG_CUSTOM_COLUMN_GRAND_TOTAL_KEY_SQL_COLUMN_NAME_MAP);
            if (request.getBillItemTypeFilter() != null) {

                List<String> aliases = request.getBillItemTypeFilter().getAliases();
                List<String> totalAliases = request.getBillItemTypeFilter().getTotalAliases();
                List<String> aggregates = request.getBillItemTypeFilter().getAggregations();
                aggregates.forEach(agg -> {
                    rowDetailedGrandTotalSqlColumnMap.computeIfAbsent(aliases.get(aggregates.indexOf(agg)), f -> {
                        if (agg.contains("itemBillCount")) {
                            // For itemBillCount each total-alias value is divided by DISTINCTCOUNT
                            // capped at @limit, summed over the whole result, rounded and cast to
                            // INT.
                            return " CAST(ROUND(SUM(CAST(" + totalAliases.get(aggregates.indexOf(agg))
                                    + " AS DECIMAL(19, 2)) / (CASE WHEN DISTINCTCOUNT > @limit THEN @limit ELSE DISTINCTCOUNT END)) OVER (), 0) AS INT) ";
                        }
                        return agg + " OVER () ";
                    });
                });
            }
            return rowDetailedGrandTotalSqlColumnMap;
        }

        // Without the row-detail case, each aggregation is windowed over the whole result, again
        // without overwriting existing keys.
        if (request.getBillItemTypeFilter() != null) {

            List<String> aliases = request.getBillItemTypeFilter().getAliases();
            List<String> aggregates = request.getBillItemTypeFilter().getAggregations();
            aggregates.forEach(agg -> {
                grandTotalSqlColumnMap.computeIfAbsent(aliases.get(aggregates.indexOf(agg)), f -> {
                    return agg + " OVER () ";
                });
            });
        }
        return grandTotalSqlColumnMap;
    }


    /**
     * Rewrites the first min or max call in expression into nested CASE expressions and maps the
     * bracketed keys around it to SQL through replaceColumnValueWithSQLColumn. Keys inside the
     * call stay bracketed, which is why callers map the result a second time.
     */
    public static String transformMinMaxToSql(String expression, Map<String, String> definedCustomColumnsSqlNames, boolean removeFunction) {
        Triple<String, String, String> parts = splitAroundMinMax(expression);
        String before = parts.getLeft();
        String function = parts.getMiddle();
        String after = parts.getRight();

        // Set for a grand total type of 0: the formula is replaced by SQL NULL whatever it holds.
        if (removeFunction)
            return " NULL ";

        // The parts before and after the call are mapped separately, so each also passes through
        // divisionByZeroHandler on its own.
        String safeBefore = replaceColumnValueWithSQLColumn(definedCustomColumnsSqlNames, before);
        String safeAfter = replaceColumnValueWithSQLColumn(definedCustomColumnsSqlNames, after);

        // Normalize and parse the function
        Matcher fnMatcher = Pattern.compile("(min|max)\\(([^)]+)\\)", Pattern.CASE_INSENSITIVE).matcher(function.replaceAll("\\s+", ""));
        // Without a min or max call the original expression is returned, not the mapped parts;
        // callers detect this by comparing the result with their input.
        if (!fnMatcher.find())
            return expression;

        String fnName = fnMatcher.group(1);
        // Arguments are split on ';' or ','. For "[a] + max([b];[c])" the parts are "[a] +" and
        // "max ( [b] ; [c] )", giving the mapped "[a] +" followed by " CASE WHEN [b] > [c] THEN
        // [b] ELSE [c] END ".
        String[] args = fnMatcher.group(2).split("[;,]");
        List<String> trimmedArgs = Arrays.stream(args)
                .map(String::trim)
                .collect(Collectors.toList());
        String sqlFn = findMinMax(fnName, trimmedArgs);
        String putTogether = Stream.of(safeBefore, sqlFn, safeAfter)
                .filter(s -> s != null && !s.isBlank())
                .collect(Collectors.joining(" "));

        // When the text after the call starts with a division, the joined expression is passed
        // through divisionByZeroHandler so that division by the rest is wrapped in a zero check as
        // well.
        if (after.strip().startsWith("/"))
            return divisionByZeroHandler(putTogether);

        return putTogether;
    }


    public static Triple<String, String, String> splitAroundMinMax(String expr) {
        // Only the first min or max followed by '(' is split out; parentheses inside it are
        // counted so nested groups stay in the function part. Tokens are rejoined with single
        // spaces, so "2 * min([x];3) + 1" yields "2 *", "min ( [x] ; 3 )" and "+ 1". With
        // unbalanced parentheses the function part takes every remaining token.
        List<String> tokens = tokenize(expr);

        StringBuilder before = new StringBuilder();
        StringBuilder function = new StringBuilder();
        StringBuilder after = new StringBuilder();

        int i = 0;

        // Collect tokens before min/max(...)
        while (i < tokens.size()) {
            if (((tokens.get(i).toLowerCase(Locale.ENGLISH).equals("min")) || tokens.get(i).toLowerCase(Locale.ENGLISH).equals("max")) &&
                    (i + 1 < tokens.size()) && tokens.get(i + 1).equals("(")) {
                break;
            }
            before.append(tokens.get(i++)).append(" ");
        }

        // Start function
        if (i < tokens.size()) {
            function.append(tokens.get(i++)).append(" "); // add min/max
            int parenCount = 0;
            for (; i < tokens.size(); i++) {
                String t = tokens.get(i);
                function.append(t).append(" ");
                if (t.equals("(")) parenCount++;
                else if (t.equals(")")) {
                    parenCount--;
                    if (parenCount == 0) {
                        i++; // move past the closing ')'
                        break;
                    }
                }
            }
        }

        // Remaining tokens = after
        while (i < tokens.size()) {
            after.append(tokens.get(i++)).append(" ");
        }

        return Triple.of(
                before.toString().trim(),
                function.toString().trim(),
                after.toString().trim()
        );
    }

    private static List<String> tokenize(String expr) {
        List<String> tokens = new ArrayList<>();
        // Bracketed keys are tried first, then decimals before whole numbers so "2.5" stays one
        // token, then single operators, parentheses and ';', and the words min and max in any
        // case. Text matching none of these, such as commas, spaces or other words, is not carried
        // into the tokens.
        Matcher matcher = Pattern.compile(
                "\\[[^]]+]|\\d+\\.\\d+|\\d+|[+\\-*/();]|\\bmin\\b|\\bmax\\b", Pattern.CASE_INSENSITIVE
        ).matcher(expr);

        while (matcher.find()) {
            tokens.add(matcher.group());
        }
        return tokens;
    }

    public static String findMinMax(String function, List<String> arguments) {
        // A single argument is returned as it is. Otherwise the first two are folded into one CASE
        // expression stored in place of the first argument and the call recurses, so min(a;b;c)
        // becomes CASE WHEN X < c THEN X ELSE c END with X = CASE WHEN a < b THEN a ELSE b END.
        // The list passed in is modified.
        if (arguments.size() == 1) {
            return arguments.get(0);
        }
        String minMaxSoFar = " CASE WHEN " + arguments.get(0) + (function.toLowerCase(Locale.ENGLISH).equals("min") ? " < " : " > ") + arguments.get(1) +
                " THEN " + arguments.get(0) + " ELSE " + arguments.get(1) + " END ";
        arguments.set(0, minMaxSoFar);
        arguments.remove(1);
        return findMinMax(function, arguments);
    }

    /**
     * Is valid column formula input boolean.
     *
     * @param definedValueFilterColumns the defined value filter columns
     * @param customColumnDefinition    the custom column definition
     * @param formula                   the formula that could include further sql function as max or min
     * @return the boolean
     */
    private static boolean isValidColumnFormulaInput(Map<String, String> definedValueFilterColumns, CustomColumnDefinition customColumnDefinition, String formula) {

        // rejects formulas that apply a function directly to a bracketed column, e.g. sum([1])
        if (Pattern.compile("((\\d+)(--|\\+\\+|\\*\\*|\\/\\/))?[a-zA-Z]+\\(\\[+[a-zA-Z]*\\d*?(\\.\\d+)?\\]+\\)((--|\\+\\+|\\*\\*|\\/\\/)(\\d+))?").matcher(formula).find())
            return false;

        // The remaining text may hold only numbers, operators, parentheses, separators and the
        // words min, max or average.
        if (!hasOnlyFormulaTokens(formula))
            return false;

        List<String> containedColumnsInsideFormula = getColumnValueNames(customColumnDefinition.getColumnFormula().strip());

        // Every bracketed key must be a key of the given map, and a formula without keys must be
        // one plain number. "[a] * 2" is valid when "a" is defined, while "2 + 3" has no key and
        // is not a single number, so it is invalid.
        if (!CollectionUtils.isEmpty(containedColumnsInsideFormula)) {
            return definedValueFilterColumns.keySet().containsAll(containedColumnsInsideFormula);
        }
        return formula.matches("-?[0-9]+(\\.[0-9]+)?");
    }


    /**
     * Get defined Value filters
     *
     * @param request                    the report request
     * @param definedValueFilterColumns  the defined value filter columns
     * @return the valid value filters
     */
    public static List<ValueFilters> getValidValueFilters(BaseReportRequest request, Map<String, String> definedValueFilterColumns) {

        // A null or empty filter list yields an empty list.
        if (CollectionUtils.isEmpty(request.getValueFilters()))
            return new ArrayList<>();

        return request.getValueFilters().stream().map(valueFilter -> {
            String min = Objects.nonNull(valueFilter.getMin()) ? valueFilter.getMin().strip() : "";
            String max = Objects.nonNull(valueFilter.getMax()) ? valueFilter.getMax().strip() : "";
            boolean isValidRangeInput = isValidRangeInput(definedValueFilterColumns, valueFilter, min, max);

            // Invalid ranges and filters on an undefined column become null and are dropped,
            // unlike custom columns, which keep an invalid marker.
            if (isValidRangeInput && definedValueFilterColumns.containsKey(valueFilter.getColumn())) {
                // min and max go through the same min/max rewriting and key mapping as custom
                // column formulas.
                String funcLessMin = transformMinMaxToSql(min, definedValueFilterColumns, false);
                String funcLessMax = transformMinMaxToSql(max, definedValueFilterColumns, false);


                return ValueFilters.builder()
                        .column(valueFilter.getColumn())
                        .min(replaceColumnValueWithSQLColumn(definedValueFilterColumns, funcLessMin, (min.equals(funcLessMin))))
                        .max(replaceColumnValueWithSQLColumn(definedValueFilterColumns, funcLessMax, (max.equals(funcLessMax))))
                        .notPattern(valueFilter.isNotPattern())
                        .build();
            } else {
                return null;
            }
        }).filter(Objects::nonNull).collect(Collectors.toCollection(ArrayList::new));
    }

    public static boolean isValidRangeInput(Map<String, String> definedValueFilterColumns, ValueFilters valueFilter, String min, String max) {
        // Keys are taken from the raw min and max text, while the token check uses the stripped
        // values passed in.
        List<String> minColumnVars = valueFilter.getMin() != null ? getColumnValueNames(valueFilter.getMin().strip()) : new ArrayList<>();
        List<String> maxColumnVars = valueFilter.getMax() != null ? getColumnValueNames(valueFilter.getMax().strip()) : new ArrayList<>();
        if (!hasOnlyFormulaTokens(min) || !hasOnlyFormulaTokens(max))
            return false;
        boolean isValidRangeInput;
        isValidRangeInput = true;

        // min is required: without keys it must be one number, so an empty min fails, while max
        // may be empty. With min "10" and max "" the range is valid; with min "[a]" it is valid
        // when "a" is defined.
        if (!CollectionUtils.isEmpty(minColumnVars))
            isValidRangeInput = definedValueFilterColumns.keySet().containsAll(minColumnVars);
        else
            isValidRangeInput = min.matches("-?[0-9]+(\\.[0-9]+)?");

        if (!CollectionUtils.isEmpty(maxColumnVars))
            isValidRangeInput = isValidRangeInput && definedValueFilterColumns.keySet().containsAll(maxColumnVars);
        else
            isValidRangeInput = isValidRangeInput && (max.equals("") || max.matches("-?[0-9]+(\\.[0-9]+)?"));
        return isValidRangeInput;
    }

    /**
     * Checks that, apart from bracketed column names, an expression only holds numbers,
     * arithmetic operators, parentheses, separators and the min/max/average functions.
     *
     * @param value the expression
     * @return true when only formula tokens are present
     */
    private static boolean hasOnlyFormulaTokens(String value) {
        // A null value counts as valid.
        if (value == null)
            return true;
        // Bracketed keys are blanked first, so "max([a];2)*1.5" leaves "max( ;2)*1.5", which
        // passes, while "[a] or 1" leaves the word "or" and fails.
        String remainder = value.replaceAll("\\[.+?]", " ");
        return remainder.matches("(?i)(?:[\\s\\d.+\\-*/(),;]|min|max|average)*");
    }

    /**
     * Extracts the column names written in square brackets.
     *
     * @param value the value
     * @return the column names
     */
    public static List<String> getColumnValueNames(String value) {
        // For "[a]+[b]+[a]" the result is ["a", "b", "a"]: duplicates are kept, names are not
        // trimmed, and the lazy match ends each name at the first ']'.
        List<String> valueFilterColumnVarNames = new ArrayList<>();
        Pattern sqlColumnPattern = Pattern.compile("\\[(.+?)]");
        Matcher matcher = sqlColumnPattern.matcher(value);
        while (matcher.find()) {
            String extractedString = matcher.group(1);
            valueFilterColumnVarNames.add(extractedString);
        }
        return valueFilterColumnVarNames;
    }


    /**
     * Replace column var corresponding column definitions.
     *
     * @param definedValueFilterColumns     the defined value filter columns
     * @param value                         the expression
     * @return the string
     */
    public static String replaceColumnValueWithSQLColumn(Map<String, String> definedValueFilterColumns, String value) {

        // Divisions are wrapped first, while the operands are still bracketed keys, because
        // divisionByZeroHandler treats only keys and numbers as simple operands.
        value = divisionByZeroHandler(value);

        List<String> sqlAggregateFunctions = List.of("sum", "max", "min", "count", "cast");

        Pattern sqlColumnPattern = Pattern.compile("(\\[)(.+?)(])");
        Matcher sqlColumnMatcher = sqlColumnPattern.matcher(value);
        Set<String> seen = new HashSet<>();
        // The matcher scans the text as it was before any replacement, so SQL inserted here is
        // never scanned again. The seen set replaces each distinct key once, String.replace covers
        // all its occurrences together, and keys missing from the map stay bracketed.
        while (sqlColumnMatcher.find()) {
            String extractedString = sqlColumnMatcher.group(1) + sqlColumnMatcher.group(2) + sqlColumnMatcher.group(3);
            if (definedValueFilterColumns.containsKey(sqlColumnMatcher.group(2))) {
                // SQL that looks aggregated or windowed is inserted as written, otherwise it is
                // bracketed as a column name. With a -> callcount, "[a]" becomes "
                // ISNULL([callcount], 0) "; with b -> "SUM(x) OVER ()" it becomes " ISNULL(SUM(x)
                // OVER (), 0) ".
                String prefix = sqlAggregateFunctions.stream().anyMatch(fun -> definedValueFilterColumns.get(sqlColumnMatcher.group(2)).strip().toLowerCase(Locale.ENGLISH).contains(fun))
                        && (definedValueFilterColumns.get(sqlColumnMatcher.group(2)).strip().toLowerCase(Locale.ENGLISH).contains("over")
                        || definedValueFilterColumns.get(sqlColumnMatcher.group(2)).strip().toLowerCase(Locale.ENGLISH).contains("sum")
                        || definedValueFilterColumns.get(sqlColumnMatcher.group(2)).strip().toLowerCase(Locale.ENGLISH).startsWith("count")
                        || definedValueFilterColumns.get(sqlColumnMatcher.group(2)).strip().toLowerCase(Locale.ENGLISH).startsWith("cast"))
                        ? " ISNULL(" : " ISNULL([";
                String suffix = sqlAggregateFunctions.stream().anyMatch(fun -> definedValueFilterColumns.get(sqlColumnMatcher.group(2)).strip().toLowerCase(Locale.ENGLISH).contains(fun))
                        && (definedValueFilterColumns.get(sqlColumnMatcher.group(2)).strip().toLowerCase(Locale.ENGLISH).contains("over")
                        || definedValueFilterColumns.get(sqlColumnMatcher.group(2)).strip().toLowerCase(Locale.ENGLISH).contains("sum")
                        || definedValueFilterColumns.get(sqlColumnMatcher.group(2)).strip().toLowerCase(Locale.ENGLISH).startsWith("count")
                        || definedValueFilterColumns.get(sqlColumnMatcher.group(2)).strip().toLowerCase(Locale.ENGLISH).startsWith("cast"))
                        ? ", 0) " : "], 0) ";
                if (seen.add(extractedString)) {
                    value = value.replace(extractedString, prefix + definedValueFilterColumns.get(sqlColumnMatcher.group(2)).strip() + suffix);
                }
            }
        }


        // Any remaining average calls on bracketed names are rewritten last by
        // handleFunctionReplacements.
        return handleFunctionReplacements(value, "average", "AVG");
    }


    /**
     * Replace column var corresponding column definitions for travel
     *
     * @param definedValueFilterColumns     the defined value filter columns
     * @param value                         the expression
     * @param isCustomTotals                whether custom totals are present
     * @return the string
     */
    public static String replaceColumnValueWithSQLColumnTravel(Map<String, String> definedValueFilterColumns, String value, boolean isCustomTotals) {

        // Travel variant: divisions are wrapped first, as in the other overloads.
        value = divisionByZeroHandler(value);

        List<String> sqlAggregateFunctions = List.of("sum", "max", "min", "cast");

        Pattern sqlColumnPattern = Pattern.compile("(\\[)(.+?)(])");
        Matcher sqlColumnMatcher = sqlColumnPattern.matcher(value);
        Set<String> seen = new HashSet<>();
        while (sqlColumnMatcher.find()) {
            String extractedString = sqlColumnMatcher.group(1) + sqlColumnMatcher.group(2) + sqlColumnMatcher.group(3);
            if (definedValueFilterColumns.containsKey(sqlColumnMatcher.group(2))) {
                // Only SQL containing both an aggregate word and "over" is inserted as written.
                // Otherwise, with isCustomTotals, key a -> amount becomes
                // "CAST(isnull(SUM([amount]), 0) AS FLOAT) " so the column is summed; without it,
                // " isnull([amount], 0) ".
                String prefix = sqlAggregateFunctions.stream().anyMatch(fun -> definedValueFilterColumns.get(sqlColumnMatcher.group(2)).strip().toLowerCase(Locale.ENGLISH).contains(fun))
                        && (definedValueFilterColumns.get(sqlColumnMatcher.group(2)).strip().toLowerCase(Locale.ENGLISH).contains("over")
                )
                        ? " isnull(" : isCustomTotals ? "CAST(isnull(SUM([" : " isnull([";
                String suffix = sqlAggregateFunctions.stream().anyMatch(fun -> definedValueFilterColumns.get(sqlColumnMatcher.group(2)).strip().toLowerCase(Locale.ENGLISH).contains(fun))
                        && (definedValueFilterColumns.get(sqlColumnMatcher.group(2)).strip().toLowerCase(Locale.ENGLISH).contains("over")
                )
                        ? ", 0) " : isCustomTotals ? "]), 0) AS FLOAT) " : "], 0) ";
                if (seen.add(extractedString)) {
                    value = value.replace(extractedString, prefix + definedValueFilterColumns.get(sqlColumnMatcher.group(2)).strip() + suffix);
                }
            }
        }


        return handleFunctionReplacements(value, "average", "AVG");
    }

    /**
     * Replace column var corresponding column definitions.
     *
     * @param definedValueFilterColumns     the defined value filter columns
     * @param value                         the expression
     * @param controlDiv                    whether divisions get a division-by-zero guard
     * @return the string
     */
    public static String replaceColumnValueWithSQLColumn(Map<String, String> definedValueFilterColumns, String value, boolean controlDiv) {
        // Division wrapping is optional here; callers pass false when transformMinMaxToSql has
        // already rewritten the text.
        if (controlDiv) {
            value = divisionByZeroHandler(value);
        }

        List<String> sqlAggregateFunctions = List.of("sum", "max", "min", "count", "cast");

        Pattern sqlColumnPattern = Pattern.compile("(\\[)(.+?)(])");
        Matcher sqlColumnMatcher = sqlColumnPattern.matcher(value);
        Set<String> seen = new HashSet<>();

        while (sqlColumnMatcher.find()) {
            String extractedString = sqlColumnMatcher.group(1) + sqlColumnMatcher.group(2) + sqlColumnMatcher.group(3);
            String column = sqlColumnMatcher.group(2); // column name inside the brackets

            if (definedValueFilterColumns.containsKey(column)) {
                String columnValue = definedValueFilterColumns.get(column).strip().toLowerCase(Locale.ENGLISH);

                // Check if any of the aggregate functions exist in the value with word boundary
                Set<String> functionPatternFound = sqlAggregateFunctions.stream().filter(fn -> {
                    // Matches a function name followed by '(' at a word boundary, so a column text
                    // like "summary" is not taken as aggregated while "sum (x)" is.
                    Pattern pattern = Pattern.compile("\\b" + fn + "\\s*\\(", Pattern.CASE_INSENSITIVE);
                    Matcher matcher = pattern.matcher(columnValue);
                    return matcher.find();
                }).collect(Collectors.toSet());

                // Aggregated expressions are not wrapped in brackets
                String prefix = !CollectionUtils.isEmpty(functionPatternFound) ? " isnull(" : " isnull([";

                // Determine if any element in `sqlAggregateFunctions` is found
                boolean containsAggregate = !CollectionUtils.isEmpty(functionPatternFound);

                // Boolean to check if any specific terms exist in value
                boolean containsOver = columnValue.contains("over");
                // The datalimit key gets Integer.MAX_VALUE as its null fallback instead of 0, and
                // a plain datalimit column is multiplied by 1024: with datalimit -> d.limit,
                // "[datalimit]" becomes " isnull([d.limit] * 1024 ,2147483647) ".
                boolean isDataLimit = column.equalsIgnoreCase("datalimit");
                String replacementValue = isDataLimit ? String.valueOf(Integer.MAX_VALUE) : "0";
                // For other keys, an aggregated value, windowed or not, becomes " isnull(sql, 0) "
                // and a plain column " isnull([sql], 0) ".
                String suffix = containsAggregate && containsOver
                        ? ", " + replacementValue + ") "
                        : (isDataLimit
                        ? "] * 1024 ,"
                        : containsAggregate
                        ? ", "
                        : "], ")
                        + replacementValue + ") ";

                // Replacing the column value with function call
                if (seen.add(extractedString)) {
                    value = value.replace(extractedString, prefix + definedValueFilterColumns.get(sqlColumnMatcher.group(2)).strip() + suffix);
                }
            }
        }

        // Handle the average function replacements
        return handleFunctionReplacements(value, "average", "AVG");
    }


    /**
     * Wraps each division as CASE WHEN b IS NULL OR b = 0 THEN 0 ELSE a / b END, so "[a] / [b]"
     * becomes " CASE WHEN [b] IS NULL OR [b] = 0 THEN 0 ELSE [a] / [b] END ". Text without a '/'
     * comes back unchanged.
     */
    public static String divisionByZeroHandler(String value) {
        StringBuilder result = new StringBuilder();
        int lastIndex = 0;

        // Pattern for finding "a / b" and ensuring "b" is not zero
        Pattern simpleDivideByZeroPattern = Pattern.compile("\\s*((?:\\(\\s*[^()/]+\\s*\\)|[^()/]+))\\s*/\\s*((?:\\(\\s*[^()/]+\\s*\\)|[^()/]+))\\s*");
        Matcher simpleMatcher = simpleDivideByZeroPattern.matcher(value);

        boolean useComplexMatcher = false; // Flag to determine whether to use complex pattern

        // First, check the simple pattern
        while (simpleMatcher.find()) {
            // Simple mode handles only divisions whose trimmed operands are each one bracketed key
            // or one number.
            String numerator = simpleMatcher.group(1).trim();
            String denominator = simpleMatcher.group(2).trim();

            // Check if the numerator is valid (should be a column value or a number)
            if (!numerator.matches("(\\[.+?]|\\d+(?:\\.\\d+)?)")) {
                // One operand of any other shape switches the whole text to complex mode, which
                // starts over from the original value.
                useComplexMatcher = true; // Numerator doesn't match, switch to complex pattern
                break; // Exit the simple matcher loop
            }

            // Check if the denominator is valid (should be a column value or a number)
            if (!denominator.matches("(\\[.+?]|\\d+(?:\\.\\d+)?)")) {
                useComplexMatcher = true; // Denominator doesn't match, switch to complex pattern
                break; // Exit the simple matcher loop
            }

            // Append everything before the match
            result.append(value, lastIndex, simpleMatcher.start());

            // Add the CASE statement to avoid division by zero
            String safeDivision = " CASE WHEN " +
                    denominator +
                    " IS NULL OR " +
                    denominator +
                    " = 0 THEN 0 ELSE " +
                    numerator +
                    " / " +
                    denominator +
                    " END ";

            // Append the safe division to the result
            result.append(safeDivision);

            // Update the last index to continue searching after this match
            lastIndex = simpleMatcher.end();
        }

        // If the simple pattern didn't match correctly, use the complex pattern
        if (useComplexMatcher) {
            // Fragments built in simple mode are discarded before the complex pass.
            result.setLength(0);
            // Pattern for finding "a/b" and "a / b" with complex inputs
            Pattern complexDivideByZeroPattern = Pattern.compile("\\s*([^/]+)\\s*/\\s*([^/]+)\\s*");
            Matcher complexMatcher = complexDivideByZeroPattern.matcher(value);

            lastIndex = 0; // Reset the lastIndex for the new matcher

            while (complexMatcher.find()) {
                // Append everything before the match
                result.append(value, lastIndex, complexMatcher.start());

                // Here an operand is any run of text without a slash, which lets parenthesised and
                // compound operands through.
                String numerator = complexMatcher.group(1).trim();
                String denominator = complexMatcher.group(2).trim();

                // Add the CASE statement to avoid division by zero
                String safeDivision = " CASE WHEN " +
                        denominator +
                        " IS NULL OR " +
                        denominator +
                        " = 0 THEN 0 ELSE " +
                        numerator +
                        " / " +
                        denominator +
                        " END ";

                // Append the safe division to the result
                result.append(safeDivision);

                // Update the last index to continue searching after this match
                lastIndex = complexMatcher.end();
            }
        }

        // Append any remaining part of the value after the last match
        result.append(value.substring(lastIndex));

        return result.toString();
    }


    /**
     * Resolves the data type for the given column definition based on the data types of its base columns.
     * The method prioritizes durations, integers, and doubles, and adjusts the data type for division operations.
     *
     * @param request                the base report request containing the custom column metadata
     * @param customColumnDefinition the custom column definition to which the data type will be assigned
     * @param formula                the formula used to calculate the custom column value, which may include operations
     * @param baseColumns            the list of base column values involved in the formula
     * @return the resolved data type for the custom column
     */
    private static String resolveDataType(BaseReportRequest request, CustomColumnDefinition customColumnDefinition,
                                          String formula, List<String> baseColumns) {
        // Operators are the ones extractAllOperators finds between operands; only '/' affects the
        // result.
        List<String> operators = extractAllOperators(formula);

        Map<String, String> dataTypes = request.getCustomColumnMeta().getCustomColumnDataTypes();

        boolean hasDoubleType = dataTypes.entrySet().stream()
                .anyMatch(e -> baseColumns.contains(e.getKey()) && DOUBLE_COLUMN.equals(e.getValue()));
        // Apart from the check for any double column, only the first base column's type is read:
        // [a] byte + [b] integer is byte, while [b] + [a] is integer.
        String firstType = baseColumns.isEmpty() ? null : dataTypes.get(baseColumns.get(0));

        boolean isDivideOp = operators.contains("/");
        String dataType;

        // A duration first column stays duration unless the formula divides and durations are in
        // seconds (durationType null or 1), which gives double; [d] / 2 with durationType 2 stays
        // duration.
        if (DURATION_COLUMN.equals(firstType)) {
            boolean isSecDuration = Objects.isNull(request.getDurationType()) || request.getDurationType().equals(1);
            dataType = isDivideOp && isSecDuration ? DOUBLE_COLUMN : DURATION_COLUMN;
        } else if (!hasDoubleType && !isDivideOp) {
            // Without division or double columns the first type is kept, or integer when there is
            // no key or its type is unknown; [a] + [b] with two integer columns is integer, while
            // [a] / [b] is double.
            dataType = Objects.isNull(firstType) ? INTEGER_COLUMN : firstType;
        } else {
            dataType = DOUBLE_COLUMN;
        }
        return dataType;
    }


    /**
     * Gets base column values.
     *
     * @param value the value
     * @return the base column values
     */
    public static List<String> getBaseColumnValues(String value) {
        // Trimmed key names in formula order, duplicates kept: "[ a ]*[b]" gives ["a", "b"], and
        // the first entry decides resolveDataType.
        Pattern sqlColumnPattern = Pattern.compile("\\[(.+?)]");
        Matcher sqlColumnMatcher = sqlColumnPattern.matcher(value);
        List<String> baseColumns = new ArrayList<>();
        while (sqlColumnMatcher.find()) {
            String extractedString = sqlColumnMatcher.group(1);
            baseColumns.add(extractedString.trim());
        }
        return baseColumns;
    }

    /**
     * Extracts the first bracketed column key from the given input value.
     * Looks for a string enclosed in square brackets (e.g., "[columnName]") and returns its content.
     * If no such pattern is found, returns an empty string.
     *
     * @param value the input string potentially containing a bracketed column name
     * @return the extracted column name without brackets, or an empty string if not found
     */
    public static String extractBracketedColumnKey(String value) {
        Pattern sqlColumnPattern = Pattern.compile("\\[(.+?)]");
        Matcher sqlColumnMatcher = sqlColumnPattern.matcher(value);
        if (sqlColumnMatcher.find()) {
            return sqlColumnMatcher.group(1);
        }
        return "";
    }

    /**
     * This will track all operators between custom columns
     * Used currently : /, *, +, -
     * @param value the formula
     * @return a string list of operators
     */
    public static List<String> extractAllOperators(String value) {
        List<String> operators = new ArrayList<>();

        // Capture only operators between valid operands
        Pattern pattern = Pattern.compile("(?<=[\\]\\d)])\\s*([+\\-*/])\\s*(?=[\\[\\d(])");
        // The lookbehind needs ']', a digit or ')' on the left and the lookahead '[', a digit or
        // '(' on the right, so "[a] / (2)" yields ["/"] while a leading sign as in "-[a]" is not
        // counted.
        Matcher matcher = pattern.matcher(value);

        while (matcher.find()) {
            operators.add(matcher.group(1));
        }

        return operators;
    }


    /**
     * Used on byte custom columns to convert the numbers inside the formula.
     * Replace and modify bytes string.
     *
     * @param request the request
     * @param input   the input query
     * @return string string
     */
    public static String replaceAndModifyBytes(BaseReportRequest request, String input) {
        // Every digit run with an optional fraction is replaced by its value scaled through
        // modifiedByteSizeFilters with the request's data unit and digits; with unit "MB", "[a] >
        // 2" becomes "[a] > " followed by 2048 as formatted.
        StringBuilder builder = new StringBuilder();
        Pattern pattern = Pattern.compile("\\d+(\\.\\d+)?");
        Matcher matcher = pattern.matcher(input);
        int lastIndex = 0;
        while (matcher.find()) {
            builder.append(input, lastIndex, matcher.start());
            String numberStr = matcher.group();
            double number = Double.parseDouble(numberStr);
            String formattedNumber = modifiedByteSizeFilters(number, request.getDataUnit(), request.getDigitsAfterFloatPoint());
            builder.append(formattedNumber);
            lastIndex = matcher.end();
        }
        builder.append(input.substring(lastIndex));
        return builder.toString();
    }


    /**
     * Turns "function([column])" calls into "funcPrefixName" + column and drops the function name.
     *
     * @param value             input to be transformed
     * @param function          searched function for example it can be average
     * @param funcPrefixName    the function prefix name. After it's applied column var
     * @return the string
     */
    public static String handleFunctionReplacements(String value, String function, String funcPrefixName) {
        // Acts only when the whole text matches, which needs "average([" with the bracket right
        // after the parenthesis; '.' does not cross line breaks, so multi-line text is left as it
        // is.
        String searchedFunc = "(.*?" + function + "\\()\\[(.+?)](\\).*?)";
        Pattern functionPattern = Pattern.compile(searchedFunc, Pattern.CASE_INSENSITIVE);
        Matcher functionMatcher = functionPattern.matcher(value);
        // Check if the pattern matches the input string
        if (functionMatcher.matches()) {
            StringBuilder result = new StringBuilder();
            String searchedFuncStart = "\\(\\[([^]]*)]\\)";
            Pattern funPattern = Pattern.compile(searchedFuncStart, Pattern.CASE_INSENSITIVE);
            Matcher funMatcher = funPattern.matcher(value);

            // Every "([name])" in the text becomes funcPrefixName followed by the name, then every
            // "average" is removed, so "average([a])" turns into "averageAVGa" and finally "AVGa".
            while (funMatcher.find()) {
                // Group 1 contains the content inside the square brackets
                String columnName = funMatcher.group(1);

                // Replace the full match with the desired transformation
                funMatcher.appendReplacement(result, funcPrefixName + columnName);
            }

            // Append the remaining part of the input string
            funMatcher.appendTail(result);
            value = result.toString();

            //finally remove  "average" part in to column expression
            value = Pattern.compile(function, Pattern.CASE_INSENSITIVE).matcher(value).replaceAll("");
        }
        return value;
    }

    public static boolean isVisited(String entity, Set<String> entities) {
        // Set.add returns false for an entity already present, so the first call records it and
        // returns false and later calls return true.
        return !entities.add(entity);
    }

    public ReportMetaDataEntity getReportMetaDataEntity(BaseReportRequest request, String pageId, User user) throws UnprocessableEntityException {
        List<ReportMetaDataEntity> reportMetaDataEntities;
        try {
            // Any failure of the metadata service becomes UnprocessableEntityException, without
            // the original cause attached.
            reportMetaDataEntities = reportMetaDataService.getReportDefaultMetaData(pageId);
        } catch (Exception ignore) {
            throw new UnprocessableEntityException("Report Meta Data Not Found!");
        }
        if (CollectionUtils.isEmpty(reportMetaDataEntities) || CollectionUtils.isEmpty(reportMetaDataEntities.get(0).getAttributes())) {
            throw new UnprocessableEntityException("Report Meta Data Not Found!");
        }
        // Only the first entity is used and it is changed in place. The organization override runs
        // first, so the overrideVisibility step in favoriteReportVisibilityOverride can skip the
        // attributes it sets to 3.
        ReportMetaDataEntity reportMetaDataEntity = reportMetaDataEntities.get(0);
        organizationVisibilityOverride(request, user, reportMetaDataEntity);
        favoriteReportVisibilityOverride(request, user, reportMetaDataEntity);
        return reportMetaDataEntity;
    }

    public void organizationVisibilityOverride(BaseReportRequest request, User user, ReportMetaDataEntity reportMetaDataEntity) {
        ReportOptionEntity newReportOptionsByCompany = reportOptionsService.getByCompanyIdNewReportOptions(user.getCompanyId());
        ReportOptionEntity newReportOptionsByProfile = reportOptionsService.getByProfileIdNewReportOptions(user.getProfileId());
        // Columns listed in the company or profile options form one hidden set; list entries are
        // trimmed.
        Set<String> hiddenColumns = new HashSet<>();
        if (newReportOptionsByCompany != null) {
            String[] companyColumnList = newReportOptionsByCompany.getColumnList().split(",");
            for (String column : companyColumnList) {
                hiddenColumns.add(column.trim());
            }
        }
        if (newReportOptionsByProfile != null) {
            String[] profileColumnList = newReportOptionsByProfile.getColumnList().split(",");
            for (String column : profileColumnList) {
                hiddenColumns.add(column.trim());
            }
        }
        for (Attribute attribute : reportMetaDataEntity.getAttributes()) {
            // Attributes with no visibility, or at 2 or 4, keep it. Others become 3 when hidden, 0
            // when their default is 0, and 1 otherwise.
            if (attribute.getVisible() == null || attribute.getVisible() == 2 || attribute.getVisible() == 4) continue;
            if (hiddenColumns.contains(attribute.getValue())) {
                attribute.setVisible(3);
            } else {
                if (attribute.getDefaultValue() != null && attribute.getDefaultValue().equals(0)) {
                    attribute.setVisible(0);
                } else {
                    attribute.setVisible(1);
                }
            }
        }
        ReportOptionEntity newReportOptionsByUser = reportOptionsService.getByUserIdNewReportOptions(user.getUserId());
        if (newReportOptionsByUser != null) {
            String[] userColumnList = newReportOptionsByUser.getColumnList().split(",");
            // Stored user widths are matched on "value"; when any widths exist, an attribute
            // without a match has its width set to null.
            List<LinkedHashMap<String, Object>> widths = Objects.nonNull(newReportOptionsByUser.getColumnWidth())
                    ? (List<LinkedHashMap<String, Object>>) newReportOptionsByUser.getColumnWidth()
                    : new ArrayList<>();
            for (Attribute attribute : reportMetaDataEntity.getAttributes()) {
                if (!CollectionUtils.isEmpty(widths)) {
                    Integer width = widths.stream().filter(w -> Objects.equals(w.get("value"), attribute.getValue())).map(w -> (Integer) w.get("width")).findFirst().orElse(null);
                    attribute.setWidth(width);
                }
                // A missing default counts as 1.
                int defaultValue = attribute.getDefaultValue() != null ? attribute.getDefaultValue() : 1;
                // Only attributes with a visibility that is not 3 or 4 are toggled, and those at 2
                // only when subscribers equals 2.
                if (attribute.getVisible() != null && (attribute.getVisible() != 2 || Objects.nonNull(request.getSubscribers()) && request.getSubscribers() == (short) 2) && attribute.getVisible() != 3 && attribute.getVisible() != 4) {
                    boolean foundMatch = false;
                    for (String column : userColumnList) {
                        if (Objects.equals(attribute.getValue(), column.trim())) {
                            foundMatch = true;
                            break;
                        }
                    }
                    // A listed column flips from its default: with default 0 it becomes 1, with
                    // default 1 it becomes 0, and unlisted columns go back to their default.
                    if (defaultValue == 0) {
                        attribute.setVisible(foundMatch ? 1 : 0);
                    } else {
                        attribute.setVisible(foundMatch ? 0 : 1);
                    }
                }
            }
        }

        String pageId = request.getPageId();
        // Everything from the last ".export" on is cut, so "callList.export" reads the options of
        // "callList".
        if (Objects.nonNull(pageId) && pageId.contains(".export")) {
            pageId = pageId.substring(0, pageId.lastIndexOf(".export"));
        }

        PageOptions pageOptions =
                reportOptionsService.getPageOptions(ReportColumnPropertyEntity.builder()
                        .reportId(pageId)
                        .build(), user);
        // A fixed-left value from the page options replaces the metadata default;
        // favoriteReportVisibilityOverride may replace it again from the request.
        if (Objects.nonNull(pageOptions) && Objects.nonNull(pageOptions.getFixLeft())) {
            reportMetaDataEntity.setFixLeft(pageOptions.getFixLeft());
        }
    }

    public void favoriteReportVisibilityOverride(BaseReportRequest request, User user, ReportMetaDataEntity reportMetaDataEntity) {
        // Export definition entries carrying "value" are matched to attributes by value and may
        // set visibility and width; they apply even to attributes at 3.
        if (Objects.nonNull(request.getExportDefinition()) && !CollectionUtils.isEmpty(request.getExportDefinition().getFVisibility())) {
            if (request.getExportDefinition().getFVisibility().stream().anyMatch(visibilityItem -> visibilityItem.containsKey("value"))) {
                reportMetaDataEntity.getAttributes().forEach(attribute -> {
                    request.getExportDefinition().getFVisibility().stream().filter(visibilityItem -> visibilityItem.get("value").equals(attribute.getValue())).findFirst().ifPresent(visibilityItem -> attribute.setVisible((Integer) visibilityItem.get("visible")));
                    request.getExportDefinition().getFVisibility().stream().filter(item -> item.containsKey("width"))
                            .filter(item -> item.get("value").equals(attribute.getValue())).findFirst().ifPresent(item -> attribute.setWidth((Integer) item.get("width")));

                });
            } else {
                // Entries without "value" are applied by position, so the list must not be longer
                // than the attributes.
                for (int i = 0; i < request.getExportDefinition().getFVisibility().size(); i++) {
                    reportMetaDataEntity.getAttributes().get(i).setVisible((Integer) request.getExportDefinition().getFVisibility().get(i).get("visible"));
                }
            }
        }
        // overrideVisibility runs after the export definition, so its values win; it skips
        // attributes with no visibility or at 3.
        if (!CollectionUtils.isEmpty(request.getOverrideVisibility())) {
            List<LinkedHashMap<String, Object>> overrideVisibility = request.getOverrideVisibility();

            List<Attribute> attributes = reportMetaDataEntity.getAttributes();

            if (overrideVisibility.stream().anyMatch(visibilityItem -> visibilityItem.containsKey("value"))) {
                attributes.forEach(attribute -> {
                    overrideVisibility.stream().filter(item -> item.containsKey("value"))
                            .filter(item -> Objects.equals(item.get("value"), attribute.getValue())).findFirst().ifPresent(item -> {
                                Integer visible = (Integer) item.get("visible");
                                if (attribute.getVisible() != null && attribute.getVisible() != 3) {
                                    attribute.setVisible(visible);
                                }
                            });
                    overrideVisibility.stream()
                            .filter(item -> item.containsKey("width"))
                            .filter(item -> Objects.equals(item.get("value"), attribute.getValue()))
                            .findFirst()
                            .ifPresent(item -> attribute.setWidth((Integer) item.get("width")));
                });
            } else {
                // Positional form of the same override, with the same skip rule.
                for (int i = 0; i < request.getOverrideVisibility().size(); i++) {
                    Attribute attribute = reportMetaDataEntity.getAttributes().get(i);
                    if (Objects.nonNull(attribute.getVisible()) && (attribute.getVisible() != 3)) {
                        attribute.setVisible((Integer) request.getOverrideVisibility().get(i).get("visible"));
                    }
                }
            }
        }

        // A fixLeft on the request has the last word.
        if (Objects.nonNull(request.getFixLeft())) {
            reportMetaDataEntity.setFixLeft(request.getFixLeft());
        }
    }

    /**
     * Rebuilds the stored query string with the visibility attached and without the favourite report id.
     *
     * @param parameter JSON holding "visibility" and "query_string"
     * @return the query string, or the parameter itself when it cannot be parsed
     */
    public static String parseQueryVisibility(String parameter) {
        // parameter must be a JSON object with a "visibility" array and a "query_string" text.
        try {
            JSONArray visibility = new JSONArray(new JSONObject(parameter).get("visibility").toString());
            // Values are decoded by convertQueryParamToMap and encoded again by convertMapToQuery;
            // favouriteReportId is dropped and visibility is added as JSON text. The HashMap does
            // not keep the original parameter order.
            Map<String, String> params = convertQueryParamToMap(new JSONObject(parameter).get("query_string").toString());
            params.remove("favouriteReportId");
            params.put("visibility", visibility.toString());
            return convertMapToQuery(params);
        } catch (JSONException e) {
            // Only JSON errors are caught; the input is then logged and returned unchanged.
            LoggerSupport.getLogger("ReportUtility").warn("Failed to parse query visibility parameter: {}", parameter);
            return parameter;
        }
    }

    /**
     * Some special character escaping
     *
     * @param query the query
     * @return the string
     */
    public static String escapeSingleQuotes(String query) {
        if (query == null || query.isEmpty()) {
            return query;
        }
        // Doubles single quotes for SQL string literals, so "it's" becomes "it''s"; null and empty
        // input are returned as they are.
        return query.replace("'", "''");
    }

    /**
     * Escapes special characters in SQL queries.
     *
     * @param input the input
     * @return the string
     */
    public static String escapeString(String input) {
        if (input == null || input.isEmpty()) {
            return input;
        }

        StringBuilder escaped = new StringBuilder();

        // Control characters become backslash escapes, single quotes are doubled, double quotes
        // and backslashes get a backslash, and '%' and '_' are prefixed with a backslash for LIKE
        // patterns, so "50%_a'b" becomes "50\%\_a''b".
        for (char c : input.toCharArray()) {
            switch (c) {
                case '\0':  // Null character
                    escaped.append("\\0");
                    break;
                case '\b':  // Backspace
                    escaped.append("\\b");
                    break;
                case '\t':  // Tab
                    escaped.append("\\t");
                    break;
                case '\n':  // New line
                    escaped.append("\\n");
                    break;
                case '\f':  // Form feed
                    escaped.append("\\f");
                    break;
                case '\r':  // Carriage return
                    escaped.append("\\r");
                    break;
                case '"':   // Double quote
                    escaped.append("\\\"");
                    break;
                case '\'':  // Single quote
                    escaped.append("''"); // In SQL, `'` is escaped by doubling it
                    break;
                case '\\':  // Backslash
                    escaped.append("\\\\");
                    break;
                case '%':   // LIKE pattern matching (wildcard)
                case '_':   // LIKE pattern matching (underscore)
                    escaped.append("\\").append(c);
                    break;
                default:
                    escaped.append(c);
            }
        }

        return escaped.toString();
    }

    /**
     * Gets row detail name.
     *
     * @param request the request
     * @param bundle  the bundle
     * @return the row detail name
     */
    public String getRowDetailName(CallListReportNuxtRequest request, ResourceBundle bundle) {
        // A null or unlisted detail gives an empty name; listed details read their label from the
        // bundle, and a missing key throws MissingResourceException.
        if (request.getDetail() == null) {
            return "";
        }
        switch (request.getDetail()) {
            case "companies":
                return bundle.getString("company_text_for_detail_filter");
            case "sites":
                return bundle.getString("site_text_for_detail_filter");
            case "departments":
                return bundle.getString("department_text_for_detail_filter");
            case "personnel":
                return bundle.getString("user_text_for_detail_filter");
            case "duration":
                return bundle.getString("duration_call_reports_text_for_detail_filter");
            case "title":
                return bundle.getString("title_call_reports_text_for_detail_filter");
            case "noteHeader":
                return bundle.getString("note_header_call_reports_text_for_detail_filter");
            case "userType":
                return bundle.getString("user_type_call_reports_text_for_detail_filter");
            case "callType":
                return bundle.getString("call_type_call_reports_text_for_detail_filter");
            case "ringDuration":
                return bundle.getString("ring_duration_call_reports_text_for_detail_filter");
            case "totalDuration":
                return bundle.getString("total_duration_call_reports_text_for_detail_filter");
            default:
                return "";

        }
    }

    /**
     * Instantiates a new Report utility.
     *
     * @param reportOptionsService     the report options service
     * @param reportMetaDataService    the report meta data service
     * @param numberUtility            the number utility
     * @param propertiesRepository     the properties repository
     */
    public ReportUtility(final IReportOptionsService reportOptionsService,
                         final IReportMetaDataService reportMetaDataService,
                         final NumberUtility numberUtility,
                         final IPropertiesRepository propertiesRepository) {
        // Single constructor through which Spring supplies all four collaborators.
        this.reportOptionsService = reportOptionsService;
        this.reportMetaDataService = reportMetaDataService;
        this.numberUtility = numberUtility;
        this.propertiesRepository = propertiesRepository;
    }
}
