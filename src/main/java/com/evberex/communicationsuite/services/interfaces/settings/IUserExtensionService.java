/*
 * Declares adding, deleting and editing extensions for a user id, each able to throw
 * UnprocessableEntityException.
 */
package com.evberex.communicationsuite.services.interfaces.settings;

import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.settings.requests.ExtensionRequest;

public interface IUserExtensionService {
    void add(Integer userId, ExtensionRequest extension) throws UnprocessableEntityException;

    /**
     * Delete alone takes a language string and addresses the extension by its id.
     */
    void delete(Integer userId, Integer extensionId, String language) throws UnprocessableEntityException;

    void edit(Integer userId, ExtensionRequest extensionRequest) throws UnprocessableEntityException;
}
