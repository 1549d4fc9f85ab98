/*
 * Declares user extension operations: lookups by user, by site pbx id and by pbx with extension
 * number, filling pbx ids, adding, editing and deactivating extensions, existence checks, and
 * hunt-group-driven creation and update.
 */
package com.evberex.communicationsuite.repositories.interfaces.settings;

import com.evberex.communicationsuite.models.entities.settings.UserExtension;
import com.evberex.communicationsuite.models.settings.requests.ExtensionRequest;
import com.evberex.communicationsuite.models.settings.requests.HuntGroupRequest;

import java.util.List;

public interface IUserExtensionRepository {

    /**
     * params is an untyped Object list passed beside the Long user id.
     */
    List<UserExtension> getUserExtensionByUserDefaultSiteDept(Long userId, List<Object> params);

    UserExtension getUserExtensionBySitePbxId(Integer pbxId, String extensionNumber);

    void fillPbxIdOfExtensions();

    /**
     * Overloaded with addExtension(ExtensionRequest); Java selects this version only when an
     * Integer pbx id is also passed.
     */
    void addExtension(ExtensionRequest extension, Integer pbxId);

    void addExtension(ExtensionRequest extension);

    /**
     * Returns a list, while checkExtensionExists takes the same two arguments and returns a
     * boolean.
     */
    List<UserExtension> checkExtensionExistsOnPBX(Integer pbxId, String extensionNumber);

    void setInactiveGivenExtension(ExtensionRequest extension);

    /**
     * Takes a pbx id and extension number and returns a boolean, whereas setInactiveGivenExtension
     * takes an ExtensionRequest and returns nothing.
     */
    boolean deactivateExtension(Integer pbxId, String extensionNumber);

    boolean checkExtensionExists(Integer pbxId, String extensionNumber);

    boolean checkExtensionByPbxSite(Integer sitePbxId, String accessCode);

    /**
     * The eliminateExtension flag is the one input createExtensionByHuntGroup lacks.
     */
    void updateExtensionByHuntGroup(HuntGroupRequest huntGroup, Integer pbxId, boolean eliminateExtension);

    void createExtensionByHuntGroup(HuntGroupRequest huntGroup, Integer pbxId);

    /**
     * Takes both the request and an existing UserExtension, and returns a boolean.
     */
    boolean editExtension(ExtensionRequest extension, UserExtension ue);
}
