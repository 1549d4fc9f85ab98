/*
 * Builds bar-chart payloads (BarReportResponse) for current-usage dashboards out of lists of
 * CurrentUsageResponse rows. Each of the six getCurrentUsage* methods takes a usage list, a
 * job-order list and a travels list. It turns the distinct dates of the usage list into categories
 * and makes one stacked series per tariff name. The four non-roaming variants also add a total
 * series when there are several tariffs, and every variant builds per-date tooltips from job
 * orders and travels. The six getLinesUsage* methods take a BarReportResponse passed in by the
 * caller plus rows and emit a last-usage series, and for the non-roaming kinds an end-of-period
 * series as well, each kept only under conditions on that response and on the data. Every method
 * reads the current user from ContextManager to choose the locale of the "messages" bundle, so a
 * user must be in the context before any call; the methods keep no state between calls.
 */
package com.evberex.communicationsuite.services.dashboards.bar.bill;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartSeriesEntity;
import com.evberex.communicationsuite.models.entities.reports.grid.bill.CurrentUsageResponse;
import com.evberex.communicationsuite.models.reports.responses.BarReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.reports.grid.bill.currentUsage.CurrentUsageReportRepository;
import com.evberex.communicationsuite.utilities.context.ContextManager;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.stereotype.Service;

/**
 * Registered as a Spring service bean; the single constructor lets Spring supply the repository by
 * constructor injection.
 */
@Service
public class CurrentUsageBarReportService {
    private CurrentUsageReportRepository currentUsageReportRepository;

    /**
     * Stores the injected repository; nothing else is set up, so the bean is ready as soon as it
     * is constructed.
     */
    public CurrentUsageBarReportService(final CurrentUsageReportRepository currentUsageReportRepository) {
        this.currentUsageReportRepository = currentUsageReportRepository;
    }

    /**
     * Builds the roaming-internet chart: categories are the distinct dates of
     * roamingInternetGraph, each tariff becomes one series of summed left-roaming-internet values
     * per date, and tooltips come from the job-order and travel lists matched by date prefix.
     */
    public BarReportResponse getCurrentUsageRoamingInternet(List<CurrentUsageResponse> roamingInternetGraph,
                                                            List<CurrentUsageResponse> roamingInternetJobOrderGraph,
                                                            List<CurrentUsageResponse> travelsData) {


        // The user comes from the request context, so calling this outside a context that holds a
        // user fails before any chart work is done.
        User user = ContextManager.get().getUser();
        // new Locale treats the user's locale string as a language tag, so a null string makes the
        // constructor throw; ResourceBundle falls back through its normal candidate chain, and
        // getString at the end throws MissingResourceException if the key is absent.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        // A LinkedHashSet drops repeated dates but keeps first-seen order, so rows dated A, B, A
        // give the categories [A, B] in that order.
        Set<String> uniqueDates = new LinkedHashSet<>();
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();

        // Dates are taken from every row, including rows with no tariff name, so a date that
        // appears only on untariffed rows still becomes a column and is filled with "-" in every
        // series.
        for (CurrentUsageResponse entity : roamingInternetGraph) {
            uniqueDates.add(entity.getDate());
        }
        ArrayList<String> columnLabelArray = new ArrayList<>(uniqueDates);
        // Rows with a null tariff name are filtered out first because groupingBy throws
        // NullPointerException on a null key. Each group list keeps input order, but groupingBy
        // gives no order for the map itself, so series order need not follow input order.
        Map<String, List<CurrentUsageResponse>> groupedByTariff = roamingInternetGraph.stream()
                .filter(entity -> entity.getTariffName() != null)
                .collect(Collectors.groupingBy(CurrentUsageResponse::getTariffName));

        for (Map.Entry<String, List<CurrentUsageResponse>> entry : groupedByTariff.entrySet()) {
            String tariffName = entry.getKey();
            List<CurrentUsageResponse> tariffEntities = entry.getValue();

            BarChartSeriesEntity seriesEntity = new BarChartSeriesEntity();
            // Every tariff series shares stack "1", so the chart stacks all tariffs into one bar
            // per date.
            seriesEntity.setStack("1");
            seriesEntity.setName(tariffName);

            if (!tariffEntities.isEmpty()) {
                // Only the first row of the tariff, in input order, decides offset and rollover.
                // For example, offset 5 with rollover 0 sets both and turns the tooltip on; offset
                // 0, a null offset or a null rollover turns the tooltip off and leaves both fields
                // unset.
                CurrentUsageResponse firstUsage = tariffEntities.get(0);
                Integer offset = Objects.nonNull(firstUsage.getOffset()) ? firstUsage.getOffset() : null;
                Integer rollover = Objects.nonNull(firstUsage.getRollover()) ? firstUsage.getRollover() : null;
                if (Objects.nonNull(offset) && offset > 0 && Objects.nonNull(rollover)) {
                    seriesEntity.setOffset(offset);
                    seriesEntity.setRollover(rollover);
                    seriesEntity.setHasTooltip(true);
                } else {
                    seriesEntity.setHasTooltip(false);
                }

                // The series status is the highest non-null status among the tariff's rows.
                // Statuses 1, null and 3 give 3; when all are null, the status stays unset.
                Integer status = tariffEntities.stream()
                        .map(CurrentUsageResponse::getStatus)
                        .filter(Objects::nonNull)
                        .max(Integer::compareTo)
                        .orElse(null);

                if (Objects.nonNull(status)) {
                    seriesEntity.setStatus(status);
                }

            }

            // One value is added per category and in the same order, so data index i belongs to
            // columnLabelArray index i.
            ArrayList<Object> data = new ArrayList<>();

            for (String date : columnLabelArray) {
                // The left-roaming-internet values are text and are parsed with Integer.parseInt,
                // so a non-numeric value throws NumberFormatException out of this method. Every
                // row in the group needs a non-null date, because the filter calls equals on it.
                int leftRoamingInternetSum = tariffEntities.stream()
                        .filter(e -> e.getDate().equals(date) && e.getLeftRoamingInternet() != null)
                        .mapToInt(cur -> Integer.parseInt(cur.getLeftRoamingInternet()))
                        .sum();
                // The sum picks one of three cells. Rows "2" and "5" on a date give 7. Rows whose
                // values sum to 0 give 0, which is told apart from a missing value by the anyMatch
                // check. A date with no non-null value gives "-". A negative sum such as -3
                // matches neither of the first two branches and also gives "-".
                if (leftRoamingInternetSum > 0) {
                    data.add(leftRoamingInternetSum);

                } else if (leftRoamingInternetSum == 0 && tariffEntities.stream()
                        .anyMatch(e -> e.getDate().equals(date) && e.getLeftRoamingInternet() != null)) {
                    data.add(0);

                } else {
                    data.add("-");

                }
            }
            seriesEntity.setData(data);
            series.add(seriesEntity);
        }

        // The tooltip list is indexed by the tooltip date set built next, not by columnLabelArray,
        // so its length and order can differ from the categories.
        List<CurrentUsageResponse> tooltips = new ArrayList<>();
        // Tooltip dates are the non-null dates of the job-order rows followed by those of the
        // travel rows. A date seen in both lists keeps its first position.
        Set<String> uniqueDatesJob = Stream.concat(
                        roamingInternetJobOrderGraph.stream()
                                .filter(info -> info.getDate() != null)
                                .map(info -> info.getDate()),
                        travelsData.stream()
                                .filter(info -> info.getDate() != null)
                                .map(info -> info.getDate())
                )
                .collect(Collectors.toCollection(LinkedHashSet::new));

        for (String date : uniqueDatesJob) {
            // Job-order rows are matched when their dateTime text starts with the date string, so
            // any time suffix after the date is ignored. Their non-null tooltips are joined with
            // "<br>"; two matches with tooltips X and Y give "X<br>Y", and no match gives an empty
            // string.
            String operations = roamingInternetJobOrderGraph.stream()
                    .filter(info -> info.getDateTime() != null && info.getDateTime().startsWith(date))
                    .map(CurrentUsageResponse::getTooltip)
                    .filter(Objects::nonNull)
                    .collect(Collectors.joining("<br>"));

            // Travel rows are matched and joined the same way, from the shared travelsData list
            // that every getCurrentUsage method receives.
            String travels = travelsData.stream()
                    .filter(info -> info.getDateTime() != null && info.getDateTime().startsWith(date))
                    .map(CurrentUsageResponse::getTooltip)
                    .filter(Objects::nonNull)
                    .collect(Collectors.joining("<br>"));

            // Only non-empty joined strings are stored, so a side with nothing to show stays null
            // instead of holding an empty string.
            CurrentUsageResponse response = new CurrentUsageResponse();
            if (!operations.isEmpty()) {
                response.setOperation(operations);
            }
            if (!travels.isEmpty()) {
                response.setTravel(travels);
            }
            // Exactly one entry is added per tooltip date. When neither operation nor travel was
            // set, a fresh empty CurrentUsageResponse takes the slot, which keeps later dates at
            // their positions.
            tooltips.add((response.getOperation() == null && response.getTravel() == null) ? new CurrentUsageResponse() : response);
        }

        // Categories, series and tooltips go into the builder together with the localized
        // roaming-internet title.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .series(series)
                .tooltips(tooltips)
                .reportTitle(bundle.getString("current_roaming_internet_usage_bar_name"))
                .build();
    }


    /**
     * Works step for step like getCurrentUsageRoamingInternet but sums the text values from
     * getLeftRoamingCall and uses the roaming-voice title. There is no total series here, even
     * when several tariffs are present.
     */
    public BarReportResponse getCurrentUsageRoamingCall(List<CurrentUsageResponse> roamingCallGraph, List<CurrentUsageResponse> roamingCallJobOrderGraph, List<CurrentUsageResponse> travelsData) {

        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        // Distinct dates in first-seen order become the categories, as in the roaming-internet
        // chart.
        Set<String> uniqueDates = new LinkedHashSet<>();
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();

        for (CurrentUsageResponse entity : roamingCallGraph) {
            uniqueDates.add(entity.getDate());
        }
        ArrayList<String> columnLabelArray = new ArrayList<>(uniqueDates);
        // Rows without a tariff name are dropped before grouping, because groupingBy rejects null
        // keys.
        Map<String, List<CurrentUsageResponse>> groupedByTariff = roamingCallGraph.stream()
                .filter(entity -> entity.getTariffName() != null)
                .collect(Collectors.groupingBy(CurrentUsageResponse::getTariffName));

        for (Map.Entry<String, List<CurrentUsageResponse>> entry : groupedByTariff.entrySet()) {
            String tariffName = entry.getKey();
            List<CurrentUsageResponse> tariffEntities = entry.getValue();

            BarChartSeriesEntity seriesEntity = new BarChartSeriesEntity();
            seriesEntity.setStack("1");
            seriesEntity.setName(tariffName);

            if (!tariffEntities.isEmpty()) {
                // The first row of each tariff alone supplies offset and rollover; the tooltip
                // flag is set only when the offset is above zero and the rollover is non-null.
                CurrentUsageResponse firstUsage = tariffEntities.get(0);
                Integer offset = Objects.nonNull(firstUsage.getOffset()) ? firstUsage.getOffset() : null;
                Integer rollover = Objects.nonNull(firstUsage.getRollover()) ? firstUsage.getRollover() : null;
                if (Objects.nonNull(offset) && offset > 0 && Objects.nonNull(rollover)) {
                    seriesEntity.setOffset(offset);
                    seriesEntity.setRollover(rollover);
                    seriesEntity.setHasTooltip(true);
                } else {
                    seriesEntity.setHasTooltip(false);
                }

                // The status is the maximum non-null status in the group, or it is left unset when
                // there is none.
                Integer status = tariffEntities.stream()
                        .map(CurrentUsageResponse::getStatus)
                        .filter(Objects::nonNull)
                        .max(Integer::compareTo)
                        .orElse(null);

                if (Objects.nonNull(status)) {
                    seriesEntity.setStatus(status);
                }
            }
            ArrayList<Object> data = new ArrayList<>();
            for (String date : columnLabelArray) {
                // Left-roaming-call values are parsed from text, so a non-numeric value throws
                // NumberFormatException. For example, "1" and "4" on a date sum to 5, rows summing
                // to 0 add 0, and a date with no value adds "-".
                int leftRoamingCallSum = tariffEntities.stream()
                        .filter(e -> e.getDate().equals(date) && e.getLeftRoamingCall() != null)
                        .mapToInt(cur -> Integer.parseInt(cur.getLeftRoamingCall()))
                        .sum();
                if (leftRoamingCallSum > 0) {
                    data.add(leftRoamingCallSum);

                } else if (leftRoamingCallSum == 0 && tariffEntities.stream()
                        .anyMatch(e -> e.getDate().equals(date) && e.getLeftRoamingCall() != null)) {
                    data.add(0);

                } else {
                    data.add("-");

                }
            }
            seriesEntity.setData(data);
            series.add(seriesEntity);
        }

        List<CurrentUsageResponse> tooltips = new ArrayList<>();
        // Tooltip dates are built from the job-order list and then the travel list, in first-seen
        // order with nulls skipped; they are unrelated to the chart categories.
        Set<String> uniqueDatesJob = Stream.concat(
                        roamingCallJobOrderGraph.stream()
                                .filter(info -> info.getDate() != null)
                                .map(info -> info.getDate()),
                        travelsData.stream()
                                .filter(info -> info.getDate() != null)
                                .map(info -> info.getDate())
                )
                .collect(Collectors.toCollection(LinkedHashSet::new));

        for (String date : uniqueDatesJob) {
            // Tooltips of matching rows are joined with "<br>", a match being a row whose dateTime
            // begins with the date string.
            String operations = roamingCallJobOrderGraph.stream()
                    .filter(info -> info.getDateTime() != null && info.getDateTime().startsWith(date))
                    .map(CurrentUsageResponse::getTooltip)
                    .filter(Objects::nonNull)
                    .collect(Collectors.joining("<br>"));

            String travels = travelsData.stream()
                    .filter(info -> info.getDateTime() != null && info.getDateTime().startsWith(date))
                    .map(CurrentUsageResponse::getTooltip)
                    .filter(Objects::nonNull)
                    .collect(Collectors.joining("<br>"));

            CurrentUsageResponse response = new CurrentUsageResponse();
            if (!operations.isEmpty()) {
                response.setOperation(operations);
            }
            if (!travels.isEmpty()) {
                response.setTravel(travels);
            }
            // One tooltip entry per date is added, and it is empty when no operation or travel
            // text was found.
            tooltips.add((response.getOperation() == null && response.getTravel() == null) ? new CurrentUsageResponse() : response);
        }

        // The builder calls are in a different order than in the internet variant, but each setter
        // fills its own field, so the result is the same.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .tooltips(tooltips)
                .series(series)
                .reportTitle(bundle.getString("current_roaming_voice_usage_bar_name"))
                .build();
    }

    /**
     * Builds the domestic-internet chart. It differs from the roaming methods in two ways:
     * getDomesticInternet is summed as a number without parsing, and a total series is appended
     * when more than one tariff is present.
     */
    public BarReportResponse getCurrentUsageInternet(List<CurrentUsageResponse> currentUsageInternetGraph, List<CurrentUsageResponse> currentUsageInternetJobOrderGraph, List<CurrentUsageResponse> travelsData) {

        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // The category dates keep the order in which they first appear in
        // currentUsageInternetGraph.
        Set<String> uniqueDates = new LinkedHashSet<>();
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();

        for (CurrentUsageResponse entity : currentUsageInternetGraph) {
            uniqueDates.add(entity.getDate());
        }
        ArrayList<String> columnLabelArray = new ArrayList<>(uniqueDates);
        // Grouping by tariff name drops rows with no tariff first, because groupingBy rejects a
        // null key.
        Map<String, List<CurrentUsageResponse>> groupedByTariff = currentUsageInternetGraph.stream()
                .filter(entity -> entity.getTariffName() != null)
                .collect(Collectors.groupingBy(CurrentUsageResponse::getTariffName));

        for (Map.Entry<String, List<CurrentUsageResponse>> entry : groupedByTariff.entrySet()) {
            String tariffName = entry.getKey();
            List<CurrentUsageResponse> tariffEntities = entry.getValue();

            BarChartSeriesEntity seriesEntity = new BarChartSeriesEntity();
            seriesEntity.setStack("1");
            seriesEntity.setName(tariffName);

            if (!tariffEntities.isEmpty()) {
                // Offset and rollover come only from the first row of the group, and the tooltip
                // flag is true only when offset > 0 and rollover is non-null.
                CurrentUsageResponse firstUsage = tariffEntities.get(0);
                Integer offset = Objects.nonNull(firstUsage.getOffset()) ? firstUsage.getOffset() : null;
                Integer rollover = Objects.nonNull(firstUsage.getRollover()) ? firstUsage.getRollover() : null;
                if (Objects.nonNull(offset) && offset > 0 && Objects.nonNull(rollover)) {
                    seriesEntity.setOffset(offset);
                    seriesEntity.setRollover(rollover);
                    seriesEntity.setHasTooltip(true);
                } else {
                    seriesEntity.setHasTooltip(false);
                }

                // The highest non-null status of the group is kept. Statuses 2 and 1 give 2.
                Integer status = tariffEntities.stream()
                        .map(CurrentUsageResponse::getStatus)
                        .filter(Objects::nonNull)
                        .max(Integer::compareTo)
                        .orElse(null);

                if (Objects.nonNull(status)) {
                    seriesEntity.setStatus(status);
                }

            }

            ArrayList<Object> data = new ArrayList<>();

            for (String date : columnLabelArray) {
                // mapToInt unboxes each value, so the preceding null filter is what keeps a
                // missing value from throwing NullPointerException here.
                int domesticInternetSum = tariffEntities.stream()
                        .filter(e -> e.getDate().equals(date) && e.getDomesticInternet() != null)
                        .mapToInt(CurrentUsageResponse::getDomesticInternet)
                        .sum();

                // Values 3 and 4 on one date give 7. Rows present but summing to 0 give 0, and a
                // date with no value gives "-".
                if (domesticInternetSum > 0) {
                    data.add(domesticInternetSum);

                } else if (domesticInternetSum == 0 && tariffEntities.stream()
                        .anyMatch(e -> e.getDate().equals(date) && e.getDomesticInternet() != null)) {
                    data.add(0);

                } else {
                    data.add("-");

                }
            }
            seriesEntity.setData(data);

            series.add(seriesEntity);
        }
        // The total series is added only when at least two tariff groups exist. A single tariff's
        // bars already show its own total.
        if (groupedByTariff.size() > 1) {
            BarChartSeriesEntity totalSeries = new BarChartSeriesEntity();
            // The total series carries the fixed name "Toplam" rather than a bundle lookup, so it
            // is the same for every user locale.
            totalSeries.setName("Toplam");
            totalSeries.setStack("1");
            // The total flag and the shared stack "1" place this series alongside the tariff
            // series. Its position at the end of the list follows from being added after the loop.
            totalSeries.setTotal(true);

            ArrayList<Object> totalData = new ArrayList<>();
            for (String date : columnLabelArray) {
                // For each date, this takes the first non-null totalUsage found across all tariff
                // groups rather than adding them up. Rows carrying 10 and 10 give 10, not 20. If
                // rows disagree, the result depends on the map's iteration order.
                Optional<Integer> dateTotal = groupedByTariff.values().stream()
                        .flatMap(Collection::stream)
                        .filter(e -> e.getDate().equals(date) && e.getTotalUsage() != null)
                        .map(CurrentUsageResponse::getTotalUsage)
                        .findFirst();
                // A date with no totalUsage on any row gets 0 here, unlike the tariff series,
                // which put "-" for a missing value.
                totalData.add(dateTotal.orElse(0));
            }
            totalSeries.setData(totalData);
            series.add(totalSeries);
        }

        List<CurrentUsageResponse> tooltips = new ArrayList<>();
        // Tooltip dates come from the job-order rows and then the travel rows, with duplicates and
        // nulls removed and first-seen order kept.
        Set<String> uniqueDatesJob = Stream.concat(
                        currentUsageInternetJobOrderGraph.stream()
                                .filter(info -> info.getDate() != null)
                                .map(info -> info.getDate()),
                        travelsData.stream()
                                .filter(info -> info.getDate() != null)
                                .map(info -> info.getDate())
                )
                .collect(Collectors.toCollection(LinkedHashSet::new));

        for (String date : uniqueDatesJob) {
            // Job-order tooltips for a date are the non-null tooltips of rows whose dateTime
            // starts with that date, joined by "<br>".
            String operations = currentUsageInternetJobOrderGraph.stream()
                    .filter(info -> info.getDateTime() != null && info.getDateTime().startsWith(date))
                    .map(CurrentUsageResponse::getTooltip)
                    .filter(Objects::nonNull)
                    .collect(Collectors.joining("<br>"));

            String travels = travelsData.stream()
                    .filter(info -> info.getDateTime() != null && info.getDateTime().startsWith(date))
                    .map(CurrentUsageResponse::getTooltip)
                    .filter(Objects::nonNull)
                    .collect(Collectors.joining("<br>"));

            CurrentUsageResponse response = new CurrentUsageResponse();
            if (!operations.isEmpty()) {
                response.setOperation(operations);
            }
            if (!travels.isEmpty()) {
                response.setTravel(travels);
            }
            // Exactly one entry goes in per tooltip date; dates without any text get an empty
            // response object.
            tooltips.add((response.getOperation() == null && response.getTravel() == null) ? new CurrentUsageResponse() : response);
        }
        // The localized domestic-internet title is looked up when the response is built, so a
        // missing key fails only after all the chart work is done.
        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .series(series)
                .tooltips(tooltips)
                .reportTitle(bundle.getString("current_internet_usage_bar_name"))
                .build();
    }

    /**
     * Builds the domestic SMS chart in the same way as getCurrentUsageInternet: per-tariff sums of
     * getDomesticSms, a total series when several tariffs exist, and date-prefix tooltips.
     */
    public BarReportResponse getCurrentUsageSms(List<CurrentUsageResponse> currentUsageSmsGraph, List<CurrentUsageResponse> currentUsageSmsJobOrderGraph, List<CurrentUsageResponse> travelsData) {
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        Set<String> uniqueDates = new LinkedHashSet<>();
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();

        for (CurrentUsageResponse entity : currentUsageSmsGraph) {
            uniqueDates.add(entity.getDate());
        }

        ArrayList<String> columnLabelArray = new ArrayList<>(uniqueDates);
        // Rows with no tariff name are left out of every series but still add their date to the
        // categories.
        Map<String, List<CurrentUsageResponse>> groupedByTariff = currentUsageSmsGraph.stream()
                .filter(entity -> entity.getTariffName() != null)
                .collect(Collectors.groupingBy(CurrentUsageResponse::getTariffName));

        for (Map.Entry<String, List<CurrentUsageResponse>> entry : groupedByTariff.entrySet()) {
            String tariffName = entry.getKey();
            List<CurrentUsageResponse> tariffEntities = entry.getValue();

            BarChartSeriesEntity seriesEntity = new BarChartSeriesEntity();
            seriesEntity.setStack("1");
            seriesEntity.setName(tariffName);

            if (!tariffEntities.isEmpty()) {
                // The tariff's first row alone decides whether offset, rollover and the tooltip
                // flag are set.
                CurrentUsageResponse firstUsage = tariffEntities.get(0);
                Integer offset = Objects.nonNull(firstUsage.getOffset()) ? firstUsage.getOffset() : null;
                Integer rollover = Objects.nonNull(firstUsage.getRollover()) ? firstUsage.getRollover() : null;
                if (Objects.nonNull(offset) && offset > 0 && Objects.nonNull(rollover)) {
                    seriesEntity.setOffset(offset);
                    seriesEntity.setRollover(rollover);
                    seriesEntity.setHasTooltip(true);
                } else {
                    seriesEntity.setHasTooltip(false);
                }

                Integer status = tariffEntities.stream()
                        .map(CurrentUsageResponse::getStatus)
                        .filter(Objects::nonNull)
                        .max(Integer::compareTo)
                        .orElse(null);

                if (Objects.nonNull(status)) {
                    seriesEntity.setStatus(status);
                }

            }
            ArrayList<Object> data = new ArrayList<>();
            for (String date : columnLabelArray) {
                // SMS counts are unboxed after the null filter. For example, 2 and 0 on one date
                // give 2, a lone 0 gives 0, and a date with only null counts gives "-".
                int domesticSmsSum = tariffEntities.stream()
                        .filter(e -> e.getDate().equals(date) && e.getDomesticSms() != null)
                        .mapToInt(CurrentUsageResponse::getDomesticSms)
                        .sum();

                if (domesticSmsSum > 0) {
                    data.add(domesticSmsSum);

                } else if (domesticSmsSum == 0 && tariffEntities.stream()
                        .anyMatch(e -> e.getDate().equals(date) && e.getDomesticSms() != null)) {
                    data.add(0);

                } else {
                    data.add("-");

                }
            }
            seriesEntity.setData(data);
            series.add(seriesEntity);
        }
        // With at least two tariffs, a total series is added whose value per date is the first
        // non-null totalUsage found, or 0 when there is none.
        if (groupedByTariff.size() > 1) {
            BarChartSeriesEntity totalSeries = new BarChartSeriesEntity();
            totalSeries.setName("Toplam");
            totalSeries.setStack("1");
            totalSeries.setTotal(true);

            ArrayList<Object> totalData = new ArrayList<>();
            for (String date : columnLabelArray) {
                Optional<Integer> dateTotal = groupedByTariff.values().stream()
                        .flatMap(Collection::stream)
                        .filter(e -> e.getDate().equals(date) && e.getTotalUsage() != null)
                        .map(CurrentUsageResponse::getTotalUsage)
                        .findFirst();
                totalData.add(dateTotal.orElse(0));
            }
            totalSeries.setData(totalData);
            series.add(totalSeries);
        }

        List<CurrentUsageResponse> tooltips = new ArrayList<>();
        // The SMS job-order dates come first, then travel dates, in first-seen order and with
        // nulls skipped.
        Set<String> uniqueDatesJob = Stream.concat(
                        currentUsageSmsJobOrderGraph.stream()
                                .filter(info -> info.getDate() != null)
                                .map(info -> info.getDate()),
                        travelsData.stream()
                                .filter(info -> info.getDate() != null)
                                .map(info -> info.getDate())
                )
                .collect(Collectors.toCollection(LinkedHashSet::new));

        for (String date : uniqueDatesJob) {
            // Text for a date is gathered from job-order rows whose dateTime begins with it and
            // joined with "<br>".
            String operations = currentUsageSmsJobOrderGraph.stream()
                    .filter(info -> info.getDateTime() != null && info.getDateTime().startsWith(date))
                    .map(CurrentUsageResponse::getTooltip)
                    .filter(Objects::nonNull)
                    .collect(Collectors.joining("<br>"));

            String travels = travelsData.stream()
                    .filter(info -> info.getDateTime() != null && info.getDateTime().startsWith(date))
                    .map(CurrentUsageResponse::getTooltip)
                    .filter(Objects::nonNull)
                    .collect(Collectors.joining("<br>"));

            CurrentUsageResponse response = new CurrentUsageResponse();
            if (!operations.isEmpty()) {
                response.setOperation(operations);
            }
            if (!travels.isEmpty()) {
                response.setTravel(travels);
            }
            // When both joined strings are empty, an empty response object keeps the date's slot.
            tooltips.add((response.getOperation() == null && response.getTravel() == null) ? new CurrentUsageResponse() : response);
        }

        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .tooltips(tooltips)
                .series(series)
                .reportTitle(bundle.getString("current_sms_usage_bar_name"))
                .build();
    }

    /**
     * Builds the domestic voice chart from getDomesticCall in the same way as the SMS chart, with
     * a total series when there are several tariffs.
     */
    public BarReportResponse getCurrentUsageCall(List<CurrentUsageResponse> currentUsageCallGraph,
                                                 List<CurrentUsageResponse> currentUsageCallJobOrderGraph,
                                                 List<CurrentUsageResponse> travelsData) {

        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        Set<String> uniqueDates = new LinkedHashSet<>();
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();

        for (CurrentUsageResponse entity : currentUsageCallGraph) {
            uniqueDates.add(entity.getDate());
        }
        ArrayList<String> columnLabelArray = new ArrayList<>(uniqueDates);
        // Grouping by tariff name again skips rows with a null tariff, which would otherwise make
        // groupingBy throw.
        Map<String, List<CurrentUsageResponse>> groupedByTariff = currentUsageCallGraph.stream()
                .filter(entity -> entity.getTariffName() != null)
                .collect(Collectors.groupingBy(CurrentUsageResponse::getTariffName));

        for (Map.Entry<String, List<CurrentUsageResponse>> entry : groupedByTariff.entrySet()) {
            String tariffName = entry.getKey();
            List<CurrentUsageResponse> tariffEntities = entry.getValue();

            BarChartSeriesEntity seriesEntity = new BarChartSeriesEntity();
            seriesEntity.setStack("1");
            seriesEntity.setName(tariffName);

            if (!tariffEntities.isEmpty()) {
                // Offset and rollover are copied only from the first row of each tariff, and the
                // tooltip flag is on only for a positive offset with a non-null rollover.
                CurrentUsageResponse firstUsage = tariffEntities.get(0);
                Integer offset = Objects.nonNull(firstUsage.getOffset()) ? firstUsage.getOffset() : null;
                Integer rollover = Objects.nonNull(firstUsage.getRollover()) ? firstUsage.getRollover() : null;
                if (Objects.nonNull(offset) && offset > 0 && Objects.nonNull(rollover)) {
                    seriesEntity.setOffset(offset);
                    seriesEntity.setRollover(rollover);
                    seriesEntity.setHasTooltip(true);
                } else {
                    seriesEntity.setHasTooltip(false);
                }

                // The maximum non-null status is kept for the series; if there is none, the status
                // is not set.
                Integer status = tariffEntities.stream()
                        .map(CurrentUsageResponse::getStatus)
                        .filter(Objects::nonNull)
                        .max(Integer::compareTo)
                        .orElse(null);

                if (Objects.nonNull(status)) {
                    seriesEntity.setStatus(status);
                }
            }

            ArrayList<Object> data = new ArrayList<>();
            for (String date : columnLabelArray) {
                // Call amounts for a date are unboxed and summed after nulls are removed. 5 and 5
                // give 10.
                int domesticCallSum = tariffEntities.stream()
                        .filter(e -> e.getDate().equals(date) && e.getDomesticCall() != null)
                        .mapToInt(CurrentUsageResponse::getDomesticCall)
                        .sum();
                // A positive sum is shown as is, a present but zero sum is shown as 0, and a
                // missing value is shown as "-". A negative sum falls through to "-".
                if (domesticCallSum > 0) {
                    data.add(domesticCallSum);

                } else if (domesticCallSum == 0 && tariffEntities.stream()
                        .anyMatch(e -> e.getDate().equals(date) && e.getDomesticCall() != null)) {
                    data.add(0);

                } else {
                    data.add("-");

                }
            }
            boolean onlyZeros = data.stream().allMatch(value -> value.equals(0));
            seriesEntity.setData(data);
            series.add(seriesEntity);
        }

        // The total series is added only for two or more tariff groups.
        if (groupedByTariff.size() > 1) {
            BarChartSeriesEntity totalSeries = new BarChartSeriesEntity();
            totalSeries.setName("Toplam");
            totalSeries.setStack("1");
            totalSeries.setTotal(true);

            ArrayList<Object> totalData = new ArrayList<>();
            for (String date : columnLabelArray) {
                // The per-date total is the first non-null totalUsage across all tariff rows, not
                // a sum of the tariff bars.
                Optional<Integer> dateTotal = groupedByTariff.values().stream()
                        .flatMap(Collection::stream)
                        .filter(e -> e.getDate().equals(date) && e.getTotalUsage() != null)
                        .map(CurrentUsageResponse::getTotalUsage)
                        .findFirst();
                totalData.add(dateTotal.orElse(0));
            }
            totalSeries.setData(totalData);
            series.add(totalSeries);
        }

        List<CurrentUsageResponse> tooltips = new ArrayList<>();
        // Tooltip dates are drawn from the voice job-order list and the shared travel list.
        Set<String> uniqueDatesJob = Stream.concat(
                        currentUsageCallJobOrderGraph.stream()
                                .filter(info -> info.getDate() != null)
                                .map(info -> info.getDate()),
                        travelsData.stream()
                                .filter(info -> info.getDate() != null)
                                .map(info -> info.getDate())
                )
                .collect(Collectors.toCollection(LinkedHashSet::new));

        for (String date : uniqueDatesJob) {
            String operations = currentUsageCallJobOrderGraph.stream()
                    .filter(info -> info.getDateTime() != null && info.getDateTime().startsWith(date))
                    .map(CurrentUsageResponse::getTooltip)
                    .filter(Objects::nonNull)
                    .collect(Collectors.joining("<br>"));

            String travels = travelsData.stream()
                    .filter(info -> info.getDateTime() != null && info.getDateTime().startsWith(date))
                    .map(CurrentUsageResponse::getTooltip)
                    .filter(Objects::nonNull)
                    .collect(Collectors.joining("<br>"));

            CurrentUsageResponse response = new CurrentUsageResponse();
            if (!operations.isEmpty()) {
                response.setOperation(operations);
            }
            if (!travels.isEmpty()) {
                response.setTravel(travels);
            }
            // There is one tooltip per date in the tooltip date set, empty when nothing matched.
            tooltips.add((response.getOperation() == null && response.getTravel() == null) ? new CurrentUsageResponse() : response);
        }

        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .tooltips(tooltips)
                .series(series)
                .reportTitle(bundle.getString("current_voice_usage_bar_name"))
                .build();
    }

    /**
     * Builds the international voice chart from getInternationalVoice following the same steps as
     * getCurrentUsageCall, and titles it with the international usage key.
     */
    public BarReportResponse getCurrentUsageInternational(List<CurrentUsageResponse> currentUsageInternationalGraph, List<CurrentUsageResponse> currentUsageInternationalJobOrderGraph, List<CurrentUsageResponse> travelsData) {

        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        Set<String> uniqueDates = new LinkedHashSet<>();
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();

        for (CurrentUsageResponse entity : currentUsageInternationalGraph) {
            uniqueDates.add(entity.getDate());
        }
        ArrayList<String> columnLabelArray = new ArrayList<>(uniqueDates);
        // Rows with no tariff name are excluded from grouping but still contribute a category
        // date.
        Map<String, List<CurrentUsageResponse>> groupedByTariff = currentUsageInternationalGraph.stream()
                .filter(entity -> entity.getTariffName() != null)
                .collect(Collectors.groupingBy(CurrentUsageResponse::getTariffName));

        for (Map.Entry<String, List<CurrentUsageResponse>> entry : groupedByTariff.entrySet()) {
            String tariffName = entry.getKey();
            List<CurrentUsageResponse> tariffEntities = entry.getValue();

            BarChartSeriesEntity seriesEntity = new BarChartSeriesEntity();
            seriesEntity.setStack("1");
            seriesEntity.setName(tariffName);

            if (!tariffEntities.isEmpty()) {
                // Offset and rollover come from the first row of the tariff only.
                CurrentUsageResponse firstUsage = tariffEntities.get(0);
                Integer offset = Objects.nonNull(firstUsage.getOffset()) ? firstUsage.getOffset() : null;
                Integer rollover = Objects.nonNull(firstUsage.getRollover()) ? firstUsage.getRollover() : null;
                if (Objects.nonNull(offset) && offset > 0 && Objects.nonNull(rollover)) {
                    seriesEntity.setOffset(offset);
                    seriesEntity.setRollover(rollover);
                    seriesEntity.setHasTooltip(true);
                } else {
                    seriesEntity.setHasTooltip(false);
                }

                // The status is the highest non-null status in the tariff's rows.
                Integer status = tariffEntities.stream()
                        .map(CurrentUsageResponse::getStatus)
                        .filter(Objects::nonNull)
                        .max(Integer::compareTo)
                        .orElse(null);

                if (Objects.nonNull(status)) {
                    seriesEntity.setStatus(status);
                }
            }

            ArrayList<Object> data = new ArrayList<>();
            for (String date : columnLabelArray) {
                // International voice values are unboxed after the null filter and summed per
                // date. 1 and 2 give 3.
                int internationalVoiceSum = tariffEntities.stream()
                        .filter(e -> e.getDate().equals(date) && e.getInternationalVoice() != null)
                        .mapToInt(CurrentUsageResponse::getInternationalVoice)
                        .sum();
                // The outcomes are a positive sum, 0 when rows are present but sum to zero, and
                // "-" when no value exists.
                if (internationalVoiceSum > 0) {
                    data.add(internationalVoiceSum);

                } else if (internationalVoiceSum == 0 && tariffEntities.stream()
                        .anyMatch(e -> e.getDate().equals(date) && e.getInternationalVoice() != null)) {
                    data.add(0);

                } else {
                    data.add("-");

                }
            }
            boolean onlyZeros = data.stream().allMatch(value -> value.equals(0));
            seriesEntity.setData(data);
            series.add(seriesEntity);
        }

        // A total series follows only when there are at least two tariffs.
        if (groupedByTariff.size() > 1) {
            BarChartSeriesEntity totalSeries = new BarChartSeriesEntity();
            totalSeries.setName("Toplam");
            totalSeries.setStack("1");
            totalSeries.setTotal(true);

            ArrayList<Object> totalData = new ArrayList<>();
            for (String date : columnLabelArray) {
                // The first non-null totalUsage among all rows of the date is used, so equal
                // totals repeated on several rows are counted once.
                Optional<Integer> dateTotal = groupedByTariff.values().stream()
                        .flatMap(Collection::stream)
                        .filter(e -> e.getDate().equals(date) && e.getTotalUsage() != null)
                        .map(CurrentUsageResponse::getTotalUsage)
                        .findFirst();
                totalData.add(dateTotal.orElse(0));
            }
            totalSeries.setData(totalData);
            series.add(totalSeries);
        }

        List<CurrentUsageResponse> tooltips = new ArrayList<>();
        // The international job-order dates and the travel dates make up the tooltip dates.
        Set<String> uniqueDatesJob = Stream.concat(
                        currentUsageInternationalJobOrderGraph.stream()
                                .filter(info -> info.getDate() != null)
                                .map(info -> info.getDate()),
                        travelsData.stream()
                                .filter(info -> info.getDate() != null)
                                .map(info -> info.getDate())
                )
                .collect(Collectors.toCollection(LinkedHashSet::new));

        for (String date : uniqueDatesJob) {
            String operations = currentUsageInternationalJobOrderGraph.stream()
                    .filter(info -> info.getDateTime() != null && info.getDateTime().startsWith(date))
                    .map(CurrentUsageResponse::getTooltip)
                    .filter(Objects::nonNull)
                    .collect(Collectors.joining("<br>"));

            String travels = travelsData.stream()
                    .filter(info -> info.getDateTime() != null && info.getDateTime().startsWith(date))
                    .map(CurrentUsageResponse::getTooltip)
                    .filter(Objects::nonNull)
                    .collect(Collectors.joining("<br>"));


            CurrentUsageResponse response = new CurrentUsageResponse();
            if (!operations.isEmpty()) {
                response.setOperation(operations);
            }
            if (!travels.isEmpty()) {
                response.setTravel(travels);
            }
            // One tooltip per date is added, empty when no job order or travel matched.
            tooltips.add((response.getOperation() == null && response.getTravel() == null) ? new CurrentUsageResponse() : response);
        }

        return BarReportResponse.builder()
                .categories(columnLabelArray)
                .tooltips(tooltips)
                .series(series)
                .reportTitle(bundle.getString("current_intl_usage_bar_name"))
                .build();
    }

    /**
     * Builds a one-series roaming-internet chart from per-date rows. The series is kept only when
     * the response passed in has series or the collected values are not all zero.
     */
    public BarReportResponse getLinesUsageRoamingInternet(BarReportResponse roamingInternetUsageResponse, List<CurrentUsageResponse> entities) {

        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        // The categories, series and data start empty and are filled only from rows that have a
        // roaming-internet value.
        ArrayList<String> columnLabelArray = new ArrayList<>();
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        BarChartSeriesEntity seriesEntity = new BarChartSeriesEntity();
        seriesEntity.setStack("1");
        // Only the series name comes from the bundle; stack "1" puts all bars in one stack.
        seriesEntity.setName(bundle.getString("last_usages_series_name"));
        ArrayList<Object> futureData = new ArrayList<>();
        ArrayList<Object> data = new ArrayList<>();
        // Rows with a null roaming-internet value are skipped entirely. A -1 adds 0 to data. A
        // date after today adds its value to futureData only. Any other row adds its value to data
        // and null to futureData.
        entities.forEach(entity -> {
            if (entity.getRoamingInternet() != null) {
                columnLabelArray.add(entity.getDate());
                if (!entity.getRoamingInternet().equals(-1)) {
                    // LocalDate.parse expects ISO yyyy-MM-dd text and throws
                    // DateTimeParseException otherwise. LocalDate.now uses the system default time
                    // zone, so the row dated today counts as past.
                    if (LocalDate.parse(entity.getDate()).isAfter(LocalDate.now())) {
                        futureData.add(entity.getRoamingInternet());
                    } else {
                        futureData.add(null);
                        data.add(entity.getRoamingInternet());
                    }
                } else {
                    data.add(0);
                }
            }
        });
        // data holds no nulls in this method, so no null filter is needed. allMatch is true on an
        // empty list, so with no rows allZero is true.
        boolean allZero = data.stream().allMatch(value -> value.equals(0));
        // The series is kept when the response passed in has at least one series or any value is
        // non-zero. For example, an empty response with data [0, 0] keeps no series but still
        // returns the categories.
        if ((roamingInternetUsageResponse.getSeries() != null && !roamingInternetUsageResponse.getSeries().isEmpty()) || !allZero) {
            seriesEntity.setData(data);
            series.add(seriesEntity);
        }
        // Categories are returned even when the series list ends up empty.
        return BarReportResponse.builder().categories(columnLabelArray).series(series).reportTitle(bundle.getString("current_roaming_internet_usage_bar_name")).build();
    }

    /**
     * Same as getLinesUsageRoamingInternet but reads getRoamingCall and uses the roaming-voice
     * title; a -1 value again becomes 0 in data.
     */
    public BarReportResponse getLinesUsageRoamingCall(BarReportResponse roamingVoiceUsageResponse, List<CurrentUsageResponse> entities) {

        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        ArrayList<String> columnLabelArray = new ArrayList<>();
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        BarChartSeriesEntity seriesEntity = new BarChartSeriesEntity();
        seriesEntity.setStack("1");
        seriesEntity.setName(bundle.getString("last_usages_series_name"));
        ArrayList<Object> futureData = new ArrayList<>();
        ArrayList<Object> data = new ArrayList<>();
        // For each row with a roaming-call value: a category is added, a -1 adds 0, a future date
        // adds the value only to futureData, and any other row adds it to data.
        entities.forEach(entity -> {
            if (entity.getRoamingCall() != null) {
                columnLabelArray.add(entity.getDate());
                if (!entity.getRoamingCall().equals(-1)) {
                    if (LocalDate.parse(entity.getDate()).isAfter(LocalDate.now())) {
                        futureData.add(entity.getRoamingCall());
                    } else {
                        futureData.add(null);
                        data.add(entity.getRoamingCall());
                    }
                } else {
                    data.add(0);
                }
            }
        });
        // Without null entries in data, allMatch can compare each value to 0 directly; an empty
        // data list counts as all zero.
        boolean allZero = data.stream().allMatch(value -> value.equals(0));
        // The series is shown if the response passed in has series, or if data holds a non-zero
        // value.
        if ((roamingVoiceUsageResponse.getSeries() != null && !roamingVoiceUsageResponse.getSeries().isEmpty()) || !allZero) {
            seriesEntity.setData(data);
            series.add(seriesEntity);
        }
        return BarReportResponse.builder().categories(columnLabelArray).series(series).reportTitle(bundle.getString("current_roaming_voice_usage_bar_name")).build();
    }

    /**
     * Builds the domestic-internet line chart with two series: past usage in stack "1" and
     * end-of-period values in stack "2". Each is shown under its own condition.
     */
    public BarReportResponse getLinesUsageInternet(BarReportResponse internetUsageResponse, List<CurrentUsageResponse> entities) {

        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        // Each category added by the loop gets exactly one entry in data and one in futureData, so
        // both lists stay aligned with the categories.
        ArrayList<String> columnLabelArray = new ArrayList<>();
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        BarChartSeriesEntity seriesEntity = new BarChartSeriesEntity();
        seriesEntity.setStack("1");
        seriesEntity.setName(bundle.getString("last_usages_series_name"));
        BarChartSeriesEntity futureSeriesEntity = new BarChartSeriesEntity();
        // Stack "2" keeps the end-of-period bars apart from the last-usage bars.
        futureSeriesEntity.setStack("2");
        futureSeriesEntity.setName(bundle.getString("end_of_period_series_name"));
        ArrayList<Object> futureData = new ArrayList<>();
        ArrayList<Object> data = new ArrayList<>();
        // Every non-null value adds a category. A -1 adds 0 to data and null to futureData. A
        // future date adds null to data and its value to futureData. Today or earlier adds the
        // value to data and null to futureData.
        entities.forEach(entity -> {
            if (entity.getDomesticInternet() != null) {
                columnLabelArray.add(entity.getDate());
                if (!entity.getDomesticInternet().equals(-1)) {
                    // The date is parsed as ISO yyyy-MM-dd, and a bad format throws
                    // DateTimeParseException. Today's date is not after today, so it lands in
                    // data.
                    if (LocalDate.parse(entity.getDate()).isAfter(LocalDate.now())) {
                        data.add(null);
                        futureData.add(entity.getDomesticInternet());
                    } else {
                        futureData.add(null);
                        data.add(entity.getDomesticInternet());
                    }
                } else {
                    data.add(0);
                    futureData.add(null);
                }
            }
        });
        // Future dates put null into data, so nulls are filtered out before comparing; calling
        // equals on a null would throw. For example, data [null, 0, 4] gives allZero false, and
        // [null, 0] gives true.
        boolean allZero = data.stream().filter(Objects::nonNull).allMatch(value -> value.equals(0));
        // The last-usage series is kept when the response passed in has series or any past value
        // is non-zero.
        if ((internetUsageResponse.getSeries() != null && !internetUsageResponse.getSeries().isEmpty()) || !allZero) {
            seriesEntity.setData(data);
            series.add(seriesEntity);
        }
        // The end-of-period series needs the response passed in to have series and futureData to
        // be non-empty, or else some non-zero past value. Since futureData gets one entry per
        // category, it is non-empty as soon as any row had a value.
        if ((internetUsageResponse.getSeries() != null && !internetUsageResponse.getSeries().isEmpty() && !futureData.isEmpty()) || !allZero) {
            futureSeriesEntity.setData(futureData);
            series.add(futureSeriesEntity);
        }
        // The response carries both series in the order they were added, last usage first.
        return BarReportResponse.builder().categories(columnLabelArray).series(series).reportTitle(bundle.getString("current_internet_usage_bar_name")).build();
    }

    /**
     * Same two-series construction as getLinesUsageInternet, reading getDomesticSms and using the
     * SMS title.
     */
    public BarReportResponse getLinesUsageSms(BarReportResponse smsUsageResponse, List<CurrentUsageResponse> entities) {

        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        ArrayList<String> columnLabelArray = new ArrayList<>();
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        BarChartSeriesEntity seriesEntity = new BarChartSeriesEntity();
        seriesEntity.setStack("1");
        seriesEntity.setName(bundle.getString("last_usages_series_name"));
        BarChartSeriesEntity futureSeriesEntity = new BarChartSeriesEntity();
        futureSeriesEntity.setStack("2");
        futureSeriesEntity.setName(bundle.getString("end_of_period_series_name"));
        ArrayList<Object> futureData = new ArrayList<>();
        ArrayList<Object> data = new ArrayList<>();
        // Every row with a non-null SMS value adds a category and one entry each to data and
        // futureData: 0 and null for -1, null and the value for a future date, and otherwise the
        // value and null.
        entities.forEach(entity -> {
            if (entity.getDomesticSms() != null) {
                columnLabelArray.add(entity.getDate());
                if (!entity.getDomesticSms().equals(-1)) {
                    if (LocalDate.parse(entity.getDate()).isAfter(LocalDate.now())) {
                        data.add(null);
                        futureData.add(entity.getDomesticSms());

                    } else {
                        futureData.add(null);
                        data.add(entity.getDomesticSms());
                    }
                } else {
                    data.add(0);
                    futureData.add(null);
                }
            }
        });
        // The nulls that future dates leave in data are removed before the all-zero check; with no
        // past values at all, allZero is true.
        boolean allZero = data.stream().filter(Objects::nonNull).allMatch(value -> value.equals(0));
        if ((smsUsageResponse.getSeries() != null && !smsUsageResponse.getSeries().isEmpty()) || !allZero) {
            seriesEntity.setData(data);
            series.add(seriesEntity);
        }
        // The end-of-period series appears when the response passed in has series and there is at
        // least one category, or when a past value is non-zero.
        if ((smsUsageResponse.getSeries() != null && !smsUsageResponse.getSeries().isEmpty() && !futureData.isEmpty()) || !allZero) {
            futureSeriesEntity.setData(futureData);
            series.add(futureSeriesEntity);
        }
        return BarReportResponse.builder().categories(columnLabelArray).series(series).reportTitle(bundle.getString("current_sms_usage_bar_name")).build();
    }

    /**
     * Same two-series construction as getLinesUsageInternet, reading getDomesticCall and using the
     * voice title.
     */
    public BarReportResponse getLinesUsageCall(BarReportResponse voiceUsageResponse, List<CurrentUsageResponse> entities) {
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        ArrayList<String> columnLabelArray = new ArrayList<>();
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        BarChartSeriesEntity seriesEntity = new BarChartSeriesEntity();
        seriesEntity.setStack("1");
        seriesEntity.setName(bundle.getString("last_usages_series_name"));
        BarChartSeriesEntity futureSeriesEntity = new BarChartSeriesEntity();
        futureSeriesEntity.setStack("2");
        futureSeriesEntity.setName(bundle.getString("end_of_period_series_name"));
        ArrayList<Object> futureData = new ArrayList<>();
        ArrayList<Object> data = new ArrayList<>();
        // Rows with a null call value add nothing, so categories, data and futureData all skip
        // them alike.
        entities.forEach(entity -> {
            if (entity.getDomesticCall() != null) {
                columnLabelArray.add(entity.getDate());
                if (!entity.getDomesticCall().equals(-1)) {
                    // A date after today puts null in data and the value in futureData. A -1 puts
                    // 0 in data and null in futureData.
                    if (LocalDate.parse(entity.getDate()).isAfter(LocalDate.now())) {
                        data.add(null);
                        futureData.add(entity.getDomesticCall());
                    } else {
                        futureData.add(null);
                        data.add(entity.getDomesticCall());
                    }
                } else {
                    data.add(0);
                    futureData.add(null);
                }
            }
        });
        // Dropping nulls first lets a list like [null, 0] count as all zero instead of throwing on
        // null.equals.
        boolean allZero = data.stream().filter(Objects::nonNull).allMatch(value -> value.equals(0));
        if ((voiceUsageResponse.getSeries() != null && !voiceUsageResponse.getSeries().isEmpty()) || !allZero) {
            seriesEntity.setData(data);
            series.add(seriesEntity);
        }
        // The end-of-period series follows the same rule as the last-usage series, plus the need
        // for at least one entry when the response passed in is the deciding reason.
        if ((voiceUsageResponse.getSeries() != null && !voiceUsageResponse.getSeries().isEmpty() && !futureData.isEmpty()) || !allZero) {
            futureSeriesEntity.setData(futureData);
            series.add(futureSeriesEntity);
        }
        return BarReportResponse.builder().categories(columnLabelArray).series(series).reportTitle(bundle.getString("current_voice_usage_bar_name")).build();
    }

    /**
     * Same two-series construction as getLinesUsageInternet, reading getInternationalVoice and
     * using the international title.
     */
    public BarReportResponse getLinesUsageInternational(BarReportResponse internationalUsageResponse, List<CurrentUsageResponse> entities) {
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        ArrayList<String> columnLabelArray = new ArrayList<>();
        ArrayList<BarChartSeriesEntity> series = new ArrayList<>();
        BarChartSeriesEntity seriesEntity = new BarChartSeriesEntity();

        seriesEntity.setStack("1");
        seriesEntity.setName(bundle.getString("last_usages_series_name"));
        BarChartSeriesEntity futureSeriesEntity = new BarChartSeriesEntity();
        futureSeriesEntity.setStack("2");
        futureSeriesEntity.setName(bundle.getString("end_of_period_series_name"));

        ArrayList<Object> futureData = new ArrayList<>();
        ArrayList<Object> data = new ArrayList<>();
        // Each row with a non-null international voice value adds one category and one aligned
        // entry in both data and futureData. A -1 becomes 0 in data, and a future date moves the
        // value into futureData.
        entities.forEach(entity -> {
            if (entity.getInternationalVoice() != null) {
                columnLabelArray.add(entity.getDate());
                if (!entity.getInternationalVoice().equals(-1)) {
                    if (LocalDate.parse(entity.getDate()).isAfter(LocalDate.now())) {
                        data.add(null);
                        futureData.add(entity.getInternationalVoice());
                    } else {
                        futureData.add(null);
                        data.add(entity.getInternationalVoice());
                    }
                } else {
                    data.add(0);
                    futureData.add(null);
                }
            }
        });
        // Nulls from future-dated rows are ignored in the check, so only past values decide
        // whether everything is zero.
        boolean allZero = data.stream().filter(Objects::nonNull).allMatch(value -> value.equals(0));
        // The last-usage series is kept when the response passed in has series or any past value
        // is non-zero.
        if ((internationalUsageResponse.getSeries() != null && !internationalUsageResponse.getSeries().isEmpty()) || !allZero) {

            seriesEntity.setData(data);
            series.add(seriesEntity);
        }
        // The end-of-period series is added under the same conditions as in the other domestic
        // line charts, after the last-usage series.
        if ((internationalUsageResponse.getSeries() != null && !internationalUsageResponse.getSeries().isEmpty() && !futureData.isEmpty()) || !allZero) {
            futureSeriesEntity.setData(futureData);
            series.add(futureSeriesEntity);
        }
        return BarReportResponse.builder().categories(columnLabelArray).series(series).reportTitle(bundle.getString("current_intl_usage_bar_name")).build();
    }
}
