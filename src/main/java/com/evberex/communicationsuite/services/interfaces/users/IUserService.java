/*
 * Declares user lookups, profile, extension and telephone-number retrieval, push notifications,
 * permission checks, and hunt-group membership changes, together with login and logout record
 * keeping. Many retrieval methods have matching delete…Cache methods, so callers that change user
 * data must clear the matching per-user or global cache through them to keep lookups current.
 * Three map… methods turn entity lists into the response types used by the getters.
 */
package com.evberex.communicationsuite.services.interfaces.users;

import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.entities.users.ExtensionEntity;
import com.evberex.communicationsuite.models.entities.users.TelNumberEntity;
import com.evberex.communicationsuite.models.entities.users.UserEntity;
import com.evberex.communicationsuite.models.settings.HuntMember;
import com.evberex.communicationsuite.models.settings.responses.users.ExtensionResponse;
import com.evberex.communicationsuite.models.settings.responses.users.TelNumberResponse;
import com.evberex.communicationsuite.models.settings.responses.users.UserDataResponse;
import com.evberex.communicationsuite.models.settings.responses.users.UserProfileResponse;
import com.evberex.communicationsuite.models.users.DialNumberRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.models.users.UserPasswordUpdateRequest;

import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.validation.Valid;

import org.springframework.validation.annotation.Validated;

@Validated
public interface IUserService {

    boolean isPasswordChangeable(Integer userId);

    String getPassword(Integer userId);

    User getUserInfoByUsername(String username);

    List<User> getUserByUsernameOrDomain(String username);

    User getUserInfoByUserId(String userId);

    User getUserInfoByExtension(String extension);

    Boolean doesUserExists(Integer arvId);

    UserDataResponse findAll(User user);

    /**
     * Returns a plain Object, so callers must know the runtime type before they use the result.
     */
    Object update(String phoneNumber, @Valid UserPasswordUpdateRequest userPasswordUpdateRequest);

    UserProfileResponse getUserProfileByUserId(Integer userId);

    List<ExtensionResponse> getExtensionsByUserId(Integer userId);

    List<ExtensionResponse> getAllExtensionsByUserId(Integer userId);

    /**
     * Clears the cached extensions of one user, while deleteAllExtensionsCacheValues clears them
     * for all users.
     */
    void deleteExtensionsCacheValue(Integer userId);

    List<TelNumberResponse> getTelNumbersByUserId(Integer userId);

    /**
     * isAuthUserId is a boxed Boolean, so a null argument is possible and the implementation has
     * to handle it.
     */
    List<TelNumberResponse> getPersonalTelNumbers(Integer userId, Boolean isAuthUserId);

    Boolean sendPushNotification(DialNumberRequest dialNumberRequest) throws BadRequestException;

    Boolean sendEmptyPushNotification(Long userId) throws BadRequestException;

    void deleteUserCache(User user);

    /**
     * The permission is checked against a settings permission key, a selected company and the id
     * of the authenticated user.
     */
    boolean doesAuthenticatedUserHasPermission(String settingsPermissionKey, Integer selectedCompanyId,Integer authUserId);
    boolean getSubordinates(Integer companyId);

    void deleteAllUserCacheValues();

    void deleteAllUserProfileCacheValues();

    void deleteAllExtensionsCacheValues();

    void deleteAllUserTellNumbersCacheValues();

    void deleteAllPersonnelTelNumbersCacheValues();

    void deleteProfileCache(Integer userId);
    void deleteUserExtension(Integer username);

    void deleteUserTellNumbersCacheValues(Integer userId);

    void deleteUserAllTellNumbersCacheValues();
    /**
     * includeDeletedPhones picks which cached personnel number list to drop, while the overload
     * below takes only the user id.
     */
    void deletePersonnelTelNumbersCacheValues(Integer userId, Boolean includeDeletedPhones);
    void deleteAllPersonnelTelNumbersCacheValues(Integer userId);

    /**
     * These mappers turn entities into the response models that the get… methods return.
     */
    UserProfileResponse mapToUserProfileResponse(UserEntity userEntity);

    List<TelNumberResponse> mapToTelNumberResponseList(List<TelNumberEntity> telNumberEntityList);

    List<ExtensionResponse> mapToExtensionResponseList(List<ExtensionEntity> extensionEntityList);

    /**
     * Declares plain Exception, so callers must catch broadly.
     */
    String getCompanyByAPI(String companyId) throws Exception;

    boolean doesAPIUserExists(String userId);

    void insertCompanyUser(String companyId);

    Map<Object, Object> getHuntMemberList(Long groupId);

    Boolean updateHunter(HuntMember queueSetting) throws BadRequestException, UnprocessableEntityException;

    void addExtension(HuntMember member) throws Exception, UnprocessableEntityException;

    /**
     * Takes a whole list of members and returns nothing, so failures surface only as
     * UnprocessableEntityException.
     */
    void removeTimedOutUserFromHuntGroupCisco(List<HuntMember> members) throws UnprocessableEntityException;

    void deleteExtension(HuntMember queueSetting) throws Exception, UnprocessableEntityException;

    /**
     * Called at login with the User, and returns a String result.
     */
    String addRecordToAppAndCiscoWhenLogin(User user);

    /**
     * The logout time is passed in explicitly, not read inside.
     */
    void removeLogoutUserRecord(User user, Date logoutDate) throws UnprocessableEntityException;
}
