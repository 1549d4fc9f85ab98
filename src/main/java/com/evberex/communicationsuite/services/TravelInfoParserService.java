/*
 * Reads a travel notice, either as free text or as one table row keyed by column headers, and
 * fills a TravelFormEntity with start and end dates, a Turkish mobile number and a destination
 * country. travelInfoparse and travelInfoTableParse pick a message bundle, remove apostrophes,
 * then call fillFormFromText or fillFormFromTableData. Those write into the form and put localized
 * messages into an errors map keyed by form field. Any entry in that map makes the entry point
 * throw RequestErrorResponse instead of returning the form. Dates come from extractDates, the
 * number from the text or from TravelsNoTokenRepository lookups, and the country from aliases
 * served by ILocationRepository.
 */
package com.evberex.communicationsuite.services;

import com.evberex.communicationsuite.exceptions.services.RequestErrorResponse;
import com.evberex.communicationsuite.models.entities.Alarm.TravelFormEntity;
import com.evberex.communicationsuite.models.options.Country;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.options.ILocationRepository;
import com.evberex.communicationsuite.repositories.reports.tavels.TravelsNoTokenRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.context.ContextManager;

import java.text.MessageFormat;
import java.text.Normalizer;
import java.time.LocalDate;
import java.time.Month;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAccessor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;
import org.springframework.validation.annotation.Validated;

@Service
@Validated
public class TravelInfoParserService implements LoggerSupport {


    /**
     * Supplies the country list whose comma-separated aliases matchCountryFromLocationRepo
     * searches for in the text.
     */
    private ILocationRepository locationRepository;

    /**
     * Resolves users by name or email within the given company ids and returns the GSM lines of
     * one user id.
     */
    private TravelsNoTokenRepository travelsNoTokenRepository;

    /**
     * Regex tail that findDateWithKeywords appends after a keyword, with the date as group 1; the
     * first alternative takes numeric dates split by dot, slash or dash, such as 05.03.2025 or
     * 2025-03-05; the second takes a day, a word of Latin or Turkish letters and trailing digits.
     */
    private static final String DATE_CAPTURE =
            "(\\d{1,4}[./-]\\d{1,2}[./-]\\d{1,4}|\\d{1,2}\\s+[A-Za-zçğıöşüÇĞİÖŞÜ]+\\s*\\d{2,4}?)";

    /**
     * Regex fragments tried in array order, each compiled case-insensitively; the first one found
     * in the text decides the start date. "check[- ]?in" accepts "checkin", "check-in" and "check
     * in".
     */
    private static final String[] START_KEYWORDS = {
            "seyahat başlangıç tarihi",
            "başlangıç tarihi",
            "gidiş tarihi",
            "start date",
            "departure date",
            "from date",
            "check[- ]?in"
    };
    /**
     * Same contract as START_KEYWORDS, but for the end date.
     */
    private static final String[] END_KEYWORDS = {
            "seyahat bitiş tarihi",
            "bitiş tarihi",
            "dönüş tarihi",
            "end date",
            "return date",
            "to date",
            "check[- ]?out"
    };

    /**
     * Day-first patterns, tried in array order; under strict resolution the first pattern that
     * parses wins. Patterns without a year can parse but give no full date, so callers skip them
     * and move on.
     */
    private static final String[] FORMATS_TR = {
            "dd.MM.yyyy", "d.MM.yyyy", "dd.M.yyyy", "d.M.yyyy",
            "dd/MM/yyyy", "d/MM/yyyy", "dd/M/yyyy", "d/M/yyyy",
            "dd-MM-yyyy", "d-MM-yyyy", "dd-M-yyyy", "d-M-yyyy",
            "yyyy-MM-dd", "yyyyMMdd",
            "dd.MM.yy", "d.MM.yy", "dd.M.yy", "d.M.yy",
            "dd MMM yyyy", "d MMM yyyy", "dd MMMM yyyy", "d MMMM yyyy",
            "dd MMM", "d MMM", "dd MMMM", "d MMMM"
    };

    /**
     * Month-first patterns. They go before FORMATS_TR when the text looks English, so 03/05/2025
     * becomes 5 March there but 3 May in Turkish text.
     */
    private static final String[] FORMATS_EN = {
            "MM/dd/yyyy", "M/dd/yyyy", "MM/d/yyyy", "M/d/yyyy",
            "yyyy-MM-dd", "yyyyMMdd",
            "MM/dd/yy", "M/dd/yy", "MM/d/yy", "M/d/yy",
            "dd MMM yyyy", "d MMM yyyy", "dd MMMM yyyy", "d MMMM yyyy",
            "dd MMM", "d MMM", "dd MMMM", "d MMMM"
    };

    /**
     * Three alternatives for a Turkish mobile number. The first is an optional +90, a 5xx prefix
     * with or without parentheses, then 3-2-2 digit groups split by optional space or dash. The
     * second is the same groups after an optional leading 0. The third is an unbroken run starting
     * at a word boundary. extractGsmNumber reduces any hit to ten digits.
     */
    private static final Pattern GSM_PATTERN = Pattern.compile(
            "(?:\\+90[\\s-]?)?(?:\\((5\\d{2})\\)|5\\d{2})[\\s-]?\\d{3}[\\s-]?\\d{2}[\\s-]?\\d{2}" +
                    "|(?:0?5\\d{2})[\\s-]?\\d{3}[\\s-]?\\d{2}[\\s-]?\\d{2}" +
                    "|\\b(?:0?5\\d{2})\\d{7}"
    );

    /**
     * Spring supplies both repositories through this constructor; they are the service's only
     * state.
     */
    public TravelInfoParserService(final ILocationRepository locationRepository, final TravelsNoTokenRepository travelsNoTokenRepository) {
        this.locationRepository = locationRepository;
        this.travelsNoTokenRepository = travelsNoTokenRepository;
    }


    /**
     * Entry point for free text; text must be non-null, since it is lowercased at once. All field
     * errors are gathered first and thrown together, so the caller sees every failing field in one
     * response.
     */
    public TravelFormEntity travelInfoparse(String text, List<Integer> companyList) throws RequestErrorResponse {
        // English is assumed when "date" or "country" appears in any case; otherwise Turkish. This
        // only picks the bundle when no user is in context.
        Locale selectedLocale = (!text.toLowerCase().contains("date") && !text.toLowerCase().contains("country")) ? new Locale("tr") : Locale.ENGLISH;

        User user = (Objects.nonNull(ContextManager.get())
                && Objects.nonNull(ContextManager.get().getUser())
        ) ? ContextManager.get().getUser() : null;

        // A logged-in user's locale string overrides the detected language when choosing the
        // "messages" bundle.
        ResourceBundle bundle = ResourceBundle.getBundle(
                "messages", new Locale(Objects.nonNull(user) ? user.getLocale() : selectedLocale.getLanguage())
        );

        TravelFormEntity form = new TravelFormEntity();
        Map<String, String> errors = new HashMap<>();
        // Straight and typographic apostrophes become spaces, so a suffix such as the one in
        // "Mart'ta" is split off as a separate word before the regex passes run.
        text = text.replace("'", " ").replace("’", " ");

        fillFormFromText(text, form, errors, bundle, companyList);
        if (!errors.isEmpty()) {

            throw new RequestErrorResponse(errors, bundle.getString("travels_failed"),true);

        }
        return form;
    }

    /**
     * Table entry point: keys are column headers and values are the cell texts of one row. Errors
     * are gathered and thrown the same way as in travelInfoparse.
     */
    public TravelFormEntity travelInfoTableParse(Map<String, String> tableData, List<Integer> companyList) throws RequestErrorResponse {

        // Only headers decide the language here. A single header containing "date" or "country",
        // for example "Start Date", switches the bundle to English.
        boolean isEnglish = tableData.keySet().stream()
                .anyMatch(key ->
                        key.toLowerCase(Locale.ENGLISH).contains("date") ||
                                key.toLowerCase(Locale.ENGLISH).contains("country"));

        Locale selectedLocale = isEnglish ? Locale.ENGLISH : new Locale("tr");
        User user = (Objects.nonNull(ContextManager.get()) && Objects.nonNull(ContextManager.get().getUser()))
                ? ContextManager.get().getUser()
                : null;

        ResourceBundle bundle = ResourceBundle.getBundle(
                "messages",
                new Locale(Objects.nonNull(user) ? user.getLocale() : selectedLocale.getLanguage())
        );

        TravelFormEntity form = new TravelFormEntity();
        Map<String, String> errors = new HashMap<>();

        Map<String, String> cleanedTableData = new HashMap<>();
        // Null cells become empty strings, because fillFormFromTableData calls trim on country
        // values without a null check.
        tableData.forEach((k, v) -> cleanedTableData.put(k, (v != null) ? v.replace("'", " ").replace("’", " ") : ""));


        fillFormFromTableData(cleanedTableData, form, errors, bundle, companyList);

        if (!errors.isEmpty()) {
            throw new RequestErrorResponse(errors, bundle.getString("travels_failed"),true);
        }
        return form;
    }

    /**
     * Fills dates, GSM number and country from one text, in that order. Each part records its own
     * error and does not stop the others.
     */
    public void fillFormFromText(String text, TravelFormEntity form,
                                 Map<String, String> errors, ResourceBundle bundle, List<Integer> companyList) {
        List<LocalDate> dates = extractDates(text);
        // extractDates returns at most two dates, so this error means it found none or only one.
        if (dates.size() != 2) {

            errors.put("start", bundle.getString("invalid_start_or_end_date"));

        } else {
            // Taking min and max makes the result independent of the order in the text or in the
            // keyword pair; a duplicated single date gives equal start and end.
            form.setStartDate(Collections.min(dates));
            form.setEndDate(Collections.max(dates));
        }

        // A number written in the text takes precedence over any name lookup.
        String gsm = extractGsmNumber(text);
        if (gsm == null) {
            // Case-sensitive on purpose of the character class: only two or three all-uppercase
            // words after the phrase are taken. For example, "Şirketimiz çalışanlarından: AAAA
            // BBBB" yields "AAAA BBBB", while a lowercase name is not matched.
            Pattern pattern = Pattern.compile(
                    "Şirketimiz çalışanlarından[:,\\s]+([A-ZÇĞİÖŞÜ]+\\s+[A-ZÇĞİÖŞÜ]+(?:\\s+[A-ZÇĞİÖŞÜ]+)?)"
            );

            Matcher matcher = pattern.matcher(text);

            if (matcher.find()) {
                String foundName = matcher.group(1).replaceAll("\\s+", " ").trim();

                // Zero hits, several hits and exactly one hit each lead to a different outcome;
                // only a single user continues to the GSM line lookup.
                List<Integer> userList = travelsNoTokenRepository.getUserByNameInGivenCompanyList(foundName,companyList);
                if (userList.isEmpty()) {
                    errors.put("gsmNo", MessageFormat.format(bundle.getString("error_person_not_found"), foundName));
                } else if (userList.size() > 1) {
                    errors.put("gsmNo", MessageFormat.format(bundle.getString("error_multiple_persons_found"), foundName));
                } else {
                    Integer userId = userList.get(0);
                    // A number is set only when the user has exactly one line. Several lines or
                    // none each record a distinct gsmNo error naming the person.
                    List<String> lines = travelsNoTokenRepository.getGsmNoFromAllGsmLines(userId);
                    if (lines.size() == 1) {
                        form.setGsmNo(lines.get(0));
                    } else if (lines.size() > 1) {
                        errors.put("gsmNo", MessageFormat.format(bundle.getString("error_multiple_gsm_lines"), foundName));
                    } else {
                        errors.put("gsmNo", MessageFormat.format(bundle.getString("error_no_gsm_line_found"), foundName));
                    }
                }

            } else {
                errors.put("gsmNo", bundle.getString("not_found_gsm_no"));
            }
        } else {
            form.setGsmNo(gsm);
        }

        // matchCountryFromLocationRepo returns at most one country, so taking index 0 takes the
        // best-scored match.
        List<Country> matchedCountries = matchCountryFromLocationRepo(text);

        if (matchedCountries.isEmpty()) {
            errors.put("country", bundle.getString("invalid_country"));
        } else {
            Country country = matchedCountries.get(0);
            form.setCountryName(country.getCountryName());
            form.setCountryCode(country.getCountryCode());
        }

    }

    /**
     * Table counterpart of fillFormFromText. Headers are matched by substring, lowercased with
     * Turkish rules, and cell values must be non-null. When several headers match a keyword list,
     * the one picked depends on HashMap iteration order, not on keyword order.
     */
    public void fillFormFromTableData(Map<String, String> tableRowData,
                                      TravelFormEntity form,
                                      Map<String, String> errors, ResourceBundle bundle, List<Integer> companyList) {
        // Headers naming the end date are left out of the start lookup, because generic words
        // such as "date" and "tarih" also match them.
        Map<String, String> startHeaderCandidates = new HashMap<>(tableRowData);
        startHeaderCandidates.keySet().removeIf(header -> Arrays.asList("end date", "bitiş", "dönüş").stream()
                .anyMatch(kw -> header.toLowerCase(new Locale("tr", "TR")).contains(kw)));
        // Generic words "date" and "tarih" let headers like "Tarih" serve as the start column.
        // This is why end-date headers were removed from the candidates above.
        String startDateStr =
                getValueByHeaderVariations(startHeaderCandidates,
                        Arrays.asList("start date", "başlangıç", "gidiş", "date", "tarih"));

        String endDateStr =
                getValueByHeaderVariations(tableRowData,
                        Arrays.asList("end date", "bitiş", "dönüş"));

        // Both cells are joined into one string such as "05.03.2025 - 12.03.2025" so extractDates
        // sees them together. With only one cell, extractDates duplicates the single date, which
        // yields a one-day trip.
        String combinedDateText = "";
        if (startDateStr != null) combinedDateText += startDateStr + " ";
        if (endDateStr != null) combinedDateText += "- " + endDateStr;

        List<LocalDate> dates = extractDates(combinedDateText.trim());
        if (dates.size() != 2) {
            errors.put("start", bundle.getString("invalid_start_or_end_date"));

        } else {
            form.setStartDate(Collections.min(dates));
            form.setEndDate(Collections.max(dates));
        }

        // Email is tried before the traveller name, and the first id returned for an email is
        // taken without an ambiguity check.
        String email = getValueByHeaderVariations(tableRowData,
                Arrays.asList("email", "e-posta", "eposta", "mail", "e mail"));

        String travellerName = getValueByHeaderVariations(tableRowData,
                Arrays.asList("name", "isim", "yolcu", "traveller"));

        Integer userId = null;
        String formattedName = null;

        if (email != null && !email.trim().isEmpty()) {
            List<Integer> userListByEmail = travelsNoTokenRepository.getUserByEmail(email.trim(), companyList);
            if (!userListByEmail.isEmpty()) {
                userId = userListByEmail.get(0);
            }
        }

        if (userId == null && travellerName != null && !travellerName.trim().isEmpty()) {
            // "Surname, Name" cells are flipped to "Name Surname", for example "B, A" becomes "A
            // B". A cell with more than one comma leaves formattedName null, so no lookup happens
            // and the generic not-found error below applies.
            if (travellerName.contains(",")) {
                String[] parts = travellerName.split(",");
                if (parts.length == 2) {
                    formattedName = parts[1].trim() + " " + parts[0].trim();
                }
            } else {
                formattedName = travellerName.trim();
            }

            if (formattedName != null) {
                List<Integer> userListByName =
                        travelsNoTokenRepository.getUserByNameInGivenCompanyList(formattedName, companyList);

                if (userListByName.isEmpty()) {
                    errors.put("gsmNo", MessageFormat.format(
                            bundle.getString("error_person_not_found"), formattedName));
                } else if (userListByName.size() > 1) {
                    errors.put("gsmNo", MessageFormat.format(
                            bundle.getString("error_multiple_persons_found"), formattedName));
                } else {
                    userId = userListByName.get(0);
                }
            }
        }

        // The same one-line rule as in fillFormFromText. Error messages name the formatted name
        // when there is one, otherwise the email.
        if (userId != null) {
            List<String> lines = travelsNoTokenRepository.getGsmNoFromAllGsmLines(userId);
            if (lines.size() == 1) {
                form.setGsmNo(lines.get(0));
            } else if (lines.size() > 1) {
                errors.put("gsmNo", MessageFormat.format(
                        bundle.getString("error_multiple_gsm_lines"),
                        formattedName != null ? formattedName : email));
            } else {
                errors.put("gsmNo", MessageFormat.format(
                        bundle.getString("error_no_gsm_line_found"),
                        formattedName != null ? formattedName : email));
            }
        } else if (!errors.containsKey("gsmNo")) {
            errors.put("gsmNo", bundle.getString("not_found_gsm_no"));
        }

        String targetCountryName = null;
        // Takes the first column, in map order, whose header mentions country, ülke or destination
        // and whose value is non-empty and not Turkey. This skips an origin column that says
        // Türkiye.
        for (Map.Entry<String, String> entry : tableRowData.entrySet()) {
            String columnHeader = entry.getKey().toLowerCase(new Locale("tr", "TR"));
            if (columnHeader.contains("country") || columnHeader.contains("ülke") || columnHeader.contains("destination")) {
                String countryValue = entry.getValue().trim();
                if (!isTurkey(countryValue) && !countryValue.isEmpty()) {
                    targetCountryName = countryValue;
                    break;
                }
            }
        }

        // No usable country column and an unmatched country value produce the same invalid_country
        // error.
        if (targetCountryName != null) {
            List<Country> matchedCountries = matchCountryFromLocationRepo(targetCountryName);
            if (matchedCountries.isEmpty()) {
                errors.put("country", bundle.getString("invalid_country"));
            } else {
                Country country = matchedCountries.get(0);
                form.setCountryName(country.getCountryName());
                form.setCountryCode(country.getCountryCode());
            }
        } else {
            errors.put("country", bundle.getString("invalid_country"));
        }

    }

    /**
     * Returns the value of the first entry, in map iteration order, whose header contains any
     * keyword. Header and keyword are both lowercased with Turkish rules, so "BAŞLANGIÇ TARİHİ"
     * contains "başlangıç". Null means no header matched; an empty string means a matching header
     * with an empty cell.
     */
    private String getValueByHeaderVariations(Map<String, String> tableData, List<String> keywordVariations) {
        for (Map.Entry<String, String> entry : tableData.entrySet()) {
            String header = entry.getKey().toLowerCase(new Locale("tr", "TR"));
            for (String keyword : keywordVariations) {
                if (header.contains(keyword.toLowerCase(new Locale("tr", "TR")))) {
                    return entry.getValue();
                }
            }
        }
        return null;
    }

    /**
     * Exact comparison after trimming and Turkish lowercasing; "Türkiye", "TURKEY" and "TR" all
     * return true, null returns false.
     */
    private boolean isTurkey(String countryName) {
        if (countryName == null) return false;
        String lowerCountry = countryName.trim().toLowerCase(new Locale("tr", "TR"));
        return lowerCountry.equals("türkiye")
                || lowerCountry.equals("turkiye")
                || lowerCountry.equals("turkey")
                || lowerCountry.equals("tr");
    }


    /**
     * Builds a list of up to two dates. When both a start and an end keyword yield a date, that
     * pair is returned unchecked. Otherwise six regex passes append to one list in a fixed order:
     * numeric, day plus month name, day range, dotted short range, English month range, and
     * several days of one month. The first two distinct dates are kept. Dates without a year get
     * the current year, and ranges ending before they start move their end a year on.
     */
    public List<LocalDate> extractDates(String text) {
        List<LocalDate> dates = new ArrayList<>();
        // 1) Önce anahtar kelimelerle net eşleşme var mı?
        LocalDate startWithCxt = findDateWithKeywords(text, START_KEYWORDS);
        LocalDate endWithCxt = findDateWithKeywords(text, END_KEYWORDS);

        // Returns in keyword order, not date order. fillFormFromText and fillFormFromTableData
        // sort them via min and max.
        if (startWithCxt != null && endWithCxt != null) {
            return List.of(startWithCxt, endWithCxt);
        }

        // Same detection rule as travelInfoparse. It decides whether month-first or day-first
        // formats are tried first.
        Locale selectedLocale = (!text.toLowerCase().contains("date") && !text.toLowerCase().contains("country"))
                ? new Locale("tr")
                : Locale.ENGLISH;

        List<String> formatList = new ArrayList<>();
        if (selectedLocale.getLanguage().equals("en")) {
            formatList.addAll(Arrays.asList(FORMATS_EN));
            formatList.addAll(Arrays.asList(FORMATS_TR));
        } else {
            formatList.addAll(Arrays.asList(FORMATS_TR));
            formatList.addAll(Arrays.asList(FORMATS_EN));
        }

        // Only three-part digit groups are taken here, so the month-name formats in the list can
        // never parse these and the loop effectively tries the numeric ones.
        Pattern numericPattern = Pattern.compile("\\b(\\d{1,4}[./-]\\d{1,2}[./-]\\d{1,4})\\b");
        Matcher numericMatcher = numericPattern.matcher(text);
        int matchedNumericDatesCount = 0;

        while (numericMatcher.find()) {
            matchedNumericDatesCount++;
            String rawDate = numericMatcher.group(1).trim();
            for (String formatStr : formatList) {
                try {
                    // "yyyy" is year-of-era, which strict resolution cannot turn into a date
                    // without an era. The patterns are rewritten to "uuuu"; "uu" reads two digits
                    // as 2000 to 2099.
                    DateTimeFormatter formatter = DateTimeFormatter.ofPattern(
                                    formatStr.replace("yyyy", "uuuu").replace("yy", "uu"))
                            .withResolverStyle(ResolverStyle.STRICT)
                            .withLocale(selectedLocale);

                    TemporalAccessor parsed = formatter.parse(rawDate);
                    LocalDate date;
                    // A fully resolved date exposes EPOCH_DAY; the field-by-field branch covers
                    // parses that left the date unresolved.
                    if (parsed.isSupported(ChronoField.EPOCH_DAY)) {
                        date = LocalDate.from(parsed);
                    } else if (parsed.isSupported(ChronoField.YEAR)
                            && parsed.isSupported(ChronoField.MONTH_OF_YEAR)
                            && parsed.isSupported(ChronoField.DAY_OF_MONTH)) {
                        int year = parsed.get(ChronoField.YEAR);
                        // parseYear adds the current century only when the year has exactly two
                        // digits; other small values pass through unchanged.
                        if (year < 100) {
                            year = parseYear(String.valueOf(year));
                        }
                        date = LocalDate.of(year,
                                parsed.get(ChronoField.MONTH_OF_YEAR),
                                parsed.get(ChronoField.DAY_OF_MONTH));
                    } else {
                        // A pattern that gives no full date counts as a miss, and the next pattern
                        // is tried.
                        continue;
                    }
                    dates.add(date);
                    // Stops at the first pattern that succeeds, so format order decides ambiguous
                    // dates such as 03/05/2025.
                    break;
                } catch (DateTimeParseException ignored) {
                }
            }
        }

        // Takes a day, an optional separator, a word and an optional two to four digit year, such
        // as "5 Mart 2025" or "12 March". Every hit raises the counter, even when the word is not
        // a month, such as "3 kişi".
        Pattern pattern = Pattern.compile(
                "\\b(\\d{1,2})\\s*[./-]?\\s*([A-Za-zçğıöşüÇĞİÖŞÜ]+)(?:\\s+(\\d{2,4}))?\\b",
                Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE
        );

        Matcher matcher = pattern.matcher(text);
        int matchedMonthNamedCount = 0;

        while (matcher.find()) {
            matchedMonthNamedCount++;
            String dayStr = matcher.group(1);
            String monthStr = matcher.group(2);
            String yearStr = matcher.group(3);
            int day = Integer.parseInt(dayStr);
            // A missing year means the current year; a two-digit year gets the current century.
            int year = (yearStr != null) ? parseYear(yearStr) : LocalDate.now().getYear();
            try {
                Month month = getMonthFromName(monthStr);
                // Words that are not full Turkish or English month names are dropped. An
                // impossible day, for example "31 Şubat", makes LocalDate.of throw, and the catch
                // below drops that too.
                if (month == null) continue;
                LocalDate date = LocalDate.of(year, month, day);
                dates.add(date);
            } catch (Exception e) {
            }
        }

        // Only the first match is used. For example, "10-15 Mart" adds 10 and 15 March of the
        // current year, after the month-name pass already added 15 March; distinct() later removes
        // the repeat.
        Pattern dayRangePattern = Pattern.compile(
                "(\\d{1,2})\\s*[-–]\\s*(\\d{1,2})\\s*([A-Za-zçğıöşüÇĞİÖŞÜ]+)"
        );

        Matcher dayRangeMatcher = dayRangePattern.matcher(text);
        int matchedDayRangeDatesCount = 0;

        if (dayRangeMatcher.find()) {
            matchedDayRangeDatesCount++;
            int day1 = Integer.parseInt(dayRangeMatcher.group(1));
            int day2 = Integer.parseInt(dayRangeMatcher.group(2));
            String monthStr = dayRangeMatcher.group(3);
            try {
                Month month = getMonthFromName(monthStr);
                if (month != null) {
                    int year = LocalDate.now().getYear();
                    LocalDate start = LocalDate.of(year, month, day1);
                    LocalDate end = LocalDate.of(year, month, day2);
                    // A range crossing New Year, such as "28-3 Ocak", gets its end moved into the
                    // next year.
                    if (end.isBefore(start)) {
                        end = end.plusYears(1);
                    }
                    dates.add(start);
                    dates.add(end);
                }
            } catch (Exception e) {
            }
        }

        // Only the first dotted day.month pair is read, such as "05.03 - 12.03", which gives 5
        // March to 12 March in the current year. An invalid month or day throws and adds nothing.
        Pattern shortDateRangePattern = Pattern.compile(
                "(\\d{1,2})[.](\\d{1,2})\\s*[.\\-–\\s]*\\s*(\\d{1,2})[.](\\d{1,2})"
        );
        Matcher shortRangeMatcher = shortDateRangePattern.matcher(text);
        int matchedShortRangeDatesCount = 0;

        if (shortRangeMatcher.find()) {
            matchedShortRangeDatesCount++;
            int day1 = Integer.parseInt(shortRangeMatcher.group(1));
            int month1 = Integer.parseInt(shortRangeMatcher.group(2));
            int day2 = Integer.parseInt(shortRangeMatcher.group(3));
            int month2 = Integer.parseInt(shortRangeMatcher.group(4));

            int year = LocalDate.now().getYear();
            try {
                LocalDate start = LocalDate.of(year, month1, day1);
                LocalDate end = LocalDate.of(year, month2, day2);
                if (end.isBefore(start)) {
                    end = end.plusYears(1);
                }
                dates.add(start);
                dates.add(end);
            } catch (Exception e) {
            }
        }

        // English month-first ranges: "March 5th to April 2nd", or "March 5 - 12", where the
        // missing second month reuses the first. Only full month names resolve, so "Mar 5" adds
        // nothing.
        Pattern fullEnglishRangePattern = Pattern.compile(
                "(?i)\\b([A-Za-z]+)\\s+(\\d{1,2})(?:st|nd|rd|th)?\\s*(?:to|–|-)\\s*([A-Za-z]+)?\\s*(\\d{1,2})(?:st|nd|rd|th)?\\b"
        );
        Matcher fullEngRangeMatcher = fullEnglishRangePattern.matcher(text);
        int matchedFullRangeDatesCount = 0;

        if (fullEngRangeMatcher.find()) {
            matchedFullRangeDatesCount++;
            String monthStr1 = fullEngRangeMatcher.group(1);
            int day1 = Integer.parseInt(fullEngRangeMatcher.group(2));
            String monthStr2 = fullEngRangeMatcher.group(3);
            int day2 = Integer.parseInt(fullEngRangeMatcher.group(4));

            Month month1 = getMonthFromName(monthStr1);
            // Group 3 is optional and comes back null when it is absent, so the second month falls
            // back to the first.
            Month month2 = monthStr2 != null ? getMonthFromName(monthStr2) : month1;

            if (month1 != null && month2 != null) {
                int year = LocalDate.now().getYear();
                try {
                    LocalDate start = LocalDate.of(year, month1, day1);
                    LocalDate end = LocalDate.of(year, month2, day2);
                    if (end.isBefore(start)) {
                        end = end.plusYears(1);
                    }
                    dates.add(start);
                    dates.add(end);
                } catch (Exception e) {
                }
            }
        }


        // Lists like "5, 6 Mart" or "5 6 Mart" add both days in that month and current year. Every
        // match is used, and no year rollover is applied here.
        Pattern multipleDaysSameMonthPattern = Pattern.compile(
                "(\\d{1,2})(?:[,\\s]+)(\\d{1,2})\\s+([A-Za-zçğıöşüÇĞİÖŞÜ]+)",
                Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE
        );
        Matcher multipleDaysMatcher = multipleDaysSameMonthPattern.matcher(text);
        int matchedMultipleDaysCount = 0;

        while (multipleDaysMatcher.find()) {
            matchedMultipleDaysCount++;
            try {
                int day1 = Integer.parseInt(multipleDaysMatcher.group(1));
                int day2 = Integer.parseInt(multipleDaysMatcher.group(2));
                String monthStr = multipleDaysMatcher.group(3);
                Month month = getMonthFromName(monthStr);
                if (month != null) {
                    int year = LocalDate.now().getYear();
                    LocalDate date1 = LocalDate.of(year, month, day1);
                    LocalDate date2 = LocalDate.of(year, month, day2);
                    dates.add(date1);
                    dates.add(date2);
                }
            } catch (Exception e) {
            }
        }

        // Applies only when exactly two raw dates were collected. For example, [20 December, 3
        // January] becomes 3 January of the next year.
        if (dates.size() == 2 && dates.get(1).isBefore(dates.get(0))) {
            dates.set(1, dates.get(1).plusYears(1));
        }

        // The highest per-pass hit count. The rule below uses it to decide whether a lone date
        // stands for a one-day trip.
        Optional<Integer> datesMatchedCount = new ArrayList<>(
                Arrays.asList(
                        matchedMultipleDaysCount,
                        matchedFullRangeDatesCount,
                        matchedShortRangeDatesCount,
                        matchedDayRangeDatesCount,
                        matchedMonthNamedCount,
                        matchedNumericDatesCount
                )
        ).stream().max(Integer::compareTo);

        // Keeps the first two distinct dates in pass order, so earlier passes take precedence over
        // later ones.
        List<LocalDate> result = dates.stream()
                .distinct()
                .limit(2)
                .collect(Collectors.toCollection(ArrayList::new));

        // A single distinct date is duplicated when several raw hits fell on it, or when exactly
        // one date was collected and no pass counted more than one hit. For example, "05.03.2025"
        // alone gives [5 March, 5 March]. Two numeric hits where one failed to parse give a
        // one-element list, which callers reject.
        if (result.size() == 1 &&
                (dates.size() > 1 || (dates.size() == 1 && datesMatchedCount.isPresent() && datesMatchedCount.get() == 1))) {
            result.add(result.get(0));
        }
        return result;
    }

    /**
     * Maps full Turkish or English month names in any case to Month, or returns null. The map is
     * rebuilt on each call. Uppercasing with Turkish rules turns "april" into "APRİL", which is
     * why "İ" is folded to "I"; "şubat" becomes "SUBAT", February.
     */
    private Month getMonthFromName(String monthName) {

        String normalized = monthName.toUpperCase(new Locale("tr"))
                .replace("Ç", "C")
                .replace("Ğ", "G")
                .replace("İ", "I")
                .replace("Ö", "O")
                .replace("Ş", "S")
                .replace("Ü", "U")
                .trim();
        Map<String, Month> monthMap = Map.ofEntries(
                Map.entry("OCAK", Month.JANUARY),
                Map.entry("SUBAT", Month.FEBRUARY),
                Map.entry("MART", Month.MARCH),
                Map.entry("NISAN", Month.APRIL),
                Map.entry("MAYIS", Month.MAY),
                Map.entry("HAZIRAN", Month.JUNE),
                Map.entry("TEMMUZ", Month.JULY),
                Map.entry("AGUSTOS", Month.AUGUST),
                Map.entry("EYLUL", Month.SEPTEMBER),
                Map.entry("EKIM", Month.OCTOBER),
                Map.entry("KASIM", Month.NOVEMBER),
                Map.entry("ARALIK", Month.DECEMBER),
                Map.entry("JANUARY", Month.JANUARY),
                Map.entry("FEBRUARY", Month.FEBRUARY),
                Map.entry("MARCH", Month.MARCH),
                Map.entry("APRIL", Month.APRIL),
                Map.entry("MAY", Month.MAY),
                Map.entry("JUNE", Month.JUNE),
                Map.entry("JULY", Month.JULY),
                Map.entry("AUGUST", Month.AUGUST),
                Map.entry("SEPTEMBER", Month.SEPTEMBER),
                Map.entry("OCTOBER", Month.OCTOBER),
                Map.entry("NOVEMBER", Month.NOVEMBER),
                Map.entry("DECEMBER", Month.DECEMBER)
        );

        return monthMap.getOrDefault(normalized, null);
    }

    /**
     * Two digits are placed in the current century, for example "25" gives 2025 in the 2000s. Any
     * other length is parsed as written, so "2025" stays 2025.
     */
    private int parseYear(String yearStr) {
        if (yearStr.length() == 2) {
            int year = Integer.parseInt(yearStr);
            int currentCentury = LocalDate.now().getYear() / 100 * 100;
            return currentCentury + year;
        }
        return Integer.parseInt(yearStr);
    }

    /**
     * Returns the parse result for the first keyword found, even when that parse fails and returns
     * null; later keywords are not tried. The (?i) flag folds ASCII letters only, so Turkish
     * letters in a keyword must match case exactly.
     */
    private LocalDate findDateWithKeywords(String text, String[] keywords) {
        for (String keyword : keywords) {
            // Allows whitespace and one optional colon, full-width colon or dash between keyword
            // and date, as in "Başlangıç tarihi: 05.03.2025".
            Pattern pattern = Pattern.compile(
                    "(?i)" + keyword + "\\s*[:：-]?\\s*" + DATE_CAPTURE
            );

            Matcher matcher = pattern.matcher(text);
            if (matcher.find()) {
                String rawDate = matcher.group(1);
                return parseWithAllFormats(rawDate, text);
            }
        }
        return null;
    }

    /**
     * Uses the same language detection and format order as extractDates. Every exception is
     * caught, so year-less patterns that parse but cannot form a LocalDate fall through to the
     * next pattern. Returns null when none succeeds.
     */
    private LocalDate parseWithAllFormats(String rawDate, String text) {
        List<String> formats = new ArrayList<>();
        Locale locale = (!text.toLowerCase().contains("date") && !text.toLowerCase().contains("country"))
                ? new Locale("tr") : Locale.ENGLISH;

        if (locale.getLanguage().equals("en")) {
            formats.addAll(Arrays.asList(FORMATS_EN));
            formats.addAll(Arrays.asList(FORMATS_TR));
        } else {
            formats.addAll(Arrays.asList(FORMATS_TR));
            formats.addAll(Arrays.asList(FORMATS_EN));
        }

        for (String fmt : formats) {
            try {
                DateTimeFormatter formatter = DateTimeFormatter.ofPattern(
                                fmt.replace("yyyy", "uuuu").replace("yy", "uu")
                        ).withResolverStyle(ResolverStyle.STRICT)
                        .withLocale(locale);

                TemporalAccessor parsed = formatter.parse(rawDate);
                return LocalDate.from(parsed);
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    /**
     * Looks only at the first match in the text. If that match does not reduce to ten digits
     * starting with 5, null is returned even when a later number would qualify.
     */
    public String extractGsmNumber(String text) {
        Matcher matcher = GSM_PATTERN.matcher(text);
        if (matcher.find()) {
            String raw = matcher.group();
            // For example, "+90 (555) 000 00 00" becomes "905550000000" and then "5550000000";
            // "0555 000 00 00" loses its leading 0 instead.
            String cleaned = raw.replaceAll("[^0-9]", "");
            if (cleaned.startsWith("90")) {
                cleaned = cleaned.substring(2);
            } else if (cleaned.startsWith("0")) {
                cleaned = cleaned.substring(1);
            }
            if (cleaned.matches("5\\d{9}")) {
                return cleaned;
            }
        }
        return null;
    }

    /**
     * Finds the destination by searching every country alias in the normalized text. Countries
     * whose aliases mention Türkiye are skipped. Each hit scores 2 when a context keyword sits
     * within 40 characters, otherwise 1. Highest score wins, then the earliest position. Returns
     * one country or an empty list, and queries the repository on each call.
     */
    public List<Country> matchCountryFromLocationRepo(String text) {
        String lowerText = text.toLowerCase(new Locale("tr", "TR"));
        // Slashes, commas and dashes become spaces so aliases next to them still meet the boundary
        // check below.
        lowerText = lowerText.replaceAll("[/,-]", " ");
        lowerText = normalize(lowerText);

        List<Country> countries = locationRepository.findCountries();
        List<MatchCandidate> candidates = new ArrayList<>();

        String[] contextKeywords = {
                "ülke", "gidilecek ülke", "gideceği ülke", "seyahat ülkesi",
                "destination", "country", "to ", "in "
        };

        for (Country country : countries) {
            String aliases = country.getAliases();
            if (aliases == null || aliases.isBlank()) continue;
            // Türkiye'yi atla
            if (aliases.toLowerCase(Locale.ROOT).contains("türkiye")) continue;

            // Aliases are comma-separated with optional spaces around the commas, and each one is
            // normalized the same way as the text so the two compare in the same form.
            String[] aliasArray = aliases.split("\\s*,\\s*");
            for (String alias : aliasArray) {
                String normalizedAlias = normalize(alias);

                // The alias must not touch an ASCII letter or digit on either side, so a short
                // alias does not match inside a longer word. Quoting keeps regex characters in
                // aliases literal.
                Pattern pattern = Pattern.compile(
                        "(?<![A-Za-z0-9])" + Pattern.quote(normalizedAlias) + "(?![A-Za-z0-9])"
                );
                Matcher matcher = pattern.matcher(lowerText);

                while (matcher.find()) {
                    int pos = matcher.start();
                    boolean hasContext = false;
                    // indexOf finds only the first occurrence of each keyword. For example, in
                    // "gidilecek ulke: almanya" the word "ulke" lies well within 40 characters of
                    // "almanya", so that hit scores 2.
                    for (String keyword : contextKeywords) {
                        int idx = lowerText.indexOf(normalize(keyword));
                        if (idx != -1 && Math.abs(idx - pos) < 40) {
                            hasContext = true;
                            break;
                        }
                    }
                    int score = hasContext ? 2 : 1;
                    candidates.add(new MatchCandidate(country, pos, score));
                }
            }
        }

        if (candidates.isEmpty()) return Collections.emptyList();
        // Score is negated so higher scores sort first; ties go to the hit that appears earliest
        // in the text.
        candidates.sort(Comparator
                .comparingInt((MatchCandidate c) -> -c.score)
                .thenComparingInt(c -> c.position));
        return Collections.singletonList(candidates.get(0).country);
    }

    /**
     * Brings text and aliases to one comparable form: NFC, control and zero-width characters and
     * no-break spaces as spaces, trimmed, lowercased with Turkish rules, and Turkish letters
     * folded to ASCII. Null is returned as null. For example, "ÇİN" becomes "çin" and then "cin".
     */
    private String normalize(String s) {
        if (s == null) return null;

        // NFC normalizasyonu ve boşluk temizleme
        String normalized = Normalizer.normalize(s, Normalizer.Form.NFC)
                .replaceAll("\\p{C}", " ")
                .replaceAll("[\\u200B\\u00A0]", " ")
                .trim()
                .toLowerCase(new Locale("tr", "TR"));

        // Türkçe karakterleri normalize et
        normalized = normalized.replace("ç", "c")
                .replace("ğ", "g")
                .replace("ı", "i")
                .replace("ö", "o")
                .replace("ş", "s")
                .replace("ü", "u");

        return normalized;
    }

    /**
     * One alias hit: the country, its start offset in the normalized text, and a score of 1 or 2
     * used for sorting in matchCountryFromLocationRepo.
     */
    private static class MatchCandidate {
        private Country country;
        private int position;
        private int score;

        public MatchCandidate(final Country country, final int position, final int score) {
            this.country = country;
            this.position = position;
            this.score = score;
        }
    }
}
