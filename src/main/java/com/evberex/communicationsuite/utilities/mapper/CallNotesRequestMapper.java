/*
 * Maps a submitted call-note form, read from a multi-valued string map, into a CallNotesRequest,
 * taking only the first value of each key. Most keys get a default when they are absent or empty,
 * so a successful call always sets header, note, filter, user id, call id, type, callback request
 * and flag. A note_time value is normalised and expanded by formatter into a start and end window.
 * If note_time matches neither accepted layout, both ends of the window are set to "-1".
 */
package com.evberex.communicationsuite.utilities.mapper;

import com.evberex.communicationsuite.models.calls.note.CallNotesRequest;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.mapper.interfaces.Mapper;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Objects;

import org.springframework.stereotype.Component;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StringUtils;

@Component
public class CallNotesRequestMapper implements Mapper<CallNotesRequest, MultiValueMap<String, String>>, LoggerSupport {

    @Override
    public CallNotesRequest map(MultiValueMap<String, String> mapForm) {

        CallNotesRequest request = new CallNotesRequest();
        // Spring's StringUtils.isEmpty is true for null or "", so an empty header gets the
        // placeholder text just like a missing one.
        if (Objects.nonNull(mapForm.get("header")) && !StringUtils.isEmpty(mapForm.get("header").get(0))) {
            request.setHeader(mapForm.get("header").get(0));
        } else {
            request.setHeader("No header specified!");
        }
        if (Objects.nonNull(mapForm.get("notes")) && !StringUtils.isEmpty(mapForm.get("notes").get(0))) {
            request.setNote(mapForm.get("notes").get(0));
        } else {
            request.setNote("");
        }
        if (Objects.nonNull(mapForm.get("filter_string")) && !StringUtils.isEmpty(mapForm.get("filter_string").get(0))) {
            request.setFilterString(mapForm.get("filter_string").get(0));
        } else {
            request.setFilterString("");
        }
        // The text "null", in any letter case, is treated like a missing user and mapped to "-1".
        // Ids stay strings and are not checked as numbers.
        if (Objects.nonNull(mapForm.get("user_id")) && !StringUtils.isEmpty(mapForm.get("user_id").get(0)) && !mapForm.get("user_id").get(0).equalsIgnoreCase("null")) {
            request.setId(mapForm.get("user_id").get(0));
        } else {
            request.setId("-1");
        }
        if (Objects.nonNull(mapForm.get("call_id")) && !StringUtils.isEmpty(mapForm.get("call_id").get(0)) && mapForm.get("call_id").get(0).length() > 0) {
            request.setCallId(mapForm.get("call_id").get(0));
        } else {
            request.setCallId("0");
        }
        if (Objects.nonNull(mapForm.get("call_date")) && !StringUtils.isEmpty(mapForm.get("call_date").get(0)) && mapForm.get("call_date").get(0).length() > 0) {
            request.setCallDate(mapForm.get("call_date").get(0));
        } else {
            request.setCallDate(null);
        }
        if (Objects.nonNull(mapForm.get("timestamp")) && !StringUtils.isEmpty(mapForm.get("timestamp").get(0))) {
            request.setTimeStamp(mapForm.get("timestamp").get(0));
        } else {
            request.setTimeStamp(null);
        }
        if (Objects.nonNull(mapForm.get("note_id")) && !StringUtils.isEmpty(mapForm.get("note_id").get(0))) {
            request.setNoteId(mapForm.get("note_id").get(0));
        }
        // type and call_back_request fall back to 1 and 0 only when they are missing. A
        // non-numeric value still throws NumberFormatException, whereas flag below catches that
        // case and uses -1.
        if (Objects.nonNull(mapForm.get("type")) && !StringUtils.isEmpty(mapForm.get("type").get(0)) && mapForm.get("type").get(0).length() > 0) {
            request.setType(Integer.parseInt(mapForm.get("type").get(0)));
        } else {
            request.setType(1);
        }
        if (Objects.nonNull(mapForm.get("call_back_request")) && !StringUtils.isEmpty(mapForm.get("call_back_request").get(0))) {
            request.setCallBackRequest(Integer.parseInt(mapForm.get("call_back_request").get(0)));
        } else {
            request.setCallBackRequest(0);
        }
        if (Objects.nonNull(mapForm.get("flag")) && !StringUtils.isEmpty(mapForm.get("flag").get(0)) && mapForm.get("flag").get(0).length() > 0) {
            try {
                request.setFlag(Integer.parseInt(mapForm.get("flag").get(0)));
            } catch (NumberFormatException e) {
                request.setFlag(-1);
            }
        } else {
            request.setFlag(-1);
        }
        // When note_time is absent, the start and end times are left unset. This differs from the
        // "-1" marker used for a value that is present but unreadable.
        if (Objects.nonNull(mapForm.get("note_time")) && !StringUtils.isEmpty(mapForm.get("note_time").get(0))
                && mapForm.get("note_time").get(0).length() > 0) {

            String time;
            // The value is trimmed and passed through ReportHelper.removeMillis before validation,
            // and the full date-time layout is tried first.
            time = ReportHelper.removeMillis(mapForm.get("note_time").get(0).trim());
            if (!ReportHelper.isValidFormat("yyyy-MM-dd HH:mm:ss", time)) {
                if (!ReportHelper.isValidFormat("yyyy-MM-dd", time)) {
                    request.setNoteStartTime("-1");
                    request.setNoteEndTime("-1");
                } else {
                    // A date-only value is padded to midnight. That gives a start of midnight on
                    // the previous day and an end of 01:01:00 on the same day.
                    time = time.trim().concat(" 00:00:00");
                    formatter(request, time);
                }
            } else {
                formatter(request, time);
            }


        }
        return request;
    }

    /**
     * Derives the note window from one time. The start is exactly one day earlier with seconds
     * zeroed. The end takes the date and hour of the time one hour ahead, the minute of the time
     * one minute ahead, and zeroes the seconds. For example, 10:30:45 gives a start of 10:30:00 on
     * the previous day and an end of 11:31:00 on the same day; 10:59:30 gives an end of 11:00:00,
     * and 23:30:00 an end of 00:31:00 on the next day.
     */
    private void formatter(CallNotesRequest request, String time) {
        DateTimeFormatter formatterDateTime = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        // Callers pass only text that ReportHelper.isValidFormat accepted for this pattern, or a
        // date padded to it. Anything parse still rejects surfaces as DateTimeParseException.
        LocalDateTime localDateTime = LocalDateTime.parse(time, formatterDateTime);

        time = LocalDateTime.of(localDateTime.plusHours(1).getYear(), localDateTime.plusHours(1).getMonth().getValue(), localDateTime.plusHours(1).getDayOfMonth(), localDateTime.plusHours(1).getHour(), localDateTime.plusMinutes(1).getMinute(), 00)
                .format(formatterDateTime);

        // Both bounds are computed from the unchanged localDateTime. Reusing the time variable for
        // the end therefore does not affect the start computed next.
        request.setNoteEndTime(time);

        time = LocalDateTime.of(localDateTime.minusDays(1).getYear(), localDateTime.minusDays(1).getMonth().getValue(), localDateTime.minusDays(1).getDayOfMonth(), localDateTime.minusDays(1).getHour(), localDateTime.minusDays(1).getMinute(), 00)
                .format(formatterDateTime);
        request.setNoteStartTime(time);

    }
}
