/*
 * Declares profile operations: listings overall or per company, name lookups by id, reassigning a
 * user's profile, deleting and copying profiles, reading and updating page rights, checks for
 * active users, auto authorisation and existence, and building a login-type condition.
 */
package com.evberex.communicationsuite.repositories.interfaces.settings;

import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.PageRightModal;
import com.evberex.communicationsuite.models.PageRightUpdateRequest;
import com.evberex.communicationsuite.models.entities.ProfileListEntity;
import com.evberex.communicationsuite.models.entities.settings.Profile;
import com.evberex.communicationsuite.models.entities.settings.ProfileDefinitionEntity;
import com.evberex.communicationsuite.models.settings.responses.ProfileResponse;
import com.evberex.communicationsuite.models.users.User;

import java.util.List;
import java.util.ResourceBundle;

/**
 * Mixes boxed and primitive results: the existence checks return primitive booleans, while lookups
 * return Integer, String or lists.
 */
public interface IProfilesRepository {

    List<ProfileResponse> getUserProfiles();

    String getUserProfileNameById(Integer profileId);

    List<ProfileListEntity> getProfiles(Integer companyId);

    Integer updateUserProfileId(Integer userId, Integer userProfileId);

    void deleteProfile(Integer profileId);

    /**
     * Receives only the new profile's id and a message bundle; it declares
     * UnprocessableEntityException, which callers must handle or propagate if that type is
     * checked.
     */
    void copyProfile(Integer newProfileId, ResourceBundle messages) throws UnprocessableEntityException;

    List<User> getUsersOfGivenProfile(Integer profileId);

    List<ProfileDefinitionEntity> getPageList(Integer profileId);

    void updatePageRights(Integer profileId, List<PageRightModal> pageRights);

    boolean doesProfileHasActiveUser(Integer profileId);

    boolean doesProfileHasAutoAuthorisation(Integer profileId);

    boolean doesProfileExists(Integer profileId);

    String getProfileNameById(Integer profileId);

    /**
     * Returns a list of Profile objects even though it takes a single profile id.
     */
    List<Profile> getProfileNameAndMissedCallWarnAndAutoSuspendById(Integer profileId);

    /**
     * Takes the profile id with a PageRightUpdateRequest, whereas updatePageRights takes a list of
     * PageRightModal for the same kind of id.
     */
    void setProfileInfo(Integer id, PageRightUpdateRequest pageRightUpdateRequest);


    /**
     * Returns a mutable StringBuilder rather than a String, so callers can append further text to
     * the returned value.
     */
    StringBuilder addLoginTypeCondition(String loginType);
}
