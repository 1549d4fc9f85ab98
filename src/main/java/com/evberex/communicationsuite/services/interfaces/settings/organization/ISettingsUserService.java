/*
 * Declares user administration operations. They cover single-user info lookups, a filtered user
 * list report with its Excel column formats, and bulk deletion. They also cover changing another
 * user's name and password, authorizing a user, password decryption, and a filtered user list for
 * organization filters.
 */
package com.evberex.communicationsuite.services.interfaces.settings.organization;

import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.options.settings.OrganizationFilterRequest;
import com.evberex.communicationsuite.models.options.settings.OrganizationFilterResponse;
import com.evberex.communicationsuite.models.reports.requests.PersonnelListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.settings.responses.users.UserDataResponse;
import com.evberex.communicationsuite.models.users.AnotherUserUpdateRequest;
import com.evberex.communicationsuite.models.users.AuthorizeUserRequest;
import com.evberex.communicationsuite.models.users.User;

import java.util.Map;

import javax.validation.Valid;

import org.springframework.validation.annotation.Validated;

@Validated
public interface ISettingsUserService {
    /* Get User Information for User given by id*/
    UserDataResponse getUserInfo(Integer id);

    /**
     * Takes an ipAddress along with the id, unlike getUserInfo.
     */
    UserDataResponse getUserAuthorizedInfo(Integer id, String ipAddress);

    ReportResponse getUserList(User authenticatedUser, PersonnelListReportRequest filter, String language, boolean forAvanceFilter);
    /* Column formats of the user list Excel report */
    Map<Integer, Integer> getExcelColumnFormat(PersonnelListReportRequest filter);

    Map<String, String> deleteUsersInBulk(PersonnelListReportRequest filter) throws BadRequestException;

    /**
     * access_code is passed separately from the validated request, so constraint checks apply only
     * to filter.
     */
    void updateOtherUserNameAndPassword(@Valid AnotherUserUpdateRequest filter,Integer access_code) throws BadRequestException, UnprocessableEntityException;

    void authorizeUser(AuthorizeUserRequest filter) throws BadRequestException, UnprocessableEntityException;

    /**
     * Takes the encrypted password as raw bytes and declares the broad Exception, so callers must
     * handle any checked failure.
     */
    String decryptPassword(byte[] enc_password) throws Exception;

    OrganizationFilterResponse getUserListByFilter(User authenticatedUser, OrganizationFilterRequest filter);
}
