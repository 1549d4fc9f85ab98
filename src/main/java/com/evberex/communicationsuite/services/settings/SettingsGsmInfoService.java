/*
 * Answers a GSM number lookup for the travel report, shaping the result by the user's write
 * permission on the "report.travels.all" page. getGsmInfo reads that permission and picks a
 * repository query for it. For scoped levels, setDescription rewrites an entry's description when
 * the number lies outside the user's organizations. Each description returned under "data" is
 * paired with a numeric code from errorType, which matches it against localized messages. A USER
 * with no phone numbers instead gets a plain list of telephone numbers.
 */
package com.evberex.communicationsuite.services.settings;

import com.evberex.communicationsuite.enums.PermissionTypeEnums;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.exceptions.services.AuthorizedException;
import com.evberex.communicationsuite.models.settings.OrganizationGsm;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.IPermissionsRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.ISettingsGsmInfoRepository;
import com.evberex.communicationsuite.services.interfaces.settings.ISettingsGsmInfoService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Service;
import org.springframework.validation.annotation.Validated;

/**
 * Service retrieving GSM number information.
 */
@Service
@RequiredArgsConstructor
@Validated
public class SettingsGsmInfoService implements ISettingsGsmInfoService {

    private final IPermissionsRepository permissionsRepository;
    private final ISettingsGsmInfoRepository settingsGsmInfoRepository;

    @Override
    public Map<String, Object> getGsmInfo(OrganizationGsm request, User user) throws BadRequestException {
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Map<String, Object> response = new HashMap<>();
        List<Map<String, Object>> responseData = new ArrayList<>();
        List<String> descriptions = new ArrayList<>();
        List<String> telNumbers = new ArrayList<>();
        Integer userId = user.getUserId();
        List<OrganizationGsm> gsmInfoList = null;
        // Every branch below compares this value against PermissionTypeEnums values. When phone
        // numbers are given, a value above ADMINISTRATOR that is neither USER nor UNAUTHORIZED
        // matches no branch and returns an empty map.
        Integer write = permissionsRepository.findWritePermissionByUserIdAndPageId(userId, "report.travels.all");

        // Only USER-level callers may omit phone numbers; for them, the lookup lists their own
        // numbers instead.
        if (Objects.isNull(request.getPhoneNumbers()) && PermissionTypeEnums.USER.getValue() != write) {
            throw new BadRequestException(bundle.getString("Invalid_parameter_set"));
        }

        if (write == PermissionTypeEnums.UNAUTHORIZED.getValue()) {
            throw new AuthorizedException(bundle.getString("Unauthorized"));
        } else if (write < PermissionTypeEnums.ADMINISTRATOR.getValue() && write != PermissionTypeEnums.USER.getValue()) {
            // Scoped levels below ADMINISTRATOR pass the level to the repository, and their
            // entries are screened against the user's organizations further down.
            gsmInfoList = settingsGsmInfoRepository.getGsmInfo(request, write);
        } else if (write == PermissionTypeEnums.ADMINISTRATOR.getValue()) {
            gsmInfoList = settingsGsmInfoRepository.getGsmInfoList(request);
        } else if (PermissionTypeEnums.USER.getValue() == write) {
            // A USER without phone numbers gets the bare telephone numbers tied to them. With
            // phone numbers, they get descriptions with error codes, and no organization screening
            // applies.
            if (Objects.isNull(request.getPhoneNumbers())) {

                for (OrganizationGsm gsmInfo : settingsGsmInfoRepository.getNumberByUser(request)) {
                    telNumbers.add(gsmInfo.getTelNumber());
                }
                response.put("data", telNumbers);
            } else {

                for (OrganizationGsm gsmInfo : settingsGsmInfoRepository.getDescriptionByUser(request)) {
                    Map<String, Object> gsmMap = new HashMap<>();
                    gsmMap.put("text", gsmInfo.getDescription());
                    gsmMap.put("errorType", errorType(gsmInfo.getDescription(), user));
                    responseData.add(gsmMap);
                }
                response.put("data", responseData);
            }
        }

        // Fetched on every path, though only the scoped branch below reads it.
        List<OrganizationGsm> userOrganizationList = settingsGsmInfoRepository.getOrganizationByUser(request);

        if (write < PermissionTypeEnums.ADMINISTRATOR.getValue() && write != PermissionTypeEnums.USER.getValue()) {
            // If either the lookup or the user's organization list is empty, no "data" key is
            // written and the response stays an empty map.
            if (!gsmInfoList.isEmpty() && !userOrganizationList.isEmpty()) {
                for (OrganizationGsm gsmInfo : gsmInfoList) {
                    // COMPANY, SITE and DEPARTMENT allow a number whose id at that level is null
                    // or equals that id in any of the user's organizations. UNIT denies a number
                    // whose department or site is present but matches none, so a matching
                    // department with a foreign site is denied.
                    switch (PermissionTypeEnums.valueOf(write)) {
                        case COMPANY ->
                                setDescription(descriptions, gsmInfo, Objects.isNull(gsmInfo.getCompanyId()) || userOrganizationList.stream().anyMatch(org -> org.getCompanyId().equals(gsmInfo.getCompanyId())), bundle);
                        case SITE ->
                                setDescription(descriptions, gsmInfo, Objects.isNull(gsmInfo.getSiteId()) || userOrganizationList.stream().anyMatch(org -> org.getSiteId().equals(gsmInfo.getSiteId())), bundle);
                        case DEPARTMENT ->
                                setDescription(descriptions, gsmInfo, Objects.isNull(gsmInfo.getDepartmentId()) || userOrganizationList.stream().anyMatch(org -> org.getDepartmentId().equals(gsmInfo.getDepartmentId())), bundle);
                        case UNIT -> {
                            boolean hasPermissionToView = !(Objects.nonNull(gsmInfo.getDepartmentId()) && userOrganizationList.stream().noneMatch(org -> org.getDepartmentId().equals(gsmInfo.getDepartmentId()))
                                    || Objects.nonNull(gsmInfo.getSiteId()) && userOrganizationList.stream().noneMatch(org -> org.getSiteId().equals(gsmInfo.getSiteId())));

                            setDescription(descriptions, gsmInfo, hasPermissionToView, bundle);
                        }
                        // Any other scoped level overwrites the description with the
                        // cannot-request message without checking organizations.
                        default -> {
                            gsmInfo.setDescription(bundle.getString("You_cannot_make_a_request_for_this_number"));
                            descriptions.add(gsmInfo.getDescription());
                        }
                    }
                }

                // Descriptions that are empty after trimming are dropped before error codes are
                // attached.
                List<String> filteredList = descriptions.stream().filter(item -> !item.trim().isEmpty()).toList();
                List<Map<String, Object>> transformedList = filteredList.stream()
                        .map(item -> {
                            Map<String, Object> map = new HashMap<>();
                            map.put("text", item);
                            map.put("errorType", errorType(item, user));
                            return map;
                        })
                        .collect(Collectors.toList());

                response.put("data", transformedList);
            }
        } else if (write == PermissionTypeEnums.ADMINISTRATOR.getValue()) {

            // Administrators see every returned description, unscreened.
            for (OrganizationGsm gsmInfo : gsmInfoList) {
                Map<String, Object> gsmMap = new HashMap<>();
                gsmMap.put("text", gsmInfo.getDescription());
                gsmMap.put("errorType", errorType(gsmInfo.getDescription(), user));
                responseData.add(gsmMap);
            }

            response.put("data", responseData);
        }

        return response;
    }

    /**
     * Returns 1 for the incorrect-format message, 2 for an unknown GSM number, 3 for a denied
     * number, 4 when the text contains the travelling-this-date message, and 0 otherwise. The
     * first three need an exact match in the user's locale. The bundle is loaded again on each
     * call.
     */
    private Integer errorType(String description, User user) {
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        if (description.equals(bundle.getString("incorrect_number_format"))) {
            return 1;
        } else if (description.equals(bundle.getString("unknown_GSM_number"))) {
            return 2;
        } else if (description.equals(bundle.getString("You_cannot_make_a_request_for_this_number"))) {
            return 3;
        } else if (description.contains(bundle.getString("travelling_this_date"))) {
            return 4;
        }

        return 0;
    }

    private void setDescription(List<String> descriptions, OrganizationGsm gsmInfo, boolean condition, ResourceBundle bundle) {
        // A denial never replaces the incorrect-format message, so such entries keep error code 1
        // instead of 3. Other denied entries are changed in place to the cannot-request message
        // before their description is added.
        if (!condition && !gsmInfo.getDescription().equals(bundle.getString("incorrect_number_format"))) {
            gsmInfo.setDescription(bundle.getString("You_cannot_make_a_request_for_this_number"));
            descriptions.add(gsmInfo.getDescription());
        } else {
            descriptions.add(gsmInfo.getDescription());
        }
    }
}
