/*
 * Collects static helpers used while building call and report queries and their display text.
 * Date-range codes and relative specs become "yyyy-MM-dd HH:mm:ss" start and end strings, and
 * open-ended ranges end at the current time floored to the half minute. Filter text typed by users
 * goes through rangeParser, whose [min, max, negation] lists feed convertValueFilters,
 * convertNuxtValueFilters and convertRangeParserCustomNumberFields, while phone and CDR number
 * inputs are split by gsmValidator and setCdrCustomFieldNuxt. Paging helpers cap page, offset and
 * fetch by an optional top limit, and several methods read the current user's locale through
 * ContextManager to pick message bundles and date formats. No field holds state besides one
 * message constant, so the methods need no call order.
 */
package com.evberex.communicationsuite.utilities.helpers;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.evberex.communicationsuite.enums.TimeUnitEnums;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.DateRangeParams;
import com.evberex.communicationsuite.models.reports.CdrFieldNuxt;
import com.evberex.communicationsuite.models.reports.CdrFields;
import com.evberex.communicationsuite.models.reports.DateRange;
import com.evberex.communicationsuite.models.reports.PhoneNumber;
import com.evberex.communicationsuite.models.reports.ValueFilters;
import com.evberex.communicationsuite.models.reports.requests.BaseReportRequest;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.requests.ReportLogsReportRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.context.ContextManager;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.InvalidParameterException;
import java.sql.Timestamp;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.YearMonth;
import java.time.chrono.IsoChronology;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.FormatStyle;
import java.time.format.TextStyle;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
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
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.poi.ss.usermodel.DateUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * Every member is static, so the class is used without instances; warnings go through
 * LoggerSupport.getLogger with a fixed name rather than an instance logger.
 */
public class ReportHelper implements LoggerSupport {

    /**
     * Maps the numeric date type in params to a DateRange of "yyyy-MM-dd HH:mm:ss" strings, each
     * case computing both ends from the single clock read in now. Open-ended periods such as
     * today, this week, this month and this year end at getNowWithMinusThirtySecs, which reads the
     * clock again, unless params.isTravelReport() asks for the last second of the period. Unlisted
     * codes, and cases whose required inputs are missing, return a DateRange made by its
     * no-argument constructor.
     */
    public static DateRange getStartAndEndDatesByDateTypes(final DateRangeParams params) {
        // One pattern serves both the output strings and the parsing of custom dates in case 9, so
        // those inputs must carry a time part.
        DateTimeFormatter formatterDateTime = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        LocalDateTime now = LocalDateTime.now();
        DateRange dates = new DateRange();
        switch (params.getType()) {
            case 1:
                // Today: from 00:00:00 to 23:59:59 for travel reports, otherwise to the current
                // time floored to :00 or :30 seconds, e.g. at 14:07:45 the end is 14:07:30.
                dates = DateRange.builder().startDate(formatterDateTime.format(LocalDateTime.of(now.getYear(), now.getMonth().getValue(), now.getDayOfMonth(), 0, 0, 0))).endDate(params.isTravelReport() ?
                        formatterDateTime.format(LocalDateTime.of(now.getYear(), now.getMonth().getValue(), now.getDayOfMonth(), 23, 59, 59)) : getNowWithMinusThirtySecs()).build();
                break;
            case 2:
                // Yesterday as a whole day; minusDays(1) crosses month and year boundaries, so on
                // the first of a month the range falls on the previous month's last day.
                dates = DateRange.builder().startDate(formatterDateTime.format(LocalDateTime.of(now.minusDays(1).getYear(), now.minusDays(1).getMonth().getValue(), now.minusDays(1).getDayOfMonth(), 0, 0, 0)))
                        .endDate(formatterDateTime.format(LocalDateTime.of(now.minusDays(1).getYear(), now.minusDays(1).getMonth().getValue(), now.minusDays(1).getDayOfMonth(), 23, 59, 59))).build();
                break;
            case 3:
                // This ISO week: with(DayOfWeek.MONDAY) stays inside the Monday-to-Sunday week, so
                // on a Sunday it moves back six days, and with(DayOfWeek.SUNDAY) moves forward to
                // that week's Sunday for the travel end.
                dates = DateRange.builder().startDate(formatterDateTime.format(LocalDateTime
                        .of(now.with(DayOfWeek.MONDAY).getYear(), now.with(DayOfWeek.MONDAY).getMonth().getValue(), now.with(DayOfWeek.MONDAY).getDayOfMonth(), 0, 0, 0)))
                        .endDate(params.isTravelReport() ?
                                formatterDateTime.format(LocalDateTime.of(now.with(DayOfWeek.SUNDAY).getYear(), now.with(DayOfWeek.SUNDAY).getMonth().getValue(), now.with(DayOfWeek.SUNDAY).getDayOfMonth(), 23, 59, 59)) : getNowWithMinusThirtySecs()).build();
                break;
            case 4:
                // Previous week: this week's Monday and Sunday are each moved back seven days,
                // giving Monday 00:00:00 to Sunday 23:59:59.
                dates = DateRange.builder().startDate(formatterDateTime.format(LocalDateTime.of(now.with(DayOfWeek.MONDAY).minusWeeks(1).getYear(),
                        now.with(DayOfWeek.MONDAY).minusWeeks(1).getMonth().getValue(), now.with(DayOfWeek.MONDAY).minusWeeks(1).getDayOfMonth(), 0, 0, 0)))
                        .endDate(formatterDateTime.format(LocalDateTime.of(now.with(DayOfWeek.SUNDAY).minusWeeks(1).getYear(),
                                now.with(DayOfWeek.SUNDAY).minusWeeks(1).getMonth().getValue(), now.with(DayOfWeek.SUNDAY).minusWeeks(1).getDayOfMonth(), 23, 59, 59))).build();
                break;
            case 5:
                // This month from day 1; the travel end uses lastDayOfMonth, so it is 28, 29, 30
                // or 31 as the month requires.
                dates = DateRange.builder().startDate(formatterDateTime.format(LocalDateTime.of(now.getYear(), now.getMonth().getValue(), 1, 0, 0, 0)))
                        .endDate(params.isTravelReport() ?
                                formatterDateTime.format(LocalDateTime.of(now.getYear(), now.getMonth().getValue(), now.with(TemporalAdjusters.lastDayOfMonth()).getDayOfMonth(), 23, 59, 59)) : getNowWithMinusThirtySecs()).build();
                break;
            case 6:
                // Previous month in full; the year also comes from now.minusMonths(1), so in month
                // 1 the range lies in month 12 of the prior year.
                dates = DateRange.builder().startDate(formatterDateTime.format(LocalDateTime.of(now.minusMonths(1).getYear(), now.minusMonths(1).getMonth().getValue(), 1, 0, 0, 0)))
                        .endDate(formatterDateTime.format(LocalDateTime.of(now.minusMonths(1).getYear(), now.minusMonths(1).getMonth().getValue(), now.minusMonths(1).with(TemporalAdjusters.lastDayOfMonth()).getDayOfMonth(), 23, 59, 59))).build();
                break;
            case 7:
                // This year: the day-of-year of firstDayOfYear is always 1, so the start is month
                // 1, day 1 at midnight; the travel end is the year's last second.
                dates = DateRange.builder().startDate(formatterDateTime.format(LocalDateTime.of(now.getYear(), 1, now.with(TemporalAdjusters.firstDayOfYear()).getDayOfYear(), 0, 0, 0)))
                        .endDate(params.isTravelReport() ?
                                formatterDateTime.format(LocalDateTime.of(now.getYear(), 12, 31, 23, 59, 59)) : getNowWithMinusThirtySecs()).build();
                break;
            case 8:
                // Everything up to the floored current time, starting at the fixed earliest
                // timestamp written in the code.
                dates = DateRange.builder().startDate(formatterDateTime.format(LocalDateTime.of(1970, 1, 1, 0, 0, 0))).endDate(getNowWithMinusThirtySecs()).build();
                break;
            case 9:
                // Custom range: both strings must be non-empty. LocalDate.parse with the full
                // date-time pattern throws DateTimeParseException for date-only text, and only the
                // date part is kept, widened to 00:00:00 and 23:59:59. If either string is
                // missing, dates stays the empty range created above.
                if ((params.getDateStart() != null && !params.getDateStart().equals("")) && params.getDateEnd() != null && !params.getDateEnd().equals("")) {
                    LocalDate start = LocalDate.parse(params.getDateStart(), formatterDateTime);
                    LocalDate end = LocalDate.parse(params.getDateEnd(), formatterDateTime);
                    dates = DateRange.builder().startDate(formatterDateTime.format(LocalDateTime.of(start.getYear(), start.getMonth().getValue(), start.getDayOfMonth(), 0, 0, 0)))
                            .endDate(formatterDateTime.format(LocalDateTime.of(end.getYear(), end.getMonth().getValue(), end.getDayOfMonth(), 23, 59, 59))).build();
                }
                break;
            case 10:
                // Last 30 days: from midnight 30 days ago up to the floored current time, so the
                // span is 30 whole days plus the elapsed part of today.
                dates = DateRange.builder().startDate(formatterDateTime.format(LocalDateTime.of(now.minusDays(30).getYear(), now.minusDays(30).getMonth().getValue(), now.minusDays(30).getDayOfMonth(), 0, 0, 0)))
                        .endDate(getNowWithMinusThirtySecs()).build();
                break;
            case 11:
                // Same as case 10 with seven days.
                dates = DateRange.builder().startDate(formatterDateTime.format(LocalDateTime.of(now.minusDays(7).getYear(), now.minusDays(7).getMonth().getValue(), now.minusDays(7).getDayOfMonth(), 0, 0, 0)))
                        .endDate(getNowWithMinusThirtySecs()).build();
                break;
            case 12:
                // Last N minutes with seconds kept, e.g. N = 90 at 14:07:45 gives 12:37:45 to
                // 14:07:30; a null time range leaves the empty DateRange.
                if (Objects.nonNull(params.getTimeRange())) {
                    dates = DateRange.builder().startDate(formatterDateTime.format(LocalDateTime.of(now.minusMinutes(params.getTimeRange().intValue()).getYear(), now.minusMinutes(params.getTimeRange().intValue()).getMonth().getValue(), now.minusMinutes(params.getTimeRange().intValue()).getDayOfMonth(), now.minusMinutes(params.getTimeRange().intValue()).getHour(), now.minusMinutes(params.getTimeRange().intValue()).getMinute(), now.minusMinutes(params.getTimeRange().intValue()).getSecond())))
                            .endDate(getNowWithMinusThirtySecs()).build();
                }
                break;
            case 13:
                // Relative range by unit: the unit is compared with the MINUTE, HOUR, DAY and
                // MONTH values of TimeUnitEnums, and any other unit leaves the empty DateRange set
                // just below. Every branch calls getTimeRange().intValue(), so the time range must
                // be non-null here.
                if (Objects.nonNull(params.getTimeUnit())) {
                    dates = new DateRange();
                    if (params.getTimeUnit().equals(TimeUnitEnums.MINUTE.getValue())) {
                        // Ranges of 1440 minutes or more go back 60 minutes less, e.g. 1440 starts
                        // 1380 minutes (23 hours) back; shorter ranges go back exactly N minutes.
                        LocalDateTime minuteStart = now.minusMinutes((params.getTimeRange().intValue() >= 1440 ? (long) (params.getTimeRange().intValue() - 60) : params.getTimeRange().intValue()));
                        dates = DateRange.builder().startDate(formatterDateTime.format(LocalDateTime.of(minuteStart.getYear(), minuteStart.getMonth().getValue(), minuteStart.getDayOfMonth(), minuteStart.getHour(), minuteStart.getMinute(), minuteStart.getSecond())))
                                .endDate(getNowWithMinusThirtySecs()).build();
                    } else if (params.getTimeUnit().equals(TimeUnitEnums.HOUR.getValue())) {
                        // Ranges of 24 hours or more go back one hour less, e.g. 24 starts 23
                        // hours back.
                        LocalDateTime hourStart = now.minusHours((params.getTimeRange().intValue() >= 24 ? (long) (params.getTimeRange().intValue() - 1) : params.getTimeRange().intValue()));
                        // Minute and second are zeroed only when alignStart is 1 and the range
                        // exceeds one hour; otherwise they come from now minus N hours, which has
                        // the same minute and second as now. Example at 14:07:45 with N = 3:
                        // aligned gives 11:00:00, unaligned gives 11:07:45.
                        LocalDateTime startDateTime = LocalDateTime.of(hourStart.getYear(), hourStart.getMonth().getValue(), hourStart.getDayOfMonth(), hourStart.getHour(), (Objects.nonNull(params.getAlignStart()) && params.getAlignStart().intValue() == 1 && params.getTimeRange().intValue() > 1) ? 0 : now.minusHours(params.getTimeRange().intValue()).getMinute(), (Objects.nonNull(params.getAlignStart()) && params.getAlignStart().intValue() == 1 && params.getTimeRange().intValue() > 1) ? 0 : now.minusHours(params.getTimeRange().intValue()).getSecond());
                        LocalDateTime endDateTime;
                        // excludeLastPeriod = 1 ends at the last second of the previous clock
                        // hour, e.g. at 14:07 the end is 13:59:59, so the running hour is left
                        // out.
                        if (Objects.nonNull(params.getExcludeLastPeriod()) && params.getExcludeLastPeriod().intValue() == 1) {
                            endDateTime = LocalDateTime.of(now.minusHours(1).getYear(), now.minusHours(1).getMonth().getValue(), now.minusHours(1).getDayOfMonth(), now.minusHours(1).getHour(), 59, 59);
                        } else {
                            // The floored current time is parsed back into a LocalDateTime so both
                            // branches are formatted by the same call below.
                            endDateTime = LocalDateTime.parse(getNowWithMinusThirtySecs(), formatterDateTime);
                        }
                        dates = DateRange.builder().startDate(formatterDateTime.format(startDateTime))
                                .endDate(formatterDateTime.format(endDateTime)).build();

                    } else if (params.getTimeUnit().equals(TimeUnitEnums.DAY.getValue())) {
                        // Start is N days back; the hour is zeroed only for alignStart = 1 with N
                        // > 1, while minute and second are zeroed whenever N > 1. Example at
                        // 14:07:45 with N = 7: aligned gives 00:00:00 and unaligned gives
                        // 14:00:00, both seven days back; with N = 1 the exact time is kept.
                        LocalDateTime startDateTime = LocalDateTime.of(now.minusDays(params.getTimeRange().intValue()).getYear(), now.minusDays(params.getTimeRange().intValue()).getMonth().getValue(), now.minusDays(params.getTimeRange().intValue()).getDayOfMonth(), (Objects.nonNull(params.getAlignStart()) && params.getAlignStart().intValue() == 1 && params.getTimeRange().intValue() > 1) ? 0 : now.minusDays(params.getTimeRange().intValue()).getHour(), (params.getTimeRange().intValue() > 1) ? 0 : now.minusDays(params.getTimeRange().intValue()).getMinute(), (params.getTimeRange().intValue() > 1) ? 0 : now.minusDays(params.getTimeRange().intValue()).getSecond());
                        LocalDateTime endDateTime;
                        if (Objects.nonNull(params.getExcludeLastPeriod()) && params.getExcludeLastPeriod().intValue() == 1) {
                            // Leaving out the running day ends the range at yesterday 23:59:59.
                            endDateTime = LocalDateTime.of(now.minusDays(1).getYear(), now.minusDays(1).getMonth().getValue(), now.minusDays(1).getDayOfMonth(), 23, 59, 59);
                        } else {
                            endDateTime = LocalDateTime.parse(getNowWithMinusThirtySecs(), formatterDateTime);
                        }
                        dates = DateRange.builder().startDate(formatterDateTime.format(startDateTime))
                                .endDate(formatterDateTime.format(endDateTime)).build();

                    } else if (params.getTimeUnit().equals(TimeUnitEnums.MONTH.getValue())) {
                        // Start is N months back; day 1 is used only for alignStart = 1 with N >
                        // 1, and the time is zeroed whenever N > 1. minusMonths clamps the day, so
                        // going from a 31st into a 30-day month gives day 30.
                        LocalDateTime startDateTime = LocalDateTime.of(now.minusMonths(params.getTimeRange().intValue()).getYear(), now.minusMonths(params.getTimeRange().intValue()).getMonth().getValue(), (Objects.nonNull(params.getAlignStart()) && params.getAlignStart().intValue() == 1 && params.getTimeRange().intValue() > 1) ? 1 : now.minusMonths(params.getTimeRange().intValue()).getDayOfMonth(), (params.getTimeRange().intValue() > 1) ? 0 : now.minusMonths(params.getTimeRange().intValue()).getHour(), (params.getTimeRange().intValue() > 1) ? 0 : now.minusMonths(params.getTimeRange().intValue()).getMinute(), (params.getTimeRange().intValue() > 1) ? 0 : now.minusMonths(params.getTimeRange().intValue()).getSecond());

                        // Quarter detail moves the start to day 1 of its calendar quarter: month 5
                        // gives ((5 - 1) / 3) * 3 + 1 = 4, and month 12 gives 10.
                        if (params.isQuarterDetail()) {
                            int currentMonth = startDateTime.getMonthValue();
                            int quarterStartMonth = ((currentMonth - 1) / 3) * 3 + 1;
                            startDateTime = LocalDateTime.of(startDateTime.getYear(), quarterStartMonth, 1, 0, 0, 0);
                        }

                        LocalDateTime endDateTime;
                        if (Objects.nonNull(params.getExcludeLastPeriod()) && params.getExcludeLastPeriod().intValue() == 1) {
                            if (params.isQuarterDetail()) {
                                int currentMonth = now.getMonthValue();
                                // Steps back to the last month of the previous quarter: month 5
                                // subtracts 2 and month 6 subtracts 3, both landing on month 3,
                                // while month 1 subtracts 1 into month 12 of the prior year; the
                                // end is that month's last day at 23:59:59.
                                int monthsToSubtract = currentMonth % 3 == 0 ? 3 : currentMonth % 3;
                                LocalDateTime lastQuarterEnd = now.minusMonths(monthsToSubtract)
                                        .with(TemporalAdjusters.lastDayOfMonth());

                                endDateTime = LocalDateTime.of(
                                        lastQuarterEnd.getYear(),
                                        lastQuarterEnd.getMonthValue(),
                                        lastQuarterEnd.getDayOfMonth(),
                                        23, 59, 59
                                );
                            } else {
                                // Without quarter detail, leaving out the running period ends the
                                // range on the last day of the previous month.
                                endDateTime = LocalDateTime.of(
                                        now.minusMonths(1).getYear(), now.minusMonths(1).getMonth().getValue(),
                                        now.minusMonths(1).with(TemporalAdjusters.lastDayOfMonth()).getDayOfMonth(), 23,
                                        59, 59
                                );
                            }
                        } else {
                            endDateTime = LocalDateTime.parse(getNowWithMinusThirtySecs(), formatterDateTime);
                        }
                        dates = DateRange.builder().startDate(formatterDateTime.format(startDateTime))
                                .endDate(formatterDateTime.format(endDateTime)).build();

                    }
                }
                break;
            case 14:
                // From the fixed earliest timestamp to the end of a past day: unit 3 ends N days
                // back, unit 4 ends N months back, and any other unit ends today. The unit is
                // compared with raw 3 and 4 rather than TimeUnitEnums and must be non-null, since
                // intValue() is called on it.
                if (params.getTimeUnit().intValue() == 3) {
                    dates = DateRange.builder().startDate(formatterDateTime.format(LocalDateTime.of(1970, 1, 1, 0, 0, 0)))
                            .endDate(formatterDateTime.format(LocalDateTime.of(now.minusDays(params.getTimeRange().intValue()).getYear(), now.minusDays(params.getTimeRange().intValue()).getMonth(), now.minusDays(params.getTimeRange().intValue()).getDayOfMonth(), 23, 59, 59))).build();
                } else if (params.getTimeUnit().intValue() == 4) {
                    dates = DateRange.builder().startDate(formatterDateTime.format(LocalDateTime.of(1970, 1, 1, 0, 0, 0)))
                            .endDate(formatterDateTime.format(LocalDateTime.of(now.minusMonths(params.getTimeRange().intValue()).getYear(), now.minusMonths(params.getTimeRange().intValue()).getMonth(), now.minusMonths(params.getTimeRange().intValue()).getDayOfMonth(), 23, 59, 59))).build();
                } else {
                    dates = DateRange.builder().startDate(formatterDateTime.format(LocalDateTime.of(1970, 1, 1, 0, 0, 0)))
                            .endDate(formatterDateTime.format(LocalDateTime.of(now.getYear(), now.getMonth(), now.getDayOfMonth(), 23, 59, 59))).build();
                }
                break;
            case 15:
                // Fully custom relative range; calculateRelativeRange reads the anchor types,
                // deltas and unit codes.
                dates = calculateRelativeRange(params.getStartType(), params.getEndType(), params.getStartDelta(), params.getEndDelta(), params.getStartUnit(), params.getEndUnit());
                break;
            case 20:
                // From today's midnight to a far-future end fixed in the code, i.e. today and
                // everything after it.
                dates = DateRange.builder().startDate(formatterDateTime.format(LocalDateTime.of(now.getYear(), now.getMonth().getValue(), now.getDayOfMonth(), 0, 0, 0))).endDate(formatterDateTime.format(LocalDateTime.of(2999, 12, 31, 23, 59, 59))).build();
                break;
            case 24:
                // Tomorrow as a whole day.
                dates = DateRange.builder().startDate(formatterDateTime.format(LocalDateTime.of(now.plusDays(1).getYear(), now.plusDays(1).getMonth().getValue(), now.plusDays(1).getDayOfMonth(), 0, 0, 0)))
                        .endDate(formatterDateTime.format(LocalDateTime.of(now.plusDays(1).getYear(), now.plusDays(1).getMonth().getValue(), now.plusDays(1).getDayOfMonth(), 23, 59, 59))).build();
                break;
            case 25:
                // The whole current Monday-to-Sunday week, ending at Sunday 23:59:59 whether or
                // not it is a travel report.
                dates = DateRange.builder().startDate(formatterDateTime.format(LocalDateTime
                                .of(now.with(DayOfWeek.MONDAY).getYear(), now.with(DayOfWeek.MONDAY).getMonth().getValue(), now.with(DayOfWeek.MONDAY).getDayOfMonth(), 0, 0, 0)))
                        .endDate(formatterDateTime.format(LocalDateTime.of(now.with(DayOfWeek.SUNDAY).getYear(), now.with(DayOfWeek.SUNDAY).getMonth().getValue(), now.with(DayOfWeek.SUNDAY).getDayOfMonth(), 23, 59, 59))).build();
                break;
            default:
                dates = new DateRange();
        }
        return dates;
    }

    /**
     * Returns a new SimpleDateFormat on each call, chosen by substring tests on the language: "en"
     * gives month-first, "zh", "ko", "ja" or a country containing "CA" give year-first, and all
     * others give day-first. The "en" test runs first, so en_CA gets month-first while fr_CA gets
     * year-first.
     */
    public static SimpleDateFormat getDatePattern(Locale locale) {
        if (Objects.nonNull(locale.getLanguage())) {
            if (locale.getLanguage().contains("en"))
                return new SimpleDateFormat("MM-dd-yyyy HH:mm:ss", Locale.US);
            else if (locale.getLanguage().contains("zh") || locale.getLanguage().contains("ko") || locale.getLanguage().contains("ja") || locale.getCountry().contains("CA")) {
                return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            } else {
                return new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
            }
        } else {
            return new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.forLanguageTag("tr-TR"));
        }
    }

    /**
     * Applies the same language and country tests as getDatePattern to pick number symbols: US for
     * "en", Locale.CHINESE for the year-first group and Locale.GERMANY otherwise, which writes
     * 1234.5 as 1.234,5.
     */
    public static NumberFormat getNumberPattern(Locale locale) {
        if (Objects.nonNull(locale.getLanguage())) {
            if (locale.getLanguage().contains("en"))
                return NumberFormat.getInstance(new Locale("en", "US"));
            else if (locale.getLanguage().contains("zh") || locale.getLanguage().contains("ko") || locale.getLanguage().contains("ja") || locale.getCountry().contains("CA")) {
                return NumberFormat.getInstance(Locale.CHINESE);
            } else {
                return NumberFormat.getInstance(Locale.GERMANY);
            }
        } else {
            return NumberFormat.getInstance(Locale.forLanguageTag("tr-TR"));
        }
    }

    /**
     * Splits a second count into hours, minutes and seconds with integer division and remainder,
     * padding each value below 10 with a zero. Hours are not wrapped at 24: 3725 gives "01:02:05"
     * and 90000 gives "25:00:00".
     */
    public static String secondsToString(long time) {
        long seconds = time % 60;
        long minutes = (time / 60) % 60;
        long hours = time / 3600;
        String secondsStr = (seconds < 10 ? "0" : "") + seconds;
        String minutesStr = (minutes < 10 ? "0" : "") + minutes;
        String hoursStr = (hours < 10 ? "0" : "") + hours;
        return hoursStr + ":" + minutesStr + ":" + secondsStr;
    }

    /**
     * Returns null for null, empty or non-matching text; the pattern needs at least one hour digit
     * and minutes and seconds from 00 to 59, so "1:02:05" and "100:00:00" pass but "01:60:00" does
     * not. Example: "01:02:05" gives 3600 + 120 + 5 = 3725.
     */
    public static Long hhMmSsDurationToSeconds(String time) {
        if (!StringUtils.hasLength(time) || (!time.matches("^\\d*\\d:[0-5]\\d:[0-5]\\d$"))) {
            return null;
        }
        String[] timeSplit = time.split(":");
        long hourToSec = Long.parseLong(timeSplit[0]) * 3600;
        long minToSec = Long.parseLong(timeSplit[1]) * 60;
        return hourToSec + minToSec + Integer.parseInt(timeSplit[2]);
    }

    /**
     * Converts an H:mm:ss duration to a spreadsheet date number through Apache POI's DateUtil.
     * SimpleDateFormat parses leniently onto a day of the 1970 epoch year, so hours of 24 or more
     * roll into later days; setting the year to 1900 puts the value at the start of the
     * spreadsheet day numbering, giving one plus the duration in days, e.g. "06:00:00" gives about
     * 1.25. Text that does not match returns 1.00, the same as a zero duration.
     */
    public static Double getTimePartFromCalender(String timeSource) throws ParseException {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        String durationPattern = "\\d+:[0-5][0-9]:[0-5][0-9]";
        if (!StringUtils.hasLength(timeSource) || !timeSource.matches(durationPattern))
            return 1.00;
        Date date = sdf.parse(timeSource);
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.YEAR, 1900);
        return DateUtil.getExcelDate(cal.getTime());
    }

    /**
     * True only when both the phone-number check and the directory, direction and port check allow
     * internal calls.
     */
    public static boolean includeInternalForEntry(CallListReportRequest request) {
        if (includeInternalForMobilePhone(request) && includeInternalForChecker(request))
            return Boolean.TRUE;
        else
            return Boolean.FALSE;
    }

    /**
     * Same combination for the Nuxt request, whose phone check looks only at prefixes.
     */
    public static boolean includeInternalForEntry(CallListReportNuxtRequest request) {
        if (includeInternalForMobilePhone(request) && includeInternalForChecker(request))
            return Boolean.TRUE;
        else
            return Boolean.FALSE;
    }

    /**
     * Internal calls stay allowed unless the request narrows by number: any phone entry with both
     * codes set and either code other than "*" turns the result false, e.g. country "*" with area
     * "*" keeps true while "90" with "*" gives false. Entries with a null code are skipped, and
     * phone prefixes only count when the phone number list is empty.
     */
    public static boolean includeInternalForMobilePhone(CallListReportRequest request) {
        boolean result = Boolean.TRUE;
        if (!CollectionUtils.isEmpty(request.getPhoneNumbers())) {
            for (int i = 0; i < request.getPhoneNumbers().size(); i++) {
                if (!Objects.isNull(request.getPhoneNumbers().get(i)) && !Objects.isNull(request.getPhoneNumbers().get(i).getCountryCode()) && !Objects.isNull(request.getPhoneNumbers().get(i).getAreaCode())) {
                    if (!request.getPhoneNumbers().get(i).getCountryCode().equals("*"))
                        result = Boolean.FALSE;
                    if (!request.getPhoneNumbers().get(i).getAreaCode().equals("*"))
                        result = Boolean.FALSE;
                }
            }
        } else if (!CollectionUtils.isEmpty(request.getPhonePrefixes())) {
            result = Boolean.FALSE;
        }
        return result;
    }

    /**
     * Any phone prefix turns the result false; an empty or null prefix list keeps true.
     */
    public static boolean includeInternalForMobilePhone(CallListReportNuxtRequest request) {
        boolean result = Boolean.TRUE;
        if (!CollectionUtils.isEmpty(request.getPhonePrefixes())) {
            result = Boolean.FALSE;
        }
        return result;
    }

    /**
     * Directories decide alone when present: the result is whether they contain 3 or 5, and the
     * other filters are not looked at. Otherwise any call direction, any port, or any non-null
     * port group value gives false.
     */
    public static boolean includeInternalForChecker(CallListReportRequest request) {
        boolean result = Boolean.TRUE;
        if (!CollectionUtils.isEmpty(request.getDirectories())) {
            return request.getDirectories().contains(3) || request.getDirectories().contains(5);
        } else if (!CollectionUtils.isEmpty(request.getCallDirections())) {
            result = Boolean.FALSE;
        } else if (!CollectionUtils.isEmpty(request.getPorts())) {
            result = Boolean.FALSE;
        } else if (Objects.nonNull(request.getPortGroups())) {
            result = Boolean.FALSE;
        }
        return result;
    }

    /**
     * Same rules for the Nuxt request type.
     */
    public static boolean includeInternalForChecker(CallListReportNuxtRequest request) {
        boolean result = Boolean.TRUE;
        if (!CollectionUtils.isEmpty(request.getDirectories())) {
            return request.getDirectories().contains(3) || request.getDirectories().contains(5);
        } else if (!CollectionUtils.isEmpty(request.getCallDirections())) {
            result = Boolean.FALSE;
        } else if (!CollectionUtils.isEmpty(request.getPorts())) {
            result = Boolean.FALSE;
        } else if (Objects.nonNull(request.getPortGroups())) {
            result = Boolean.FALSE;
        }
        return result;
    }

    /**
     * Floors the current time to the half minute: seconds 0 to 29 become :00 and 30 to 59 become
     * :30, so 14:07:12 gives 14:07:00 and 14:07:45 gives 14:07:30. The end therefore trails the
     * clock by at most 29 seconds.
     */
    private static String getNowWithMinusThirtySecs() {
        DateTimeFormatter formatterDateTime = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        LocalDateTime now = LocalDateTime.now();
        String dateStr;
        if (now.getSecond() < 30) {
            dateStr = formatterDateTime.format(LocalDateTime.of(now.getYear(), now.getMonth().getValue(), now.getDayOfMonth(), now.getHour(), now.getMinute(), 0));
        } else {
            dateStr = formatterDateTime.format(LocalDateTime.of(now.getYear(), now.getMonth().getValue(), now.getDayOfMonth(), now.getHour(), now.getMinute(), 30));
        }
        return dateStr;
    }

    /**
     * Combines today's date with the hour of one hour ago and the minute of one minute ago, with
     * zero seconds; at 14:07 it gives 13:06:00 on today's date.
     */
    private static String getNowDateWithMinusOneHour() {
        DateTimeFormatter formatterDateTime = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        LocalDateTime now = LocalDateTime.now();
        String dateStr = formatterDateTime.format(LocalDateTime.of(now.getYear(), now.getMonth().getValue(), now.getDayOfMonth(), now.minusHours(1).getHour(), now.minusMinutes(1).getMinute(), 0));
        return dateStr;
    }

    /**
     * Builds the display label "+country (area) number" for a call, e.g. codes "90" and "212" with
     * number "1234567" give "+90 (212) 1234567". Codes that do not parse as integers count as 0
     * and are left out, and a digits-only number goes through getNumberRender. The bundle supplies
     * the unknown-number text, and calls of direction type 6 show nothing to users other than the
     * call's owner.
     */
    public static String generateMobilePhoneNumber(User user, String countryCodeCall, String areaCodeCall, String telNoCall, Integer callDirType, Long userIdCall, Integer maxTelLen, ResourceBundle bundle) {
        int countryCode;
        try {
            // Any failure, including null or non-numeric text, falls back to 0, which later means
            // no country code.
            countryCode = Integer.parseInt(countryCodeCall);
        } catch (Exception e) {
            countryCode = 0;
        }

        int areaCode;
        try {
            areaCode = Integer.parseInt(areaCodeCall);
        } catch (Exception e) {
            areaCode = 0;
        }
        String telNumber = telNoCall;
        String numberLabel = "";
        // Only positive country codes are shown; a nonzero area code, even a negative one, is
        // wrapped in parentheses.
        if (countryCode > 0) {
            numberLabel += "+" + countryCode;
        }
        if (areaCode != 0) {
            numberLabel += " (" + areaCode + ") ";
        } else {
            // Without an area code a single space separates the country part from the number, so a
            // number with no codes is shown with a leading space.
            numberLabel += " ";
        }
        // Numbers of 3 to 6 characters whose stripped text starts with "118" are returned bare,
        // before codes are added and before the unknown and owner checks; telNoCall must be
        // non-null here.
        if (telNumber.length() < 7 && telNumber.length() > 2 && telNumber.strip().startsWith("118")) {
            return telNumber;
        }
        // isAlphaTelNumber is true when there are no letters. Numbers of digits only, under 18
        // characters, stay within long range when parsed for padding. Any other number, including
        // an empty one, is shown as given.
        if (isAlphaTelNumber(telNumber) && telNumber.trim().matches("\\d+") && telNumber.length() < 18) {
            // parseLong drops leading zeros, and getNumberRender may put them back by padding to
            // maxTelLen.
            String telNo = getNumberRender(Long.parseLong(telNumber.trim()), callDirType, maxTelLen);
            numberLabel += telNo;
        } else {
            numberLabel += telNumber;
        }
        String result;
        // The unknown label is used only when both codes are 0 and the number is exactly empty; a
        // number made of spaces falls through to the label built above.
        if (countryCode == 0 && areaCode == 0 && telNumber.equals("")) {
            result = bundle.getString("Unknown_Telno");
        } else {
            // Direction type 6 for a user other than the call's owner gives an empty string;
            // userIdCall must be non-null for that comparison.
            if (callDirType == 6 && userIdCall.intValue() != user.getUserId().intValue()) {
                result = "";
            } else {
                result = numberLabel;
            }
        }
        return result;
    }

    /**
     * Pads with leading zeros to maxTelLength only for direction types 1, 2 and 3, and only when
     * the number is one or two digits short. Example with maxTelLength 9: 1234567 (7 digits)
     * becomes "001234567", while 12345 (5 digits) stays "12345".
     */
    public static String getNumberRender(Long telNumber, Integer callDirectionType, Integer maxTelLength) {
        int telNoLength = String.valueOf(telNumber).length();
        if ((callDirectionType == 1 || callDirectionType == 2 || callDirectionType == 3) && (maxTelLength - telNoLength == 2 || maxTelLength - telNoLength == 1)) {
            return String.format("%0" + maxTelLength + "d", telNumber);
        }
        return String.valueOf(telNumber);
    }

    /**
     * Character.isLetter counts letters of any script, so digits, spaces and symbols all pass and
     * an empty string returns true.
     */
    public static boolean isAlphaTelNumber(String telNumber) {
        char[] chars = telNumber.toCharArray();
        for (char c : chars) {
            if (Character.isLetter(c)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Maps call type codes to message keys; 0 and every unlisted code both give "Undefined".
     */
    public static String getCallType(int type) {
        switch (type) {
            case 0:
                return "Undefined";
            case 1:
                return "Business_Numbers";
            case 2:
                return "Site_Number";
            case 3:
                return "Personel_Number";
            case 4:
                return "Group_Company";
            case 5:
                return "Group_Employee";
            case 6:
                return "Private_Number";
            case 7:
                return "Banned_Number";
            case 8:
                return "Unknown";
            default:
                return "Undefined";
        }

    }

    /**
     * Maps direction codes 1 to 5 to message keys and anything else to "Undefined".
     */
    public static String getDirectionType(int type) {
        switch (type) {
            case 0:
                return "Undefined";
            case 1:
                return "Short_distance";
            case 2:
                return "Long_distance";
            case 3:
                return "GSM";
            case 4:
                return "International";
            case 5:
                return "Service";
            default:
                return "Undefined";
        }
    }

    /**
     * Codes 0 and 1 both mean a single call; unlisted codes give "Undefined".
     */
    public static String getTransferStatus(int type) {
        switch (type) {
            case 0:
            case 1:
                return "Single_Call";
            case 2:
                return "Transfer_Start";
            case 3:
                return "Transfer_Cont";
            case 4:
                return "Transfer_End";
            case 5:
                return "Conference_Call";
            default:
                return "Undefined";
        }
    }

    /**
     * Removes the last '.' and everything after it when no further '.' follows, e.g.
     * "12:30:45.123" becomes "12:30:45"; text without a dot is unchanged, and text with several
     * dots loses only its final segment.
     */
    public static String removeMillis(String date) {
        return date.replaceAll("\\.[^.]*$", "");
    }

    /**
     * Parses a date string into a Date normalised to the current user's locale pattern, taken from
     * DateFormatter.getDatePattern with the locale read through ContextManager. The text is
     * completed to a date-time, stripped of fractions, rewritten to yyyy-MM-dd order when
     * DateTimeUtility reports a day-first or US slash form, and read by Timestamp.valueOf. Returns
     * null on ParseException or IllegalArgumentException, which Timestamp.valueOf throws for text
     * not in yyyy-[m]m-[d]d hh:mm:ss form or for a null string from a failed conversion.
     */
    public static Date convertDateByLocale(String date) {
        User user = ContextManager.get().getUser();
        SimpleDateFormat simpleDateFormat = DateFormatter.getDatePattern(new Locale(user.getLocale()));
        try {
            // The space test runs on trimmed text, so date-only input gains " 00:00:00" and can
            // then match a date-time pattern.
            int dividingSpace = date.trim().indexOf(' ');
            if (dividingSpace < 0) {
                date = date.concat(" 00:00:00");
            }
            date = removeMillis(date);
            String pattern = DateTimeUtility.DateTimePattern.pattern(date);
            // An unrecognised pattern becomes "" so the equals checks below need no null guard,
            // and the text then reaches Timestamp.valueOf unchanged.
            if (pattern == null) pattern = "";
            if (pattern.equals("dd-MM-yyyy HH:mm:ss")) {
                date = formatDDMMYYYYToYYYYMMDD(date);
            } else if (pattern.equals("MM/dd/yyyy HH:mm:ss")) {
                date = formatMMDDYYYYToYYYYMMDD(date);
            }
            // Formatting and then parsing with the same locale pattern drops any field the pattern
            // lacks and returns the Date that pattern reads back.
            date = simpleDateFormat.format(new Date(Timestamp.valueOf(date).getTime()));
            return simpleDateFormat.parse(date);
        } catch (ParseException | IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Turns "yyyy-MM" categories into short labels: the locale's abbreviated month name, an
     * apostrophe and the two-digit year, with the first letter capitalised, e.g. month 3 in
     * English starts with "Mar'"; the doubled quote in the pattern is a literal apostrophe.
     * Entries that are blank, not 7 characters long, lack a hyphen or fail to parse are kept as
     * given, so the output keeps the input's size and order.
     */
    public static List<String> formatChartCategories(List<String> categories, Locale locale) {
        List<String> formatted = new ArrayList<>();
        DateTimeFormatter inputFormatter = DateTimeFormatter.ofPattern("yyyy-MM");
        DateTimeFormatter outputFormatter = DateTimeFormatter.ofPattern("MMM''yy", locale);
        for (String cat : categories) {
            if (StringUtils.hasText(cat) && cat.length() == 7 && cat.contains("-")) {
                try {
                    YearMonth ym = YearMonth.parse(cat, inputFormatter);
                    String prettyDate = ym.format(outputFormatter);
                    formatted.add(StringUtils.capitalize(prettyDate));

                } catch (Exception e) {
                    formatted.add(cat);
                }

            } else {
                formatted.add(cat);
            }

        }

        return formatted;
    }

    /**
     * Same preparation as convertDateByLocale but returns the formatted text, and it also converts
     * patterns reported as date-only. Returns null only on IllegalArgumentException, e.g. text
     * Timestamp.valueOf cannot read or a null from a failed conversion.
     */
    public static String formatDateByLocale(String date) {
        User user = ContextManager.get().getUser();
        SimpleDateFormat simpleDateFormat = DateFormatter.getDatePattern(new Locale(user.getLocale()));
        try {
            int dividingSpace = date.trim().indexOf(' ');
            if (dividingSpace < 0) {
                date = date.concat(" 00:00:00");
            }
            date = removeMillis(date);
            String pattern = DateTimeUtility.DateTimePattern.pattern(date);
            if (pattern == null) pattern = "";

            if (pattern.equals("dd-MM-yyyy HH:mm:ss") || pattern.equals("dd-MM-yyyy")) {
                date = formatDDMMYYYYToYYYYMMDD(date);
            } else if (pattern.equals("MM/dd/yyyy HH:mm:ss") || pattern.equals("MM/dd/yyyy")) {
                date = formatMMDDYYYYToYYYYMMDD(date);
            }

            return simpleDateFormat.format(new Date(Timestamp.valueOf(date).getTime()));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Returns the absolute difference in whole days, truncated, after stripping fractions. Each
     * side is parsed as "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd", chosen by strict round-trip checks,
     * and mixed inputs are handled in either order. Example: 10:00:00 on one day and 09:00:00 on
     * the next are 23 hours apart and give 0. Text matching neither form makes parse throw
     * ParseException.
     */
    public static Long getDayDifference(String startDate, String endDate) throws ParseException {

        startDate = removeMillis(startDate);
        endDate = removeMillis(endDate);

        SimpleDateFormat sdfFirst;
        SimpleDateFormat sdfSecond;

        String dateTimeFormat = "yyyy-MM-dd HH:mm:ss";
        String dateFormat = "yyyy-MM-dd";
        if (isValidFormat(dateTimeFormat, startDate) && isValidFormat(dateTimeFormat, endDate)) {
            sdfFirst = new SimpleDateFormat(dateTimeFormat);
            sdfSecond = new SimpleDateFormat(dateTimeFormat);
        } else if (isValidFormat(dateFormat, startDate) && isValidFormat(dateFormat, endDate)) {
            sdfFirst = new SimpleDateFormat(dateFormat);
            sdfSecond = new SimpleDateFormat(dateFormat);
        } else if (isValidFormat(dateTimeFormat, startDate) && isValidFormat(dateFormat, endDate)) {
            sdfFirst = new SimpleDateFormat(dateTimeFormat);
            sdfSecond = new SimpleDateFormat(dateFormat);
        } else {
            sdfFirst = new SimpleDateFormat(dateFormat);
            sdfSecond = new SimpleDateFormat(dateTimeFormat);
        }
        Date firstDate = sdfFirst.parse(startDate);
        Date secondDate = sdfSecond.parse(endDate);
        long diffInMillis = Math.abs(secondDate.getTime() - firstDate.getTime());
        return TimeUnit.DAYS.convert(diffInMillis, TimeUnit.MILLISECONDS);
    }

    /**
     * Accepts value only if it parses and formatting the result gives the same text back, which
     * rejects single-digit fields and trailing text that SimpleDateFormat would otherwise accept;
     * e.g. a month written as 3 fails because formatting gives 03. Parse failures are logged at
     * warn level and return false; value must be non-null.
     */
    public static boolean isValidFormat(String format, String value) {
        Date date = null;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(format);
            date = sdf.parse(value);
            if (!value.equals(sdf.format(date))) {
                date = null;
            }
        } catch (ParseException ex) {
            LoggerSupport.getLogger("ReportHelper").warn(ex.getMessage());
        }
        return date != null;
    }

    /**
     * Buckets the day difference: under 1 day gives 1, under 32 gives 2, under 367 gives 3,
     * otherwise 4; e.g. 45 days gives 3.
     */
    public static Integer getFlag(String startDate, String endDate) throws ParseException {
        int flag;
        Long dayDifference = getDayDifference(startDate, endDate);
        if (dayDifference < 1) {
            flag = 1;
        } else if (dayDifference < 32) {
            flag = 2;
        } else if (dayDifference < 367) {
            flag = 3;
        } else {
            flag = 4;
        }
        return flag;
    }

    /**
     * Accepts "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd" after stripping fractions; LocalDate.parse
     * with the date-time pattern keeps only the date. Other text throws ParseException with
     * INVALID_FORMAT at offset 0.
     */
    public static Integer getDay(String dateValue) throws ParseException {

        dateValue = removeMillis(dateValue);
        String dateTimeFormat = "yyyy-MM-dd HH:mm:ss";
        String dateFormat = "yyyy-MM-dd";
        LocalDate localDate = null;
        if (isValidFormat(dateTimeFormat, dateValue)) {
            localDate = LocalDate.parse(dateValue, DateTimeFormatter.ofPattern(dateTimeFormat));
        } else if (isValidFormat(dateFormat, dateValue)) {
            localDate = LocalDate.parse(dateValue, DateTimeFormatter.ofPattern(dateFormat));
        }
        if (Objects.nonNull(localDate)) {
            return localDate.getDayOfMonth();
        }
        throw new ParseException(INVALID_FORMAT, 0);

    }

    /**
     * Same accepted forms and failure as getDay, returning the month as 1 to 12.
     */
    public static Integer getMonth(String dateValue) throws ParseException {
        dateValue = removeMillis(dateValue);

        String dateTimeFormat = "yyyy-MM-dd HH:mm:ss";
        String dateFormat = "yyyy-MM-dd";
        LocalDate localDate = null;
        if (isValidFormat(dateTimeFormat, dateValue)) {
            localDate = LocalDate.parse(dateValue, DateTimeFormatter.ofPattern(dateTimeFormat));
        } else if (isValidFormat(dateFormat, dateValue)) {
            localDate = LocalDate.parse(dateValue, DateTimeFormatter.ofPattern(dateFormat));
        }
        if (Objects.nonNull(localDate)) {
            return localDate.getMonthValue();
        }
        throw new ParseException(INVALID_FORMAT, 0);
    }

    /**
     * Same accepted forms and failure as getDay, returning the year.
     */
    public static Integer getYear(String dateValue) throws ParseException {
        dateValue = removeMillis(dateValue);

        String dateTimeFormat = "yyyy-MM-dd HH:mm:ss";
        String dateFormat = "yyyy-MM-dd";
        LocalDate localDate = null;
        if (isValidFormat(dateTimeFormat, dateValue)) {
            localDate = LocalDate.parse(dateValue, DateTimeFormatter.ofPattern(dateTimeFormat));
        } else if (isValidFormat(dateFormat, dateValue)) {
            localDate = LocalDate.parse(dateValue, DateTimeFormatter.ofPattern(dateFormat));
        }
        if (Objects.nonNull(localDate)) {
            return localDate.getYear();
        }
        throw new ParseException(INVALID_FORMAT, 0);

    }

    /**
     * Reorders yyyy-MM-dd[ HH:mm:ss] to dd-MM-yyyy[ HH:mm:ss], keeping the time only when the full
     * date-time form passes the strict check. Any other text is parsed from its start as a date,
     * so trailing text is ignored and the time dropped; unparseable text logs a warning and
     * returns null.
     */
    public static String formatYYYYMMDDToDDMMYYYY(String dateValue) {
        dateValue = removeMillis(dateValue);
        String dateTimeFormat = "yyyy-MM-dd HH:mm:ss";
        SimpleDateFormat yyyySdfHH = new SimpleDateFormat(dateTimeFormat);
        SimpleDateFormat ddSdfHH = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");

        String dateFormat = "yyyy-MM-dd";
        SimpleDateFormat yyyySdf = new SimpleDateFormat(dateFormat);
        SimpleDateFormat ddSdf = new SimpleDateFormat("dd-MM-yyyy");
        if (isValidFormat(dateTimeFormat, dateValue)) {
            try {
                return ddSdfHH.format(yyyySdfHH.parse(dateValue));
            } catch (ParseException e) {
                LoggerSupport.getLogger("ReportHelper").warn(e.getMessage());
                return null;
            }
        } else {
            try {
                return ddSdf.format(yyyySdf.parse(dateValue));
            } catch (ParseException e) {
                LoggerSupport.getLogger("ReportHelper").warn(e.getMessage());
                return null;
            }
        }
    }

    /**
     * Reverse conversion for day-first hyphen input, with the same strict-then-date-only choice
     * and null on failure.
     */
    public static String formatDDMMYYYYToYYYYMMDD(String dateValue) {
        dateValue = removeMillis(dateValue);
        String dateTimeFormat = "dd-MM-yyyy HH:mm:ss";
        SimpleDateFormat ddSdfHH = new SimpleDateFormat(dateTimeFormat);
        SimpleDateFormat yyyySdfHH = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        String dateFormat = "dd-MM-yyyy";
        SimpleDateFormat ddSdf = new SimpleDateFormat(dateFormat);
        SimpleDateFormat yyyySdf = new SimpleDateFormat("yyyy-MM-dd");
        if (isValidFormat(dateTimeFormat, dateValue)) {
            try {
                return yyyySdfHH.format(ddSdfHH.parse(dateValue));
            } catch (ParseException e) {
                LoggerSupport.getLogger("ReportHelper").warn(e.getMessage());
                return null;
            }
        } else {
            try {
                return yyyySdf.format(ddSdf.parse(dateValue));
            } catch (ParseException e) {
                LoggerSupport.getLogger("ReportHelper").warn(e.getMessage());
                return null;
            }
        }
    }

    /**
     * Same conversion for US month-first slash input such as "MM/dd/yyyy HH:mm:ss".
     */
    public static String formatMMDDYYYYToYYYYMMDD(String dateValue) {
        dateValue = removeMillis(dateValue);
        String dateTimeFormat = "MM/dd/yyyy HH:mm:ss";
        SimpleDateFormat mmSdfHH = new SimpleDateFormat(dateTimeFormat);
        SimpleDateFormat yyyySdfHH = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        String dateFormat = "MM/dd/yyyy";
        SimpleDateFormat mmSdf = new SimpleDateFormat(dateFormat);
        SimpleDateFormat yyyySdf = new SimpleDateFormat("yyyy-MM-dd");
        if (isValidFormat(dateTimeFormat, dateValue)) {
            try {
                return yyyySdfHH.format(mmSdfHH.parse(dateValue));
            } catch (ParseException e) {
                LoggerSupport.getLogger("ReportHelper").warn(e.getMessage());
                return null;
            }
        } else {
            try {
                return yyyySdf.format(mmSdf.parse(dateValue));
            } catch (ParseException e) {
                LoggerSupport.getLogger("ReportHelper").warn(e.getMessage());
                return null;
            }
        }
    }

    /**
     * Shrinks length so the requested window ends at top, e.g. top 100, start 90 and length 25
     * give length 10; without top nothing changes.
     */
    public static void setLengthWithTopParameter(CallListReportRequest request) {
        if (request.getTop() != null && (request.getStart() + request.getLength()) > request.getTop()) {
            request.setLength(request.getTop() - request.getStart());
        }
    }

    /**
     * Same rule for report-log requests.
     */
    public static void setLengthWithTopParameter(ReportLogsReportRequest request) {
        if (request.getTop() != null && (request.getStart() + request.getLength()) > request.getTop()) {
            request.setLength(request.getTop() - request.getStart());
        }
    }

    /**
     * Clamps only the page number to what top allows, leaving perPage untouched, and only when
     * strict pagination is off; perPage and page are unboxed and must be set whenever top is
     * present.
     */
    public static void setLengthWithTopParameter(BaseReportRequest request) {
        if (request.getTop() != null) {

            int top = request.getTop();
            int perPage = request.getPerPage();
            int page = request.getPage();

            int effectivePageSize = Math.min(perPage, top);

            // Last page under the cap, e.g. top 25 and perPage 10 give effectivePageSize 10 and
            // maxPage ceil(2.5) = 3, while top 8 and perPage 10 give 1.
            int maxPage = (int) Math.ceil((double) top / effectivePageSize);


            if (!request.isStrictPagination()) {
                // istenen sayfa, top'a göre oluşan son sayfayı aşıyorsa son sayfaya çekilir
                if (page > maxPage) {
                    request.setPage(maxPage);
                }

                // top <= perPage ise sadece 1. sayfa olacağından dolayı bu durumda page kesinlikle 1 olarak set edildi
                if (top <= perPage) {
                    request.setPage(1);
                }
            }
        }
    }

    /**
     * Returns the smaller of count and top, or count when top is null, e.g. count 50 with top 20
     * gives 20.
     */
    public static Long delegateSizeOfReports(long count, Integer top) {
        if (top != null) {
            return (top > count) ? count : top;
        }
        return count;
    }

    /**
     * Page size capped by top, so perPage 50 with top 20 gives 20.
     */
    public static long resolveCount(BaseReportRequest request) {
        return delegateSizeOfReports((long) request.getPerPage(), request.getTop());
    }

    /**
     * Zero-based row offset from the capped page size: page 3 with count 20 gives 40; page must be
     * at least 1 for a non-negative result.
     */
    public static long resolveOffset(BaseReportRequest request) {
        long count = resolveCount(request);
        return (request.getPage() - 1L) * count;
    }

    /**
     * Rows to fetch for the current page within the top quota. Example: top 25, perPage 10 and
     * page 3 give count 10, offset 20 and remaining 5, so 5 rows; page 4 gives offset 30 and 0
     * rows.
     */
    public static long resolveFetch(BaseReportRequest request) {
        long count = resolveCount(request);
        //if top is null return count
        if (request.getTop() == null) return count;
        //requested offset value
        long offset = resolveOffset(request);
        //count which should be fetch in top parameter quota
        long remaining = request.getTop() - offset;
        //if offset value bigger than top value there is no remaining count so fetch must be zero
        if (remaining <= 0) return 0;
        //fetch value must be get minimum of count & remaining values
        return Math.min(count, remaining);
    }

    /**
     * Parses a user filter expression into a list for range filtering. On success the list holds
     * [min, max, negation] with the flag as "true" or "false"; the "!=" and lone '!' forms give
     * [value, null, "true"]; rejected or unrecognised text gives an empty list, which callers
     * treat as invalid. Open ends use Integer.MAX_VALUE as the upper and -10000000 as the lower
     * bound, and bounds pass through Formatter before being added; value must be non-null.
     */
    public static List<String> rangeParser(String value) {
        List<String> range = new ArrayList<>();
        String s0 = null;
        String s1 = null;
        boolean isNotPattern = Boolean.FALSE;
        // Spaces are removed everywhere when the text holds a number, a colon and a number, e.g.
        // "10 : 20" becomes "10:20"; otherwise spaces stay and the next check can reject "10 20".
        if (value.matches(".*\\d+\\s*:\\s*\\d+.*") || value.matches(".*%\\d+\\s*:\\s*%\\d+.*") || value.matches(".*-\\d+\\s*:\\s*-\\d+.*")) {
            value = value.replaceAll(" ", "");
        }

        // Two numbers separated only by whitespace, such as "10 20", are rejected.
        if (Pattern.compile("\\d+\\s+\\d+").matcher(value).find()) {
            return range;
        } else if (value.indexOf('!') > 0) {
            return range;
        } else {
            String specialChars = "-+/*:!";
            boolean isSpecialCharRepeated = Boolean.FALSE;
            // When the text holds a bracketed yyyy-MM-dd date, the repeated-operator test is
            // skipped.
            Pattern datePattern = Pattern.compile(".*\\[\\d{4}-\\d{2}-\\d{2}\\].*");
            if (!datePattern.matcher(value).matches()) {
                // Any of - + / * : ! appearing two or more times in a row, e.g. "10--5" or "5::6",
                // marks the text as repeated.
                for (char c : specialChars.toCharArray()) {
                    String regex = Pattern.quote(String.valueOf(c)) + "{2,}";
                    if (value.matches(".*" + regex + ".*")) {
                        isSpecialCharRepeated = Boolean.TRUE;
                        break;
                    }
                }
            }

            boolean isRangeFormat = value.matches("-?\\d+\\s*:\\s*-?\\d+");
            // Repeated operators reject the input unless the whole text is a plain signed range
            // such as "-5:-3".
            if (isSpecialCharRepeated && !isRangeFormat) {
                return range;
            } else {
                // Percent signs are dropped and commas become decimal points, so "1,5%" turns into
                // "1.5".
                value = value.replace("%", "");
                value = value.replaceAll(",", ".");
                // Any character outside the allowed set (ASCII letters and digits, the listed
                // Turkish letters, the listed operators and comparison signs, brackets,
                // parentheses, '_' and space) rejects the input.
                if (Pattern.compile("[^0-9a-zA-ZçÇğĞıİöÖşŞüÜ.,;%+*/\\u002D<()>=\\[\\]!:_ ]+").matcher(value).find()) {
                    return range;
                }

                // Hyphen ranges such as "5-10" or "5 - -3" and a trailing hyphen such as "5-" are
                // rejected; ranges are written with ':'.
                if ((value.matches("-?\\d+\\s*-\\s*-?\\d+")) || (value.matches("\\d+-"))) {
                    return range;
                }

                // A minus after '(' is dropped, and getOnlyNumeric later turns the '(' into a
                // minus sign, so "(-5)" and "(5)" both read as -5.0.
                value = value.replaceAll("\\(-", "(");
                String ruleRegex2 = "([a-zA-ZçğıöşüÇĞİÖŞÜ0-9_\\s]*\\[[a-zA-ZçğıöşüÇĞİÖŞÜ0-9_\\s]*\\d*\\]|\\(-?[a-zA-ZçğıöşüÇĞİÖŞÜ0-9_\\s]*\\d*?(\\.\\d+)?\\)|((\\d+(\\.\\d+))(-|(\\+\\+)|(\\*\\*)|(\\/\\/)))?[a-zA-ZçğıöşüÇĞİÖŞÜ0-9_\\s]+\\(\\[[a-zA-ZçğıöşüÇĞİÖŞÜ0-9_\\s]*\\d*?(\\.\\d+)?\\]\\)((-|(\\+\\+)|(\\*\\*)|(\\/\\/))(\\d+(\\.\\d+)))?|((\\+|-)?([a-zA-Z]*\\d+(\\.\\d+)?))|\\[\\d{4}-\\d{2}-\\d{2}\\]([\\+\\-\\*/](\\[\\d{4}-\\d{2}-\\d{2}\\]|\\d+(\\.\\d+)))?|\\[\\d+\\])([\\+\\-\\*/]\\[?\\+?[a-zA-ZçğıöşüÇĞİÖŞÜ0-9_\\s]*\\d*(\\.\\d+)*\\]?)*";
                // One operand: a signed number, a bracketed name, index or yyyy-MM-dd date, a
                // parenthesised value, a name applied to a bracketed field, min(...) or max(...),
                // or arithmetic chains of these. The checks below wrap it with comparison or range
                // operators and run in order, so the first matching form decides.
                String ruleRegex = "([a-zA-ZçğıöşüÇĞİÖŞÜ0-9_\\s]*\\[[a-zA-ZçğıöşüÇĞİÖŞÜ0-9_\\s]*\\d*\\]|\\(-?[a-zA-ZçğıöşüÇĞİÖŞÜ0-9_\\s]*\\d*?(\\.\\d+)?\\)|((\\d+(\\.\\d+))(--|\\+\\+|\\*\\*|//))?[a-zA-ZçğıöşüÇĞİÖŞÜ0-9_\\s]+\\(\\[[^\\]]+\\]\\)((--|\\+\\+|\\*\\*|//)(\\d+(\\.\\d+)))?|(\\+|-)?([a-zA-Z]*\\d+(\\.\\d+)?)|\\[\\d{4}-\\d{2}-\\d{2}](?:(\\+|\\-|\\*|/)(\\[\\d{4}-\\d{2}-\\d{2}]|\\d+(\\.\\d+)?))?|\\[\\d+\\]|([\\+\\-\\*/]\\[?\\+?[a-zA-ZçğıöşüÇĞİÖŞÜ0-9_\\s]*\\d*(\\.\\d+)*]?)|(\\d+|\\[[^]]+])?\\s*([+\\-*/])?\\s*\\b(min|max)\\(([^()]+(?:,[^()]+)*)\\)\\s*([+\\-*/])?\\s*(\\d+|\\[[^]]+])?|(?:\\d+(?:\\.\\d+)?|\\[[^\\]]+\\]|\\b(?:min|max)\\(([^()]+(?:,[^()]+)*)\\))(?:\\s*[\\+\\-\\*/]\\s*(?:\\d+(?:\\.\\d+)?|\\[[^\\]]+\\]|\\b(?:min|max)\\(([^()]+(?:,[^()]+)*)\\)))+|\\(\\s*(?:\\[[^\\]]+\\]\\s*(?:[+\\-*/]\\s*\\[[^\\]]+\\]\\s*)+)\\)\\s*(?:[+\\-*/]\\s*(?:\\d+(?:\\.\\d+)?|\\[[^\\]]+\\]|\\(\\s*(?:\\[[^\\]]+\\]\\s*(?:[+\\-*/]\\s*\\[[^\\]]+\\]\\s*)+)\\)\\s*)+)?)";
                // A word applied to a bracketed field, such as name([x]) with an optional number
                // and operator before or after, is rejected unless the text contains "average" in
                // any case.
                if (Pattern.compile("((\\d+)(:|\\+|\\*|\\/))?[a-zA-Z]+\\(\\[+[a-zA-Z]*\\d*?(\\.\\d+)?\\]+\\)((:|\\+|\\*|\\/)(\\d+))?").matcher(value).find() && !value.toLowerCase().contains("average")) {
                    return range;
                }

                // An operand followed by '+' or ':' is a lower bound only, e.g. "10:" gives 10.0
                // up to Integer.MAX_VALUE.
                if (Pattern.compile("(?i)^" + ruleRegex + "(\\+|:)$").matcher(value).matches()) {
                    // Plain operands go through getOnlyNumeric; operands containing an operator
                    // sign or '[' are kept whole as text, sign included.
                    if (!value.contains("-") && !value.contains("+") && !value.contains("*") && !value.contains("/") && !value.contains("[")) {
                        s0 = getOnlyNumeric(value);
                    } else {
                        s0 = value;
                    }
                    s1 = String.valueOf(Integer.MAX_VALUE);
                } else if (Pattern.compile("(?i)^[>]" + ruleRegex + "$").matcher(value).matches() || Pattern.compile("(?i)^" + ruleRegex + "[>]$").matcher(value).matches()) {
                    if ((value.contains("-") || value.contains("+") || value.contains("*") || value.contains("/") || value.contains("[")) && !value.matches(".*\\[\\d{4}-\\d{2}-\\d{2}\\].*")) {
                        s0 = value;
                    } else if (value.matches(".*\\[\\d{4}-\\d{2}-\\d{2}\\].*")) {
                        s0 = value + " + 0.000001";
                    } else {
                        s0 = String.valueOf(Double.parseDouble(getOnlyNumeric(value)) + 0.000001);
                    }
                    s1 = String.valueOf(Integer.MAX_VALUE);
                } else if (Pattern.compile("(?i)^(>=|=>)" + ruleRegex + "$").matcher(value).matches() || Pattern.compile("(?i)^" + ruleRegex + "(>=|=>)$").matcher(value).matches()) {
                    if (!value.contains("-") && !value.contains("+") && !value.contains("*") && !value.contains("/") && !value.contains("[")) {
                        s0 = String.valueOf(Double.parseDouble(getOnlyNumeric(value)));
                    } else {
                        s0 = value;
                    }
                    s1 = String.valueOf(Integer.MAX_VALUE);
                } else if (Pattern.compile("(?i)^(:)" + ruleRegex + "$").matcher(value).matches()) {
                    s0 = String.valueOf(-10000000);
                    if (!value.contains("-") && !value.contains("+") && !value.contains("*") && !value.contains("/") && !value.contains("[")) {
                        s1 = getOnlyNumeric(value);
                    } else {
                        s1 = value;
                    }
                } else if (Pattern.compile("(?i)^[<]" + ruleRegex + "$").matcher(value).matches() || Pattern.compile("(?i)^" + ruleRegex + "[<]$").matcher(value).matches()) {
                    s0 = String.valueOf(-10000000);
                    if (!value.contains("-") && !value.contains("+") && !value.contains("*") && !value.contains("/") && !value.contains("[")) {
                        s1 = String.valueOf(Double.parseDouble(getOnlyNumeric(value)) - 0.000001);
                    } else if (value.matches(".*\\[\\d{4}-\\d{2}-\\d{2}\\].*")) {
                        s1 = value + " - 0.000001";
                    } else {
                        s1 = value;
                    }
                } else if (Pattern.compile("(?i)^(<=|=<)" + ruleRegex + "$").matcher(value).matches() || Pattern.compile("(?i)^" + ruleRegex + "(<=|=<)$").matcher(value).matches()) {
                    s0 = String.valueOf(-10000000);
                    if (!value.contains("-") && !value.contains("+") && !value.contains("*") && !value.contains("/") && !value.contains("[")) {
                        s1 = String.valueOf(Double.parseDouble(getOnlyNumeric(value)));
                    } else {
                        s1 = value;
                    }
                } else if (Pattern.compile("(?i)^[!]?" + ruleRegex + "(:)" + ruleRegex + "$").matcher(value).matches()) {
                    if (value.contains("!")) {
                        isNotPattern = Boolean.TRUE;
                    }
                    String[] data = value.split(":");
                    if (!data[0].contains("-") && !data[0].contains("+") && !data[0].contains("*") && !data[0].contains("/") && !data[0].contains("[")) {
                        s0 = getOnlyNumeric(data[0]);
                    } else {
                        s0 = data[0];
                    }
                    if (!data[1].contains("-") && !data[1].contains("+") && !data[1].contains("*") && !data[1].contains("/") && !data[1].contains("[")) {
                        s1 = getOnlyNumeric(data[1]);
                    } else {
                        s1 = data[1];
                    }
                } else if (Pattern.compile("(?i)^(=)?" + ruleRegex).matcher(value.replaceAll("!", "")).find()) {
                    // The "!=" form adds the value and a null upper bound directly; the later swap
                    // fails on the null and is skipped, so only the "true" flag follows.
                    if (value.contains("!=")) {
                        isNotPattern = Boolean.TRUE;
                        value = value.replaceAll("!=", "");
                        if (!value.contains("-") && !value.contains("+") && !value.contains("*") && !value.contains("/") && !value.contains("[")) {
                            s0 = getOnlyNumeric(value);
                        } else {
                            s0 = value;
                        }
                        try {
                            range.add(Formatter.setDecimalSeparatorAlwaysShown(s0, false));
                        } catch (NumberFormatException e) {
                            range.add(Formatter.editRangeValue(s0));
                        }

                        range.add(null);
                    } else if (value.contains("!")) {
                        isNotPattern = Boolean.TRUE;
                        value = value.replaceAll("!", "");

                        if (!value.contains("-") && !value.contains("+") && !value.contains("*") && !value.contains("/") && !value.contains("[")) {
                            s0 = getOnlyNumeric(value);
                        } else {
                            s0 = value;
                        }
                        try {
                            range.add(Formatter.setDecimalSeparatorAlwaysShown(s0, false));
                        } catch (NumberFormatException e) {
                            range.add(Formatter.editRangeValue(s0));
                        }

                        range.add(null);
                    } else if (!value.contains("-") && !value.contains("+") && !value.contains("*") && !value.contains("/") && !value.contains("[")) {
                        s1 = getOnlyNumeric(value);
                        s0 = getOnlyNumeric(value);
                    } else {
                        s1 = value;
                        s0 = value;
                    }
                }

                // Numeric bounds are put in ascending order after removing ':'; expressions, date
                // text or a null bound make parsing throw and leave the bounds as they are. When
                // no form matched, both bounds are null and the list stays empty.
                try {
                    double double0 = Double.parseDouble(s0.contains(":") ? s0.replace(":", "") : s0);
                    double double1 = Double.parseDouble(s1.contains(":") ? s1.replace(":", "") : s1);
                    s0 = String.valueOf(Math.min(double0, double1));
                    s1 = String.valueOf(Math.max(double0, double1));
                } catch (Exception e) {
                    // ignored
                }

                // Formatter.setDecimalSeparatorAlwaysShown is tried first, and editRangeValue
                // handles text it cannot read as a number.
                if (s0 != null && s1 != null) {
                    try {
                        range.add(Formatter.setDecimalSeparatorAlwaysShown(s0, false));
                    } catch (NumberFormatException e) {
                        range.add(Formatter.editRangeValue(s0));
                    }

                    try {
                        range.add(Formatter.setDecimalSeparatorAlwaysShown(s1, false));
                    } catch (NumberFormatException e) {
                        range.add(Formatter.editRangeValue(s1));
                    }
                }

                // The flag is added whenever any bound exists, so every non-empty result has
                // exactly three entries.
                if (s0 != null || s1 != null) {
                    range.add(String.valueOf(isNotPattern));
                }

                return range;
            }
        }
    }

    /**
     * Keeps digits, '.', ',' and '(' and then turns commas into dots and '(' into a minus before
     * parsing, e.g. ">=12,5" gives "12.5" and "(7" gives "-7.0". Throws NumberFormatException when
     * nothing numeric remains or several dots survive.
     */
    public static String getOnlyNumeric(String value) {
        return String.valueOf(Double.parseDouble(value.replaceAll("[^0-9.,(]", "").replace(',', '.').replace('(', '-')));
    }

    /**
     * Converts the split tokens of one CDR field filter into CdrFieldNuxt entries, and tokens that
     * are exactly "*", "?" or "!" reject the whole input. Other columns keep each token as text
     * with a leading '!' moved into negationStatus, while the CDRFIELDNUMBERA and CDRFIELDNUMBERB
     * columns check each token against the number patterns and split off one operator and its
     * position.
     */
    public static List<CdrFieldNuxt> setCdrCustomFieldNuxt(String[] splitCustomField, String columnName) throws InvalidParameterException {
        List<CdrFieldNuxt> cdrFieldNuxts = new ArrayList<>();

        for (String cdrField : splitCustomField) {
            if (cdrField.equals("*") || cdrField.equals("?") || cdrField.equals("!")) {
                throw new InvalidParameterException("Invalid parameter for number field");
            }
        }

        if (!(columnName.equals("CDRFIELDNUMBERA") || columnName.equals("CDRFIELDNUMBERB"))) {
            for (String cdrFieldNuxt : Arrays.stream(splitCustomField).toList()) {
                // For example "!abc" becomes value "abc" with negationStatus true, and "abc" stays
                // as it is with false.
                cdrFieldNuxts.add(CdrFieldNuxt.builder()
                        .columnName(columnName)
                        .columnValue(cdrFieldNuxt.startsWith("!") ? cdrFieldNuxt.substring(1) : cdrFieldNuxt)
                        .negationStatus(cdrFieldNuxt.startsWith("!"))
                        .build());
            }
        } else {

            for (String cdrFieldNuxt : Arrays.stream(splitCustomField).toList()) {
                // The pattern admits digit strings with '*', '?' or '+' wildcards and forms built
                // with '-', '>', '>=', '<', '<=', ',' or a leading '!'; any other token throws
                // InvalidParameterException.
                if (cdrFieldNuxt.matches("^\\*?(\\d{1,10})\\*$|^\\*(\\d{1,10})\\*?$|^\\*?[\\d?+]*|^\\*|\\??[\\d?+]?\\**$|^[0-9]*$|[\\d?+]*\\-[\\d?+]*$|[\\d?+]*\\>\\=?[\\d?+]*$|[\\d?+]*\\<\\=?[\\d?+]*$|\\<\\=?[\\d?+]*$|\\>\\=?[\\d?+]*$|[\\d?+]*\\,[\\d?+]*$|\\![\\d?+]*$")){
                    // All digits of the token, joined, must fit in a long, so a token with 20
                    // digits throws InvalidParameterException; a token without digits skips this
                    // check.
                    String num = cdrFieldNuxt.replaceAll("[^\\d]", "");
                    if(!num.isEmpty()){
                        try {
                            Long.parseLong(num);
                        } catch (NumberFormatException e) {
                            throw new InvalidParameterException("Invalid number format for number field");
                        }
                    }

                    String sign = null;
                    String signPosition = null;
                    int beginningIndex = 0;
                    int endIndex = cdrFieldNuxt.length();
                    // One operator is taken, by the first test that matches in this order:
                    // comparison prefixes, '!', the same '*' or '?' at both ends, a single '*' and
                    // then a single '?' at the start or end, then '-' at the end or start.
                    // Examples: ">=500" gives sign ">=" and value "500", "*123*" gives "*" at both
                    // with "123", "123?" gives "?" at end, and "100-200" matches none, so the
                    // whole text is the value.
                    if (cdrFieldNuxt.startsWith(">") && !cdrFieldNuxt.startsWith(">=")) {
                        sign = ">";
                        beginningIndex = 1;
                        endIndex = cdrFieldNuxt.length();
                    } else if (cdrFieldNuxt.startsWith("<") && !cdrFieldNuxt.startsWith("<=")) {
                        sign = "<";
                        beginningIndex = 1;
                        endIndex = cdrFieldNuxt.length();
                    } else if (cdrFieldNuxt.startsWith(">=")) {
                        sign = ">=";
                        beginningIndex = 2;
                        endIndex = cdrFieldNuxt.length();
                    } else if (cdrFieldNuxt.startsWith("<=")) {
                        sign = "<=";
                        beginningIndex = 2;
                        endIndex = cdrFieldNuxt.length();
                    } else if (cdrFieldNuxt.startsWith("<=")) {
                        sign = "<=";
                        beginningIndex = 2;
                        endIndex = cdrFieldNuxt.length();
                    } else if (cdrFieldNuxt.startsWith("!")) {
                        sign = "!";
                        beginningIndex = 1;
                        endIndex = cdrFieldNuxt.length();
                    } else if (String.valueOf(cdrFieldNuxt.charAt(cdrFieldNuxt.length() - 1)).equals("*") && cdrFieldNuxt.startsWith("*")) {
                        sign = "*";
                        signPosition = "both";
                        beginningIndex = 1;
                        endIndex = cdrFieldNuxt.length() - 1;
                    } else if (String.valueOf(cdrFieldNuxt.charAt(cdrFieldNuxt.length() - 1)).equals("?") && cdrFieldNuxt.startsWith("?")) {
                        sign = "?";
                        signPosition = "both";
                        beginningIndex = 1;
                        endIndex = cdrFieldNuxt.length() - 1;
                    } else if (cdrFieldNuxt.startsWith("*")) {
                        sign = "*";
                        signPosition = "start";
                        beginningIndex = 1;
                        endIndex = cdrFieldNuxt.length();
                    } else if (String.valueOf(cdrFieldNuxt.charAt(cdrFieldNuxt.length() - 1)).equals("*")) {
                        sign = "*";
                        signPosition = "end";
                        beginningIndex = 0;
                        endIndex = cdrFieldNuxt.length() - 1;
                    } else if (cdrFieldNuxt.startsWith("?")) {
                        sign = "?";
                        signPosition = "start";
                        beginningIndex = 1;
                        endIndex = cdrFieldNuxt.length();
                    } else if (String.valueOf(cdrFieldNuxt.charAt(cdrFieldNuxt.length() - 1)).equals("?")) {
                        sign = "?";
                        signPosition = "end";
                        beginningIndex = 0;
                        endIndex = cdrFieldNuxt.length() - 1;
                    } else if (String.valueOf(cdrFieldNuxt.charAt(cdrFieldNuxt.length() - 1)).equals("-")) {
                        sign = "-";
                        signPosition = "end";
                        beginningIndex = 0;
                        endIndex = cdrFieldNuxt.length() - 1;
                    } else if (cdrFieldNuxt.startsWith("-")) {
                        sign = "-";
                        signPosition = "start";
                        beginningIndex = 1;
                        endIndex = cdrFieldNuxt.length();
                    }

                    // Without a sign the token is stored whole, with null sign and position.
                    cdrFieldNuxts.add(CdrFieldNuxt.builder()
                            .columnName(columnName)
                            .columnValue(Objects.nonNull(sign) ? cdrFieldNuxt.substring(beginningIndex, endIndex) : cdrFieldNuxt)
                            .sign(Objects.nonNull(sign) ? sign : null)
                            .signPosition(Objects.nonNull(signPosition) ? signPosition : null)
                            .build());
                } else {
                    throw new InvalidParameterException("Invalid parameter for number field");
                }

            }
        }
        return cdrFieldNuxts;
    }

    /**
     * Rewrites the CDRFIELDNUMBERA and CDRFIELDNUMBERB data arrays of a JSON filter: each entry's
     * field_value, with double quotes removed, goes through rangeParser, and only non-negated
     * three-entry results survive as {min, max} objects. Negated and unparseable entries are
     * dropped without error. The rewritten JSON is mapped to CdrFields by Jackson; a mapping
     * failure prints the stack trace and returns null, and text that is not a JSON object makes
     * the JSONObject constructor throw JSONException.
     */
    public static CdrFields convertRangeParserCustomNumberFields(String value) {

        JSONObject json = new JSONObject(value);
        JSONArray newCdrFieldNumberA = new JSONArray();
        JSONArray newCdrFieldNumberB = new JSONArray();

        if (json.has("CDRFIELDNUMBERA")) {
            for (Object data : json.getJSONObject("CDRFIELDNUMBERA").getJSONArray("data")) {
                JSONObject jsonTmp = new JSONObject(data.toString());
                List<String> tmpList = rangeParser(jsonTmp.getString("field_value").replace("\"", ""));
                // A "!=" result also has three entries but carries "true", so it is dropped here
                // as well.
                if (tmpList.size() == 3 && "false".equals(tmpList.get(2))) {
                    JSONObject newJsonTmp = new JSONObject();
                    newJsonTmp.put("min", tmpList.get(0));
                    newJsonTmp.put("max", tmpList.get(1));
                    newCdrFieldNumberA.put(newJsonTmp);
                }
            }
            json.getJSONObject("CDRFIELDNUMBERA").put("data", newCdrFieldNumberA);
        }

        if (json.has("CDRFIELDNUMBERB")) {
            for (Object data : json.getJSONObject("CDRFIELDNUMBERB").getJSONArray("data")) {
                JSONObject jsonTmp = new JSONObject(data.toString());
                List<String> tmpList = rangeParser(jsonTmp.getString("field_value").replace("\"", ""));
                if (tmpList.size() == 3 && "false".equals(tmpList.get(2))) {
                    JSONObject newJsonTmp = new JSONObject();
                    newJsonTmp.put("min", tmpList.get(0));
                    newJsonTmp.put("max", tmpList.get(1));
                    newCdrFieldNumberB.put(newJsonTmp);
                }
            }
            json.getJSONObject("CDRFIELDNUMBERB").put("data", newCdrFieldNumberB);
        }

        try {
            return new ObjectMapper().readValue(json.toString(), CdrFields.class);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Reads a JSON array of objects with id and value, parsing each value with rangeParser into a
     * ValueFilters of min, max and negation. An empty parse result throws BadRequestException with
     * the "invalid_range_parser" text from the "messages" bundle in the current user's locale; a
     * Jackson failure returns null and an empty array returns an empty list. For "!=" values max
     * is null.
     */
    public static List<ValueFilters> convertValueFilters(String jsonifyString) throws BadRequestException {
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        JSONArray json = new JSONArray(jsonifyString);
        List<ValueFilters> result = new ArrayList<>();
        ObjectMapper mapper = new ObjectMapper();
        try {
            if (json.length() > 0) {
                // Reading into List.class makes Jackson produce a LinkedHashMap for each JSON
                // object.
                List<LinkedHashMap> filters = mapper.readValue(json.toString(), List.class);
                for (int i = 0; i < filters.size(); i++) {
                    ValueFilters valueFilters = new ValueFilters();
                    // id is read through toString and Integer.parseInt, so both numeric and quoted
                    // numeric ids are accepted.
                    valueFilters.setId(Integer.parseInt(filters.get(i).get("id").toString()));
                    List<String> values = rangeParser(filters.get(i).get("value").toString());
                    if (values.isEmpty()) {
                        throw new BadRequestException(bundle.getString("invalid_range_parser"));
                    }
                    valueFilters.setMin(values.get(0));
                    valueFilters.setMax(values.get(1));
                    valueFilters.setNotPattern(values.get(2).equals("true"));
                    result.add(valueFilters);
                }
            }
        } catch (JsonProcessingException e) {
            return null;
        }
        return result;
    }

    /**
     * Pairs keys and values by index into ValueFilters with a column name. If either list is empty
     * or their sizes differ, no filter is built and an empty list is returned without error; a
     * value rangeParser rejects throws BadRequestException with the localized message.
     */
    public static List<ValueFilters> convertNuxtValueFilters(List<String> requestValues, List<String> keys) throws BadRequestException {
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));


        List<ValueFilters> result = new ArrayList<>();
        if (!keys.isEmpty() && !requestValues.isEmpty() && keys.size() == requestValues.size()) {
            for (int i = 0; i < keys.size(); i++) {
                ValueFilters valueFilters = new ValueFilters();
                valueFilters.setColumn(keys.get(i));

                List<String> values = rangeParser(requestValues.get(i));
                if (values.isEmpty()) {
                    throw new BadRequestException(bundle.getString("invalid_range_parser"));
                }
                valueFilters.setMin(values.get(0));
                valueFilters.setMax(values.get(1));

                valueFilters.setNotPattern(values.get(2).equals("true"));
                result.add(valueFilters);
            }

        }
        return result;
    }

    /**
     * Builds a human-readable label for the request's date range in the user's locale. Several
     * ranges are listed one after another; otherwise the first range, or dateStart and dateEnd
     * when no ranges are set, is shown as full local date-times when the end falls mid-day, or in
     * a compact whole-day form. Day-of-week and time-of-day filters are appended, and the result
     * is "" when either end is missing.
     */
    public static String formattedDateRange(BaseReportRequest request, User user) {
        Locale locale = new Locale(user.getLocale());
        // Tarih değerlerini güvenli bir şekilde al
        List<DateRange> ranges = request.getDateRanges();
        if (ranges != null && ranges.size() > 1) {
            return formatMultipleRanges(ranges, locale);
        }

        String startStr = (ranges != null && !ranges.isEmpty()) ? ranges.get(0).getStartDate() : request.getDateStart();
        String endStr = (ranges != null && !ranges.isEmpty()) ? ranges.get(0).getEndDate() : request.getDateEnd();
        if (startStr != null && endStr != null) {
            LocalDateTime start = parseDateTime(startStr);
            LocalDateTime end = parseDateTime(endStr);

            // Time-of-day text is added only for time type -2 or 0.
            boolean hasTimeFilter = request.getTimeType() != null && (request.getTimeType() == -2 || request.getTimeType() == 0);
            // An end at 23:59:59 or at midnight marks whole days; any other end time, such as
            // 14:07:30 from a running period, shows both ends as date-times.
            boolean isOngoing = !end.toLocalTime().equals(LocalTime.of(23, 59, 59)) && !end.toLocalTime().equals(LocalTime.MIDNIGHT);

            StringBuilder result = new StringBuilder();
            if (isOngoing) {
                result.append(getLocalizedDateTime(startStr, locale)).append(" | ").append(getLocalizedDateTime(endStr, locale));
            } else {
                // A midnight end is treated as exclusive and moved back one day, so a range ending
                // at midnight on the first of a month is shown as ending on the previous month's
                // last day.
                if (end.toLocalTime().equals(LocalTime.MIDNIGHT)) {
                    end = end.minusDays(1);
                }
                result.append(formatSmartDate(start.toLocalDate(), end.toLocalDate(), locale));
            }

            // formatDaysOfWeek returns text that already begins with " - ", and a further space is
            // put in front of it here.
            String daysPart = formatDaysOfWeek(request.getDays(), locale);
            if (!daysPart.isEmpty()) result.append(" ").append(daysPart);

            if (hasTimeFilter) {
                if (isOngoing) result.append(" ,");
                // The window is written as two-digit "HH:mm - HH:mm" with a fixed Turkish suffix,
                // e.g. 9, 0, 17 and 30 give " 09:00 - 17:30 arası"; after a date-time range a
                // comma is put in first.
                result.append(String.format(" %02d:%02d - %02d:%02d arası",
                        request.getTimeStartHour(), request.getTimeStartMinute(),
                        request.getTimeEndHour(), request.getTimeEndMinute()));
            }

            return result.toString().trim();
        }
        return "";
    }

    // Akıllı Tarih Formatlayıcı (Tam ay, yıl aralığı vb. yakalar)
    private static String formatSmartDate(LocalDate s, LocalDate e, Locale locale) {
        // The compact forms are tried in order and the first that fits wins, with the whole-month
        // checks before the single-day and same-month checks. Examples: day 1 to the last day of
        // one month give the month name and year, and days 3 to 9 of one month give "3-9" followed
        // by the month and year.
        boolean isStartFirstDay = s.getDayOfMonth() == 1;
        boolean isEndLastDay = e.getDayOfMonth() == e.lengthOfMonth();

        // Tam Ay Kontrolü: aynı ayın ilk ve son günü ise yalnızca ay ve yıl
        if (isStartFirstDay && isEndLastDay && s.getMonth() == e.getMonth() && s.getYear() == e.getYear()) {
            return capitalize(s.format(DateTimeFormatter.ofPattern("MMMM yyyy", locale)));
        }

        // Ay Aralığı: tam aylar ise yalnızca ay adları
        if (isStartFirstDay && isEndLastDay) {
            if (s.getYear() == e.getYear()) {
                // Whole months within one year are joined with " - " and the year is written once
                // at the end; across years both sides carry their year and are joined with " | ".
                return capitalize(s.format(DateTimeFormatter.ofPattern("MMMM", locale))) + " - " + capitalize(e.format(DateTimeFormatter.ofPattern("MMMM yyyy", locale)));
            }
            return capitalize(s.format(DateTimeFormatter.ofPattern("MMMM yyyy", locale))) + " | " + capitalize(e.format(DateTimeFormatter.ofPattern("MMMM yyyy", locale)));
        }

        // Tekil Gün
        if (s.equals(e)) {
            // Single-day and day-range forms skip capitalize, so month names keep the locale's own
            // case.
            return s.format(DateTimeFormatter.ofPattern("d MMMM yyyy", locale));
        }

        // Aynı Ay İçi Aralık
        if (s.getMonth() == e.getMonth() && s.getYear() == e.getYear()) {
            return s.getDayOfMonth() + "-" + e.format(DateTimeFormatter.ofPattern("d MMMM yyyy", locale));
        }

        // Varsayılan Aralık
        return s.format(DateTimeFormatter.ofPattern("d MMMM yyyy", locale)) + " - " + e.format(DateTimeFormatter.ofPattern("d MMMM yyyy", locale));
    }

    /**
     * Takes ISO day numbers, 1 for Monday to 7 for Sunday. A null, empty or seven-entry list gives
     * "", the exact sets 1 to 5 and 6 to 7 give fixed Turkish weekday and weekend labels whatever
     * the locale, and a single day gives its full localized name. DayOfWeek.of throws
     * DateTimeException for numbers outside 1 to 7.
     */
    private static String formatDaysOfWeek(List<Integer> days, Locale locale) {
        if (days == null || days.isEmpty() || days.size() == 7) return "";

        Set<Integer> set = new HashSet<>(days);
        if (set.equals(new HashSet<>(Arrays.asList(1, 2, 3, 4, 5)))) return " - Hafta İçi";
        if (set.equals(new HashSet<>(Arrays.asList(6, 7)))) return " - Hafta Sonu";

        if (days.size() == 1) return " - " + capitalize(DayOfWeek.of(days.get(0)).getDisplayName(TextStyle.FULL, locale));

        // Other selections are listed in the given order, each as its short name cut to at most
        // three letters.
        return " - " + days.stream()
                .map(d -> DayOfWeek.of(d).getDisplayName(TextStyle.SHORT, locale))
                .map(n -> capitalize(n.substring(0, Math.min(3, n.length()))))
                .collect(Collectors.joining(", "));
    }

    /**
     * Shows each range as its start and end dates in "d MMM yyyy" joined by " | ", with the ranges
     * joined by " --> "; times are dropped.
     */
    private static String formatMultipleRanges(List<DateRange> ranges, Locale locale) {
        return ranges.stream().map(r -> {
            LocalDate s = parseDateTime(r.getStartDate()).toLocalDate();
            LocalDate e = parseDateTime(r.getEndDate()).toLocalDate();
            return s.format(DateTimeFormatter.ofPattern("d MMM yyyy", locale)) + " | " + e.format(DateTimeFormatter.ofPattern("d MMM yyyy", locale));
        }).collect(Collectors.joining(" --> "));
    }

    /**
     * Removes every literal ".0", which clears the fraction that java.sql.Timestamp text carries
     * for whole seconds; any other fraction remains and LocalDateTime.parse throws
     * DateTimeParseException. Null gives null.
     */
    private static LocalDateTime parseDateTime(String val) {
        if (val == null) return null;
        val = val.replace(".0", "").trim();
        return LocalDateTime.parse(val, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    /**
     * Upper-cases the first character and lower-cases the rest by Turkish rules, so "iki" becomes
     * "İki" and an 'I' after the first letter becomes the dotless "ı".
     */
    private static String capitalize(String str) {
        if (str == null || str.isEmpty()) return str;
        return str.substring(0, 1).toUpperCase(new Locale("tr")) + str.substring(1).toLowerCase(new Locale("tr"));
    }

    /**
     * Keeps the date before the first space and appends the given time, with null parts as 0, e.g.
     * hour 9 and two nulls give " 09:00:00" after the date.
     */
    private static String applyTime(String dateStr, Integer hour, Integer minute, Integer second) {
        if (dateStr == null) return null;
        String datePart = dateStr.contains(" ") ? dateStr.substring(0, dateStr.indexOf(' ')) : dateStr;
        int h = (hour != null) ? hour : 0;
        int m = (minute != null) ? minute : 0;
        int s = (second != null) ? second : 0;
        return String.format("%s %02d:%02d:%02d", datePart, h, m, s);
    }

    /**
     * Formats a value with the locale's short date pattern, widened to four-digit years and
     * two-digit months and days, then turns dots into hyphens; a pattern written as d.M.yy, for
     * example, becomes dd.MM.yyyy and its output uses hyphens. Returns null when
     * DateTimeUtility.DateTimePattern.parse gives null.
     */
    public static String getLocalizedDate(String value, Locale locale) {
        if (DateTimeUtility.DateTimePattern.parse(value) == null) {
            return null;
        }

        // Replace y, M, d with yyyy, MM, dd in the local pattern
        String builtInPattern = DateTimeFormatterBuilder.getLocalizedDateTimePattern(FormatStyle.SHORT, null, IsoChronology.INSTANCE, locale);
        String modifiedPattern = builtInPattern.replaceFirst("y+", "yyyy").replaceFirst("M+", "MM").replaceFirst("d+", "dd");
        DateTimeFormatter df = DateTimeFormatter.ofPattern(modifiedPattern, locale);

        // The date part is split on '-' into year, month and day, so the value must start with
        // yyyy-MM-dd.
        String datePart = value.split(" ")[0];
        String[] dateP = datePart.split("-");

        int year = Integer.parseInt(dateP[0]);
        int month = Integer.parseInt(dateP[1]);
        int day = Integer.parseInt(dateP[2]);

        LocalDate localDate = LocalDate.of(year, month, day);
        return localDate.format(df).replaceAll("\\.", "-").trim();
    }

    /**
     * Formats a date-time with the locale's short date and medium time pattern, forcing four-digit
     * years, two-digit months and days and 24-hour hours; AM/PM markers are stripped from the
     * result and dots become hyphens. Values without a space go to getLocalizedDate.
     */
    public static String getLocalizedDateTime(String value, Locale locale) {
        if (DateTimeUtility.DateTimePattern.parse(value) == null) {
            return null;
        }

        // Replace y, M, d with yyyy, MM, dd and h with HH in the local pattern
        String builtInPattern = DateTimeFormatterBuilder.getLocalizedDateTimePattern(FormatStyle.SHORT, FormatStyle.MEDIUM, IsoChronology.INSTANCE, locale);
        // The first "hh", or failing that the first "h", becomes "HH", so a 12-hour pattern prints
        // 14 rather than 2.
        String modifiedPattern = builtInPattern.replaceFirst("y+", "yyyy").replaceFirst("M+", "MM").replaceFirst("d+", "dd").replaceFirst("((?<!')hh)|(hh(?!'))", "HH").replaceFirst("((?<!')h)|(h(?!'))", "HH");
        DateTimeFormatter df = DateTimeFormatter.ofPattern(modifiedPattern, locale);

        //remove millis
        value = removeMillis(value).trim();
        int divisionSpace = value.indexOf(' ');

        // The time part must be HH:mm:ss; fewer fields or non-numeric parts make the split or
        // Integer.parseInt throw.
        if (divisionSpace > 0) {
            String datePart = value.substring(0, divisionSpace);
            String timePart = value.substring(divisionSpace + 1);
            String[] dateP = datePart.split("-");
            String[] timeP = timePart.split(":");

            int year = Integer.parseInt(dateP[0]);
            int month = Integer.parseInt(dateP[1]);
            int day = Integer.parseInt(dateP[2]);
            int hour = Integer.parseInt(timeP[0]);
            int minute = Integer.parseInt(timeP[1]);
            int second = Integer.parseInt(timeP[2]);

            LocalDateTime localDateTime = LocalDateTime.of(year, month, day, hour, minute, second);
            return localDateTime.format(df).replaceAll("\\.", "-").replaceAll("[AaPp][Mm]", "").trim();

        } else {
            return getLocalizedDate(value, locale);
        }
    }

    /**
     * Parses the code as an integer, so non-numeric text throws NumberFormatException; codes 1 and
     * 24 share a label and unlisted codes give "E-Mail".
     */
    public static String exportTypeListDate(String reportType) {
        switch (Integer.parseInt(reportType)) {
            case 1:
                return "Scheduled_report";
            case 10:
                return "Export";
            case 20:
                return "System_notification";
            case 22:
                return "Missed_call_notification";
            case 23:
                return "Reset_password";
            case 24:
                return "Scheduled_report";
            default:
                return "E-Mail";
        }
    }

    /**
     * Finer labels for the same codes; 2 and 4 both mean an Excel export, and unlisted codes give
     * "E-Mail".
     */
    public static String exportType(String reportType) {
        switch (Integer.parseInt(reportType)) {
            case 1:
                return "Scheduled_report_link";
            case 2:
            case 4:
                return "Scheduled_report_excel";
            case 3:
                return "Scheduled_report_csv";
            case 5:
                return "Scheduled_report_ftp";
            case 6:
                return "Scheduled_report_pdf";
            case 10:
                return "Export_excel";
            case 11:
                return "Export_pdf";
            case 12:
                return "Export_csv";
            case 20:
                return "System_notification";
            case 21:
                return "System_alarm";
            case 22:
                return "Missed_call_notification";
            case 23:
                return "Reset_password";
            case 24:
                return "Notification_only";
            default:
                return "E-Mail";
        }
    }

    /**
     * Unlisted codes give ""; a null argument throws NullPointerException when the switch unboxes
     * it.
     */
    public static String scheduleType(Integer scheduleType) {
        switch (scheduleType) {
            case 1:
                return "Weekly";
            case 2:
                return "Monthly";
            case 3:
                return "Daily";
            default:
                return "";
        }
    }

    /**
     * Null, empty and "0" share the unknown label, and codes other than 1 to 3 give the "Other"
     * label. The bundle is loaded on each call from "messages" in the current user's locale.
     */
    public static String convertCauseCodeSourceToString(String value) {
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(ContextManager.get().getUser().getLocale()));
        if (value == null || value.equals("0") || value.equals(""))
            return bundle.getString("cause_code_source_unknown");
        else if (value.equals("1"))
            return bundle.getString("cause_code_source_callee");
        else if (value.equals("2"))
            return bundle.getString("cause_code_source_caller");
        else if (value.equals("3"))
            return bundle.getString("cause_code_source_system");
        else
            return bundle.getString("Other");
    }

    /**
     * Returns the JSON parameters without keys starting with "columns", "search[value]",
     * "search[regex]" or "draw"; text that is not a JSON object yields "{}". time_type is dropped
     * when it is the array [-1] or the string "-1".
     */
    public static String filterParameters(String parameters) {
        JSONObject params;
        try {
            params = new JSONObject(parameters);
        } catch (JSONException e) {
            params = new JSONObject();
        }

        Map<String, Object> paraMap = params.toMap();
        JSONObject filteredParams = new JSONObject();

        Set<String> filteredKeys = paraMap.keySet().stream()
                .filter(s -> !s.startsWith("columns") &&
                        !s.startsWith("search[value]") &&
                        !s.startsWith("search[regex]") &&
                        !s.startsWith("draw")).collect(Collectors.toSet());

        for (String key : filteredKeys) {
            filteredParams.put(key, paraMap.get(key));
        }

        if (filteredParams.has("time_type") && (filteredParams.get("time_type").toString().equals("[-1]") || filteredParams.get("time_type").equals("-1"))) {
            filteredParams.remove("time_type");
        }

        return filteredParams.toString();
    }

    /**
     * Rewrites a parameter object in place into display form using bundle labels. start and
     * length, read as first array elements, are replaced by a 1-based "lines" string, e.g. start 0
     * and length 25 give [ "1 - 25" ]. date_type becomes the label of the enum constant at that
     * position, and direction becomes incoming and outgoing labels, extended with internal-call
     * labels when show_internal_calls is 1 to 7.
     */
    public static void parameterCleanup(ResourceBundle bundle, JSONObject jsonParam) {
        if (jsonParam.has("start") && jsonParam.has("length")) {
            Integer startParam = Integer.parseInt(jsonParam.getJSONArray("start").get(0).toString());
            Integer lengthParam = Integer.parseInt(jsonParam.getJSONArray("length").get(0).toString());
            // lines is stored as a string shaped like a JSON array, not as a JSONArray.
            String lines = "[ \"" + (startParam + 1) + " - " + (startParam + lengthParam) + "\" ]";

            jsonParam.put("lines", lines);
            jsonParam.remove("start");
            jsonParam.remove("length");
        }

        if (jsonParam.has("date_type")) {
            Integer dateType;
            try {
                // date_type may be an array or a plain number; getJSONArray throws JSONException
                // for the latter, and getInt reads it instead.
                dateType = Integer.parseInt(jsonParam.getJSONArray("date_type").get(0).toString());
            } catch (JSONException e) {
                dateType = jsonParam.getInt("date_type");
            }

            String dateTypeStr = "";
            for (com.evberex.communicationsuite.enums.Date item : com.evberex.communicationsuite.enums.Date.values()) {
                // Codes are 1-based enum positions, and the bundle key is the constant name with
                // only its first letter upper-case, e.g. a constant ABC_DEF gives "Abc_def". No
                // match leaves an empty label.
                if (dateType == (item.ordinal() + 1)) {
                    dateTypeStr = bundle.getString(item.name().substring(0, 1).toUpperCase() + item.name().toLowerCase().substring(1));
                }
            }

            jsonParam.put("date_type", "[ \"" + dateTypeStr + "\" ]");
        }

        if (jsonParam.has("direction")) {
            Integer direction = Integer.parseInt(jsonParam.getJSONArray("direction").get(0).toString());
            StringBuilder directionStr = new StringBuilder();
            directionStr.append("[ \"");

            // Directions 0, 1 and 2 mean both, outgoing and incoming; other values add no label
            // text.
            switch (direction) {
                case 0 -> directionStr.append(bundle.getString("Incoming") + " + " + bundle.getString("Outgoing"));
                case 1 -> directionStr.append(bundle.getString("Outgoing"));
                case 2 -> directionStr.append(bundle.getString("Incoming"));
            }

            if (jsonParam.has("show_internal_calls")) {
                Integer showInternal = Integer.parseInt(jsonParam.getJSONArray("show_internal_calls").get(0).toString());
                if (showInternal > 0 && showInternal <= 7) {
                    switch (direction) {
                        case 0:
                            directionStr.append(" + ").append(bundle.getString("Incoming_Internal")).append(" + ").append(bundle.getString("Outgoing_Internal"));
                            break;
                        case 1:
                            directionStr.append(" + ").append(bundle.getString("Outgoing_Internal"));
                            break;

                        case 2:
                            directionStr.append(" + ").append(bundle.getString("Incoming_Internal"));
                            break;
                    }
                }
            }

            directionStr.append("\" ]");
            // show_internal_calls is removed whenever direction is present, since its labels have
            // been folded into the direction text.
            jsonParam.remove("show_internal_calls");
            jsonParam.put("direction", directionStr);
        }
    }

    /**
     * Splits a query string into a map from key to value array. The whole string is URL-decoded
     * before splitting, so encoded '&', '=' or ',' inside values act as separators. Repeated keys
     * accumulate, commas split one value into several, and a key without '=' adds "". Example:
     * "a=1,2&a=3&b" gives a to [1, 2, 3] and b to [""]; in "k=x=y" only "x" is kept.
     */
    public static Map<String, String[]> queryStringToJsonParameter(String queryString) throws UnsupportedEncodingException {
        Map<String, String[]> queryParameters = new HashMap<>();

        if (!StringUtils.isEmpty(queryString)) {
            queryString = URLDecoder.decode(queryString, StandardCharsets.UTF_8.toString());
            String[] parameters = queryString.split("&");
            for (String parameter : parameters) {
                String[] keyValuePair = parameter.split("=");
                String[] values = queryParameters.get(keyValuePair[0]);
                values = keyValuePair.length == 1 ? ArrayUtils.add(values, "") : ArrayUtils.addAll(values, keyValuePair[1].split(","));
                queryParameters.put(keyValuePair[0], values);
            }
        }

        return queryParameters;
    }


    /**
     * Returns a stateful filter that passes the first element seen for each key, so a new one is
     * needed per stream. The concurrent key set tolerates parallel streams, and a null key throws
     * NullPointerException because that set does not accept null.
     */
    public static <T> Predicate<T> distinctByKey(Function<? super T, ?> keyExtractor) {

        Set<Object> seen = ConcurrentHashMap.newKeySet();
        return t -> seen.add(keyExtractor.apply(t));

    }


    /**
     * Builds a range from two anchors and offsets. For both ends, type 1 is now, 2 today's
     * midnight, 3 this week's Monday midnight and 4 this month's first day; start type 0 is the
     * fixed earliest timestamp, while end type 0 is counted from the computed start. Each anchor
     * is moved by calculateDeltaTime, a start later than the end is swapped, and any exception,
     * such as a null type or an unknown unit, returns an empty DateRange. Example: start 2 with
     * unit -3 and delta 7, end 1 without a unit, gives midnight seven days ago to now.
     */
    public static DateRange calculateRelativeRange(Integer startType, Integer endType, Integer startDelta,
                                                   Integer endDelta, Integer startUnit, Integer endUnit) {
        try {
            DateTimeFormatter formatterDateTime = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

            LocalDateTime now = LocalDateTime.now();
            LocalDateTime temp = null;

            String start;
            switch (startType) {
                case 0:
                    temp = calculateDeltaTime(LocalDateTime.of(1970, 1, 1, 0, 0, 0), startUnit, startDelta);
                    start = formatterDateTime.format(temp);
                    break;
                case 1:
                    temp = calculateDeltaTime(now, startUnit, startDelta);
                    start = formatterDateTime.format(temp);
                    break;
                case 2:
                    temp = calculateDeltaTime(LocalDateTime.of(now.getYear(), now.getMonth().getValue(),
                            now.getDayOfMonth(), 0, 0, 0), startUnit, startDelta);
                    start = formatterDateTime.format(temp);
                    break;
                case 3:
                    temp = calculateDeltaTime(LocalDateTime.of(
                            now.with(DayOfWeek.MONDAY).getYear(), now.with(DayOfWeek.MONDAY).getMonth().getValue(),
                            now.with(DayOfWeek.MONDAY).getDayOfMonth(), 0, 0, 0),
                            startUnit, startDelta);
                    start = formatterDateTime.format(temp);
                    break;
                case 4:
                    temp = calculateDeltaTime(LocalDateTime.of(now.getYear(),
                            now.getMonth().getValue(), 1, 0, 0, 0), startUnit, startDelta);
                    start = formatterDateTime.format(temp);
                    break;
                default:
                    start = null;
                    break;
            }

            String end;
            switch (endType) {
                case 0:
                    // End type 0 offsets the start value; if the start type matched nothing, temp
                    // is null and the failure ends in the catch below.
                    end = formatterDateTime.format(calculateDeltaTime(temp, endUnit, endDelta));
                    break;
                case 1:
                    // Reads the clock again instead of using now, so this end can be slightly
                    // later than a start computed from now.
                    end = formatterDateTime.format(calculateDeltaTime(LocalDateTime.now(),
                            endUnit, endDelta));
                    break;
                case 2:
                    end = formatterDateTime.format(calculateDeltaTime(LocalDateTime.of(now.getYear(),
                                    now.getMonth().getValue(), now.getDayOfMonth(), 0, 0, 0),
                            endUnit, endDelta));
                    break;
                case 3:
                    end = formatterDateTime.format(calculateDeltaTime(LocalDateTime.of(now.with(DayOfWeek.MONDAY).getYear(),
                                    now.with(DayOfWeek.MONDAY).getMonth().getValue(), now.with(DayOfWeek.MONDAY).getDayOfMonth(), 0, 0, 0),
                            endUnit, endDelta));
                    break;
                case 4:
                    end = formatterDateTime.format(calculateDeltaTime(LocalDateTime.of(now.getYear(),
                                    now.getMonth().getValue(), 1, 0, 0, 0),
                            endUnit, endDelta));
                    break;
                default:
                    end = null;
                    break;
            }

            // An unknown type leaves that end null; the swap needs both ends, and otherwise the
            // null end is kept as is.
            if (Objects.nonNull(start) && Objects.nonNull(end) && LocalDateTime.parse(start,
                    formatterDateTime).isAfter(LocalDateTime.parse(end, formatterDateTime))) {
                return DateRange.builder().startDate(end).endDate(start).build();
            }

            return DateRange.builder().startDate(start).endDate(end).build();
        } catch (Exception ex) {
            // Empty date range
            return new DateRange();
        }
    }

    /**
     * Negative unit codes subtract and positive ones add: 1 for minutes, 2 hours, 3 days, 4
     * months. A null unit or delta returns date unchanged and an unknown unit returns null. A
     * negative delta reverses the direction, e.g. unit -3 with delta -2 adds two days.
     */
    private static LocalDateTime calculateDeltaTime(LocalDateTime date, Integer unit, Integer delta) {
        if (Objects.isNull(unit) || Objects.isNull(delta))
            return date;

        return switch (unit) {
            case -1 -> date.minusMinutes(delta);
            case -2 -> date.minusHours(delta);
            case -3 -> date.minusDays(delta);
            case -4 -> date.minusMonths(delta);
            case 1 -> date.plusMinutes(delta);
            case 2 -> date.plusHours(delta);
            case 3 -> date.plusDays(delta);
            case 4 -> date.plusMonths(delta);
            default -> null;
        };
    }

    /**
     * Normalises a phone number and returns area code plus subscriber number when together they
     * make exactly 10 digits, otherwise null; the country code never appears in the result. One
     * leading '0' is removed first. Text with parentheses, text with hyphens, plain local numbers,
     * and numbers starting with '+', "00" or "90" (over 5 characters) each take their own
     * splitting path, the last through libphonenumber with TR as the default region.
     */
    public static String gsmValidator(String gsm) {
        PhoneNumber number = new PhoneNumber();
        gsm = gsm.startsWith("0") ? gsm.substring(1) : gsm;
        number.setFullNumber(gsm);
        // Keeps only digits, parentheses, '+', '-' and '*'; the parenthesis branch below works on
        // gsm instead, so its spaces stay in the number.
        String parsedPhoneNumber = gsm.replaceAll("[^\\d()+\\-*]", "");
        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
        String countryCode;
        String areaCode;
        // Example: "(212)1234567" gives an empty country, area "212" and number "1234567",
        // returned as "2121234567"; spaces after ')' stay in the number and fail the final
        // 10-digit check.
        if (gsm.contains("(") && gsm.contains(")")) {
            gsm = gsm.replace("-", "");
            int countryCodeLimit = gsm.indexOf("(");
            int areaCodeLimit = gsm.indexOf(")");
            // Text before '(' is the country code, taken from the last '+' when there is one.
            if (countryCodeLimit > 0) {
                if (gsm.contains("+")) {
                    countryCode = gsm.substring(gsm.lastIndexOf("+"), countryCodeLimit).trim().replace("+", "");
                    number.setCountryCode(countryCode);
                } else {
                    countryCode = gsm.substring(0, countryCodeLimit).trim().replace("+", "");
                    number.setCountryCode(countryCode);
                }
            } else {
                number.setCountryCode("");
            }
            if (areaCodeLimit == -1) {
                String telNo = gsm.substring(countryCodeLimit + 1).replaceAll("[()]", "").trim();
                number.setTelNo(telNo);
                number.setAreaCode("");
            } else {
                areaCode = gsm.substring(countryCodeLimit + 1, areaCodeLimit).trim();
                String telNo = gsm.substring(areaCodeLimit + 1).replaceAll("[()]", "").trim();
                number.setAreaCode(areaCode);
                number.setTelNo(telNo);
            }
        } else {
            // Two separate hyphens split country, area and number, e.g. "90-212-1234567" gives
            // "2121234567". With one hyphen, a '+' means country and area with no number, and no
            // '+' means area and number, e.g. "212-1234567" gives "2121234567".
            if (parsedPhoneNumber.contains("-")) {
                int firstDashIndex = parsedPhoneNumber.indexOf("-");
                int secondDashIndex = parsedPhoneNumber.indexOf("-", firstDashIndex + 1);
                if (secondDashIndex > firstDashIndex + 1) {
                    String telNo = parsedPhoneNumber.substring(secondDashIndex + 1).trim();
                    countryCode = parsedPhoneNumber.substring(0, firstDashIndex).trim().replace("+", "");
                    areaCode = parsedPhoneNumber.substring(firstDashIndex + 1, secondDashIndex).trim();
                    number.setTelNo(telNo);
                    number.setCountryCode(countryCode);
                    number.setAreaCode(areaCode);
                } else {
                    if (parsedPhoneNumber.contains("+")) {
                        countryCode = parsedPhoneNumber.substring(0, firstDashIndex).trim();
                        areaCode = parsedPhoneNumber.substring(firstDashIndex + 1).trim();
                        number.setCountryCode(countryCode);
                        number.setAreaCode(areaCode);
                        number.setTelNo("");
                    } else {
                        String telNo = parsedPhoneNumber.substring(firstDashIndex + 1).trim();
                        areaCode = parsedPhoneNumber.substring(0, firstDashIndex).trim();
                        number.setTelNo(telNo);
                        number.setAreaCode(areaCode);
                        number.setCountryCode("");
                    }
                }

                // Any further hyphens inside the number part are removed.
                if (number.getTelNo().contains("-")) {
                    String telNo = number.getTelNo().replace("-", "");
                    number.setTelNo(telNo);
                }
            } else if (!parsedPhoneNumber.startsWith("+") && !parsedPhoneNumber.startsWith("00") && (!parsedPhoneNumber.startsWith("90") || parsedPhoneNumber.length() <= 5)) {
                if (!parsedPhoneNumber.contains("+") || Arrays.stream(parsedPhoneNumber.chars().toArray()).filter((c) -> {
                    return c == 43;
                }).count() <= 1L || !parsedPhoneNumber.startsWith("+")) {
                    if ((!parsedPhoneNumber.contains("+") || parsedPhoneNumber.startsWith("+")) && !parsedPhoneNumber.contains("--") && !parsedPhoneNumber.contains("*")) {
                        number.setCountryCode("");
                        number.setAreaCode("");
                        // Uses fullNumber, the text after the leading '0' was cut, so characters
                        // other than those removed here stay and fail the final check.
                        number.setTelNo(number.getFullNumber().replace("+", "").replaceAll("[()]", "").replaceAll("\\*", "").replaceAll("--", "").replaceAll("\\s", ""));
                    } else {
                        // Only the first kind of marker present is removed: '+' before '*' before
                        // "--".
                        if (parsedPhoneNumber.contains("+")) {
                            parsedPhoneNumber = parsedPhoneNumber.replaceAll("\\+", "");
                        } else if (parsedPhoneNumber.contains("*")) {
                            parsedPhoneNumber = parsedPhoneNumber.replaceAll("\\*", "");
                        } else {
                            parsedPhoneNumber = parsedPhoneNumber.replaceAll("--", "");
                        }

                        number.setTelNo(parsedPhoneNumber);
                        number.setAreaCode("");
                        number.setCountryCode("");
                    }
                } else {
                    if (parsedPhoneNumber.contains("+")) {
                        parsedPhoneNumber = parsedPhoneNumber.replaceAll("\\+", "");
                    } else if (parsedPhoneNumber.contains("*")) {
                        parsedPhoneNumber = parsedPhoneNumber.replaceAll("\\*", "");
                    } else {
                        parsedPhoneNumber = parsedPhoneNumber.replaceAll("--", "");
                    }

                    number.setTelNo(parsedPhoneNumber);
                    number.setAreaCode("");
                    number.setCountryCode("");
                }
            } else {
                countryCode = "";
                areaCode = "";
                String numberf = "";

                try {
                    // Parsing with default region TR lets numbers without '+' be read relative to
                    // that region; the country code and the national significant number come from
                    // the parsed result.
                    Phonenumber.PhoneNumber phoneNumber = phoneNumberUtil.parse(parsedPhoneNumber, (new Locale("tr", "TR")).getCountry());
                    countryCode = String.valueOf(phoneNumber.getCountryCode());
                    numberf = phoneNumberUtil.getNationalSignificantNumber(phoneNumber);
                    if (parsedPhoneNumber.endsWith("*") || parsedPhoneNumber.endsWith("?")) {
                        numberf = numberf + (parsedPhoneNumber.endsWith("*") ? "*" : "?");
                    }

                    // The national number is split at the national destination code length, e.g.
                    // "2121234567" with a three-digit code gives area "212" and number "1234567".
                    int nationalDestinationCodeLength = phoneNumberUtil.getLengthOfNationalDestinationCode(phoneNumber);
                    areaCode = numberf.substring(0, nationalDestinationCodeLength);
                    numberf = numberf.substring(nationalDestinationCodeLength);
                } catch (NumberParseException e) {
                    e.printStackTrace();
                }

                // Text of 5 characters or fewer is taken as a country code alone, e.g. "+90" sets
                // country "90" and leaves area and number empty, so the result is null.
                if (parsedPhoneNumber.length() > 5) {
                    number.setTelNo(numberf);
                    number.setCountryCode(countryCode);
                    number.setAreaCode(areaCode);
                } else {
                    number.setCountryCode(parsedPhoneNumber.trim().replace("+", ""));
                    number.setTelNo("");
                    number.setAreaCode("");
                }
            }
        }

        return (!number.getAreaCode().concat(number.getTelNo()).matches("^\\d{10}$") ? null : number.getAreaCode() + number.getTelNo());
    }

    /**
     * Message for the ParseException thrown by getDay, getMonth and getYear.
     */
    private static final String INVALID_FORMAT = "invalid format";


}
