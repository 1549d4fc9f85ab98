/*
 * Builds the date-period choices offered for a report request. getDetailValues asks
 * allowedDatePeriods which period names fit the request's span. It turns each one into an option
 * whose text comes from the "messages" bundle in the signed-in user's locale and whose value is
 * the bare period name. allowedDatePeriods parses the start and end strings with one fixed
 * pattern, then tests span thresholds from widest to narrowest and returns at the first match.
 */
package com.evberex.communicationsuite.services.settings;

import com.evberex.communicationsuite.models.options.GenericFilterModal;
import com.evberex.communicationsuite.models.reports.requests.BaseReportRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.interfaces.settings.IDateDetailService;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.context.ContextManager;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;

import org.springframework.stereotype.Service;

/**
 * The date periods (hours, days, months, quarters, years) a date report can be broken down by,
 * limited to those that make sense for the request's date range. Same result shape as
 * ReportDetailService: the options under the key "entity".
 */
@Service
public class DateDetailService implements IDateDetailService, LoggerSupport {

    /**
     * Ordered finest to coarsest; every narrower result returned below is a prefix of this list,
     * so options always appear finest first.
     */
    private static final List<String> DATE_PERIODS = List.of("hours", "days", "months", "quarters", "years");

    /**
     * Both dates must match exactly: a value with a T separator or without seconds fails to parse.
     */
    private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    @Override
    public Map<String, List<GenericFilterModal>> getDetailValues(BaseReportRequest request) {
        User user = ContextManager.get().getUser();
        // Each period name needs a matching "Call_list_date_by_" key in this bundle, or getString
        // throws MissingResourceException.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        List<GenericFilterModal> dateDetails = new ArrayList<>();
        // An empty period list gives an empty option list under the key, not a missing key.
        for (String datePeriod : allowedDatePeriods(request)) {
            dateDetails.add(GenericFilterModal.builder()
                    .text(bundle.getString("Call_list_date_by_" + datePeriod))
                    .value(datePeriod)
                    .build());
        }

        Map<String, List<GenericFilterModal>> result = new HashMap<>();
        result.put("entity", dateDetails);
        return result;
    }

    /**
     * The same span rules as the distribution-by-time options of the report details: date ranges
     * (type 9) or a span under 2 hours allow none; a span of a year or more, or date type 8, allows
     * all; 6 months and more drops years; 1 month and more also drops quarters; 48 hours and more
     * keeps hours and days; below that only hours.
     */
    private List<String> allowedDatePeriods(BaseReportRequest request) {
        final LocalDateTime startDate;
        final LocalDateTime endDate;
        try {
            // A missing date becomes now.
            startDate = Objects.nonNull(request.getDateStart()) ? LocalDateTime.parse(request.getDateStart(), DATE_FORMATTER) : LocalDateTime.now();
            endDate = Objects.nonNull(request.getDateEnd()) ? LocalDateTime.parse(request.getDateEnd(), DATE_FORMATTER) : LocalDateTime.now();
        } catch (DateTimeParseException e) {
            getLogger().error("ERROR:: Date detail values: the request dates could not be parsed!");
            // On unparsable dates all periods are offered rather than none.
            return DATE_PERIODS;
        }

        // between counts whole units and truncates, so a 1h59m span gives 1 and allows nothing; an
        // end before the start gives a negative count and also lands here.
        if (Objects.equals(request.getDateType(), 9) || ChronoUnit.HOURS.between(startDate, endDate) < 2) {
            return List.of();
        }
        // Date type 8 wins over the span, e.g. a 3-day request of type 8 still gets all five
        // periods.
        if (ChronoUnit.YEARS.between(startDate, endDate) >= 1 || Objects.equals(request.getDateType(), 8)) {
            return DATE_PERIODS;
        }
        // Whole months only: 5 months and 30 days counts as 5 and falls through to the next check.
        if (ChronoUnit.MONTHS.between(startDate, endDate) >= 6) {
            return List.of("hours", "days", "months", "quarters");
        }
        if (ChronoUnit.MONTHS.between(startDate, endDate) >= 1) {
            return List.of("hours", "days", "months");
        }
        // Reached for spans of 2 whole hours up to just under a month, e.g. 50 hours is 0 months
        // but at least 48, so hours and days.
        if (ChronoUnit.HOURS.between(startDate, endDate) >= 48) {
            return List.of("hours", "days");
        }
        return List.of("hours");
    }
}
