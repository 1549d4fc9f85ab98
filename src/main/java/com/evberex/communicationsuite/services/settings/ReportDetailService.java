/*
 * Builds the report detail filter options for a page. The JSON filter set stored for the page and
 * login application is parsed, and each entry becomes a GenericFilterModal with localized text.
 * The time-distribution options are then trimmed to suit the report's date range. getDetailValues
 * drives the flow and passes the built list to filterDistributionByTimeFilters. The locale and
 * login type come from the current ContextManager context.
 */
package com.evberex.communicationsuite.services.settings;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.evberex.communicationsuite.models.options.GenericFilterModal;
import com.evberex.communicationsuite.models.reports.requests.BaseReportRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.settings.IReportDetailRepository;
import com.evberex.communicationsuite.services.interfaces.settings.IReportDetailService;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.context.Context;
import com.evberex.communicationsuite.utilities.context.ContextManager;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.ResourceBundle;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class ReportDetailService implements IReportDetailService, LoggerSupport {

    private final IReportDetailRepository reportDetailRepository;
    private final ObjectMapper mapper;

    @Override
    public Map<String, List<GenericFilterModal>> getDetailValues(BaseReportRequest request, String pageId) {
        Context context = ContextManager.get();
        User user = context.getUser();

        String application = context.getLoginType();

        ResourceBundle resourceBundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Map<String, List<GenericFilterModal>> result = new HashMap<>();
        List<GenericFilterModal> preparedFilters = new ArrayList<>();

        try {
            // With no login type in the context, the set for the "cs" application is read. An
            // "entity" list is expected; if it is absent, the loop fails and the result carries an
            // empty list.
            Map<String, List<LinkedHashMap>> map = mapper.readValue(reportDetailRepository.getDetailSet(pageId, Objects.nonNull(application) ? application : "cs"), Map.class);
            List<LinkedHashMap> filters = map.get("entity");

            for (LinkedHashMap filter : filters) {
                GenericFilterModal modal = new GenericFilterModal();

                try {
                    // The stored text is tried as a message-bundle key; a key that is not in the
                    // bundle is shown as raw text.
                    modal.setText(resourceBundle.getString(filter.get("text").toString()));
                } catch (MissingResourceException exception) {
                    modal.setText(filter.get("text").toString());
                }

                modal.setValue(filter.get("value").toString());
                // disabled stays null when the entry omits it, so an absent flag stays distinct
                // from false.
                modal.setDisabled(Objects.isNull(filter.get("disabled")) ? null : Boolean.parseBoolean(filter.get("disabled").toString()));
                preparedFilters.add(modal);
            }

            preparedFilters = filterDistributionByTimeFilters(preparedFilters, request, pageId);
        } catch (Exception e) {
            getLogger().error("ERROR:: An error occurred while getting report detail filters!");
        } finally {
            result.put("entity", preparedFilters);
        }

        return result;
    }

    /**
     * The first matching rule decides, so dateType 9 outranks dateType 8 and short spans outrank
     * the year rule. Spans count whole units truncated toward zero, so 1 hour 59 minutes counts as
     * 1 hour.
     */
    private List<GenericFilterModal> filterDistributionByTimeFilters(List<GenericFilterModal> preparedFilters, BaseReportRequest request, String pageId) {
        List<String> distributionByTimeValues = List.of("hours", "days", "months", "quarters", "years");

        if (preparedFilters.stream().noneMatch(preparedFilter -> distributionByTimeValues.contains(preparedFilter.getValue()))) {
            return preparedFilters;
        }

        final DateTimeFormatter formatterDate = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        // Dates must match yyyy-MM-dd HH:mm:ss or parsing throws. A missing date defaults to now,
        // so with both missing the span is zero and every time option is dropped by the next
        // check.
        final LocalDateTime startDate = Objects.nonNull(request.getDateStart()) ? LocalDateTime.parse(request.getDateStart(), formatterDate) : LocalDateTime.now();
        final LocalDateTime endDate = Objects.nonNull(request.getDateEnd()) ? LocalDateTime.parse(request.getDateEnd(), formatterDate) : LocalDateTime.now();

        // An end before the start gives a negative span, which also lands here. This is the only
        // branch that also drops the distributionByTimeGroupingString option; the other branches
        // keep it.
        if (request.getDateType().equals(9) || ChronoUnit.HOURS.between(startDate, endDate) < 2 || (ChronoUnit.HOURS.between(startDate, endDate) < 24 && pageId.equals("report.call.list.date"))) {
            return preparedFilters
                    .stream()
                    .filter(preparedFilter -> !distributionByTimeValues.contains(preparedFilter.getValue()) && !preparedFilter.getValue().equals("distributionByTimeGroupingString"))
                    .toList();
        }

        // A span of a year or more, or dateType 8, keeps every option.
        if (ChronoUnit.YEARS.between(startDate, endDate) >= 1 || request.getDateType().equals(8)) {
            return preparedFilters;
        }

        if (ChronoUnit.MONTHS.between(startDate, endDate) >= 6) {
            return preparedFilters
                    .stream()
                    .filter(preparedFilter -> !preparedFilter.getValue().equals("years"))
                    .toList();
        }

        if (ChronoUnit.MONTHS.between(startDate, endDate) >= 1) {
            return preparedFilters
                    .stream()
                    .filter(preparedFilter -> !preparedFilter.getValue().equals("years") && !preparedFilter.getValue().equals("quarters"))
                    .toList();
        }

        // Example: a 60-hour span has zero whole months, matches here, and keeps hours and days. A
        // 30-hour span falls through to the last return and keeps only hours.
        if (ChronoUnit.HOURS.between(startDate, endDate) >= 48) {
            return preparedFilters
                    .stream()
                    .filter(preparedFilter -> !preparedFilter.getValue().equals("years") && !preparedFilter.getValue().equals("quarters") && !preparedFilter.getValue().equals("months"))
                    .toList();
        }

        return preparedFilters
                .stream()
                .filter(preparedFilter -> !preparedFilter.getValue().equals("years") && !preparedFilter.getValue().equals("quarters") && !preparedFilter.getValue().equals("months") && !preparedFilter.getValue().equals("days"))
                .toList();
    }
}
