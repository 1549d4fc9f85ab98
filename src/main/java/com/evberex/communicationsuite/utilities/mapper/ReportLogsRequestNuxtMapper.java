/*
 * Turns the flat string map of report-log filters into a ReportLogsReportNuxtRequest. The base
 * mapper fills the common report fields first. This method then reads each log-specific key,
 * splitting comma-separated values into lists, integers or value filters. It ends by passing the
 * result through mergeRequests with the favourite report it references. Error messages come from
 * the "messages" bundle in the user's locale, and any failure in the parsing block is reported as
 * a BadRequestException.
 */
package com.evberex.communicationsuite.utilities.mapper;

import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.reports.ValueFilters;
import com.evberex.communicationsuite.models.reports.requests.ReportLogsReportNuxtRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.MiscService;
import com.evberex.communicationsuite.services.interfaces.permissions.IPermissionsService;
import com.evberex.communicationsuite.services.interfaces.reports.favourite.IFavouriteReportService;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;

import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
public class ReportLogsRequestNuxtMapper extends BaseReportRequestMapper<ReportLogsReportNuxtRequest, Map<String, String>> {

    /**
     * The three collaborators are handed to the base mapper, which holds them; this class keeps no
     * state of its own and can be shared as a singleton component.
     */
    public ReportLogsRequestNuxtMapper(IPermissionsService permissionsService, MiscService miscService, IFavouriteReportService favouriteReportService) {
        super(permissionsService, miscService, favouriteReportService);
    }

    @Override
    public ReportLogsReportNuxtRequest map(Map<String, String> mapForm) throws BadRequestException {

        /* Set the locale based on the user's preference. */
        ResourceBundle bundle;
        // Without a request context the English bundle is used; otherwise the user's locale
        // string, for example "de", selects the bundle.
        if (Objects.nonNull(ContextManager.get())) {
            User user = ContextManager.get().getUser();
            bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        } else {
            bundle = ResourceBundle.getBundle("messages", new Locale("en"));
        }

        /* The object where the mapping will take place. */
        ReportLogsReportNuxtRequest request = super.map(mapForm);
        // super.map runs before this try block, so its own exceptions propagate unchanged, while
        // everything inside the block is rewrapped by the catch below.
        try {
            if (Objects.nonNull(mapForm.get("http_status")) && StringUtils.hasLength(mapForm.get("http_status"))) {
                String[] splittedHttpStatusList = mapForm.get("http_status").split(",");
                List<String> httpStatus = new ArrayList<>();
                for(String status: splittedHttpStatusList){
                    // Each entry must be all digits, optionally prefixed by "!": "200,!404" gives
                    // ["200", "!404"], while "2xx" fails. Pieces are not trimmed, so "200, 404" is
                    // rejected because of the space.
                    if(status.matches("\\d+") || status.matches("!\\d+")){
                        httpStatus.add(status);
                    }
                    else {
                        throw new BadRequestException(bundle.getString("Invalid_parameter_set"));
                    }
                }
                request.setHttpStatus(httpStatus);
            }
            if (Objects.nonNull(mapForm.get("url")) && StringUtils.hasLength(mapForm.get("url"))) {
                String[] splittedUrlList = mapForm.get("url").split(",");
                // In each piece square brackets are removed and single quotes are doubled:
                // "[a'b,c]" gives ["a''b", "c"].
                List<String> urls = Arrays.stream(splittedUrlList).map(s -> s.replace("[", "").replace("]", "").replace("'", "''")).toList();
                request.setUrl(urls);
            }
            if (Objects.nonNull(mapForm.get("url_params")) && StringUtils.hasLength(mapForm.get("url_params"))) {
                String[] splittedUrlParams = mapForm.get("url_params").split(",");
                // Parameters are stored exactly as split, with no trimming or validation; the same
                // holds for response and ip_address below.
                request.setUrlParameters(new ArrayList<>(Arrays.asList(splittedUrlParams)));
            }
            if (Objects.nonNull(mapForm.get("response")) && StringUtils.hasLength(mapForm.get("response"))) {
                String[] splittedResponse = mapForm.get("response").split(",");
                request.setResponse(new ArrayList<>(Arrays.asList(splittedResponse)));
            }
            if (Objects.nonNull(mapForm.get("ip_address")) && StringUtils.hasLength(mapForm.get("ip_address"))) {
                String[] splittedIpAddress = mapForm.get("ip_address").split(",");
                request.setIpAddress(new ArrayList<>(Arrays.asList(splittedIpAddress)));
            }
            if (Objects.nonNull(mapForm.get("log_type")) && StringUtils.hasLength(mapForm.get("log_type"))) {
                String[] splittedLogType = mapForm.get("log_type").split(",");
                ArrayList<Integer> logTypes = new ArrayList<>();
                // Every piece must parse as an int. "1,x" raises NumberFormatException, which the
                // catch below turns into Invalid_Request.
                Arrays.stream(splittedLogType).forEach(logType -> logTypes.add(Integer.parseInt(logType)));
                request.setLogType(logTypes);
            }
            if (Objects.nonNull(mapForm.get("show_all_personal")) && StringUtils.hasLength(mapForm.get("show_all_personal"))) {
                request.setShowAllPersonnel(Integer.parseInt(mapForm.get("show_all_personal")));
            }
            if (Objects.nonNull(mapForm.get("duration")) && StringUtils.hasLength(mapForm.get("duration"))) {
                // The single raw value is paired with the "DURATION" label, and the first
                // converted filter is kept; length below works the same way with "LENGTH".
                ValueFilters durationParam = ReportHelper
                        .convertNuxtValueFilters(
                                new ArrayList<>(Collections.singleton(mapForm.get("duration"))),
                                new ArrayList<>(Collections.singleton("DURATION")))
                        .get(0);
                request.setDuration(durationParam);
            }
            if (Objects.nonNull(mapForm.get("length")) && StringUtils.hasLength(mapForm.get("length"))) {
                ValueFilters lengthParam = ReportHelper
                        .convertNuxtValueFilters(
                                new ArrayList<>(Collections.singleton(mapForm.get("length"))),
                                new ArrayList<>(Collections.singleton("LENGTH")))
                        .get(0);
                request.setLength(lengthParam);
            }
            // api defaults to 0 when absent. A non-numeric value, or one outside the short range,
            // fails parsing.
            if (Objects.nonNull(mapForm.get("api")) && StringUtils.hasLength(mapForm.get("api"))) {
                request.setApi(Short.parseShort(mapForm.get("api")));
            } else {
                request.setApi((short) 0);
            }

            // Merge in the referenced favourite report request, if there is one
            ReportLogsReportNuxtRequest overriddenRequest = mergeRequests(request.getFavoriteReportRequest(), request, request.getClass());
            if (Objects.nonNull(overriddenRequest)) {
                request = overriddenRequest;
            }
            return request;
        }
        catch (Exception exception) {
            // This also replaces the Invalid_parameter_set exception thrown inside the loop, so
            // callers see only the Invalid_Request message.
            throw new BadRequestException(bundle.getString("Invalid_Request"));
        }
    }
}
