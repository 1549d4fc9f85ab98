/*
 * Turns a flat string map of form parameters into a SentFavouriteReportRequest for sent-message
 * reports. The base mapper fills the shared fields first, and this method then adds subject,
 * message body, report-count range, schedule type, send status and email type filters to the same
 * object. Error messages come from a "messages" bundle in the context user's locale, or English
 * when there is no context. Once the fields are set, mergeRequests combines the request with its
 * favourite report request, and a non-null result replaces it. Exceptions raised inside the main
 * block are reported as an Invalid_Request error.
 */
package com.evberex.communicationsuite.utilities.mapper;

import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.reports.requests.SentFavouriteReportRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.MiscService;
import com.evberex.communicationsuite.services.interfaces.permissions.IPermissionsService;
import com.evberex.communicationsuite.services.interfaces.reports.favourite.IFavouriteReportService;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

import static java.util.Objects.nonNull;
import static org.springframework.util.StringUtils.hasLength;

@Component
public class SentReportRequestMapper extends BaseReportRequestMapper<SentFavouriteReportRequest, Map<String, String>> {

    public SentReportRequestMapper(IPermissionsService permissionsService, MiscService miscService, IFavouriteReportService favouriteReportService) {
        super(permissionsService, miscService, favouriteReportService);
    }

    @Override
    public SentFavouriteReportRequest map(Map<String, String> mapForm) throws BadRequestException {
        // The bundle has to be resolved before anything else because every error thrown below,
        // including the final catch, reads its message from it.
        ResourceBundle bundle = null;
        if(ContextManager.get() != null) {
            User user = ContextManager.get().getUser();
            bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        } else {
            bundle = ResourceBundle.getBundle("messages", new Locale("en"));
        }
        // The base mapping runs first, so the fields set below are added on top of whatever it
        // already filled in.
        SentFavouriteReportRequest request = super.map(mapForm);

        try{
            if (nonNull(mapForm.get("subject")) && !StringUtils.isEmpty(mapForm.get("subject"))) {
                // Subjects may be separated by commas or semicolons. For example, "a;b, c" splits
                // into "a;b" and " c", the first becomes "a,b" and yields "a" and "b", and the
                // second trims to "c", giving [a, b, c]. Duplicates are removed only within one
                // piece, so "a,a" still yields two entries.
                String[] splittedSubjectList = String.valueOf(mapForm.get("subject")).split(",");
                List<String> subjects = new ArrayList<>();
                for(String subject: splittedSubjectList) {
                    String s = subject.replaceAll(";", ",");
                    s = s.trim();
                    String[] splitted = s.split(",");
                    // A piece made only of semicolons, such as ";", becomes "," and splits into
                    // zero elements, so the comma string itself is added.
                    if(splitted.length != 0) {
                        subjects.addAll(Arrays.stream(splitted).distinct().collect(Collectors.toList()));
                    } else {
                        subjects.add(s);
                    }
                }
                request.setSubject(subjects);
            }

            if (nonNull(mapForm.get("message_body")) && hasLength(mapForm.get("message_body"))) {
                request.setMessageBody(mapForm.get("message_body"));
            }

            if (nonNull(mapForm.get("report_count")) && hasLength(mapForm.get("report_count"))) {
                request.setFReportCount(mapForm.get("report_count"));
                // The parsed range must hold at least two entries, read as minimum then maximum.
                // The minimum is raised to at least 0 and the maximum to at least 1, so a parsed
                // ["-3", "0"] becomes min "0" and max "1".
                List<String> data = ReportHelper.rangeParser(request.getFReportCount());
                if (CollectionUtils.isEmpty(data)) {
                    throw new BadRequestException(bundle.getString("invalid_range_parser"));
                }
                request.setFMinReportCount(String.valueOf(Math.max(Integer.parseInt(data.get(0)), 0)));
                request.setFMaxReportCount(String.valueOf(Math.max(Integer.parseInt(data.get(1)), 1)));
            }
            if(nonNull(mapForm.get("period_type")) && hasLength(mapForm.get("period_type"))) {
                try {
                    request.setScheduleType(Integer.parseInt(mapForm.get("period_type")));
                } catch (NumberFormatException e) {
                    throw new BadRequestException(bundle.getString("Invalid_parameter_set"));
                }
            }
            if(nonNull(mapForm.get("send_status")) && hasLength(mapForm.get("send_status"))) {
                // Values are parsed as given, without trimming, so "1,2" gives [1, 2] but "1, 2"
                // fails on " 2".
                String[] splittedSendStatusList = String.valueOf(mapForm.get("send_status")).split(",");
                List<Integer> sendStatusList = new ArrayList<>();
                try {
                    Arrays.stream(splittedSendStatusList).toList()
                            .forEach(sendStatus -> sendStatusList.add(Integer.parseInt(sendStatus)));
                }catch (NumberFormatException e) {
                    throw new BadRequestException(bundle.getString("Invalid_parameter_set"));
                }
                request.setSendStatus(sendStatusList);
            }
            // The scheduled_type parameter is stored as the request's email type list and is
            // parsed the same way as send_status.
            if(nonNull(mapForm.get("scheduled_type")) && hasLength(mapForm.get("scheduled_type"))) {
                String[] splittedEmailTypeList = String.valueOf(mapForm.get("scheduled_type")).split(",");
                List<Integer> emailTypeList = new ArrayList<>();
                try {
                    Arrays.stream(splittedEmailTypeList).toList()
                            .forEach(emailType -> emailTypeList.add(Integer.parseInt(emailType)));
                }catch (NumberFormatException e) {
                    throw new BadRequestException(bundle.getString("Invalid_parameter_set"));
                }
                request.setEmailType(emailTypeList);
            }
            // Merging uses the favourite report request attached to this request; a null result
            // leaves the request as it is.
            SentFavouriteReportRequest overriddenRequest = mergeRequests(request.getFavoriteReportRequest(), request, request.getClass());
            if(Objects.nonNull(overriddenRequest)) {
                request = overriddenRequest;
            }

        }catch (Exception e) {
            throw new BadRequestException(bundle.getString("Invalid_Request"));
        }
        return request;
    }
}
