/*
 * Turns a submitted form, given as a multi-valued string map, into a new
 * AllAutoUpdaterFieldsEntity for an auto-update job. Each known key is copied only when it is
 * present with a non-empty first value. Numeric keys are parsed as they are copied, so a malformed
 * number stops the whole mapping with an uncaught NumberFormatException. Four job keys treat the
 * literal text "null" as a missing parameter and reject it with a localized BadRequestException.
 * The mapper keeps no fields, so each call depends only on its argument and the current user
 * context.
 */
package com.evberex.communicationsuite.utilities.mapper;

import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.autoupdate.AllAutoUpdaterFieldsEntity;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mapper.interfaces.Mapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.ResourceBundle;

import org.springframework.stereotype.Component;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StringUtils;

@Component
public class AutoUpdaterRequestMapper implements Mapper<AllAutoUpdaterFieldsEntity, MultiValueMap<String, String>>, LoggerSupport {

    @Override
    public AllAutoUpdaterFieldsEntity map(MultiValueMap<String, String> mapForm) throws BadRequestException {
        AllAutoUpdaterFieldsEntity request = new AllAutoUpdaterFieldsEntity();
        // The bundle is loaded on every call from the current user's locale, even when no error is
        // raised, so a context with a user must exist before mapping. Its only use is the
        // Missing_parameter message below.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(ContextManager.get().getUser().getLocale()));

        // Every block uses the same guard: the key must map to a list whose first value is
        // non-empty. Only that first value is read, so repeats of a key after the first are
        // ignored. Integer.parseInt accepts a sign, so "-5" gives -5, but " 5" with a space
        // throws.
        if (Objects.nonNull(mapForm.get("client_id")) && (StringUtils.hasLength(mapForm.get("client_id").get(0)))) {
            request.setClientId(Integer.parseInt(mapForm.get("client_id").get(0)));

        }
        if (Objects.nonNull(mapForm.get("client_name")) && (StringUtils.hasLength(mapForm.get("client_name").get(0)))) {
            request.setClientName(mapForm.get("client_name").get(0));
        }
        if (Objects.nonNull(mapForm.get("password")) && (StringUtils.hasLength(mapForm.get("password").get(0)))) {
            request.setPassword(mapForm.get("password").get(0));
        }
        if (Objects.nonNull(mapForm.get("password_confirmation")) && (StringUtils.hasLength(mapForm.get("password_confirmation").get(0)))) {
            request.setPasswordConfirmation(mapForm.get("password_confirmation").get(0));
        }
        // Unlike the other keys, every value of valid_companies[] is parsed, in order. The guard
        // checks only the first value, so values "4" and "" pass the guard and then throw
        // NumberFormatException on the second.
        if (Objects.nonNull(mapForm.get("valid_companies[]")) && (StringUtils.hasLength(mapForm.get("valid_companies[]").get(0)))) {
            List<Integer> validCompanies = new ArrayList<>();
            for (int i = 0; i < mapForm.get("valid_companies[]").size(); i++) {
                validCompanies.add(Integer.parseInt(mapForm.get("valid_companies[]").get(i)));
            }
            request.setValidCompanies(validCompanies);
        }
        if (Objects.nonNull(mapForm.get("job_name")) && (StringUtils.hasLength(mapForm.get("job_name").get(0)))) {
            // The literal text "null", in any letter case, is treated as a missing job name and
            // rejected. Plain text keys such as client_name accept it as an ordinary value.
            if (mapForm.get("job_name").get(0).equalsIgnoreCase("null")) {
                throw new BadRequestException(bundle.getString("Missing_parameter"));
            }
            request.setJobName(mapForm.get("job_name").get(0));
        }
        if (Objects.nonNull(mapForm.get("job_type")) && (StringUtils.hasLength(mapForm.get("job_type").get(0)))) {
            // Checking for "null" before Short.parseShort turns that case into a
            // BadRequestException instead of the NumberFormatException parseShort would raise.
            // Values outside -32768..32767 still throw NumberFormatException.
            if (mapForm.get("job_type").get(0).equalsIgnoreCase("null")) {
                throw new BadRequestException(bundle.getString("Missing_parameter"));
            }
            request.setJobType(Short.parseShort(mapForm.get("job_type").get(0)));
        }
        if (Objects.nonNull(mapForm.get("run_time")) && (StringUtils.hasLength(mapForm.get("run_time").get(0)))) {
            if (mapForm.get("run_time").get(0).equalsIgnoreCase("null")) {
                throw new BadRequestException(bundle.getString("Missing_parameter"));
            }
            request.setRunTime(mapForm.get("run_time").get(0));
        }
        if (Objects.nonNull(mapForm.get("period")) && (StringUtils.hasLength(mapForm.get("period").get(0)))) {
            if (mapForm.get("period").get(0).equalsIgnoreCase("null")) {
                throw new BadRequestException(bundle.getString("Missing_parameter"));
            }
            request.setPeriod(Integer.parseInt(mapForm.get("period").get(0)));
        }
        // status, source_type and mode are parsed as shorts with no "null" check, so the text
        // "null" here fails with NumberFormatException.
        if (Objects.nonNull(mapForm.get("status")) && (StringUtils.hasLength(mapForm.get("status").get(0)))) {
            request.setStatus(Short.parseShort(mapForm.get("status").get(0)));
        }
        if (Objects.nonNull(mapForm.get("source_type")) && (StringUtils.hasLength(mapForm.get("source_type").get(0)))) {
            request.setSourceType(Short.parseShort(mapForm.get("source_type").get(0)));
        }
        if (Objects.nonNull(mapForm.get("mode")) && (StringUtils.hasLength(mapForm.get("mode").get(0)))) {
            request.setMode(Short.parseShort(mapForm.get("mode").get(0)));
        }
        if (Objects.nonNull(mapForm.get("params")) && (StringUtils.hasLength(mapForm.get("params").get(0)))) {
            request.setParams(mapForm.get("params").get(0));
        }
        if (Objects.nonNull(mapForm.get("filter")) && (StringUtils.hasLength(mapForm.get("filter").get(0)))) {
            request.setFilter(mapForm.get("filter").get(0));
        }
        if (Objects.nonNull(mapForm.get("column_match")) && (StringUtils.hasLength(mapForm.get("column_match").get(0)))) {
            request.setColumnMatchStr(mapForm.get("column_match").get(0));
        }
        if (Objects.nonNull(mapForm.get("source_password")) && (StringUtils.hasLength(mapForm.get("source_password").get(0)))) {
            request.setSourcePassword(mapForm.get("source_password").get(0));
        }
        if (Objects.nonNull(mapForm.get("job_id")) && (StringUtils.hasLength(mapForm.get("job_id").get(0)))) {
            request.setJobId(Integer.parseInt(mapForm.get("job_id").get(0)));
        }
        if (Objects.nonNull(mapForm.get("notes")) && (StringUtils.hasLength(mapForm.get("notes").get(0)))) {
            request.setNotes(mapForm.get("notes").get(0));
        }
        if (Objects.nonNull(mapForm.get("notification_type")) && (StringUtils.hasLength(mapForm.getFirst("notification_type")))) {
            request.setNotificationType(Integer.parseInt(mapForm.get("notification_type").get(0)));
        }
        if (Objects.nonNull(mapForm.get("notification_type")) && (StringUtils.hasLength(mapForm.getFirst("notification_type")))) {
            request.setNotificationType(Integer.parseInt(mapForm.get("notification_type").get(0)));
        }
        if (Objects.nonNull(mapForm.get("runNow")) && (StringUtils.hasLength(mapForm.getFirst("runNow")))) {
            request.setRunNow(Integer.parseInt(mapForm.get("runNow").get(0)));
        }
        if (Objects.nonNull(mapForm.get("top")) && (StringUtils.hasLength(mapForm.getFirst("top")))) {
            request.setTop(Integer.parseInt(mapForm.get("top").get(0)));
        }
        // source_list arrives as one comma-separated value rather than as repeated keys, so
        // "3,7,12" becomes [3, 7, 12]. Segments are not trimmed, so "3, 7" throws on " 7".
        // String.split drops trailing empty strings, so "3,7," still gives [3, 7], while an inner
        // empty segment, as in "3,,7", throws.
        if (Objects.nonNull(mapForm.get("source_list")) && (StringUtils.hasLength(mapForm.get("source_list").get(0)))) {
            List<Integer> sourceList = new ArrayList<>();
            String sourcesWithComma = mapForm.get("source_list").get(0);
            List<String> sources = Arrays.asList(sourcesWithComma.split(","));
            for (String s : sources) {
                sourceList.add(Integer.parseInt(s));
            }
            request.setSourceList(sourceList);
        }

        // Absent or empty keys leave the matching fields as the entity's no-argument constructor
        // set them.
        return request;
    }
}
