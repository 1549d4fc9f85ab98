/*
 * Reads a favourite report form into a two-element list, with the favourite first and its schedule
 * second, for the caller to save. map checks the required keys, builds the favourite, then builds
 * the schedule from schedule_options and a few form keys. A bad value anywhere becomes
 * BadRequestException with a message in the signed-in user's locale. The user is read from the
 * request context, so a context with a user must be set before map is called.
 */
package com.evberex.communicationsuite.utilities.mapper;

import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.reports.FavouriteReport;
import com.evberex.communicationsuite.models.reports.ScheduledReport;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mapper.interfaces.Mapper;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;
import java.util.ResourceBundle;

import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StringUtils;

/**
 * Turns the form of a favourite report save or edit into two objects: index 0 the
 * FavouriteReport, index 1 the ScheduledReport that goes with it (with null parameters when the
 * form has no schedule).
 *
 * <p>Form keys: name, url, parameters (JSON object), description, global (0/1) and scheduled
 * (0/1) are required; view_authorisation (JSON object), view_parameters and api_url are optional.
 * A schedule comes as schedule_options, the scheduled report's parameter JSON (report_time as
 * HH:mm, a numeric date_type, days, recipients, email_settings or ftp_settings), with report_type
 * and optionally frequency, last_time and dont_send_before as form keys, as on the scheduled
 * report form.
 */
public class FavouriteReportRequestMapper implements Mapper<ArrayList<Object>, MultiValueMap<String, String>>, LoggerSupport {

    /**
     * Hours and minutes must both have two digits: "09:30" parses, while "9:30" throws
     * DateTimeParseException.
     */
    private static final DateTimeFormatter REPORT_TIME_FORMAT = DateTimeFormatter.ofPattern("HH:mm");

    /**
     * Returns null when a required field is missing, or when the favourite is scheduled without
     * schedule_options. A value that cannot be read (bad JSON, a non-numeric flag, a bad time)
     * throws BadRequestException with the "Insufficient_Parameters" message.
     */
    @Override
    public ArrayList<Object> map(MultiValueMap<String, String> mapForm) throws BadRequestException {
        // description only has to be present, so an empty description is accepted; the other
        // required keys need text in their first value.
        if (!hasValue(mapForm, "name") || !hasValue(mapForm, "url") || !hasValue(mapForm, "parameters")
                || Objects.isNull(mapForm.get("description")) || !hasValue(mapForm, "global")
                || !hasValue(mapForm, "scheduled")) {
            // Missing fields give null rather than an exception, and the caller decides how to
            // answer.
            return null;
        }

        User user = ContextManager.get().getUser();
        // Loaded before the try so the catch can write its message in the user's locale.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        try {
            // Name, url and the flags are stripped: global " 1 " becomes 1, while "yes" throws
            // NumberFormatException and ends as BadRequestException.
            FavouriteReport favouriteReport = FavouriteReport.builder()
                    .name(mapForm.getFirst("name").strip())
                    .url(mapForm.getFirst("url").strip())
                    // Parsed so that only a JSON object is stored as PARAMS.
                    .parameters(new JSONObject(mapForm.getFirst("parameters")).toString())
                    .description(mapForm.getFirst("description"))
                    .global(Integer.parseInt(mapForm.getFirst("global").strip()))
                    .scheduled(Integer.parseInt(mapForm.getFirst("scheduled").strip()))
                    .build();

            if (hasValue(mapForm, "view_authorisation")) {
                // Stored as a parsed JSONObject, so a malformed view_authorisation also gives
                // BadRequestException.
                favouriteReport.setViewAuthorisation(new JSONObject(mapForm.getFirst("view_authorisation")));
            }
            if (hasValue(mapForm, "view_parameters")) {
                favouriteReport.setViewParameters(mapForm.getFirst("view_parameters"));
            }
            if (hasValue(mapForm, "api_url")) {
                favouriteReport.setApiUrl(mapForm.getFirst("api_url").strip());
            }

            // An empty ScheduledReport fills index 1 when there is no schedule, so the list always
            // has two elements.
            ScheduledReport scheduledReport = new ScheduledReport();
            if (hasValue(mapForm, "schedule_options")) {
                // schedule_options is read even when scheduled is 0.
                scheduledReport = mapScheduledReport(mapForm, favouriteReport);
            } else if (favouriteReport.getScheduled() == 1) {
                // A scheduled favourite needs its schedule.
                return null;
            }

            ArrayList<Object> objects = new ArrayList<>();
            objects.add(favouriteReport);
            objects.add(scheduledReport);
            return objects;

        } catch (JSONException | DateTimeParseException | NumberFormatException e) {
            // Only these three exception types become BadRequestException; any other exception
            // from the builders passes through unchanged.
            getLogger().warn("Favourite report form could not be read: {}", e.getMessage());
            throw new BadRequestException(bundle.getString("Insufficient_Parameters"));
        }
    }

    /**
     * Builds the schedule from schedule_options. The scheduled report takes the favourite's name
     * and description; for report types other than 5 (FTP) the e-mail subject and content replace
     * them, as on the scheduled report form.
     */
    private ScheduledReport mapScheduledReport(MultiValueMap<String, String> mapForm, FavouriteReport favouriteReport) {
        JSONObject scheduleOptions = new JSONObject(mapForm.getFirst("schedule_options"));

        if (!hasValue(mapForm, "report_type")) {
            // Thrown as JSONException so it lands in the catch in map and becomes
            // BadRequestException, like a parse error.
            throw new JSONException("report_type is missing");
        }

        // A missing report_time, date_type or days in schedule_options throws JSONException, which
        // map turns into BadRequestException.
        ScheduledReport scheduledReport = ScheduledReport.builder()
                .name(favouriteReport.getName())
                .description(favouriteReport.getDescription())
                .reportType(Integer.parseInt(mapForm.getFirst("report_type").strip()))
                .parameters(scheduleOptions.toString())
                .time(LocalTime.parse(scheduleOptions.getString("report_time"), REPORT_TIME_FORMAT))
                .scheduleType(scheduleOptions.getLong("date_type"))
                .scheduleDays(scheduleOptions.getString("days"))
                .build();

        // Type 5 schedules keep the favourite's name and description.
        if (scheduledReport.getReportType() != 5 && scheduleOptions.has("email_settings")) {
            try {
                JSONObject emailSettings = Formatter.getValue(scheduleOptions.get("email_settings").toString());
                scheduledReport.setName(emailSettings.getString("subject"));
                scheduledReport.setDescription(emailSettings.getString("content"));
            } catch (JSONException ignore) {
                // A missing subject or content is only logged. If subject was read and content
                // then fails, the name is already replaced and the description stays the
                // favourite's.
                getLogger().warn("SUBJECT OR CONTENT NOT FOUND UNDER email_settings");
            }
        }

        if (hasValue(mapForm, "frequency")) {
            // A non-numeric frequency or dont_send_before throws NumberFormatException, which is
            // also answered with BadRequestException.
            scheduledReport.setFrequency(Integer.parseInt(mapForm.getFirst("frequency").strip()));
        }
        if (hasValue(mapForm, "last_time")) {
            scheduledReport.setLastTime(mapForm.getFirst("last_time").strip());
        }
        if (hasValue(mapForm, "dont_send_before")) {
            scheduledReport.setDontSendBefore(Integer.parseInt(mapForm.getFirst("dont_send_before").strip()));
        }
        return scheduledReport;
    }

    /**
     * Looks only at the first value: a null list, an empty list, or a first value that is empty or
     * whitespace all count as missing.
     */
    private static boolean hasValue(MultiValueMap<String, String> mapForm, String key) {
        return Objects.nonNull(mapForm.get(key)) && !mapForm.get(key).isEmpty()
                && StringUtils.hasText(mapForm.get(key).get(0));
    }
}
