/*
 * Declares the main user data-access contract; no behavior lives in this interface. It covers
 * profile and credential lookups, extension and telephone-number listings, and permission checks
 * over pages and target users. It also covers hunt-group membership, session checks, login and
 * logout bookkeeping, and suspension and reactivation. Identifiers arrive as Integer, String, Long
 * or int, so callers must convert to the exact type each method expects. Only getById wraps its
 * result in Optional; the other lookups return plain values.
 */
package com.evberex.communicationsuite.repositories.interfaces.users;

import com.evberex.communicationsuite.enums.Language;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.entities.settings.HuntMembers;
import com.evberex.communicationsuite.models.entities.settings.ProfileDefinitionEntity;
import com.evberex.communicationsuite.models.entities.settings.SiteEntity;
import com.evberex.communicationsuite.models.entities.users.ExtensionEntity;
import com.evberex.communicationsuite.models.entities.users.NowDialingEntity;
import com.evberex.communicationsuite.models.entities.users.TelNumberEntity;
import com.evberex.communicationsuite.models.entities.users.UserEntity;
import com.evberex.communicationsuite.models.settings.Company;
import com.evberex.communicationsuite.models.settings.HuntMember;
import com.evberex.communicationsuite.models.users.AuthorizeUserRequest;
import com.evberex.communicationsuite.models.users.Extension;
import com.evberex.communicationsuite.models.users.LoginCheckModel;
import com.evberex.communicationsuite.models.users.TelNumber;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.models.users.UserProfile;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public interface IUserRepository {
    /**
     * Signals absence through Optional, whereas getUserInfo, getUserInfoById and
     * getUserInfoByExtension return a plain User.
     */
    Optional<UserProfile> getById(Integer userId);

    List<User> getUserByUsernameOrDomain(String username);

    Boolean doesUserExists(Integer userId);

    List<Extension> getByUserExtensions(Integer userId);

    List<TelNumber> getByUserTelNumbers(Integer userId);

    User getUserInfo(String username);

    /**
     * Takes the user id as a String, while getUserInfoByIdWithoutOrganization takes an Integer.
     */
    User getUserInfoById(String userId);

    User getUserInfoByExtension(String extension);

    String getPassword(Integer id);

    Integer update(Integer userId, String password);

    Integer updateUserName(String userName, Integer id);

    Integer updateLocale(Integer userId, Language language);

    void changeCompanyNameUsers(Company company, Integer companyId);

    UserEntity getUserProfileByUserId(Integer userId);

    List<ExtensionEntity> getExtensionsByUserId(Integer userId);

    List<ExtensionEntity> getAllExtensionsByUserId(Integer userId);

    List<TelNumberEntity> getTelNumbersByUserId(Integer userId);

    List<TelNumberEntity> getPersonalTelNumbers(Integer companyId, Boolean userId);

    boolean checkUser(Integer controlUserId);

    boolean checkUserActiveness(Integer controlUserId);

    boolean checkUserNameAvailability(String userName);

    /**
     * Takes a Long named int32, the same parameter shape as getMobileTokenByExtension.
     */
    boolean checkUserByExtension(Long int32);

    String getUserEmail(Integer userId);

    String getUserToken(Integer userId);

    String getMobileTokenByExtension(Long int32);

    String getUserNameById(Integer userId);

    Integer getMaxLocalTelLength();

    boolean addNowDialing(Long caller, Integer userId, Integer holdCid, Date date);

    NowDialingEntity getNowDialing(Long callingExt, Integer userId);

    /**
     * The pageId is a String and the two following ids are Integers; the boolean result cannot be
     * null, unlike the Boolean results elsewhere in this interface.
     */
    boolean doesAuthenticatedUserHasPermission(String pageId, Integer i, Integer id);

    List<UserEntity> getUserByPageIdAndWriteF(String s, int F);

    List<UserEntity> getUserByPageIdAndReadF(String s, int F);

    int deleteUserById(int id);

    boolean isUsernameEmpty(Integer userId);

    void giveAuthorizationToUser(AuthorizeUserRequest authorizeUserRequest, String toBeRemoved, Integer userId);

    User getUserInfoByIdWithoutOrganization(Integer userId);

    boolean checkUserNameAvailabilityExceptGivenId(String userName, Integer id);

    /**
     * First of two overloads: this one returns an Integer from a page id, user and company ids and
     * a write flag, while the next one returns a boolean.
     */
    Integer getPermissionLevelToExecuteOverUser(String pageId, Integer userId, Integer companyId, boolean write);

    /**
     * Second overload: takes the target user id, the acting User and three access-id lists for
     * sites, groups and profiles. getPermissionLevelToExecute has the same shape plus a
     * permissionId.
     */
    boolean getPermissionLevelToExecuteOverUser(
            int targetUserId, User user,
            List<Integer> accessSiteId, List<Integer> accessGroupId,
            List<Integer> accessProfileId);

    boolean getPermissionLevelToExecute(
            int targetUserId, User user,
            List<Integer> accessSiteId, List<Integer> accessGroupId,
            List<Integer> accessProfileId, Integer permissionId);

    void insertUnifiedUndefinedUser(String mobileOwner, Integer siteId, String creatorType, Integer companyId);

    void setExtensionsOnSiteInsert(SiteEntity siteEntity, Integer organizationId);

    void changeUnifiedUsername(String userName, String id, Long userId);

    void setInactiveUnifiedUndefined(SiteEntity siteEntity);

    void setActiveUnifiedUndefined(String userId, String siteId, String newsStatus, Long siteName);

    Integer getCompanyIdOfGivenUserId(Integer userID);

    void editUndefinedUsersAndExtensions(SiteEntity siteEntity, Integer companyId, Integer user);

    Integer getProfileIdById(Integer data);

    boolean getSubordinates(Integer userId);

    List<LoginCheckModel> checkUserSession(String token);

    /**
     * Takes its organization filter as a two-level String-keyed map whose inner values are Integer
     * lists.
     */
    List<HuntMembers> getHuntMembersById(Long huntId, Map<String, Map<String, List<Integer>>> organizationMap);

    /**
     * Declares the checked UnprocessableEntityException, so callers must handle it; the Boolean
     * wrapper can also be null.
     */
    Boolean updateHunterStatus(HuntMember member) throws UnprocessableEntityException;

    void deleteFromPbxByhuntId(Long huntId);

    Map<String, Integer> getHuntMemberOrganizationInfo(HuntMember member);

    Boolean resetPasswordToLDAP(Integer userId);

    Integer doesAddressExists(Long address);

    boolean doesExtensionExists(Long callerExt, String extension);

    void addExtension(Long callerExt, String extension);

    /**
     * Shares its List<Integer> input type with suspendUserInApp, which returns a single Integer
     * instead of a list.
     */
    List<Integer> checkPrerequisite(List<Integer> suspendUsers);

    Integer suspendUserInApp(List<Integer> suspendUsers);

    List<HuntMember> getHuntIdAndExtension(List<Integer> deletedHuntersForCongiOne);

    Integer deleteExtension(HuntMember hunter);

    /**
     * Takes an untyped String-to-Object map as the log body, so its keys are not checked at
     * compile time.
     */
    Integer reportResultToNewReportLogsTable(Map<String, Object> requestResultLogBodyMap);

    /**
     * The login check takes only a username, while checkPrerequisiteLogout takes a full User.
     */
    Integer checkPrerequisiteLogin(String userName);

    List<HuntMember> getHuntMemberOfGivenUsername(String userName);

    Integer addExtensionToAppWhenLogin(Long holdCid, String userName, Long holdArea);

    Integer checkPrerequisiteLogout(User user);

    Integer suspendLogoutUserInApp(Integer userId, String userName, Long extension);

    Integer addReactivateToLoginUser(Long userId);

    /**
     * Takes a company id and a Date, unlike addReactivateToLoginUser, which takes a single Long
     * user id.
     */
    Integer removeReactivateToLogoutUser(Integer companyId, Date date);

    List<ProfileDefinitionEntity> getPageList(String pageId);
}
