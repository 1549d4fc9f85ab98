/*
 * Static helpers for reporting and scheduling code. They split JSON values into string arrays,
 * build a recipient filter map from a JSON selection, decide from stored times whether a scheduled
 * report is due, and format numbers and range expressions as plain strings. The number helpers use
 * an English-locale NumberFormat and then strip the comma grouping separator, so their outputs
 * never contain thousands separators. No method keeps state; the time checks either read the
 * system clock or take the current time as an argument.
 */
package com.evberex.communicationsuite.utilities;

import com.evberex.communicationsuite.models.entities.schedulars.reportServices.ScheduledFavouriteReportEntity;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Formatter {

    /**
     * Works on the value's text form: brackets are dropped and the rest is split on commas. A JSON
     * array [3,7] yields {"3","7"}, string elements keep their quotes, and a value without commas
     * gives a one-element array.
     */
    public static String[] parseObject(JSONObject object, String key) throws JSONException {
        return object.get(key).toString().replace("[", "").replace("]", "").split(",");
    }

    public static String[] parseString(String key) throws JSONException {
        return key.replace("[", "").replace("]", "").split(",");
    }

    /**
     * Reads each element as a string. The * and ? wildcards become the SQL LIKE wildcards % and _,
     * so "ab*" turns into "ab%".
     */
    public static String[] parseSrcArray(JSONObject object, String key) throws JSONException {
        JSONArray array = object.getJSONArray(key);
        String[] result = new String[array.length()];

        for (int i = 0; i < array.length(); i++) {
            result[i] = array.getString(i).replace("*", "%").replace("?", "_");
        }

        return result;
    }

    /**
     * A value counts as empty when it is null or prints as "[]", which covers an empty JSONArray;
     * an empty JSONObject prints "{}" and counts as set.
     */
    public static boolean isEmpty(Object object) {
        return object == null || object.toString().equals("[]");
    }

    /**
     * Lowercases with the LocaleTr locale first, so only the lowercase Turkish letters need
     * replacing afterwards.
     */
    public static String turkishCharacterToEnglish(String subject) {
        subject = subject.toLowerCase(LocaleTr.getLocale());
        subject = subject
                .replace("ğ", "g")
                .replace("ü", "u")
                .replace("ö", "o")
                .replace("ç", "c")
                .replace("ı", "i")
                .replace("ş", "s");
        return subject;
    }

    /**
     * Same as turkishCharacterToEnglish, plus uppercase replacements that only take effect for
     * characters the locale-based lowercasing left unchanged.
     */
    public static String turkishCharacterToEnglishLowerCase(String subject) {
        subject = subject.toLowerCase(LocaleTr.getLocale());
        subject = subject
                .replace("ğ", "g")
                .replace("ü", "u")
                .replace("ö", "o")
                .replace("ç", "c")
                .replace("ı", "i")
                .replace("ş", "s")
                .replace("Ğ", "g")
                .replace("Ü", "u")
                .replace("Ö", "o")
                .replace("Ç", "c")
                .replace("İ", "i")
                .replace("Ş", "s");
        return subject;
    }

    public static JSONObject getValue(String key) throws JSONException {
        JSONObject temp = new JSONObject(key);
        return temp;
    }

    /**
     * Picks the calendar value a schedule is matched against, using the system clock. Types 1 and
     * 3 give the ISO day of week (Monday 1 to Sunday 7), type 2 gives the day of month, and any
     * other type gives the current hour.
     */
    public static int getDateType(Integer scheduleType) {
        Integer weeklyReportType = 1;
        Integer monthlyReportType = 2;
        Integer dailyReportType = 3;

        LocalDateTime lt = LocalDateTime.now();
        int hour = lt.getHour();
        int minute = lt.getMinute();
        int monthOfDay = lt.getDayOfMonth();
        int today = lt.getDayOfWeek().getValue();

        if (scheduleType.equals(weeklyReportType) || scheduleType.equals(dailyReportType)) {
            return today;
        } else if (scheduleType.equals(monthlyReportType)) {
            return monthOfDay;
        }
        return hour;
    }

    /**
     * True only when the stored time and the given time share both hour and minute, because
     * checkHourMinuteControl is true whenever either differs. Seconds are ignored: a report at
     * 09:30:00 matches 09:30:45 but not 09:31:10.
     */
    public static boolean checkDayControl(ScheduledFavouriteReportEntity scheduledReport, LocalTime time) throws ParseException {
        // The stored time passes through ReportHelper.removeMillis and must then fit HH:mm:ss,
        // otherwise parsing throws.
        LocalTime lt = LocalTime.parse(ReportHelper.removeMillis(scheduledReport.getTime()), DateTimeFormatter.ofPattern("HH:mm:ss"));
        int reportHour = lt.getHour();
        int reportMinute = lt.getMinute();
        int nowMinute = time.getMinute();
        int nowHour = time.getHour();

        return !checkHourMinuteControl(reportHour, reportMinute, nowHour, nowMinute);
    }

    /**
     * The three cases cover every combination except equal hour with equal minute.
     */
    private static boolean checkHourMinuteControl(int reportHour, int reportMinute, int nowHour, int nowMinute) {
        return (reportHour != nowHour && reportMinute != nowMinute) ||
                (reportHour == nowHour && reportMinute != nowMinute) ||
                (reportHour != nowHour && reportMinute == nowMinute);
    }

    /**
     * Due when now lies in the inclusive window from getTime to getLastTime at minute precision.
     * Once the report has run, now must also be strictly after the last run plus getFrequency
     * minutes.
     */
    public static boolean checkHourMinuteControlForDailyReports(ScheduledFavouriteReportEntity scheduledReport, LocalDateTime localDateTime) {
        LocalTime reportLocalTime = LocalTime.parse(ReportHelper.removeMillis(scheduledReport.getTime()), DateTimeFormatter.ofPattern("HH:mm:ss"));
        LocalTime lastLocalTime = LocalTime.parse(ReportHelper.removeMillis(scheduledReport.getLastTime()), DateTimeFormatter.ofPattern("HH:mm:ss"));

        int reportHour = reportLocalTime.getHour();
        int reportMinute = reportLocalTime.getMinute();
        int nowMinute = localDateTime.getMinute();
        int nowHour = localDateTime.getHour();

        int lastMinute = lastLocalTime.getMinute();
        int lastHour = lastLocalTime.getHour();
        // Compares hours first, then minutes at the boundary hours. With a window of 08:00 to
        // 18:00, 18:00:59 still counts and 18:01 does not. A window whose end is earlier than its
        // start matches no time.
        boolean isInInterval = (nowHour > reportHour || (nowHour == reportHour && nowMinute >= reportMinute)) &&
                (nowHour < lastHour || (nowHour == lastHour && nowMinute <= lastMinute));

        // A report that has never run only needs to be inside the window.
        if (Objects.isNull(scheduledReport.getLastRuntime())) return isInInterval;

        // A last run at 10:15 with frequency 60 gives 11:15:00. isAfter is strict, so 11:15:00 is
        // not yet due and 11:15:01 is.
        LocalDateTime lastRunDateTimePlusFrequency = LocalDateTime.parse(ReportHelper.removeMillis(scheduledReport.getLastRuntime()), DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        lastRunDateTimePlusFrequency = lastRunDateTimePlusFrequency.plusMinutes(scheduledReport.getFrequency());

        return isInInterval && localDateTime.isAfter(lastRunDateTimePlusFrequency);
    }

    private static boolean checkUserIsSet(JSONObject recipientIdList) throws JSONException {
        return recipientIdList.has("users") && !Formatter.isEmpty(recipientIdList.get("users"));
    }

    private static boolean checkUserSrcIsSet(JSONObject recipientIdList) throws JSONException {
        return recipientIdList.has("user_src") && !Formatter.isEmpty(recipientIdList.get("user_src"));
    }

    private static boolean checkProfileIsSet(JSONObject recipientIdList) throws JSONException {
        return recipientIdList.has("profile") && !Formatter.isEmpty(recipientIdList.get("profile"));
    }

    public static boolean checkDepartmentIsSet(JSONObject recipientIdList) throws JSONException {
        return recipientIdList.has("department") && !Formatter.isEmpty(recipientIdList.get("department"));
    }

    public static boolean checkSiteIsSet(JSONObject recipientIdList) throws JSONException {
        return recipientIdList.has("site") && !Formatter.isEmpty(recipientIdList.get("site"));
    }

    public static boolean checkCompanyIsSet(JSONObject recipientIdList) throws JSONException {
        return recipientIdList.has("company") && !Formatter.isEmpty(recipientIdList.get("company"));
    }

    /**
     * Collects company, site and department ids, their *_src wildcard patterns, and then profile.
     * A non-empty users or user_src entry clears all of those, so individual users replace the
     * organisational filters, with user_src patterns kept alongside users. An empty JSONObject
     * yields an empty map.
     */
    public static Map<String, String[]> parseRecipientIdArray(JSONObject recipientIdList) {
        Map<String, String[]> recipientIdArray = new HashMap<>();
        if (checkCompanyIsSet(recipientIdList)) recipientIdArray.put("company", Formatter.parseObject(recipientIdList, "company"));
        if (checkSiteIsSet(recipientIdList)) recipientIdArray.put("site", Formatter.parseObject(recipientIdList, "site"));
        if (checkDepartmentIsSet(recipientIdList)) recipientIdArray.put("department", Formatter.parseObject(recipientIdList, "department"));

        addSrcFilter(recipientIdArray, recipientIdList, "company_src");
        addSrcFilter(recipientIdArray, recipientIdList, "site_src");
        addSrcFilter(recipientIdArray, recipientIdList, "department_src");

        if (checkProfileIsSet(recipientIdList)) recipientIdArray.put("profile", Formatter.parseObject(recipientIdList, "profile"));
        if (checkUserIsSet(recipientIdList)) {
            recipientIdArray.clear();
            recipientIdArray.put("users", Formatter.parseObject(recipientIdList, "users"));
            addSrcFilter(recipientIdArray, recipientIdList, "user_src");
        } else if (checkUserSrcIsSet(recipientIdList)) {
            recipientIdArray.clear();
            addSrcFilter(recipientIdArray, recipientIdList, "user_src");
        }
        return recipientIdArray;
    }

    /**
     * Uses isNull, so a missing key and an explicit JSON null are both skipped before the
     * empty-array check.
     */
    private static void addSrcFilter(Map<String, String[]> recipientIdArray, JSONObject recipientIdList, String key) {
        if (!recipientIdList.isNull(key) && !Formatter.isEmpty(recipientIdList.get(key))) {
            recipientIdArray.put(key, Formatter.parseSrcArray(recipientIdList, key));
        }
    }

    /**
     * A null precision defaults to 2. Minimum and maximum fraction digits are equal, so values are
     * padded or rounded to exactly that many places.
     */
    public static NumberFormat getFormatter(Integer floatingPoint) {
        if (floatingPoint == null) floatingPoint = 2;
        NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.ENGLISH);
        numberFormat.setMinimumFractionDigits(floatingPoint);
        numberFormat.setMaximumFractionDigits(floatingPoint);
        return numberFormat;
    }

    /**
     * Takes two digits off the requested precision, and 2 or less gives whole numbers: 4 becomes 2
     * places, 1 becomes 0.
     */
    public static NumberFormat getNumberFormatForPercentageData(Integer floatingPoint) {
        if (floatingPoint <= 2) {
            floatingPoint = 0;
        } else {
            floatingPoint = (floatingPoint - 2);
        }
        NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.ENGLISH);
        numberFormat.setMinimumFractionDigits(floatingPoint);
        numberFormat.setMaximumFractionDigits(floatingPoint);
        return numberFormat;
    }

    public static String formatFloatingPointPercentage(String input, Integer floatingPoint) {
        // With precision 3, "1234.56" is formatted to one place as "1,234.6" and then becomes
        // "1234.6". Non-numeric input makes Double.valueOf throw.
        return getNumberFormatForPercentageData(floatingPoint).format(Double.valueOf(input)).replace(",", "");
    }

    public static String formatFloatingPoint(String input, Integer floatingPoint) {
        // Null or empty input returns "0" instead of throwing. "1234.5678" with a null precision
        // gives "1234.57".
        if (StringUtils.isEmpty(input)) return "0";
        return getFormatter(floatingPoint).format(Double.valueOf(input)).replace(",", "");
    }

    /**
     * Blank input comes back unchanged, and types below 3 truncate toward zero, so "12.9" gives
     * "12". Otherwise rateType is the number of digits kept: the first rateType digits survive,
     * every non-digit stays, and any shortfall is padded with trailing zeros. So "1.5" with 3
     * gives "1.50", and "12.3456" with 4 gives "12.34".
     */
    public static String formatRate(String rate, Integer rateType) {
        if (StringUtils.isBlank(rate)) return rate;
        if (rateType < 3) {
            return String.valueOf((long) Double.parseDouble(rate));
        }
        StringBuilder result = new StringBuilder();
        int count = 0;
        for (char ch : rate.toCharArray()) {
            boolean flag = Character.isDigit(ch);
            if (flag) {
                if (count < rateType) {
                    result.append(ch);
                    count++;
                }
            } else {
                result.append(ch);
            }
        }
        for (int i = count; i < rateType; i++) {
            result.append("0");
        }

        return result.toString();
    }

    /**
     * Shows up to eight fraction digits with grouping commas removed. When showDecimal is true a
     * whole number keeps its point, so "5" gives "5.".
     */
    public static String setDecimalSeparatorAlwaysShown(String number, boolean showDecimal) {
        NumberFormat f = NumberFormat.getInstance(Locale.ENGLISH);
        if (f instanceof DecimalFormat) {
            ((DecimalFormat) f).setDecimalSeparatorAlwaysShown(showDecimal);
            f.setMaximumFractionDigits(8);
        }
        return f.format(Double.parseDouble(number)).replace(",", "");
    }

    /**
     * Doubled signs are parked as the words minus and plus so each survives as one sign. The
     * characters < > = and : are deleted, and doubled -, * and / collapse to single ones. So
     * ">=--5" becomes "-5" and "<=100" becomes "100".
     */
    public static String editRangeValue(String value) {
        value = value.replaceAll("--", "minus");
        value = value.replaceAll("\\+\\+", "plus");
        value = value.replaceAll("<", "");
        value = value.replaceAll(">", "");
        value = value.replaceAll("=", "");
        value = value.replaceAll(":", "");
        value = value.replaceAll("minus", "-");
        value = value.replaceAll("plus", "+");
        // Catches pairs formed once deleted characters close a gap, as "-:-" becoming "-".
        value = value.replaceAll("--", "-");
        value = value.replaceAll("\\*\\*", "*");
        value = value.replaceAll("//", "/");
        return value;
    }
}
