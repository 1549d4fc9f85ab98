/*
 * Declares user profile management: several profile list lookups, updating another user's profile,
 * deleting and copying profiles, listing the users of a profile, and reading or updating page
 * rights. Page-rights changes are split into a validation method and an update method. Of these
 * two, only the validation method declares a checked exception.
 */
package com.evberex.communicationsuite.services.interfaces.settings;

import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.PageRightUpdateRequest;
import com.evberex.communicationsuite.models.users.AnotherUserUpdateRequest;
import com.evberex.communicationsuite.models.users.User;

import java.util.HashMap;
import java.util.Map;

public interface IProfilesService {
    Map<Object, Object> getUserProfileList();

    /**
     * This overload is filtered by a selected item and, unlike the no-argument one, may throw
     * BadRequestException.
     */
    Map<Object, Object> getUserProfileList(String selectedItem) throws BadRequestException;

    Map<Object, Object> getUserProfileListForPersonnel();

    /**
     * Returns a Boolean outcome and declares plain Exception, so callers must catch Exception.
     */
    Boolean updateOtherUserProfile(AnotherUserUpdateRequest anotherUserUpdateRequest, Integer anyUserId) throws Exception;

    Map<String, Object> getProperProfiles(Integer userId);

    /**
     * Delete and copy both take the acting User and a profile id and may throw
     * UnprocessableEntityException.
     */
    Map<Object, Object> deleteProfile(User user, Integer profileId) throws UnprocessableEntityException;

    Map<Object, Object> copyProfile(User user, Integer profileId) throws UnprocessableEntityException;

    Map<Object, Object> getUsersOfGivenProfile(Integer profileId);

    HashMap<Object, Object> getPageList(Integer profileId);

    void updatePageRights(Integer profileId, PageRightUpdateRequest PageRightUpdateRequest);

    /**
     * Takes the acting User as well and is the one of the pair declared to reject a request, since
     * updatePageRights declares no exception.
     */
    void validateUpdatePageRightsRequest(User user, PageRightUpdateRequest PageRightUpdateRequest, Integer profileId) throws UnprocessableEntityException;
}
